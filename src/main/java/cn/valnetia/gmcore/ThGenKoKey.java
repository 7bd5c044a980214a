/*
 * Runs one server cooperation call for a key on a worker thread and hands the status back through
 * a shared one-element array and a CountDownLatch. The constructor stores the inputs and logs the
 * first server's address. run uses that same first server, calls the device, stores the result and
 * then counts down the latch.
 */
package cn.valnetia.gmcore;

import android.util.Log;

import cn.valnetia.gmcore.blob.ECCPublicKeyBlob;
import cn.valnetia.gmcore.comm.ServerAuthInfo;
import cn.valnetia.gmcore.comm.ServerInfo;

import java.util.concurrent.CountDownLatch;

final class ThGenKoKey implements Runnable {
    CountDownLatch count;

    private ServerAuthInfo authInfo;
    private String pin;
    private ECCPublicKeyBlob ecpub;
    private int[] resultHolder;
    private byte[] data;
    private int type;
    private int handle;

    public ThGenKoKey(int handle, ServerAuthInfo authInfo, String pin, byte[] data, ECCPublicKeyBlob ecpub,
                      CountDownLatch count, int[] retStatus) {
        this.authInfo = authInfo;
        this.pin = pin;
        this.ecpub = ecpub;
        this.data = data;
        this.resultHolder = retStatus;
        this.handle = handle;
        this.count = count;
        ServerInfo si = (ServerInfo) this.authInfo.getServerList().get(0);
        Log.w("unitidapp", "ThGenKoKey ip:" + si.getIP() + " port:" + si.getPort());
    }

    @Override
    public final void run() {
        ServerInfo si = (ServerInfo) authInfo.getServerList().get(0);
        Log.i("unitidapp", "ThGenKoKey run ip:" + si.getIP() + " port:" + si.getPort() + " appid:" + authInfo.getAppID());
        // The status goes into slot 0 before the countdown, so a caller that awaits the latch and
        // then reads the array sees it.
        resultHolder[0] = SecureCoreDevice.getStatusDev(1).CoOperationWithServer(
                handle,
                si.getPort(),
                si.getIP(),
                data,
                authInfo.getAppID(),
                authInfo.getAppSecret(),
                pin,
                ecpub
        );

        count.countDown();
    }
}
