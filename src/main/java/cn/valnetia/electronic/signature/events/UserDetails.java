/*
 * Result holder with three strings and one boolean, each set independently through setters.
 */
package cn.valnetia.electronic.signature.events;

/**
 * 证书 PIN 修改结果：name 为证书 id，phone 为唯一标识，address 为错误信息
 */
public class UserDetails {
    /**
     * Null until set, like phone and address.
     */
    private String name;
    private String phone;
    /**
     * Not covered by the class comment; starts false until setEnabled(true) is called.
     */
    private boolean enabled;
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
