/*
 * Common result fields; resultCode starts at -1 before any response sets it.
 */
package com.oblatix.sports.noconfusion.response;

public class BaseInfo {
    public String resultDes;

    public int resultCode = -1;
}
