/*
 * Holds the connection settings for a server: a list of ServerInfo endpoints plus app ID, app
 * secret, key ID and device ID strings. The endpoint list can be set directly or parsed from a
 * comma-separated "ip:port" string, and getServerListString turns it back into that form.
 */
package cn.valnetia.gmcore.comm;

import java.util.ArrayList;
import java.util.List;

public class ServerAuthInfo {
    /**
     * Raw list whose elements must be ServerInfo, because getServerListString casts each one;
     * setServerList may replace it with null.
     */
    private List mServerList = new ArrayList();
    private String mAppID = "";
    private String mAppSecret = "";
    private String mKeyID = "";
    private String mDeviceID = "";


    public String getDeviceID() {
        return mDeviceID;
    }

    public void setDeviceID(String deviceID) {
        mDeviceID = deviceID;
    }

    public List getServerList() {
        return mServerList;
    }

    public void setServerList(List serverList) {
        mServerList = serverList;
    }

    public void setServerListString(String serverList) {
        List sl = new ArrayList();

        String[] serverInfoList = serverList.trim().split(",");
        for (int loopi = 0; loopi < serverInfoList.length; loopi++) {
            String serverInfo = serverInfoList[loopi];

            ServerInfo si = new ServerInfo();

            int sepPos = serverInfo.indexOf(":");
            if (-1 == sepPos) {
                continue;
            }

            int port;
            try {
                port = Integer.parseInt(serverInfo.substring(sepPos + 1));
            } catch (Exception e) {
                continue;
            }

            si.setIP(serverInfo.substring(0, sepPos));
            si.setPort(port);
            sl.add(si);
        }

        // The old list is replaced even when no entry was valid, which leaves an empty list.
        mServerList = sl;
    }

    public String getServerListString() {
        String serverString = "";

        if (mServerList != null) {
            for (int loopi = 0; loopi < mServerList.size(); loopi++) {
                ServerInfo si = (ServerInfo) mServerList.get(loopi);

                serverString += si.getIP() + ":" + si.getPort() + ",";
            }
        }

        return serverString;
    }

    public String getAppID() {
        return mAppID;
    }

    public void setAppID(String appID) {
        mAppID = appID;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public void setAppSecret(String appSecret) {
        mAppSecret = appSecret;
    }

    public String getKeyID() {
        return mKeyID;
    }

    public void setKeyID(String keyID) {
        mKeyID = keyID;
    }
}
