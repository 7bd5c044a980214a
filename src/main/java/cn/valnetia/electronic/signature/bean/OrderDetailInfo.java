/*
 * Plain mutable holder for one order's details: eight String fields and two boolean flags, each
 * with a getter and setter, and no validation or derived values.
 */
package cn.valnetia.electronic.signature.bean;

public class OrderDetailInfo {
    private String orderId;
    private String sellerName;
    private String status;
    private String code;
    private String bizId;
    private String goodsName;
    /**
     * The price is kept as text and nothing here converts it to a number, so its format is
     * whatever the setter received.
     */
    private String totalPrice;
    /**
     * Stored as a String, with no date format enforced.
     */
    private String date;
    /**
     * Both booleans are false on a new instance; their getters use the is-prefix, giving
     * isCanUpdate and isFirst.
     */
    private boolean canUpdate;
    private boolean first;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isCanUpdate() {
        return canUpdate;
    }

    public void setCanUpdate(boolean canUpdate) {
        this.canUpdate = canUpdate;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }
}
