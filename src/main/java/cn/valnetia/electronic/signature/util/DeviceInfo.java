/*
 * Lazily created singleton holding device and app identity data. init must run before the getters,
 * since it fills every field. It derives a UUID from the device id, SIM serial and Android id, and
 * records the brand with its Manufacturer bucket, the OS release, the app code, the channel and a
 * URL-encoded user agent. Getters return null until init has run.
 */
package cn.valnetia.electronic.signature.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class DeviceInfo {

    private static DeviceInfo instance;
    //设备唯一ID
    private String uuid;
    //品牌
    private String brand;
    private Manufacturer manufacturer;
    //os版本
    private String osVersion;
    //app code
    private String appCode;
    //渠道号
    private String channel;
    //用户代理
    private String userAgent;

    public enum Manufacturer {
        samsung, huawei, xiaomi, meizu, oppo, vivo, htc, other;

        /**
         * Compares the lower-cased brand with each constant name; for example the brand HUAWEI
         * maps to huawei, and an unlisted brand maps to other. A null brand throws.
         */
        public static Manufacturer fromBrand(String brand) {
            for (Manufacturer manufacturer : Manufacturer.values()) {
                if (brand.toLowerCase().equals(manufacturer.name()))
                    return manufacturer;
            }
            return other;
        }
    }

    public static DeviceInfo getInstance() {
        if (instance == null)
            instance = new DeviceInfo();
        return instance;
    }

    public void init(Context context, String appCode, String channel){
        this.appCode = appCode;

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Prefixing an empty string turns a null result into the text null, so the hashCode calls
        // below never see null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android id's hash fills the high 64 bits; for the low 64 bits, the device id hash is
        // shifted into the upper 32 bits and ORed with the SIM serial hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        this.uuid = deviceUuid.toString();

        brand = Build.BRAND;//获取品牌
        manufacturer = Manufacturer.fromBrand(brand);
        osVersion = Build.VERSION.RELEASE;//os版本
        //用户代理
        try {
            // URL encoding turns spaces into plus signs, so a brand such as Redmi Note with app
            // code 12 yields ANDROID_MOBILE_PARENT_Redmi+Note_12.
            userAgent = URLEncoder.encode("ANDROID_MOBILE_PARENT_" + brand + "_" + appCode, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // The fallback text is not encoded and carries no brand.
            userAgent = "ANDROID_MOBILE_PARENT_UNKNOW_" + appCode;
        }

        this.channel = channel;
    }

    public String getBrand() {
        return brand;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public Manufacturer getManufacturer() {
        return manufacturer;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getChannel() {
        return channel;
    }
}
