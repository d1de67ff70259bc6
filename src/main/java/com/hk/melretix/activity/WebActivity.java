/*
 * Reads redirect_uri from the starting url's query once, then checks every navigation the page
 * makes against it. A next URL that starts with that redirect and carries a non-empty code ends
 * the screen with the code. Any other navigation loads normally. Without a url nothing is loaded,
 * and without redirect_uri no navigation is caught.
 */
package com.hk.melretix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.hk.melretix.HkApplication;
import com.hk.melretix.R;

/**
 * 网页：显示 "url"，标题为 "title"。授权页（带 redirect_uri）跳到回调地址并带上 code 时，
 * 以 RESULT_OK 返回该 code（extra "code"）。
 */
public class WebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        HkApplication.setStatus(this, true);

        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.web_title)).setText(title);
        }
        // Example: if url carries redirect_uri R, a later navigation to R?code=ab returns "ab".
        final String redirect = TextUtils.isEmpty(url) ? null : Uri.parse(url).getQueryParameter("redirect_uri");

        WebView web_view = (WebView) findViewById(R.id.web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String next) {
                String code = Uri.parse(next).getQueryParameter("code");
                // redirect must be non-empty, and the match is a plain prefix test of the raw URL
                // string.
                if (!TextUtils.isEmpty(redirect) && next.startsWith(redirect) && !TextUtils.isEmpty(code)) {
                    setResult(RESULT_OK, new Intent().putExtra("code", code));
                    finish();
                    return true;
                }
                // false lets the WebView load the URL itself.
                return false;
            }
        });
        if (!TextUtils.isEmpty(url)) {
            web_view.loadUrl(url);
        }
    }
}
