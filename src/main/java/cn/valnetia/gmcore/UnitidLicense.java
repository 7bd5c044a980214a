/*
 * Holds one license string for the whole process; both accessors synchronize on the class, so a
 * set is seen by later gets on any thread. Null until set.
 */
package cn.valnetia.gmcore;

/**
 * 内核授权文件内容，由 SDK 初始化时设置
 */
public final class UnitidLicense {

    private static String sLicense = null;

    private UnitidLicense() {
    }

    public static synchronized void setUnitidLicense(String license) {
        sLicense = license;
    }

    public static synchronized String getUnitidLicense() {
        return sLicense;
    }
}
