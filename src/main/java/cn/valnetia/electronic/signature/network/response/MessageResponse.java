/*
 * Message list reply nested two levels: the outer data object holds a second data field with the
 * MessageInfo list, so callers read getData().getData(), and either level can be null.
 */
package cn.valnetia.electronic.signature.network.response;

import cn.valnetia.electronic.signature.bean.MessageInfo;
import java.util.List;

public class MessageResponse extends BaseResponse {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private List<MessageInfo> data;

        public List<MessageInfo> getData() {
            return data;
        }

        public void setData(List<MessageInfo> data) {
            this.data = data;
        }
    }
}
