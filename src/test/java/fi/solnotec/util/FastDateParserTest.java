/*
 * Tests FastDateParser in two ways. Strings written in its pattern must parse to a fixed instant,
 * and malformed, out-of-range or incomplete input must give null rather than an exception.
 */
package fi.solnotec.util;

import org.junit.Test;

import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;

public class FastDateParserTest {
    /**
     * The expected instant, in epoch milliseconds, for the test strings read in UTC; the other
     * expectations add or subtract whole hours or days from it.
     */
    private static final long MARCH_12_2015_102030_UTC = 1426155630000L;

    @Test
    public void parsesFieldsInFormatOrder() {
        FastDateParser parser = new FastDateParser("E, dd LLL yyyy HH:mm:ss Z", Locale.US);
        assertTrue(parser.isValid());
        assertEquals(new Date(MARCH_12_2015_102030_UTC), parser.parse("Thu, 12 Mar 2015 10:20:30 UTC"));
        // An offset of +02:00 means the same wall-clock reading falls two hours earlier in UTC, so
        // 2 * 3600000 ms is subtracted.
        assertEquals(new Date(MARCH_12_2015_102030_UTC - 2 * 3600000L),
            parser.parse("Thu, 12 Mar 2015 10:20:30 GMT+02:00"));
        // Days are not range checked: they roll into the next month.
        assertEquals(new Date(MARCH_12_2015_102030_UTC + 20 * 86400000L),
            parser.parse("Wed, 32 Mar 2015 10:20:30 UTC"));
    }

    @Test
    public void invalidInputGivesNull() {
        FastDateParser parser = new FastDateParser("dd LLL yyyy HH:mm:ss Z", Locale.US);
        assertNull(parser.parse(null));
        assertNull(parser.parse(""));
        // Hour 24, minute 60 and second 60 are each refused, so these fields are range checked,
        // unlike the day.
        assertNull("hour", parser.parse("12 Mar 2015 24:20:30 UTC"));
        assertNull("minute", parser.parse("12 Mar 2015 10:60:30 UTC"));
        assertNull("second", parser.parse("12 Mar 2015 10:20:60 UTC"));
        assertNull("month name", parser.parse("12 Mzr 2015 10:20:30 UTC"));
        assertNull("missing fields", parser.parse("12 Mar 2015"));
        assertFalse("no month names without a month field", new FastDateParser("yyyy", Locale.US).isValid());
    }
}
