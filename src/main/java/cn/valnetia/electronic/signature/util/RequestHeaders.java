/*
 * Builds the header set for an API request: authorization, a millisecond timestamp, a random
 * nonce, the app key, and a signature. The signature is the uppercased MD5 string of timestamp,
 * nonce and app secret concatenated in that order.
 */
package cn.valnetia.electronic.signature.util;

import com.elven.util.library.util.EncryptUtils;

import java.util.HashMap;
import java.util.Map;
import java.security.SecureRandom;

public class RequestHeaders {

    public static final Map<String, String> createHeaders(String authorization){
        // Fresh timestamp and nonce values on each call give each request a different signature.
        Map<String, String> headers = new HashMap<>(5);

        String timestamp = System.currentTimeMillis() + "";
        headers.put("Authorization", authorization);
        headers.put("app-timestamp", timestamp);
        // The nonce is a signed long from SecureRandom, so its text may begin with a minus sign.
        String nonce = "" + new SecureRandom().nextLong();
        headers.put("app-nonce", nonce);
        headers.put("app-key", "YOUR_APP_KEY");
        StringBuilder builder = new StringBuilder();
        builder.append(timestamp);
        builder.append(nonce);
        builder.append("YOUR_APP_SECRET");
        String sign = EncryptUtils.encryptMD5ToString(builder.toString()).toUpperCase();
        headers.put("app-sign", sign);

        return headers;
    }
}
