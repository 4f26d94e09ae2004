/*
 * Binds a list of feed posts to rows of a list view and connects each tappable part of a row to a
 * screen or a server call. Callers fill the adapter with setData, then change it in place with
 * removeItem, removeItemById, praiseItem and deleteReply, each of which ends in
 * notifyDataSetChanged. getView inflates or reuses a row, fills it through ViewHolder, and nests a
 * ReplyInnerAdapter that shows at most two replies. Praise and delete clicks call ServiceProvider,
 * whose callbacks change the DynamicItem and then post view work to the UI handler. Most click
 * handlers first check that the user is logged in, and otherwise only show a login toast.
 */
package com.dorvanor.android.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.PhotoActivity;
import com.dorvanor.android.activity.TerminalActivity;
import com.dorvanor.android.app.TTApplication;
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
import com.dorvanor.android.userinfo.UserInfo;
import com.dorvanor.android.utils.AppInfo;
import com.dorvanor.android.utils.DateFormat;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.MyGridView;
import com.dorvanor.android.view.MyListView;
import com.dorvanor.android.view.TTDialog;

import java.util.ArrayList;
import java.util.List;

public class DynamicAdapter extends BaseAdapter {
	/**
	 * Row styles read from dynamicType in getView: with DYNAMIC_COMMON_TYPE the community label
	 * opens that community's feed; any other value hides the label.
	 */
	public static final int DYNAMIC_COMMON_TYPE = 0;
	public static final int DYNAMIC_SPECIAL_TYPE = 1;
	private Context mContext;
	/**
	 * Left null by the constructor that takes only a fragment; it is passed to PhotoActivity.show
	 * and ShareModel.shareDynamic.
	 */
	private Activity mActivity;
	private CommunityDynamicBaseFragment mBaseFragment;
	/**
	 * Owned by the adapter: setData copies the caller's elements in, so later changes to the
	 * caller's list are not seen until setData is called again.
	 */
	private List<DynamicItem> dynamicItems = new ArrayList<DynamicItem>();
	/**
	 * Shared by every row's avatar: the default head image is shown while loading and when loading
	 * fails.
	 */
	private LoadOptions headOptions;
	private int dynamicType = DYNAMIC_COMMON_TYPE;

	/**
	 * Each constructor builds the same avatar options and differs only in which of activity,
	 * fragment and type it keeps; dynamicType stays DYNAMIC_COMMON_TYPE unless the four-argument
	 * constructor is used.
	 */
	public DynamicAdapter(Context context, Activity activity) {
		mContext = context;
		mActivity = activity;
		headOptions = new LoadOptions();
		headOptions.stubImage = R.drawable.default_head_img;
		headOptions.imageOnFail = R.drawable.default_head_img;
	}

	public DynamicAdapter(Context context,
			CommunityDynamicBaseFragment baseFragment) {
		mContext = context;
		mBaseFragment = baseFragment;
		headOptions = new LoadOptions();
		headOptions.stubImage = R.drawable.default_head_img;
		headOptions.imageOnFail = R.drawable.default_head_img;
	}
	
	public DynamicAdapter(Context context,
			CommunityDynamicBaseFragment baseFragment, Activity activity) {
		mContext = context;
		mActivity = activity;
		mBaseFragment = baseFragment;
		headOptions = new LoadOptions();
		headOptions.stubImage = R.drawable.default_head_img;
		headOptions.imageOnFail = R.drawable.default_head_img;
	}

	/**
	 * The only constructor that sets dynamicType, e.g. DYNAMIC_SPECIAL_TYPE to hide the community
	 * label on every row.
	 */
	public DynamicAdapter(Context context,
			CommunityDynamicBaseFragment baseFragment, Activity activity,
			int dynamicType) {
		mContext = context;
		mActivity = activity;
		mBaseFragment = baseFragment;
		headOptions = new LoadOptions();
		headOptions.stubImage = R.drawable.default_head_img;
		headOptions.imageOnFail = R.drawable.default_head_img;
		this.dynamicType = dynamicType;
	}

	/**
	 * Replaces the whole contents; an empty list empties the feed.
	 */
	public void setData(List<DynamicItem> list) {
		dynamicItems.clear();
		dynamicItems.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Removes by list index, so position must be in range of getCount or ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public void removeItem(int position) {
		dynamicItems.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Removes the first item whose dynamicId matches; an unknown id changes nothing and triggers
	 * no redraw.
	 */
	public void removeItemById(int id) {
		for (DynamicItem dynamicItem : dynamicItems) {
			if (dynamicItem.dynamicId == id) {
				dynamicItems.remove(dynamicItem);
				notifyDataSetChanged();
				// Leaving the loop right after the removal keeps the for-each iterator from
				// advancing over a changed list, which would throw
				// ConcurrentModificationException.
				break;
			}
		}
	}

	/**
	 * Changes only local state: with praiseNumber 5, praiseItem(id, true) sets myPraise to 1 and
	 * the count to 6. It does not look at the current myPraise, so each call adds or subtracts
	 * one.
	 */
	public void praiseItem(int id, boolean isPraise) {
		for (DynamicItem dynamicItem : dynamicItems) {
			if (dynamicItem.dynamicId == id) {
				dynamicItem.myPraise = isPraise ? 1 : 0;
				if (isPraise) {
					dynamicItem.praiseNumber++;
				} else {
					dynamicItem.praiseNumber--;
				}
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Searches the matching post's replyList for replyId; the returns after removal stop iteration
	 * over the list that was just changed.
	 */
	public void deleteReply(int dynamicId, int replyId){
		for (DynamicItem dynamicItem : dynamicItems) {
			if (dynamicItem.dynamicId == dynamicId) {
				for(Reply reply : dynamicItem.replyList){
					if(reply.id == replyId){
						dynamicItem.replyList.remove(reply);
						notifyDataSetChanged();
						return;
					}
				}
				// Stops after the first post with this id, whether or not the reply was found.
				return;
			}
		}
	}

	@Override
	public int getCount() {
		return dynamicItems.size();
	}

	@Override
	public Object getItem(int position) {
		return dynamicItems.get(position);
	}

	/**
	 * The id is the position, not dynamicId, so ids shift after any removal.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Rows are inflated with the application context and no parent, then their ViewHolder
			// is stored as the view's tag for reuse.
			convertView = LayoutInflater.from(TTApplication.getContext())
					.inflate(R.layout.feed_detail_header, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final DynamicItem item = (DynamicItem) getItem(position);

		holder.head.loadImage(item.headPicture, headOptions, null);
		// Listeners are set again on every bind so that a reused row's handlers capture this
		// position's item.
		holder.head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UserInfo.getInstance().isLogin()) {
					Methods.showToast("请先登录");
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("user_id", item.userId);
					TerminalActivity.showFragment(mContext,
							UserInfoFragment.class, bundle);
				}
			}
		});
		holder.name.setText(item.name);
		// Joins position and company with a middle dot, e.g. "Engineer" and "Lab" give
		// "Engineer·Lab"; when one is empty only the other is shown.
		if (!TextUtils.isEmpty(item.position)
				&& !TextUtils.isEmpty(item.company)) {
			holder.title
					.setText(item.position + "·" + item.company);
		} else if (!TextUtils.isEmpty(item.position)) {
			holder.title.setText(item.position);
		} else if (!TextUtils.isEmpty(item.company)) {
			holder.title.setText(item.company);
		} else {
			// Clears text that a reused row may still hold.
			holder.title.setText("");
		}
		holder.community.setText(item.communityName);
		if(dynamicType == DYNAMIC_COMMON_TYPE){
			holder.community.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!UserInfo.getInstance().isLogin()) {
						Methods.showToast("请先登录");
					} else {
						final Bundle bundle = new Bundle();
						bundle.putInt("community_id", item.communityId);
						bundle.putString("community_name", item.communityName);

						TerminalActivity.showFragment(mContext,
								SpecialCommunityDynamicFragment.class, bundle);
					}
				}
			});
		}else {
			holder.community.setVisibility(View.GONE);
		}
		holder.time.setText(DateFormat.long2desc(item.createTime));
		// Methods.parseLink's result is shown with LinkMovementMethod so that link spans in it
		// respond to taps.
		holder.content.setText(Methods.parseLink(mContext, item.content));
		holder.content.setMovementMethod(LinkMovementMethod.getInstance());
		holder.content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!UserInfo.getInstance().isLogin()) {
					Methods.showToast("请先登录");
				} else {
					final Bundle bundle = new Bundle();
					bundle.putInt("dynamic_id", item.dynamicId);
					DynamicDetailActivity.show(mContext, bundle);
				}
			}
		});
		// Unlike a tap on the content, this opens the detail screen with from_reply set.
		holder.replyCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!UserInfo.getInstance().isLogin()) {
					Methods.showToast("请先登录");
				} else {
					final Bundle bundle = new Bundle();
					bundle.putInt("dynamic_id", item.dynamicId);
					bundle.putBoolean("from_reply", true);
					DynamicDetailActivity.show(mContext, bundle);
				}
			}
		});
		holder.praise.setText(String.valueOf(item.praiseNumber));
		if (item.myPraise == 1) {
			holder.praiseIcon.setImageResource(R.drawable.praise);
		} else {
			holder.praiseIcon.setImageResource(R.drawable.unpraise);
		}
		// A final copy of the holder, because the anonymous classes below can only capture final
		// locals.
		final ViewHolder praiseHolder = holder;
		holder.praiseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UserInfo.getInstance().isLogin()) {
					Methods.showToast("请先登录");
				} else {
					if (item.myPraise == 1) {
						// Clicks are turned off until the server answers, so one row cannot send
						// two praise requests at once.
						praiseHolder.praiseLayout.setClickable(false);
						ServiceProvider.deletePraiseDynamic(item.dynamicId,
								new INetResponse() {
									@Override
									public void response(INetRequest req,
											JsonValue obj) {
										// The item is changed only when the answer is a JsonObject
										// that ServiceError.noError accepts; any other answer
										// leaves the item as it was.
										if (obj instanceof JsonObject) {
											JsonObject map = (JsonObject) obj;
											if (ServiceError.noError(map)) {
												item.myPraise = 0;
												// Keeps the count from going below zero: 0 stays 0,
												// while 3 becomes 2.
												if (item.praiseNumber > 0) {
													item.praiseNumber = item.praiseNumber - 1;
												}
												// View work is posted to the UI handler so that it
												// runs on the thread that owns the views, not in the
												// network callback.
												AppInfo.getUIHandler().post(
														new Runnable() {
															@Override
															public void run() {
																praiseHolder.praiseIcon
																		.setImageResource(R.drawable.unpraise);
																notifyDataSetChanged();
															}
														});
											}
										}
										// Runs whether or not the request succeeded, so a failed
										// call still leaves the praise button usable.
										AppInfo.getUIHandler().post(
												new Runnable() {
													@Override
													public void run() {
														praiseHolder.praiseLayout
																.setClickable(true);
													}
												});
									}

								});
					} else {
						praiseHolder.praiseLayout.setClickable(false);
						// Mirrors the unpraise path but sets myPraise to 1 and adds one to the
						// count.
						ServiceProvider.praiseDynamic(item.dynamicId,
								new INetResponse() {
									@Override
									public void response(INetRequest req,
											JsonValue obj) {
										if (obj instanceof JsonObject) {
											JsonObject map = (JsonObject) obj;
											if (ServiceError.noError(map)) {
												item.myPraise = 1;
												item.praiseNumber += 1;
												AppInfo.getUIHandler().post(
														new Runnable() {
															@Override
															public void run() {
																praiseHolder.praiseIcon
																		.setImageResource(R.drawable.praise);
																notifyDataSetChanged();
															}
														});
											}
										}
										AppInfo.getUIHandler().post(
												new Runnable() {
													@Override
													public void run() {
														praiseHolder.praiseLayout
																.setClickable(true);
													}
												});
									}

								});
					}
				}
			}
		});
		if (item.imagesUrlList != null && item.imagesUrlList.size() > 0) {
			holder.photoGrid.setVisibility(View.VISIBLE);
			// A new PhotoAdapter is made on every bind; tapping a cell opens PhotoActivity with
			// the adapter's list and the tapped index.
			final PhotoAdapter imageAdapter = new PhotoAdapter(
					mContext);
			holder.photoGrid.setAdapter(imageAdapter);
			holder.photoGrid
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							PhotoActivity.show(mActivity,
									imageAdapter.dataList, position);
						}
					});
			imageAdapter.setData(item.imagesUrlList);
		} else {
			holder.photoGrid.setVisibility(View.GONE);
		}
		// replyList must be non-null here, since its size is read without a check.
		if (item.replyList.size() == 0) {
			holder.replyList.setVisibility(View.GONE);
			holder.replyMore.setVisibility(View.GONE);
		} else {
			holder.replyList.setVisibility(View.VISIBLE);
			ReplyInnerAdapter replyInnerAdapter = new ReplyInnerAdapter();
			holder.replyList.setAdapter(replyInnerAdapter);
			// Tapping any shown reply opens the detail screen at the replies; this handler has no
			// login check.
			holder.replyList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Bundle bundle = new Bundle();
							bundle.putInt("dynamic_id", item.dynamicId);
							bundle.putBoolean("from_reply", true);
							DynamicDetailActivity.show(mContext, bundle);
						}
					});
			List<Reply> shownReplies = new ArrayList<Reply>();
			// With more than two replies only the first two are shown, plus the more link, e.g. 5
			// replies show replies 0 and 1.
			if (item.replyList.size() > 2) {
				holder.replyMore.setVisibility(View.VISIBLE);
				// subList is a view of item.replyList; ReplyInnerAdapter.setData copies its
				// elements, so the inner adapter keeps no view.
				shownReplies = item.replyList.subList(0, 2);
				holder.replyMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!UserInfo.getInstance().isLogin()) {
							Methods.showToast("请先登录");
						} else {
							Bundle bundle = new Bundle();
							bundle.putInt("dynamic_id", item.dynamicId);
							DynamicDetailActivity.show(mContext, bundle);
						}
					}
				});
			} else {
				shownReplies.addAll(item.replyList);
				holder.replyMore.setVisibility(View.GONE);
			}
			replyInnerAdapter.setData(shownReplies);
		}

		// Only the delete label's visibility follows item.mine; the delete layout gets its click
		// handler on every row.
		if (item.mine) {
			holder.delete.setVisibility(View.VISIBLE);
		} else {
			holder.delete.setVisibility(View.GONE);
		}
		// Asks for confirmation in a TTDialog; OK sends deleteDynamic, and on a successful answer
		// shows a toast and removes the post on the UI thread.
		holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UserInfo.getInstance().isLogin()) {
					Methods.showToast("请先登录");
				} else {
					TTDialog.Builder builder = new TTDialog.Builder(
							mContext);
					builder.setMessage("确定删除？");
					final TTDialog alert = builder.create();
					alert.setPositiveButton(mContext.getResources().getString(
							R.string.ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ServiceProvider.deleteDynamic(item.dynamicId,
									new INetResponse() {
										@Override
										public void response(INetRequest req,
												JsonValue obj) {
											if (obj instanceof JsonObject) {
												JsonObject map = (JsonObject) obj;
												if (ServiceError.noError(map)) {
													Methods.showToast("删除成功");
													AppInfo.getUIHandler()
															.post(new Runnable() {
																@Override
																public void run() {
																	// Removes by id, as the list may have changed
																	// before the server answered.
																	removeItemById(item.dynamicId);
																}
															});
												}
											}
										}

									});
						}
					});
					// Cancel is given an empty handler, so it sends no request.
					alert.setNegativeButton(mContext.getResources().getString(
							R.string.cancel), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					alert.show();
				}
			}
		});
		holder.shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UserInfo.getInstance().isLogin()) {
					Methods.showToast("请先登录");
				} else {
					// The last argument tells the share code whether the post has at least one
					// image.
					ShareModel.shareDynamic(mActivity , item.dynamicId, item.name, 
							item.content, item.imagesUrlList != null && item.imagesUrlList.size() > 0);
				}
			}
		});
		// A tap anywhere else on the row opens the post's detail screen.
		convertView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if (!UserInfo.getInstance().isLogin()) {
					Methods.showToast("请先登录");
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("dynamic_id", item.dynamicId);
					DynamicDetailActivity.show(mContext, bundle);
				}
			}
		});
		return convertView;
	}

	/**
	 * Static holder whose fields ButterKnife binds from the feed_detail_header layout, looked up
	 * by view id.
	 */
	static class ViewHolder {
		@InjectView(R.id.head)
		RoundedImageView head;
		@InjectView(R.id.name)
		TextView name;
		@InjectView(R.id.title)
		TextView title;
		@InjectView(R.id.community)
		TextView community;
		@InjectView(R.id.time)
		TextView time;
		@InjectView(R.id.content)
		TextView content;
		@InjectView(R.id.reply_count)
		TextView replyCount;
		@InjectView(R.id.praise)
		TextView praise;
		@InjectView(R.id.praise_icon)
		ImageView praiseIcon;
		@InjectView(R.id.praise_layout)
		LinearLayout praiseLayout;
		@InjectView(R.id.photo_grid)
		MyGridView photoGrid;
		@InjectView(R.id.reply_list)
		MyListView replyList;
		@InjectView(R.id.delete)
		TextView delete;
		@InjectView(R.id.delete_layout)
		LinearLayout deleteLayout;
		@InjectView(R.id.reply_more)
		LinearLayout replyMore;
		@InjectView(R.id.reply_layout)
		LinearLayout replyLayout;
		@InjectView(R.id.share)
		ImageView share;
		@InjectView(R.id.share_layout)
		LinearLayout shareLayout;

		ViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}

	/**
	 * Non-static so its click handlers can use the outer mContext to open profile screens.
	 */
	class ReplyInnerAdapter extends BaseAdapter {
		private List<Reply> mDataList = new ArrayList<Reply>();

		public ReplyInnerAdapter() {
		}

		/**
		 * Copies the given replies, so a subList view passed in is not kept.
		 */
		public void setData(List<Reply> data) {
			mDataList.clear();
			mDataList.addAll(data);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(TTApplication.getContext())
						.inflate(R.layout.reply_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Reply item = (Reply) getItem(position);
			// A toId of 0 hides the reply label and target name and shows "fromName：content";
			// otherwise the row reads fromName, the reply label, then "toName: " and content, with
			// each name opening that user's profile.
			if (item.toId == 0) {
				holder.replyText.setVisibility(View.GONE);
				holder.toName.setVisibility(View.GONE);
				holder.replyName.setText(item.fromName + "：");
				holder.replyName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!UserInfo.getInstance().isLogin()) {
							Methods.showToast("请先登录");
						} else {
							Bundle bundle = new Bundle();
							bundle.putInt("user_id", item.fromId);
							TerminalActivity.showFragment(mContext,
									UserInfoFragment.class, bundle);
						}
					}
				});
			} else {
				holder.replyText.setVisibility(View.VISIBLE);
				holder.toName.setVisibility(View.VISIBLE);
				holder.replyName.setText(item.fromName);
				holder.replyName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!UserInfo.getInstance().isLogin()) {
							Methods.showToast("请先登录");
						} else {
							Bundle bundle = new Bundle();
							bundle.putInt("user_id", item.fromId);
							TerminalActivity.showFragment(mContext,
									UserInfoFragment.class, bundle);
						}
					}
				});
				holder.toName.setText(item.toName + ": ");
				holder.toName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!UserInfo.getInstance().isLogin()) {
							Methods.showToast("请先登录");
						} else {
							Bundle bundle = new Bundle();
							bundle.putInt("user_id", item.toId);
							TerminalActivity.showFragment(mContext,
									UserInfoFragment.class, bundle);
						}
					}
				});
			}
			holder.replyContent.setText(item.content);
			return convertView;
		}

		/**
		 * Holds the views of reply_list_item; as an inner class it is separate from the outer
		 * ViewHolder.
		 */
		class ViewHolder {
			@InjectView(R.id.reply_name)
			TextView replyName;
			@InjectView(R.id.reply_text)
			TextView replyText;
			@InjectView(R.id.to_name)
			TextView toName;
			@InjectView(R.id.reply_content)
			TextView replyContent;

			ViewHolder(View view) {
				ButterKnife.inject(this, view);
			}
		}
	}

}
