/*
 * Upgrade check reply: data gives an upgrade strategy and a version type as strings, plus an
 * install package object with a download URL, a package MD5 string and a description.
 * UpgradeCallback builds it from JSON; nothing here compares versions or downloads anything.
 */
package cn.valnetia.electronic.signature.network.response;

public class UpgradeResponse extends BaseResponse {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        /**
         * Both are kept as raw strings; this class only carries them.
         */
        private String upgradeStrategy;
        private String versionType;
        /**
         * Check for null before reading the URL or MD5; a failed parse in UpgradeCallback leaves
         * even data null.
         */
        private InstallPackInfoBean installPackInfo;

        public String getUpgradeStrategy() {
            return upgradeStrategy;
        }

        public void setUpgradeStrategy(String upgradeStrategy) {
            this.upgradeStrategy = upgradeStrategy;
        }

        public String getVersionType() {
            return versionType;
        }

        public void setVersionType(String versionType) {
            this.versionType = versionType;
        }

        public InstallPackInfoBean getInstallPackInfo() {
            return installPackInfo;
        }

        public void setInstallPackInfo(InstallPackInfoBean installPackInfo) {
            this.installPackInfo = installPackInfo;
        }

        public static class InstallPackInfoBean {
            private String downloadUrl;
            /**
             * Carried as text; no hash is computed or compared in this class.
             */
            private String packMd5;
            private String describe;

            public String getDownloadUrl() {
                return downloadUrl;
            }

            public void setDownloadUrl(String downloadUrl) {
                this.downloadUrl = downloadUrl;
            }

            public String getPackMd5() {
                return packMd5;
            }

            public void setPackMd5(String packMd5) {
                this.packMd5 = packMd5;
            }

            public String getDescribe() {
                return describe;
            }

            public void setDescribe(String describe) {
                this.describe = describe;
            }
        }
    }
}
