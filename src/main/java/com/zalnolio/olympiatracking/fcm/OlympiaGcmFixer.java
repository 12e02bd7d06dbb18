/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalnolio.olympiatracking.fcm;

public class OlympiaGcmFixer {
}
