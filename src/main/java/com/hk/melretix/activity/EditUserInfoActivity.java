/*
 * Lets the signed-in user view and change their profile: photo, nickname, gender, birthday, height
 * and city. initData fills the screen from the HkUserSession singleton. Every edit ends in
 * editUserInfo, whether it comes from a popup helper callback or from a child activity's result.
 * editUserInfo sends one key/value pair to the server, stores the returned user JSON and redraws
 * the screen. The photo takes a longer path: picker (request 100), system crop into a fixed file
 * (200), multipart upload, then editUserInfo with the returned URL. The city (300) and nickname
 * (400) each come back from their own child activity.
 */
package com.hk.melretix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.config.GVariable;
import com.hk.melretix.db.PreferenceUtil;
import com.hk.melretix.dialog.LoadingDialog;
import com.hk.melretix.help.PopBirthHelper;
import com.hk.melretix.help.PopHeightHelper;
import com.hk.melretix.help.PopSexHelper;
import com.hk.melretix.net.ApiUtil;
import com.hk.melretix.net.Urls;
import com.hk.melretix.sds.HkUserSession;
import com.hk.melretix.util.HLog;
import com.hk.valbevik.SelectCityActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.okhttp.OkHttpUtils;
import com.okhttp.builder.GetBuilder;
import com.okhttp.builder.PostBuilder;
import com.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑用户信息
 */
public class EditUserInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tag passed to every HLog call in this class.
     */
    private static final String TAG = "EditUserInfoActivity";

    /**
     * Built once in onCreate. Each helper reports the value the user picked through a listener
     * that forwards it to editUserInfo.
     */
    PopSexHelper popSexHelper;
    PopBirthHelper popBirthHelper;
    PopHeightHelper popHeightHelper;

    /**
     * Kept as fields because onClick passes them to the popup helpers' show as anchor views.
     */
    RelativeLayout layout_sex;
    RelativeLayout layout_birthday;
    RelativeLayout layout_height;
    RelativeLayout layout_direct;

    private ImageView user_photo;

    /**
     * Filled by initData from the session. text_nickname is also read when InputActivity is
     * launched, to pass the current nickname.
     */
    private TextView text_nickname;
    private TextView text_sex;
    private TextView text_birthday;
    private TextView text_height;
    private TextView text_direct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);
        HkApplication.setStatus(this, true);

        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(this);

        user_photo = (ImageView) findViewById(R.id.user_photo);

        text_nickname = (TextView) findViewById(R.id.text_nickname);
        text_sex = (TextView) findViewById(R.id.text_sex);
        text_birthday = (TextView) findViewById(R.id.text_birthday);
        text_height = (TextView) findViewById(R.id.text_height);
        text_direct = (TextView) findViewById(R.id.text_direct);

        RelativeLayout layout_user_photo = (RelativeLayout) findViewById(R.id.layout_user_photo);
        RelativeLayout layout_nickname = (RelativeLayout) findViewById(R.id.layout_nickname);
        layout_sex = (RelativeLayout) findViewById(R.id.layout_sex);
        layout_birthday = (RelativeLayout) findViewById(R.id.layout_birthday);
        layout_height = (RelativeLayout) findViewById(R.id.layout_height);
        layout_direct = (RelativeLayout) findViewById(R.id.layout_direct);

        layout_user_photo.setOnClickListener(this);
        layout_nickname.setOnClickListener(this);
        layout_sex.setOnClickListener(this);
        layout_birthday.setOnClickListener(this);
        layout_height.setOnClickListener(this);
        layout_direct.setOnClickListener(this);

        // The helpers are built here, before any click can arrive, because onClick calls show on
        // them directly.
        initPopBirthHelper();
        initPopHeightHelper();
        initPopSexHelper();

        // Shows the session's current values before the user can edit anything.
        initData();
    }

    /**
     * Reads every displayed field from the session. It runs at startup and again after each
     * successful editUserInfo, so the screen always mirrors the session rather than local input.
     * The photo loads only when userImg is non-empty; otherwise the ImageView keeps its layout
     * image.
     */
    private void initData() {

        text_sex.setText(HkUserSession.getSession().getGender());
        if (!TextUtils.isEmpty(HkUserSession.getSession().getUserImg()))
            ImageLoader.getInstance().displayImage(HkUserSession.getSession().getUserImg(), user_photo, HkApplication.options(R.mipmap.user_default_photo));
        text_nickname.setText(HkUserSession.getSession().getNickName());
        text_birthday.setText(HkUserSession.getSession().getBirthday());
        text_height.setText(HkUserSession.getSession().getHeight());
        text_direct.setText(HkUserSession.getSession().getCity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_user_photo:
                selectPhoto();
                break;
            case R.id.button_back:
                finish();
                break;
            case R.id.layout_nickname:
                // Type 2 and the current nickname go to InputActivity. The edited value returns
                // under request code 400 in the "nickName" extra, with a capital N, unlike the
                // "nickname" key sent here.
                Intent intent = new Intent(EditUserInfoActivity.this, InputActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("nickname", text_nickname.getText().toString());
                startActivityForResult(intent, 400);
                break;
            case R.id.layout_sex:
                // Dims the window to half opacity while the popup is open. Each helper's dismiss
                // listener sets it back to 1.0.
                popSexHelper.backgroundAlpha(this,0.5f);
                popSexHelper.show(layout_sex);
                break;
            case R.id.layout_birthday:
                popBirthHelper.backgroundAlpha(this,0.5f);
                popBirthHelper.show(layout_birthday);
                break;
            case R.id.layout_height:
                popHeightHelper.backgroundAlpha(this,0.5f);
                popHeightHelper.show(layout_height);
                break;
            case R.id.layout_direct:
                // Passes GVariable.location along. The chosen city comes back as request 300 in
                // the "city" extra.
                Intent intent2 = new Intent(this, SelectCityActivity.class);
                intent2.putExtra("location", GVariable.location);
                startActivityForResult(intent2, 300);
                break;
            default:
                break;
        }
    }

    // 选择照片
    private void selectPhoto() {
        // Opens the picker with camera access and photo selection enabled. The chosen paths come
        // back as request 100 in the "picker_result" string list, and only the first entry is
        // used.
        Intent intent = new Intent(this, PhotoPickerActivity.class);
        intent.putExtra("select_mode", 0);
        intent.putExtra("is_show_camera", true);
        intent.putExtra("is_show_number", false);
        intent.putExtra("is_select_photo", true);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Step one of the photo flow: turn the picked image into a square crop request.
        if (requestCode==100&&resultCode==Activity.RESULT_OK){
            ArrayList<String> sFiles = data.getStringArrayListExtra("picker_result");
            if (sFiles.size() > 0) {
                // The crop always writes to the same photo.jpg under GVariable.picturePath,
                // replacing the previous one. If createNewFile fails, the failure is only logged
                // and the crop still starts.
                File imgFile = new File(GVariable.picturePath + "photo.jpg");
                if (!imgFile.exists()) {
                    try {
                        imgFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                HLog.i(TAG, "onActivityResult", "sFiles.get(0)=" + sFiles.get(0));
                // The decode serves only to check that the file is a readable image and to read
                // its size. A null result shows the "invalid image" toast.
                Bitmap bitmap = BitmapFactory.decodeFile(sFiles.get(0));
                // Example: a 100x300 image has a shorter side of 100, below 150, so the output
                // becomes 100x100. A 400x200 image has a shorter side of 200, so the output stays
                // 150x150.
                int outputX = 150, outputY = 150;
                if (bitmap != null) {
                    // crop size is at most the shorter side of the image
                    if (outputX > (bitmap.getHeight() > bitmap.getWidth() ? bitmap.getWidth() : bitmap.getHeight())) {
                        if (bitmap.getHeight() > bitmap.getWidth()) {
                            outputX = outputY = bitmap.getWidth();
                        } else {
                            outputX = outputY = bitmap.getHeight();
                        }
                    }
                    // Asks the system crop activity for a 1:1 crop written to imgFile through the
                    // "output" extra. Its result arrives as request 200.
                    Intent intent1 = new Intent("com.android.camera.action.CROP");
                    intent1.setDataAndType(Uri.fromFile(new File(sFiles.get(0))), "image/*");
                    intent1.putExtra("crop", "true");
                    intent1.putExtra("aspectX", 1);
                    intent1.putExtra("aspectY", 1);
                    intent1.putExtra("outputX", outputX);
                    intent1.putExtra("outputY", outputY);
                    intent1.putExtra("output", Uri.fromFile(imgFile));
                    startActivityForResult(intent1, 200);
                } else {
                    HLog.toastShort(this, "无效图片");
                }
            } else {
                HLog.toastShort(this, "无效图片");
                HLog.i(TAG, "onActivityResult", "sFiles.size()==0");
            }
        }else if (requestCode==200&&resultCode==Activity.RESULT_OK){
            HLog.i(TAG, "onActivityResult", "bitmap=requestCode == 200");
            Bitmap bitmap = BitmapFactory.decodeFile(GVariable.picturePath
                    + "photo.jpg");
            HLog.i(TAG, "onActivityResult", "bitmap=" + bitmap);
            if (bitmap != null){
                uploadPhoto();
            }
        }else if (requestCode==300&&resultCode==Activity.RESULT_OK){
            // The city string is sent unchanged as the "city" field.
            if (data != null) {
                String city = data.getStringExtra("city");
                editUserInfo("city",city);
            }
        }else if (requestCode==400&&resultCode==Activity.RESULT_OK){
            if (data != null) {
                // The nickname is sent as the "nickName" field.
                String nickName = data.getStringExtra("nickName");
                editUserInfo("nickName",nickName);
            }
        }
    }

    /**
     * The birthday string from the OK button is sent as-is as the "birthday" field. The dismiss
     * listener undoes the dimming applied in onClick.
     */
    private void initPopBirthHelper() {
        popBirthHelper = new PopBirthHelper(this);
        popBirthHelper.setOnClickOkListener(new PopBirthHelper.OnClickOkListener() {
            @Override
            public void onClickOk(String birthday) {
                editUserInfo("birthday",birthday);
            }
        });
        popBirthHelper.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popBirthHelper.backgroundAlpha(EditUserInfoActivity.this,1.0f);
            }
        });
    }

    /**
     * Same pattern as the birthday helper: the picked height is sent as the "height" field and
     * dismissing restores full opacity.
     */
    private void initPopHeightHelper(){
        popHeightHelper = new PopHeightHelper(this);
        popHeightHelper.setOnHeightListener(new PopHeightHelper.OnHeightListener() {
            @Override
            public void onHeight(String height) {
                editUserInfo("height",height);
            }
        });
        popHeightHelper.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popHeightHelper.backgroundAlpha(EditUserInfoActivity.this,1.0f);
            }
        });
    }

    /**
     * Same setup as the birthday and height helpers, for gender.
     */
    private void initPopSexHelper(){
        popSexHelper = new PopSexHelper(this);
        // This listener receives the chosen gender and sends it as the
        // "gender" field.
        popSexHelper.setOnSexListener(new PopSexHelper.OnSexListener() {
            @Override
            public void onSex(String gender) {
                editUserInfo("gender",gender);
            }
        });
        popSexHelper.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popSexHelper.backgroundAlpha(EditUserInfoActivity.this,1.0f);
            }
        });
    }

    // 上传图片
    private void uploadPhoto() {
        // The request needs the session's token, so without a session the upload is silently
        // skipped.
        if (HkUserSession.getSession() == null) {
            return;
        }
        // The dialog is shown only while the activity is not finishing. Both callbacks cancel it
        // only if it is showing.
        final LoadingDialog loadingDialog = new LoadingDialog(this,
                getString(R.string.uploading));
        if (!isFinishing()) {
            loadingDialog.show();
        }

        // These identifying params (requestId, deviceId, platType "A", msgToken) and tag(this)
        // match those in editUserInfo.
        PostBuilder builder = OkHttpUtils.post(Urls.upload);
        builder.addParams("requestId", HkApplication.getInstance().getAppId());
        builder.addParams("deviceId", HkApplication.getMAC());
        builder.addParams("platType", "A");
        builder.tag(this);
        builder.addParams("msgToken", HkUserSession.getSession().getHkToken());
        // Uploads the cropped file under the form field "uploadFile" as photo.jpg. The zoom, mark,
        // count and JSON flags go as plain string params.
        builder.addFile("uploadFile", "photo.jpg",
                new File(GVariable.picturePath + "photo.jpg"));
        builder.addParams("zoomWidth", "320");
        builder.addParams("zoomHeight", "320");
        builder.addParams("mark", "false");
        builder.addParams("uploadNum", "1");
        builder.addParams("isJson", "true");

        builder.build().execute(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "uploadPhoto/", "response=" + response);
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                // An empty body, unparseable JSON and a missing URL all lead to the same
                // network_failed toast.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing "absoluteFileUrl" makes optString return an empty string; the
                        // upload is then reported as failed and the saved photo is kept. The photo
                        // only shows on screen after editUserInfo succeeds and initData reloads it
                        // from the session.
                        String absoluteFileUrl = jsonObject.optString("absoluteFileUrl");
                        if (TextUtils.isEmpty(absoluteFileUrl)) {
                            HLog.toastShort(EditUserInfoActivity.this, getString(R.string.network_failed));
                            return;
                        }
                        // The upload only stores the file. The profile changes when a second
                        // request saves the returned URL as "userImg".
                        editUserInfo("userImg",absoluteFileUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        HLog.toastShort(EditUserInfoActivity.this, getString(R.string.network_failed));
                    }
                } else {
                    HLog.toastShort(EditUserInfoActivity.this, getString(R.string.network_failed));
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                HLog.toastShort(EditUserInfoActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "uploadPhoto/", "e=" + e.toString());
                }
            }
        });
    }
    /**
     * Sends one profile field per call as a GET query parameter named by key, with method
     * "editUserInfo". Callers pass the server field names: gender, birthday, height, city,
     * nickName and userImg.
     */
    private void editUserInfo(final String key , final String value) {
        if (HkUserSession.getSession() == null) {
            return;
        }
        final LoadingDialog loadingDialog = new LoadingDialog(this,getString(R.string.uploading));
        if (!isFinishing()) {
            loadingDialog.show();
        }
        // Carries the same identifying params as the upload request.
        GetBuilder get = OkHttpUtils.get(Urls.address);
        get.addParams("requestId", HkApplication.getInstance().getAppId());
        get.addParams("deviceId", HkApplication.getMAC());
        get.addParams("platType", "A");
        get.tag(this);
        get.addParams("msgToken", HkUserSession.getSession().getHkToken());
        get.addParams("method", "editUserInfo");
        get.addParams(key, value);
        get.build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }
            @Override
            public void onResponse(String response, int id) {
                HLog.e(TAG, "editUserInfo/", "response=" + response);
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }

                // ApiUtil.getJSON decides whether the response counts as a success. On null, this
                // callback does nothing further.
                JSONObject jsonObject = ApiUtil.getJSON(EditUserInfoActivity.this, response);
                if (jsonObject != null) {
                    // The user JSON goes to ApiUtil.parserUserInfo and is saved as text under
                    // "user_info" in preferences. initData then rereads the session so the screen
                    // shows the result.
                    ApiUtil.parserUserInfo(jsonObject, null);
                    PreferenceUtil.setString(EditUserInfoActivity.this, "user_info", jsonObject.toString());
                    HLog.toastShort(EditUserInfoActivity.this, "修改成功");
                    initData();
                }
            }
            @Override
            public void onError(Call call, Exception e, int id) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                HLog.toastShort(EditUserInfoActivity.this, getString(R.string.network_failed));
                if (e != null) {
                    HLog.e(TAG, "editUserInfo/", "onError=" + e.toString());
                }
            }
        });
    }
}
