/*
 * Carrier for one PKI operation's inputs and outputs: several strings, two booleans, a list of SDK
 * certificates and one chosen certificate. Setters store values as given, and nothing here keeps
 * the single certificate in step with the list.
 */
package cn.valnetia.electronic.signature.events;

import cn.valnetia.spark.cm.sdk.data.entity.Certificate;
import java.util.List;

/**
 * 第三方 PKI 操作：code 为输入数据，name 为 PkiType 名称，selected 为 attach 标记，key 为 PIN，label 为错误信息
 */
public class CertificateSelection {
    private String code;
    private String name;
    private boolean selected;
    /**
     * Not described by the class comment; a plain flag that starts false.
     */
    private boolean enabled;
    private String label;
    /**
     * The list reference is kept, not copied, so edits the caller makes to it after
     * setCertificates show through getCertificates.
     */
    private List<Certificate> certificates;
    /**
     * Set separately from the list; it stays null until setCertificate is called, even when the
     * list is non-empty.
     */
    private Certificate certificate;
    private String key;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Certificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<Certificate> certificates) {
        this.certificates = certificates;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
