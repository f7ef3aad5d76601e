// Stand-in for the camera vendor's player SDK (PlayM4): its callbacks.
package org.MediaPlayer.PlayM4;

public class PlayerCallBack {
	public interface PlayerEncTypeChgCB {
		void onEncTypeChg(int type);
	}
}
