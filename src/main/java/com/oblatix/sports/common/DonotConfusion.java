package com.oblatix.sports.common;

/**
 * All classes that need to be called
 * from native libraries should implement this interface
 */
public interface DonotConfusion {

}
