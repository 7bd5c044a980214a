/*
 * Contract for picking a gallery image and delivering its file path to a result listener. The host
 * forwards onCreate with saved state, onSaveInstanceState and onActivityResult, so pending pick
 * settings survive activity recreation. The compression config is read only once the picked image
 * has been saved to a file.
 */
package cn.valnetia.takephoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.valnetia.takephoto.compress.CompressConfig;
import cn.valnetia.takephoto.model.InvokeParam;
import cn.valnetia.takephoto.model.TakeOptions;
import cn.valnetia.takephoto.permission.PermissionManager;

/**
 * 从系统相册取图（可再经系统裁剪、压缩）。宿主 Activity 要把 onCreate、onSaveInstanceState、
 * onActivityResult 转给它；通过 TakePhotoFactory 得到的实例在取图前先经宿主检查权限。
 */
public interface TakePhoto {

    /**
     * 宿主在取图前检查权限；返回 WAIT 时等权限结果，由 PermissionManager.handlePermissionResult 继续。
     */
    interface InvokeListener {
        PermissionManager.PermissionResult invoke(InvokeParam invokeParam);
    }

    interface TakeResultListener {
        /**
         * Success carries the final file path, which is the compressed copy when compression is
         * configured.
         */
        void takeSuccess(cn.valnetia.takephoto.b.TakeResult result);

        /**
         * On failure the result's path is null and msg gives the reason text.
         */
        void takeFail(cn.valnetia.takephoto.b.TakeResult result, String msg);

        void takeCancel();
    }

    void onCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * @param showProgress 压缩时是否显示进度框
     */
    void setCompressConfig(CompressConfig config, boolean showProgress);

    /**
     * 从相册选图，按 options 裁剪后保存到 outPutUri（file: 地址），再按压缩配置压缩。
     */
    void onPickFromGallery(Uri outPutUri, TakeOptions options);

    /**
     * 从相册选图，不裁剪，结果是图片复制到应用缓存目录后的路径。
     */
    void onPickFromGallery();
}
