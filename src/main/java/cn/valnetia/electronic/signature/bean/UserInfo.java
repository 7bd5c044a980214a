/*
 * Mutable record of a user's profile: six string fields that start as null and an int status that
 * starts at 0, with setters storing values unchanged and no checks between fields.
 */
package cn.valnetia.electronic.signature.bean;

public class UserInfo {
    private String id;
    private String name;
    private String idCard;
    private String email;
    private String phone;
    /**
     * Kept as a plain string; nothing here checks that it is a well-formed address.
     */
    private String portraitUrl;
    /**
     * Primitive int, so an unset status reads as 0 rather than null, and callers cannot tell a
     * status never set from an explicit 0.
     */
    private int status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
