/*
 * Runs a three-step profile setup: nickname, then gender, then photo, height and birthday, with
 * curStep recording which of the three step layouts is visible. The back key and the back button
 * both step backwards through the same states. Photo selection is a chain of two activity results:
 * request 100 returns a picked path, and that starts a square crop (request 200) written to
 * photo.jpg under GVariable.picturePath. Finishing calls uploadPhoto, which uploads that file if
 * it has content and then calls editUserInfo; on an accepted reply the user info is saved under
 * "user_info" and MainActivity replaces this screen.
 */
package com.hk.melretix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hk.melretix.HkApplication;
import com.hk.melretix.R;
import com.hk.melretix.config.GVariable;
import com.hk.melretix.db.PreferenceUtil;
import com.hk.melretix.dialog.LoadingDialog;
import com.hk.melretix.help.PopBirthHelper;
import com.hk.melretix.help.PopHeightHelper;
import com.hk.melretix.net.ApiUtil;
import com.hk.melretix.net.Urls;
import com.hk.melretix.sds.HkUserSession;
import com.hk.melretix.util.CheckString;
import com.hk.melretix.util.HLog;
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
 * 设置用户信息
 */
public class SetUserInfoActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "SetUserInfoActivity";

    private ImageView button_back;

    private LinearLayout layout_first_step;//设置NICK
    private EditText user_name; //昵称
    private Button button_first;

    private LinearLayout layout_second_step;//设置性别
    private ImageView sex_man_img,sex_woman_img;//性别男，女
    private TextView sex_man_tv,sex_woman_tv;
    private Button button_second;

    private LinearLayout layout_third_step;//设置头像、身高和生日
    private ImageView user_photo;//头像
    private LinearLayout layout_height,layout_birthday;
    private TextView tv_height,tv_birthday;
    private Button button_over;

    /**
     * Both stay empty until the matching popup's OK callback fills them, and button_over refuses
     * to continue while either is empty.
     */
    private String curHeight=""; //当前选择身高
    private String curBirthday=""; //当前选择生日
    /**
     * Preset to "男" so a gender is always sent, even if neither gender icon is ever tapped.
     */
    private String curSex="男";
    /**
     * Holds 1, 2 or 3, matching whichever of layout_first_step, layout_second_step and
     * layout_third_step is visible; every transition sets this and the three visibilities
     * together.
     */
    private int curStep = 1;

    /**
     * Created once in onCreate; their callbacks write curBirthday and curHeight and put the screen
     * alpha back to normal on dismiss.
     */
    PopBirthHelper popBirthHelper;
    PopHeightHelper popHeightHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_user_info);
        HkApplication.setStatus(this, true);
        //头部
        button_back = (ImageView) findViewById(R.id.button_back);
        layout_first_step = (LinearLayout) findViewById(R.id.layout_first_step);
        user_name = (EditText) findViewById(R.id.user_name);
        button_first = (Button) findViewById(R.id.button_first);
        layout_second_step = (LinearLayout) findViewById(R.id.layout_second_step);
        sex_man_img = (ImageView) findViewById(R.id.sex_man_img);
        sex_man_tv = (TextView) findViewById(R.id.sex_man_tv);
        sex_woman_img = (ImageView) findViewById(R.id.sex_woman_img);
        sex_woman_tv = (TextView) findViewById(R.id.sex_woman_tv);
        button_second = (Button) findViewById(R.id.button_second);
        layout_third_step = (LinearLayout) findViewById(R.id.layout_third_step);
        user_photo = (ImageView) findViewById(R.id.user_photo);
        layout_height = (LinearLayout) findViewById(R.id.layout_height);
        layout_birthday = (LinearLayout) findViewById(R.id.layout_birthday);
        tv_height = (TextView) findViewById(R.id.tv_height);
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);
        button_over = (Button) findViewById(R.id.button_over);

        // Forces step 1 at start, matching curStep's initial value of 1.
        layout_first_step.setVisibility(View.VISIBLE);
        layout_second_step.setVisibility(View.GONE);
        layout_third_step.setVisibility(View.GONE);

        button_back.setOnClickListener(this);
        button_first.setOnClickListener(this);
        sex_man_img.setOnClickListener(this);
        sex_woman_img.setOnClickListener(this);
        button_second.setOnClickListener(this);
        user_photo.setOnClickListener(this);
        layout_height.setOnClickListener(this);
        layout_birthday.setOnClickListener(this);
        button_over.setOnClickListener(this);

        initPopBirthHelper();
        initPopHeightHelper();
        init();
    }

    /**
     * Prefills the nickname and avatar from the "nickName" and "userImg" intent extras when they
     * are non-empty, then attaches the input filter. The watcher is added after setText, so a
     * prefilled nickname is not passed through CheckString.stringFilter until the user edits it.
     */
    private void init() {
        String nickName = getIntent().getStringExtra("nickName");
        String userImg = getIntent().getStringExtra("userImg");
        if (!TextUtils.isEmpty(nickName)) {
            user_name.setText(nickName);
            // Moves the cursor to the end of the prefilled text.
            user_name.setSelection(user_name.getText().length());
        }

        if (!TextUtils.isEmpty(userImg)) {
            ImageLoader.getInstance().displayImage(userImg,user_photo);
        }

        user_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field instead of the changed range and runs it through
                // CheckString.stringFilter. Calling setText fires this watcher again, so the
                // equality check is what ends the cycle: a pass whose filtered text equals its
                // input makes no change. The cursor is then put at the end, because setText would
                // otherwise reset it.
                String oldStr = user_name.getText().toString();
                String newStr = CheckString.stringFilter(oldStr);
                if (!oldStr.equals(newStr)){
                    user_name.setText(newStr);
                    user_name.setSelection(newStr.length());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The OK callback shows the chosen value and stores it in curBirthday. The dismiss listener
     * restores alpha 1f, undoing the 0.5f that onClick sets before showing the popup. This covers
     * every way the popup closes.
     */
    private void initPopBirthHelper() {
        popBirthHelper = new PopBirthHelper(SetUserInfoActivity.this);
        popBirthHelper.setOnClickOkListener(new PopBirthHelper.OnClickOkListener() {
            @Override
            public void onClickOk(String value) {
                tv_birthday.setText(value);
                curBirthday = value;
            }
        });
        popBirthHelper.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popBirthHelper.backgroundAlpha(SetUserInfoActivity.this, 1f);
            }
        });
    }

    /**
     * Same pattern as the birthday helper: the picked value goes to tv_height and curHeight, and
     * dismissing restores full alpha.
     */
    private void initPopHeightHelper() {
        popHeightHelper = new PopHeightHelper(SetUserInfoActivity.this);
        popHeightHelper.setOnHeightListener(new PopHeightHelper.OnHeightListener() {
            @Override
            public void onHeight(String value) {
                tv_height.setText(value);
                curHeight = value;
            }
        });
        popHeightHelper.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popHeightHelper.backgroundAlpha(SetUserInfoActivity.this,1f);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reacts only to ACTION_DOWN, so a single key press (a down and an up event) is handled
        // once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            // Going from step 2 to step 1 also hides button_back. Going from step 3 to step 2
            // leaves it visible, because step 2 can still go back.
            if (curStep == 2){
                curStep = 1;
                button_back.setVisibility(View.GONE);
                layout_first_step.setVisibility(View.VISIBLE);
                layout_second_step.setVisibility(View.GONE);
                layout_third_step.setVisibility(View.GONE);
                return true;
            }

            if (curStep == 3){
                curStep = 2;
                layout_first_step.setVisibility(View.GONE);
                layout_second_step.setVisibility(View.VISIBLE);
                layout_third_step.setVisibility(View.GONE);
                return true;
            }

            // At step 1 the app exits through HkApplication, and the event then still goes on to
            // super.dispatchKeyEvent.
            HkApplication.getInstance().exitApp();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Does the same step-back as the back key, but at step 1 it only breaks and does not
            // exit the app.
            case R.id.button_back:
                if (curStep == 2){
                    curStep = 1;
                    button_back.setVisibility(View.GONE);
                    layout_first_step.setVisibility(View.VISIBLE);
                    layout_second_step.setVisibility(View.GONE);
                    layout_third_step.setVisibility(View.GONE);
                    break;
                }

                if (curStep == 3){
                    curStep = 2;
                    layout_first_step.setVisibility(View.GONE);
                    layout_second_step.setVisibility(View.VISIBLE);
                    layout_third_step.setVisibility(View.GONE);
                    break;
                }
                break;
            case R.id.layout_birthday:
                // Dims the window to half alpha before showing the popup anchored to the row; the
                // dismiss listener set in initPopBirthHelper undoes this.
                popBirthHelper.backgroundAlpha(SetUserInfoActivity.this,0.5f);
                popBirthHelper.show(layout_birthday);
                break;
            case R.id.layout_height:
                popHeightHelper.backgroundAlpha(SetUserInfoActivity.this, 0.5f);
                popHeightHelper.show(layout_height);
                break;
            case R.id.user_photo:
                selectPhoto();
                break;
            case R.id.button_first:
                // Step 1 checks run in order: an empty nickname shows the input hint, and a
                // nickname failing CheckString.isNickRight shows the error text. Only then does
                // the screen move to step 2 and reveal button_back.
                String userName = user_name.getText().toString();
                if (TextUtils.isEmpty(userName)){
                    HLog.toastShort(SetUserInfoActivity.this,getString(R.string.input_nick_hint));
                    break;
                }

                if (!CheckString.isNickRight(userName)){
                    HLog.toastShort(SetUserInfoActivity.this,getString(R.string.input_nick_error));
                    break;
                }

                curStep = 2;
                button_back.setVisibility(View.VISIBLE);
                layout_first_step.setVisibility(View.GONE);
                layout_second_step.setVisibility(View.VISIBLE);
                layout_third_step.setVisibility(View.GONE);
                break;
            case R.id.sex_man_img:
                // Each gender tap sets curSex and swaps the pressed and unpressed images and the
                // blue and gray text colours of both options. This keeps exactly one option
                // highlighted.
                curSex = "男";
                sex_man_img.setImageResource(R.mipmap.set_info_man_press);
                sex_woman_img.setImageResource(R.mipmap.set_info_woman_unpress);
                sex_man_tv.setTextColor(ContextCompat.getColor(this,R.color.blue_text));
                sex_woman_tv.setTextColor(ContextCompat.getColor(this,R.color.gray_9));
                break;
            case R.id.sex_woman_img:
                curSex = "女";
                sex_man_img.setImageResource(R.mipmap.set_info_man_unpress);
                sex_woman_img.setImageResource(R.mipmap.set_info_woman_press);
                sex_man_tv.setTextColor(ContextCompat.getColor(this,R.color.gray_9));
                sex_woman_tv.setTextColor(ContextCompat.getColor(this,R.color.blue_text));
                break;
            case R.id.button_second:
                // No check is needed here, because curSex always holds a value.
                curStep = 3;
                button_back.setVisibility(View.VISIBLE);
                layout_first_step.setVisibility(View.GONE);
                layout_second_step.setVisibility(View.GONE);
                layout_third_step.setVisibility(View.VISIBLE);
                break;
            case R.id.button_over:
                // Height is checked before birthday, so when both are missing only the height
                // prompt appears.
                if (TextUtils.isEmpty(curHeight)) {
                    HLog.toastShort(SetUserInfoActivity.this,"请选择身高");
                    break;
                }
                if (TextUtils.isEmpty(curBirthday)){
                    HLog.toastShort(SetUserInfoActivity.this,"请选择生日");
                    break;
                }

                uploadPhoto();

                break;
            default:
                break;
        }
    }


    /**
     * Asks PhotoPickerActivity for one photo, with the camera shown. Request code 100 is what
     * onActivityResult matches to start cropping.
     */
    private void selectPhoto() {
        Intent intent = new Intent(SetUserInfoActivity.this, PhotoPickerActivity.class);
        intent.putExtra("select_mode", 0);
        intent.putExtra("is_show_camera", true);
        intent.putExtra("is_show_number", false);
        intent.putExtra("is_select_photo", true);
        startActivityForResult(intent, 100);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Uses only the first path in "picker_result". An empty list, or a file that BitmapFactory
        // cannot decode, shows the invalid-image toast.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            ArrayList<String> sFiles = data
                    .getStringArrayListExtra("picker_result");
            if (sFiles.size() > 0) {
                // photo.jpg is created empty when absent so the crop activity has an output
                // target. If the crop is cancelled it stays empty, which uploadPhoto checks for.
                File imgFile = new File(GVariable.picturePath + "photo.jpg");
                if (!imgFile.exists()) {
                    try {
                        imgFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                HLog.i(TAG, "onActivityResult", "sFiles.get(0)=" + sFiles.get(0));
                // The whole bitmap is decoded only to measure it, and it is not used after the
                // output size is worked out.
                Bitmap bitmap = BitmapFactory.decodeFile((sFiles.get(0)));
                if (bitmap != null) {
                    int outputSize = 150;
                    // The output side is the smaller of 150 and the image's shorter side. For
                    // example, 1200x800 gives inSquareSide 800 and output 150, while 100x120 gives
                    // inSquareSide 100 and output 100. A small image is therefore not asked to be
                    // enlarged.
                    int inSquareSide = bitmap.getHeight() < bitmap.getWidth() ? bitmap.getHeight() : bitmap.getWidth();
                    outputSize = outputSize > inSquareSide ? inSquareSide : outputSize;

                    // Requests a 1:1 crop of the picked file written into imgFile. Request code
                    // 200 brings control back to the branch below.
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(Uri.fromFile(new File(sFiles.get(0))), "image/*");
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", outputSize);
                    intent.putExtra("outputY", outputSize);
                    intent.putExtra("output", Uri.fromFile(imgFile));
                    startActivityForResult(intent, 200);
                } else
                    HLog.toastShort(SetUserInfoActivity.this, "无效图片");
            } else {
                HLog.toastShort(SetUserInfoActivity.this, "无效图片");
                HLog.i(TAG, "onActivityResult", "sFiles.size()==0");
            }

        } else if (requestCode == 200 && resultCode == RESULT_OK) {

            // Reloads the crop result from the same fixed path and shows it as the avatar preview.
            // If decoding fails, the previous preview stays.
            HLog.i(TAG, "onActivityResult", "bitmap=" + "requestCode == 200");
            Bitmap bitmap = BitmapFactory.decodeFile(GVariable.picturePath + "photo.jpg");
            HLog.i(TAG, "onActivityResult", "bitmap=" + bitmap);
            if (bitmap != null) {

                user_photo.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Does nothing at all, with no toast, when there is no HkUserSession.
     */
    private void uploadPhoto() {
        if (HkUserSession.getSession() != null) {
            final File photoFile = new File(GVariable.picturePath + "photo.jpg");
            // An empty file is the crop output created before a crop that was cancelled.
            if (!photoFile.exists() || photoFile.length() == 0) {
                // editUserInfo(null) sends no userImg, so the server-side avatar is left as it
                // was.
                editUserInfo(null);
                return;
            }
            final LoadingDialog loadingDialog = new LoadingDialog(SetUserInfoActivity.this, getString(R.string.uploading));
            // Shows the dialog only while the activity is alive, since showing a dialog on a
            // finishing activity can fail.
            if (!isFinishing()) {
                loadingDialog.show();
            }

            // The file is sent as a multipart "uploadFile" part named photo.jpg, along with the
            // same session fields that editUserInfo sends and the zoom and upload options.
            PostBuilder builder = OkHttpUtils.post(Urls.upload);
            builder.addParams("requestId", HkApplication.getInstance().getAppId());
            builder.addParams("deviceId", HkApplication.getMAC());
            builder.addParams("platType", "A");
            builder.tag(SetUserInfoActivity.this);
            builder.addParams("msgToken", HkUserSession.getSession().getHkToken());
            builder.addFile("uploadFile", "photo.jpg", photoFile);
            builder.addParams("zoomWidth", "320");
            builder.addParams("zoomHeight", "320");
            builder.addParams("mark", "false");
            builder.addParams("uploadNum", "1");
            builder.addParams("isJson", "true");
            builder.build().execute(new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "uploadPhoto/", "response=" + response);

                    // Closes this dialog before editUserInfo opens its own, so the two never
                    // overlap.
                    if (loadingDialog.isShowing()){
                        loadingDialog.cancel();
                    }

                    // An empty response only closes the dialog and keeps the file. A response that
                    // is not JSON shows the network error and stops the chain before editUserInfo.
                    if (!TextUtils.isEmpty(response)) {
                        String absoluteFileUrl = "";
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // optString yields "" when the key is missing. editUserInfo then omits
                            // userImg, exactly as it does for null.
                            absoluteFileUrl = jsonObject.optString("absoluteFileUrl");
                            editUserInfo(absoluteFileUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            HLog.toastShort(SetUserInfoActivity.this,getString(R.string.network_failed));
                        }
                        // Runs after both a parse success and a parse failure. Either way, a later
                        // attempt finds no photo.jpg and goes straight to editUserInfo(null).
                        photoFile.delete();
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    if (loadingDialog.isShowing()){
                        loadingDialog.cancel();
                    }

                    HLog.toastShort(SetUserInfoActivity.this,getString(R.string.network_failed));
                    if (e != null)
                        HLog.e(TAG, "uploadPhoto/", "e=" + e.toString());
                }
            });

        }
    }

    /**
     * Sends the collected profile as a GET to Urls.address with method editUserInfo. It carries
     * the current nickname text, curSex, curHeight and curBirthday, plus userImg only when headUrl
     * is non-empty. With no session it returns without doing anything.
     */
    private void editUserInfo(String headUrl) {
        if (HkUserSession.getSession() != null) {
            final LoadingDialog loadingDialog = new LoadingDialog(SetUserInfoActivity.this, getString(R.string.uploading));
            if (!isFinishing()) {
                loadingDialog.show();
            }
            GetBuilder builder = OkHttpUtils.get(Urls.address);
            builder.addParams("requestId", HkApplication.getInstance().getAppId());
            builder.addParams("deviceId", HkApplication.getMAC());
            builder.addParams("platType", "A");
            builder.tag(SetUserInfoActivity.this);
            builder.addParams("msgToken", HkUserSession.getSession().getHkToken());
            builder.addParams("method", "editUserInfo");
            builder.addParams("gender", curSex);
            if (!TextUtils.isEmpty(headUrl))
                builder.addParams("userImg", headUrl);
            builder.addParams("nickName", user_name.getText().toString());
            builder.addParams("height", curHeight);
            builder.addParams("birthday",curBirthday);

            builder.build().execute(new StringCallback() {
                @Override
                public void onBefore(Request request, int id) {
                    // Only forwards to the base callback; no request state is changed.
                    super.onBefore(request, id);
                }

                @Override
                public void onResponse(String response, int id) {
                    HLog.e(TAG, "editUserInfo/", "response=" + response);
                    if (loadingDialog.isShowing()){
                        loadingDialog.cancel();
                    }

                    // Only when ApiUtil.getJSON returns an object is the user info parsed, stored
                    // under "user_info" and the screen replaced by MainActivity. When it returns
                    // null, this callback only closes the dialog.
                    JSONObject jsonObject = ApiUtil.getJSON(SetUserInfoActivity.this, response);
                    if (jsonObject != null) {
                        ApiUtil.parserUserInfo(jsonObject,null);
                        PreferenceUtil.setString(SetUserInfoActivity.this, "user_info", jsonObject.toString());
                        Intent intent = new Intent(SetUserInfoActivity.this, MainActivity.class);
                        startActivity(intent);
                        // Finishing removes this setup screen from the back stack, so back from
                        // MainActivity does not return here.
                        finish();
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    // The dialog closes and a network error toast appears. Every value stays in
                    // its field, so tapping button_over again repeats the whole chain.
                    if (loadingDialog.isShowing()){
                        loadingDialog.cancel();
                    }
                    HLog.toastShort(SetUserInfoActivity.this,getString(R.string.network_failed));
                    if (e!=null){
                        HLog.e(TAG,"editUserInfo/","onError="+e.toString());
                    }
                }
            });
        }
    }
}
