/*
 * Checks Prefs and Property under Robolectric. One value of each stored type is written and read
 * back, a removed key falls back to the caller's default, and a property set in one call is
 * returned by the next. The first test ties MyApplication.getInstance() to the application
 * Robolectric created.
 */
package com.zalmezo.hdmi_in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    @Test
    public void hostCreatesTheApplicationThatPrefsUses() {
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance());
    }

    @Test
    public void storesReadsAndRemovesEachType() {
        Prefs prefs = Prefs.getInstance();
        prefs.commitStr("name", "hdmi");
        prefs.commitInt("port", 5004);
        prefs.commitFloat("gain", 1.5f);
        // 1L << 40 is 1099511627776, which is beyond int range, so reading it back shows the long
        // is stored without truncation.
        prefs.commitLong("time", 1L << 40);
        prefs.commitBool("on", true);

        assertEquals("hdmi", prefs.getStr("name", null));
        assertEquals(5004, prefs.getInt("port", 0));
        assertEquals(1.5f, prefs.getFloat("gain", 0f), 0f);
        assertEquals(1L << 40, prefs.getLong("time", 0));
        assertTrue(prefs.getBool("on", false));
        assertTrue(prefs.getContains("port"));

        prefs.removeKey("port");
        assertFalse(prefs.getContains("port"));
        // After removeKey, the caller's default of 7 comes back instead of 5004.
        assertEquals(7, prefs.getInt("port", 7));
        assertEquals("none", prefs.getStr("absent", "none"));
    }

    @Test
    public void propertySetThenGetAndDefault() {
        Property.setProperty("persist.hdmi_in.test", "on");
        assertEquals("on", Property.getProperty("persist.hdmi_in.test", "off"));
        assertEquals("def", Property.getProperty("persist.hdmi_in.unknown", "def"));
    }
}
