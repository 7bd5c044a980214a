/*
 * Binds a handwritten signature image to the user's personal certificate on the server. onData
 * keeps the certificate whose name contains the user's real name, after loadCertificateList
 * requests the local list. captureSignature renders the pad to a PNG on a worker thread and posts
 * a SignatureImage through EventBus. onEventMainThread receives it on the main thread and sends it
 * with that certificate to bindSignature. The certificate must already be loaded when the image
 * arrives, or the handler stops with a missing-certificate toast.
 */
package cn.valnetia.electronic.signature.handwrite.mvp;

import android.graphics.Bitmap;

import cn.valnetia.baselibrary.utils.BitmapUtil;
import cn.valnetia.baselibrary.utils.ThreadPool;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.network.api.CertificateApi;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.signature.library.view.SignaturePad;
import cn.valnetia.spark.cm.sdk.business.service.CertificateService;
import cn.valnetia.spark.cm.sdk.callback.CertListCallback;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import cn.valnetia.widget.ToastUtil;

import com.google.gson.JsonObject;

import java.security.cert.CertificateEncodingException;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HandwriteSignPresenter extends BasePresenter<HandwriteSignView> implements CertListCallback {
	/**
	 * Assigned only on a name match in onData and never cleared, so an earlier match survives a
	 * later list without one.
	 */
	private Certificate certificate;

	public HandwriteSignPresenter() {
		super(true);
	}

	/**
	 * 签名图片生成后，与个人证书一起提交绑定
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SignatureImage signatureImage) {
		// A null image means rendering or encoding failed in captureSignature, so nothing is sent.
		if (signatureImage.image != null) {
			if (certificate == null) {
				ToastUtil.showBottomToast(context, R.string.string_you_have_not_personal_cert);
				view.hideLoading();
				return;
			}
			String accessToken = PrefProvider.getUserPref()
											 .getAccessToken();
			String userId = PrefProvider.getUserPref()
										.getUserId();
			String base64Img = signatureImage.image;
			JsonObject requestBody = new JsonObject();
			try {
				// If encoding fails, the exception is only printed and the request goes out
				// without base64Cert.
				requestBody.addProperty("base64Cert", certificate.getX509Certificate()
																  .toBase64String());
			} catch (CertificateEncodingException e) {
				e.printStackTrace();
			}
			requestBody.addProperty("userId", userId);
			requestBody.addProperty("base64Img", base64Img);
			CertificateApi.getInstance()
						  .bindSignature(null, accessToken, requestBody.toString(), new CommonCallback() {
							  @Override
							  public void onError(Call call, Exception e, int id) {
								  try {
									  view.showErrorAlert(context.getString(R.string.string_server_error));
								  } catch (Exception e1) {}
							  }

							  @Override
							  public void onResponse(CommonResponse response, int id) {
								  try {
									  view.hideLoading();
									  // Only code 0 counts as success; any other code shows the
									  // server message and keeps the page open.
									  if (response.getCode() == 0) {
										  ToastUtil.showBottomToast(context, R.string.string_signature_bind_success);
										  view.finishActivity();
									  } else {
										  view.showErrorAlert(response.getMessage());
									  }
								  } catch (Exception e) {}
							  }
						  });
		} else {
			view.showErrorAlert("手写签名设置失败");
		}
	}

	public void loadCertificateList() {
		new CertificateService().getCertificateList(this);
	}


	public void captureSignature(final SignaturePad pad) {
		view.showLoading(context.getString(R.string.string_sign_setting));
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				SignatureImage signatureImage = new SignatureImage();
				try {
					int width = 400;
					// Height keeps the pad's aspect ratio at a fixed width of 400: an 800 by 600
					// pad gives 400 * 600 / 800 = 300. A zero-width pad throws here, and the catch
					// leaves the image null.
					int height = width * pad.getHeight() / pad.getWidth();
					String base64Png = BitmapUtil.bitmapToBase64(pad.getFixedSizeSignatureBitmap(width, height), Bitmap.CompressFormat.PNG);
					if (base64Png != null) {
						signatureImage.image = base64Png;
					}
				} catch (Exception e) {

				} finally {
					// Posting in finally makes the main-thread handler run on every path, with a
					// null image after any failure.
					EventBus.getDefault()
					 .post(signatureImage);
				}
			}
		});
	}

	@Override
	public void onData(List<Certificate> certificates) {
		if (certificates != null && certificates.size() > 0) {
			String userId = PrefProvider.getUserPref()
										.getUserId();
			UserInfo user = PrefProvider.getUserPref()
										.getUserInfo(userId);
			String realName = null;
			if (user != null) {
				realName = user.getName();
			}
			// The loop does not break, so if several names contain the real name the last one
			// wins; a null real name matches nothing.
			for (Certificate certificate : certificates) {
				if (realName != null && certificate.getName()
							   .contains(realName)) {
					this.certificate = certificate;
				}
			}

			if (this.certificate == null) {
				view.showErrorAlert(context.getString(R.string.string_you_have_not_personal_cert));
			}
		} else {
			// A null or empty list is handled like a missing personal certificate.
			view.hideLoading();
			ToastUtil.showBottomToast(context, R.string.string_you_have_not_personal_cert);
		}
	}

	@Override
	public void onError(String message) {
		ToastUtil.showBottomToast(context, "本地证书提取失败");
	}


	/**
	 * Carries the encoded PNG from the worker thread to the main thread; image stays null unless
	 * encoding returned a string.
	 */
	private static class SignatureImage {
		private String image;
	}
}
