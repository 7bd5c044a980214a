/*
 * Reads the key generation mode from a PKCS#7-signed license. It returns 2 when the signature does
 * not verify or when the signed content has no parsable integer keyGenerateMode.
 */
package cn.valnetia.spark.cm.sdk.collab;

import cn.com.ixvolio.jcee.common.impl.pkcs7.PKCS7Signature;
import cn.valnetia.spark.cm.sdk.utils.LogUtils;

import java.security.SignatureException;

import org.json.JSONObject;

public class CollaborationChecker {

    public static int parseCollaborationMode(String licence) {

        int collaborationMode = 2;

        PKCS7Signature signature = new PKCS7Signature();
        try {
            // The content is read only after verification succeeds, so content that fails
            // verification never sets the mode.
            signature.verify(licence);
        } catch (SignatureException e) {
            // 验签失败时不读取原文内容，使用默认模式
            LogUtils.e("unitid_mcm_sdk", "已开启协同");
            return collaborationMode;
        }
        byte[] unitidJson = signature.getPrimaryContent();

        // Decoded with the platform default charset, which is UTF-8 on Android.
        String unitidJsonStr = new String(unitidJson);
        try {
            // Malformed JSON, or a keyGenerateMode that is not an integer, lands in the catch,
            // which resets the mode to 2.
            JSONObject jsonObject = new JSONObject(unitidJsonStr);
            if (jsonObject.has("keyGenerateMode")) {
                collaborationMode = jsonObject.getInt("keyGenerateMode");
            }
        } catch (Exception e) {
            e.printStackTrace();
            collaborationMode = 2;
        }
        LogUtils.e("unitid_mcm_sdk", collaborationMode == 2 ? "已开启协同" : "未开启协同");
        return collaborationMode;
    }
}
