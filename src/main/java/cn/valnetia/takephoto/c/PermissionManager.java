/*
 * Turns permission state into a TPermissionType and acts on it. checkPermission decides whether a
 * call may run now, and onRequestPermissionsResult maps the system's answer for the take-photo
 * request code. handlePermissionResult either replays the waiting call or reports failure to the
 * listener. The waiting InvokeParam is kept by the caller between these steps, and nothing is
 * stored here.
 */
package cn.valnetia.takephoto.c;

import android.app.Activity;

import java.lang.reflect.Method;

import cn.valnetia.takephoto.app.TakePhoto;
import cn.valnetia.takephoto.app.TakePhotoImpl;
import cn.valnetia.takephoto.b.InvokeParam;
import cn.valnetia.takephoto.b.TContextWrap;
import cn.valnetia.takephoto.b.TakeResult;

/**
 * 取图所需权限的检查、申请和结果处理。
 */
public final class PermissionManager {
    private PermissionManager() {
    }

    public enum TPermissionType {
        GRANTED, DENIED, WAIT
    }

    /**
     * method 不需要权限或权限已全部授予时返回 GRANTED；否则申请并返回 WAIT。
     */
    public static TPermissionType checkPermission(TContextWrap contextWrap, Method method) {
        String[] permissions = TakePhotoImpl.permissionsFor(method);
        // A null list means permissionsFor found nothing needed for this method, so it may run at
        // once without any request.
        if (permissions == null) {
            return TPermissionType.GRANTED;
        }
        return TakePhotoImpl.requestMissing(contextWrap.getActivity(), permissions)
                ? TPermissionType.GRANTED : TPermissionType.WAIT;
    }

    /**
     * 不是取图发起的申请时返回 WAIT（仍在等待）。
     */
    public static TPermissionType onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers for other request codes are not ours, so WAIT makes handlePermissionResult leave
        // any pending call untouched.
        if (requestCode != TakePhotoImpl.PERMISSION_REQUEST_CODE) {
            return TPermissionType.WAIT;
        }
        return TakePhotoImpl.allGranted(grantResults) ? TPermissionType.GRANTED : TPermissionType.DENIED;
    }

    /**
     * GRANTED 时继续执行等待中的调用，DENIED 时回调 takeFail，WAIT 时不做事。
     */
    public static void handlePermissionResult(Activity activity, TPermissionType type, InvokeParam invokeParam,
                                              TakePhoto.TakeResultListener listener) {
        // GRANTED with a null invokeParam matches neither branch and does nothing.
        if (type == TPermissionType.GRANTED && invokeParam != null) {
            try {
                invokeParam.proceed();
            } catch (Exception e) {
                // Any failure while replaying is reported as takeFail with an empty result and the
                // exception's toString as the message, including one thrown by the real method.
                listener.takeFail(new TakeResult(null, null), e.toString());
            }
        } else if (type == TPermissionType.DENIED) {
            listener.takeFail(new TakeResult(null, null), TakePhotoImpl.NO_PERMISSION);
        }
    }
}
