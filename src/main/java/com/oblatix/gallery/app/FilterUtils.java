/*
 * Empty class with only a public no-argument constructor.
 */
package com.oblatix.gallery.app;

public class FilterUtils {
    public FilterUtils() {
    }
}
