/*
 * Shows the signed-in user's health bean records in a list and lets the user delete one record
 * with a long press or all of them with the clear button. Each action is a GET request to the same
 * server address with the same common parameters, and each is skipped when there is no user
 * session. The list is fetched once in onCreate, and the parsed list replaces mItemList and goes
 * to the adapter. Deletes do not re-fetch: on a non-null parsed reply they change mItemList in
 * place and only notify the adapter. Every request shows a loading dialog while pending and closes
 * it on both reply and error.
 */
package com.hk.melretix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.adapter.HealthBeanListAdapter;
import com.hk.melretix.bean.HealthBean;
import com.hk.melretix.dialog.DelectRecordDialog;
import com.hk.melretix.dialog.LoadingDialog;
import com.hk.melretix.net.ApiUtil;
import com.hk.melretix.net.Urls;
import com.hk.melretix.sds.HkUserSession;
import com.hk.melretix.util.HLog;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * 健康豆
 */

public class HealthBeanActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "HealthBeanActivity";
    private HealthBeanListAdapter healthBeanListAdapter;
    private ListView detail_lv;
    /**
     * Starts empty, so the clear button reports "no records" until a fetch succeeds; a successful
     * fetch replaces the whole object, and list indices are the positions the long-press dialog
     * hands back.
     */
    private ArrayList<HealthBean> mItemList = new ArrayList<>();
    /**
     * Opens a confirm dialog carrying the pressed position; returning false reports the long press
     * as not consumed.
     */
    AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The dialog gets an empty message and passes the position back into delect once the
            // user confirms.
            DelectRecordDialog delectRecordDialog = new DelectRecordDialog(HealthBeanActivity.this, "", position, new DelectRecordDialog.DelectStatusListener() {
                @Override
                public void delect(int position) {
                    // The position indexes mItemList as it stands at confirm time, and the
                    // record's numeric id is sent to the server as a string.
                    HealthBean healthBean = mItemList.get(position);
                    delectHealthBeanRecord(String.valueOf(healthBean.id), position);
                }
            });
            delectRecordDialog.show();
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_bean);
        HkApplication.setStatus(this, true);
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);
        TextView btn_clear = (TextView) findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(this);
        detail_lv = (ListView) findViewById(R.id.detail_lv);
        healthBeanListAdapter = new HealthBeanListAdapter(this);
        detail_lv.setAdapter(healthBeanListAdapter);
        // The adapter is attached before the fetch starts, so the reply in
        // listHealthBeanDeskRecord always has an adapter to update.
        detail_lv.setOnItemLongClickListener(mOnItemLongClickListener);
        listHealthBeanDeskRecord();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.btn_clear:
                // An empty list never reaches the server; the user only gets a toast.
                if (mItemList.size() > 0) {
                    // The position argument 1 is not used by this callback, which always clears
                    // everything.
                    DelectRecordDialog delectRecordDialog = new DelectRecordDialog(this, "您确定清空全部记录吗？", 1, new DelectRecordDialog.DelectStatusListener() {
                        @Override
                        public void delect(int position) {
                            delectAllHealthBeanRecord();
                        }
                    });
                    delectRecordDialog.show();
                } else {
                    HLog.toastShort(this, "当前没有记录");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the record list and hands it to the adapter; it does nothing without a session.
     */
    private void listHealthBeanDeskRecord() {
        if (HkUserSession.getSession() != null) {
            // The dialog is shown only while the activity is not finishing, and the callbacks
            // cancel it only if it is showing, so both cases end cleanly.
            final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.loading));
            if (!isFinishing()) {
                loadingDialog.show();
            }
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            builder.addParams("requestId", HkApplication.getInstance().getAppId());
            builder.addParams("deviceId", HkApplication.getMAC());
            builder.addParams("platType", "A");
            // Tags the request with this activity, grouping it by tag in the OkHttpUtils request
            // queue.
            builder.tag(this);
            builder.addParams("msgToken", HkUserSession.getSession().getHkToken());
            builder.addParams("method", "listHealthBeanDeskRecord");
            // One page of up to 1000 records is requested, so records beyond the first 1000 are
            // not listed.
            builder.addParams("page", "1");
            builder.addParams("pageSize", "1000");
            builder.build().execute(new StringCallback() {
                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    // The logged URL is rebuilt without the msgToken query parameter, so the
                    // session token stays out of the log.
                    HLog.e(TAG, "listHealthBeanDeskRecord/", "request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "listHealthBeanDeskRecord/", "response=" + response);
                    if (loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }

                    // A null parse result leaves the current list and adapter untouched.
                    JSONObject result = ApiUtil.getJSON(HealthBeanActivity.this, response);
                    if (result != null) {
                        // The parsed list replaces mItemList, so later deletes act on the same
                        // object the adapter was given.
                        mItemList = ApiUtil.listHealthBeanRecord(result);
                        HLog.e(TAG, "listHealthBeanDeskRecord", "size=" + mItemList.size());
                        healthBeanListAdapter.setList(mItemList);
                        healthBeanListAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                    // Any network failure only shows a toast; the list keeps whatever it held
                    // before.
                    HLog.toastShort(HealthBeanActivity.this, getString(R.string.network_failed));
                    if (e != null) {
                        HLog.e(TAG, "listHealthBeanDeskRecord/", "onError=" + e.toString());
                    }
                }
            });
        }
    }

    /**
     * Asks the server to close one record by id, then removes the list entry at position; no
     * request is sent without a session.
     */
    private void delectHealthBeanRecord(String id, final int position) {
        if (HkUserSession.getSession() != null) {
            final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.loading));
            if (!isFinishing()) {
                loadingDialog.show();
            }
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            builder.addParams("requestId", HkApplication.getInstance().getAppId());
            builder.addParams("deviceId", HkApplication.getMAC());
            builder.addParams("platType", "A");
            builder.tag(this);
            builder.addParams("msgToken", HkUserSession.getSession().getHkToken());
            builder.addParams("method", "closeHealthBeanDeskRecord");
            builder.addParams("id", id);
            builder.build().execute(new StringCallback() {
                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    HLog.e(TAG, "delectHealthBeanRecord/", "request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "delectHealthBeanRecord/", "response=" + response);
                    if (loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                    JSONObject result = ApiUtil.getJSON(HealthBeanActivity.this, response);
                    if (result != null) {
                        // The removal uses the index captured when the dialog was confirmed, and
                        // the list is not re-fetched afterwards.
                        mItemList.remove(position);
                        healthBeanListAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                    HLog.toastShort(HealthBeanActivity.this, getString(R.string.network_failed));
                    if (e != null) {
                        HLog.e(TAG, "delectHealthBeanRecord/", "onError=" + e.toString());
                    }
                }
            });
        }
    }

    /**
     * Asks the server to close every record whose record method is the health bean label, then
     * empties the local list.
     */
    private void delectAllHealthBeanRecord() {
        if (HkUserSession.getSession() != null) {
            final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.loading));
            if (!isFinishing()) {
                loadingDialog.show();
            }
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            builder.addParams("requestId", HkApplication.getInstance().getAppId());
            builder.addParams("deviceId", HkApplication.getMAC());
            builder.addParams("platType", "A");
            builder.tag(this);
            builder.addParams("msgToken", HkUserSession.getSession().getHkToken());
            builder.addParams("method", "closeAllRecordByMethod");
            // This label selects which kind of record the server closes, so it must match the
            // record type shown here.
            builder.addParams("recordMethod", "健康豆");
            builder.build().execute(new StringCallback() {
                @Override
                public void onBefore(Request request, int id) {
                    super.onBefore(request, id);
                    HLog.e(TAG, "delectAllHealthBeanRecord/", "request=" + request.url().newBuilder().removeAllQueryParameters("msgToken").build());
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "delectAllHealthBeanRecord/", "response=" + response);
                    if (loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                    JSONObject result = ApiUtil.getJSON(HealthBeanActivity.this, response);
                    if (result != null) {
                        // The list is cleared in place rather than replaced, and the adapter is
                        // then notified.
                        mItemList.clear();
                        healthBeanListAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                    HLog.toastShort(HealthBeanActivity.this, getString(R.string.network_failed));
                    if (e != null) {
                        HLog.e(TAG, "delectAllHealthBeanRecord/", "onError=" + e.toString());
                    }
                }
            });
        }
    }
}
