/*
 * Checks that the current region string is the default locale's language and country joined by an
 * underscore.
 */
package com.branolix.wmregioninfo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WMRegionInfoTest {

    @Test
    public void givesTheLocaleAsLanguageAndCountry() {
        // The default locale is process-wide, so it is restored in finally even when the assertion
        // fails.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("fr", "CA"));
        try {
            assertEquals("fr_CA", WMRegionInfo.GetCurrentRegionInfo());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
