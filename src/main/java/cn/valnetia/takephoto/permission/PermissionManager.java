/*
 * Decides whether a take-photo call may proceed and acts on the answer. checkPermission gives
 * GRANTED when requestMissing reports nothing missing and WAIT otherwise.
 * onRequestPermissionsResult turns the system callback into a result, and handlePermissionResult
 * replays the waiting InvokeParam or reports failure through TakeCallback. The pending call is
 * held by the caller, not here.
 */
package cn.valnetia.takephoto.permission;

import android.app.Activity;

import cn.valnetia.takephoto.app.TakePhotoImpl;
import cn.valnetia.takephoto.model.InvokeParam;
import cn.valnetia.takephoto.model.PermissionChecker;
import cn.valnetia.takephoto.model.TakeResult;

/**
 * 取图所需权限的检查、申请和结果处理。
 */
public final class PermissionManager {
    private PermissionManager() {
    }

    public enum PermissionResult {
        GRANTED, DENIED, WAIT
    }

    /**
     * 全部已授予时返回 GRANTED；否则申请缺少的权限并返回 WAIT。
     */
    public static PermissionResult checkPermission(PermissionChecker checker, String[] permissions) {
        return TakePhotoImpl.requestMissing(checker.getActivity(), permissions)
                ? PermissionResult.GRANTED : PermissionResult.WAIT;
    }

    /**
     * 不是取图发起的申请时返回 WAIT（仍在等待）。
     */
    public static PermissionResult onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers to the take-photo request code count; any other code gives WAIT, so
        // handlePermissionResult ignores it.
        if (requestCode != TakePhotoImpl.PERMISSION_REQUEST_CODE) {
            return PermissionResult.WAIT;
        }
        return TakePhotoImpl.allGranted(grantResults) ? PermissionResult.GRANTED : PermissionResult.DENIED;
    }

    /**
     * GRANTED 时继续执行等待中的调用，DENIED 时回调 takeFail，WAIT 时不做事。
     */
    public static void handlePermissionResult(Activity activity, PermissionResult result, InvokeParam invokeParam,
                                              TakeCallback callback) {
        // A GRANTED result with no pending call is a no-op.
        if (result == PermissionResult.GRANTED && invokeParam != null) {
            try {
                invokeParam.proceed();
            } catch (Exception e) {
                // Failures during replay reach the callback as takeFail with an empty result and
                // the exception's toString, even when they come from the real method.
                callback.takeFail(new TakeResult(null), e.toString());
            }
        } else if (result == PermissionResult.DENIED) {
            callback.takeFail(new TakeResult(null), TakePhotoImpl.NO_PERMISSION);
        }
    }
}
