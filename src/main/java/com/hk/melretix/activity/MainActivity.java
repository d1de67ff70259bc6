/*
 * Runs the main screen, which shows the user header, a three-page summary pager and a history
 * wheel. onCreate wires the views, then launcher checks the in-memory session or the persisted
 * "user_info" string. If the user still has to log in or fill in a profile, it opens
 * LauncherActivity or SetUserInfoActivity; otherwise it calls refreshInfo. refreshInfo,
 * pull-to-refresh and status broadcasts issue OkHttp GETs to Urls.address, and their callbacks
 * fill the views; picking a history entry always goes through updateStudyInfo. A Volley request
 * fills the static configJson, which wifiDeviceConfig needs when getDevice finds no device.
 * Location runs from onStart to onStop, and onDestroy cancels requests and unregisters receivers.
 */
package com.hk.melretix.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.alink.ALinkBusinessEx;
import com.aliyun.alink.business.downstream.DeviceBusiness;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.aliyun.alink.page.pageroutor.ExtraBundle;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.adapter.ViewPagerAdapter;
import com.hk.melretix.bean.HistoryInfo;
import com.hk.melretix.config.GVariable;
import com.hk.melretix.db.PreferenceUtil;
import com.hk.melretix.net.ApiUtil;
import com.hk.melretix.net.Urls;
import com.hk.melretix.sds.EnvConfigure;
import com.hk.melretix.sds.HkUserSession;
import com.hk.melretix.sds.MTopApiHelper;
import com.hk.melretix.sds.QRCodeHelper;
import com.hk.melretix.service.LocationService;
import com.hk.melretix.service.StatusNotifyService;
import com.hk.melretix.util.HLog;
import com.hk.melretix.view.GuideView;
import com.hk.melretix.view.RecyclerView.HorizontalWheelRV;
import com.hk.melretix.view.RecyclerView.StudyInfoWheelRV;
import com.hk.melretix.view.RoundImageView;
import com.hk.melretix.view.refresh.QQRefreshHeader;
import com.hk.melretix.view.refresh.RefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;

/**
 *
 * 说明：主界面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";

    /**
     * user_score, user_time and user_remind are not in activity_main; initViewPage takes them from
     * the three inflated pager pages, so nothing may write them before that method runs.
     */
    private TextView health_bean, user_name, study_time_total, study_remind_total, study_date, user_score, user_remind, user_time, desk_status_notify;
    private Button btn_ping_gu;
    private LinearLayout layout_viewpage_index, history_no_data;
    private LinearLayout button_desk_status, button_setting;
    private ImageView history_calendar, img_setting, img_desk_status;
    private HorizontalWheelRV study_history_rv;
    private StudyInfoWheelRV study_info_rv;
    private ViewPager study_viewpage;
    private RoundImageView user_photo;
    /**
     * Created only by registerReceiver, which refreshInfo calls, so it stays null when no profile
     * load happened; the unregister helper checks for that.
     */
    private DeskStatusReceiver mDeskStatusReceiver;
    private ArrayList<View> mListViews = new ArrayList<View>();
    /**
     * updateStudyInfo and the calendar result read this list and calendarList with the same index,
     * so entry i of one must describe the same day as entry i of the other.
     */
    private ArrayList<HistoryInfo> study_history_list = new ArrayList<HistoryInfo>();
    private ArrayList<String> calendarList = new ArrayList<>();
    private RefreshLayout main_refreshlayout;
    /**
     * Empty until updateStudyInfo first runs. The calendar click splits it on "-" and parses three
     * integers as year, month and day, so it must be set before the calendar icon becomes
     * clickable.
     */
    private String selectDate = "";
    private DeviceBusiness deviceBiz = null;
    private StatusChangeReceiver mStatusChangeReceiver;

    /**
     * Public and static so other classes can read it; it is true only between onResume and onPause
     * of this activity.
     */
    public static boolean isForeground = false;
    /**
     * Request code that wifiDeviceConfig passes when it opens the device-config page;
     * onActivityResult matches it to store the returned uuid.
     */
    private static final int REQUEST_CODE_ADD_DEVICE = 8192;
    /**
     * Static, so it outlives this instance; null until loadListData's response parses, and
     * wifiDeviceConfig will not navigate while it is null or has an empty deviceConfigURL.
     */
    public static JSONObject configJson = null;
    /**
     * Broadcast action that StatusChangeReceiver listens for; each matching broadcast reloads
     * history and counters through changeHandler message 1.
     */
    public static String ACTION_STATUS_CHANGE = "com.hz.desk.action.status.change";

    //退出提示
    private boolean isExit = false;
    /**
     * Any message clears isExit; confirmExit posts one 2000 ms after the first back press, so a
     * second press exits the app only inside that window.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setBlackBar(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        LinearLayout layout_health_bean = (LinearLayout) findViewById(R.id.layout_health_bean);
        layout_health_bean.setOnClickListener(this);

        button_desk_status = (LinearLayout) findViewById(R.id.button_desk_status);
        img_desk_status = (ImageView) findViewById(R.id.img_desk_status);
        desk_status_notify = (TextView) findViewById(R.id.desk_status_notify);

        button_setting = (LinearLayout) findViewById(R.id.button_setting);
        img_setting = (ImageView) findViewById(R.id.img_setting);
        history_calendar = (ImageView) findViewById(R.id.history_calendar);
        // The calendar starts disabled; the getMixDeskRecord response turns it on only after
        // loading more than two history entries.
        history_calendar.setClickable(false);
        history_calendar.setEnabled(false);
        btn_ping_gu = (Button) findViewById(R.id.btn_ping_gu);
        user_photo = (RoundImageView) findViewById(R.id.user_photo);
        user_name = (TextView) findViewById(R.id.user_name);
        health_bean = (TextView) findViewById(R.id.health_bean);
        history_no_data = (LinearLayout) findViewById(R.id.history_no_data);
        study_info_rv = (StudyInfoWheelRV) findViewById(R.id.study_info_rv);

        button_desk_status.setOnClickListener(this);
        button_setting.setOnClickListener(this);
        btn_ping_gu.setOnClickListener(this);
        user_photo.setOnClickListener(this);
        history_calendar.setOnClickListener(this);

        study_time_total = (TextView) findViewById(R.id.study_time_total);
        study_remind_total = (TextView) findViewById(R.id.study_remind_total);
        final int chartWidth = getResources().getDimensionPixelSize(R.dimen.item_chart_width);
        final int infoWidth = getResources().getDimensionPixelSize(R.dimen.item_info_width);
        study_date = (TextView) findViewById(R.id.study_date);
        // Today's date in GVariable.dateFormat2 shows until updateStudyInfo replaces it with the
        // selected entry's date.
        String date = GVariable.dateFormat2.format(new Date());
        study_date.setText(date);

        main_refreshlayout = (RefreshLayout) findViewById(R.id.main_refreshlayout);
        // Pull-to-refresh reloads history and the timing counters. Only getMixDeskRecord's
        // callbacks call refreshComplete, on both success and error, so the refresh state ends
        // with the history request.
        main_refreshlayout.setRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMixDeskRecord();
                getStudyTimeAndRemind();
            }
        });

        QQRefreshHeader header = new QQRefreshHeader(this);
        main_refreshlayout.setRefreshHeader(header);

        study_viewpage = (ViewPager) findViewById(R.id.study_viewpage);
        layout_viewpage_index = (LinearLayout) findViewById(R.id.layout_viewpage_index);
        study_viewpage.setOnPageChangeListener(new MyOnPageChangeListener());
        initStudyRV();
        // Whichever branch launcher takes, onCreate still goes on to build the pager and register
        // the status receiver below.
        launcher();

        boolean need = needRequestPermissions();

        // Built after launcher, which may already have sent requests through refreshInfo; their
        // handlers write the pager fields assigned here.
        initViewPage();
        // Registered for the whole life of the activity, whether or not a profile is loaded;
        // onDestroy unregisters it.
        registerStatusReceiver();
    }

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    /**
     * Only page selection matters here; it moves the highlighted dot to the new page.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int position, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            setIndexState(position);
        }
    }

    /**
     * Every child of layout_viewpage_index must be an ImageView. The child at index gets m_shi and
     * the others get m_kong; with three dots and index 1, dots 0 and 2 are empty and dot 1 is
     * filled. An index outside the children leaves all dots empty.
     */
    private void setIndexState(int index) {
        int count = layout_viewpage_index.getChildCount();
        for (int i = 0; i < count; i++) {
            ImageView view = (ImageView) layout_viewpage_index.getChildAt(i);
            if (index == i) {
                view.setImageResource(R.mipmap.m_shi);
            } else {
                view.setImageResource(R.mipmap.m_kong);
            }
        }
    }

    /**
     * Builds the three summary pages from one layout, keeping each page's study_score view in a
     * field. It appends to mListViews and layout_viewpage_index, so a second call would add
     * duplicate pages and dots.
     */
    public void initViewPage() {
        View scoreView = LayoutInflater.from(this).inflate(R.layout.main_viewpage_item, null);
        user_score = (TextView) scoreView.findViewById(R.id.study_score);
        user_score.setText("0");
        TextView tv1 = (TextView) scoreView.findViewById(R.id.study_item);
        tv1.setText("坐姿评分/分");

        View timeView = LayoutInflater.from(this).inflate(R.layout.main_viewpage_item, null);
        user_time = (TextView) timeView.findViewById(R.id.study_score);
        user_time.setText("0");
        TextView tv2 = (TextView) timeView.findViewById(R.id.study_item);
        tv2.setText("已学习/分钟");

        View remindView = LayoutInflater.from(this).inflate(R.layout.main_viewpage_item, null);
        user_remind = (TextView) remindView.findViewById(R.id.study_score);
        user_remind.setText("0");
        TextView tv3 = (TextView) remindView.findViewById(R.id.study_item);
        tv3.setText("已提醒/次");
        mListViews.add(scoreView);
        mListViews.add(timeView);
        mListViews.add(remindView);

        // One dot per page; the count must match the three views added to mListViews above.
        for (int i = 0; i < 3; i++) {
            ImageView view = (ImageView) LayoutInflater.from(this).inflate(R.layout.viewpage_index_item, null);
            layout_viewpage_index.addView(view);
        }
        study_viewpage.setAdapter(new ViewPagerAdapter(mListViews));
        study_viewpage.setCurrentItem(0);
        setIndexState(0);
    }

    /**
     * Does nothing without a session. The avatar loads only when the URL is non-empty, so
     * otherwise the view keeps its current image.
     */
    private void updateUI() {
        if (HkUserSession.getSession() != null) {
            health_bean.setText(HkUserSession.getSession().getHealthBean());
            //主页更新
            if (!TextUtils.isEmpty(HkUserSession.getSession().getUserImg())) {
                ImageLoader.getInstance().displayImage(HkUserSession.getSession().getUserImg(), user_photo, HkApplication.options(R.mipmap.user_default_photo));
            }
            // Names longer than five characters keep only their first and last character around
            // "***": "abcdefg" shows as "a***g". Names of five characters or fewer, or empty ones,
            // are shown unchanged.
            if (!TextUtils.isEmpty(HkUserSession.getSession().getNickName()) && HkUserSession.getSession().getNickName().length() > 5) {
                String name = HkUserSession.getSession().getNickName();
                String show = name.substring(0, 1) + "***" + name.substring(name.length() - 1, name.length());
                user_name.setText(show);
            } else {
                user_name.setText(HkUserSession.getSession().getNickName());
            }
        }
    }

    private void launcher() {
        HLog.e(TAG, "launcher/", "userInfo=" + HkUserSession.getSession());
        // With no session in memory, parserUserInfo tries to rebuild it from preferences. If that
        // fails, LauncherActivity opens with action "1001". A restored profile without a birthday
        // gets action "1002", and a complete one opens LauncherActivity with no action under code
        // 1003.
        if (HkUserSession.getSession() == null) {
            if (!parserUserInfo()) {
                HLog.e(TAG, "launcher/", "userInfo=11");
                Intent intent = new Intent(MainActivity.this, LauncherActivity.class);
                intent.putExtra("action", "1001");
                startActivityForResult(intent, 1001);
            } else {
                //已登录状态，继续判断是否完善资料
                if (TextUtils.isEmpty(HkUserSession.getSession().getBirthday())) {
                    HLog.e(TAG, "launcher/", "userInfo=22");
                    Intent intent = new Intent(MainActivity.this, LauncherActivity.class);
                    intent.putExtra("action", "1002");
                    startActivityForResult(intent, 1002);
                } else {
                    HLog.e(TAG, "launcher/", "userInfo=33");
                    Intent intent = new Intent(MainActivity.this, LauncherActivity.class);
                    startActivityForResult(intent, 1003);
                }
            }
        } else {
            // A session already exists. Without a birthday the profile screen opens, without a
            // result, and refreshInfo is not called here; otherwise the main data loads at once.
            if (TextUtils.isEmpty(HkUserSession.getSession().getBirthday())) {
                HLog.e(TAG, "launcher/", "userInfo=44");
                Intent intent = new Intent(MainActivity.this, SetUserInfoActivity.class);
                intent.putExtra("nickName", HkUserSession.getSession().getNickName());
                intent.putExtra("userImg", HkUserSession.getSession().getUserImg());
                startActivity(intent);
            } else {
                HLog.e(TAG, "launcher/", "userInfo=55");
                refreshInfo();
            }
        }
    }

    /**
     * Must run before getMixDeskRecord's response arrives, because that callback uses
     * study_history_rv. onCreate calls this, as a status broadcast can reload before refreshInfo.
     */
    private void initStudyRV() {
        study_history_rv = (HorizontalWheelRV) findViewById(R.id.study_history_rv);
        study_history_rv.setOnItemClickListener(new HorizontalWheelRV.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int pos) {
                updateStudyInfo(pos);
                study_history_rv.smoothScroll(pos);
            }
        });
        study_history_rv.setOnSelectListener(new HorizontalWheelRV.OnSelectListener() {
            @Override
            public void onSelect(int pos, HistoryInfo data) {
                updateStudyInfo(pos);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every branch reuses the intent variable declared in the first case.
        switch(v.getId()){
            case R.id.button_desk_status:
                Intent intent = new Intent(MainActivity.this, DeskStatusActivity.class);
                startActivity(intent);
                // Hides the count badge 500 ms after opening the status screen, through
                // changeHandler message 2.
                changeHandler.sendEmptyMessageDelayed(2, 500);
                break;
            case R.id.button_setting:
                intent = new Intent(MainActivity.this, SettingActivity.class);
                // Opened for result 1 so that a logout reported by the settings screen can finish
                // this activity.
                startActivityForResult(intent, 1);
                break;
            case R.id.btn_ping_gu:
                intent = new Intent(MainActivity.this, HealthAssessmentActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_health_bean:
                intent = new Intent(MainActivity.this, HealthBeanActivity.class);
                startActivity(intent);
                break;
            case R.id.history_calendar:
                intent = new Intent(MainActivity.this, CalendarActivity.class);
                intent.putStringArrayListExtra("calendarList", calendarList);

                // Throws if selectDate has fewer than three dash-separated integer parts; the icon
                // is disabled until getMixDeskRecord has called updateStudyInfo.
                String[] dates = selectDate.split("-");
                int yInt = Integer.parseInt(dates[0]);
                int mInt = Integer.parseInt(dates[1]);
                int dInt = Integer.parseInt(dates[2]);
                intent.putExtra("sYear", yInt);
                intent.putExtra("sMonth", mInt);
                intent.putExtra("sDay", dInt);
                startActivityForResult(intent, 2);
                break;
            default:
                break;
         }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // From settings: RESULT_OK with "logout" true finishes; RESULT_OK without it does nothing;
        // any other result code refreshes the header from the session.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                boolean logout = data.getBooleanExtra("logout", false);
                if (logout) {
                    finish();
                }
            } else {
                updateUI();
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String date = data.getStringExtra("date");
                // Linear search for the chosen date; the matching index selects the same entry in
                // the history list and wheel. If no entry matches, nothing changes.
                for (int i = 0; i < calendarList.size(); i++) {
                    String cal = calendarList.get(i);
                    if (cal.equals(date)) {
                        HLog.i(TAG, "onActivityResult", "i=" + i);
                        updateStudyInfo(i);
                        HLog.e(TAG, "onActivityResult", "i=" + i);
                        study_history_rv.smoothScroll(i);
                        break;
                    }
                }
            }

        } else if (REQUEST_CODE_ADD_DEVICE == requestCode) {// 添加设备扫描二维码
            if (RESULT_OK == resultCode) {
                // Only the uuid is persisted, under "device_uuid", the same key getDevice writes;
                // model is only logged.
                String uuid = data.getStringExtra("uuid");
                String model = data.getStringExtra("model");
                HLog.e(TAG, "onActivityResult/onCommand", "uuid=" + uuid);
                HLog.e(TAG, "onActivityResult/onCommand", "model=" + model);
                PreferenceUtil.setString(this, "device_uuid", uuid);
            } else {
                // Results that are not RESULT_OK for this code are handed to QRCodeHelper.
                QRCodeHelper.onActivityResult(MainActivity.this, requestCode, resultCode, data);
            }
        } else if (requestCode == 1001) {
            if (RESULT_OK == resultCode) {
                refreshInfo();
            }
        } else if (requestCode == 1002) {
            if (RESULT_OK == resultCode) {
                refreshInfo();
            }
        } else if (requestCode == 1003) {
            if (RESULT_OK == resultCode) {
                refreshInfo();
            }
        }  else if (requestCode == 2001) {
            if (RESULT_OK == resultCode) {
                refreshInfo();
            }
        }  else if (requestCode == 2002) {
            if (RESULT_OK == resultCode) {
                refreshInfo();
            }
        }
    }

    /**
     * Main-screen load, run once a valid profile exists. The list view was set up in onCreate,
     * before the requests that fill it. RESULT_OK is set so a caller of this activity sees success. The
     * status service is started, and the guide or the device lookup runs last.
     */
    private void refreshInfo() {
        registerReceiver();
        updateUI();
        getUserInfo();
        getMixDeskRecord();
        getStudyTimeAndRemind();
        this.setResult(RESULT_OK);
        loadListData();

        Intent monitorService = new Intent(this, StatusNotifyService.class);
        startService(monitorService);
        statusHandler.sendEmptyMessageDelayed(1, 1000);

        initGuid();
    }

    /**
     * 更新学习信息UI
     */
    private void updateStudyInfo(int pos) {
        // pos must be a valid index in both calendarList and study_history_list, or get throws.
        // Every entry is first marked unselected, so at most one stays selected.
        selectDate = calendarList.get(pos);
        for (int i = 0; i< study_history_list.size(); i++) {
            HistoryInfo item = study_history_list.get(i);
            item.setSelected(false);
        }
        HistoryInfo historyInfo = study_history_list.get(pos);

        if (historyInfo != null) {
            historyInfo.setSelected(true);
            study_date.setText(historyInfo.getDate());
            study_time_total.setText("学习时长:" + historyInfo.getDuration() + "分");
            study_remind_total.setText("学习提醒:" + historyInfo.getRemind() + "次");
            // The score goes to the first pager page; the time and remind pages are filled by
            // getStudyTimeAndRemind instead.
            user_score.setText(String.valueOf(historyInfo.getScore()));
            if (historyInfo.getStudyList() != null) {
                study_info_rv.setData(historyInfo.getStudyList());
            }
        }

    }

    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    };

    @Override
    protected void onDestroy() {
        // All three OkHttp requests in this class are tagged with this activity, so one call
        // cancels whichever are still pending.
        OkHttpUtils.getInstance().cancelTag(this);
        if (requestQueue != null) {
            requestQueue.stop();
        }
        unregisterStatusReceiver();
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and only goes to confirmExit; every other key falls
        // through to the default handling.
        boolean state = true;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            confirmExit();
        }else{
            state = super.onKeyDown(keyCode, event);
        }
        return state;
    }

    /**
     * Two-step exit: the first press shows a toast and arms isExit for 2 seconds; a press while it
     * is armed exits the whole app through HkApplication.
     */
    private void confirmExit(){
        if(!isExit){
            this.isExit = true;
            Toast.makeText(this, R.string.closeapp, Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        }else{
            HkApplication.application.exitApp();
        }

    }

    /**
     * 读取手机上保存的用户信息
     */
    private boolean parserUserInfo() {
        // Returns true whenever a non-empty "user_info" string is stored, after
        // ApiUtil.parserUserInfo has rebuilt the session from it and the separately stored
        // "sessionID".
        boolean sync = false;
        String user_info = PreferenceUtil.getString(MainActivity.this, "user_info", "");
        if (!TextUtils.isEmpty(user_info)) {
            org.json.JSONObject result = null;
            try {
                result = new org.json.JSONObject(user_info);
                if (result == null) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String sessionID = PreferenceUtil.getString(MainActivity.this, "sessionID", "");
            //解析并保存用户信息
            ApiUtil.parserUserInfo(result, sessionID);
            HLog.e(TAG, "parserUserInfo", "nick=" + HkUserSession.getSession().getNickName());
            HLog.e(TAG, "parserUserInfo", "hasOpenSid=" + !TextUtils.isEmpty(HkUserSession.sessionID));
            HLog.e(TAG, "parserUserInfo", "getAvatarUrl=" + HkUserSession.getSession().getUserImg());
            sync = true;
        }
        return sync;
    }

    /**
     * 获取学习时长、提醒次数
     */
    private void getStudyTimeAndRemind() {
        // Skipped without a session. Like the other two requests, it sends the app id, the MAC as
        // deviceId, platType, the method name and the session token as query parameters.
        if (HkUserSession.getSession() != null) {
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            builder.addParams("requestId", HkApplication.getInstance().getAppId());
            builder.addParams("deviceId", HkApplication.getMAC());
            builder.addParams("platType", "A");
            builder.tag(this);
            builder.addParams("method", "LearnTiming");
            builder.addParams("msgToken", HkUserSession.getSession().getHkToken());
            builder.build().execute(new StringCallback() {
                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    // the token is left out of the logged URL
                    HLog.e(TAG, "getStudyTimeAndRemind/", "request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(MainActivity.this, getString(R.string.network_failed));
                    if (e != null) {
                        HLog.e(TAG, "getStudyTimeAndRemind/", "onError=" + e.toString());
                    }
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "getStudyTimeAndRemind/", "response=" + response);
                    org.json.JSONObject result = ApiUtil.getJSON(MainActivity.this, response);
                    if (result != null) {
                        // "number" becomes the remind count, 0 when absent. "startDate" is parsed
                        // with GVariable.refreshFormat, and the elapsed time becomes the
                        // study-minutes figure.
                        String startDate = result.optString("startDate");
                        int number = result.optInt("number");
                        HLog.e(TAG, "getStudyTimeAndRemind/", "number=" + number);
                        user_remind.setText(String.valueOf(number));
                        if (!TextUtils.isEmpty(startDate)) {
                            try {
                                Date date = GVariable.refreshFormat.parse(startDate);
                                Date now = new Date();
                                // Milliseconds to whole minutes with truncation: a start 5,400,000
                                // ms ago gives 5400 s and then 90; one 89.9 minutes ago shows 89.
                                long duration = (now.getTime() - date.getTime())/1000/60;
                                user_time.setText(String.valueOf(duration));
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            });
        }
    }

    /**
     * 获取用户资料
     */
    private void getUserInfo() {
        // Sets the push alias before requesting the profile. The response rebuilds the session
        // with a null session id and is then persisted.
        if (HkUserSession.getSession() != null) {
            String id = HkUserSession.getSession().getUserId();
            // JPush alias sequence. A purely numeric user ID that fits an int is used as the
            // sequence; any other ID falls back to 1000.
            int sequence = 1000;
            if (!TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id)) {
                try {
                    sequence = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    sequence = 1000;
                }
            }
            JPushInterface.setAlias(HkApplication.application, sequence, id);
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            builder.addParams("requestId", HkApplication.getInstance().getAppId());
            builder.addParams("deviceId", HkApplication.getMAC());
            builder.addParams("platType", "A");
            builder.tag(this);
            builder.addParams("method", "listUserInfo");
            builder.addParams("msgToken", HkUserSession.getSession().getHkToken());
            builder.build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    HLog.toastShort(MainActivity.this, getString(R.string.network_failed));
                    if (e != null) {
                        HLog.e(TAG, "getUserInfo/", "onError=" + e.toString());
                    }
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "getUserInfo/", "response=" + response);
                    org.json.JSONObject result = ApiUtil.getJSON(MainActivity.this, response);
                    if (result != null) {
                        //解析并保存用户信息
                        ApiUtil.parserUserInfo(result, null);
                        // Persisting the raw JSON lets parserUserInfo restore the session on the
                        // next launch without a network call.
                        PreferenceUtil.setString(MainActivity.this, "user_info", result.toString());
                        updateUI();

                        // The SDS login runs only when GVariable.haveSDS is set and only after a
                        // successful profile response.
                        if (GVariable.haveSDS) {
                            //在判断是否进行SDS登录
                            sdsLogin();
                        }
                    }
                }
            });
        }
    }


    /**
     * 获取学习历史
     */
    private void getMixDeskRecord() {
        if(HkUserSession.getSession() != null){
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            builder.addParams("requestId", HkApplication.getInstance().getAppId());
            builder.addParams("deviceId", HkApplication.getMAC());
            builder.addParams("platType", "A");
            builder.tag(this);
            builder.addParams("method", "MixDeskRecord");
            builder.addParams("msgToken", HkUserSession.getSession().getHkToken());
            builder.build().execute(new StringCallback() {
                @Override
                public void onBefore(Request request, int id) {
                    // the token is left out of the logged URL
                    HLog.v(TAG, "getMixDeskRecord/", "request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    main_refreshlayout.refreshComplete();
                    HLog.toastShort(MainActivity.this, getString(R.string.network_failed));
                    if (e != null) {
                        HLog.e(TAG, "getMixDeskRecord/", "onError=" + e.toString());
                    }
                }

                @Override
                public void onResponse(String response, int id) {
                    main_refreshlayout.refreshComplete();
                    // Cleared before parsing so a reload replaces the entries instead of appending
                    // to them.
                    study_history_list.clear();
                    org.json.JSONObject result = ApiUtil.getJSON(MainActivity.this, response);
                    // A null result from ApiUtil.getJSON counts as no data; the list is already
                    // empty, so the no-data view is shown.
                    if (result == null) {
                        history_no_data.setVisibility(View.VISIBLE);
                    } else {
                        // The returned array must have at least three elements; elements 2 and 1
                        // go to the wheel's setListParmer before the data is set.
                        int[] scoreAndMaxima = ApiUtil.parserMixDeskRecord(result, study_history_list, calendarList);
                        int number = result.optInt("number");

                        // A positive "number" shows as a count badge on the status button; zero or
                        // absent hides and clears it.
                        if (number > 0) {
                            desk_status_notify.setVisibility(View.VISIBLE);
                            desk_status_notify.setText(number+"");
                        } else {
                            desk_status_notify.setVisibility(View.GONE);
                            desk_status_notify.setText("");
                        }

                        study_history_rv.setListParmer(scoreAndMaxima[2], scoreAndMaxima[1]);
                        study_history_rv.setData(study_history_list);
                        // The last parsed entry is selected in the wheel; when the list is
                        // non-empty, the same index drives updateStudyInfo, which also sets
                        // selectDate.
                        study_history_rv.setSelect(study_history_list.size() - 1);
                        if (study_history_list.size() > 0) {
                            history_no_data.setVisibility(View.GONE);
                            updateStudyInfo(study_history_list.size()-1);
                        } else {
                            history_no_data.setVisibility(View.VISIBLE);
                        }
                        // After 300 ms, more than two entries enable the assessment button and the
                        // calendar icon. With two or fewer, they keep their current state.
                        history_calendar.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //如过日历表连接有值才能点击查看坐姿日历
                                if (study_history_list.size() > 2) {
                                    btn_ping_gu.setEnabled(true);
                                    btn_ping_gu.setBackgroundResource(R.mipmap.main_pinggu_btn_bg);
                                    history_calendar.setEnabled(true);
                                    history_calendar.setClickable(true);
                                    history_calendar.setImageResource(R.mipmap.main_history_calendar);
                                }
                            }
                        }, 300);

                    }
                }
            });
        }
    }


    /**
     * 权限动态申请
     */
    private boolean needRequestPermissions() {
        // Gathers the storage and phone-state permissions not yet granted. It requests them all
        // under code 200 only when no rationale is due for the first missing one, and returns true
        // only when it made that request.
        List<String> pers = new ArrayList<String>();
        int per1 = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int per2 = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int per3 = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        //读取
        if (per1 != PackageManager.PERMISSION_GRANTED) {
            pers.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        //写入
        if (per2 != PackageManager.PERMISSION_GRANTED) {
            pers.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        //手机识别
        if (per3 != PackageManager.PERMISSION_GRANTED) {
            pers.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (pers.size() > 0) {
            String str[] = new String[pers.size()];
            for (int i = 0; i < pers.size(); i++) {
                str[i] = pers.get(i);
            }
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, str[0])) {
                ActivityCompat.requestPermissions(this, str, 200);
                return true;
            }
        }
        return false;
    }

    /**
     * 权限动态申请回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        HLog.d(TAG, "PermissionsResult", "requestCode=" + requestCode + "; --->"  + permissions.toString() + "; grantResult=" + grantResults.toString());
        switch (requestCode) {
            case 200 :
                // Only the first result is checked; an empty result array or a denied first
                // permission finishes the activity.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
                break;
        }
    }

    //******************************************  百度地图定位  ****************************************************//
    private BDLocationListener mListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Server errors and fixes without a city are ignored. The first fix with a city stores
            // it in GVariable.location and stops updates, so one city per start is recorded.
            if (null != location && location.getLocType() != BDLocation.TypeServerError) {
                if(!TextUtils.isEmpty(location.getCity())){
                    GVariable.location = location.getCity();
                    stopLocation();
                }
            }
        }

        @Override
        public void onConnectHotSpotMessage(String arg0, int arg1) {

        }
    };

    private LocationService locationService;

    /**
     * Location runs only while the activity is started; onStop always unregisters and stops it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startLocation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopLocation();
    }

    private void startLocation() {
        locationService = HkApplication.getInstance().locationService;
        locationService.registerListener(mListener);
        // The "from" extra picks the option set: 0, also the default when absent, uses the default
        // client option and 1 uses getOption(). Any other value keeps whatever option the shared
        // service already has.
        int type = getIntent().getIntExtra("from", 0);
        if (type == 0) {
            locationService.setLocationOption(locationService.getDefaultLocationClientOption());
        } else if (type == 1) {
            locationService.setLocationOption(locationService.getOption());
        }
        locationService.start();
    }

    private void stopLocation() {
        locationService.unregisterListener(mListener); //注销掉监听
        locationService.stop(); //停止定位服务
    }

    /**
     * If the Alink SDK is already logged in, it only logs account details. Otherwise a failed
     * login shows a toast, opens LauncherActivity and finishes this activity; success only logs.
     */
    public void sdsLogin() {
        if (AlinkLoginBusiness.getInstance().isLogin()) {
            HLog.w(TAG, "accountLogin", "nick=" + AlinkLoginBusiness.getInstance().getNickName());
            HLog.w(TAG, "accountLogin", "hasOpenSid=" + !TextUtils.isEmpty(AlinkLoginBusiness.getInstance().getSessionID()));
            HLog.w(TAG, "accountLogin", "userid=" + AlinkLoginBusiness.getInstance().getUserID());
            HLog.w(TAG, "accountLogin", "getAvatarUrl=" + AlinkLoginBusiness.getInstance().getAvatarUrl());
        } else {
            AlinkLoginBusiness.getInstance().login(this, new IAlinkLoginCallback() {
                @Override
                public void onSuccess() {
                    HLog.i(TAG, "accountLogin", "SDS账号登录成功");
                    String tbSid = AlinkLoginBusiness.getInstance().getSessionID();
                    String tbUserId = AlinkLoginBusiness.getInstance().getUserID();
                    String nick = AlinkLoginBusiness.getInstance().getNickName();
                    String avatarUrl = AlinkLoginBusiness.getInstance().getAvatarUrl();
                    HLog.i(TAG, "accountLogin", "nick=" + nick);
                    HLog.i(TAG, "accountLogin", "hasOpenSid=" + !TextUtils.isEmpty(tbSid));
                    HLog.i(TAG, "accountLogin", "userid=" + tbUserId);
                    HLog.i(TAG, "accountLogin", "getAvatarUrl=" + avatarUrl);
                }

                @Override
                public void onFailure(int errorCode, String info) {
                    Toast.makeText(MainActivity.this, "SDS账号登录失败", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(MainActivity.this, LauncherActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }


    /**
     * Asks for the devices bound to the user. Response data is read as a JSON array, and only the
     * first element's uuid is stored under "device_uuid"; an empty array stores nothing.
     */
    private void getDevice() {
       MTopApiHelper.getDeviceByUser(new ALinkBusinessEx.IListener() {
            @Override
            public void onSuccess(TransitoryRequest transitoryRequest, TransitoryResponse transitoryResponse) {
                HLog.i(TAG, "getDeviceByUser", "onSuccess/transitoryResponse:" + transitoryResponse.toString());
                HLog.i(TAG, "getDeviceByUser", "onSuccess/data:" + transitoryResponse.data);
                if (transitoryResponse != null && transitoryResponse.data != null) {
                    try {
                        JSONArray arr = new JSONArray(transitoryResponse.data.toString());
                        //这里只读取一个设备信息，如果账号下有多个设备可以遍历读取
                        if (arr.length() > 0) {
                            org.json.JSONObject obj = arr.optJSONObject(0);
                            PreferenceUtil.setString(MainActivity.this, "device_uuid", obj.optString("uuid"));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // No device data clears the stored uuid and starts network configuration for a
                    // new device.
                    PreferenceUtil.setString(MainActivity.this, "device_uuid", "");
                    wifiDeviceConfig();
                }
            }

            @Override
            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                HLog.e(TAG, "getDeviceByUser", "onFailed");
            }
        });
   }

    /**
     * 配网
     */
    public void wifiDeviceConfig(){
        // Depends on configJson from loadListData. The config URL is opened with the configuration
        // mode in a JSON "extraParams" string, under REQUEST_CODE_ADD_DEVICE, so the uuid comes
        // back through onActivityResult.
        if (configJson != null && !TextUtils.isEmpty(configJson.getString("deviceConfigURL"))) {
            String url = configJson.getString("deviceConfigURL");
            HLog.e(TAG, "wifiDeviceConfig", "url=" + url);
            Map<String, String> params = new HashMap<String, String>(1);
            params.put("deviceConfigMode", EnvConfigure.deviceConfigMode);
            Bundle bundle = new Bundle(1);
            bundle.putString("extraParams", JSON.toJSONString(params));
            new ExtraBundle().putExtras(bundle).navigateForResult(this, url, REQUEST_CODE_ADD_DEVICE);
        } else {
            Toast.makeText(this, "配置获取失败或配置URL为空", Toast.LENGTH_SHORT).show();
        }
    }

    private RequestQueue requestQueue = null;

    /**
     * The queue is created on first use and reused by later calls; onDestroy stops it. The
     * response replaces the static configJson, and a parse failure leaves the previous value.
     */
    private void loadListData() {
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(MainActivity.this);
        }
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, Urls.deviceConfig, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    configJson = JSON.parseObject(response);
                    HLog.e(TAG, "response", response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    HLog.e(TAG, "loadListData", "error = " + ex.toString());
                    Toast.makeText(MainActivity.this, "配置解析失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, "加载配置失败", Toast.LENGTH_SHORT).show();
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Called from refreshInfo; each call builds a new receiver and stores it in
     * mDeskStatusReceiver, which onDestroy unregisters.
     */
    private void registerReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(DeskStatusReceiver.ACTION_SERVICE_START);
        mDeskStatusReceiver = new DeskStatusReceiver();
        registerReceiver(mDeskStatusReceiver, myIntentFilter);
    }

    private void unregisterReceiver() {
        if(mDeskStatusReceiver != null)
            unregisterReceiver(mDeskStatusReceiver);
    }

    private class DeskStatusReceiver extends BroadcastReceiver {
        public final static String ACTION_SERVICE_START = "action.status.notify.service.start";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_SERVICE_START)) {
            }
        }
    }

    private GuideView guideView1, guideView2, guideView3, guideView4;
    /**
     * On the first install this runs a four-step guide: each step's image hides its view and shows
     * the next, and the last step calls getDevice. Later runs call getDevice at once.
     */
    private void initGuid() {

        boolean isFirst = PreferenceUtil.getBoolean(this, "is_first_install", true);
        if (!isFirst) {
            getDevice();
        } else {
            // The flag is cleared before the guide is shown, so the guide appears at most once
            // even if the user leaves partway through.
            PreferenceUtil.setBoolean(this, "is_first_install", false);
            View customView1 = LayoutInflater.from(this).inflate(R.layout.guid_step_one, null);
            ImageView step_guid_1 = (ImageView) customView1.findViewById(R.id.step_guid_1);
            step_guid_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideView1.hide();
                    guideView2.show();
                }
            });
            // All four views are built before the first is shown, so each click handler finds the
            // next guide field already assigned.
            guideView1 = GuideView.Builder.newInstance(this)
                    .setTargetView(img_desk_status)//设置目标
                    .setCustomGuideView(customView1)
                    .setDirction(GuideView.Direction.RIGHT_BOTTOM)
                    .setShape(GuideView.MyShape.CIRCULAR)  // 设置圆形显示区域，
                    .setBgColor(getResources().getColor(R.color.shadow))
                    .build();

            View customView2 = LayoutInflater.from(this).inflate(R.layout.guid_step_two, null);
            ImageView step_guid_2 = (ImageView) customView2.findViewById(R.id.step_guid_2);
            step_guid_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideView2.hide();
                    guideView3.show();
                }
            });
            guideView2 = GuideView.Builder.newInstance(this)
                    .setTargetView(img_setting)//设置目标
                    .setCustomGuideView(customView2)
                    .setDirction(GuideView.Direction.LEFT_BOTTOM)
                    .setShape(GuideView.MyShape.CIRCULAR)  // 设置圆形显示区域，
                    .setBgColor(getResources().getColor(R.color.shadow))
                    .build();

            View customView3 = LayoutInflater.from(this).inflate(R.layout.guid_step_three, null);
            ImageView step_guid_3 = (ImageView) customView3.findViewById(R.id.step_guid_3);
            step_guid_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideView3.hide();
                    guideView4.show();
                }
            });
            guideView3 = GuideView.Builder.newInstance(this)
                    .setTargetView(btn_ping_gu)//设置目标
                    .setCustomGuideView(customView3)
                    .setDirction(GuideView.Direction.BOTTOM)
                    .setShape(GuideView.MyShape.ELLIPSE)
                    .setBgColor(getResources().getColor(R.color.shadow))
                    .build();

            View customView4 = LayoutInflater.from(this).inflate(R.layout.guid_step_four, null);
            ImageView step_guid_4 = (ImageView) customView4.findViewById(R.id.step_guid_4);
            step_guid_4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideView4.hide();
                    getDevice();
                }
            });
            guideView4 = GuideView.Builder.newInstance(this)
                    .setTargetView(history_calendar)//设置目标
                    .setCustomGuideView(customView4)
                    .setDirction(GuideView.Direction.BOTTOM)
                    .setShape(GuideView.MyShape.CIRCULAR)  // 设置圆形显示区域，
                    .setBgColor(getResources().getColor(R.color.shadow))
                    .build();
            guideView1.show();
        }
    }

    /**
     * Message 1 reloads history and counters after a status broadcast; message 2 hides and clears
     * the badge after the status screen opens.
     */
    private Handler changeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    getMixDeskRecord();
                    getStudyTimeAndRemind();
                    break;
                case 2:
                    desk_status_notify.setVisibility(View.GONE);
                    desk_status_notify.setText("");
                    break;
            }
        }
    };

    private void registerStatusReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(ACTION_STATUS_CHANGE);
        mStatusChangeReceiver = new StatusChangeReceiver();
        registerReceiver(mStatusChangeReceiver, myIntentFilter);
    }

    private void unregisterStatusReceiver() {
        if(mStatusChangeReceiver != null)
            unregisterReceiver(mStatusChangeReceiver);
    }

    /**
     * Any broadcast with ACTION_STATUS_CHANGE posts message 1, so the reload runs on changeHandler
     * rather than inside onReceive.
     */
    private class StatusChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_STATUS_CHANGE)) {
                changeHandler.sendEmptyMessage(1);
            }
        }
    }

}
