/*
 * Static helpers that forward alias binding and push enabling to the PushAgent of the passed
 * Context's application context, so callers need no instance.
 */
package cn.valnetia.push;

import android.content.Context;

import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

/**
 * 推送的静态入口：别名绑定和开启推送都转给当前应用的 PushAgent。
 */
public final class PushAgent2 {
    private PushAgent2() {
    }

    /**
     * 把设备绑定到别名 alias（类型 type），结果回调 callback。
     */
    public static void addAlias(Context context, UTrack.ICallBack callback, String alias, String type) {
        // Argument order differs: the callback comes second here but last in PushAgent.addAlias.
        PushAgent.getInstance(context.getApplicationContext()).addAlias(alias, type, callback);
    }

    public static void enable(Context context, IUmengCallback callback) {
        PushAgent.getInstance(context.getApplicationContext()).enable(callback);
    }
}
