/*
 * An empty holder class with no members or behavior of its own.
 */
package com.oblatix.sports.http;

public class Constant {

}
