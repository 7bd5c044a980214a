/*
 * Reply describing one file for signing. Its data object holds string identifiers for the file,
 * stamp and template, a hash key, a page number, and three nested objects that each carry a single
 * display name. Every nested class is static, so each level can be created without an outer
 * instance.
 */
package cn.valnetia.electronic.signature.network.response;

public class SignatureFileResponse extends BaseResponse {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String sh;
        /**
         * Kept as a string; nothing here computes or checks it.
         */
        private String hashKey;
        private String fileId;
        private String stampId;
        private String templateId;
        /**
         * An int, unlike its neighbours, so it is 0 until set rather than null.
         */
        private int signPageNum;
        /**
         * The three info objects below each wrap one string; reaching a name takes getData(), the
         * info getter and the name getter, and any step can return null.
         */
        private FileInfoBean fileInfo;
        private StampInfoBean stampInfo;
        private TemplateInfoBean templateInfo;

        public String getSh() {
            return sh;
        }

        public void setSh(String sh) {
            this.sh = sh;
        }

        public String getHashKey() {
            return hashKey;
        }

        public void setHashKey(String hashKey) {
            this.hashKey = hashKey;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getStampId() {
            return stampId;
        }

        public void setStampId(String stampId) {
            this.stampId = stampId;
        }

        public String getTemplateId() {
            return templateId;
        }

        public void setTemplateId(String templateId) {
            this.templateId = templateId;
        }

        public int getSignPageNum() {
            return signPageNum;
        }

        public void setSignPageNum(int signPageNum) {
            this.signPageNum = signPageNum;
        }

        public FileInfoBean getFileInfo() {
            return fileInfo;
        }

        public void setFileInfo(FileInfoBean fileInfo) {
            this.fileInfo = fileInfo;
        }

        public StampInfoBean getStampInfo() {
            return stampInfo;
        }

        public void setStampInfo(StampInfoBean stampInfo) {
            this.stampInfo = stampInfo;
        }

        public TemplateInfoBean getTemplateInfo() {
            return templateInfo;
        }

        public void setTemplateInfo(TemplateInfoBean templateInfo) {
            this.templateInfo = templateInfo;
        }

        /**
         * Holds only the file's name; the file is identified separately by fileId.
         */
        public static class FileInfoBean {
            private String fileName;

            public String getFileName() {
                return fileName;
            }

            public void setFileName(String fileName) {
                this.fileName = fileName;
            }
        }

        /**
         * Holds only the stamp's name; the stamp's identifier is stampId.
         */
        public static class StampInfoBean {
            private String stampName;

            public String getStampName() {
                return stampName;
            }

            public void setStampName(String stampName) {
                this.stampName = stampName;
            }
        }

        /**
         * Holds only the template's name, paired with templateId above.
         */
        public static class TemplateInfoBean {
            private String name;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
    }
}
