/*
 * Records one intercepted TakePhoto call together with the permissions it needs, so the host can
 * request them and later replay the call.
 */
package cn.valnetia.takephoto.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 一次等待权限的 TakePhoto 调用：权限到位后 proceed() 重新执行它。
 */
public class InvokeParam {
    private final Object proxy;
    private final Method method;
    private final Object[] args;
    private final String[] permissions;

    public InvokeParam(Object proxy, Method method, Object[] args, String[] permissions) {
        this.proxy = proxy;
        this.method = method;
        this.args = args;
        this.permissions = permissions;
    }

    /**
     * Returns the array exactly as passed to the constructor; TakePhotoFactory passes the result
     * of permissionsFor for this method.
     */
    public String[] getPermissions() {
        return permissions;
    }

    /**
     * Replays through the proxy, so the permission check runs once more and the real method is
     * only reached if that check now yields GRANTED.
     */
    public void proceed() throws InvocationTargetException, IllegalAccessException {
        method.invoke(proxy, args);
    }
}
