/*
 * Wraps TakePhotoImpl in a dynamic proxy of TakePhoto. For each call, permissionsFor decides
 * whether permissions are needed. If they are and the Activity implements
 * TakePhoto.InvokeListener, the listener gets an InvokeParam carrying those permissions and must
 * answer GRANTED before the call is forwarded. Otherwise the call passes straight through.
 */
package cn.valnetia.takephoto.permission;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import cn.valnetia.takephoto.app.TakePhoto;
import cn.valnetia.takephoto.app.TakePhotoImpl;
import cn.valnetia.takephoto.model.InvokeParam;

/**
 * 给 TakePhotoImpl 套一层：需要权限的调用先交给 Activity（TakePhoto.InvokeListener）检查，
 * 得到 GRANTED 才真正执行。
 */
public final class TakePhotoFactory {

    private final Activity activity;

    private TakePhotoFactory(Activity activity) {
        this.activity = activity;
    }

    public static TakePhotoFactory with(Activity activity) {
        return new TakePhotoFactory(activity);
    }

    public Object create(final TakePhotoImpl takePhoto) {
        return Proxy.newProxyInstance(TakePhoto.class.getClassLoader(), new Class<?>[]{TakePhoto.class},
                (proxy, method, args) -> {
                    String[] permissions = TakePhotoImpl.permissionsFor(method);
                    // An Activity that is not an InvokeListener gets no check at all, and the call
                    // runs directly.
                    if (permissions != null && activity instanceof TakePhoto.InvokeListener) {
                        PermissionManager.PermissionResult result = ((TakePhoto.InvokeListener) activity)
                                .invoke(new InvokeParam(proxy, method, args, permissions));
                        if (result != PermissionManager.PermissionResult.GRANTED) {
                            // Any other answer drops the call and returns null; the listener keeps
                            // the InvokeParam so it can replay the call.
                            return null;
                        }
                    }
                    try {
                        return method.invoke(takePhoto, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the real method's own exception rather than the reflection
                        // wrapper.
                        throw e.getCause();
                    }
                });
    }
}
