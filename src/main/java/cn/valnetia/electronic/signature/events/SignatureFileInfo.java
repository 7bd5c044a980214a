/*
 * Mutable record for one signing result and its file details: a success flag, several strings, a
 * server response object and a start and an end page. Two setResponse overloads share a name but
 * write different fields, and Java chooses between them by argument type.
 */
package cn.valnetia.electronic.signature.events;

import cn.valnetia.electronic.signature.network.response.SignatureFileResponse;

/**
 * 签名结果：selected 为成功与否，filePath 为错误信息，fileName 为签名证书 base64，fileUrl 为 PKCS#1 签名值
 */
public class SignatureFileInfo {
    private boolean selected;
    private String filePath;
    private String fileName;
    private String fileUrl;
    /**
     * Set only by setResponse(SignatureFileResponse); a String passed to setResponse goes to
     * signatureData and leaves this field untouched.
     */
    private SignatureFileResponse response;
    /**
     * Start and end pages are ints that start at 0; nothing checks their order.
     */
    private int startPage;
    private int endPage;
    private String fileType;
    private String fileHash;
    private String fileId;
    private String signatureData;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public SignatureFileResponse getResponse() {
        return response;
    }

    public void setResponse(SignatureFileResponse response) {
        this.response = response;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public int getEndPage() {
        return endPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getSignatureData() {
        return signatureData;
    }

    /** PKI 签名任务以 setResponse 存放签名值，上传时由 getSignatureData 读取 */
    public void setResponse(String signatureData) {
        // String is final and unrelated to SignatureFileResponse, so a bare setResponse(null)
        // matches both overloads and does not compile; callers cast null to pick one.
        this.signatureData = signatureData;
    }
}
