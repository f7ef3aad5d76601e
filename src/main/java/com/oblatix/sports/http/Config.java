/*
 * Three global boolean switches, all on by default and writable anywhere.
 */
package com.oblatix.sports.http;

public class Config {
    public static boolean featureFlagA = true;
    public static boolean featureFlagB = true;
    public static boolean featureFlagC = true;
}
