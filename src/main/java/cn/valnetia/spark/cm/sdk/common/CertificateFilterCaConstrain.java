/*
 * Maps the two certificate filter choices, CA and non-CA, to the integer codes 1 and 0, which
 * value() returns.
 */
package cn.valnetia.spark.cm.sdk.common;

/**
 * 证书过滤条件：CA 证书 / 非 CA 证书
 */
public enum CertificateFilterCaConstrain {
    CA(1),
    NotCA(0);

    private final int value;

    CertificateFilterCaConstrain(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
