// Stand-in for the camera vendor's stream client SDK (NPClient): clients open without error and deliver no stream.
package org.hik.np;

public class NPClient {
	private static final NPClient instance = new NPClient();
	private int lastId = -1;
	/** The URL of the last client created (read by tests). */
	public volatile String lastUrl;

	public static class NPCSignalProtocol {
	}

	public static class NPCTransmit {
		public static final int NPC_TRANSMIT_UDP = 1;
	}

	public static NPClient getInstance() {
		return instance;
	}

	public synchronized int npcCreate(String url, int protocol) {
		lastUrl = url;
		return ++lastId;
	}

	public int npcSetTransmitMode(int id, int mode, int reserved) {
		return 0;
	}

	public int npcSetTimeout(int id, int timeoutMs) {
		return 0;
	}

	public int npcSetMsgCallBack(int id, NPClientCB.NPCMsgCB callback, Object user) {
		return 0;
	}

	public int npcOpen(int id, NPClientCB.NPCDataCB callback, byte[] url) {
		return 0;
	}

	public int npcClose(int id) {
		return 0;
	}

	public int npcDestroy(int id) {
		return 0;
	}
}
