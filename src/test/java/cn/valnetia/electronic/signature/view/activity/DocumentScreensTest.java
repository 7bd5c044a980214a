/*
 * Exercises the document screens end to end against the server in app.server. Each test starts
 * from a logged-in, verified user whose info is stored locally, opens list, preview, verify or
 * scan screens through AppRun, and checks both what the views show and what the server recorded.
 * Certificates for signing are made by issue, which goes through the same API calls and local
 * CertificateManager steps as the certificate screen, so a later PIN dialog can sign with them.
 * Small helpers read or click text anywhere in a view tree, and field reaches private state by
 * reflection so a test can alter what a screen's presenter holds before signing.
 */
package cn.valnetia.electronic.signature.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import cn.com.ixvolio.jcee.cm.impl.PKCS10CertificationRequest;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import cn.valnetia.electronic.signature.AppRun;
import cn.valnetia.electronic.signature.EApplication;
import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.account.PrefProvider;
import cn.valnetia.electronic.signature.adapter.SignatureAdapter;
import cn.valnetia.electronic.signature.bean.UserInfo;
import cn.valnetia.electronic.signature.config.FileConfig;
import cn.valnetia.electronic.signature.network.api.CertificateApi;
import cn.valnetia.electronic.signature.network.callback.CertIssueCallback;
import cn.valnetia.electronic.signature.network.callback.CommonCallback;
import cn.valnetia.electronic.signature.network.response.CertIssueResponse;
import cn.valnetia.electronic.signature.network.response.CommonResponse;
import cn.valnetia.electronic.signature.network.response.SignatureFileResponse;
import cn.valnetia.electronic.signature.network.response.VerifyResponse;
import cn.valnetia.electronic.signature.view.dialog.PinInputWithPkiDialog;
import cn.valnetia.electronic.signature.view.fragment.FileFragment;
import cn.valnetia.electronic.signature.widget.CertificateChooseDialog;
import cn.valnetia.smartrefreshlibrary.layout.SmartRefreshLayout;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;
import cn.valnetia.spark.cm.sdk.data.response.ObjectResponse;
import cn.valnetia.spark.cm.sdk.data.response.OnlineIssueResponse;
import cn.valnetia.stub.server.Accounts;
import cn.valnetia.stub.server.StubServer;

/** Documents: the lists, the PDF preview, signing, verification and signing from a QR code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text metrics for the screens' precomputed text
public class DocumentScreensTest {
    /**
     * A phone apart from the account tests' numbers; setUp logs it in and marks it verified on the
     * server.
     */
    private static final String PHONE = "13800000012";
    private AppRun app;
    /**
     * The logged-in user; its id selects the server's document and certificate lists for that
     * user.
     */
    private Accounts.User user;

    @Before
    public void setUp() throws Exception {
        app = new AppRun();
        EApplication.setSplashShown(true); // as the launcher leaves it
        user = app.loggedIn(PHONE, "abc12345");
        // The server sees the user as verified under this name, and the same name goes into the
        // locally stored user info under the user's id.
        app.server.accounts().setVerified(PHONE, "张三", "110101199003077777");
        UserInfo info = new UserInfo();
        info.setId(user.id);
        info.setName("张三");
        info.setStatus(1);
        PrefProvider.getUserPref().saveUserInfo(user.id, info);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void listsPageTenAtATimeUntilNoMoreAndShowEmptySigned() throws Exception {
        FileActivity unsigned = AppRun.open(FileActivity.class, new Intent().putExtra("file_type_key", 0));
        RecyclerView list = unsigned.findViewById(R.id.list_view);
        // The first page holds ten rows; the next load adds the two that remain, giving 12.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 10));
        SmartRefreshLayout layout = unsigned.findViewById(R.id.refreshLayout);
        unsigned.onLoadMore(layout);
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 12));
        unsigned.onLoadMore(layout);
        // A third load finds nothing more, which the refresh layout's private noMoreData flag,
        // read by reflection, records.
        assertTrue(AppRun.waitFor(() -> field(layout, "noMoreData").equals(true)));
        assertEquals(12, list.getAdapter().getItemCount());
        unsigned.onRefresh(layout);
        // Refreshing starts again from the first page, so the list drops back to ten rows.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 10));

        FileActivity signed = AppRun.open(FileActivity.class, new Intent().putExtra("file_type_key", 1));
        // The signed list is empty for this user: the empty layout shows and the list itself is
        // gone.
        assertTrue(AppRun.waitFor(() -> signed.findViewById(R.id.no_data_layout).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, signed.findViewById(R.id.list_view).getVisibility());
    }

    @Test
    public void homeShowsTwoOfEachListAndItsFooterOpensTheFullList() throws Exception {
        AppRun.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        MainActivity home = (MainActivity) AppRun.follow();
        FileFragment[] tabs = new FileFragment[2];
        // The file tabs are child fragments of the home screen's top fragments, so each child
        // manager is searched; each tab goes at the index its type argument gives, once its view
        // exists.
        assertTrue(AppRun.waitFor(() -> {
            for (Fragment top : home.getSupportFragmentManager().getFragments()) {
                for (Fragment f : top.getChildFragmentManager().getFragments()) {
                    if (f instanceof FileFragment && f.getView() != null) {
                        tabs[f.getArguments().getInt("type")] = (FileFragment) f;
                    }
                }
            }
            // The unsigned tab shows 3 rows, two documents plus the footer, while the signed tab
            // shows its empty layout.
            return tabs[0] != null && tabs[1] != null
                    && ((RecyclerView) tabs[0].getView().findViewById(R.id.list_view)).getAdapter().getItemCount() == 3
                    && tabs[1].getView().findViewById(R.id.no_data_layout).getVisibility() == View.VISIBLE;
        }));
        RecyclerView recent = tabs[0].getView().findViewById(R.id.list_view);
        // Position 2 is the footer, which opens the full unsigned list with its first page of ten.
        tabs[0].onItemClick(recent, 2);
        Activity all = AppRun.follow();
        assertTrue(all instanceof FileActivity);
        RecyclerView list = all.findViewById(R.id.list_view);
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 10));
    }

    @Test
    public void failedLoadMoreAsksForTheSamePageAgain() throws Exception {
        FileActivity unsigned = AppRun.open(FileActivity.class, new Intent().putExtra("file_type_key", 0));
        RecyclerView list = unsigned.findViewById(R.id.list_view);
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 10));
        List<String> asked = new ArrayList<>();
        // From here every request fails with HTTP 500 and records the page it asked for.
        app.server.route("POST", "/api/biz/sign/biz/waiting/file/page", r -> {
            asked.add(StubServer.str(r.json(), "currentPage"));
            return StubServer.Reply.status(500, "down");
        });
        SmartRefreshLayout layout = unsigned.findViewById(R.id.refreshLayout);
        unsigned.onLoadMore(layout);
        assertTrue(AppRun.waitFor(() -> asked.size() == 1));
        String error = unsigned.getString(R.string.string_server_error);
        // A failed load shows the server-error string as a toast.
        assertTrue(AppRun.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast())));
        unsigned.onLoadMore(layout);
        assertTrue(AppRun.waitFor(() -> asked.size() == 2));
        // Both attempts asked for page 2: the failure did not move the page counter forward.
        assertEquals("[2, 2]", asked.toString());
    }

    @Test
    public void loadMoreRefusedByTheServerAsksForTheSamePageAgain() throws Exception {
        String[] paths = {"/api/biz/sign/biz/waiting/file/page", "/api/biz/sign/biz/already/file/page"};
        for (int type = 0; type < 2; type++) {
            List<String> asked = new ArrayList<>();
            // The first request answers a full page of ten rows, so the screen expects more; every
            // later one is refused.
            app.server.route("POST", paths[type], r -> {
                asked.add(StubServer.str(r.json(), "currentPage"));
                if (asked.size() > 1) {
                    // Reply.fail carries its message, which the screen shows as the toast checked
                    // below.
                    return StubServer.Reply.fail(500, "稍后再试");
                }
                JsonArray rows = new JsonArray();
                for (int i = 0; i < 10; i++) {
                    JsonObject row = new JsonObject();
                    row.addProperty("fileId", "f" + i);
                    row.addProperty("fileName", "合同" + i + ".pdf");
                    row.addProperty("date", "2024-01-01");
                    row.addProperty("sentUserName", "人力资源部");
                    rows.add(row);
                }
                JsonObject data = new JsonObject();
                data.add("data", rows);
                return StubServer.Reply.ok(data);
            });
            FileActivity files = AppRun.open(FileActivity.class, new Intent().putExtra("file_type_key", type));
            RecyclerView list = files.findViewById(R.id.list_view);
            assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 10));
            SmartRefreshLayout layout = files.findViewById(R.id.refreshLayout);
            ShadowToast.reset();
            files.onLoadMore(layout);
            assertTrue(AppRun.waitFor(() -> "稍后再试".equals(ShadowToast.getTextOfLatestToast())));
            files.onLoadMore(layout);
            assertTrue(AppRun.waitFor(() -> asked.size() == 3));
            // Page 1 once, then page 2 for both the refused load and the retry.
            assertEquals("[1, 2, 2]", asked.toString());
        }
    }

    @Test
    public void previewShowsTheCardThenThePdfWithFirstAndLastPage() throws Exception {
        String fileId = app.server.documents().fileIds(user.id, false).get(0);
        PdfPreviewActivity preview = openPreview(fileId, false);
        // The card in tip_layout shows the file name and who sent it before any PDF is loaded.
        assertTrue(texts(preview.findViewById(R.id.tip_layout)).contains("劳动合同.pdf"));
        assertTrue(texts(preview.findViewById(R.id.tip_layout)).contains("该合同由 人力资源部 发起"));
        preview.findViewById(R.id.sign_btn).performClick();
        PDFView pdf = preview.findViewById(R.id.pdfView);
        assertTrue(AppRun.waitFor(() -> pdf.getPageCount() == 3));
        // The downloaded document lands in the PDF save path as unitid_file.
        assertTrue(new File(FileConfig.getPdfSavePath(preview), "unitid_file").length() > 0);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.menu_layout).getVisibility());
        preview.findViewById(R.id.end_page_btn).performClick();
        // Pages count from zero, so the last of three is 2.
        assertEquals(2, pdf.getCurrentPage());
        preview.findViewById(R.id.first_page_btn).performClick();
        assertEquals(0, pdf.getCurrentPage());
    }

    @Test
    public void previewKeepsItsDocumentWhenRecreated() throws Exception {
        String fileId = app.server.documents().fileIds(user.id, false).get(0);
        ActivityController<PdfPreviewActivity> screen = Robolectric.buildActivity(PdfPreviewActivity.class,
                openPreview(fileId, false).getIntent()).setup();
        // a rotation: the system builds the screen again from its saved state
        screen.recreate();
        PdfPreviewActivity preview = screen.get();
        assertTrue(texts(preview.findViewById(R.id.tip_layout)).contains("劳动合同.pdf"));
        preview.findViewById(R.id.sign_btn).performClick();
        PDFView pdf = preview.findViewById(R.id.pdfView);
        assertTrue(AppRun.waitFor(() -> pdf.getPageCount() == 3));
    }

    @Test
    public void signChoosesTheCertificateRefusesAWrongPinAndMovesTheDocumentToSigned() throws Exception {
        // Two certificates, personal under PIN 111111 and enterprise under 222222, so the chooser
        // has two rows.
        issue(false, "111111");
        issue(true, "222222");
        String fileId = app.server.documents().fileIds(user.id, false).get(0);
        PdfPreviewActivity preview = openPreview(fileId, false);
        preview.findViewById(R.id.sign_btn).performClick();
        PDFView pdf = preview.findViewById(R.id.pdfView);
        assertTrue(AppRun.waitFor(() -> pdf.getPageCount() == 3));

        // The first pass uses a wrong PIN and must sign nothing; the second uses the personal
        // certificate's PIN.
        for (String pin : new String[]{"999999", "111111"}) {
            preview.findViewById(R.id.operation_btn).performClick();
            // The operation button first asks for confirmation; clicking 确定 leads to the
            // certificate chooser.
            click(ShadowDialog.getLatestDialog(), "确定");
            assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CertificateChooseDialog
                    && ShadowDialog.getLatestDialog().isShowing()));
            ListView certs = ShadowDialog.getLatestDialog().findViewById(R.id.cert_list);
            // The personal certificate's row is the one showing the user's name, so the rows'
            // order is not relied on.
            int personal = texts(certs.getChildAt(0)).contains("张三") ? 0 : 1;
            certs.performItemClick(certs.getChildAt(personal), personal, personal);
            enterPin(pin);
            if (pin.startsWith("9")) {
                // One second of looper and real time for a signature that must not come.
                settle(1000);
                assertEquals(0, app.server.documents().signatureCount(fileId));
            }
        }
        // allDialogs becomes the failure message, listing every dialog shown if the signature
        // never arrives.
        assertTrue(allDialogs(), AppRun.waitFor(() -> app.server.documents().signatureCount(fileId) == 1));
        assertTrue(app.server.documents().fileIds(user.id, true).contains(fileId));
        // When signing ends, the operation button turns into the verify button and the PDF sits on
        // its last page.
        assertTrue(AppRun.waitFor(() -> ((TextView) preview.findViewById(R.id.operation_btn)).getText().toString()
                .equals(preview.getString(R.string.string_signature_verify)) && pdf.getCurrentPage() == 2));
    }

    @Test
    public void verifyListsEachSignatureWithItsCertificate() throws Exception {
        issue(false, "111111");
        String fileId = app.server.documents().fileIds(user.id, false).get(1);
        // Signs the second unsigned document through the scan screen, so the preview below opens
        // it from the signed list.
        signFromQrCode(fileId, "111111", null);
        assertTrue(AppRun.waitFor(() -> app.server.documents().signatureCount(fileId) == 1));

        PdfPreviewActivity preview = openPreview(fileId, true);
        preview.findViewById(R.id.operation_btn).performClick();
        Activity verify = AppRun.follow();
        assertTrue(verify instanceof VerifySignatureActivity);
        RecyclerView list = verify.findViewById(R.id.verify_list);
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 1));
        // Gives the list time to lay out its row; the result is not asserted because the next
        // lines read that row directly.
        AppRun.waitFor(() -> list.getChildCount() == 1);
        String row = texts(list.getChildAt(0));
        // The row shows the signer's name and the SM3withSM2 algorithm from the signature's
        // certificate.
        assertTrue(row, row.contains("张三") && row.contains("SM3withSM2"));

        // the same row bound to a signature the server sent without certificate and signature details
        ((SignatureAdapter) list.getAdapter()).resetData(new ArrayList<>(List.of(new VerifyResponse.DataBean.ValidInfosBean())));
        assertTrue(AppRun.waitFor(() -> list.getChildCount() == 1 && !texts(list.getChildAt(0)).contains("张三")));
        String bare = texts(list.getChildAt(0));
        // With no details, the row shows neither the algorithm nor the success text.
        assertFalse(bare, bare.contains("SM3withSM2") || bare.contains(verify.getString(R.string.string_this_sign_verify_success)));
    }

    @Test
    public void signFromQrCodeShowsTheNamesAndFinishes() throws Exception {
        issue(false, "111111");
        String fileId = app.server.documents().fileIds(user.id, false).get(2);
        ScanSignatureActivity scan = signFromQrCode(fileId, "111111", null);
        String shown = texts(scan.getWindow().getDecorView());
        // The scan screen shows the file name and the signing template as labelled lines before
        // the user signs.
        assertTrue(shown, shown.contains("待签文件：租赁合同.pdf") && shown.contains("签章模板：签名页右下角"));
        assertTrue(allDialogs(), AppRun.waitFor(scan::isFinishing));
        assertEquals(1, app.server.documents().signatureCount(fileId));
    }

    @Test
    public void signatureOverAChangedHashIsRefused() throws Exception {
        issue(false, "111111");
        String fileId = app.server.documents().fileIds(user.id, false).get(0);
        // Flips the lowest bit of the first byte of the hash the presenter holds, after the screen
        // loaded it and before the signature is made.
        ScanSignatureActivity scan = signFromQrCode(fileId, "111111", presenter -> {
            SignatureFileResponse response = (SignatureFileResponse) field(presenter, "fileResponse");
            byte[] hash = Base64.getDecoder().decode(response.getData().getSh());
            hash[0] ^= 1;
            response.getData().setSh(Base64.getEncoder().encodeToString(hash));
        });
        // The alert reports a failed signature check, the screen stays open and the server stores
        // no signature.
        assertTrue(AppRun.waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("签名验证失败")));
        assertFalse(scan.isFinishing());
        assertEquals(0, app.server.documents().signatureCount(fileId));
    }

    @Test
    public void signatureOverAHashThatIsNoBase64EndsWithAnAlert() throws Exception {
        issue(false, "111111");
        String fileId = app.server.documents().fileIds(user.id, false).get(0);
        ScanSignatureActivity scan = signFromQrCode(fileId, "111111",
                presenter -> ((SignatureFileResponse) field(presenter, "fileResponse")).getData().setSh("不是哈希"));
        // The alert's text contains base64; the screen stays and nothing is stored.
        assertTrue(allDialogs(), AppRun.waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("base64")));
        assertFalse(scan.isFinishing());
        assertEquals(0, app.server.documents().signatureCount(fileId));
    }

    /** Opens the scan screen as ScanCodePresenter hands a "dosign" code over, then signs with the PIN. */
    private ScanSignatureActivity signFromQrCode(String fileId, String pin, Consumer<Object> beforeSigning) throws Exception {
        // The extras are those the scan screen reads: the document id, a one-page range and a
        // note.
        ScanSignatureActivity scan = AppRun.open(ScanSignatureActivity.class, new Intent()
                .putExtra("bill_id", fileId).putExtra("start_page", "1").putExtra("end_page", "1").putExtra("note", "扫码签署"));
        // The file name line appears once the screen has loaded the document's details, so a
        // change made by beforeSigning lands on loaded data.
        assertTrue(allDialogs(), AppRun.waitFor(() -> texts(scan.findViewById(R.id.file_name)).contains("待签文件")));
        if (beforeSigning != null) {
            // The hook gets the screen's private presenter, reached by reflection.
            beforeSigning.accept(field(scan, "presenter"));
        }
        settle(1000);
        scan.findViewById(R.id.signature_btn).performClick();
        enterPin(pin);
        return scan;
    }

    private PdfPreviewActivity openPreview(String fileId, boolean signed) throws Exception {
        FileActivity files = AppRun.open(FileActivity.class, new Intent().putExtra("file_type_key", signed ? 1 : 0));
        RecyclerView list = files.findViewById(R.id.list_view);
        // Waits for the first page; the position below is the document's index in the server's
        // list, so the document must be on that page and in the same order.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() > 0));
        int position = app.server.documents().fileIds(user.id, signed).indexOf(fileId);
        files.onItemClick(list, position);
        return (PdfPreviewActivity) AppRun.follow();
    }

    private static void enterPin(String pin) {
        // The PIN dialog must be the latest dialog and showing before text is typed.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PinInputWithPkiDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dialog_input)).setText(pin);
        assertTrue(AppRun.waitFor(() -> !dialog.isShowing()));
    }

    /** Issues the user a personal or enterprise certificate as the certificate screen does, keys under the PIN. */
    private void issue(boolean enterprise, String pin) throws Exception {
        String token = PrefProvider.getUserPref().getToken();
        // One-element arrays let the anonymous callbacks store their answer where the waits below
        // can see it.
        CommonResponse[] registered = new CommonResponse[1];
        CommonCallback done = new CommonCallback() {
            @Override
            public void onResponse(CommonResponse response, int id) {
                registered[0] = response;
            }
        };
        if (enterprise) {
            // An 8 by 8 PNG serves as both the authorisation image and the licence image.
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            JsonObject body = new JsonObject();
            body.addProperty("companyName", "示例科技有限公司");
            body.addProperty("socialCreditNumber", "91110000MA01ABCD1X");
            body.addProperty("authorizationImageBase64", Base64.getEncoder().encodeToString(png.toByteArray()));
            body.addProperty("companyLicenceImageBase64", Base64.getEncoder().encodeToString(png.toByteArray()));
            body.addProperty("sellerCode", "examplecorp");
            CertificateApi.getInstance().commitRegisterInfo(null, token, body.toString(), done);
        } else {
            CertificateApi.getInstance().commitPersonalRegisterInfo(null, token, done);
        }
        assertTrue(AppRun.waitFor(() -> registered[0] != null));
        // Registration must answer code 0; the server's message becomes the failure text.
        assertEquals(registered[0].getMessage(), 0, registered[0].getCode());
        List<String> ids = app.server.ca().certIds(user.id);
        // The newest certificate id for the user is the one registered above.
        String certId = ids.get(ids.size() - 1);
        app.server.ca().approve(certId);
        assertTrue(app.server.ca().markPaid(app.server.ca().orderIdOf(certId)));

        CertificateManager manager = CertificateManager.getInstance();
        // The local certificate store is set up for this user before a key pair is made under the
        // PIN.
        assertTrue(manager.initialize(user.id).isSuccess());
        // The request's subject is the certificate id and its key is SM2, protected by pin.
        ObjectResponse csr = manager.createCertificateRequest("CN=" + certId, null, pin, null, "SM2");
        JsonObject json = new JsonObject();
        json.addProperty("certId", certId);
        json.addProperty("pkcs10", ((PKCS10CertificationRequest) csr.getObject()).toBase64String());
        CertIssueResponse[] issued = new CertIssueResponse[1];
        CertIssueCallback callback = new CertIssueCallback() {
            @Override
            public void onSuccess(CertIssueResponse response, int id) {
                issued[0] = response;
            }
        };
        if (enterprise) {
            CertificateApi.getInstance().issueEnterpriseCert(null, token, json.toString(), callback);
        } else {
            CertificateApi.getInstance().issueCert(null, token, json.toString(), callback);
        }
        assertTrue(AppRun.waitFor(() -> issued[0] != null));
        // The issued signing certificate, encryption certificate and encryption key are imported
        // with the same PIN, which later unlocks them in the PIN dialog.
        OnlineIssueResponse info = new OnlineIssueResponse();
        info.setRet(0);
        info.setSignCert(issued[0].getData().getSignatureCert());
        info.setEncCert(issued[0].getData().getEncryptionCert());
        info.setEncKey(issued[0].getData().getEncryptionPrivateKey());
        assertEquals(0, manager.importCertificateWithKey(info, pin).getRet());
    }

    private static void click(Dialog dialog, String label) {
        assertNotNull(dialog);
        // Searches the whole dialog window, so the label can be on any TextView in it, buttons
        // included.
        View view = find(dialog.getWindow().getDecorView(), label);
        assertNotNull(label, view);
        view.performClick();
    }

    /**
     * Depth-first, returning the first TextView whose text equals text exactly, or null when none
     * does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the dialogs shown said, for a failure's message. */
    private static String allDialogs() {
        StringBuilder out = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            out.append(d.getClass().getSimpleName()).append(':').append(texts(d.getWindow().getDecorView())).append('\n');
        }
        // The latest toast is added, since some failures show only a toast.
        return out + " toast " + ShadowToast.getTextOfLatestToast();
    }

    /**
     * Depth-first, each TextView's text followed by a newline, so callers search with contains.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Runs the looper and real time for a while, for things that should not happen. */
    private static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition turns true only once the real clock passes end; its result is ignored.
        AppRun.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static Object field(Object owner, String name) {
        // Walks up the class chain, so a private field declared by a superclass is found too; the
        // first class declaring the name wins.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // No class in the chain declares the name.
        throw new IllegalArgumentException(name);
    }
}
