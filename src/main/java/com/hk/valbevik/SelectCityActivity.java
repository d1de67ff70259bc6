/*
 * Lets the user pick a city from an alphabetised list and returns the chosen name to the caller as
 * the "city" result extra. onCreate loads every city from one database, the recent cities from
 * another and a fixed hot-city list, then hands all three lists to the adapter. Scrolling drives a
 * floating section title over the list, and the A–Z letter bar jumps to a letter's section. A
 * search popup offers another way to pick, and both it and the list finish the activity with
 * RESULT_OK as soon as a name is chosen.
 */
package com.hk.valbevik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hk.valbevik.adapter.CityListAdapter;
import com.hk.valbevik.bean.City;
import com.hk.valbevik.db.AllCitySqliteOpenHelper;
import com.hk.valbevik.db.CitySqliteOpenHelper;
import com.hk.valbevik.utils.PingYinUtil;
import com.hk.valbevik.view.MyLetterView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectCityActivity extends Activity {

    protected static final String TAG = "MainActivity";
    private MyLetterView myLetterView;
    private TextView item_title_bar;
    private ListView lvCity;
    private Handler handler;
    /**
     * True once the user drags or flings the list. Only the letter bar resets it, so a jump by
     * letter keeps the scroll handler from moving the title.
     */
    private boolean isScroll = false;
    /**
     * Stays false until onCreate has filled the lists and set the adapter, so scroll callbacks
     * fired during setup do nothing.
     */
    private boolean mReady = false;
    public CitySqliteOpenHelper cityOpenHelper;
    public SQLiteDatabase cityDb;
    private LinearLayout layout_search;
    private PopSearchCityHelper popSearchCityHelper;
    private List<City> allCityList;// 所有城市列表
    private List<City> hotCityList;// 热门城市
    private List<String> recentCityList;// 最近访问城市
    public CityListAdapter cityListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_select_city);
        // Order matters here. Views must exist before listeners are attached, the lists must exist
        // before they are filled, and all three lists are filled before the adapter takes them.
        // mReady is set last.
        initView();
        initData();
        setListener();
        initAllCityData();
        initRecentVisitCityData();
        initHotCityData();
        setAdapter();
        initPopSearchCityHelper();
        mReady = true;
    }


    private void setAdapter() {
        cityListAdapter = new CityListAdapter(this, mSelectCityListener, allCityList, hotCityList, recentCityList);
        // The caller's "location" extra is passed to the adapter; getStringExtra gives null if the
        // caller sent none.
        cityListAdapter.setLocation(getIntent().getStringExtra("location"));
        lvCity.setAdapter(cityListAdapter);
    }

    /**
     * It initializes all the views
     */
    private void initView() {
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(mOnClickListener);
        // 当前悬浮条对应的item标题内容
        item_title_bar = (TextView) findViewById(R.id.item_title_bar);
        // 屏幕右侧A-Z字母条
        myLetterView = (MyLetterView) findViewById(R.id.my_letterview);
        // 列表
        lvCity = (ListView) findViewById(R.id.lv_city);

        // The search bar sits in a list header, which takes list position 0 and shifts every
        // adapter row down by one.
        View view = View.inflate(this, R.layout.city_list_header, null);
        layout_search = (LinearLayout) view.findViewById(R.id.layout_search);
        lvCity.addHeaderView(view);

        layout_search.setOnClickListener(mOnClickListener);
    }


    private void setListener() {

        myLetterView.setOnSlidingListener(new MyLetterView.OnSlidingListener() {
            @Override
            public void sliding(String s) {
                isScroll = false;
                // 根据A-Z返回所在item位置
                if (cityListAdapter.alphaIndexer.get(s) != null) {
                    int position = cityListAdapter.alphaIndexer.get(s);
                    lvCity.setSelection(position + 1);
                    item_title_bar.setText(s);
                    item_title_bar.setVisibility(View.VISIBLE);
                }
            }
        });

        // listview滚动事件监听
        lvCity.setOnScrollListener(new AbsListView.OnScrollListener() {

            int titleHeight = getResources().getDimensionPixelSize(
                    R.dimen.item_title_height);

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 手指拖动或惯性滑动时
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL
                        || scrollState == SCROLL_STATE_FLING) {
                    isScroll = true;
                }
            }

            @Override
            @SuppressLint("DefaultLocale")
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The original position is kept to test whether the header is still at the top.
                // The decremented one skips the header to map a list position to an allCityList
                // index.
                int oldFirstVisibleItem = firstVisibleItem;
                if (firstVisibleItem > 0) {
                    firstVisibleItem -= 1;
                }
                if (isScroll && mReady) {
                    String currentName = allCityList.get(firstVisibleItem)
                            .getName();
                    String currentPinYin = allCityList.get(firstVisibleItem).getPinyin();
                    String currentSortKey;
                    // 前三项为当前城市、最近访问城市、热门城市，直接显示名称
                    if (firstVisibleItem < 3) {
                        currentSortKey = currentName;
                    } else {
                        currentSortKey = PingYinUtil
                                .converterToFirstSpell(currentPinYin)
                                .substring(0, 1).toUpperCase();
                    }
                    // Position 0 means the header is at the top, so the title is hidden instead.
                    if (oldFirstVisibleItem > 0) {
                        View v = view.getChildAt(1);
                        int top = v.getTop();
                        item_title_bar.setVisibility(View.VISIBLE);
                        item_title_bar.setText(currentSortKey);
                        // Child 1 is the row just below the top one. With a titleHeight of 40 and
                        // that row's top at 30, transY is 10 and the title moves up 15 pixels, so
                        // the next section pushes it off. Once that top reaches 45 or more, the
                        // title stays at 0.
                        int transY = titleHeight - top;
                        Log.e("onScroll", "titleHeight=" + titleHeight + "  /child.top=" + top + "  /transY=" + transY);
                        if (firstVisibleItem < 3) {
                            if (top < titleHeight + 5) {
                                item_title_bar.setTranslationY(-transY - 5);
                            } else {
                                item_title_bar.setTranslationY(0);
                            }
                        } else {
                            TextView tvAlpha = (TextView) v.findViewById(R.id.tv_alpha);
                            int visibility = tvAlpha.getVisibility();
                            // For city rows, the title is pushed only when the next row shows its
                            // tv_alpha label; otherwise it stays in place.
                            if (visibility == View.VISIBLE) {
                                if (top < titleHeight + 5) {
                                    item_title_bar.setTranslationY(-transY - 5);
                                } else {
                                    item_title_bar.setTranslationY(0);
                                }
                            } else {
                                item_title_bar.setTranslationY(0);
                            }
                        }
                    } else {
                        item_title_bar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * It initializes the data
     */
    private void initData() {
        // Database holding the recentcity table that InsertCity and initRecentVisitCityData use.
        cityOpenHelper = new CitySqliteOpenHelper(this);
        cityDb = cityOpenHelper.getWritableDatabase();

        // 所有城市
        allCityList = new ArrayList<City>();
        // 热门城市
        hotCityList = new ArrayList<City>();
        // 最近访问的城市
        recentCityList = new ArrayList<String>();

        handler = new Handler();

    }

    /**
     * It initializes the all city list
     */
    private void initAllCityData() {
        // Three section entries come first and take indexes 0–2, which the scroll handler treats
        // as named sections. Their pinyin values are the digits 0, 1 and 2.
        City firstCity = new City("当前城市", "0");
        allCityList.add(firstCity);

        City secondCity = new City("最近访问城市", "1");
        allCityList.add(secondCity);

        City thirdCity = new City("热门城市", "2");
        allCityList.add(thirdCity);

        allCityList.addAll(getCityList());
    }

    /**
     * It gets the city list
     */
    private ArrayList<City> getCityList() {

        AllCitySqliteOpenHelper op = new AllCitySqliteOpenHelper(this);
        ArrayList<City> cityList = new ArrayList<City>();
        Cursor cursor = null;
        try {
            // createDataBase may throw IOException, which is only logged. The cursor then stays
            // null and an empty list is returned.
            op.createDataBase();

            SQLiteDatabase db = op.getWritableDatabase();
            cursor = db.rawQuery("select * from city", null);
            while (cursor.moveToNext()) {
                String cityName = cursor.getString(cursor
                        .getColumnIndex("name"));
                String cityPinyin = cursor.getString(cursor
                        .getColumnIndex("pinyin"));
                City city = new City(cityName, cityPinyin);
                cityList.add(city);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The cursor and the helper are closed whether or not reading succeeded.
            op.close();
        }

        // 对list进行排序
        Collections.sort(cityList, comparator);

        return cityList;

    }

    /**
     * It initializes the recent visit city data
     */
    private void initRecentVisitCityData() {
        // The three built-in names are re-inserted on each creation with new timestamps, so they
        // hold the newest dates when the query reads the latest three.
        InsertCity("北京");
        InsertCity("上海");
        InsertCity("广州");
        SQLiteDatabase cityDb = cityOpenHelper.getWritableDatabase();
        // Rows come newest first and at most three are read; the local handle is closed
        // afterwards.
        Cursor cursor = cityDb.rawQuery("select * from recentcity " +
                "order by date desc limit 0, 3", null);
        while (cursor.moveToNext()) {
            String recentVisitCityName = cursor.getString(cursor.getColumnIndex("name"));
            recentCityList.add(recentVisitCityName);
        }
        cursor.close();
        cityDb.close();
    }

    /**
     * It initializes the hot city data
     */
    private void initHotCityData() {
        City firstCity = new City("北京", "2");
        hotCityList.add(firstCity);

        City secondCity = new City("上海", "2");
        hotCityList.add(secondCity);

        City thirdCity = new City("广州", "2");
        hotCityList.add(thirdCity);

        City firthCity = new City("南京", "2");
        hotCityList.add(firthCity);

        City fifthCity = new City("合肥", "2");
        hotCityList.add(fifthCity);

        City sixthCity = new City("安徽", "2");
        hotCityList.add(sixthCity);

        City seventhCity = new City("砀山", "2");
        hotCityList.add(seventhCity);

        City eighthCity = new City("日本", "2");
        hotCityList.add(eighthCity);
    }

    /**
     * Records a visit to a city. Any existing row with that name is deleted first, so each name
     * keeps one row, and the new row gets the current time in milliseconds as its date. Opens and
     * closes its own database handle.
     */
    public void InsertCity(String city) {
        SQLiteDatabase db = cityOpenHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "select * from recentcity where name = ?", new String[] { city });
        // 判断city是否存在
        if (cursor.getCount() > 0) {
            String sql = "name = ?";
            db.delete("recentcity", sql, new String[] { city });
        }
        cursor.close();

        db.execSQL("insert into recentcity(name, date) values(?, ?)",
                new Object[] { city, System.currentTimeMillis() });
        db.close();
    }

    /**
     * A tap in the list returns the tapped name to the caller and closes the activity.
     */
    private CityListAdapter.SelectCityListener mSelectCityListener = new CityListAdapter.SelectCityListener() {
        @Override
        public void onCity(String cityName) {
            Intent intent = new Intent();
            intent.putExtra("city", cityName);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.layout_search) {
                // Dims the activity window to half alpha behind the search popup; onDismiss
                // restores it to full.
                popSearchCityHelper.backgroundAlpha(SelectCityActivity.this, 0.5f);
                popSearchCityHelper.show(layout_search);
            } else if (id == R.id.button_back) {
                finish();
            }
        }
    };

    private void initPopSearchCityHelper() {
        // The popup gets the same comparator as the main list, so its results sort the same way.
        popSearchCityHelper = new PopSearchCityHelper(this, comparator);
        popSearchCityHelper.setOnCityListener(new PopSearchCityHelper.OnCityListener() {
            @Override
            public void onCity(String cityName) {
                Intent intent = new Intent();
                intent.putExtra("city", cityName);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        popSearchCityHelper.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popSearchCityHelper.backgroundAlpha(SelectCityActivity.this, 1f);
            }
        });
    }


    /**
     * Orders cities by the first character of their pinyin alone, so "beijing" and "baoding"
     * compare equal. The stable Collections.sort then leaves such cities in input order.
     */
    Comparator comparator = new Comparator<City>() {
        @Override
        public int compare(City lhs, City rhs) {
            String firstPinYin = lhs.getPinyin().substring(0, 1);
            String secondPinYin = rhs.getPinyin().substring(0, 1);
            int flag = firstPinYin.compareTo(secondPinYin);
            if (flag == 0) {
                return firstPinYin.compareTo(secondPinYin);
            } else {
                return flag;
            }
        }
    };
}
