/*
 * Builds a themed modal dialog from one inflated layout and shows only the parts a caller
 * configures: a title, a message, a text field, a list, and either a confirm/cancel pair or a
 * single button. The Builder only records settings. create(style) constructs the dialog, whose
 * constructor inflates and wires every view at once, and then replays those settings through the
 * dialog's setters; onCreate later installs that same view tree as content. Each button passes the
 * text field to Methods.hideSoftInputMethods, dismisses the dialog, and only then calls the
 * caller's listener; tapping a list item from setItems also dismisses before forwarding.
 */
package com.dorvanor.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvanor.android.R;
import com.dorvanor.android.utils.Methods;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class TTDialog extends Dialog {

	private Context mContext;
	private LayoutInflater mInflater;

	private View mDialogView;
	private View mContentView;
	private TextView mTitleView;
	private TextView mMessageView;
	private SearchEditText mEditText;
	private View mBtnDividerMargin;
	private View mBtnTopDivider;
	private View mBottomBtnLayout;
	private Button mCancelBtn;
	private Button mOkBtn;
	private Button mSingleBtn;
	private View mBtnDivider;
	private ListView mListView;

	private View.OnClickListener mPositiveBtnClickListener;
	private View.OnClickListener mNegativeBtnClickListener;
	private View.OnClickListener mSingleBtnClickListener;

	/**
	 * Views are inflated and looked up here rather than in onCreate, so setters called by
	 * Builder.create before show() already have real views to change.
	 */
	public TTDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initView(mInflater);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Attaches the tree built in the constructor, so every visibility and text set before
		// show() carries over unchanged.
		setContentView(mDialogView);
	}

	/**
	 * Init all views for Dialog
	 * 
	 * @param inflater
	 *            : LayoutInflater
	 */
	private void initView(LayoutInflater inflater) {
		// No parent is passed, so the tree stays detached until onCreate adds it as content.
		mDialogView = inflater.inflate(R.layout.tt_dialog_layout, null);
		mContentView = mDialogView
				.findViewById(R.id.teach_dialog_content_layout);
		mTitleView = (TextView) mDialogView
				.findViewById(R.id.teach_dialog_title_view);
		mMessageView = (TextView) mDialogView
				.findViewById(R.id.teach_dialog_message_view);
		mEditText = (SearchEditText) mDialogView
				.findViewById(R.id.renren_dialog_edit_text);
		mBtnDividerMargin = mDialogView.findViewById(R.id.dialog_btn_divider_margin);
		mBtnTopDivider = mDialogView.findViewById(R.id.dialog_btn_divider);
		mBottomBtnLayout = mDialogView.findViewById(R.id.dialog_btn_layout);
		mCancelBtn = (Button) mDialogView
				.findViewById(R.id.teach_dialog_cancel_btn);
		mOkBtn = (Button) mDialogView.findViewById(R.id.teach_dialog_ok_btn);
		mSingleBtn = (Button) mDialogView.findViewById(R.id.teach_dialog_single_btn);
		mBtnDivider = mDialogView.findViewById(R.id.teach_dialog_btn_divider);

		mListView = (ListView) mDialogView
				.findViewById(R.id.teach_dialog_list_view);
		/* no fade out edge */
		mListView.setVerticalFadingEdgeEnabled(false);
		// With the scrolling cache off and a transparent cache hint, the list keeps the dialog's
		// own background while scrolling instead of painting a solid cache colour.
		mListView.setScrollingCacheEnabled(false);
		mListView.setCacheColorHint(Color.TRANSPARENT);

		// The left icon starts hidden; setEditText turns it on only when it gets a nonzero icon
		// resource.
		mEditText.setIsShowLeftIcon(false);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Trimming makes whitespace count as empty: "  " removes the icon, while " a"
				// shows it.
				if (s.toString().trim().length() == 0) {
					mEditText.removeIcon();
				} else {
					mEditText.showIcon();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the caller's listener runs, so the listener sees
				// a closed dialog; its fields still hold the views, so getEditTextInputString can
				// still be read there.
				Methods.hideSoftInputMethods(mEditText);
				dismiss();
				if (mNegativeBtnClickListener != null) {
					mNegativeBtnClickListener.onClick(v);
				}
			}

		});

		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Methods.hideSoftInputMethods(mEditText);
				dismiss();
				if (mPositiveBtnClickListener != null) {
					mPositiveBtnClickListener.onClick(v);
				}
			}
		});

		mSingleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Methods.hideSoftInputMethods(mEditText);
				dismiss();
				if (mSingleBtnClickListener != null) {
					mSingleBtnClickListener.onClick(v);
				}
			}
		});

	}

	/**
	 * true gives VISIBLE and false gives GONE, so a hidden button also gives up its space in the
	 * row.
	 */
	public void setCancleBtnVisibility(boolean visibility) {
		if (visibility) {
			mCancelBtn.setVisibility(View.VISIBLE);
		} else {
			mCancelBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cancel and ok buttons are both VISIBLE; a GONE or INVISIBLE state of
	 * either one gives false.
	 */
	public boolean isNeedShowBtnDivider() {
		return (mCancelBtn.getVisibility() == View.VISIBLE && mOkBtn
				.getVisibility() == View.VISIBLE);
	}

	/**
	 * Toggles the same divider view as showButtonDivider.
	 */
	public void setBtnDividerVisibility(boolean visibility) {
		if (visibility) {
			mBtnDivider.setVisibility(View.VISIBLE);
		} else {
			mBtnDivider.setVisibility(View.GONE);
		}
	}

	public final void setOkBtnVisibility(boolean visibility) {
		if (visibility) {
			mOkBtn.setVisibility(View.VISIBLE);
		} else {
			mOkBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * This takes a String, so it is an overload and not an override of
	 * Dialog.setTitle(CharSequence); a String argument picks this version, which writes the
	 * layout's own title view and leaves the window title alone.
	 */
	public void setTitle(String title) {
		mTitleView.setVisibility(View.VISIBLE);
		mTitleView.setText(title);
	}

	public void setMessage(String message) {
		mMessageView.setVisibility(View.VISIBLE);
		mMessageView.setText(message);
	}

	/**
	 * Each argument has a value that leaves that part unchanged: empty text or hint, icon 0, type
	 * -1, background 0. For example, ("", "Name", 0, -1, 0) only sets the hint before the field is
	 * made visible and focused.
	 */
	public void setEditText(String text, String hintText, int leftIconResId,
			int type, int background) {
		mEditText.setVisibility(View.VISIBLE);

		if (!TextUtils.isEmpty(hintText)) {
			mEditText.setHint(hintText);
		}

		if (!TextUtils.isEmpty(text)) {
			mEditText.setText(text);
		}

		if (leftIconResId != 0) {
			mEditText.setIsShowLeftIcon(true);
			mEditText.setLeftIcon(leftIconResId);
		}

		if (type != -1) {
			mEditText.setInputType(type);
		}
		if(background != 0){
			mEditText.setBackgroundResource(background);
		}

		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true);
		mEditText.requestFocus();
	}

	/**
	 * Only a positive length applies. setFilters replaces the whole filter array, so 20 installs a
	 * single 20-character limit, and 0 or a negative value keeps the current filters.
	 */
	public void setEditText(int editMaxLenght) {
		if (editMaxLenght > 0) {
			mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					editMaxLenght) });
		}
	}

	public void setItems(String[] items,
			final AdapterView.OnItemClickListener onItemClickListener) {
		setItems(items, onItemClickListener, null, null);
	}

	public void setItems(String[] items,
			final AdapterView.OnItemClickListener onItemClickListener,
			int[] specialIndexes, Hashtable<Integer, Integer> specialIcon) {
		// The title and message area and the button margin are hidden, so the list takes their
		// place. A null listener still lets a tap dismiss the dialog.
		mContentView.setVisibility(View.GONE);
		mBtnDividerMargin.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mListView.setAdapter(new TTDialogListAdapter(items, specialIndexes,
				specialIcon));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TTDialog.this.dismiss();
				if (onItemClickListener != null) {
					onItemClickListener
							.onItemClick(parent, view, position, id);
				}
			}
		});
	}

	/**
	 * Unlike setItems, this keeps the content area visible and installs the listener directly, so
	 * tapping an item does not dismiss the dialog.
	 */
	public void setAdapter(BaseAdapter adapter,
			AdapterView.OnItemClickListener itemClickListener) {
		mListView.setVisibility(View.VISIBLE);
		mContentView.setVisibility(View.VISIBLE);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Showing the cancel button hides the single button. Empty text keeps the layout's label, and
	 * a null listener leaves a button that only dismisses.
	 */
	public void setNegativeButton(String text,
			View.OnClickListener onClickListener) {
		mCancelBtn.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(text)) {
			mCancelBtn.setText(text);
		}
		mNegativeBtnClickListener = onClickListener;
		mSingleBtn.setVisibility(View.GONE);
	}

	public void setPositiveButton(String text,
			View.OnClickListener onClickListener) {
		mOkBtn.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(text)) {
			mOkBtn.setText(text);
		}
		mPositiveBtnClickListener = onClickListener;
		mSingleBtn.setVisibility(View.GONE);
	}

	/**
	 * This does not hide the ok or cancel buttons, so the result depends on call order against
	 * setPositiveButton and setNegativeButton.
	 */
	public void setSingleButton(String text,
			View.OnClickListener onClickListener) {
		mSingleBtn.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(text)) {
			mSingleBtn.setText(text);
		}
		mSingleBtnClickListener = onClickListener;
	}

	public String getEditTextInputString() {
		return mEditText.getEditableText().toString();
	}

	public EditText getEditText() {
		return mEditText;
	}

	/**
	 * Stores the labels and any special indexes in a set, so duplicate indexes collapse into one
	 * entry.
	 */
	private class TTDialogListAdapter extends BaseAdapter {
		private Set<Integer> mSpecialItems = new HashSet<Integer>();

		private String[] mItems;

		public TTDialogListAdapter(String[] items, int[] specialItems,
				Hashtable<Integer, Integer> specialIcon) {
			this.mItems = items;
			// A null array leaves the set empty.
			if (specialItems != null) {
				for (int index : specialItems) {
					mSpecialItems.add(index);
				}
			}
		}

		@Override
		public int getCount() {
			// mItems must not be null, or this throws. Builder.create only builds the adapter for
			// a non-empty array.
			return mItems.length;
		}

		@Override
		public String getItem(int position) {
			return mItems[position];
		}

		@Override
		public long getItemId(int position) {
			// The id is the position itself: row 3 has id 3.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, even when convertView could be reused.
			convertView = mInflater.inflate(R.layout.tt_dialog_list_item, null);
			TextView textView = (TextView) convertView
					.findViewById(R.id.menu_text);
			textView.setText(getItem(position));
			return convertView;
		}

	}

	public void showButtonDivider(boolean isShow){
		if (isShow){
			mBtnDivider.setVisibility(View.VISIBLE);
		}else {
			mBtnDivider.setVisibility(View.GONE);
		}
	}

	/**
	 * The top divider and the button row are switched together, so the buttons never show without
	 * the divider above them, and the divider never shows without the buttons.
	 */
	public void showBottomButton(boolean isShow){
		if (isShow){
			mBtnTopDivider.setVisibility(View.VISIBLE);
			mBottomBtnLayout.setVisibility(View.VISIBLE);
		}else {
			mBtnTopDivider.setVisibility(View.GONE);
			mBottomBtnLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Nothing touches a view until create. Defaults: cancelable, canceled by an outside touch, no
	 * divider between buttons, bottom buttons shown.
	 */
	public static class Builder {
		private Context mContext;

		/**
		 * Set by the two-argument constructor and by the setItems overloads that take a type.
		 */
		public int newsfeedtype;
		private boolean isShowEditText = false;

		private String mTitleString;
		private String mMessageString;
		private String mCheckMessageString;
		private String mEditTextContent;
		private String mEditTextHint;
		private String[] mItemsStrings;
		private int[] mSpecialIndexes;
		/**
		 * Replaced whole, not merged, when a non-null table is passed. Hashtable.putAll throws on
		 * null keys or values.
		 */
		private Hashtable<Integer, Integer> mSpecialDefineIcon = new Hashtable<Integer, Integer>();
		private int mEditTextLeftIconResId;
		private int mEditTextInputType;
		private int mEditTextBg;
		private int mEditMaxLenght;

		private String mPositiveBtnTextString;
		private View.OnClickListener mPositiveClickListener;
		private String mNegativeBtnTextString;
		private View.OnClickListener mNegativeClickListener;
		private String mNeutralBtnTextString;
		private View.OnClickListener mNeutralClickListener;
		private DialogInterface.OnCancelListener mOnCancelListener;
		private AdapterView.OnItemClickListener mOnItemClickListener;

		private boolean isCanceledOnTouchOutside = true;
		private boolean checkBoxDefaultState = false;
		private boolean showButtonDivider = false;
		private boolean showBottomButton = true;
		private boolean isCancelable = true;

		public Builder(Context context, int type) {
			mContext = context;
			this.newsfeedtype = type;
		}

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(int resId) {
			// The resource id is resolved at once; an unknown id throws
			// Resources.NotFoundException here, not in create.
			mTitleString = mContext.getResources().getString(resId);
			return this;
		}

		public Builder setTitle(String title) {
			mTitleString = title;
			return this;
		}

		public Builder setMessage(int resId) {
			mMessageString = mContext.getResources().getString(resId);
			return this;
		}

		public Builder setMessage(String message) {
			mMessageString = message;
			return this;
		}

		public Builder setCancelable(boolean isCancelable) {
			this.isCancelable = isCancelable;
			return this;
		}

		/**
		 * The flag is needed because create applies the stored text, hint, icon, type, background
		 * and max length only when it is set.
		 */
		public Builder setEditText(String text, String hintText,
				int leftIconResId, int type, int background) {
			isShowEditText = true;
			mEditTextContent = text;
			mEditTextHint = hintText;
			mEditTextLeftIconResId = leftIconResId;
			mEditTextInputType = type;
			mEditTextBg = background;
			return this;
		}

		/**
		 * create reads this only when setEditText was also called, and only when it is above 0.
		 */
		public Builder setEditTextLenght(int textLenght) {
			mEditMaxLenght = textLenght;
			return this;
		}

		public Builder setCheckMessage(int resId) {
			mCheckMessageString = mContext.getResources().getString(resId);
			return this;
		}

		public Builder setCheckMessage(String checkMessage) {
			mCheckMessageString = checkMessage;
			return this;
		}

		public Builder setItems(String[] items,
				final AdapterView.OnItemClickListener onItemClickListener) {
			mItemsStrings = items;
			mOnItemClickListener = onItemClickListener;
			return this;
		}

		/**
		 * 不支持HashTable图标
		 * 
		 * @param items
		 * @param onItemClickListener
		 * @param specialIndexes
		 * @return
		 */
		public Builder setItems(String[] items,
				final AdapterView.OnItemClickListener onItemClickListener,
				int[] specialIndexes) {
			// The overloads that take more arguments set their extra fields and then defer to the
			// two-argument setItems, which stores the items and listener.
			mSpecialIndexes = specialIndexes;
			return setItems(items, onItemClickListener);
		}

		public Builder setItems(String[] items,
				final AdapterView.OnItemClickListener onItemClickListener,
				int[] specialIndexes, Hashtable<Integer, Integer> specialIcon) {
			mSpecialIndexes = specialIndexes;
			// A null table keeps whatever icon map an earlier call stored.
			if (specialIcon != null) {
				mSpecialDefineIcon.clear();
				mSpecialDefineIcon.putAll(specialIcon);
			}
			return setItems(items, onItemClickListener);
		}

		/**
		 * 加入了dialog的type。
		 * 
		 * @param items
		 * @param onItemClickListener
		 * @param specialIndexes
		 * @param type
		 * @return
		 */
		public Builder setItems(String[] items,
				final AdapterView.OnItemClickListener onItemClickListener,
				int[] specialIndexes, int type) {
			mSpecialIndexes = specialIndexes;
			this.newsfeedtype = type;
			return setItems(items, onItemClickListener);
		}

		public Builder setItems(String[] items,
				final AdapterView.OnItemClickListener onItemClickListener,
				int[] specialIndexes, Hashtable<Integer, Integer> specialIcon,
				int type) {
			mSpecialIndexes = specialIndexes;
			if (specialIcon != null) {
				mSpecialDefineIcon.clear();
				mSpecialDefineIcon.putAll(specialIcon);
			}
			this.newsfeedtype = type;
			return setItems(items, onItemClickListener);
		}

		public Builder setNegativeButton(int stringId,
				View.OnClickListener onClickListener) {
			mNegativeBtnTextString = mContext.getResources().getString(
					stringId);
			mNegativeClickListener = onClickListener;
			return this;
		}

		public Builder setNegativeButton(String text,
				View.OnClickListener onClickListener) {
			mNegativeBtnTextString = text;
			mNegativeClickListener = onClickListener;
			return this;
		}

		public Builder setPositiveButton(int stringId,
				View.OnClickListener onClickListener) {
			mPositiveBtnTextString = mContext.getResources().getString(stringId);
			mPositiveClickListener = onClickListener;
			return this;
		}

		public Builder setPositiveButton(String text,
				View.OnClickListener onClickListener) {
			mPositiveBtnTextString = text;
			mPositiveClickListener = onClickListener;
			return this;
		}

		public Builder setSingleButton(int stringId,
				View.OnClickListener onClickListener) {
			mNeutralBtnTextString = mContext.getResources().getString(stringId);
			mNeutralClickListener = onClickListener;
			return this;
		}

		public Builder setSingleButton(String text,
				View.OnClickListener onClickListener) {
			mNeutralBtnTextString = text;
			mNeutralClickListener = onClickListener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			mOnCancelListener = onCancelListener;
			return this;
		}

		public Builder setCanceledOnTouchOutside(boolean cancel) {
			isCanceledOnTouchOutside = cancel;
			return this;
		}

		public Builder setCheckBoxDefaultState(boolean isChecked) {
			checkBoxDefaultState = isChecked;
			return this;
		}

		/**
		 * 默认不显示Button上下间的分隔线
		 * @param isShow
		 * @return
         */
		public Builder showButtonDivider(boolean isShow){
			showButtonDivider = isShow;
			return this;
		}

		public Builder showBottomButton(boolean isShow){
			showBottomButton = isShow;
			return this;
		}

		/**
		 * Settings are applied in a fixed order. The button pair comes before the single button
		 * because the pair setters hide the single button.
		 */
		public TTDialog create(int style) {
			final TTDialog dialog = new TTDialog(mContext, style);
			Log.d("TTDialog", "create" + style);
			if (!TextUtils.isEmpty(mTitleString)) {
				dialog.setTitle(mTitleString);
			}

			if (!TextUtils.isEmpty(mMessageString)) {
				dialog.setMessage(mMessageString);
			}

			if (isShowEditText) {
				dialog.setEditText(mEditTextContent, mEditTextHint,
						mEditTextLeftIconResId, mEditTextInputType, mEditTextBg);
				if (mEditMaxLenght > 0) {
					dialog.setEditText(mEditMaxLenght);
				}
			}

			// A list appears only when there is at least one item and a listener; items without a
			// listener are dropped.
			if (mItemsStrings != null && mItemsStrings.length > 0
					&& mOnItemClickListener != null) {
				dialog.setItems(mItemsStrings, mOnItemClickListener,
						mSpecialIndexes, mSpecialDefineIcon);
			}

			// If either button of the pair is configured, both are shown. With only
			// setPositiveButton("OK", l), the negative side falls to setNegativeButton(null,
			// null), so cancel appears with the layout's label and only dismisses.
			if (!TextUtils.isEmpty(mPositiveBtnTextString) 
					|| mPositiveClickListener != null
					|| !TextUtils.isEmpty(mNegativeBtnTextString)
					|| mNegativeClickListener != null) {

				if (TextUtils.isEmpty(mPositiveBtnTextString)
						&& mPositiveClickListener == null) {
					dialog.setPositiveButton(null, null);
				} else {
					dialog.setPositiveButton(mPositiveBtnTextString,
							mPositiveClickListener);
				}

				if (TextUtils.isEmpty(mNegativeBtnTextString)
						&& mNegativeClickListener == null) {
					dialog.setNegativeButton(null, null);
				} else {
					dialog.setNegativeButton(mNegativeBtnTextString,
							mNegativeClickListener);
				}
			}

			// This runs after the pair, so when both are configured the single button stays
			// visible next to ok and cancel.
			if (!TextUtils.isEmpty(mNeutralBtnTextString)
					|| mNeutralClickListener != null) {
				dialog.setSingleButton(mNeutralBtnTextString,
						mNeutralClickListener);
			}

			if (mOnCancelListener != null) {
				dialog.setOnCancelListener(mOnCancelListener);
			}

			// With setCancelable(false) and the outside-touch default true, true && false turns
			// outside-touch cancel off.
			dialog.setCancelable(isCancelable);
			// Cancel on an outside touch would make the dialog cancelable again.
			dialog.setCanceledOnTouchOutside(isCancelable && isCanceledOnTouchOutside);
			// These always run, so the defaults (no divider, buttons shown) apply even when the
			// setters were never called.
			dialog.showButtonDivider(showButtonDivider);
			dialog.showBottomButton(showBottomButton);
			return dialog;
		}

		/**
		 * Uses the library's TTDialogStyle theme.
		 */
		public TTDialog create() {
			return create(R.style.TTDialogStyle);
		}
	}

}
