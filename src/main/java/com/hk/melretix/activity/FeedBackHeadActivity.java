/*
 * Shows the signed-in user's feedback thread as a two-sided chat list and lets the user send new
 * feedback. On create it shows a single welcome entry, then queries the server with method
 * myguestbook. anialysisData rebuilds feedbackDataList from the reply, with each feedback followed
 * by its replies, and MyAdapter draws that list. A successful submit clears the input and queries
 * again. After a non-empty thread loads, it reports the feedback id that owns the last reply.
 * Every request sends the same base parameters and is tagged with the activity, so onDestroy can
 * cancel them all together.
 */
package com.hk.melretix.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.bean.Feedbackdata;
import com.hk.melretix.net.ApiUtil;
import com.hk.melretix.net.Urls;
import com.hk.melretix.sds.HkUserSession;
import com.hk.melretix.util.HLog;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Describe  反馈内容
 */


public class FeedBackHeadActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "FeedBackHeadActivity";
    private TextView feedback_content, feedback_time, send_btn;
    private LayoutInflater inflater;
    private ListView feedback_list;
    private Resources resources;
    private EditText edit_comment;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    private Handler handler;
    private MyAdapter myAdapter;
    /**
     * The only data source for MyAdapter. anialysisData clears and refills it as a whole and ends
     * every rebuild with notifyDataSetChanged.
     */
    ArrayList<Feedbackdata> feedbackDataList = new ArrayList<Feedbackdata>();

    /**
     * MyAdapter switches on these two values: TYPE_LEFT for the welcome entry and server replies,
     * TYPE_RIGHT for the user's own feedback.
     */
    private final int TYPE_LEFT = 1;
    private final int TYPE_RIGHT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; Android throws if a window
        // feature is requested after the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedbackhead);
        HkApplication.setStatus(this, true);
        resources = getResources();
        inflater = LayoutInflater.from(this);
        handler = new Handler();
        // initLayout must run before queryQuestion, because anialysisData calls
        // myAdapter.notifyDataSetChanged and myAdapter is created inside initLayout.
        initLayout();
        queryQuestion();

    }

    private void initLayout() {
        ImageView but_feedback_back = (ImageView) findViewById(R.id.button_back);
        feedback_list = (ListView) findViewById(R.id.feedback_list);
        edit_comment = (EditText) findViewById(R.id.edit_comment);
        send_btn = (TextView) findViewById(R.id.send_btn);

        myAdapter = new MyAdapter();
        feedback_list.setAdapter(myAdapter);


        but_feedback_back.setOnClickListener(this);
        send_btn.setOnClickListener(this);
        // Passing null fills the list with the welcome entry right away, so the screen is not
        // blank while the query is in flight or when there is no session.
        anialysisData(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                this.finish();
                break;
            case R.id.send_btn:
                submitQuestion();
                break;
        }
    }

    /**
     * On each ACTION_DOWN the soft keyboard is hidden when focus is in an EditText and the touch
     * lands outside it. The event is always passed on to super, so normal touch handling still
     * happens.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Compares the touch point with the focused EditText's bounds in window coordinates; the
     * strict comparisons count a touch exactly on an edge as outside. Example: a field at (20,900)
     * sized 600x100 returns false for a touch at (300,950) and true for a touch at (300,500).
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            int[] areraLeft = new int[2];
            if (event.getX() > left && event.getX() < right && event.getY() > top
                    && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略，这个发生在视图刚绘制完，第一个焦点不在EditView上，和用户用轨迹球选择其他的焦点
        return false;
    }

    private void hideKeyboard(IBinder token) {
        // getWindowToken can return null for a view that is not attached, so the input method
        // manager is only called with a real token.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onDestroy() {
        // Every builder in this class calls tag(this), so this single cancelTag call drops all of
        // the activity's pending requests before it is destroyed.
        OkHttpUtils.getInstance().cancelTag(this);
        super.onDestroy();
    }

    /**
     * Loads the whole thread. Without a session it returns silently and the list keeps the welcome
     * entry added by initLayout.
     */
    private void queryQuestion() {
        if (HkUserSession.getSession() == null) {
            return;
        }
        GetBuilder getBuilder = OkHttpUtils.get(Urls.address);
        getBuilder.addParams("requestId", HkApplication.getInstance().getAppId());
        getBuilder.addParams("deviceId", HkApplication.getMAC());
        getBuilder.addParams("platType", "A");
        getBuilder.tag(this);
        // The token is sent with the request, but onBefore strips it from the copy of the URL it
        // logs.
        getBuilder.addParams("msgToken", HkUserSession.getSession().getHkToken());
        getBuilder.addParams("method", "myguestbook");


        getBuilder.build()
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        HLog.e(TAG, "userDevicePushInfo/", "request="
                                + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        HLog.e(TAG, "userDevicePushInfo/", "response=" + response);
                        // The list is refreshed only when ApiUtil.getJSON returns a non-null
                        // object; otherwise the current list stays as it is.
                        JSONObject result = ApiUtil.getJSON(FeedBackHeadActivity.this, response);
                        if (result != null) {
                            // optJSONArray returns null when the key is absent or is not an array,
                            // and anialysisData then shows only the welcome entry.
                            JSONArray listGuestBook = result.optJSONArray("listGuestBook");
                            anialysisData(listGuestBook);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On a network failure the user only sees a toast; the list keeps what it
                        // already shows.
                        HLog.toastShort(FeedBackHeadActivity.this, getString(R.string.network_failed));
                        if (e != null) {
                            HLog.e(TAG, "userDevicePushInfo/", "onError=" + e.toString());
                        }
                    }
                });
    }

    /**
     * 提交问题
     */
    private void submitQuestion() {
        // Without a session the tap does nothing, with no message, and the typed text stays in the
        // field.
        if (HkUserSession.getSession() == null) {
            return;
        }
        // The text is sent untrimmed. Whitespace-only input passes the isEmpty check, because only
        // a zero-length string is rejected.
        final String feed = edit_comment.getText().toString();
        if (TextUtils.isEmpty(feed)) {
            HLog.toastShort(this, resources.getString(R.string.enter_suggestion));
            return;
        }

        GetBuilder getBuilder = OkHttpUtils.get(Urls.address);
        getBuilder.addParams("requestId", HkApplication.getInstance().getAppId());
        getBuilder.addParams("deviceId", HkApplication.getMAC());
        getBuilder.addParams("platType", "A");
        getBuilder.tag(this);
        getBuilder.addParams("msgToken", HkUserSession.getSession().getHkToken());
        getBuilder.addParams("method", "guestbook");
        // The feedback text travels as a query parameter on this GET request, the same way as
        // every other parameter.
        getBuilder.addParams("content", feed);

        getBuilder.build()
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        HLog.e(TAG, "userDevicePushInfo/", "request="
                                + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        HLog.e(TAG, "userDevicePushInfo/", "response=" + response);
                        JSONObject result = ApiUtil.getJSON(FeedBackHeadActivity.this, response);

                        if (result != null) {


                            edit_comment.setText("");
                            // Turning focusable-in-touch-mode off and on again drops the focus, so
                            // the keyboard does not reopen straight after sending; a tap still
                            // focuses the field for the next message.
                            edit_comment.setFocusableInTouchMode(false);
                            edit_comment.setFocusableInTouchMode(true);
                            // The new entry is not added to the list locally; it appears only
                            // after this fresh query returns the server's copy of the thread.
                            queryQuestion();

                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        HLog.toastShort(FeedBackHeadActivity.this, getString(R.string.network_failed));
                        if (e != null) {
                            HLog.e(TAG, "userDevicePushInfo/", "onError=" + e.toString());
                        }
                    }
                });

    }


    /**
     * Sends one feedback id to the server with method getGuestBookNum. Failures are only logged
     * and never shown to the user.
     */
    private void uploadReadId(int id) {
        if (HkUserSession.getSession() == null) {
            return;
        }
        GetBuilder getBuilder = OkHttpUtils.get(Urls.address);
        getBuilder.addParams("requestId", HkApplication.getInstance().getAppId());
        getBuilder.addParams("deviceId", HkApplication.getMAC());
        getBuilder.addParams("platType", "A");
        getBuilder.tag(this);
        // The id is the parent feedback id that anialysisData copied onto the last reply row.
        getBuilder.addParams("id", String.valueOf(id));

        getBuilder.addParams("method", "getGuestBookNum");
        getBuilder.addParams("msgToken", HkUserSession.getSession().getHkToken());

        getBuilder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "uploadReadId/", "onBefore="
                        + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "uploadReadId/", "response=" + response);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        // A response that is not valid JSON throws JSONException here, which is
                        // caught and printed; nothing else happens.
                        JSONObject responseJSON = new JSONObject(response);
                        String error = responseJSON.optString("error");
                        JSONObject result = responseJSON.optJSONObject("result");
                        if (null != error && !TextUtils.isEmpty(error) && !error.equals("null")) {

                        } else {

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (e != null) {
                    HLog.e(TAG, "uploadReadId/", "onError=" + e.toString());
                }
            }
        });
    }

    /**
     * 反馈信息的解析
     * @param listGuestBook 反馈列表，为null或为空时只显示欢迎语
     */
    private void anialysisData(JSONArray listGuestBook) {
        // Null input resets the list to a single welcome entry dated with the current time.
        if (listGuestBook == null) {
            feedbackDataList.clear();

            Feedbackdata feedbackDataFirst = new Feedbackdata();
            feedbackDataFirst.setDate(format.format(Long.valueOf(System.currentTimeMillis())));
            feedbackDataFirst.setContent(getResources().getString(R.string.feedback_back_first));
            // The adapter draws TYPE_LEFT and TYPE_RIGHT; any other value leaves the recycled
            // row showing whatever it last displayed.
            feedbackDataFirst.setType(TYPE_LEFT);
            feedbackDataList.add(feedbackDataFirst);
            myAdapter.notifyDataSetChanged();
        } else {

            // An empty array falls through to the last branch, which does the same reset as the
            // null case.
            int length = listGuestBook.length();
            if (length > 0) {
                feedbackDataList.clear();
                for (int i = 0; i < length; i++) {
                    // Each element must be a JSON object: any other value fails this cast with
                    // ClassCastException, and a null element makes item.optInt throw
                    // NullPointerException.
                    JSONObject item = (JSONObject) listGuestBook.opt(i);
                    // optInt yields 0 when id is missing, so that feedback and its replies would
                    // all carry id 0.
                    int id = item.optInt("id");
                    Feedbackdata feedbackDataRight = new Feedbackdata();
                    feedbackDataRight.setId(id);
                    feedbackDataRight.setDate(item.optString("date"));
                    feedbackDataRight.setContent(item.optString("content"));
                    // The user's own feedback is TYPE_RIGHT; replies below are TYPE_LEFT, and
                    // each reply carries its parent feedback id.
                    feedbackDataRight.setType(TYPE_RIGHT);
                    feedbackDataList.add(feedbackDataRight);

                    // replies is optional; a missing or empty array just adds no rows after this
                    // feedback.
                    JSONArray replies = item.optJSONArray("replies");
                    if (replies != null) {
                        int replies_length = replies.length();
                        if (replies_length > 0) {

                            for (int j = 0; j < replies_length; j++) {
                                JSONObject itemitem = (JSONObject) replies.opt(j);
                                Feedbackdata feedbackData = new Feedbackdata();
                                feedbackData.setId(id);
                                feedbackData.setDate(itemitem.optString("date"));
                                feedbackData.setContent(itemitem.optString("reply"));
                                feedbackData.setType(TYPE_LEFT);
                                feedbackDataList.add(feedbackData);
                            }
                        }
                    }
                }
                // The welcome entry is put at index 0 only after the loop, and it takes the date
                // of the first server entry. Example: two feedbacks where the first has one reply
                // produce [welcome L, fb1 R, reply1 L, fb2 R].
                Feedbackdata feedbackDataFirst = new Feedbackdata();
                feedbackDataFirst.setId(0);
                feedbackDataFirst.setDate(feedbackDataList.get(0).getDate());
                feedbackDataFirst.setContent(getResources().getString(R.string.feedback_back_first));
                feedbackDataFirst.setType(TYPE_LEFT);
                feedbackDataList.add(0, feedbackDataFirst);
                myAdapter.notifyDataSetChanged();
                // Scrolling waits 50 ms so the ListView has taken in the new data before
                // setSelection moves it to the last row.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (FeedBackHeadActivity.this.feedbackDataList.size() > 1)
                            feedback_list.setSelection(feedbackDataList.size() - 1);
                    }
                }, 50);

                // 上报最后一条回复所属反馈的id
                for (int i = feedbackDataList.size() - 1; i > 0; i--) {
                    Feedbackdata feedbackdata = feedbackDataList.get(i);
                    if (feedbackdata.getType() == TYPE_LEFT) {
                        HLog.e(TAG, "anialysisData", "feedbackdata.getId=" + feedbackdata.getId());
                        uploadReadId(feedbackdata.getId());
                        // Returning here ends the scan after the first match, so at most one read
                        // report is sent per refresh; the welcome entry at index 0 is not scanned.
                        return;
                    }
                }
            } else {
                // The server returned an empty thread, so the list is rebuilt as the lone welcome
                // entry dated now, the same as the null case.
                feedbackDataList.clear();

                Feedbackdata feedbackDataFirst = new Feedbackdata();
                feedbackDataFirst.setDate(format.format(Long.valueOf(System.currentTimeMillis())));
                feedbackDataFirst.setContent(getResources().getString(R.string.feedback_back_first));
                feedbackDataFirst.setType(TYPE_LEFT);
                feedbackDataList.add(feedbackDataFirst);
                myAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 反馈适配器
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows feedbackDataList directly, so the list must be changed only
            // together with notifyDataSetChanged.
            return feedbackDataList.size();
        }

        @Override
        public Object getItem(int i) {
            return feedbackDataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position is used as the id, so ids shift whenever anialysisData rebuilds the
            // list.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A row is inflated only when there is no view to recycle; the ViewHolder stored in
            // the tag saves the findViewById lookups on later reuse.
            if (view == null) {
                view = inflater.inflate(R.layout.feedback_item, null);
                viewHolder = new ViewHolder();

                viewHolder.feedback_content = (TextView) view.findViewById(R.id.feedback_content);
                viewHolder.feedback_time = (TextView) view.findViewById(R.id.feedback_time);
                viewHolder.feedback_time_right = (TextView) view.findViewById(R.id.feedback_time_right);
                viewHolder.feedback_content_right = (TextView) view.findViewById(R.id.feedback_content_right);
                viewHolder.feedback_left = (RelativeLayout) view.findViewById(R.id.feedback_left);
                viewHolder.feedback_right = (RelativeLayout) view.findViewById(R.id.feedback_right);

                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            Feedbackdata item = (Feedbackdata) getItem(i);
            int type = item.getType();
            // Content is trimmed only when it is non-empty; an empty content clears the recycled
            // TextView.
            String content = item.getContent();
            // Both branches set the visibility of both containers, because a recycled row may last
            // have shown the other side.
            switch (type) {
                case TYPE_LEFT:
                    viewHolder.feedback_right.setVisibility(View.GONE);
                    viewHolder.feedback_left.setVisibility(View.VISIBLE);
                    viewHolder.feedback_time.setText(item.getDate());
                    if (!TextUtils.isEmpty(content)) {
                        viewHolder.feedback_content.setText(content.trim());
                    } else {
                        viewHolder.feedback_content.setText("");
                    }
                    // Index 0 is the welcome entry in every list anialysisData builds, so its time
                    // is hidden. The else branch shows the time again on recycled rows that were
                    // once at index 0.
                    if (i == 0) {
                        viewHolder.feedback_time.setVisibility(View.GONE);
                    } else {
                        viewHolder.feedback_time.setVisibility(View.VISIBLE);
                    }
                    break;
                case TYPE_RIGHT:
                    // Right-side rows never change the visibility of feedback_time_right; they
                    // only set its text.
                    viewHolder.feedback_right.setVisibility(View.VISIBLE);
                    viewHolder.feedback_left.setVisibility(View.GONE);
                    viewHolder.feedback_time_right.setText(item.getDate());
                    if (!TextUtils.isEmpty(content)) {
                        viewHolder.feedback_content_right.setText(content.trim());
                    } else {
                        viewHolder.feedback_content_right.setText("");
                    }
                    break;
            }

            return view;
        }

        /**
         * Holds the views of both the left and right halves of one row layout, because each row
         * switches between the two sides.
         */
        class ViewHolder {
            TextView feedback_content, feedback_time;
            TextView feedback_time_right, feedback_content_right;
            RelativeLayout feedback_left, feedback_right;
        }
    }
}
