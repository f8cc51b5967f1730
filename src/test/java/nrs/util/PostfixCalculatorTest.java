/*
 * Checks PostfixCalculator.calculate on space-separated postfix expressions, where quoted terms
 * are looked up in a map of named values.
 */
package nrs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PostfixCalculatorTest {

    @Test
    public void calculatesOperatorsFunctionsAndFields() {
        Map<String, Double> values = new HashMap<String, Double>();
        values.put("Price per page", 0.5);
        values.put("Pages", 100.0);
        assertEquals(45.0, PostfixCalculator.calculate("'Price per page' 'Pages' * 5 -", values), 1e-9);
        // 100 % 7 = 2, then 2 ^ 3 = 8, 8 / 2 = 4, sqrt gives 2 and abs leaves 2.
        assertEquals(2.0, PostfixCalculator.calculate("'Pages' 7 % 3 ^ 2 / sqrt abs", values), 1e-9);
        // 1 - 5 = -4 shows the earlier operand is on the left.
        assertEquals(-4.0, PostfixCalculator.calculate("1 5 - floor", values), 1e-9);
    }

    @Test
    public void answersNullForWhatCannotBeWorkedOut() {
        Map<String, Double> values = new HashMap<String, Double>();
        values.put("Pages", null);
        // Null comes from a null value, an unknown name, too few operands, a leftover operand, or
        // an unreadable token.
        assertNull(PostfixCalculator.calculate("'Pages' 2 *", values));
        assertNull(PostfixCalculator.calculate("'Missing' 2 *", values));
        assertNull(PostfixCalculator.calculate("2 *", values));
        assertNull(PostfixCalculator.calculate("2 3", values));
        assertNull(PostfixCalculator.calculate("2 three +", values));
    }
}
