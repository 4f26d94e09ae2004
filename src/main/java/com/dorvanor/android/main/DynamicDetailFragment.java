/*
 * Shows one dynamic with its photos and replies, fetched by id through ServiceProvider. The screen
 * lets the user praise, share or delete the dynamic, reply to it or to a reply, and delete
 * replies. getDynamicById runs at view creation and on each pull-down. Its response is parsed into
 * a DynamicItem, which updateUI binds on the UI handler into a list header while the replies fill
 * ReplyAdapter. showReplyLayout stores the reply target in mReplyDynamicId and mToId, and
 * replyComment reads them when sending. Each successful change posts a DynamicEvent on the default
 * EventBus.
 */
package com.dorvanor.android.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.PhotoActivity;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.activity.base.BaseFragmentActivity;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.view.RoundedImageView;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.main.data.DynamicItem;
import com.dorvanor.android.main.data.Reply;
import com.dorvanor.android.mine.UserInfoFragment;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.share.ShareModel;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.DateFormat;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.MyGridView;
import com.dorvanor.android.view.TTDialog;
import com.dorvanor.android.view.pulltorefresh.TTPullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own title bar listener, pull-down listener and back-press listener.
 */
public class DynamicDetailFragment extends Fragment implements ITitleBar,TTPullToRefreshListView.OnPullDownListener,BaseFragmentActivity.IOnBackPressedListener {

    /**
     * Argument key for the id of the dynamic to show; when it is absent, the id is 0 because
     * getInt defaults to 0.
     */
    public final static String ARGS_DYNAMIC_ID = "dynamic_id";

    /**
     * Argument key; when true, the reply bar opens for the dynamic itself after the first
     * successful load.
     */
    public final static String ARGS_FROM_REPLY = "from_reply";

    final public static int REQUEST_CODE_DYNAMIC_DETAIL = 200;

    @InjectView(R.id.fragment_tb)
    TitleBar fragmentTb;

    @InjectView(R.id.list_view)
    TTPullToRefreshListView listView;

    /**
     * Bottom reply bar holding replyEdit and sendBtn; onBackPressed checks its visibility.
     */
    @InjectView(R.id.reply_layout)
    LinearLayout replyLayout;

    @InjectView(R.id.reply_edit)
    EditText replyEdit;

    @InjectView(R.id.send_btn)
    Button sendBtn;

    /**
     * Views of the list header
     */
    RoundedImageView head;

    private TextView name;

    private TextView title;

    private TextView community;

    private TextView time;

    private TextView content;

    private TextView replyCount;

    private ImageView share;

    private LinearLayout shareLayout;

    /**
     * Shows praiseNumber as text and is updated in place after each praise toggle.
     */
    private TextView praise;

    /**
     * Clickable area that toggles praise; it is made unclickable while a praise request runs.
     */
    private LinearLayout praiseLayout;

    /**
     * Made visible only for the user's own dynamic (item.mine).
     */
    private TextView delete;

    /**
     * Reply control inside the header, distinct from the bottom replyLayout bar; clicking it opens
     * the bar with toId 0.
     */
    private LinearLayout headerReplyLayout;

    private ImageView praiseIcon;

    private MyGridView photoGrid;

    /**
     * Its dataList also feeds PhotoActivity when a photo is tapped.
     */
    private PhotoAdapter mPhotoAdapter;

    private ReplyAdapter mReplyAdapter;

    /**
     * Id of the shown dynamic, used for every reload and in each posted event.
     */
    private int mDynamicId;

    private boolean mIsFromReply;

    /**
     * Dynamic that the next reply is sent to, set by showReplyLayout.
     */
    private int mReplyDynamicId;

    /**
     * User the next reply addresses, or 0 for a reply to the dynamic itself.
     */
    private int mToId;

    /**
     * Found by the same id as photoGrid; this reference is the one that gets the adapter,
     * visibility and click listener.
     */
    private MyGridView mGrid;

    private LoadOptions mLoadOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them the id stays 0 and mIsFromReply stays false.
        if (getArguments() != null) {
            mDynamicId = getArguments().getInt(ARGS_DYNAMIC_ID);
            mIsFromReply = getArguments().getBoolean(ARGS_FROM_REPLY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dynamic_detail, null);
        ButterKnife.inject(this, rootView);
        fragmentTb.setTitleBarListener(this);

        // The header with the dynamic's own content is inflated on its own and added before
        // setAdapter, which older ListView versions require, so it scrolls with the replies.
        LinearLayout headView = (LinearLayout) inflater.inflate(R.layout.feed_detail_header, null);
        head = (RoundedImageView) headView.findViewById(R.id.head);
        name = (TextView) headView.findViewById(R.id.name);
        title = (TextView) headView.findViewById(R.id.title);
        community = (TextView) headView.findViewById(R.id.community);
        time = (TextView) headView.findViewById(R.id.time);
        content = (TextView) headView.findViewById(R.id.content);
        photoGrid = (MyGridView) headView.findViewById(R.id.photo_grid);
        replyCount = (TextView) headView.findViewById(R.id.reply_count);
        share = (ImageView) headView.findViewById(R.id.share);
        shareLayout = (LinearLayout) headView.findViewById(R.id.share_layout);
        praise = (TextView) headView.findViewById(R.id.praise);
        praiseLayout = (LinearLayout) headView.findViewById(R.id.praise_layout);
        delete = (TextView) headView.findViewById(R.id.delete);
        headerReplyLayout = (LinearLayout) headView.findViewById(R.id.reply_layout);
        praiseIcon = (ImageView) headView.findViewById(R.id.praise_icon);

        listView.getRefreshableView().addHeaderView(headView);
        listView.getRefreshableView().setDivider(null);

        // A pull-down calls onRefresh, which reloads the same dynamic.
        listView.setOnPullDownListener(this);

        mGrid = (MyGridView) headView.findViewById(R.id.photo_grid);
        mPhotoAdapter = new PhotoAdapter(getActivity());
        mGrid.setAdapter(mPhotoAdapter);

        mReplyAdapter = new ReplyAdapter(getActivity());

        listView.setAdapter(mReplyAdapter);

        mLoadOptions = Methods.getHeadOptions();

        // Back presses reach onBackPressed only when the host activity supports the listener.
        if(getActivity() instanceof BaseFragmentActivity){
            ((BaseFragmentActivity)getActivity()).setOnBackPressedListener(this);
        }
        // First load; the header stays empty until updateUI binds the response.
        getDynamicById(mDynamicId);
        return rootView;
    }

    /**
     * Lists replies; a click on a row starts a reply to its author, a long click offers deletion,
     * and names open profiles.
     */
    class ReplyAdapter extends BaseAdapter {

        /**
         * setData clears and refills this list, so the caller's list is not kept.
         */
        private List<Reply> replyList = new ArrayList<Reply>();

        private Context mContext;

        private LoadOptions mLoadOptions;

        /**
         * Builds its own LoadOptions with default_head_img as both the stub and the failure image.
         */
        public ReplyAdapter(Context context) {
            mContext = context;
            mLoadOptions = LoadOptions.defaultOption();
            mLoadOptions.stubImage = R.drawable.default_head_img;
            mLoadOptions.imageOnFail = R.drawable.default_head_img;
        }

        /**
         * Replaces all rows; data must be non-null because addAll is called on it.
         */
        public void setData(List<Reply> data) {
            replyList.clear();
            replyList.addAll(data);
            notifyDataSetChanged();
        }

        /**
         * Removes the first reply with a matching id and stops. Breaking right after remove keeps
         * the for-each loop from stepping on a modified list, which would throw
         * ConcurrentModificationException. If no reply matches, the list is unchanged.
         */
        public void deleteById(int id){
            for(Reply reply : replyList){
                if(reply.id == id){
                    replyList.remove(reply);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return replyList.size();
        }

        @Override
        public Object getItem(int position) {
            return replyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row gets a ViewHolder stored as its tag, and a reused row
            // returns the one it holds.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.feed_detail_reply_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Reply reply = (Reply) getItem(position);
            holder.reply.setText(reply.content);
            // A nonzero toId marks a reply to another user: A replying to B shows "A", the reply
            // label, then "B：". With toId 0 only "A：" precedes the text.
            if (reply.toId != 0) {
                holder.name.setText(reply.fromName);
                // Listeners are set again on every bind, so a recycled row opens the profile of
                // the reply it now shows.
                holder.name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("user_id", reply.fromId);
                        TerminalActivity.showFragment(getActivity(), UserInfoFragment.class, bundle);
                    }
                });
                // Both branches set visibility, because a recycled row may still carry the other
                // branch's state.
                holder.replyText.setVisibility(View.VISIBLE);
                holder.toName.setVisibility(View.VISIBLE);
                holder.toName.setText(reply.toName + "：");
                holder.toName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("user_id", reply.toId);
                        TerminalActivity.showFragment(getActivity(), UserInfoFragment.class, bundle);
                    }
                });
            } else {
                holder.replyText.setVisibility(View.GONE);
                holder.toName.setVisibility(View.GONE);
                // The colon moves onto the author's name because no target name follows.
                holder.name.setText(reply.fromName + "：");
                holder.name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("user_id", reply.fromId);
                        TerminalActivity.showFragment(getActivity(), UserInfoFragment.class, bundle);
                    }
                });
            }

            // A long click asks for confirmation and then asks the server to delete the reply.
            // Returning true keeps the click listener from also opening the reply bar.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    TTDialog.Builder builder = new TTDialog.Builder(getActivity());
                    builder.setMessage("确定删除？");
                    final TTDialog alert = builder.create();
                    alert.setPositiveButton(getActivity().getResources().getString(R.string.ok),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ServiceProvider.deleteReply(reply.id, new INetResponse() {
                                        @Override
                                        public void response(INetRequest req, JsonValue obj) {
                                            if(obj instanceof JsonObject){
                                                JsonObject map = (JsonObject) obj;
                                                // Only a response without a service error removes
                                                // the row and posts DELETE_REPLY with this screen's
                                                // dynamic id.
                                                if(ServiceError.noError(map)){
                                                    Methods.showToast("删除成功");
                                                    DynamicEvent event = new DynamicEvent();
                                                    event.operation = DynamicEvent.DELETE_REPLY;
                                                    event.dynamicId = mDynamicId;
                                                    event.replyId = reply.id;
                                                    EventBus.getDefault().post(event);
                                                    // The row is removed on the UI handler because this
                                                    // changes the adapter's data.
                                                    AppInfo.getUIHandler().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            deleteById(reply.id);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                    // Cancel only closes the dialog.
                    alert.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                    alert.show();
                    return true;
                }
            });

            // A plain click opens the reply bar addressed to the reply's author, with the author's
            // name in the hint.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReplyLayout(true, mDynamicId, reply.fromId, reply.fromName);
                }
            });
            return convertView;
        }

        /**
         * Holds the row views that ButterKnife binds from feed_detail_reply_item.
         */
        class ViewHolder {
            @InjectView(R.id.name)
            TextView name;
            @InjectView(R.id.reply)
            TextView reply;
            @InjectView(R.id.reply_text)
            TextView replyText;
            @InjectView(R.id.to_name)
            TextView toName;

            ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }

    }

    /**
     * Loads the dynamic, which a valid response nests as data.data. Any missing level skips
     * updateUI, but the pull-down spinner is still stopped.
     */
    private void getDynamicById(int id) {
        ServiceProvider.getDynamicById(id, new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                if (obj instanceof JsonObject) {
                    JsonObject map = (JsonObject) obj;
                    if (ServiceError.noError(map)) {
                        JsonObject data = map.getJsonObject("data");
                        if (data != null) {
                            JsonObject realData = data.getJsonObject("data");
                            if (realData != null) {
                                DynamicItem item = DynamicItem.getDynamicFromJsonObject(realData);
                                updateUI(item);
                            }
                        }
                    }
                }
                // Posted whatever the outcome, so a failed refresh does not leave the spinner
                // running; the null check covers a view that is already destroyed.
                AppInfo.getUIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listView != null) {
                            listView.onRefreshComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * Lets a launch from a reply open the reply bar once, not again after each refresh.
     */
    private boolean isFirst = true;

    /**
     * Binds a loaded dynamic into the header and the reply list, posted to the UI handler because
     * Android views may only be changed on the UI thread.
     */
    private void updateUI(final DynamicItem item) {
        AppInfo.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                // The injected views are null once the screen was left.
                if (listView == null) {
                    return;
                }
                head.loadImage(item.headPicture, mLoadOptions, null);
                head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("user_id", item.userId);
                        TerminalActivity.showFragment(getActivity(), UserInfoFragment.class, bundle);
                    }
                });

                name.setText(item.name);
                title.setText(item.position);
                community.setText(item.communityName);
                community.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("community_id", item.communityId);
                        bundle.putString("community_name", item.communityName);
                        TerminalActivity.showFragment(getActivity(), SpecialCommunityDynamicFragment.class, bundle);
                    }
                });

                // Formats createTime with the app's chat-session date style.
                time.setText(DateFormat.getDateByChatSessionNew(item.createTime));
                // Links in the content become clickable spans; LinkMovementMethod is what lets
                // taps reach them.
                content.setText(Methods.parseLink(getActivity(),item.content));
                content.setMovementMethod(LinkMovementMethod.getInstance());
                headerReplyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A toId of 0 sends the reply to the dynamic itself and shows the plain
                        // hint.
                        showReplyLayout(true, item.dynamicId, 0);
                    }
                });
                // A myPraise of 1 means the user has already praised; any other value shows the
                // empty icon.
                if(item.myPraise == 1){
                    praiseIcon.setImageResource(R.drawable.praise);
                }else{
                    praiseIcon.setImageResource(R.drawable.unpraise);
                }
                praise.setText(String.valueOf(item.praiseNumber));

                // The direction of the toggle comes from item.myPraise read at click time, so it
                // follows the state that each success writes back into item.
                praiseLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(item.myPraise == 1){
                            // Disabled until the response arrives, so the same toggle cannot be
                            // sent twice.
                            praiseLayout.setClickable(false);
                            ServiceProvider.deletePraiseDynamic(item.dynamicId, new INetResponse() {
                                @Override
                                public void response(INetRequest req, JsonValue obj) {
                                    if(obj instanceof JsonObject){
                                        JsonObject map = (JsonObject) obj;
                                        if(ServiceError.noError(map)){
                                            Methods.showToast("取消赞");
                                            DynamicEvent event = new DynamicEvent();
                                            event.operation = DynamicEvent.PRAISE;
                                            event.dynamicId = mDynamicId;
                                            event.praise = false;
                                            EventBus.getDefault().post(event);
                                            item.myPraise = 0;
                                            // The count never drops below 0; a stale 0 stays 0
                                            // rather than showing -1.
                                            if(item.praiseNumber > 0){
                                                --item.praiseNumber;
                                            }
                                            AppInfo.getUIHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    praiseIcon.setImageResource(R.drawable.unpraise);
                                                    praise.setText(String.valueOf(item.praiseNumber));
                                                }
                                            });

                                        }
                                    }
                                    // Re-enabled whatever the result, so the user can try again
                                    // after a failed request.
                                    AppInfo.getUIHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            praiseLayout.setClickable(true);
                                        }
                                    });
                                }
                            });
                        }else{
                            praiseLayout.setClickable(false);
                            ServiceProvider.praiseDynamic(item.dynamicId, new INetResponse() {
                                @Override
                                public void response(INetRequest req, JsonValue obj) {
                                    if(obj instanceof JsonObject){
                                        JsonObject map = (JsonObject) obj;
                                        if(ServiceError.noError(map)){
                                            Methods.showToast("赞");
                                            DynamicEvent event = new DynamicEvent();
                                            event.operation = DynamicEvent.PRAISE;
                                            event.dynamicId = mDynamicId;
                                            event.praise = true;
                                            EventBus.getDefault().post(event);
                                            item.myPraise = 1;
                                            // Each success adds one: for example, 4 becomes 5 and
                                            // the label shows 5.
                                            ++item.praiseNumber;
                                            AppInfo.getUIHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    praiseIcon.setImageResource(R.drawable.praise);
                                                    praise.setText(String.valueOf(item.praiseNumber));
                                                }
                                            });

                                        }
                                    }
                                    AppInfo.getUIHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            praiseLayout.setClickable(true);
                                        }
                                    });
                                }
                            });
                        }


                    }
                });

                // Only the owner's dynamic gets a delete control; the else branch hides it again
                // after a reload.
                if (item.mine) {
                    delete.setVisibility(View.VISIBLE);
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TTDialog.Builder builder = new TTDialog.Builder(getActivity());
                            builder.setMessage("确定删除？");
                            final TTDialog alert = builder.create();
                            alert.setPositiveButton(getActivity().getResources().getString(R.string.ok),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // On success this posts DELETE with the item's id
                                            // before the screen ends.
                                            ServiceProvider.deleteDynamic(item.dynamicId, new INetResponse() {
                                                @Override
                                                public void response(INetRequest req, JsonValue obj) {
                                                    if(obj instanceof JsonObject){
                                                        JsonObject map = (JsonObject) obj;
                                                        if(ServiceError.noError(map)){
                                                            Methods.showToast("删除成功");
                                                            DynamicEvent event = new DynamicEvent();
                                                            event.operation = DynamicEvent.DELETE;
                                                            event.dynamicId = item.dynamicId;
                                                            EventBus.getDefault().post(event);
                                                            // Deleting the post ends the screen, because nothing
                                                            // would be left to show, unless it was already left.
                                                            if (getActivity() != null) {
                                                                getActivity().finish();
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                            alert.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            });
                            alert.show();
                        }
                    });
                } else {
                    delete.setVisibility(View.GONE);
                }


                // The last argument tells the share whether the dynamic has at least one image.
                shareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareModel.shareDynamic(getActivity(), item.dynamicId, item.name, item.content,
                                item.imagesUrlList != null && item.imagesUrlList.size() > 0);
                    }
                });

                // The grid is hidden for a null or empty image list; otherwise its adapter gets
                // the URLs.
                if (item.imagesUrlList != null && item.imagesUrlList.size() > 0) {
                    mGrid.setVisibility(View.VISIBLE);
                    mPhotoAdapter.setData(item.imagesUrlList);
                } else {
                    mGrid.setVisibility(View.GONE);
                }

                // Opens the photo viewer at the tapped position over the adapter's current list.
                mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        PhotoActivity.show(getActivity(), mPhotoAdapter.dataList, position);
                    }
                });

                // Each load replaces all reply rows with the fresh list.
                mReplyAdapter.setData(item.replyList);

                // Opened with ARGS_FROM_REPLY true, the first load opens the bar; a later
                // pull-down does not, because isFirst is then false.
                if(mIsFromReply && isFirst){
                    isFirst = false;
                    showReplyLayout(true, item.dynamicId, 0);
                }
            }
        });
    }

    /**
     * ButterKnife.reset nulls the injected views; the listView null checks in the posted callbacks
     * rely on this.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void preTitleBar(ViewGroup titleBar) {

    }

    /**
     * The back arrow finishes the whole activity, not just this fragment.
     */
    @Override
    public View getLeftView(Context c, ViewGroup parentView) {
        View view = TitleBarUtils.getLeftBackView(getActivity());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public View getMiddleView(Context c, ViewGroup parentView) {
        TextView titleView = TitleBarUtils.getTitleView(getActivity());
        titleView.setText("动态详情");
        return titleView;
    }

    /**
     * The title bar has no right-hand view.
     */
    @Override
    public View getRightView(Context c, ViewGroup parentView) {
        return null;
    }

    @Override
    public void postTitleBar(ViewGroup titleBar) {

    }

    /**
     * A pull-down reloads the same id.
     */
    @Override
    public void onRefresh() {
        getDynamicById(mDynamicId);
    }

    @Override
    public void onMore() {

    }

    /**
     * Passes an empty name, which the hint ignores when toId is 0 and when the bar is being
     * hidden.
     */
    protected void showReplyLayout(boolean isShow, int dynamicId, int toId) {
        showReplyLayout(isShow, dynamicId, toId, "");
    }

    /**
     * Records the target used by the next send: dynamicId is the dynamic replied to and toId the
     * user replied to, with 0 meaning none. Hiding leaves both untouched.
     */
    protected void showReplyLayout(boolean isShow, int dynamicId, int toId, String toName) {
        replyLayout.setVisibility(isShow?View.VISIBLE:View.GONE);
        if(isShow){
            // The hint shows the reply label plus the name for a user target, and a plain prompt
            // otherwise.
            if (toId == 0) {
                replyEdit.setHint("输入内容");
            } else {
                replyEdit.setHint("回复" + toName);
            }
            mReplyDynamicId = dynamicId;
            mToId = toId;
            // Clears earlier text, so a new target never inherits an old draft.
            replyEdit.setText("");
            replyEdit.requestFocus();
            Methods.showSoftInputMethods(replyEdit);
        }else{
            Methods.hideSoftInputMethods(replyEdit);
        }
    }

    /**
     * Sends the bar's text to the stored target.
     */
    @OnClick(R.id.send_btn)
    void replyComment() {
        // Whitespace-only input is rejected with a toast; the text actually sent is left
        // untrimmed.
        if(TextUtils.isEmpty(replyEdit.getText().toString().trim())){
            Methods.showToast("请输入回复内容");
            return;
        }
        String reply = replyEdit.getText().toString();
        // Uses mReplyDynamicId and mToId as showReplyLayout last set them. Hiding keeps both
        // values, so they still hold the target here.
        ServiceProvider.replyDynamic(mReplyDynamicId, mToId, reply, new INetResponse() {
            @Override
            public void response(INetRequest req, JsonValue obj) {
                if(obj instanceof JsonObject){
                    JsonObject map = (JsonObject) obj;
                    if(ServiceError.noError(map)){
                        AppInfo.getUIHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The reply bar is null once the screen was left.
                                if (listView == null) {
                                    return;
                                }
                                showReplyLayout(false, 0, 0);
                            }
                        });
                        // On success this posts REFRESH for the dynamic and reloads it, so the
                        // list shows the new reply.
                        DynamicEvent event = new DynamicEvent();
                        event.operation = DynamicEvent.REFRESH;
                        event.dynamicId = mDynamicId;
                        EventBus.getDefault().post(event);
                        getDynamicById(mDynamicId);

                    }
                }
            }
        });
        // The bar closes at once without waiting for the response; the text is already held in
        // reply.
        showReplyLayout(false, 0, 0);
    }

    /**
     * Returns true, consuming the back press, only when it has just closed a visible reply bar;
     * false leaves the press to the host.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = false;
        if(replyLayout.getVisibility() == View.VISIBLE){
            showReplyLayout(false, 0, 0);
            result = true;
        }
        return result;
    }



}
