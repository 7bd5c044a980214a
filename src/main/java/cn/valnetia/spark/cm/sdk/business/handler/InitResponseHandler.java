/*
 * Main-looper Handler that hands the InitResponse from a 4137 message to an InitCallback, at most
 * once.
 */
package cn.valnetia.spark.cm.sdk.business.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.valnetia.spark.cm.sdk.callback.InitCallback;
import cn.valnetia.spark.cm.sdk.data.response.InitResponse;

public class InitResponseHandler extends Handler {

    private InitCallback listener;

    /**
     * Holds the most recent response received; nothing in this class reads it back.
     */
    private InitResponse response;

    public InitResponseHandler(InitCallback listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 4137:
                response = (InitResponse) msg.obj;

                if (listener != null) {
                    listener.onInitResult(response);
                }
                // Clearing the listener makes delivery one-shot: later 4137 messages only
                // overwrite the stored response.
                listener = null;
                break;
        }
    }
}
