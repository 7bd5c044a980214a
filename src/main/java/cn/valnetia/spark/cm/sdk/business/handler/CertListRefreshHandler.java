/*
 * Handler that passes the certificate list from a 4115 or 4118 message to a CertListCallback. It
 * runs on the looper of the thread that constructs it.
 */
package cn.valnetia.spark.cm.sdk.business.handler;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.valnetia.spark.cm.sdk.callback.CertListCallback;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;

import java.util.ArrayList;
import java.util.List;

public class CertListRefreshHandler extends Handler {

    private CertListCallback listener;

    /**
     * Uses the no-argument Handler constructor, so it must be created on a thread that has a
     * Looper.
     */
    public CertListRefreshHandler(CertListCallback listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 4115:
            case 4118:
                try {
                    List<Certificate> certificates = (List<Certificate>) msg.obj;
                    if (listener != null) {
                        listener.onData(certificates);
                    }
                } catch (Exception e) {
                    // Any failure falls back to one onData call with an empty list; this covers an
                    // obj that is not a List and an exception thrown by onData.
                    if (listener != null) {
                        listener.onData(new ArrayList<Certificate>(0));
                    }
                    Log.e("unitid_mcm_sdk", "----异常----" + e.getMessage());
                    e.printStackTrace();
                }
                break;
        }
    }
}
