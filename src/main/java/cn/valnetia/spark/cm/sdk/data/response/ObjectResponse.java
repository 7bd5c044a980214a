/*
 * Wraps an untyped payload with the ret code and message, so callers must cast getObject() to the
 * type they expect.
 */
package cn.valnetia.spark.cm.sdk.data.response;

public class ObjectResponse extends BaseResponse {

    private Object object;

    public ObjectResponse(int ret, String message, Object object) {
        super(ret, message);
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
