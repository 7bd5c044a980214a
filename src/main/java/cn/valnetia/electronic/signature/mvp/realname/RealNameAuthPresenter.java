/*
 * Drives the real-name screen through two flows. In ID card recognition, a photo path goes to
 * compressImage, which shrinks non-GIF images and passes the file to onImageCaptured. encodeImage
 * then turns the file into Base64 on a worker thread and posts a CompressResult over EventBus.
 * That handler fetches a Baidu OAuth token and calls the Baidu ID card OCR endpoint, filling the
 * recognised name and number into the view. In face verification, startFaceLiveness remembers the
 * name and ID number and opens the liveness screen; a later SelectableItem event either submits
 * them to the server or shows its message. Both hand-offs reach the presenter only through its
 * EventBus subscriber methods.
 */
package cn.valnetia.electronic.signature.mvp.realname;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.valnetia.baselibrary.utils.BitmapUtil;
import cn.valnetia.baselibrary.utils.GeneralUtils;
import cn.valnetia.baselibrary.utils.ThreadPool;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.account.UserPref;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.config.FileConfig;
import cn.valnetia.electronic.signature.events.ProgressState;
import cn.valnetia.electronic.signature.events.SelectableItem;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.network.api.UserProfileApi;
import cn.valnetia.electronic.signature.network.callback.RealNameAuthResponseParser;
import cn.valnetia.electronic.signature.network.response.AccessTokenResponse;
import cn.valnetia.electronic.signature.network.response.RealNameAuthResponse;
import cn.valnetia.electronic.signature.view.activity.FaceLivenessExpActivity;
import cn.valnetia.electronic.signature.view.activity.RealNameWithFaceAuthActivity;
import cn.valnetia.widget.ToastUtil;
import cn.valnetia.zensatra.base.library.http.RequestCanceller;
import cn.valnetia.zensatra.base.library.http.callback.StringCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;
import top.zibin.luban.OnRenameListener;

public class RealNameAuthPresenter extends BasePresenter<RealNameAuthView> {
    /**
     * Used to start activities and read strings. It is set to null in detachView.
     */
    private RealNameWithFaceAuthActivity activity;

    public RealNameAuthPresenter(RealNameWithFaceAuthActivity activity) {
        super(true);
        this.activity = activity;
    }

    /**
     * 加载用户名
     */
    public void loadUserName() {
        // May be null if no name was ever saved.
        String userName = PrefProvider.getUserPref().getUserName();
        view.setUserName(userName);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SelectableItem event) {
        // A selected event submits the name and number kept by startFaceLiveness, with the event
        // title as the image field. Any other event only shows its content as a toast.
        if (event.isSelected()) {
            submitRealNameAuth(name,idCard, event.getTitle());
        } else {
            ToastUtil.showBottomToast(context, event.getContent());
        }

    }

    /**
     * Set by startFaceLiveness and read when the SelectableItem event arrives. Both are null if
     * that event comes before startFaceLiveness has run.
     */
    private String name;
    private String idCard;

    /**
     * 开始活体检测
     */
    public void startFaceLiveness(String name, String idCard) {
        this.name = name;
        this.idCard = idCard;
        // Only opens the liveness screen. Submission happens later, in the SelectableItem handler.
        Intent intent = new Intent(activity, FaceLivenessExpActivity.class);
        activity.startActivity(intent);
    }


    /**
     * 提交实名认证
     */
    public void submitRealNameAuth(String name, String idCard, String base64Img) {
        // Callers pass encoded image data, not a file path.
        view.showLoading(context.getString(R.string.string_authing));
        // The token comes from UserPref's cache or file. It is sent with the request tag
        // real_name_auth, which detachView cancels.
        String accessToken = UserPref.getInstance().getAccessToken();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("name", name);
        jsonObject.addProperty("idCard", idCard);
        jsonObject.addProperty("base64Img", base64Img);
        // Gson builds the body, so the values are JSON-escaped. Example:
        // {"name":"A","idCard":"1","base64Img":"..."}.
        String body = jsonObject.toString();

        UserProfileApi.getInstance().verifyRealNameByFace("real_name_auth", accessToken, body, new RealNameAuthResponseParser() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // On a network failure: hide the spinner, show the generic failure toast, and log
                // the message.
                view.hideLoading();
                ToastUtil.showCenterToast(context,
                        context.getString(R.string.string_real_name_auth_failed));
                Logger.e("onException 检测失败：" + e.getMessage());
            }

            @Override
            public void parse(RealNameAuthResponse response, int id) {
                try {
                    view.hideLoading();
                    // Code 0 with valid data is success. Code 0 with invalid data shows the
                    // server's reason, and code 0 without data shows the generic failure. Code 401
                    // sends the user to login. Any other code shows the message; the appended ""
                    // makes a null message print as "null".
                    if (response.getCode() == 0) {
                        if (response.getData() != null) {
                            if (response.getData().isValid()) {
                                ToastUtil.showBottomToast(context,
                                        activity.getString(R.string.string_real_name_success));
                                String userId = PrefProvider.getUserPref().getUserId();
                                // Updates the stored profile, or starts a new one if none exists.
                                // It sets status 1 with the verified name and number and saves
                                // under the current user id. A null or empty user id makes
                                // saveUserInfo skip the save.
                                UserInfo userInfo = PrefProvider.getUserPref().getUserInfo(userId);
                                if (userInfo == null) {
                                    userInfo = new UserInfo();
                                }
                                userInfo.setStatus(1);
                                userInfo.setIdCard(idCard);
                                userInfo.setName(name);
                                PrefProvider.getUserPref().saveUserInfo(userId, userInfo);
                                // An active ProgressState is broadcast over EventBus before the
                                // screen is asked to finish.
                                ProgressState progressState = new ProgressState();
                                progressState.setActive(true);
                                EventBus.getDefault().post(progressState);
                                view.finishActivity();
                            } else {
                                ToastUtil.showCenterToast(context, response.getData().getReason());
                            }

                        } else {
                            ToastUtil.showCenterToast(context,
                                    context.getString(R.string.string_real_name_auth_failed));
                        }
                    } else if (response.getCode() == 401) {
                        view.skipToLogin();
                    } else {
                        ToastUtil.showCenterToast(context,response.getMessage()+"");
                    }

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 开始识别
     */
    public void onImageCaptured(String path) {
        // The spinner stays up until the CompressResult handler reports a failure or one of the
        // network callbacks hides it.
        view.showLoading("正在识别...");
        encodeImage(path);
    }

    /**
     * 将图片转成base64编码
     */
    private void encodeImage(final String path) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FileInputStream is = null;
                Bitmap bitmap = null;
                // This object is posted from the outer finally, so each run hands exactly one
                // result to the main thread. It counts as failed unless encoding reached
                // setSuccess(true), and on success its path field carries the Base64 text, not a
                // file path.
                CompressResult compressResult = new CompressResult();
                try {
                    try {
                        is = new FileInputStream(path);
                        bitmap = BitmapFactory.decodeStream(is);
                        String base64 = BitmapUtil.bitmapToBase64(bitmap);
                        compressResult.setSuccess(true);
                        compressResult.setPath(base64);
                    } catch (FileNotFoundException e) {
                        compressResult.setSuccess(false);
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                } catch (Exception e) {
                    compressResult.setSuccess(false);
                    e.printStackTrace();
                } finally {
                    // Because it is posted from finally, failures still reach the main-thread
                    // handler and hide the spinner.
                    EventBus.getDefault().post(compressResult);
                }
            }
        });
    }

    public void compressImage(String path) {
        // Luban leaves files under 50 KB as they are and writes compressed copies into the app's
        // image directory from FileConfig.
        Luban.with(context).load(path)
                .ignoreBy(50)
                .setFocusAlpha(false)
                .setTargetDir(FileConfig.getImagePath(context))
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String path) {
                        // gif 图片不压缩
                        return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                    }
                })
                .setRenameListener(new OnRenameListener() {
                    @Override
                    public String rename(String filePath) {
                        try {
                            // Names the output file after the MD5 of the source path, written in
                            // base 32, so the same source always maps to the same name. If MD5 is
                            // unavailable, the name is an empty string.
                            MessageDigest md5 = MessageDigest.getInstance("MD5");
                            md5.update(filePath.getBytes());
                            BigInteger bi = new BigInteger(1, md5.digest());
                            return bi.toString(32);
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                        return "";
                    }
                })
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        // The compressed file continues into the Base64 and OCR flow. onStart and
                        // onError do nothing.
                        onImageCaptured(file.getAbsolutePath());
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                })
                .launch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CompressResult result) {
        // On success, the Base64 text from the path field starts the token request. On failure,
        // the spinner is hidden and the conversion error is shown.
        if (result.isSuccess()) {
            requestAccessToken(result.getPath());
        } else {
            view.hideLoading();
            ToastUtil.showBottomToast(context, context.getString(R.string.string_transform_error));
        }
    }

    /**
     * 获取百度AI的access token调用识别
     */
    private void requestAccessToken(final String imageBase64) {
        // Client-credentials OAuth token request to Baidu AI, with the key and secret passed as
        // query parameters.
        String url = "https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials"
                + "&client_id=" + "YOUR_BAIDU_API_KEY"
                + "&client_secret=" + "YOUR_BAIDU_SECRET_KEY";
        RequestCanceller.post().url(url).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed token request only hides the spinner; no toast is shown.
                view.hideLoading();
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // fastjson maps the reply into AccessTokenResponse. A missing token or a parse
                    // error only hides the spinner.
                    final AccessTokenResponse accessTokenResponse = JSONObject.parseObject(response, AccessTokenResponse.class);
                    if (accessTokenResponse.getAccess_token() != null) {
                        ThreadPool.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                // A two-entry form: which side of the card is shown, plus the
                                // Base64 image. The OCR call is started from a worker thread.
                                Map<String, String> map = new HashMap<>(2);
                                map.put("id_card_side", "front");
                                map.put("image", imageBase64);
                                recognizeIdCard(accessTokenResponse.getAccess_token(), map);
                            }
                        });
                    } else {
                        view.hideLoading();
                    }
                } catch (Exception e) {
                    view.hideLoading();
                }
            }
        });
    }

    /**
     * 使用access token
     * 调用百度AI识别身份证
     */
    public void recognizeIdCard(String accessToken, Map<String, String> map) {
        // The token goes in the query string, and the map is sent as a form-encoded body.
        String url = "https://aip.baidubce.com/rest/2.0/ocr/v1/idcard?access_token=" + accessToken;
        RequestCanceller.post().url(url).addHeader("Content-Type", "application/x-www-form-urlencoded")
                .params(map)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                view.hideLoading();
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // The spinner is hidden before parsing, so every branch below only shows
                    // toasts.
                    view.hideLoading();
                    JSONObject json = JSON.parseObject(response);
                    JSONObject wordsResult = json.getJSONObject("words_result");

                    // An image_status of non_idcard means no card face was found. It is checked
                    // before words_result so the user gets this specific hint.
                    if (json.containsKey("image_status")&&"non_idcard".equals(json.getString("image_status"))){
                        ToastUtil.showBottomToast(context,"未识别到身份证，请拍下身份证有人脸的一面");
                        return;
                    }
                    if (wordsResult != null) {
                        // Fields are read by their Chinese keys, and each missing or empty field
                        // shows its own toast. setData is still called, possibly with nulls: a
                        // readable name with no number gives setData(name, null).
                        JSONObject idObj = wordsResult.getJSONObject("公民身份号码");
                        String idCard = null;
                        if (idObj != null) {
                            idCard = idObj.getString("words");
                            if (GeneralUtils.isNullOrEmpty(idCard)) {
                                ToastUtil.showBottomToast(context, "未识别出身份证号码");
                            }
                        } else {
                            ToastUtil.showBottomToast(context, "未识别出身份证号码");
                        }
                        JSONObject nameObj = wordsResult.getJSONObject("姓名");
                        String name = null;
                        if (nameObj != null) {
                            name = nameObj.getString("words");
                            if (GeneralUtils.isNullOrEmpty(name)) {
                                ToastUtil.showBottomToast(context, "未识别出姓名");
                            }
                        } else {
                            ToastUtil.showBottomToast(context, "未识别出姓名");
                        }
                        view.setData(name,idCard);
                    } else {
                        // Reached when the reply has no words_result at all.
                        ToastUtil.showBottomToast(context, "身份证信息读取失败");
                    }

                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void detachView() {
        // Only requests made with the real_name_auth tag are cancelled. The token and OCR requests
        // here are built without a tag.
        activity = null;
        RequestCanceller.getInstance().cancelTag("real_name_auth");
        super.detachView();
    }

    /**
     * Result of encodeImage, passed over EventBus to the main thread. path holds the Base64 text
     * on success and stays null on failure.
     */
    private static class CompressResult {

        private boolean success;
        private String path;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
