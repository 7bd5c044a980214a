/*
 * Copies three entries of the payment result map into read-only fields at construction.
 */
package cn.valnetia.electronic.signature.pay.alipay;

import java.util.Map;

/**
 * 支付宝支付结果：从 payV2 返回的结果中取出 resultStatus（9000 为成功）、result 与 memo
 */
public class PayResult {

    private String resultStatus;
    private String result;
    private String memo;

    /**
     * A null map leaves all three fields null rather than throwing; missing keys also give null.
     */
    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
