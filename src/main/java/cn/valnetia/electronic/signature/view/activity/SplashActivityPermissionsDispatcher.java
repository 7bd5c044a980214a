/*
 * Static helper that runs the runtime permission flow for SplashActivity with one request code, 0,
 * and one array of three permissions. requestPermissionsWithPermissionCheck either calls the
 * activity's requestPermissions directly, shows its rationale, or asks the system. The activity
 * forwards the system's answer to onRequestPermissionsResult, which routes it to the granted,
 * refused or never-ask method.
 */
package cn.valnetia.electronic.signature.view.activity;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SplashActivityPermissionsDispatcher {
    private static final String[] PERMISSION_REQUESTPERMISSIONS = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE", "android.permission.CAMERA"};
    private static final int REQUEST_REQUESTPERMISSIONS = 0;

    private SplashActivityPermissionsDispatcher() {
    }

    static void requestPermissionsWithPermissionCheck(SplashActivity target) {
        // If the permissions are already granted, no request is made. Otherwise the rationale is
        // shown when the system says one is due, and the system dialog opens when it is not.
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTPERMISSIONS)) {
            target.requestPermissions();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTPERMISSIONS)) {
                target.showShowRationaleForPermission(new SplashActivityRequestPermissionsPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_REQUESTPERMISSIONS, REQUEST_REQUESTPERMISSIONS);
            }
        }
    }

    static void onRequestPermissionsResult(SplashActivity target, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_REQUESTPERMISSIONS) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.requestPermissions();
            } else {
                // After a denial, no rationale being due means the user chose not to be asked
                // again, so the settings path is taken instead of the refusal one.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTPERMISSIONS)) {
                    target.showNeverAskForPermission();
                } else {
                    target.onPermissionRefused();
                }
            }
        }
    }

    /**
     * Holds the activity weakly so a pending rationale does not keep a destroyed activity alive;
     * both methods do nothing once it is gone.
     */
    private static final class SplashActivityRequestPermissionsPermissionRequest implements PermissionRequest {
        private final WeakReference<SplashActivity> weakTarget;

        private SplashActivityRequestPermissionsPermissionRequest(SplashActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            SplashActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTPERMISSIONS, REQUEST_REQUESTPERMISSIONS);
        }

        @Override
        public void cancel() {
            SplashActivity target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.onPermissionRefused();
        }
    }

}
