/*
 * Reads PhenotypeBooleanFlag values through a lookup over a fixed map. The cases cover a Boolean
 * value, an upper-case YES and a zero string, and an unreadable value that falls back to the
 * default and is logged.
 */
package app.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PhenotypeBooleanFlagTest {
    private final Map<String, Object> values = Map.of("on", "YES", "off", "0", "bad", "maybe", "set", true);

    private Boolean read(String name) {
        return new PhenotypeBooleanFlag(values::get, name, null).get();
    }

    @Test
    public void readsBooleansAndTheirStringForms() {
        assertEquals(Boolean.TRUE, read("on"));
        assertEquals(Boolean.FALSE, read("off"));
        assertEquals(Boolean.TRUE, read("set"));
    }

    @Test
    public void fallsBackToTheDefaultAndLogsAnInvalidValue() {
        assertEquals(Boolean.FALSE, new PhenotypeBooleanFlag(values::get, "bad", false).get());
        // The message is logged under the PhenotypeFlag tag and names both the flag and its raw
        // value.
        assertEquals("Invalid boolean value for bad: maybe", ShadowLog.getLogsForTag("PhenotypeFlag").get(0).msg);
    }
}
