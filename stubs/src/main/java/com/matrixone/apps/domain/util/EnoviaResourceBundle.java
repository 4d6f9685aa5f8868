/* Stand-in for the PLM platform: resource strings, read from the project's own properties files on
 * the classpath for the context's locale. */
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import matrix.db.Context;

public class EnoviaResourceBundle {

	public static String getProperty(Context context, String bundle, Locale locale, String key) {
		try {
			return ResourceBundle.getBundle(bundle, locale, Thread.currentThread().getContextClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
