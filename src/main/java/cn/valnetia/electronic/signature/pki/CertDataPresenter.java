package cn.valnetia.electronic.signature.pki;

import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;

/**
 * Verifies signatures synchronously on the calling thread and reports pass or fail to ResultView.
 */
public class CertDataPresenter extends BasePresenter<ResultView> {

    public CertDataPresenter() {

        super(true);
    }


    public void verifySignature(String cert, String plain, String signed) {
        // Perform signature verification
        boolean res = CertificateManager.getInstance().verifySignature(plain, cert, signed);
        view.finishForResult(res, res ? "success" : "failed");
    }

    public void signData(String cert, String plain, boolean attack) {
        boolean res = false;
        // A false outcome reports "failed", or an exception's message.
        String result = "success";
        try {
            res = CertificateManager.getInstance().verifyPkcs7Signature(cert, plain, attack);
            if (!res) result = "failed";
        } catch (Exception e) {
            result = e.getMessage();
        }
        view.finishForResult(res, result);
    }
}
