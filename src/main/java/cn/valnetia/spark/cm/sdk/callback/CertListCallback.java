/*
 * Receives a certificate list through onData, or an error message through onError.
 */
package cn.valnetia.spark.cm.sdk.callback;

import cn.valnetia.spark.cm.sdk.data.entity.Certificate;

import java.util.List;

public interface CertListCallback {
    void onData(List<Certificate> certificates);

    void onError(String message);
}
