/*
 * The three outcomes a take-photo call can report: success with a result, failure with a message,
 * or cancellation.
 */
package cn.valnetia.takephoto.permission;

import cn.valnetia.takephoto.model.TakeResult;

public interface TakeCallback {
    void takeSuccess(TakeResult result);

    void takeFail(TakeResult result, String msg);

    void takeCancel();
}
