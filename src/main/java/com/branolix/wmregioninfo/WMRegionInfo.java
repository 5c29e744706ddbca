/*
 * Reports the JVM's default locale as a string, such as "en_US".
 */
package com.branolix.wmregioninfo;

import java.util.Locale;

public class WMRegionInfo {
    public static String GetCurrentRegionInfo() {
    	// Without a country in the default locale, only the language appears, such as "en".
    	return Locale.getDefault().toString();
    }
}
