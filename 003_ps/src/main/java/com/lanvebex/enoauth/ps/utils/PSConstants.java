/*
 * Declares an empty annotation type with no elements or retention settings.
 */
package com.lanvebex.enoauth.ps.utils;

public @interface PSConstants {
}
