/*
 * Response whose data object carries a single integer, judge; CheckUserCallback builds it.
 */
package cn.valnetia.electronic.signature.network.response;

public class CheckUserResponse extends BaseResponse {
    /**
     * Null after a failed parse in CheckUserCallback, so check it before reading judge.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private int judge;

        public int getJudge() {
            return judge;
        }

        public void setJudge(int judge) {
            this.judge = judge;
        }
    }
}
