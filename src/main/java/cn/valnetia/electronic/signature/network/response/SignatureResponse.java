/*
 * List of files nested as data.data: DataBeanX wraps the list, and each DataBean row gives fileId,
 * fileName, date and sentUserName. SignatureResponseParser builds it, and SignRecordResponse
 * inherits the same shape.
 */
package cn.valnetia.electronic.signature.network.response;

import java.util.List;

public class SignatureResponse extends BaseResponse {
    private DataBeanX data;

    public DataBeanX getData() {
        return data;
    }

    public void setData(DataBeanX data) {
        this.data = data;
    }

    /**
     * Outer wrapper; the X suffix keeps it apart from the inner row class DataBean.
     */
    public static class DataBeanX {
        private List<DataBean> data;

        public List<DataBean> getData() {
            return data;
        }

        public void setData(List<DataBean> data) {
            this.data = data;
        }

        public static class DataBean {
            private String fileId;
            private String fileName;
            /**
             * Kept as the raw string from the JSON; nothing here parses it as a date.
             */
            private String date;
            private String sentUserName;

            public String getFileId() {
                return fileId;
            }

            public void setFileId(String fileId) {
                this.fileId = fileId;
            }

            public String getFileName() {
                return fileName;
            }

            public void setFileName(String fileName) {
                this.fileName = fileName;
            }

            public String getDate() {
                return date;
            }

            public void setDate(String date) {
                this.date = date;
            }

            public String getSentUserName() {
                return sentUserName;
            }

            public void setSentUserName(String sentUserName) {
                this.sentUserName = sentUserName;
            }
        }
    }
}
