package cn.valnetia.electronic.signature.util;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import cn.valnetia.electronic.signature.logger.Logger;

/**
 * JSON转换工具
 *
 */
public class JsonUtil {

    private static String TAG = "JsonUtil";

    /**
     * 解析类方法：解析成对象
     */
    public static <T> T fromJson(String res, Class<T> clazz) {
        T ret = null;
        try {
            // Null or blank input returns null without any conversion attempt.
            if (res != null && !"".equals(res.trim())) {
                ret = JSON.parseObject(res, clazz);
            }
        } catch (Exception e) {
            Logger.e("exception:" + e.getMessage());
            if (ret == null) {
                try {
                    // The retry wraps the input as {list:...}, so a bare array can fill a class
                    // with a list field. If that also fails, the failure goes to the caller (the
                    // parsers' "data transform failed" path).
                    ret = JSON.parseObject("{list:" + res + "}", clazz);
                } catch (Exception e1) {
                    Logger.e("exception:" + e1.getMessage());
                    throw e1;
                }
            }
        }
        return ret;
    }


    /**
     * 将Java对象转为JSON字符串
     */
    public static <T> String toJson(T object) {
        // Nothing is caught here, so conversion exceptions reach the caller.
        return JSON.toJSONString(object);
    }


    public static <T> T parseJson(String value, Class<T> clazz) {
        // Null input or any exception yields null; errors are logged, not thrown.
        if(value != null)
            try {
                return JSON.parseObject(value, clazz);
            } catch (Exception e) {
                Log.e(TAG, "json parse java object exception", e);
            }
        return null;
    }
}
