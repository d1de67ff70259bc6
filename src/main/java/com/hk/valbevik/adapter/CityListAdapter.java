/*
 * Backs a sectioned ListView with one list. Positions 0 to 2 take their section titles from the
 * first three City entries and show buttons from the location, recent and hot lists; every later
 * position is one city row. alphaIndexer is filled once in the constructor and maps each first
 * letter to the position where its group begins. The same letter test decides where a letter
 * heading shows, so the cities need to arrive grouped by letter. A tap on a city row or a button
 * passes that city's name to the listener.
 */
package com.hk.valbevik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hk.valbevik.R;
import com.hk.valbevik.bean.City;
import com.hk.valbevik.utils.PingYinUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The city list: row 0 the located city, row 1 the recent cities, row 2 the hot cities (the first
 * three entries of the all-city list are these sections), then one row per city with its letter
 * shown above the first city of each letter group. A tap on any city tells the listener.
 */
public class CityListAdapter extends BaseAdapter {

    public interface SelectCityListener {
        void onCity(String cityName);
    }

    /**
     * How many leading entries are section rows rather than cities.
     */
    private static final int SECTIONS = 3;
    /**
     * Buttons per row in a section.
     */
    private static final int PER_ROW = 3;

    private final Context context;
    private final SelectCityListener listener;
    private final List<City> allCityList;
    private final List<City> hotCityList;
    private final List<String> recentCityList;
    private String location;
    /** Letter -> position of the first city with that letter. */
    public HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();

    public CityListAdapter(Context context, SelectCityListener listener, List<City> allCityList,
                           List<City> hotCityList, List<String> recentCityList) {
        this.context = context;
        this.listener = listener;
        this.allCityList = allCityList;
        this.hotCityList = hotCityList;
        this.recentCityList = recentCityList;
        // Starts after the sections and keeps only the first position per letter: if positions 3
        // and 4 start with A and 5 with B, A maps to 3 and B to 5.
        for (int i = SECTIONS; i < allCityList.size(); i++) {
            String alpha = alpha(i);
            if (!alphaIndexer.containsKey(alpha)) {
                alphaIndexer.put(alpha, i);
            }
        }
    }

    public void setLocation(String location) {
        this.location = location;
        // Redraws so the located-city row shows the new name.
        notifyDataSetChanged();
    }

    private String alpha(int position) {
        // The first character, upper-cased, of what PingYinUtil.converterToFirstSpell returns for
        // the city's pinyin.
        return PingYinUtil.converterToFirstSpell(allCityList.get(position).getPinyin()).substring(0, 1).toUpperCase();
    }

    @Override
    public int getCount() {
        return allCityList.size();
    }

    @Override
    public Object getItem(int position) {
        return allCityList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Each section row has its own type and all city rows share one, so a recycled view always
        // has the layout its position needs.
        return SECTIONS + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // 0, 1 and 2 for the sections, 3 for every city.
        return Math.min(position, SECTIONS);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final City city = allCityList.get(position);
        if (position < SECTIONS) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.city_item_section, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tv_section)).setText(city.getName());
            List<String> names = new ArrayList<String>();
            if (position == 0) {
                // The location row shows one button, left empty until setLocation gives a name.
                names.add(location);
            } else if (position == 1) {
                names.addAll(recentCityList);
            } else {
                for (City hot : hotCityList) {
                    names.add(hot.getName());
                }
            }
            fillButtons((LinearLayout) convertView.findViewById(R.id.layout_cities), names);
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.city_item, parent, false);
        }
        TextView tvAlpha = (TextView) convertView.findViewById(R.id.tv_alpha);
        String alpha = alpha(position);
        tvAlpha.setText(alpha);
        // The letter heading shows on the first city row and wherever the letter differs from the
        // row above, e.g. B after an A row.
        tvAlpha.setVisibility(position == SECTIONS || !alpha.equals(alpha(position - 1)) ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.id.tv_city_name)).setText(city.getName());
        // A new listener at each bind, so a recycled row reports the city it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCity(city.getName());
            }
        });
        return convertView;
    }

    /** The section's cities as buttons, three a row; no location yet shows a hint that picks nothing. */
    private void fillButtons(LinearLayout layout, List<String> names) {
        // The buttons are rebuilt at each bind, since the convertView may still hold another
        // section's buttons.
        layout.removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < names.size(); i++) {
            // A new row every three names: 7 names fill rows of 3, 3 and 1.
            if (i % PER_ROW == 0) {
                row = new LinearLayout(context);
                layout.addView(row);
            }
            final String name = names.get(i);
            TextView button = (TextView) LayoutInflater.from(context).inflate(R.layout.city_item_button, row, false);
            // TextUtils.isEmpty is true for null as well as "", so a location that was never set
            // also shows the hint.
            if (TextUtils.isEmpty(name)) {
                button.setText(R.string.city_no_location);
            } else {
                button.setText(name);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCity(name);
                    }
                });
            }
            row.addView(button);
        }
        // Keeps a short last row's buttons as wide as the others.
        int missing = names.size() % PER_ROW == 0 ? 0 : PER_ROW - names.size() % PER_ROW;
        // e.g. 7 names: 7 % 3 = 1, so 2 spacers of weight 1 fill the last row.
        for (int i = 0; i < missing; i++) {
            row.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        }
    }
}
