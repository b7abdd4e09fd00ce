/*
 * Checks PreferenceUtils reads: an absent key, and a default that also replaces a stored empty
 * value. Each test starts with fresh preferences bound to the Robolectric application.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {

    @Before
    public void setUp() {
        // The utility must be bound to a context before any get or put.
        PreferenceUtils.initPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void getStringOfAnAbsentKeyIsNull() {
        assertNull(PreferenceUtils.getString("key_font_path"));
    }

    @Test
    public void getStringOrDefaultAlsoReplacesAStoredEmptyValue() {
        PreferenceUtils.putString("key_sort_type", "");
        // An empty stored value counts as absent and yields the given default, while a non-empty
        // value is returned as stored.
        assertEquals("CREATION", PreferenceUtils.getStringOrDefault("key_sort_type", "CREATION"));
        PreferenceUtils.putString("key_sort_type", "TITLE");
        assertEquals("TITLE", PreferenceUtils.getStringOrDefault("key_sort_type", "CREATION"));
    }
}
