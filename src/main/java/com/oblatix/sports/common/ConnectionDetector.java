package com.oblatix.sports.common;

/**
 * 网络连接检测
 */
public class ConnectionDetector {
}
