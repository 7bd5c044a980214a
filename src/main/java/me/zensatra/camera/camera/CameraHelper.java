/*
 * Builds the intents that start the capture activities for a result, and reads back the returned
 * image path. takePhoto and takePhotoWithCrop start CameraActivity and differ only in the
 * PICTURE_CROP extra, while openIDCamera starts IDCameraActivity with a take type. Each has an
 * Activity form and a Fragment form, so the result reaches whichever one launched it.
 * CameraActivity answers with RESULT_CODE and puts the path under IMAGE_PATH, which getImagePath
 * extracts.
 */
package me.zensatra.camera.camera;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class CameraHelper {

    /**
     * RESULT_CODE is the result code CameraActivity sets on success; PERMISSION_CODE_FIRST is the
     * request code for its permission prompt.
     */
    public static final int RESULT_CODE = 17;
    public static final int PERMISSION_CODE_FIRST = 18;
    public static final int CAMERA_TAKE_PICTURE_CODE = 3;
    public static final int TYPE_ID_CARD_FRONT = 1;
    public static final int TYPE_ID_CARD_BACK = 2;
    public static final String OPEN_FRONT_CAMERA = "open_front_camera";
    public static final String PICTURE_CROP = "picture_crop";
    public static final String IMAGE_PATH = "image_path";
    public static final String TAKE_TYPE = "take_type";

    /**
     * takeType is used both as the TAKE_TYPE extra and as the request code, so a front-side result
     * returns with request code 1 and a back-side result with 2.
     */
    public static void openIDCamera(Activity activity, int takeType) {
        // A null caller returns without launching anything.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, IDCameraActivity.class);
        intent.putExtra(TAKE_TYPE, takeType);
        activity.startActivityForResult(intent, takeType);
    }

    public static void openIDCamera(Fragment fragment, int takeType) {
        if (fragment == null) {
            return;
        }
        // The fragment's activity supplies the intent's context, and starting from the fragment
        // routes the result to the fragment's own onActivityResult.
        Intent intent = new Intent(fragment.getActivity(), IDCameraActivity.class);
        intent.putExtra(TAKE_TYPE, takeType);
        fragment.startActivityForResult(intent, takeType);
    }

    /**
     * 拍照
     *
     * @param takePictureCode 请求码
     * @param frontCamera     true：打开前置摄像头 false：打开后置摄像头
     */
    public static void takePhoto(Activity activity, int takePictureCode, boolean frontCamera) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, CameraActivity.class);
        // With PICTURE_CROP false, CameraActivity returns the saved full frame directly.
        intent.putExtra(PICTURE_CROP, false);
        intent.putExtra(OPEN_FRONT_CAMERA, frontCamera);
        activity.startActivityForResult(intent, takePictureCode);
    }

    /**
     * 拍照
     *
     * @param takePictureCode 请求码
     * @param frontCamera     true：打开前置摄像头 false：打开后置摄像头
     */
    public static void takePhoto(Fragment fragment, int takePictureCode, boolean frontCamera) {
        if (fragment == null) {
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), CameraActivity.class);
        intent.putExtra(PICTURE_CROP, false);
        intent.putExtra(OPEN_FRONT_CAMERA, frontCamera);
        fragment.startActivityForResult(intent, takePictureCode);
    }

    /***
     * 拍照后裁切
     *
     * @param takePictureCode 请求码
     * @param frontCamera     true：打开前置摄像头 false：打开后置摄像头
     */
    public static void takePhotoWithCrop(Activity activity, int takePictureCode, boolean frontCamera) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, CameraActivity.class);
        // With PICTURE_CROP true, the cropper is shown after capture and the cropped file is
        // returned instead.
        intent.putExtra(PICTURE_CROP, true);
        intent.putExtra(OPEN_FRONT_CAMERA, frontCamera);
        activity.startActivityForResult(intent, takePictureCode);
    }

    /**
     * 拍照后裁切
     *
     * @param takePictureCode 请求码
     * @param frontCamera     true：打开前置摄像头 false：打开后置摄像头
     */
    public static void takePhotoWithCrop(Fragment fragment, int takePictureCode, boolean frontCamera) {
        if (fragment == null) {
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), CameraActivity.class);
        intent.putExtra(PICTURE_CROP, true);
        intent.putExtra(OPEN_FRONT_CAMERA, frontCamera);
        fragment.startActivityForResult(intent, takePictureCode);
    }

    public static String getImagePath(Intent data) {
        // The result is an empty string when there is no result intent, but getStringExtra gives
        // null when the extra is absent, so the result can be either empty or null.
        String imagePath = "";
        if (data != null) {
            imagePath = data.getStringExtra(IMAGE_PATH);
        }
        return imagePath;
    }

}
