/*
 * Shows a paged list of desk status records fetched from the server, and lets the user delete one
 * record by long press or all records at once. listDeskRecord fills statusList page by page;
 * onCreate, pull-to-refresh (which first resets to page 1) and load-more all call it. After the
 * first applied response the adapter holds the same list object, so the delete callbacks only edit
 * statusList and notify the adapter. All three requests send the same identity parameters plus a
 * method name to Urls.address, and the isLoading flag keeps list fetches from overlapping.
 */
package com.hk.melretix.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.adapter.StatusDetailListAdapter;
import com.hk.melretix.bean.DeskStatus;
import com.hk.melretix.dialog.DelectRecordDialog;
import com.hk.melretix.dialog.LoadingDialog;
import com.hk.melretix.net.ApiUtil;
import com.hk.melretix.net.Urls;
import com.hk.melretix.sds.HkUserSession;
import com.hk.melretix.util.HLog;
import com.hk.melretix.view.RefreshListView;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * == 状态记录页面 ==
 */
public class StatusDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "StatusDetailActivity";
    private ListView detail_lv; // 数据列表
    private RefreshListView status_refresh_lv; // 最外层RefreshListView

    private StatusDetailListAdapter statusDetailListAdapter; // 健康状态详情列表adapter

    /**
     * Owned by the activity but handed to the adapter by reference once a listing response is
     * applied, so later removals and clears here show on screen as soon as notifyDataSetChanged is
     * called.
     */
    private ArrayList<DeskStatus> statusList = new ArrayList<>(); // 健康状态详情列表数据
    /**
     * Next page to request, 1-based; reset to 1 by pull-to-refresh and advanced by one after each
     * response that carries a result array.
     */
    private int queryPage = 1;
    /**
     * True while a list request is in flight; set before sending and cleared in onAfter, so
     * refresh or load-more requests made during a fetch are ignored.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_detail);
        HkApplication.setStatus(this, true);

        ImageView button_back = (ImageView) findViewById(R.id.button_back); // 返回
        button_back.setOnClickListener(this);
        TextView btn_clear = (TextView) findViewById(R.id.btn_clear); // 清空
        btn_clear.setOnClickListener(this);
        status_refresh_lv = (RefreshListView) findViewById(R.id.status_refresh_lv);
        detail_lv = (ListView) findViewById(R.id.detail_lv); // 记录列表
        statusDetailListAdapter = new StatusDetailListAdapter(this);
        detail_lv.setAdapter(statusDetailListAdapter);
        detail_lv.setOnItemLongClickListener(mOnItemLongClickListener);

        // First page request; queryPage is still 1, so the response replaces the empty list.
        listDeskRecord(); // 查询全部记录
        initRefreshLV();
    }

    /**
     * 初始化数据刷新列表
     */
    private void initRefreshLV() {
        // 刷新
        status_refresh_lv.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting before the call makes the response clear statusList instead of
                // appending, so the list is rebuilt from page 1.
                queryPage = 1;
                listDeskRecord();
            }
        });
        // 加载
        status_refresh_lv.setColorSchemeColors(ContextCompat.getColor(this, R.color.blue_text));
        status_refresh_lv.setOnLoadListener(new RefreshListView.OnLoadListener() {
            @Override
            public void onLoad() {
                // Keeps queryPage as the last response left it, so this fetches the next page and
                // appends it.
                listDeskRecord();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.btn_clear:
                // The confirm dialog is offered only when rows are listed; its listener ignores
                // the position it receives and clears everything.
                if (statusList.size() > 0) {
                    DelectRecordDialog delectRecordDialog = new DelectRecordDialog(this, "您确定清空全部记录吗？",
                            1, new DelectRecordDialog.DelectStatusListener() {
                        @Override
                        public void delect(int position) {
                            delectAllRecord();
                        }
                    });
                    delectRecordDialog.show();
                } else {
                    HLog.toastShort(this, "当前没有记录");
                }
                break;
        }
    }

    /**
     * 长按显示删除一条记录提示框
     */
    AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            DelectRecordDialog delectRecordDialog = new DelectRecordDialog(StatusDetailActivity.this, "",
                    position, new DelectRecordDialog.DelectStatusListener() {
                @Override
                public void delect(int position) {
                    // Looks up the record by the position the dialog hands back; delectDeskRecord
                    // reads the same index again to keep the object it later removes.
                    DeskStatus status = statusList.get(position);
                    delectDeskRecord(String.valueOf(status.id), position);
                }
            });
            delectRecordDialog.show();
            return false;
        }
    };

    // ======================================== 接口 ========================================

    /**
     * 查询全部记录
     */
    private void listDeskRecord() {
        // Drops the call while a fetch is running; without it a refresh and a load-more could both
        // send the same queryPage and add one page twice.
        if (isLoading) return;
        // Without a session there is no token to send, so nothing is requested and isLoading stays
        // false.
        if (HkUserSession.getSession() == null) return;
        isLoading = true;

        GetBuilder builder = OkHttpUtils.get(Urls.address);
        builder.addParams("requestId", HkApplication.getInstance().getAppId());
        builder.addParams("deviceId", HkApplication.getMAC());
        builder.addParams("platType", "A");
        builder.tag(StatusDetailActivity.this);

        builder.addParams("msgToken", HkUserSession.getSession().getHkToken());
        builder.addParams("method", "listDeskRecord");
        // page and pageSize select a window of 20 records; that 20 must match the noMore check in
        // onResponse.
        builder.addParams("page", "" + queryPage);
        builder.addParams("pageSize", "20");
        builder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "listDeskRecord/", "request=" + request.url());
            }

            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                // Clears the guard and stops both indicators once the request finishes, so the
                // next refresh or load can start.
                isLoading = false;
                status_refresh_lv.setRefreshing(false);
                status_refresh_lv.setLoading(false);
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "listDeskRecord/", "response=" + response);

                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject responseJSON = new JSONObject(response);
                        String error = responseJSON.optString("error");
                        JSONArray result = responseJSON.optJSONArray("result");

                        // A server message is shown as a toast unless it is empty or the text
                        // "null"; the list and queryPage stay as they were.
                        if (!TextUtils.isEmpty(error) && !error.equals("null")) {
                            HLog.toastShort(StatusDetailActivity.this, error);
                            return;
                        }

                        // Without a result array the page is not consumed: queryPage is not
                        // advanced and the adapter is not refreshed.
                        if (result == null) return;

                        // The first page replaces the data and later pages append; clearing waits
                        // until the response has parsed this far, so a failed refresh keeps the
                        // old rows.
                        if (queryPage == 1) statusList.clear();

                        // With 35 records on the server, page 1 brings 20 rows and queryPage
                        // becomes 2; page 2 brings 15, fewer than 20, so noMore is called and the
                        // list holds 35.
                        queryPage++;
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject optJSON = result.optJSONObject(i);
                            DeskStatus status = new DeskStatus();
                            status.id = optJSON.optInt("id");
                            status.createDate = optJSON.optString("createDate");
                            status.info = optJSON.optString("info");
                            status.method = optJSON.optString("method");
                            statusList.add(status);
                        }

                        // 返回数量不足一页时，标记没有更多数据
                        if (result.length() < 20)
                            status_refresh_lv.noMore();
                    } catch (JSONException e) {
                        // A parse error is only logged; rows parsed before it stay in statusList
                        // and are still shown below.
                        e.printStackTrace();
                    }
                    HLog.e(TAG, "listDeskRecord", "statusList=" + statusList.size());
                    // Gives the adapter the same list object, which is why the delete callbacks
                    // can update the screen with notifyDataSetChanged alone.
                    statusDetailListAdapter.setList(statusList);
                    statusDetailListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                HLog.toastShort(StatusDetailActivity.this, getString(R.string.network_failed));
                if (e != null) HLog.e(TAG, "listDeskRecord/", "onError=" + e.toString());
            }
        });
    }

    /**
     * 关闭指定记录
     */
    private void delectDeskRecord(String id, final int position) {
        if (HkUserSession.getSession() == null) return;
        // position must still be a valid index into statusList, since get throws otherwise.
        final DeskStatus status = statusList.get(position);

        final LoadingDialog loadingDialog = new LoadingDialog(this,
                getString(R.string.loading));
        // Skips showing the dialog when the activity is already finishing; both callbacks check
        // isShowing before cancelling it.
        if (!isFinishing())
            loadingDialog.show();

        GetBuilder builder = OkHttpUtils.get(Urls.address);
        builder.addParams("requestId", HkApplication.getInstance().getAppId());
        builder.addParams("deviceId", HkApplication.getMAC());
        builder.addParams("platType", "A");
        builder.tag(StatusDetailActivity.this);

        builder.addParams("msgToken", HkUserSession.getSession().getHkToken());
        builder.addParams("method", "closeHealthBeanDeskRecord");
        // The server-side record id, taken from DeskStatus.id by the long-press listener.
        builder.addParams("id", id);
        builder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "delectDeskRecord/", "response=" + response);
                // The dialog is dismissed before the response is checked, so it closes on success
                // and on failure alike.
                if (loadingDialog.isShowing()) loadingDialog.cancel();
                // ApiUtil.getJSON decides whether the call succeeded; only a non-null object
                // changes the list.
                JSONObject result = ApiUtil.getJSON(StatusDetailActivity.this, response);
                if (result != null) {
                    // The record picked at the long press is removed itself; after a reload it
                    // is no longer in the list and nothing is removed.
                    statusList.remove(status);
                    statusDetailListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (loadingDialog.isShowing()) loadingDialog.cancel();
                HLog.toastShort(StatusDetailActivity.this, getString(R.string.network_failed));
                if (e != null) HLog.e(TAG, "delectDeskRecord/", "onError=" + e.toString());
            }
        });
    }

    /**
     * 关闭所有记录
     */
    private void delectAllRecord() {
        // As in the other calls, without a session nothing is sent and no loading dialog appears.
        if (HkUserSession.getSession() == null) return;

        final LoadingDialog loadingDialog = new LoadingDialog(this,
                getString(R.string.loading));
        if (!isFinishing())
            loadingDialog.show();

        GetBuilder builder = OkHttpUtils.get(Urls.address);
        builder.addParams("requestId", HkApplication.getInstance().getAppId());
        builder.addParams("deviceId", HkApplication.getMAC());
        builder.addParams("platType", "A");
        builder.tag(StatusDetailActivity.this);

        builder.addParams("msgToken", HkUserSession.getSession().getHkToken());
        // Unlike the single delete, no record id is sent.
        builder.addParams("method", "closeAllRecordByMethod");
        builder.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                HLog.e(TAG, "delectAllRecord/", "request=" + request.url());
            }

            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "delectAllRecord/", "response=" + response);
                if (loadingDialog.isShowing()) loadingDialog.cancel();
                JSONObject result = ApiUtil.getJSON(StatusDetailActivity.this, response);
                if (result != null) {
                    // The list is emptied locally on success without refetching; the adapter shows
                    // the empty list because it shares this object.
                    statusList.clear();
                    statusDetailListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (loadingDialog.isShowing()) loadingDialog.cancel();
                HLog.toastShort(StatusDetailActivity.this, getString(R.string.network_failed));
                if (e != null) HLog.e(TAG, "delectAllRecord/", "onError=" + e.toString());
            }
        });
    }

}
