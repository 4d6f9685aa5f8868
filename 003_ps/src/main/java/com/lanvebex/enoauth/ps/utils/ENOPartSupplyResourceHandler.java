/*
 * Looks up a localized message by key in the ENOPartSupplyStringResource bundle for the context's
 * locale, then replaces numbered $ placeholders with the given parameters. DataContainer uses it
 * to build the texts of the errors it throws.
 */
package com.lanvebex.enoauth.ps.utils;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import matrix.db.Context;

/**
 * This class provides methods to handle the localized strings. 
 * 
 */
public class ENOPartSupplyResourceHandler {

	public static final String RESOURCE_FILE = "ENOPartSupplyStringResource";
	public static final String STRING_PREFIX = "$";
	/**
	 * Prefix and suffix are kept as code points so the scanner can compare them with codePointAt
	 * results.
	 */
	public static final int INT_PREFIX = STRING_PREFIX.codePointAt(0);
	public static final String STRING_SUFFIX = ".";
	public static final int INT_SUFFIX = STRING_SUFFIX.codePointAt(0);

	/**
	 * Builds a translated message from key and provided params  
	 * @param contex Matrix context
	 * @param messageKey string value of key
	 * @param params substitution parameters used with '$' (in {key,parameters})
	 * @return translated message
	 */
	public static String buildNlsMessage(Context contex, String messageKey, String... params) {
		
		String substitutedEnzMessage = messageKey;

		if (contex != null) {
			substitutedEnzMessage = EnoviaResourceBundle.getProperty(contex, RESOURCE_FILE, contex.getLocale(),
					messageKey);
			
			if (substitutedEnzMessage != null) {
				if (params != null && params.length > 0) {
					substitutedEnzMessage = substituteParamsInMessage(substitutedEnzMessage, params);
				}
			}
		}
		return substitutedEnzMessage;
	}

	/**
	 * Placeholders are $ followed by decimal digits counting from 1, optionally closed by a dot
	 * that is consumed: with parameter A7, 'Bad $1. here' becomes 'Bad A7 here'. A number beyond
	 * the parameter count prints ?, and a $ with no digits after it is kept as is.
	 */
	private static String substituteParamsInMessage(String originalString, String... parameters) {
		final int stringLength = originalString.length();
		int currentIndex = 0;
		final StringBuilder newString = new StringBuilder((int) (1.5 * stringLength)); 
		while (currentIndex < stringLength) {
			int codePoint = originalString.codePointAt(currentIndex);
			if (codePoint == INT_PREFIX) {
				currentIndex++;
				final int startindex = currentIndex;
				boolean done = false;
				while (currentIndex < stringLength) {
					codePoint = originalString.codePointAt(currentIndex);
					// A dot closes the placeholder only after at least one digit, so '$.' is
					// copied unchanged.
					if (codePoint == INT_SUFFIX && currentIndex > startindex) {
						String parameterID = originalString.substring(startindex, currentIndex);
						int paramIndex = (Integer.parseInt(parameterID) - 1);
						if (paramIndex < parameters.length) {
							newString.append(parameters[paramIndex]);
						} else {
							newString.append("?");
						}
						currentIndex++;
						done = true;
						break;
					}
					if (Character.isDigit(codePoint)) {
						currentIndex++;
					} else {
						// Any other character ends the number without being consumed, and it is
						// copied on the next pass of the outer loop.
						if (currentIndex - startindex > 0) {
							String parameterID = originalString.substring(startindex, currentIndex);
							int paramIndex = (Integer.parseInt(parameterID) - 1);
							if (paramIndex < parameters.length) {
								newString.append(parameters[paramIndex]);
							} else {
								newString.append("?");
							}
						} else {
							newString.appendCodePoint(INT_PREFIX);
						}
						done = true;
						break;
					}
				}
				if (done) {
					continue;
				}
				if (currentIndex >= stringLength) {
					// we ended by reading digits
					if (stringLength - startindex > 0 && codePoint != INT_SUFFIX) {
						String parameterID = originalString.substring(startindex, stringLength);
						int paramIndex = (Integer.parseInt(parameterID) - 1);
						if (paramIndex < parameters.length) {
							newString.append(parameters[paramIndex]);
						} else {
							newString.append("?");
						}
						break;
					} else {
						// Only a $ as the very last character reaches this, and it is kept
						// literally.
						if (startindex >= stringLength) {
							// we ended with $
							newString.appendCodePoint(INT_PREFIX);
						}
						break;
					}
				}
			} else {
				newString.appendCodePoint(codePoint);
				// Advancing by charCount keeps surrogate pairs whole.
				currentIndex += Character.charCount(codePoint);
			}
		}
		return newString.toString();
	}
}
