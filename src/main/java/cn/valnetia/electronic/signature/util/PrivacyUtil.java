/*
 * Masks identity-card and phone numbers for display by keeping a fixed count of leading and
 * trailing characters, and splits a certificate subject string into a key/value map. Both masking
 * methods delegate to one private helper.
 */
package cn.valnetia.electronic.signature.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 隐私信息脱敏显示，以及证书主题（如 "CN=张三,UniqueIdentifier=123,C=CN"）的解析
 */
public final class PrivacyUtil {

    private PrivacyUtil() {
    }

    /** 身份证号保留前 4 位与后 4 位 */
    public static String maskIdCard(String idCard) {
        return mask(idCard, 4, 4);
    }

    /** 手机号保留前 3 位与后 4 位 */
    public static String maskPhone(String phone) {
        return mask(phone, 3, 4);
    }

    /** 过短而无法保留首尾时全部以 * 显示 */
    private static String mask(String value, int front, int back) {
        // Null passes through as null. Example: maskPhone("13812345678") has length 11 > 3+4, so
        // it keeps "138", stars the 4 middle characters and appends "5678", giving "138****5678";
        // a 7-character value becomes "*******".
        if (value == null) {
            return null;
        }
        int length = value.length();
        StringBuilder sb = new StringBuilder(length);
        if (length <= front + back) {
            for (int i = 0; i < length; i++) {
                sb.append('*');
            }
            return sb.toString();
        }
        sb.append(value, 0, front);
        for (int i = front; i < length - back; i++) {
            sb.append('*');
        }
        return sb.append(value, length - back, length).toString();
    }

    /**
     * 按逗号拆分主题的各项，键与值去掉首尾空格；没有 "=" 的项忽略。
     */
    public static Map<String, String> parseSubject(String subject) {
        Map<String, String> map = new HashMap<>();
        if (subject == null) {
            return map;
        }
        for (String rdn : subject.split(",")) {
            int index = rdn.indexOf('=');
            // index > 0 also skips an item that starts with '=', since its key would be empty; a
            // repeated key keeps its last value.
            if (index > 0) {
                map.put(rdn.substring(0, index).trim(), rdn.substring(index + 1).trim());
            }
        }
        return map;
    }
}
