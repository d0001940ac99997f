/*
 * Reads and writes Android system properties by calling the hidden android.os.SystemProperties
 * class through reflection. Any reflective failure is swallowed, so get falls back to the given
 * default and set becomes a no-op.
 */
package com.zalmezo.hdmi_in;

import java.lang.reflect.Method;

public class Property {
	public static String getProperty(String key, String def_val) {
		String prop_value = def_val;
		try {
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			if (systemProperties != null) {
				Method get = systemProperties.getMethod("get", String.class, String.class);
				// The looked-up get is static, so the receiver passed to invoke is ignored.
				prop_value = (String) get.invoke(systemProperties, key, def_val);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
		}

		return prop_value;
	}

	public static void setProperty(String key, String value) {
		try {
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			if (systemProperties != null) {
				Method set = systemProperties.getMethod("set", String.class, String.class);
				set.invoke(systemProperties, key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
