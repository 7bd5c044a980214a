/*
 * Login reply: the data object carries two strings, token and userId, and LoginCallback builds the
 * whole object from JSON.
 */
package cn.valnetia.electronic.signature.network.response;

public class LoginResponse extends BaseResponse {
    /**
     * Stays null when LoginCallback falls back after a parse failure.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String token;
        private String userId;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }
}
