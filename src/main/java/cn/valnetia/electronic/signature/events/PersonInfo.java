/*
 * Result holder for a certificate-login signature: one boolean and four strings, all unset (false
 * or null) until filled in through setters.
 */
package cn.valnetia.electronic.signature.events;

/**
 * 证书登录签名结果：userName 为证书 base64，idNumber 为签名，address 为挑战码，phone 为错误信息
 */
public class PersonInfo {
    /**
     * Starts false until setConfirmed(true), so a freshly made object reads as not confirmed.
     */
    private boolean confirmed;
    private String userName;
    private String idNumber;
    private String address;
    private String phone;

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
