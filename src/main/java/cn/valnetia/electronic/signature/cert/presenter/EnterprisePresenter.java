/*
 * Collects two enterprise images and form fields, turns them into a JSON payload and submits it as
 * either a first-time enterprise registration or a certificate re-registration. compressImage
 * shrinks a picked image with Luban, stores the result in authorizationPath or licensePath, and
 * reports back through a private CompressEvent. commitEnterpriseInfo validates the form, then on a
 * ThreadPool thread Base64-encodes both images from disk or over HTTP and posts an UploadEvent.
 * EventBus delivers that event on the main thread, where the matching API call is made and its
 * response drives the view. Both image paths must be set before committing, and detachView clears
 * them.
 */
package cn.valnetia.electronic.signature.cert.presenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.valnetia.baselibrary.utils.BitmapUtil;
import cn.valnetia.baselibrary.utils.GeneralUtils;
import cn.valnetia.baselibrary.utils.ThreadPool;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.config.FileConfig;
import cn.valnetia.electronic.signature.events.AgreementState;
import cn.valnetia.electronic.signature.network.api.CertificateApi;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.widget.ToastUtil;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import okhttp3.Call;
import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;
import top.zibin.luban.OnRenameListener;

public class EnterprisePresenter extends BasePresenter<EnterpriseView> {
    /**
     * Holds a local file path or, for re-registration, an http URL. It is set through the setter
     * or replaced by the compressed copy in compressImage, and stays null until then.
     */
    private String authorizationPath;
    private String licensePath;

    public EnterprisePresenter() {
        super(true);
    }

    public void setAuthorizationPath(String authorizationPath) {
        this.authorizationPath = authorizationPath;
    }

    public void setLicensePath(String licensePath) {
        this.licensePath = licensePath;
    }

    public String getAuthorizationPath() {
        return authorizationPath;
    }

    public String getLicensePath() {
        return licensePath;
    }

    /**
     * Decodes the image file to a Bitmap and Base64-encodes it; any failure is logged and yields
     * null. The stream is closed and the Bitmap recycled in every case, since only the string is
     * needed afterwards.
     */
    public String fileToBase64(String path) {
        FileInputStream is = null;
        Bitmap bitmap = null;
        String result = null;
        try {
            is = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(is);
            result = BitmapUtil.bitmapToBase64(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Main-thread half of commitEnterpriseInfo: the payload built in the background arrives here,
     * and reRegister picks the API call. On success the loading indicator stays up until a
     * response callback hides it; a failed build hides it at once and shows an error toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UploadEvent event) {
        if (event.isSuccess()) {
            String accessToken = PrefProvider.getUserPref().getAccessToken();
            if (event.reRegister) {
                submitCertReRegister(event, accessToken);
            } else {
                submitEnterpriseRegister(event, accessToken);
            }
        } else {
            view.hideLoading();
            ToastUtil.showBottomToast(context, context.getString(R.string.string_transform_error));
        }
    }

    /**
     * Posts the payload as a new enterprise registration. Code 0 records the commit for the
     * current user id, posts an agreed AgreementState and closes the screen; 401 sends the user to
     * login; any other code shows the server message or a generic failure text. Exceptions inside
     * the callback are swallowed.
     */
    private void submitEnterpriseRegister(final UploadEvent event, final String accessToken) {
        CertificateApi.getInstance().commitRegisterInfo("request_enterprise_tag", accessToken, event.getPayload(), new CommonCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                ToastUtil.showBottomToast(context, context.getString(R.string.string_enterprise_up_failed));
                view.hideLoading();
            }

            @Override
            public void onResponse(CommonResponse response, int id) {
                try {
                    if (response.getCode() == 0) {
                        view.hideLoading();
                        final String userId = PrefProvider.getUserPref().getUserId();
                        PrefProvider.getCertificatePref().setEnterpriseCommitted(userId, true);
                        ToastUtil.showBottomToast(context, context.getString(R.string.string_enterprise_up_success));
                        AgreementState state = new AgreementState();
                        state.setAgreed(true);
                        EventBus.getDefault().post(state);
                        view.finishActivity();
                    } else if (response.getCode() == 401) {
                        view.skipToLogin();
                    } else {
                        view.showErrorAlert(response.getMessage() != null ? response.getMessage() : context.getString(R.string.string_enterprise_up_failed));
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Uses the same response handling as submitEnterpriseRegister, but against the re-register
     * endpoint and without storing the enterprise-committed flag. A transport error shows a
     * server-error alert instead of a toast.
     */
    private void submitCertReRegister(UploadEvent event, String accessToken) {
        CertificateApi.getInstance().certReRegister("request_cert_re_register_tag", accessToken, event.getPayload(), new CommonCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                try {
                    view.showErrorAlert(context.getString(R.string.string_server_error));
                } catch (Exception ex) {

                }
            }

            @Override
            public void onResponse(CommonResponse response, int id) {
                try {
                    if (response.getCode() == 0) {
                        view.hideLoading();
                        ToastUtil.showBottomToast(context, context.getString(R.string.string_enterprise_up_success));
                        AgreementState state = new AgreementState();
                        state.setAgreed(true);
                        EventBus.getDefault().post(state);
                        view.finishActivity();
                    } else if (response.getCode() == 401) {
                        view.skipToLogin();
                    } else {
                        view.showErrorAlert(response.getMessage() != null ? response.getMessage() : context.getString(R.string.string_enterprise_up_failed));
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Checks the fields in this order: seller code, company name, credit number, authorization
     * image, licence image. The first missing one gets its own toast, and nothing is sent or shown
     * as loading. The two image paths are checked only for null.
     */
    public void commitEnterpriseInfo(String sellerCode,
                                     final String companyName,
                                     String socialCreditNumber,
                                     final String certId,
                                     final boolean reRegister) {
        if (GeneralUtils.isNullOrEmpty(sellerCode)) {
            ToastUtil.showBottomToast(context, context.getString(R.string.string_seller_code));
            return;
        }
        if (GeneralUtils.isNullOrEmpty(companyName)) {
            ToastUtil.showBottomToast(context, context.getString(R.string.string_company_name));
            return;
        }
        if (GeneralUtils.isNullOrEmpty(socialCreditNumber)) {
            ToastUtil.showBottomToast(context, context.getString(R.string.string_social_credit_number));
            return;
        }
        if (authorizationPath == null) {
            ToastUtil.showBottomToast(context, context.getString(R.string.string_enterprise_auth_book));
            return;
        }
        if (licensePath == null) {
            ToastUtil.showBottomToast(context, context.getString(R.string.string_input_enterprise_license));
            return;
        }
        // Loading is shown before the background work and is hidden again by one of the event or
        // response handlers.
        view.showLoading(context.getString(R.string.string_commit_waiting));
        // Image decoding and the HTTP fetch in urlToBase64 run off the main thread, because
        // Android rejects network calls made on the main thread.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                UploadEvent event = new UploadEvent();
                try {
                    JsonObject jsonObject = new JsonObject();
                    // Both agent fields are always sent as empty strings.
                    jsonObject.addProperty("agentId", "");
                    jsonObject.addProperty("agentName", "");
                    // Only re-registration may carry existing images as http URLs, which are
                    // downloaded; a new registration always reads both paths as local files. A
                    // null encoding from either helper is written as JSON null, and the event
                    // still counts as successful.
                    if (reRegister) {
                        jsonObject.addProperty("certId", certId);
                        if (authorizationPath.startsWith("http")) {
                            jsonObject.addProperty("authorizationImageBase64", urlToBase64(authorizationPath));
                        } else {
                            jsonObject.addProperty("authorizationImageBase64", fileToBase64(authorizationPath));
                        }
                        if (licensePath.startsWith("http")) {
                            jsonObject.addProperty("companyLicenceImageBase64", urlToBase64(licensePath));
                        } else {
                            jsonObject.addProperty("companyLicenceImageBase64", fileToBase64(licensePath));
                        }
                    } else {
                        jsonObject.addProperty("authorizationImageBase64", fileToBase64(authorizationPath));
                        jsonObject.addProperty("companyLicenceImageBase64", fileToBase64(licensePath));
                    }
                    jsonObject.addProperty("companyName", companyName);
                    jsonObject.addProperty("sellerCode", sellerCode);
                    jsonObject.addProperty("socialCreditNumber", socialCreditNumber);
                    String payload = jsonObject.toString();
                    event.setSuccess(true);
                    event.setReRegister(reRegister);
                    event.setPayload(payload);
                } catch (Exception e) {
                    // Only an exception while building marks the event failed; it is posted either
                    // way, so the main thread always hears back.
                    event.setSuccess(false);
                }
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Compresses a picked image into the app image directory. On success it replaces the
     * authorization or licence path, chosen by isAuthorization, with the compressed file's
     * absolute path. Either outcome is reported through a CompressEvent handled on the main
     * thread.
     */
    public void compressImage(String path, final boolean isAuthorization) {
        // ignoreBy(100) leaves images under 100 KB uncompressed, and setFocusAlpha(false) drops
        // the alpha channel.
        Luban.with(context)
                .load(path)
                .ignoreBy(100)
                .setFocusAlpha(false)
                .setTargetDir(FileConfig.getImagePath(context))
                .filter(new CompressionPredicate() {
                    // Skips empty paths and GIFs, compared case-insensitively, so PHOTO.GIF is
                    // excluded.
                    @Override
                    public boolean apply(String path) {
                        return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                    }

                })
                .setRenameListener(new OnRenameListener() {
                    // Names the compressed file after the MD5 of the source path
                    @Override
                    public String rename(String filePath) {
                        // The name stays empty if MD5 is unavailable. The same source path always
                        // maps to the same output name.
                        String fileName = "";
                        try {
                            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                            messageDigest.update(filePath.getBytes());
                            // Sign 1 keeps the digest non-negative; toString(32) drops leading
                            // zeros, so a name can be shorter than the 26 digits a 128-bit value
                            // needs.
                            BigInteger bigInteger = new BigInteger(1, messageDigest.digest());
                            fileName = bigInteger.toString(32);
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                        return fileName;
                    }
                })
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {
                        CompressEvent compressEvent = new CompressEvent();
                        try {
                            if (isAuthorization) {
                                EnterprisePresenter.this.authorizationPath = file.getAbsolutePath();
                            } else {
                                EnterprisePresenter.this.licensePath = file.getAbsolutePath();
                            }
                            compressEvent.setSuccess(true);
                        } catch (Exception e) {
                            compressEvent.setSuccess(false);
                            e.printStackTrace();
                        } finally {
                            // Posted from finally, so the handler still runs and hides loading
                            // even if storing the path throws.
                            EventBus.getDefault().post(compressEvent);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        CompressEvent compressEvent = new CompressEvent();
                        compressEvent.setSuccess(false);
                        EventBus.getDefault().post(compressEvent);
                    }
                }).launch();
    }

    /**
     * Shared end of compressImage: it hides the loading indicator for both outcomes and toasts
     * only on failure. EventBus routes by parameter type, so this overload receives only
     * CompressEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CompressEvent event) {
        try {
            view.hideLoading();
            if (!event.isSuccess()) {
                ToastUtil.showBottomToast(context, R.string.string_compress_failed);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Private signal types posted on EventBus; because they are private nested classes, only this
     * presenter's subscriber methods can name them.
     */
    private static class CompressEvent {
        private boolean success;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }

    private static class UploadEvent {

        private String payload;

        /**
         * False by default, so an event posted without setSuccess reads as a failure.
         */
        private boolean success = false;

        /**
         * Read directly by onEventMainThread, because it has no getter.
         */
        private boolean reRegister = false;

        public String getPayload() {
            return payload;
        }

        public void setPayload(String payload) {
            this.payload = payload;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setReRegister(boolean reRegister) {
            this.reRegister = reRegister;
        }
    }

    /**
     * Downloads the image with GET and a 10-second connect timeout, then Base64-encodes it. A
     * non-200 status or any exception returns null without logging, while finally still closes the
     * stream and recycles the Bitmap. This method must run off the main thread.
     */
    private String urlToBase64(String urlPath) {
        InputStream is = null;
        Bitmap bitmap = null;
        String result = null;
        try {
            URL url = new URL(urlPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            result = BitmapUtil.bitmapToBase64(bitmap);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return result;
    }

    /**
     * Clears both image paths before the base detach, so a later attach starts with nothing
     * selected and commitEnterpriseInfo asks for both images again.
     */
    @Override
    public void detachView() {
        authorizationPath = null;
        licensePath = null;
        super.detachView();
    }
}
