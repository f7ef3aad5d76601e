// Stand-in for the camera vendor's player SDK (PlayM4): accepts a stream on one of 16 ports and draws nothing.
package org.MediaPlayer.PlayM4;

import android.view.SurfaceHolder;

public class Player {
	private static final Player instance = new Player();
	private final boolean[] used = new boolean[16];

	public static class MPInteger {
		public int value;
	}

	public static class SESSION_INFO {
		public int nInfoLen;
		public int nInfoType;
	}

	public static Player getInstance() {
		return instance;
	}

	public synchronized int getPort() {
		for (int i = 0; i < used.length; i++) {
			if (!used[i]) {
				used[i] = true;
				return i;
			}
		}
		return -1;
	}

	public synchronized boolean freePort(int port) {
		used[port] = false;
		return true;
	}

	public boolean setStreamOpenMode(int port, int mode) {
		return true;
	}

	public boolean openStreamAdvanced(int port, int transmit, SESSION_INFO info, byte[] header, int bufferSize) {
		return true;
	}

	public boolean setEcnTypeChgCB(int port, PlayerCallBack.PlayerEncTypeChgCB callback) {
		return true;
	}

	public boolean play(int port, SurfaceHolder holder) {
		return true;
	}

	public boolean inputData(int port, byte[] data, int length) {
		return true;
	}

	/**
	 * Always fails and leaves width and height unset, where the real player fills them once it has
	 * decoded a picture.
	 */
	public boolean getPictureSize(int port, MPInteger width, MPInteger height) {
		return false;
	}

	public int getLastError(int port) {
		return 0;
	}

	public boolean stop(int port) {
		return true;
	}

	public boolean closeStream(int port) {
		return true;
	}
}
