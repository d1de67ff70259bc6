/*
 * A bottom popup with three wheels for year, month and day. It returns the chosen date to a
 * listener as one string. The constructor fills the year list around the current year and wires
 * the wheels. It then rebuilds the day list for the chosen year and month, and moves the wheels to
 * a preset date. Every wheel change goes through onChanged, which refreshes the matching field
 * (year_a, moth_a or day_a). When a wheel holds a new day list, it also clamps the day, so OK
 * always reports the three labels shown on the wheels.
 */
package com.hk.melretix.help;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.hk.melretix.R;
import com.hk.melretix.view.timepicker.OnWheelChangedListener;
import com.hk.melretix.view.timepicker.WheelView;
import com.hk.melretix.view.timepicker.adapter.ArrayWheelAdapter;
import com.hk.melretix.view.timepicker.adapter.ListWheelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PopBirthHelper implements View.OnClickListener, OnWheelChangedListener {

    protected List<String> year = new ArrayList<String>();
    protected List<String> day;
    /**
     * Month labels 1 to 12 with the month suffix, looked up by wheel index 0 to 11.
     */
    protected String[] moth = new String[]{"1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月", "10月", "11月", "12月"};

    /**
     * The currently chosen wheel labels, each ending in its year, month or day suffix once the
     * wheels have set them.
     */
    String year_a;
    String moth_a;
    String day_a;

    /**
     * The date the wheels jump to when the popup is built, matched against the labels in setTime.
     */
    String year_b = "2000";
    String moth_b = "1";
    String day_b = "1";

    private WheelView mViewYear;
    private WheelView mViewMonth;
    private WheelView mViewDay;
    private Context context;
    private View view;

    private PopupWindow pop;

    private OnClickOkListener onClickOkListener;

    /**
     * The popup uses the full width and wraps its height, and the true argument makes it focusable
     * so it takes touches and the back key.
     */
    public PopBirthHelper(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.pop_picker_birth, null);

        pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.WRAP_CONTENT, true);
        initPop();

        ImageView btnCancel = (ImageView) view.findViewById(R.id.btnCancel);
        ImageView btnOK = (ImageView) view.findViewById(R.id.btnOK);
        btnCancel.setOnClickListener(this);
        btnOK.setOnClickListener(this);

        initPicker(view);
    }

    private void initPop() {
        pop.setAnimationStyle(android.R.style.Animation_InputMethod);
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        // PopupWindow only closes on outside touches when it has a background on older platform
        // versions, so an empty drawable is set.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(Activity activity, float bgAlpha) {
        // The alpha applies to the whole activity window, from 0 (clear) to 1 (opaque); the popup
        // does not reset it, so callers restore it themselves, for example in a dismiss listener.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * v only supplies the window token; the popup is pinned to the bottom of that window with no
     * offset.
     */
    public void show(View v) {
        pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        pop.setOnDismissListener(listener);
    }

    public void setOnClickOkListener(OnClickOkListener onClickOkListener) {
        this.onClickOkListener = onClickOkListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                pop.dismiss();
                break;
            // The date is the three labels joined, in the form "N年M月D日", sent after the popup is
            // dismissed.
            case R.id.btnOK:
                pop.dismiss();
                if (onClickOkListener != null) {
                    onClickOkListener.onClickOk(year_a + moth_a + day_a);
                }
                break;
        }
    }

    private void initPicker(View view) {

        // Today's date seeds year_a, moth_a and day_a so that getyear can centre the year list on
        // it. The steps must run in this order: the wheels must exist before upyear and upmoth
        // fill them, and day must exist before setTime searches it.
        Calendar calendar = Calendar.getInstance();
        year_a = "" + calendar.get(Calendar.YEAR);
        moth_a = "" + (calendar.get(Calendar.MONTH) + 1);
        day_a = "" + calendar.get(Calendar.DAY_OF_MONTH);
        getyear();
        setUpViews(view);
        setUpListener();
        setUpData();
        setTime();

    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Which wheel fired decides the refresh; a year or month change also rebuilds the day
        // list, and then the day is clamped through upday.
        if (wheel == mViewYear) {
            upyear();
        } else if (wheel == mViewMonth) {
            upmoth();
        } else if (wheel == mViewDay) {
            upday();
        }
    }


    private void getyear() {
        // This yields 200 labels. If the current year is Y, the first loop adds Y-100 to Y-1 and
        // the second adds Y to Y+99, so index 100 is the current year.
        int startYear = Integer.parseInt(year_a) - 100;
        for (int i = 0; i < 100; i++) {
            year.add((startYear + i) + "年");
        }
        for (int i = 0; i < 100; i++) {
            year.add((Integer.parseInt(year_a) + i) + "年");
        }
    }

    /**
     * The month is taken as 1 to 12, and Calendar's lenient rollover from the next month finds the
     * month's length. For February of a leap year, index 2 is March, and DATE -1 gives February
     * 28. So maxdate is 28 and the loop adds 1 to 29. For month 12, index 12 rolls to January of
     * the next year, giving maxdate 30 and days 1 to 31.
     */
    private void getday(int year, int monthe) {
        day = new ArrayList<String>();
        int maxdate;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthe);
        calendar.set(Calendar.DATE, 1);

        // monthe is 1-based, so DATE -1 lands one day before the last day of that month
        calendar.set(Calendar.DATE, -1);
        maxdate = calendar.get(Calendar.DATE);

        // The +1 makes up for DATE -1 stopping one day short, so the list ends on the month's last
        // day.
        for (int i = 1; i <= maxdate + 1; i++) {
            day.add(i + "日");
        }

        ListWheelAdapter wheelAdapter = new ListWheelAdapter(context, day);
        wheelAdapter.setTextSize(15);
        mViewDay.setViewAdapter(wheelAdapter);
        // The day wheel keeps its old index, which may not exist in a shorter month; upday clamps
        // it.
        upday();
    }

    private void setUpViews(View view) {
        mViewYear = (WheelView) view.findViewById(R.id.id_year);
        mViewMonth = (WheelView) view.findViewById(R.id.id_month);
        mViewDay = (WheelView) view.findViewById(R.id.id_day);
        mViewYear.setCyclic(false);
        mViewMonth.setCyclic(false);
        mViewDay.setCyclic(false);
    }

    private void setUpListener() {
        mViewYear.addChangingListener(this);
        mViewMonth.addChangingListener(this);
        mViewDay.addChangingListener(this);
    }

    private void setUpData() {
        mViewYear.setVisibleItems(7);
        mViewMonth.setVisibleItems(7);
        mViewDay.setVisibleItems(7);
        upyear();
        upmoth();

    }

    /**
     * Each wheel position defaults to index 0 when no label matches. If the current year is Y,
     * "2000年" sits at index 2000-(Y-100), and the month and day "1" both map to index 0.
     */
    private void setTime() {
        int yy = 0, mm = 0, dd = 0;
        for (int i = 0; i < year.size(); i++) {
            if (year.get(i).equals(year_b + "年")) {
                yy = i;
                System.out.println("yy  " + yy);
            }
        }
        for (int i = 0; i < moth.length; i++) {
            if (moth[i].equals(moth_b + "月")) {
                mm = i;
                System.out.println("mm  " + mm);
            }
        }
        for (int i = 0; i < day.size(); i++) {
            if (day.get(i).equals(day_b + "日")) {
                dd = i;
                System.out.println("dd  " + dd);
            }
        }
        // The day index comes from the day list that setUpData built, so a preset day beyond that
        // month's length falls back to index 0.
        mViewYear.setCurrentItem(yy);
        mViewMonth.setCurrentItem(mm);
        mViewDay.setCurrentItem(dd);
    }

    private void upyear() {
        // The adapter is rebuilt on every year change, though the year list itself never changes.
        ListWheelAdapter wheelAdapter = new ListWheelAdapter(context, year);
        wheelAdapter.setTextSize(15);
        mViewYear.setViewAdapter(wheelAdapter);
        try {
            int pCurrent = mViewYear.getCurrentItem();
            year_a = year.get(pCurrent);
            // moth_a is non-null from initPicker onward, and replace leaves today's plain month
            // number unchanged, so parsing works before and after the wheel has set it.
            if (moth_a != null) {
                getday(Integer.parseInt(year_a.replace("年", "")), Integer.parseInt(moth_a.replace("月", "")));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void upmoth() {
        ArrayWheelAdapter wheelAdapter = new ArrayWheelAdapter(context, moth);
        wheelAdapter.setTextSize(15);

        mViewMonth.setViewAdapter(wheelAdapter);
        try {
            int pCurrent = mViewMonth.getCurrentItem();
            // The month wheel has 12 entries, so any index it reports from 0 to 11 maps straight
            // to a label.
            moth_a = moth[pCurrent];
            getday(Integer.parseInt(year_a.replace("年", "")), Integer.parseInt(moth_a.replace("月", "")));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void upday() {
        try {
            int pCurrent = mViewDay.getCurrentItem();
            // If the wheel index is past the end of a shorter day list, get throws and the catch
            // below takes over.
            day_a = day.get(pCurrent);
        } catch (Exception e) {
            // Clamps to the last day. For example, index 30 (day 31) after switching to a 30-day
            // month becomes index 29, day 30.
            mViewDay.setCurrentItem(day.size() - 1);
            day_a = day.get(day.size() - 1);
        }
    }

    public interface OnClickOkListener {
        void onClickOk(String date);
    }

}
