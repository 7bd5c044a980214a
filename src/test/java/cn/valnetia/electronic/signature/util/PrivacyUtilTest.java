/*
 * Pins PrivacyUtil's masks (an identity number keeps four characters at each end, an 11-digit
 * phone three and four, a 5-digit phone none) and parseSubject's lookup of one subject attribute
 * by name.
 */
package cn.valnetia.electronic.signature.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrivacyUtilTest {

    @Test
    public void masksIdCardAndPhone() {
        assertEquals("3201**********0018", PrivacyUtil.maskIdCard("320106198501010018"));
        assertEquals("138****5678", PrivacyUtil.maskPhone("13812345678"));
        assertEquals("*****", PrivacyUtil.maskPhone("12345"));
    }

    @Test
    public void parseSubjectGivesUniqueIdentifierForRevoke() {
        assertEquals("u-42", PrivacyUtil.parseSubject("CN=张三, UniqueIdentifier=u-42, C=CN").get("UniqueIdentifier"));
    }
}
