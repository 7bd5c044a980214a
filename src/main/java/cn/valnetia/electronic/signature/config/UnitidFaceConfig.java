/*
 * Holds static face-verification license settings: a license identifier and license file name.
 */
package cn.valnetia.electronic.signature.config;

public class UnitidFaceConfig {

    //安全：密钥管理
    public static String licenseID = "YOUR_FACE_LICENSE_ID";//商户自定义 licenseId
    public static String licenseFileName = "idl-license.face-android";//授权文件名称

}
