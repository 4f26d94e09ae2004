/*
 * Backs the message session list with an adapter-owned list of SystemMessageModel rows. An
 * optional summary row of type TYPE_USER_MESSAGE_SET may sit at index 0. setData and addUserSet
 * keep that row apart from the others, and removeItem drops a row from both the adapter's list and
 * the caller's list. getView fills each row and attaches two handlers. A click marks an unread
 * message read on the server and opens a screen chosen by type. A long press offers a confirmed
 * delete on the server. Server replies change the lists only through tasks posted to the UI
 * handler.
 */
package com.dorvanor.android.session;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.dao.event.model.SystemMessageModel;
import com.dorvanor.android.img.recycling.LoadOptions;
import com.dorvanor.android.img.recycling.view.RoundedImageView;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.main.DynamicDetailActivity;
import com.dorvanor.android.mine.UserInfoFragment;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.office.RoomDetailFragment;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.DateFormat;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.TTDialog;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter{
    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<SystemMessageModel> data = new ArrayList<SystemMessageModel>();
    // The caller's list last given to setData, which a deleted row leaves too.
    private List<SystemMessageModel> sessions;
    /**
     * The constructor sets the default head drawable both as the stub image and as the image shown
     * when loading fails.
     */
    private LoadOptions mLoadOptions = new LoadOptions();

    public MessageAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);

        mLoadOptions.stubImage = R.drawable.default_head_img;
        mLoadOptions.imageOnFail = R.drawable.default_head_img;
    }

    public void setData(List<SystemMessageModel> sessions) {
        // Keeps the type -1 summary row at index 0 across reloads and replaces only the rows after
        // it. Without such a row, everything is replaced.
        if(data.size() > 0 && data.get(0).type == SystemMessageModel.TYPE_USER_MESSAGE_SET) {
            SystemMessageModel message = data.get(0);
            data.clear();
            data.add(message);
        } else
            data.clear();

        // Example: with data [summary, a, b] and sessions [c], data becomes [summary, c]; with
        // data [a, b], data becomes [c].
        data.addAll(sessions);
        this.sessions = sessions;
        notifyDataSetChanged();
    }

    public void removeItem(SystemMessageModel messageModel) {
        // Removal matches by the model's equals. If nothing matches, both lists stay unchanged,
        // but the view still refreshes.
        data.remove(messageModel);
        if (sessions != null)
            sessions.remove(messageModel);
        notifyDataSetChanged();
    }

    /**
     * Puts message at index 0 and replaces a summary row already there instead of stacking a
     * second one at the head. If index 0 holds another type, the new row is inserted before it.
     */
    public void addUserSet(SystemMessageModel message) {
        if(data.size() > 0 && data.get(0).type == SystemMessageModel.TYPE_USER_MESSAGE_SET) {
            data.remove(0);
            data.add(0, message);
        } else
            data.add(0, message);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public SystemMessageModel getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position serves as the id, so ids shift when a row is removed or a summary row is
        // inserted.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.session_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SystemMessageModel item = getItem(position);
        // A summary row with createTime 0 shows a fixed system entry instead of user data. The
        // timestamp is blanked and the dot hidden so that a recycled view keeps no values from a
        // previous row.
        if(item.type == SystemMessageModel.TYPE_USER_MESSAGE_SET && item.createTime == 0L) { // 没回复或者评论
            holder.userHead.setImageResource(R.drawable.system_message_icon);
            holder.userName.setText("系统");
            holder.lastMsg.setText("还没有人回复或评论你");
            holder.timestamp.setText("");
            holder.unreadIcon.setVisibility(View.GONE);
        } else {
            holder.userHead.loadImage(item.headPicture, mLoadOptions, null);
            holder.userName.setText(item.relatedUserName);
            holder.lastMsg.setText(item.content);
            holder.timestamp.setText(DateFormat.getDateByChatSessionNew(item.createTime));

            // The dot is hidden only when the row is read (the summary row counts as read) and has
            // no unread count.
            if((item.hasRead || item.type == SystemMessageModel.TYPE_USER_MESSAGE_SET) && item.unreadCount <= 0)
                holder.unreadIcon.setVisibility(View.GONE);
            else
                holder.unreadIcon.setVisibility(View.VISIBLE);
        }


        // The listener is set again on every getView call, so a recycled view always acts on the
        // position it was last bound to.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the item again at click time, from the position captured when the row was
                // bound.
                final SystemMessageModel item = getItem(position);
                // Only unread rows other than the summary row are reported. The local hasRead flag
                // changes only after a reply without a service error. The change and the refresh
                // are posted to the UI handler because adapter notifications must run on the UI
                // thread.
                if(!item.hasRead && item.type != SystemMessageModel.TYPE_USER_MESSAGE_SET) {
                    ServiceProvider.readMessage(item.id, new INetResponse() {
                        @Override
                        public void response(INetRequest req, JsonValue obj) {
                            if (obj instanceof JsonObject) {
                                JsonObject map = (JsonObject) obj;
                                if (ServiceError.noError(map)) {
                                    AppInfo.getUIHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            item.hasRead = true;
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }

                // 点击进入
                if(item.type == SystemMessageModel.TYPE_PRAISE || item.type == SystemMessageModel.TYPE_REPLY) {
                    // eventId holds a dynamic id for praise and reply rows. The next branches pass
                    // it as user_id for TYPE_APPLY_OFFICE and as office_id for
                    // TYPE_RECOMMEND_OFFICE.
                    Bundle bundle = new Bundle();
                    bundle.putInt("dynamic_id", item.eventId);
                    DynamicDetailActivity.show(mContext, bundle);

                } else if(item.type == SystemMessageModel.TYPE_APPLY_OFFICE) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("user_id", item.eventId);
                    TerminalActivity.showFragment(mContext, UserInfoFragment.class, bundle);

                } else if(item.type == SystemMessageModel.TYPE_RECOMMEND_OFFICE) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("office_id", item.eventId);
                    TerminalActivity.showFragment(mContext, RoomDetailFragment.class, bundle);

                } else if(item.type == SystemMessageModel.TYPE_USER_MESSAGE_SET) {
                    // The summary row opens the message center sub-list with no arguments.
                    TerminalActivity.showFragment(mContext, MessageCenterSubFragment.class, null);
                }
            }
        });


        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A summary row cannot be deleted, so its long press is consumed without showing a
                // menu.
                if(item.type == SystemMessageModel.TYPE_USER_MESSAGE_SET)
                    return true;

                final SystemMessageModel item = getItem(position);

                // Menu entries come from the delete_items array. Only index 0 is acted on, and it
                // opens a second dialog to confirm the delete. The menu is built without the
                // bottom button.
                final TTDialog dlg = new TTDialog.Builder(mContext).setItems(mContext.getResources().getStringArray(R.array.delete_items), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            TTDialog.Builder builder = new TTDialog.Builder(mContext);
                            builder.setMessage("确定删除？");
                            final TTDialog alert = builder.create();
                            alert.setPositiveButton(
                                    mContext.getResources().getString(
                                            R.string.ok),
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // The row is removed locally only after the server
                                            // reports no error. removeItem runs on the UI handler
                                            // and also takes the row out of the caller's list.
                                            ServiceProvider.deleteSystemMessage(item.id, new INetResponse() {
                                                @Override
                                                public void response(INetRequest req, JsonValue obj) {
                                                    if (obj instanceof JsonObject) {
                                                        JsonObject map = (JsonObject) obj;
                                                        if (ServiceError.noError(map)) {
                                                            Methods.showToast("删除成功");
                                                            AppInfo.getUIHandler().post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    removeItem(item);
                                                                }
                                                            });

                                                        }
                                                    }
                                                }
                                            });

                                        }
                                    });
                            // Cancel needs no action of its own; the confirmation dialog simply
                            // goes away.
                            alert.setNegativeButton(
                                    mContext.getResources().getString(
                                            R.string.cancel),
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                        }
                                    });
                            alert.show();
                        }

                    }
                }).showBottomButton(false).create();

                dlg.show();

                // Returning true marks the long press as handled, so no click follows it.
                return true;
            }
        });

        return convertView;
    }

    private View.OnClickListener getClick(final SystemMessageModel item) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
    }

    /**
     * Views of one session row, which ButterKnife binds once for each inflated view.
     */
    static class ViewHolder {
        @InjectView(R.id.user_head)
        RoundedImageView userHead;
        @InjectView(R.id.user_name)
        TextView userName;
        @InjectView(R.id.last_msg)
        TextView lastMsg;
        @InjectView(R.id.timestamp)
        TextView timestamp;
        @InjectView(R.id.unread_icon)
        ImageView unreadIcon;
        @InjectView(R.id.unread_count)
        TextView unreadCount;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
