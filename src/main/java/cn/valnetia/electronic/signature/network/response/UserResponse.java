/*
 * User reply whose data is a single UserInfo mapped straight from the JSON data field.
 */
package cn.valnetia.electronic.signature.network.response;

import cn.valnetia.electronic.signature.bean.UserInfo;

public class UserResponse extends BaseResponse {
    private UserInfo data;

    public UserInfo getData() {
        return data;
    }

    public void setData(UserInfo data) {
        this.data = data;
    }
}
