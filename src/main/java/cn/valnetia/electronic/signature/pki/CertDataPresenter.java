/*
 * Checks signatures through the certificate manager singleton and hands a pass or fail flag plus a
 * short message to the result view. Both checks run on the calling thread.
 */
package cn.valnetia.electronic.signature.pki;

import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.spark.cm.sdk.business.CertificateManager;

public class CertDataPresenter extends BasePresenter<ResultView> {

    public CertDataPresenter() {

        super(true);
    }


    /**
     * The manager takes the signature before the data, the reverse of this method's parameter
     * order.
     */
    public void verifySignature(String data, String signature, String cert) {
        // Perform signature verification
        boolean res = CertificateManager.getInstance().verifySignature(signature, data, cert);
        view.finishForResult(res, res ? "success" : "failed");
    }

    public void verifyPkcs7Signature(String data, String signature, boolean attach) {
        boolean res = false;
        // A false outcome reports "failed", or an exception's message.
        String result = "success";
        try {
            res = CertificateManager.getInstance().verifyPkcs7Signature(data, signature, attach);
            if (!res) result = "failed";
        } catch (Exception e) {
            // res keeps its initial false, so an exception always reaches the view as a failure
            // carrying its message.
            result = e.getMessage();
        }
        view.finishForResult(res, result);
    }
}
