/*
 * Builds a PayResult from a raw map with the keys resultStatus, result and memo, and checks that
 * the status and result strings come back unchanged; memo is set to empty and not asserted.
 */
package cn.valnetia.electronic.signature.pay.alipay;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PayResultTest {

    @Test
    public void readsStatusResultAndMemo() {
        Map<String, String> raw = new HashMap<>();
        raw.put("resultStatus", "9000");
        raw.put("result", "{\"out_trade_no\":\"1\"}");
        raw.put("memo", "");
        PayResult result = new PayResult(raw);
        assertEquals("9000", result.getResultStatus());
        assertEquals("{\"out_trade_no\":\"1\"}", result.getResult());
    }
}
