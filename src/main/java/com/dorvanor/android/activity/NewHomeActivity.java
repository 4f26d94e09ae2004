/*
 * Main screen built on a TTFragmentTabHost with four bottom tabs, added in the order main, office,
 * message, mine, so their indexes 0 to 3 are the values in HOME_TAB. Callers open it through the
 * static helpers, which put the tab index in a Bundle under ARG_ACTIVITY_ARGS. applyArgs reads
 * that index in onCreate and onNewIntent and calls selectTab. onCreate also has CityDataHelper
 * preload all cities. Back first lets the main tab's fragment handle the press, then needs a
 * second press within three seconds to close.
 */
package com.dorvanor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dorvanor.android.R;
import com.dorvanor.android.activity.base.BaseFragmentActivity;
import com.dorvanor.android.main.MainFragment;
import com.dorvanor.android.mine.MineFragment;
import com.dorvanor.android.office.OfficeFragment;
import com.dorvanor.android.session.MessageCenterFragment;
import com.dorvanor.android.utils.ActivityStack;
import com.dorvanor.android.utils.CityDataHelper;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.view.TTFragmentTabHost;

public class NewHomeActivity extends BaseFragmentActivity {

  private TTFragmentTabHost mTabHost = null;
  private boolean mIsExit = false;

  public interface HOME_TAB {
    /**
     * UNKNOWN is the default when no tab is requested; only values above it switch tabs.
     */
    int UNKNOWN = -1;
    int MAIN = 0;
    int COMMUNITY = 1;
    int MESSAGE = 2;
    int MINE = 3;
  }

  private static final String ARG_SELECT_TAB = "arg_select_tab";
  private static final String ARG_ACTIVITY_ARGS = "arg_activity_args";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_main);
    initViews();
    applyArgs(getIntent());
    // 预初始化城市数据，读库添加到内存
    CityDataHelper.getInstance().initAllCities();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    applyArgs(intent);
  }

  /**
   * 初始化VIEW和数据
   */
  private void initViews() {
    /** 初始化底部导航按钮 **/
    mTabHost = (TTFragmentTabHost) findViewById(android.R.id.tabhost);
    // Tabs are added only after setup binds the host to this activity's fragment manager and the
    // tabcontent container.
    mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

    // 主页
    mTabHost.addTab(mTabHost.newTabSpec("main").setIndicator(
            getIndicatorView("社区", R.drawable.tab_home_selector)),
            MainFragment.class, null);
    // 找办公
    mTabHost.addTab(mTabHost.newTabSpec("office").setIndicator(
            getIndicatorView("找办公", R.drawable.tab_office_selector)),
            OfficeFragment.class, null);
    // 消息页
    mTabHost.addTab(mTabHost.newTabSpec("message").setIndicator(
            getIndicatorView("消息", R.drawable.tab_message_selector)),
            MessageCenterFragment.class, null);
    // 我的页
    mTabHost.addTab(mTabHost.newTabSpec("mine").setIndicator(
            getIndicatorView("我的", R.drawable.tab_mine_selector)),
            MineFragment.class, null);

  }

  /**
   * Inflates tab_indicator without a parent and fills its icon and title through the ButterKnife
   * holder; the red_icon view is left as the layout sets it.
   */
  private View getIndicatorView(String tabName, int tabIconId) {
    View view = getLayoutInflater().inflate(R.layout.tab_indicator, null);
    ViewHolder holder = new ViewHolder(view);
    holder.mIconIv.setImageResource(tabIconId);
    holder.mTitleTv.setText(tabName);
    return view;
  }

  private View getIndicatorView(String tabName) {
    View view = getLayoutInflater().inflate(R.layout.tab_indicator, null);
    TextView title = (TextView) view.findViewById(R.id.title_tv);
    title.setText(tabName);
    return view;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // With the host cleared, later selectTab calls do nothing instead of touching a destroyed
    // view.
    mTabHost = null;
  }

  /**
   * ButterKnife.inject binds these fields from the given view, so the layout must contain icon_iv,
   * title_tv and red_icon.
   */
  static class ViewHolder {
    @InjectView(R.id.icon_iv)
    ImageView mIconIv;
    @InjectView(R.id.title_tv)
    TextView mTitleTv;
    @InjectView(R.id.red_icon)
    TextView mRedIcon;

    ViewHolder(View view) {
      ButterKnife.inject(this, view);
    }
  }

  public static void openHomeActivity(Context context) {
    openHomeActivity(context, null, null);
  }

  public static void openHomeActivity(Context context, int targetTab,
                                      Bundle fragmentArgs) {
    Bundle activityArgs = new Bundle();
    activityArgs.putInt(ARG_SELECT_TAB, targetTab);
    openHomeActivity(context, activityArgs, fragmentArgs);
  }

  public static void openHomeActivity(Context context, Bundle activityArgs,
                                      Bundle subfragmentArgs) {
    Intent intent = getHomeActivityIntent(context, activityArgs,
            subfragmentArgs);
    context.startActivity(intent);
    // After starting NewHomeActivity, every other activity ActivityStack tracks is finished.
    ActivityStack.getInstance().finishAllActivityExcept(
            NewHomeActivity.class);
  }

  public static Intent getHomeActivityIntent(Context context, int targetTab,
                                             Bundle fragmentArgs) {
    Bundle activityArgs = new Bundle();
    activityArgs.putInt(ARG_SELECT_TAB, targetTab);
    return getHomeActivityIntent(context, activityArgs, fragmentArgs);
  }

  public static Intent getHomeActivityIntent(Context context,
                                             Bundle activityArgs, Bundle subfragmentArgs) {
    Intent intent = new Intent(context, NewHomeActivity.class);
    if (activityArgs != null) {
      intent.putExtra(ARG_ACTIVITY_ARGS, activityArgs);
    }
    // A non-activity context needs NEW_TASK to start an activity; from an activity, CLEAR_TOP
    // removes activities above an existing NewHomeActivity.
    if (context instanceof Activity) {
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    } else {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    return intent;
  }

  private void applyArgs(Intent intent) {
    if (intent != null) {
      int target = HOME_TAB.UNKNOWN;
      Bundle args = intent.getBundleExtra(ARG_ACTIVITY_ARGS);
      if (args != null) {
        target = args.getInt(ARG_SELECT_TAB, HOME_TAB.UNKNOWN);
      }
      if (target > HOME_TAB.UNKNOWN) {
        selectTab(target);
      }
    }
  }

  /**
   * Can be called from outside this class; does nothing once onDestroy has cleared mTabHost.
   */
  public void selectTab(int tabIndex) {
    if (null != mTabHost) {
      mTabHost.setCurrentTab(tabIndex);
    }
  }

  @Override
  public void onBackPressed() {
    // 判断当前tab
    if (mTabHost.getCurrentTab() == HOME_TAB.MAIN) {
      // 首页Fragment消费了返回键则不再处理
      MainFragment firstFragment = (MainFragment) mTabHost
              .getFragmentManager().getFragments().get(0);
      // Takes the first fragment in the host fragment manager's list as the MainFragment; if its
      // onBackPressed returns true, the press ends here.
      if (firstFragment.onBackPressed()) {
        return;
      }
    }
    // Double-press exit: the first press shows a toast and sets mIsExit, and a Handler clears the
    // flag after 3000 ms. Presses at 0 s and 2 s finish the activity; presses at 0 s and 4 s show
    // the toast again.
    if (mIsExit) {
      finish();
    } else {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          mIsExit = false;
        }
      }, 3000);
      Methods.showToast(R.string.press_twice_exit);
      mIsExit = true;
    }

  }
}
