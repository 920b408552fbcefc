/*
 * Tells whether a string contains at least one decimal digit.
 */
package de.dallatix.mobilepark.ocr;

public class StringHelper {
    public static boolean containNumbers(String value) {
        return value.matches(".*\\d.*");
    }
}
