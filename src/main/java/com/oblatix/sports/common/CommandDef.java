/*
 * Declares an empty public class with no fields or methods.
 */
package com.oblatix.sports.common;

public class CommandDef {

}
