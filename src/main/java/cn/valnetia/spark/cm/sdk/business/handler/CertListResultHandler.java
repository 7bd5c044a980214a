/*
 * Main-looper Handler that routes a load outcome to a CertListCallback. What code -4116 carries an
 * error String for onError, and 4116 carries a certificate list for onData.
 */
package cn.valnetia.spark.cm.sdk.business.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.valnetia.spark.cm.sdk.callback.CertListCallback;
import cn.valnetia.spark.cm.sdk.data.entity.Certificate;

import java.util.ArrayList;
import java.util.List;

public class CertListResultHandler extends Handler {

    private CertListCallback listener;

    public CertListResultHandler(CertListCallback listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // The listener is not null-checked on this path; a null listener or a non-String obj
            // ends in the catch, which only prints the stack trace.
            case -4116:
                try {
                    String msgStr = (String) msg.obj;
                    listener.onError(msgStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4116:
                try {
                    List<Certificate> certificates = (List<Certificate>) msg.obj;
                    if (listener != null) {
                        listener.onData(certificates);
                    }
                } catch (Exception e) {
                    // A bad obj or an exception from onData falls back to a single onData call
                    // with an empty list.
                    if (listener != null) {
                        listener.onData(new ArrayList<Certificate>(0));
                    }
                    e.printStackTrace();
                }
                break;
        }
    }
}
