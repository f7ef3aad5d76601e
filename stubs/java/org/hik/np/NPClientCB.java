// Stand-in for the camera vendor's stream client SDK (NPClient): its callbacks.
package org.hik.np;

public class NPClientCB {
	public interface NPCDataCB {
		void onNPCData(int handle, int dataType, byte[] data, int length, byte[] user);
	}

	public interface NPCMsgCB {
		void onNPCMsg(int handle, int msgType, byte[] msgData, int length, byte[] user);
	}
}
