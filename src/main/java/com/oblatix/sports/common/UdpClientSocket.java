/*
 * On construction, opens a datagram socket on a system-chosen local port and allocates a 1024-byte
 * buffer; creation errors propagate to the caller.
 */
package com.oblatix.sports.common;

import java.net.DatagramSocket;

/**
 * UdpClientSocket
 *
 */
public class UdpClientSocket {

	private DatagramSocket socket;
	@SuppressWarnings("unused")
	private byte[] buffer;


	public UdpClientSocket() throws Exception {
	
		socket = null;
		buffer = new byte[1024];
		socket = new DatagramSocket();
		
	}
}
