// Stand-in for the Facebook SDK: its error.
package com.facebook;

public class FacebookException extends RuntimeException {
}
