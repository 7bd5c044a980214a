/*
 * Single callback that receives a verification outcome and its message.
 */
package cn.valnetia.electronic.signature.pki;

import cn.valnetia.electronic.signature.base.BaseView;

public interface ResultView extends BaseView {
    void finishForResult(boolean isSuccess, String msg);
}
