/*
 * Loads one page of a user's daily study records from the server and fills a health-assessment
 * screen from it. aveDeskRecord sends the page number (queryIndex) and the days per page
 * (queryType), and parseDeskRecord turns the reply into historyList. That list feeds two
 * horizontal bar charts, a pie chart, a posture score and its comment, and a share card. The two
 * bar charts share historyList and its selection flags, and they mirror each other's scrolling
 * through isRemindFocus. The left and right buttons and the radio group change the paging fields
 * before they request again. Sharing renders the card to a JPEG on a worker thread and then opens
 * the share sheet.
 */
package com.hk.melretix.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.adapter.StudyChartAdapter;
import com.hk.melretix.bean.HistoryInfo;
import com.hk.melretix.config.GVariable;
import com.hk.melretix.dialog.LoadingDialog;
import com.hk.melretix.net.ApiUtil;
import com.hk.melretix.net.Urls;
import com.hk.melretix.sds.HkUserSession;
import com.hk.melretix.util.BitmapUtil;
import com.hk.melretix.util.HLog;
import com.hk.melretix.view.RecyclerView.PxUtil;
import com.hk.melretix.view.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;
import com.hk.melretix.util.OtherUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.PieChartView;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 健康评估页面
 */
public class HealthAssessmentActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "HealthAssessmentNew";

    /**
     * button_left and button_right page through the records, and each disables itself while a
     * request is in flight; button_share is shown once at least three days have loaded.
     */
    private ImageView button_left, button_right, button_share;

    private LinearLayout layout_health_ass;

    private ImageView myopic_thumb;
    private TextView percent_duration;
    private TextView percent_remind;
    private TextView record_time;
    private TextView tv_record_date;
    private TextView tx_seat_score;
    private TextView tv_to_full;

    private PieChartView pie_chart_ratio;//饼状图

    private TextView tv_suggest;

    private RecyclerView chart_study_duration;
    private RecyclerView chart_study_remind;

    private TextView tv_near_per_days;
    private TextView tv_near_seat_days;
    //分享控件
    private LinearLayout layout_share;

    /**
     * Its width is the track along which share_thumb and myopic_thumb are placed by score band.
     */
    private LinearLayout layout_share_thumb;

    private RoundImageView user_photo;
    private TextView user_name;
    private TextView tv_study_duration, tv_remind_time, tv_ratio, eye_grade, tv_share_date;
    private ImageView share_thumb;

    /**
     * Every view is looked up before initStudyRV, initShare and the first request, because the
     * response callbacks write to these fields and to both adapters. The first request uses the
     * defaults page 1 and 3 days, which match the rb_date_3 case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_sssessment);
        HkApplication.setStatus(this, true);

        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);

        layout_health_ass = (LinearLayout) findViewById(R.id.layout_health_ass);

        button_share = (ImageView) findViewById(R.id.button_share);
        button_share.setOnClickListener(this);

        button_left = (ImageView) findViewById(R.id.button_left);
        button_left.setOnClickListener(this);

        button_right = (ImageView) findViewById(R.id.button_right);
        button_right.setOnClickListener(this);

        pie_chart_ratio = (PieChartView) findViewById(R.id.pie_chart_ratio);
        myopic_thumb = (ImageView) findViewById(R.id.myopic_thumb);

        record_time = (TextView) findViewById(R.id.record_time);
        tv_near_per_days = (TextView) findViewById(R.id.tv_near_per_days);
        tv_record_date = (TextView) findViewById(R.id.tv_record_date);

        percent_duration = (TextView) findViewById(R.id.percent_duration);
        percent_remind = (TextView) findViewById(R.id.percent_remind);

        tv_near_seat_days = (TextView) findViewById(R.id.tv_near_seat_days);
        tx_seat_score = (TextView) findViewById(R.id.tx_seat_score);
        tv_to_full = (TextView) findViewById(R.id.tv_to_full);
        tv_suggest = (TextView) findViewById(R.id.tv_suggest);

        rg_record_date = (RadioGroup) findViewById(R.id.rg_record_date);
        rg_record_date.setOnCheckedChangeListener(mCheckedChange);

        initStudyRV();
        initShare();

        aveDeskRecord();
    }

    /**
     * Both adapters hold the same historyList instance, so clearing and refilling it in
     * parseDeskRecord updates both charts, and a selection flag set on an item shows in both.
     */
    private StudyChartAdapter studyChartDurationAdapter;
    private StudyChartAdapter studyChartRemindAdapter;
    private ArrayList<HistoryInfo> historyList = new ArrayList<>();


    /**
     * Builds the duration and remind charts as horizontal RecyclerViews whose adapters differ only
     * in the boolean flag passed to StudyChartAdapter. Each chart gets a click handler plus a
     * scroll and touch listener pair, and the pair keeps the two charts scrolled together.
     */
    private void initStudyRV() {
        chart_study_duration = (RecyclerView) findViewById(R.id.chart_study_duration);
        LinearLayoutManager durationLayoutManager = new LinearLayoutManager(this);
        durationLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        chart_study_duration.setLayoutManager(durationLayoutManager);
        studyChartDurationAdapter = new StudyChartAdapter(this, historyList, false);
        chart_study_duration.setAdapter(studyChartDurationAdapter);
        studyChartDurationAdapter.setOnItemClickLitener(new StudyChartAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Exactly one item ends up selected. Both adapters are notified whichever chart
                // was tapped, since they render the same list.
                for (int i = 0; i < historyList.size(); i++) {
                    HistoryInfo info = historyList.get(i);
                    if (i == position) {
                        info.setSelected(true);
                    } else {
                        info.setSelected(false);
                    }
                }
                studyChartDurationAdapter.notifyDataSetChanged();
                studyChartRemindAdapter.notifyDataSetChanged();
            }
        });
        chart_study_duration.addOnScrollListener(durationScrollListener);
        chart_study_duration.setOnTouchListener(durationTouchListener);


        chart_study_remind = (RecyclerView) findViewById(R.id.chart_study_remind);
        LinearLayoutManager remindLayoutManager = new LinearLayoutManager(this);
        remindLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        chart_study_remind.setLayoutManager(remindLayoutManager);
        studyChartRemindAdapter = new StudyChartAdapter(this, historyList, true);
        chart_study_remind.setAdapter(studyChartRemindAdapter);
        studyChartRemindAdapter.setOnItemClickLitener(new StudyChartAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                for (int i = 0; i < historyList.size(); i++) {
                    HistoryInfo info = historyList.get(i);
                    if (i == position) {
                        info.setSelected(true);
                    } else {
                        info.setSelected(false);
                    }
                }
                studyChartDurationAdapter.notifyDataSetChanged();
                studyChartRemindAdapter.notifyDataSetChanged();
            }
        });
        chart_study_remind.addOnScrollListener(remindScrollListener);
        chart_study_remind.setOnTouchListener(remindTouchListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;

            case R.id.button_share:
                // Disabled until saveView's UI-thread callback enables it again, so repeated taps
                // don't start several captures.
                button_share.setEnabled(false);
                saveView();
                break;
            case R.id.button_left:
                // The left button asks for the next page number. It stays disabled until
                // parseDeskRecord decides whether a further page exists.
                button_right.setEnabled(true);
                button_left.setEnabled(false);
                queryIndex++;
                // queryMax holds the last page known to have data. With queryMax 4 and queryIndex
                // 4, a press gives 5, which is reset to 4 and sends no request.
                if (queryIndex > queryMax) {
                    queryIndex = queryMax;
                } else {
                    aveDeskRecord();
                }
                break;
            case R.id.button_right:
                button_left.setEnabled(true);
                button_right.setEnabled(false);
                // The right button goes back toward page 1. On page 1 a press gives 0, which is
                // reset to 1 and sends no request, so the button stays disabled.
                queryIndex--;
                if (queryIndex < 1) {
                    queryIndex = 1;
                } else {
                    aveDeskRecord();
                }
                break;
        }

    }


    /**
     * Draws a two-slice ring in the proportion of the duration and reminder values. The centre
     * text shows both values truncated to int, so 3.0 and 1.0 show as "3:1".
     */
    private void initPieChart(float durationValue, float remindValue) {
        List<SliceValue> values = new ArrayList<>();
        int colora = ContextCompat.getColor(this, R.color.blue_text);
        SliceValue sliceValuea = new SliceValue(durationValue, colora);
        values.add(sliceValuea);

        int colorb = ContextCompat.getColor(this, R.color.red_remind);
        SliceValue sliceValueb = new SliceValue(remindValue, colorb);
        values.add(sliceValueb);

        PieChartData data = new PieChartData(values);
        data.setHasLabels(false);//不显示标签
        data.setHasLabelsOnlyForSelected(false);//不用点击显示占的百分比
        data.setHasLabelsOutside(false);//占的百分比是否显示在饼图外面
        data.setHasCenterCircle(true);//是否是环形显示
        data.setSlicesSpacing(3);//设置扇区间距

        data.setCenterText1((int) durationValue + ":" + (int) remindValue); // 设置圆环显示的文字
        data.setCenterText1Color(ContextCompat.getColor(this, R.color.gray_6)); // 设置圆环文字的颜色
        // The dimension is in pixels and is converted to sp with the scaled density before it is
        // given to the chart.
        data.setCenterText1FontSize(ChartUtils.px2sp(getResources().getDisplayMetrics().scaledDensity,
                (int) getResources().getDimension(R.dimen.chart_pie)));
        pie_chart_ratio.setPieChartData(data);
    }

    private void initJinShi() {
        float bmi = 20;
        LinearLayout layout_bmi_thumb = (LinearLayout) findViewById(R.id.layout_myopic_thumb);
        int thumbWidth = myopic_thumb.getWidth();
        int progressWidth = (layout_bmi_thumb.getWidth() - thumbWidth) / 4;

        if (bmi < 18.5) {
            int trlanslate = (int) (bmi / 18.5f * progressWidth);
            myopic_thumb.setTranslationX(trlanslate);
        } else if (bmi >= 18.5 && bmi < 24.0f) {
            int trlanslate = (int) ((bmi - 18.5f) / 5.5f * progressWidth + progressWidth);
            myopic_thumb.setTranslationX(trlanslate);
        } else if (bmi >= 24.0 && bmi < 28.0f) {
            int trlanslate = (int) ((bmi - 24.0f) / 4.0f * progressWidth + progressWidth * 2);
            myopic_thumb.setTranslationX(trlanslate);
        } else {
            if (bmi > 40.0f) {
                bmi = 40.0f;
            }
            int trlanslate = (int) ((bmi - 28.0f) / 12.0f * progressWidth + progressWidth * 3);
            myopic_thumb.setTranslationX(trlanslate);
        }

    }

    private RadioGroup rg_record_date;

    /**
     * Page number sent as "page", starting at 1.
     */
    private int queryIndex = 1;
    /**
     * Days per page, sent as "day"; the radio group sets it to 3, 7 or 15.
     */
    private int queryType = 3;
    /**
     * Upper page bound for the left button. It stays 1000 until a short or empty page shows where
     * the data ends.
     */
    private int queryMax = 1000;

    /**
     * Each choice restarts at page 1 with a fresh bound and a new day count, updates both "last N
     * days" labels, and then requests again.
     */
    RadioGroup.OnCheckedChangeListener mCheckedChange = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            switch (checkedId) {
                case R.id.rb_date_3:
                    queryIndex = 1;
                    queryType = 3;
                    queryMax = 1000;
                    tv_near_per_days.setText(String.valueOf(3));
                    tv_near_seat_days.setText(String.valueOf(3));
                    aveDeskRecord();
                    break;
                case R.id.rb_date_7:
                    queryIndex = 1;
                    queryType = 7;
                    queryMax = 1000;
                    tv_near_per_days.setText(String.valueOf(7));
                    tv_near_seat_days.setText(String.valueOf(7));
                    aveDeskRecord();
                    break;
                case R.id.rb_date_15:
                    queryIndex = 1;
                    queryType = 15;
                    queryMax = 1000;
                    tv_near_per_days.setText(String.valueOf(15));
                    tv_near_seat_days.setText(String.valueOf(15));
                    aveDeskRecord();
                    break;
            }
        }
    };

    /**
     * Gives 0 for a null or empty list, otherwise the largest duration. The duration adapter uses
     * it as its scale.
     */
    private int getMaxDuration(ArrayList<HistoryInfo> historyList) {
        int max = 0;
        if (historyList == null || historyList.size() < 1) {
            return max;
        }
        max = historyList.get(0).getDuration();
        for (int i = 0; i < historyList.size(); i++) {
            int temp = historyList.get(i).getDuration();
            if (max < temp) {
                max = temp;
            }
        }
        return max;
    }

    /**
     * Same as getMaxDuration but over reminder counts, giving the scale for the remind chart.
     */
    private int getMaxRemind(ArrayList<HistoryInfo> historyList) {
        int max = 0;
        if (historyList == null || historyList.size() < 1) {
            return max;
        }
        max = historyList.get(0).getRemind();
        for (int i = 0; i < historyList.size(); i++) {
            int temp = historyList.get(i).getRemind();
            if (max < temp) {
                max = temp;
            }
        }
        return max;
    }


    /**
     * Without a session it returns before any dialog or request. Otherwise it sends the current
     * queryIndex and queryType as a GET with the "AveDeskRecord" method.
     */
    private void aveDeskRecord() {
        if (HkUserSession.getSession() == null) {
            return;
        }
        // The dialog is shown only while the activity is not finishing. Each callback cancels it
        // only if it is showing.
        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.loading));
        if (!isFinishing()) {
            loadingDialog.show();
        }
        GetBuilder builder = OkHttpUtils.get(Urls.address);
        builder.addParams("requestId", HkApplication.getInstance().getAppId());
        builder.addParams("deviceId", HkApplication.getMAC());
        builder.addParams("platType", "A");
        // Tags the request with this activity so it can be matched by that tag later.
        builder.tag(this);
        builder.addParams("msgToken", HkUserSession.getSession().getHkToken());
        builder.addParams("method", "AveDeskRecord");
        builder.addParams("page", "" + queryIndex);
        builder.addParams("day", "" + queryType);

        builder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // 只记录路径，查询参数中含有令牌
                HLog.v(TAG, "aveDeskRecord/", "request=" + request.url().encodedPath());
            }

            @Override
            public void onResponse(String response, int id) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }

                // When ApiUtil.getJSON yields null, nothing is parsed and both paging buttons are
                // enabled again so the user can retry.
                JSONObject result = ApiUtil.getJSON(HealthAssessmentActivity.this, response);
                if (result != null) {
                    parseDeskRecord(result);
                } else {
                    button_left.setEnabled(true);
                    button_right.setEnabled(true);
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                // Both paging buttons are enabled again after a network error, because onClick
                // disabled one of them before the request.
                button_left.setEnabled(true);
                button_right.setEnabled(true);
                HLog.toastShort(HealthAssessmentActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "aveDeskRecord/", "onError=" + e.toString());
                }
            }
        });
    }

    /**
     * Expects an "mRecord" object holding "listDayRecord", an array of day objects, plus
     * aveTiming, aveCount, currentScore, "a" and "b". A missing mRecord skips all parsing, but the
     * current list is still redrawn.
     */
    private void parseDeskRecord(JSONObject result) {
        HLog.e(TAG, "parseDeskRecord/", "result=" + result);
        JSONObject mRecord = result.optJSONObject("mRecord");
        if (mRecord != null) {
            String startDate = "";
            String endDate = "";
            JSONArray listDayRecord = mRecord.optJSONArray("listDayRecord");
            // An empty page means the previous page was the last one, so the index steps back and
            // becomes the bound. On page 3, pressing left asks for 4; an empty reply sets
            // queryIndex and queryMax to 3. It returns before updateStudy, so the charts keep the
            // earlier page.
            if (listDayRecord == null || listDayRecord.length() == 0) {
                queryIndex--;
                queryMax = queryIndex;
                button_left.setEnabled(false);
                return;
            }
            historyList.clear();
            // A page shorter than queryType is treated as the last page. With day 7 and 5 records,
            // queryMax becomes the current page and left is disabled; a full page keeps left
            // enabled.
            if (listDayRecord.length() < queryType) {
                queryMax = queryIndex;
                button_left.setEnabled(false);
            } else {
                button_left.setEnabled(true);
            }
            // Right is enabled after any non-empty page, even page 1; onClick handles a press
            // there.
            button_right.setEnabled(true);

            for (int i = 0; i < listDayRecord.length(); i++) {
                JSONObject dayRecord = listDayRecord.optJSONObject(i);
                HistoryInfo info = new HistoryInfo();
                // "totleCount" becomes the reminder count (default 0) and "totleTiming" the
                // duration. The first and last entries give the range shown in the two date
                // labels.
                info.setRemind(dayRecord.optInt("totleCount", 0));
                info.setDuration(dayRecord.optInt("totleTiming"));
                info.setDate(dayRecord.optString("date"));
                historyList.add(info);
                if (i == 0) {
                    startDate = dayRecord.optString("date");
                }
                if (i == listDayRecord.length() - 1) {
                    endDate = dayRecord.optString("date");
                }
            }

            int aveTiming = mRecord.optInt("aveTiming");
            int aveCount = mRecord.optInt("aveCount");
            int currentScore = mRecord.optInt("currentScore");
            // "a" and "b" feed the pie chart, the percentage split and the ratio on the share
            // card.
            int durationValue = mRecord.optInt("a");
            int remindValue = mRecord.optInt("b");
            initPieChart(durationValue, remindValue);

            // The first hyphen becomes 年, the remaining hyphens become 月, and 日 is appended,
            // turning a year-month-day string into the Chinese date form.
            String start = startDate.replaceFirst("-", "年").replace("-", "月") + "日";
            String end = endDate.replaceFirst("-", "年").replace("-", "月") + "日";

            record_time.setText(start + "-" + end);
            tv_record_date.setText(start + "-" + end);

            tx_seat_score.setText(String.valueOf(currentScore));//坐姿得分
            // The percentage is truncated, so the remind side takes the remainder. With a=2 and
            // b=1, 200/3 is 66.67, giving 66% and 34%. If both are 0 the float result is NaN,
            // which casts to 0, giving 0% and 100%.
            int perDur = (int) (durationValue * 100f / (durationValue + remindValue));//得到百分比
            percent_duration.setText(String.valueOf(perDur) + "%");
            percent_remind.setText(String.valueOf(100 - perDur) + "%");

            //提升得分
            String[] score_comment = getResources().getStringArray(R.array.score_comment);
            // Score bands map to score_comment entries: 100 and above to index 4, 95–99 to 3,
            // 90–94 to 2, 80–89 to 1, below 80 to 0. The array needs at least five entries.
            if (currentScore >= 100) {
                tv_to_full.setText(score_comment[4]);
            } else if (currentScore >= 95 && currentScore < 100) {
                tv_to_full.setText(score_comment[3]);
            } else if (currentScore >= 90 && currentScore < 95) {
                tv_to_full.setText(score_comment[2]);
            } else if (currentScore >= 80 && currentScore < 90) {
                tv_to_full.setText(score_comment[1]);
            } else if (currentScore < 80) {
                tv_to_full.setText(score_comment[0]);
            }

            // Thumb positions here come from view widths, so they use whatever the last layout
            // measured when the response arrives.
            initSharePingGu(aveTiming, aveCount, currentScore, durationValue, remindValue);

        }

        // The share button is only ever made visible here, never hidden again.
        if (historyList.size() >= 3) {
            button_share.setVisibility(View.VISIBLE);
        }

        // Runs whether or not mRecord was present, and redraws the charts from historyList.
        updateStudy();
    }

    /**
     * Mirrors the duration chart's scroll onto the remind chart unless the remind chart was the
     * last one dragged. scrollBy on the other chart fires that chart's onScrolled, which does not
     * forward back while focus is unchanged, so the two don't loop.
     */
    private RecyclerView.OnScrollListener durationScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            HLog.e(TAG, "durationScroll", "dx=" + dx + " ,dy=" + dy + " ,isRemindFocus=" + isRemindFocus);
            if (!isRemindFocus) {
                chart_study_remind.scrollBy(dx, dy);
            }
        }
    };

    /**
     * Records which chart the user last dragged: true for the remind chart, false for the duration
     * chart. Only ACTION_MOVE events change it.
     */
    private boolean isRemindFocus = false;
    /**
     * Counterpart of durationScrollListener. It forwards the remind chart's movement to the
     * duration chart only while the remind chart has focus.
     */
    private RecyclerView.OnScrollListener remindScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            HLog.v(TAG, "durationScroll", "dx=" + dx + " ,dy=" + dy + " ,isRemindFocus=" + isRemindFocus);
            if (isRemindFocus) {
                chart_study_duration.scrollBy(dx, dy);
            }
        }
    };

    /**
     * Returns false so the RecyclerView still handles the touch and scrolls normally; the listener
     * only records focus.
     */
    private View.OnTouchListener durationTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            HLog.e(TAG, "onTouch", "event.getAction()=" + event.getAction());
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                isRemindFocus = false;
            }
            return false;
        }
    };
    private View.OnTouchListener remindTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            HLog.v(TAG, "onTouch", "event.getAction()=" + event.getAction());
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                isRemindFocus = true;
            }
            return false;
        }
    };

    /**
     * Sets each adapter's scale from the current maxima, marks the newest item selected, and
     * scrolls both charts to the end. Each bar is 50dp wide. When the bars fit on screen the
     * charts shrink to their exact width; otherwise they fill the parent. For example, 3 items at
     * 150px each make 450px, narrower than a 1080px screen, so the width becomes 450.
     */
    private void updateStudy() {
        int screenWidth = OtherUtils.getWidthInPx(this);
        int itemWidth = PxUtil.dp2px(50f);

        //处理学习统计
        studyChartDurationAdapter.setMaxValue(getMaxDuration(historyList));
        if (historyList.size() > 0) {
            // parseDeskRecord builds new HistoryInfo objects, so any earlier click selection is
            // gone. Only the newest day is selected after a load, and since the list is shared the
            // second marking repeats the first.
            historyList.get(historyList.size() - 1).setSelected(true);
        }
        studyChartDurationAdapter.setmItemList(historyList);
        if (historyList.size() > 0) {
            chart_study_duration.scrollToPosition(historyList.size() - 1);
        }

        studyChartRemindAdapter.setMaxValue(getMaxRemind(historyList));
        if (historyList.size() > 0) {
            historyList.get(historyList.size() - 1).setSelected(true);
        }
        studyChartRemindAdapter.setmItemList(historyList);
        if (historyList.size() > 0) {
            chart_study_remind.scrollToPosition(historyList.size() - 1);
        }
        HLog.e(TAG, "updateStudy/", "itemWidth*historyList.size()=" + itemWidth * historyList.size() + " ,screenWidth=" + screenWidth);

        if (itemWidth * historyList.size() < (screenWidth)) {
            chart_study_duration.getLayoutParams().width = itemWidth * historyList.size();
            chart_study_remind.getLayoutParams().width = itemWidth * historyList.size();
        } else {
            chart_study_duration.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            chart_study_remind.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

    }

    /**
     * Looks up the share card views and makes the card visible. When a session exists it fills in
     * the avatar, the nickname and today's date formatted with GVariable.dateFormat.
     */
    private void initShare() {
        layout_share = (LinearLayout) findViewById(R.id.layout_share);

        layout_share_thumb = (LinearLayout) findViewById(R.id.layout_share_thumb);

        user_photo = (RoundImageView) findViewById(R.id.user_photo);
        user_name = (TextView) findViewById(R.id.user_name);
        tv_share_date = (TextView) findViewById(R.id.tv_share_date);

        tv_study_duration = (TextView) findViewById(R.id.tv_study_duration);
        tv_remind_time = (TextView) findViewById(R.id.tv_remind_time);
        tv_ratio = (TextView) findViewById(R.id.tv_ratio);
        eye_grade = (TextView) findViewById(R.id.eye_grade);
        share_thumb = (ImageView) findViewById(R.id.share_thumb);

        layout_share.setVisibility(View.VISIBLE);

        if (HkUserSession.getSession() == null) {
            return;
        }
        if (!TextUtils.isEmpty(HkUserSession.getSession().getUserImg())) {
            // The avatar is requested only for a non-empty URL; the load options use the default
            // user photo.
            ImageLoader.getInstance().displayImage(HkUserSession.getSession().getUserImg(), user_photo, HkApplication.options(R.mipmap.user_default_photo));
        }
        user_name.setText(HkUserSession.getSession().getNickName());
        Calendar cal = Calendar.getInstance();
        tv_share_date.setText(GVariable.dateFormat.format(cal.getTime()));
    }

    /**
     * Places both thumbs on the same track, using the share layout's width, in one of four score
     * bands, each a quarter of the track. The offset is subtracted from the right end, so higher
     * scores sit further left. Each band also sets the grade text and colour and a suggestion from
     * seat_suggest.
     */
    private void initSharePingGu(int aveTiming, int aveCount, int currentScore, int durationValue, int remindValue) {
        String[] seat_suggest = getResources().getStringArray(R.array.seat_suggest);

        int thumbWidth = share_thumb.getWidth();
        int totalWidth = layout_share_thumb.getWidth() - thumbWidth;
        int progressWidth = (layout_share_thumb.getWidth() - thumbWidth) / 4;

        // Example: with totalWidth 400, progressWidth is 100. A score of 70 gives 70/80*100 = 87,
        // so the translation is 313. A score of 92 gives 0.4*100+200 = 240, so the translation is
        // 160.
        if (currentScore < 80) {
            int trlanslate = (int) (currentScore / 80f * progressWidth);
            share_thumb.setImageResource(R.mipmap.eye_thumb_4);

            share_thumb.setTranslationX(totalWidth - trlanslate);

            myopic_thumb.setImageResource(R.mipmap.eye_thumb_4);
            myopic_thumb.setTranslationX(totalWidth - trlanslate);

            eye_grade.setText("非常危险");
            eye_grade.setTextColor(ContextCompat.getColor(this, R.color.breakneck));
            tv_suggest.setText(seat_suggest[0]);
        } else if (currentScore >= 80 && currentScore < 90) {
            int trlanslate = (int) ((currentScore - 80f) / 10f * progressWidth + progressWidth);
            share_thumb.setTranslationX(totalWidth - trlanslate);
            share_thumb.setImageResource(R.mipmap.eye_thumb_3);

            myopic_thumb.setImageResource(R.mipmap.eye_thumb_3);
            myopic_thumb.setTranslationX(totalWidth - trlanslate);

            eye_grade.setText("危险");
            eye_grade.setTextColor(ContextCompat.getColor(this, R.color.danger));
            tv_suggest.setText(seat_suggest[1]);
        } else if (currentScore >= 90 && currentScore < 95) {
            int trlanslate = (int) ((currentScore - 90f) / 5f * progressWidth + progressWidth * 2);
            share_thumb.setImageResource(R.mipmap.eye_thumb_2);
            share_thumb.setTranslationX(totalWidth - trlanslate);

            myopic_thumb.setImageResource(R.mipmap.eye_thumb_2);
            myopic_thumb.setTranslationX(totalWidth - trlanslate);

            eye_grade.setText("注意");
            eye_grade.setTextColor(ContextCompat.getColor(this, R.color.warn));
            tv_suggest.setText(seat_suggest[2]);
        } else {
            // Scores above 100 are clamped, so the top band's offset reaches at most
            // 4*progressWidth. With a 400px track that gives a translation of 0, the left end.
            if (currentScore > 100) {
                currentScore = 100;
            }
            int trlanslate = (int) ((currentScore - 95f) / 5f * progressWidth + progressWidth * 3);
            share_thumb.setImageResource(R.mipmap.eye_thumb_1);
            share_thumb.setTranslationX(totalWidth - trlanslate);

            myopic_thumb.setImageResource(R.mipmap.eye_thumb_1);
            myopic_thumb.setTranslationX(totalWidth - trlanslate);

            eye_grade.setText("安全");
            eye_grade.setTextColor(ContextCompat.getColor(this, R.color.safe));
            tv_suggest.setText(seat_suggest[3]);
        }

        // The share card shows the averages and the "a:b" ratio as plain numbers.
        tv_study_duration.setText(String.valueOf(aveTiming));
        tv_remind_time.setText(String.valueOf(aveCount));
        tv_ratio.setText(String.valueOf(durationValue + ":" + remindValue));

    }

    /**
     * Renders layout_share into a bitmap the size of the screen minus the status bar, writes it as
     * a JPEG on a worker thread, and then, back on the UI thread, opens the share sheet and
     * enables the share button again.
     */
    private void saveView() {
        int width = 0;
        int height = layout_share.getHeight();
        if (width <= 0 || height <= 0) {
            int statusBarHeight = 0;
            // Looks up the framework's status_bar_height dimension by name. When it is absent or
            // resolves to 0 or less, a 50px fallback is used.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            HLog.e(TAG, "showShare", "statusBarHeight=" + statusBarHeight);
            if (statusBarHeight <= 0) {
                statusBarHeight = 50;
            }
            //获取屏幕长和高
            width = com.hk.melretix.util.OtherUtils.getWidthInPx(getApplicationContext());
            height = com.hk.melretix.util.OtherUtils.getHeightInPx(getApplicationContext()) - statusBarHeight;
        }
        HLog.e(TAG, "showShare", "layout_share.getHeight=" + height + "  layout_share.getWidth=" + width);

        if (width > 0 && height > 0) {
            // The view is drawn into the bitmap on the UI thread, where Android requires view
            // drawing to happen. Only the file write moves to the background thread.
            final Bitmap bitmap = BitmapUtil.convertViewToBitmap(layout_share, width, height);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The image is saved as "share.jpg" under GVariable.picturePath, the name
                    // showShare looks for.
                    final File shareFile = BitmapUtil.saveBitmap(bitmap, GVariable.picturePath, "share.jpg");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            HLog.e(TAG, "showShare", "bitmap=" + bitmap);
                            HLog.e(TAG, "showShare", "bitmap.getByteCount=" + bitmap.getByteCount());
                            HLog.e(TAG, "showShare", "bitmap.getHeight=" + bitmap.getHeight() + "  bitmap.getWidth=" + bitmap.getWidth());
                            HLog.e(TAG, "showShare", "shareFile=" + shareFile);
                            HLog.e(TAG, "showShare", "shareFile.length=" + shareFile.length());
                            HLog.e(TAG, "showShare", "shareFile.exists()=" + shareFile.exists());
                            HLog.e(TAG, "showShare", "layout_share=" + layout_share.getHeight());
                            // Runs after the file write has finished, so showShare can check that
                            // the file exists.
                            showShare();
                            button_share.setEnabled(true);
                            layout_health_ass.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }).start();
        }
    }


    /**
     * Opens the OnekeyShare sheet only when the saved JPEG exists. Both the image path and the
     * image URL are set to the file's local absolute path.
     */
    private void showShare() {
        File shareFile = new File(GVariable.picturePath + "share.jpg");
        if (shareFile != null && shareFile.exists()) {
            OnekeyShare oks = new OnekeyShare();
            oks.disableSSOWhenAuthorize();
            oks.setImagePath(shareFile.getAbsolutePath());
            oks.setImageUrl(shareFile.getAbsolutePath());
            oks.show(this);
        }
    }

}
