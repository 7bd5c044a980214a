package cn.valnetia.electronic.signature.view.base;

import android.os.Bundle;

/**
 * 统一的Activity跳转接口
 */
public interface PublishActivityCallBack {

    /**
     * 打开新的Activity
     */
    void startActivity(Class<?> cls, Bundle bundle);

    /**
     * 打开新的Activity，并指定返回Code
     */
    void startActivityForResult(Class<?> cls, int requestCode, Bundle bundle);
}
