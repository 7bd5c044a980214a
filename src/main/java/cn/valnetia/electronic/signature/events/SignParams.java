/*
 * Mutable parameter bag for a signing call: an authorized flag, a certificate list plus one chosen
 * certificate, a start and an end index, and several strings whose meanings are given above. All
 * setters store values as given, with no checks between fields.
 */
package cn.valnetia.electronic.signature.events;

import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import java.util.List;

/**
 * 签名参数：name 为错误信息，idCard 为挑战码，address 为 PIN，company 为指纹或回调地址
 */
public class SignParams {
    private boolean authorized;
    private String name;
    /**
     * Kept by reference, not copied, and independent of the single certificate field.
     */
    private List<Certificate> certificates;
    private String idCard;
    private Certificate certificate;
    /**
     * Both indexes are primitive ints that start at 0, so an unset range reads as 0 to 0; nothing
     * here checks that start does not exceed end.
     */
    private int startIndex;
    private int endIndex;
    private String company;
    /**
     * Phone and email are not covered by the class comment; they are plain strings, null until
     * set.
     */
    private String phone;
    private String email;
    private String address;

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Certificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<Certificate> certificates) {
        this.certificates = certificates;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
