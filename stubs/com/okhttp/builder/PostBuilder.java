/*
 * Replacement for okhttputils' POST builder (see com.okhttp.OkHttpUtils): a form, or a multipart
 * body when files are added.
 */
package com.okhttp.builder;

import com.okhttp.request.RequestCall;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostBuilder {

    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final MultipartBody.Builder files = new MultipartBody.Builder().setType(MultipartBody.FORM);
    private boolean hasFiles;
    private Object tag;

    public PostBuilder(String url) {
        this.url = url;
    }

    /** A null value is sent empty (as GetBuilder sends the bare name). */
    public PostBuilder addParams(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    public PostBuilder addFile(String name, String filename, File file) {
        // Every file is sent as application/octet-stream; okhttputils guesses the type from the
        // file name instead.
        files.addFormDataPart(name, filename, RequestBody.create(MediaType.get("application/octet-stream"), file));
        hasFiles = true;
        return this;
    }

    public PostBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public RequestCall build() {
        RequestBody body;
        if (hasFiles) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                files.addFormDataPart(param.getKey(), param.getValue());
            }
            body = files.build();
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.add(param.getKey(), param.getValue());
            }
            body = form.build();
        }
        // The id is always 0 here; okhttputils' builders let the caller set it.
        return new RequestCall(new Request.Builder().url(url).post(body).tag(tag).build(), 0);
    }
}
