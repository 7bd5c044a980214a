/*
 * Checks IdCardValidator.isValid: a lowercase x passes as the check code, while a changed last
 * character, an impossible date, one missing character or a letter among the digits each make a
 * number fail.
 */
package cn.valnetia.electronic.signature.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdCardValidatorTest {

    private final IdCardValidator validator = new IdCardValidator();

    @Test
    public void acceptsValidNumbersIncludingCheckCodeX() {
        assertTrue(validator.isValid("320106198501010018"));
        assertTrue(validator.isValid("11010519491231002x"));
    }

    @Test
    public void refusesWrongCheckDigitDateOrShape() {
        assertFalse(validator.isValid("320106198501010017"));
        assertFalse(validator.isValid("320106198502300018"));
        assertFalse(validator.isValid("32010619850101001"));
        assertFalse(validator.isValid("3201061985010100a8"));
    }
}
