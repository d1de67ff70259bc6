/*
 * Every change of the search text runs search, which reads the matching rows from the city
 * database into results, sorts them with the given comparator, and copies their names into the
 * list behind the list adapter. results and names stay parallel, so a tapped row's position finds
 * its City; the pop-up then closes and the listener gets that name. Callers open it with show and
 * may dim the window behind it through backgroundAlpha and a dismiss listener.
 */
package com.hk.valbevik;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hk.valbevik.bean.City;
import com.hk.valbevik.db.AllCitySqliteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The city search pop-up: what is typed is looked up in the city table by name (anywhere in it)
 * or by pinyin (its start); the matches are listed in the picker's order and a tap picks one.
 */
public class PopSearchCityHelper {

    public interface OnCityListener {
        void onCity(String cityName);
    }

    private final Activity activity;
    /**
     * The order of the matches, chosen by the caller.
     */
    private final Comparator<City> comparator;
    private final PopupWindow popupWindow;
    /**
     * The matches in order; names holds their names at the same positions for the adapter.
     */
    private final List<City> results = new ArrayList<City>();
    private final List<String> names = new ArrayList<String>();
    private final ArrayAdapter<String> adapter;
    private final TextView tvEmpty;
    private OnCityListener onCityListener;

    public PopSearchCityHelper(Activity activity, Comparator<City> comparator) {
        this.activity = activity;
        this.comparator = comparator;
        View view = View.inflate(activity, R.layout.pop_search_city, null);
        // Focusable, so the search field can take typing and the keyboard.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // The keyboard resizes the pop-up rather than covering the list.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        tvEmpty = (TextView) view.findViewById(R.id.tv_search_empty);
        ListView lvSearch = (ListView) view.findViewById(R.id.lv_search);
        // The adapter holds the names list itself, so search refills that list and notifies the
        // adapter rather than making a new one.
        adapter = new ArrayAdapter<String>(activity, R.layout.city_search_item, names);
        lvSearch.setAdapter(adapter);
        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupWindow.dismiss();
                if (onCityListener != null) {
                    // position indexes results, because names was built from results in the same
                    // order.
                    onCityListener.onCity(results.get(position).getName());
                }
            }
        });
        ((EditText) view.findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Spaces at either end are ignored; an empty field clears the list.
                search(s.toString().trim());
            }
        });
        view.findViewById(R.id.tv_search_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    private void search(String key) {
        results.clear();
        if (key.length() > 0) {
            // A database is opened and closed for each change of the text.
            SQLiteDatabase db = new AllCitySqliteOpenHelper(activity).getReadableDatabase();
            Cursor cursor = db.rawQuery("select name, pinyin from city where name like ? or pinyin like ?",
                    new String[]{"%" + key + "%", key.toLowerCase() + "%"});
            while (cursor.moveToNext()) {
                results.add(new City(cursor.getString(0), cursor.getString(1)));
            }
            cursor.close();
            db.close();
            // The comparator's order replaces the query's.
            Collections.sort(results, comparator);
        }
        names.clear();
        for (City city : results) {
            names.add(city.getName());
        }
        adapter.notifyDataSetChanged();
        // The empty hint shows only when something was typed and nothing matched.
        tvEmpty.setVisibility(key.length() > 0 && results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void setOnCityListener(OnCityListener onCityListener) {
        this.onCityListener = onCityListener;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        popupWindow.setOnDismissListener(onDismissListener);
    }

    public void show(View anchor) {
        // Shown at the top of the window the anchor belongs to, at full width.
        popupWindow.showAtLocation(anchor, Gravity.TOP, 0, 0);
    }

    /** Dims (below 1) or restores (1) the activity's window behind the pop-up. */
    public void backgroundAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }
}
