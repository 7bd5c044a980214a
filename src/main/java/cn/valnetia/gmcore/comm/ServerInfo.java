/*
 * Mutable holder for a server address string, empty by default, and a port number, which is 0
 * until set.
 */
package cn.valnetia.gmcore.comm;

public class ServerInfo {
    private String mIP = "";
    private int mPort;

    public String getIP() {
        return mIP;
    }

    public void setIP(String ip) {
        mIP = ip;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }
}
