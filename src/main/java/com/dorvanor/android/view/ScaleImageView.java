/*
 * Shows a bitmap through an image matrix that the user drags with one finger and pinch-zooms with
 * two. It can also draw a centered crop frame, a rectangle or a circle, over a dimmed backdrop,
 * and cut the framed part of the bitmap out to save it. setImageBitmap, or the first onDraw with
 * known sizes, runs initSize, which measures the area inside the padding, derives the scale bounds
 * from the frame size and places the image. onTouchEvent steps the mode field from DRAG or ZOOM
 * back to NONE, calls postTranslate and postScale while fingers move, and calls check when they
 * lift to slide the image back over the frame or into the view.
 */
package com.dorvanor.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dorvanor.android.utils.ImageUtil;
import com.dorvanor.android.utils.Methods;

public class ScaleImageView extends ImageView {

    /**
     * Gesture states kept in mode between touch events.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;


    public static final String CROP_TYPE = "crop_type";
    public static final int CROP_TYPE_RECT = 0x1;
    public static final int CROP_TYPE_CIRCLE = 0x2;

    public static final String CROP_RATIO = "crop_ratio";


    /**
     * NONE (0) here means no crop frame: saveImage then refuses, and check keeps the image inside
     * the view instead of over the frame.
     */
    private int cropType = NONE;


    private int mode = NONE;// 初始状态
    private float currentScale = 1.0f;//当前缩放比例
    private float maxScale = 3f;//最大缩放比例
    private float minScale = 0.04f;//最小比例,由开始初始化决定
    /**
     * Frame size in view pixels; the frame is always centered in the area inside the padding, and
     * a circle uses minWidth as its diameter.
     */
    private float minWidth = 100f;
    private float minHeight = 100f;

    private Matrix matrix = new Matrix();
    /**
     * Copy of matrix taken before each change, so postScale can roll back a zoom step that went
     * out of range.
     */
    private Matrix savedMatrix = new Matrix();

    private PointF downPoint = new PointF(); //点击位置
    private PointF start = new PointF(); // 开始点
    private PointF mid = new PointF(); // 缩放中点
    /**
     * Finger distance at the last applied zoom step; each step scales by the ratio of the new
     * distance to this one.
     */
    private float oldDist = 1f;


    Paint paint = new Paint();
    Path path = new Path();
    Path pathUp = new Path();
    Path pathDown = new Path();

    /**
     * Size of the area inside the padding and of the current bitmap; zero until initSize has seen
     * both a laid-out view and a bitmap.
     */
    private float vWidth, vHeight;
    private float bWidth, bHeight;

    private final static int cropBgColor = 0x77000000;
    private final static int cropLineColor = Color.WHITE;




    public ScaleImageView(Context context) {
        super(context);
        init();
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
        setLongClickable(true);
    }

    /**
     * Turns on the rectangular frame; minScale and maxScale are only recomputed by the next
     * initSize.
     */
    public void setRect(float w, float h){
        cropType = CROP_TYPE_RECT;
        minWidth = w;
        minHeight = h;
        invalidate();
    }
    public void setCircle(float w){
        cropType = CROP_TYPE_CIRCLE;
        minWidth = w;
        minHeight = w;
        invalidate();
    }
    /**
     * Changes the frame size without redrawing and without recomputing the scale bounds.
     */
    public void setMin(float w, float h){
        minWidth = w;
        minHeight = h;
    }
    public boolean saveImage(String filePath){
        // Refuses while a finger is down, because check has not yet pulled the image back over the
        // frame.
        if(cropType == NONE || mode != NONE) return false;

        Bitmap bitmap = getCroppedBitmap();
        return ImageUtil.saveBitmap(bitmap, filePath, true);
    }

    public boolean saveImage(String filePath, int scaleWidth){
        if(cropType == NONE || mode != NONE) return false;

        Bitmap bitmap = getCroppedBitmap();
        boolean ok = false;
        if(bitmap != null) {
            // Keeps the aspect ratio: a 1200x900 crop with scaleWidth 400 gives 900 * 400 / 1200 =
            // 300 rows.
            int h = bitmap.getHeight() * scaleWidth / bitmap.getWidth();
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, scaleWidth, h, false);
            // createScaledBitmap can return the same bitmap when the size already matches, and
            // that one must stay alive to be saved.
            if(bitmap2 != bitmap){
                bitmap.recycle();
            }
            ok = ImageUtil.saveBitmap(bitmap2, filePath, true);
        }

        return ok;
    }

    /**
     * Maps the frame from view coordinates back into bitmap pixels by undoing the matrix: subtract
     * its translation, then divide by its scale. Example: a view 1080 wide, a frame 600 wide,
     * translation -60 and scale 0.5 put the frame's left edge at 240, so the crop starts at (240 +
     * 60) / 0.5 = 600 and is 600 / 0.5 = 1200 pixels wide.
     */
    private Bitmap getCroppedBitmap() {
        Bitmap ib, b = null;
        ib = getImageBitmap();
        if(ib != null) {
            float[] vs = new float[9];
            matrix.getValues(vs);
            float realScale = vs[0];
            float realTx = vs[2];
            float realTy = vs[5];

            float cropW = minWidth/realScale;
            float cropH = minHeight/realScale;
            // Clamped at 0 so a frame that starts left of or above the image still starts inside
            // the bitmap.
            float cropX = Math.max(0, ((vWidth - minWidth) / 2f - realTx) / realScale);
            float cropY = Math.max(0, ((vHeight - minHeight) / 2f - realTy) / realScale);
            int ix, iy, iw, ih;
            ix = (int)cropX;
            iy = (int)cropY;
            iw = (int)cropW;
            ih = (int)cropH;
            // A frame reaching past the right or bottom edge of the bitmap makes createBitmap
            // throw, and null is returned.
            try {
                b = Bitmap.createBitmap(ib, ix, iy, iw, ih);
                // A frame over the whole bitmap gets the shown bitmap itself back; the callers
                // recycle what they are given, so they get a copy.
                if (b == ib) b = ib.copy(ib.getConfig(), false);
            } catch (RuntimeException e) {
                b = null;
            }
        }
        return b;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer index, so second-finger events match the cases below.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: // 主点按下
                downTime = System.currentTimeMillis();
                start.set(event.getX(), event.getY());
                downPoint.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_UP:
                long curTime = System.currentTimeMillis();
                PointF upPoint = new PointF(event.getX() , event.getY());

                // A click is a press lasting under 300 ms that ends within the distance
                // Methods.computePixelsWithDensity(10) returns of where it began.
                if(downTime != 0 && (curTime - downTime) < 300){
                    if(spacing(downPoint, upPoint) < Methods.computePixelsWithDensity(10)) {
                        click();
                    }
                }

            // ACTION_UP has no break and falls through here, so lifting the last finger also ends
            // the gesture and runs check. Lifting one of two fingers sets NONE too, so the finger
            // left on screen no longer drags.
            case MotionEvent.ACTION_POINTER_UP: // 副点抬起
                mode = NONE;
                check();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: // 副点按下
                //当两指间距大于10时，计算两指中心点
                oldDist = spacing(event);
                // Fingers closer than 10 px leave the mode at DRAG, which keeps the zoom ratio's
                // divisor away from zero.
                if (oldDist > 10f) {
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    float x = event.getX();
                    float y = event.getY();
                    postTranslate(x - start.x, y - start.y);// 将偏移量设置到matrix
                    start.set(x, y);
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    // Steps of 5 px or less are ignored. For example, going from 200 to 220 px
                    // scales by 1.1 around the midpoint fixed at the second finger's press.
                    if (Math.abs(newDist - oldDist) > 5f) {
                        float scale = newDist / oldDist;//获得缩放倍数
                        postScale(scale, mid.x, mid.y);// 设置缩放Matrix
                        oldDist = newDist;//将两指结尾距离赋给起始距离
                    }
                }
                break;
            default:
                break;
        }
        // The handlers above only change matrix; it is handed to the view here after every event.
        // Returning true keeps the later move and up events coming.
        setImageMatrix(matrix);
        postInvalidate();
        return true;
    }

    private long downTime = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Before layout, or before a bitmap is set, the sizes are zero, so initSize is retried and
        // the frame waits for the next pass.
        if (vWidth <= 0 || vHeight <=0 || bWidth <= 0 || bHeight <= 0) {
            initSize();
            invalidate();
            return;
        }

        if(cropType == CROP_TYPE_RECT || cropType == CROP_TYPE_CIRCLE) {
            canvas.save();
            // The sizes and the image matrix are within the padding, as ImageView draws the image.
            canvas.translate(getPaddingLeft(), getPaddingTop());

            paint.setColor(cropBgColor);
            paint.setStyle(Paint.Style.FILL);
            // The dimmed area is one path: the outer rectangle is traced clockwise and the hole
            // counter-clockwise, so under the default winding fill the hole's winding cancels out
            // and it stays clear.
            path.reset();
            path.moveTo(0,0);
            path.lineTo(vWidth, 0);
            path.lineTo(vWidth, vHeight);
            path.lineTo(0, vHeight);

            // The outer rectangle is closed as its own contour, and the counter-clockwise circle
            // cuts the round hole.
            if(cropType == CROP_TYPE_CIRCLE) {
                path.close();
                path.addCircle(vWidth / 2f, vHeight / 2f, minWidth / 2f, Path.Direction.CCW);
            } else {
                // From the outer bottom-left corner the path runs around the frame (bottom-left,
                // bottom-right, top-right, top-left, bottom-left), against the outer direction,
                // and then goes back out.
                path.lineTo((vWidth - minWidth) / 2f, (vHeight + minHeight) / 2f);
                path.lineTo((vWidth + minWidth) / 2f, (vHeight + minHeight) / 2f);
                path.lineTo((vWidth + minWidth) / 2f, (vHeight - minHeight) / 2f);
                path.lineTo((vWidth - minWidth) / 2f, (vHeight - minHeight) / 2f);
                path.lineTo((vWidth - minWidth) / 2f, (vHeight + minHeight) / 2f);
                path.lineTo(0, vHeight);
            }

            path.close();

            canvas.drawPath(path, paint);

            paint.setColor(cropLineColor);
            paint.setStyle(Paint.Style.STROKE);
            if(cropType == CROP_TYPE_CIRCLE) {
                canvas.drawCircle(vWidth / 2f, vHeight / 2f, minWidth / 2f, paint);
            } else {
                canvas.drawRect((vWidth - minWidth) / 2f,
                        (vHeight - minHeight) / 2f,
                        (vWidth + minWidth) / 2f,
                        (vHeight + minHeight) / 2f,
                        paint);
            }

            canvas.restore();
        }

    }

    /**
     * 两指之间的距离
     *
     * @param event
     * @return
     */
    private float spacing(MotionEvent event) {
        // Uses pointers 0 and 1 only, so it needs at least two fingers down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    private float spacing(PointF p1, PointF p2) {
        return FloatMath.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * 两指的中点
     *
     * @param point
     * @param event
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        // Midpoint of the first two pointers, used as the fixed point of the zoom.
        point.set(x / 2, y / 2);
    }

    /**
     * 聚焦放大和缩小(焦点指向哪里，就按原图的比例放大和缩小哪里)
     * 缩放后若超出最大或最小比例，则恢复原矩阵并按边界比例重新缩放
     *
     * @param sx 倍数：大于1为放大，小于1为缩小
     * @param x  倍数中心x坐标
     * @param y  倍数中心y坐标
     */
    private synchronized void postScale(float sx, float x, float y) {
        // Scales around (x, y) and then clamps the result to the bounds.
        savedMatrix.set(matrix); //得到一份当前matrix的拷贝
        matrix.postScale(sx, sx, x, y);
        float[] values = new float[9];
        matrix.getValues(values);
        float newScale = values[Matrix.MSCALE_X];
        // Out of range, the step is redone from the saved matrix with a factor that lands on the
        // bound. For example, with currentScale 2.5, maxScale 3 and sx 1.5, the result would be
        // 3.75, so sx becomes 3 / 2.5 = 1.2 instead.
        if (newScale > maxScale) {
            sx = maxScale / currentScale;
            matrix.set(savedMatrix);
            matrix.postScale(sx, sx, x, y);

        } else if (newScale < minScale) {
            sx = minScale / currentScale;
            matrix.set(savedMatrix);
            matrix.postScale(sx, sx, x, y);
        }
        matrix.getValues(values);
        currentScale = values[Matrix.MSCALE_X];

    }


    /**
     * 移动
     *
     * @param offsetX x轴方向偏移量
     * @param offsetY y轴方向偏移量
     */
    private synchronized void postTranslate(float offsetX, float offsetY) {
        savedMatrix.set(matrix); //得到一份当前matrix的拷贝
        matrix.postTranslate(offsetX, offsetY);
    }

    /**
     * Runs when fingers lift and shifts the image, without changing its scale. Without a frame, an
     * image narrower than the view is kept inside it, and a wider one is kept from leaving a gap
     * at either edge. With a frame, the image is kept covering the frame.
     */
    private void check(){
        float  ox, oy;
        float[] values = new float[9];
        matrix.getValues(values);
        ox = values[Matrix.MTRANS_X];
        oy = values[Matrix.MTRANS_Y];
        float sx = values[Matrix.MSCALE_X];
        float sy = values[Matrix.MSCALE_Y];
        float w = bWidth * sx;
        float h = bHeight * sy;

        float x1 = ox;
        float y1 = oy;
        float x2 = ox + w;
        float y2 = oy + h;
        float mx=0, my=0;

        if(cropType == NONE) {
            if(w <= vWidth) {
                if(ox < 0) {
                    mx = -ox;
                } else if(x2 > vWidth) {
                    mx = vWidth - x2;
                }
            } else {
                if(ox > 0) {
                    mx = -ox;
                } else if(x2 < vWidth) {
                    mx = vWidth - x2;
                }
            }

            if(h <= vHeight) {
                if(oy < 0) {
                    my = -oy;
                } else if(y2 > vHeight) {
                    my = vHeight - y2;
                }
            } else {
                if(oy > 0) {
                    my = -oy;
                } else if(y2 < vHeight) {
                    my = vHeight - y2;
                }
            }
        } else {
            float cx1 = (vWidth - minWidth) / 2f;
            float cx2 = (vWidth + minWidth) / 2f;
            float cy1 = (vHeight - minHeight) / 2f;
            float cy2 = (vHeight + minHeight) / 2f;

            // For example, a frame edge cx1 at 240 with the image's left edge at 300 gives mx =
            // -60, which moves the image left onto the frame edge.
            if(x1 > cx1) {
                mx = cx1 - x1;
            } else if (x2 < cx2) {
                mx = cx2 - x2;
            }

            if(y1 > cy1) {
                my = cy1 - y1;
            } else if(y2 < cy2) {
                my = cy2 - y2;
            }

        }

        // Only matrix changes; onTouchEvent hands it to the view after this returns.
        savedMatrix.set(matrix);
        matrix.postTranslate(mx, my);
    }

    public void initSize() {
        // The size within the padding, where the image matrix places the image.
        vWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        vHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // A negative size means the padding exceeds the view, and the sizes are left for onDraw to
        // retry.
        if(vWidth < 0 || vHeight < 0) {
            return;
        }

        Bitmap bitmap = getImageBitmap();
        if(bitmap == null) {
            return;
        }

        // Starts again from an identity matrix, so any earlier pan and zoom is dropped.
        matrix = new Matrix();

        bWidth = bitmap.getWidth();
        bHeight = bitmap.getHeight();
        // The smallest scale at which the bitmap still covers the frame. For example, a 1000x500
        // bitmap with a 300x300 frame gives max(0.3, 0.6) = 0.6, which makes it 600x300.
        minScale = Math.max(minWidth/bWidth, minHeight/bHeight);
        maxScale = Math.max(maxScale, Math.max(minWidth/bWidth, minHeight/bHeight) * 3.0f);
        float dx, dy;
        dx = (vWidth - bWidth) / 2f;
        dy = (vHeight - bHeight) / 2f;
        postTranslate(dx, dy);

        float scale = 1.0f;
        // A bitmap larger than the view on both axes is scaled to fill it, with the other axis
        // overflowing. For example, 2000x1000 in 1000x800 is wider in ratio (2000*800 >
        // 1000*1000), so the scale is 800 / 1000 = 0.8, giving 1600x800, centered because the
        // translation above centered it first.
        if (bWidth > vWidth && bHeight > vHeight) {
            if (bWidth * vHeight > vWidth * bHeight) {
                scale = vHeight / bHeight;
            } else {
                scale = vWidth / bWidth;
            }
            postScale(scale, vWidth / 2f, vHeight / 2f);

        } else if(cropType == CROP_TYPE_RECT || cropType == CROP_TYPE_CIRCLE){
            postScale(minScale, vWidth / 2f, vHeight / 2f);
        }

        setImageMatrix(matrix);
        invalidate();
    }

    private Bitmap getImageBitmap(){
        // 获取当前图片的Bitmap，无图片时返回null
        // The cast throws ClassCastException if the drawable is not a BitmapDrawable.
        BitmapDrawable bd = (BitmapDrawable) getDrawable();
        return (bd != null ? bd.getBitmap() : null);
    }



    /**
     * Goes to this class's own listener interface, which setListener fills.
     */
    private void click(){
        if(listener != null)
            listener.onClick(ScaleImageView.this);
    }

    public interface OnClickListener{
        void onClick(View view);
    }

    private OnClickListener listener;
    public void setListener(OnClickListener l){
        listener = l;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        initSize();
    }
    /**
     * With resize false, the matrix and sizes stay as they were, so bWidth and bHeight still
     * describe the previous bitmap.
     */
    public void setImageBitmap(Bitmap bm, boolean resize){
        super.setImageBitmap(bm);
        if(resize)
            initSize();
    }
}
