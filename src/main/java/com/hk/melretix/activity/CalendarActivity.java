/*
 * Shows a calendar in a ViewPager limited to three years either side of a starting year and month,
 * and returns a date the user picks. The start date comes from the intent extras sYear, sMonth and
 * sDay, defaulting to today. onPageSelected keeps the pager inside the allowed range, records the
 * slide direction and tells one of three reused CalendarCard views to slide. A tapped date is
 * returned as year-month-day only when it appears in the calendarList extra, which also supplies
 * the dates marked on the cards.
 */
package com.hk.melretix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk.melretix.R;
import com.hk.melretix.view.calendar.CalendarCard;
import com.hk.melretix.view.calendar.CalendarViewAdapter;
import com.hk.melretix.view.calendar.CustomDate;
import com.hk.melretix.view.calendar.ScaleAlphaPageTransformer;
import com.hk.melretix.view.calendar.YearMounthDay;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarActivity extends BaseActivity implements CalendarCard.OnCellClickListener, View.OnClickListener {

    private String TAG = "CalendarActivity";
    private int year,month,day;
    private String diaryDate;
    private TextView calendar_date;
    private ViewPager mViewPager;
    /**
     * Starting page index. Because 498 % 3 = 0, views[0] is the card given the start date. It is
     * updated to the selected page on every slide.
     */
    private int mCurrentIndex = 498;
    private CalendarViewAdapter<CalendarCard> adapter ;
    private CalendarCard[] mShowViews;
    /**
     * Filled by RefreshCanendarYear and RefreshCalendarMonth with one inflated label per year and
     * per month.
     */
    private ArrayList viewList_year = new ArrayList();
    private ArrayList viewList_month = new ArrayList();
    private int selected;
    private int yearSelectMin,yearSelectMax;
    private Calendar calendar = Calendar.getInstance();
    /**
     * Three years before and after the start year bound both the selectable pages and the years
     * whose title is shown.
     */
    private int yearOld,yearFeature;
    private ImageView sport_calendar_error;
    /**
     * Static, so the selected date can be read from other classes; set from the intent extras in
     * initSelectDate.
     */
    public static CustomDate selectDate;
    private ArrayList<YearMounthDay> ymdList = new ArrayList<>();
    /**
     * Three cards serve every page, chosen by page index modulo 3.
     */
    private CalendarCard[] views = new CalendarCard[3];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** 获取当前年月日 */
        year = getIntent().getIntExtra("sYear", calendar.get(Calendar.YEAR));
        // Month is 1-based here, hence the +1 on Calendar.MONTH, which counts from 0.
        month = getIntent().getIntExtra("sMonth", calendar.get(Calendar.MONTH) + 1);
        day = getIntent().getIntExtra("sDay", calendar.get(Calendar.DATE));

        /** 计算min max月份 */
        yearOld = year - 3;
        yearFeature = year + 3;
        // Pages strictly between min and max are allowed (January of yearOld to December of
        // yearFeature; month is 1-based). For month 5: min = 498 - (36 + 4) - 1 = 457 and
        // max = 498 + 36 + 7 + 1 = 542.
        yearSelectMin = mCurrentIndex - ((year - yearOld) * 12 + month - 1) - 1;
        yearSelectMax = mCurrentIndex + (yearFeature - year) * 12 + (12 - month) + 1;

        //初始化布局
        this.setContentView(R.layout.calendar_activity);

        /** 根据屏幕密度计算偏移量 */
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        float density = metric.density;
        // The offset scales density by 90/3, so a density of 3.0 gives -90.
        int bottomY = -(int) (density / 3 * 90);
        int roteY = -(int) (density / 3 * 90);
        initScrollViewYear(bottomY);
        initScrollViewMonth(roteY);

        /** 初始化控件内容*/
        sport_calendar_error = (ImageView) findViewById(R.id.sport_calendar_error);
        mViewPager = (ViewPager) findViewById(R.id.vp_calendar);
        calendar_date = (TextView) findViewById(R.id.calendar_date);

        for(int i=0;i<views.length;i++){
            views[i] = new CalendarCard(this,this);
        }
        // Only the first card gets the start date, matching starting page 498 mapping to index 0.
        views[0].setNewDate(year, month, day);
        adapter = new CalendarViewAdapter<CalendarCard>(views);
        setViewPager();

        sport_calendar_error.setOnClickListener(this);

        // initData needs the adapter built above, because it marks dates on the adapter's first
        // card.
        initData();
        /**
         * 创建一个当前年月日的时间对象
         */
        initSelectDate();

    }

    /**
     * Reads the same extras and defaults as onCreate, so selectDate matches the starting page.
     */
    private void initSelectDate(){
        int sYear = getIntent().getIntExtra("sYear", calendar.get(Calendar.YEAR));
        int sMonth = getIntent().getIntExtra("sMonth", calendar.get(Calendar.MONTH) + 1);
        int sDay = getIntent().getIntExtra("sDay", calendar.get(Calendar.DATE));
        selectDate = new CustomDate();
        selectDate.setYear(sYear);
        selectDate.setMonth(sMonth);
        selectDate.setDay(sDay);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * 页面发生变化的监听事件
     *
     * */
    public void resetViewPager(int year,int month,int day){
        // If the page has not changed since the last update, mCurrentIndex already equals
        // selectedPage and mDirection is NO_SILDE, so no card slides.
        measureDirection(selectedPage);
        updateCalendarView(selectedPage);
    }

    /**
     * 初始化viewPager
     * */
    private int selectedPage = 0;
    private void setViewPager(){
        mViewPager.setAdapter(adapter);
        // The listener is attached only afterwards, so this first move to page 498 triggers no
        // card update.
        mViewPager.setCurrentItem(mCurrentIndex,true);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With the bounds from onCreate (457 and 542 for a month-5 start), pages 458 to
                // 541 are accepted.
                if(position > yearSelectMin && position < yearSelectMax){
                    selectedPage = position;
                    measureDirection(selectedPage);
                    updateCalendarView(selectedPage);

                }else{
                    if(position >= yearSelectMax){
                        // Reaching a bound pushes the pager one page back inside without
                        // animation. That move fires onPageSelected again for the in-range page,
                        // which then updates the cards.
                        mViewPager.setCurrentItem(position - 1, false);
                    }
                    else if(position <= yearSelectMin){
                        mViewPager.setCurrentItem(position + 1, false);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 计算方向
     * @param arg0
     */
    private void measureDirection(int arg0) {

        // Direction is relative to the last accepted page. An equal index leaves mDirection
        // unchanged.
        if (arg0 > mCurrentIndex) {
            mDirection = SildeDirection.RIGHT;

        } else if (arg0 < mCurrentIndex) {
            mDirection = SildeDirection.LEFT;
        }
        // Storing the new index makes the next comparison relative to this page.
        mCurrentIndex = arg0;

    }

    /**
     * 修改日历对象
     */
    private void updateCalendarView(int arg0) {

        mViewPager.setCurrentItem(arg0);
        mShowViews=adapter.getAllItems();
        if (mDirection == SildeDirection.RIGHT ) {

            // The card at position % 3 serves this page, so page 499 uses views[1]. It is told to
            // slide right or left and is given the marked dates in ymdList.
            mShowViews[arg0 % mShowViews.length].rightSlide(ymdList);

        } else if (mDirection == SildeDirection.LEFT) {

            mShowViews[arg0 % mShowViews.length].leftSlide(ymdList);
        }
        // Resetting the direction means a repeated update for the same page leaves the cards
        // alone.
        mDirection = SildeDirection.NO_SILDE;
    }

    /**初始化年*/
    private void initScrollViewYear(int y){

        RefreshCanendarYear();

        ScaleAlphaPageTransformer mScaleAlphaPageTransformer = new ScaleAlphaPageTransformer(
                getResources().getColor(R.color.white),getResources().getColor(R.color.white));

        mScaleAlphaPageTransformer.setType(true, true);
    }

    /**RefreshCanendarYear 刷新当前日历年*/
    private void RefreshCanendarYear(){

        // Calendar months are 0-based, hence month - 1.
        calendar.set(year, month - 1, day);

        // 刷新年份
        viewList_year.clear();
        // One label per year from yearOld to yearFeature inclusive, seven in all.
        for (int i = yearOld; i <= yearFeature; i++){
            View view = LayoutInflater.from(this).inflate(R.layout.sport_scrolltext,null);
            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(String.valueOf(i));
            viewList_year.add(view);
        }

    }

    /**初始化月*/
    private void initScrollViewMonth(int y){
        RefreshCalendarMonth();

    }

    /**RefreshCalendarMonth 刷新当前日历月*/
    private void RefreshCalendarMonth(){

        calendar.set(year, month - 1, day);
        viewList_month.clear();
        // 刷新月份
        for (int i = 1; i <13; i++){
            View view = LayoutInflater.from(this).inflate(R.layout.sport_scrolltext,null);
            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(String.valueOf(i));
            viewList_month.add(view);
        }
    }

    @Override
    public void onClick(View arg0) {
        Intent intent = new Intent();
        // Only the error icon is handled. It returns RESULT_OK with an empty INDEX extra and
        // closes the screen.
        switch (arg0.getId()) {
            case R.id.sport_calendar_error:
                intent.putExtra("INDEX", "");
                setResult(RESULT_OK,intent);
                finish();
                break;
        }
    }

    @Override
    public void clickDate(CustomDate date) {
        StringBuilder sb = new StringBuilder();
        sb.append(date.year).append("-");
        // Month and day are zero-padded to two digits, so month 3 and day 7 become 03 and 07, the
        // form matched against calendarList.
        if(date.month < 10 ){
            sb.append("0" + date.month);
        } else{
            sb.append(date.month);
        }
        sb.append("-");
        if(date.day < 10){
            sb.append("0" + date.day);
        } else{
            sb.append(date.day);
        }

        diaryDate = sb.toString();
        ArrayList<String> calendarList = getIntent().getStringArrayListExtra("calendarList");
        // A tap on a date outside calendarList, or one made when that extra is missing or empty,
        // does nothing and the screen stays open.
        if(calendarList != null && calendarList.size() > 0){
            if(calendarList.contains(diaryDate)){
                Intent intent = new Intent();
                intent.putExtra("date",sb.toString());
                setResult(RESULT_OK,intent);
                finish();
            }
        }
    }

    @Override
    public void changeDate(CustomDate date) {
        // The title changes only for years inside the selectable range; otherwise the old title
        // stays.
        if(date.year >= yearOld && date.year <= yearFeature){
            String calendarText = date.year + "\u5e74" + date.month + "\u6708";
            calendar_date.setText(calendarText);
        }

    }

    /**
     * 初始化日历有数据的XX年XX是月XX日
     */
    private void initData(){

        ArrayList<String> calendarList = getIntent().getStringArrayListExtra("calendarList");
        if(calendarList != null && calendarList.size() > 0){
            for(int i=0;i<calendarList.size();i++){
                // Each entry must be three numeric parts joined by '-'. A malformed entry throws,
                // which ends onCreate.
                String[] ymd = calendarList.get(i).split("-");
                int yearCal = Integer.parseInt(ymd[0]);
                int mounthCal = Integer.parseInt(ymd[1]);
                int dayCal = Integer.parseInt(ymd[2]);
                YearMounthDay yMD = new YearMounthDay();
                yMD.setYear(yearCal);
                yMD.setMounth(mounthCal);
                yMD.setDay(dayCal);
                ymdList.add(yMD);
            }
            mShowViews = adapter.getAllItems();
            // Only the first card is marked up front; the others receive ymdList when a slide
            // reaches them.
            mShowViews[0].updateDoint(ymdList);
        }
    }

    private SildeDirection mDirection = SildeDirection.NO_SILDE;
    private Boolean ischangeing = true;
    /**
     * Created with the looper of the thread that builds the activity, so its messages run on that
     * thread.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.arg1 and msg.arg2 are passed on, but resetViewPager uses the current
            // selectedPage instead of its arguments.
            resetViewPager(msg.arg1,msg.arg2,1);
        }
    };

    /**
     * NO_SILDE means no slide is pending, which makes updateCalendarView leave the cards as they
     * are.
     */
    enum SildeDirection  {
        RIGHT, LEFT, NO_SILDE;
    }

}
