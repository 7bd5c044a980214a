/*
 * Mutable holder for one order's fields, all kept as strings with no parsing or validation, so
 * date and status reach callers exactly as they were set. Every field starts as null, and getId
 * gives a second way to read the order identifier.
 */
package cn.valnetia.electronic.signature.bean;

public class OrderInfo {
    /**
     * The only identifier field; getOrderId and getId both read it, so one setOrderId call changes
     * what both return.
     */
    private String orderId;
    private String orderName;
    private String orderDesc;
    /**
     * Stored as text; nothing here checks or converts its format.
     */
    private String date;
    private String orderStatus;
    private String certificateType;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public String getOrderDesc() {
        return orderDesc;
    }

    public void setOrderDesc(String orderDesc) {
        this.orderDesc = orderDesc;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }

    /** 订单的标识即 orderId */
    public String getId() {
        return orderId;
    }
}
