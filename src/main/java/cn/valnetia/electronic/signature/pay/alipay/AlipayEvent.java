/*
 * Pairs an order id with the raw Alipay result map, so one object carries both; the map can be
 * handed to PayResult to pull out resultStatus, result and memo.
 */
package cn.valnetia.electronic.signature.pay.alipay;

import java.util.Map;

/**
 * 支付宝支付结果
 */
public class AlipayEvent {
    private String orderId;
    private Map<String, String> result;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public Map<String, String> getResult() {
        return result;
    }

    public void setResult(Map<String, String> result) {
        this.result = result;
    }
}
