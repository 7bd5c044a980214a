/*
 * Signs a document with a locally held certificate in two server round trips. loadCertificates
 * initializes the certificate manager on a worker thread and posts the certificates as SignParams.
 * The main-thread handler picks one, directly or through a chooser dialog, and generateBill asks
 * the server for a hash. retry then opens the PIN dialog, and signFile signs the decoded hash on a
 * worker thread and posts a SignatureFileInfo, whose handler submits the result through
 * appendSignature. Fields hold the request parameters, the chosen certificate and the bill
 * response between these asynchronous steps.
 */
package cn.valnetia.electronic.signature.scan.mvp;

import android.app.Dialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import cn.valnetia.baselibrary.utils.ThreadPool;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.events.SignParams;
import cn.valnetia.electronic.signature.events.SignatureFileInfo;
import cn.valnetia.electronic.signature.logger.Logger;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.network.api.SignatureApi;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.electronic.signature.network.callback.SignatureFileResponseParser;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.electronic.signature.network.response.SignatureFileResponse;
import cn.valnetia.electronic.signature.view.activity.ScanSignatureActivity;
import cn.valnetia.electronic.signature.view.dialog.PinInputWithPkiDialog;
import cn.valnetia.electronic.signature.widget.CertificateChooseDialog;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.spark.cm.sdk.business.InitResult;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import cn.valnetia.spark.cm.sdk.data.response.DataProcessResponse;
import cn.valnetia.widget.ToastUtil;

import com.google.gson.JsonObject;

import cn.valnetia.zensatra.base.library.http.RequestCanceller;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanSignaturePresenter extends BasePresenter<ScanSignatureView> {
	private PinInputWithPkiDialog pinDialog;
	private ScanSignatureActivity activity;
	/**
	 * certificate and fileResponse are assigned together only after a successful bill response;
	 * retry checks both to choose between the PIN step and a full restart.
	 */
	private Certificate certificate;
	private SignatureFileResponse fileResponse;
	private String fileId;
	private String start;
	private String end;
	private String note;
	/**
	 * Set when the user cancels the chooser and never reset here, so afterwards every successful
	 * bill response opens the PIN dialog at once through retry.
	 */
	private boolean cancelled = false;
	private CertificateChooseDialog certChooseDialog;

	public ScanSignaturePresenter(ScanSignatureActivity activity) {
		super(true);
		this.activity = activity;
	}

	/**
	 * The arguments go into fields because the chooser listener, retry and the submit step reuse
	 * them after the asynchronous hops.
	 */
	public void loadCertificates(String fileId, String start, String end, String note) {
		this.start = start;
		this.end = end;
		this.note = note;
		this.fileId = fileId;
		view.showLoading(activity.getString(R.string.string_geting_operation));

		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				SignParams signParams = new SignParams();
				String userId = PrefProvider.getUserPref().getUserId();
				try {
					InitResult initResult = CertificateManager.getInstance().initialize(userId);
					// An initialization failure is posted as unauthorized with its message in the
					// name field, then returns so only one event goes out.
					if (!initResult.isSuccess()) {
						signParams.setAuthorized(false);
						signParams.setName(initResult.getMessage());
						EventBus.getDefault().post(signParams);
						return;
					}
					List<Certificate> list = new ArrayList<>();
					CertificateManager manager = CertificateManager.getInstance();
					list = manager != null ? manager.getDualCertificates() : list;
					signParams.setCertificates(list);
					signParams.setAuthorized(true);
				} catch (Exception e) {
					signParams.setAuthorized(false);
					signParams.setName(e.getMessage());
				}
				EventBus.getDefault().post(signParams);
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SignParams signParams) {
		// An unauthorized result shows its name text as the error; an authorized null or empty
		// list shows the no-certificate alert.
		if (signParams.isAuthorized()) {
			if (signParams.getCertificates() != null && signParams.getCertificates().size() > 0) {
				if (signParams.getCertificates().size() > 1) {
					// The chooser and its listener are built once; later events only replace the
					// data, and the listener reads fileId, start, end and note from fields, so it
					// uses the latest values.
					if (certChooseDialog == null) {
						certChooseDialog = new CertificateChooseDialog(activity, signParams.getCertificates());
						certChooseDialog.setCancelable(false);
						certChooseDialog.setCanceledOnTouchOutside(false);
						certChooseDialog.setListener(new CertificateChooseDialog.CertSelectListener() {
							@Override
							public void onSelect(Dialog dialog, Certificate certificate) {
								// A certificate whose private key is not accessible is refused
								// with an alert, both here and in the single-certificate path.
								if (certificate.isPrivateKeyAccessible()) {
									generateBill(certificate, fileId, start, end, note);
								} else {
									view.showErrorAlert(context.getString(R.string.string_cert_can_not_use));
								}
							}

							@Override
							public void cancel() {
								cancelled = true;
								view.hideLoading();
							}
						});
					} else {
						certChooseDialog.setData(signParams.getCertificates());
					}
					certChooseDialog.show();

				} else {
					Certificate certificate = signParams.getCertificates().get(0);
					if (certificate.isPrivateKeyAccessible()) {
						generateBill(certificate, fileId, start, end, note);
					} else {
						view.showErrorAlert(context.getString(R.string.string_cert_can_not_use));
					}
				}
			} else {
				view.showErrorAlert(context.getString(R.string.string_no_cert));
			}
		} else {
			view.showErrorAlert(signParams.getName());
		}
	}

	/**
	 * The bill request adds the certificate fingerprint; its response supplies the hash to sign
	 * and the file details used when submitting.
	 */
	private void generateBill(Certificate certificate, String fileId, String start, String end, String note) {
		JsonObject object = new JsonObject();
		object.addProperty("fileId", fileId);
		object.addProperty("start", start);
		object.addProperty("end", end);
		object.addProperty("note", note);
		object.addProperty("fingerprint", certificate.getFingerPrint());
		String accessToken = PrefProvider.getUserPref().getAccessToken();
		SignatureApi.getInstance().generateHash("bill_tag", accessToken, object.toString(), new
				SignatureFileResponseParser() {
					@Override
					public void onError(Call call, Exception e, int id) {
						try {
							view.showErrorAlert(context.getString(R.string.string_server_error));
						} catch (Exception e1) { }
					}

					@Override
					public void onResponse(SignatureFileResponse response, int id) {
						try {
							// On code 0 the certificate and response are stored before showInfo,
							// which gets the field just assigned. A 401 code goes to login, and
							// other codes show the server message or a fixed fallback.
							if (response.getCode() == 0) {
								view.hideLoading();
								ScanSignaturePresenter.this.certificate = certificate;
								ScanSignaturePresenter.this.fileResponse = response;
								view.showInfo(fileResponse);
								if(cancelled){
									retry();
								}
							} else if (response.getCode() == 401) {
								view.skipToLogin();
							} else {
								view.showErrorAlert(response.getMessage() != null ? response.getMessage() : "bill generate failed");
							}
						} catch (Exception e) {
							// Any exception while handling the response only hides the loading
							// state.
							view.hideLoading();
						}
					}
				});
	}

	/**
	 * With both the certificate and the bill stored this goes straight to the PIN step; otherwise
	 * the whole flow restarts with the saved parameters.
	 */
	public void retry() {
		if (certificate != null && fileResponse != null) {
			showPinDialog(certificate, fileResponse);
		} else {
			loadCertificates(fileId, start, end, note);
		}
	}

	private void showPinDialog(final Certificate certificate, final SignatureFileResponse fileResponse) {
		// The dialog is built once, but the listener is replaced on each call, so it signs with
		// the certificate and bill passed in now.
		if (pinDialog == null) {
			pinDialog = new PinInputWithPkiDialog(activity, activity.getString(R.string.string_sweet_tip));
			pinDialog.setCanceledOnTouchOutside(false);
		}

		pinDialog.setListener(new PinInputWithPkiDialog.AlertDialogListener() {
			@Override
			public void onCancel() {
				view.hideLoading();
				pinDialog.cancel();
			}

			@Override
			public void onData(String pin) {
				pinDialog.cancel();
				view.showLoading(context.getString(R.string.string_operating_waiting));
				signFile(pin, certificate, fileResponse);
			}
		});
		pinDialog.show();

		String text = String.format(activity.getString(R.string.string_pin_signature_tip), fileResponse.getData()
																									   .getFileInfo()
																									   .getFileName());
		SpannableStringBuilder span = new SpannableStringBuilder(text);
		int color = context.getResources()
						   .getColor(R.color.pdf_menu_color);
		// The colored range runs from index 7 to nine characters before the end of the formatted
		// text, so it depends on the exact wording of the tip resource.
		span.setSpan(new ForegroundColorSpan(color), 7, text.length() - 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		pinDialog.setDesc(span);
	}

	private void signFile(final String pin, final Certificate certificate, final SignatureFileResponse fileResponse) {
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				SignatureFileInfo fileInfo = new SignatureFileInfo();
				try {
					if (certificate != null) {
						String userId = PrefProvider.getUserPref().getUserId();
						// The manager is initialized again for the current user; a failure posts
						// an unselected result carrying the message and returns.
						InitResult initResult = CertificateManager.getInstance().initialize(userId);
						if (!initResult.isSuccess()) {
							fileInfo.setSelected(false);
							fileInfo.setFilePath(initResult.getMessage());
							EventBus.getDefault().post(fileInfo);
							return;
						}
						// The bill's sh value is base64-decoded and signed with the certificate's
						// private key, unlocked by the entered PIN.
						DataProcessResponse response = CertificateManager.getInstance()
																		 .signPkcs1Bytes(certificate, cn.com.ixvolio.jcee.codec.Base64Codec.decode(fileResponse.getData()
																																.getSh()), pin);
						// On ret 0 the event carries signing data in its file fields: fileName
						// holds the base64 certificate, fileUrl the signing result, and response
						// the bill, with selected marking success.
						if (response.getRet() == 0) {
							try {
								fileInfo.setFileName(certificate.getX509Certificate()
																.toBase64String());
								fileInfo.setFileUrl(response.getResult());
								fileInfo.setResponse(fileResponse);
								fileInfo.setSelected(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// A non-zero ret passes the library message through filePath, which
							// the main-thread handler shows as the error.
							fileInfo.setSelected(false);
							fileInfo.setFilePath(response.getMessage());
							Logger.e("签名失败");
						}
					} else {
						fileInfo.setFilePath("certificate get failed");
						fileInfo.setSelected(false);
					}
				} catch (Exception e) {
					// Anything thrown while signing, such as a malformed hash, is reported as a failure.
					fileInfo.setSelected(false);
					fileInfo.setFilePath(e.getMessage());
				}

				EventBus.getDefault().post(fileInfo);
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SignatureFileInfo fileInfo) {
		// The submit body joins identifiers from the stored bill with the certificate, the signing
		// result and the note and range saved by loadCertificates.
		if (fileInfo.isSelected()) {
			try {
				JsonObject object = new JsonObject();
				object.addProperty("fileId", fileInfo.getResponse()
													 .getData()
													 .getFileId());
				object.addProperty("hashKey", fileInfo.getResponse()
													  .getData()
													  .getHashKey());
				object.addProperty("certBase64", fileInfo.getFileName());
				object.addProperty("p1", fileInfo.getFileUrl());
				object.addProperty("stampId", fileInfo.getResponse()
													  .getData()
													  .getStampId());
				object.addProperty("templateId", fileInfo.getResponse()
														 .getData()
														 .getTemplateId());
				object.addProperty("note", note);
				object.addProperty("start", start);
				object.addProperty("end", end);
				submitSignature(object.toString());
			} catch (Exception e) {
				view.hideLoading();
				ToastUtil.showBottomToast(context, "参数构造失败");
			}
		} else {
			view.showErrorAlert(fileInfo.getFilePath());
		}
	}

	private void submitSignature(String requestBody) {
		String accessToken = PrefProvider.getUserPref().getAccessToken();
		SignatureApi.getInstance().appendSignature("signature_tag", accessToken, requestBody, new CommonCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				try {
					view.showErrorAlert(context.getString(R.string.string_server_error));
				} catch (Exception e1) { }
			}

			@Override
			public void onResponse(CommonResponse response, int id) {
				try {
					// Success finishes the activity; a 401 code goes to login, and other codes
					// show the server message or the generic failure text.
					if (response.getCode() == 0) {
						view.hideLoading();
						ToastUtil.showBottomToast(context, activity.getString(R.string.string_signature_success));
						activity.finish();
					} else if (response.getCode() == 401) {
						view.skipToLogin();
					} else {
						view.showErrorAlert(response.getMessage() != null ? response.getMessage() : context.getString(R.string.string_signature_failed));
					}
				} catch (Exception e) {}
			}
		});
	}

	@Override
	public void detachView() {
		if (pinDialog != null && pinDialog.isShowing()) {
			pinDialog.cancel();
		}
		pinDialog = null;
		activity = null;

		if (certChooseDialog != null && certChooseDialog.isShowing()) {
			certChooseDialog.cancel();
		}
		certChooseDialog = null;

		// Pending requests are cancelled by their tags before the base class detaches.
		RequestCanceller.getInstance()
						.cancelTag("bill_tag");
		RequestCanceller.getInstance()
						.cancelTag("signature_tag");
		RequestCanceller.getInstance()
						.cancelTag("SMS_SIGN_VERIFY_TAG");
		RequestCanceller.getInstance()
						.cancelTag("SMS_SIGN_TAG");
		super.detachView();

	}
}
