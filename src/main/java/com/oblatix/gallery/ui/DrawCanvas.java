package com.oblatix.gallery.ui;

/**
 * Surface that canvas animations draw on.
 */
public interface DrawCanvas {
}
