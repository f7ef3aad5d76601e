/*
 * Plays a network video stream inside a SurfaceView: subclasses supply the layout, the stream URL,
 * click handling and message handling, while this class links an NPClient session to a PlayM4
 * player port. Playback follows the surface lifecycle: surfaceCreated starts it when playEnabled
 * is already set, and surfaceDestroyed tears it down. startPlay takes a player port, then creates
 * and opens an NPClient session. Its data callback, onNPCData, opens the player stream on the
 * header packet and feeds later packets to the same port. When the player reports an encoding
 * change, the surface height is animated to fit the decoded picture size.
 */
package com.oblatix.sports.device;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.oblatix.sports.common.DonotConfusion;
import com.oblatix.sports.common.Logger;
import com.oblatix.sports.common.Util;
import com.geonaute.geyeconnect.R;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack.PlayerEncTypeChgCB;
import org.hik.np.NPClient;
import org.hik.np.NPClient.NPCTransmit;
import org.hik.np.NPClientCB.NPCDataCB;
import org.hik.np.NPClientCB.NPCMsgCB;

/**
 * Base activity that opens a stream through NPClient and renders it
 * with the PlayM4 player on a SurfaceView.
 */
public abstract class BasePlayerActivity extends BaseActivity
	implements PlayerEncTypeChgCB, NPCDataCB, NPCMsgCB  {
    private static final String logTag = Logger
			.getTag(BasePlayerActivity.class);
	/**
	 * Player and NPClient are static fields, so every instance of every subclass shares the
	 * instances fetched in onCreate.
	 */
	private static Player player = null;
	private static NPClient npClient = null;
	protected volatile boolean running = false;
	protected boolean initialized = false;
	/**
	 * Player port in use, valid only in 0..15; -1 means none is held. startPlay sets it, and
	 * stopPlay frees it and resets it.
	 */
	private int portId = -1;
	/**
	 * NPClient session handle; a negative value means no session, which stopPlay checks before
	 * closing.
	 */
	private int clientId = -1;
	/**
	 * Created in onCreate and only checked for null by startPlay, which refuses to start without
	 * it.
	 */
	private NPClient.NPCSignalProtocol signalProtocol = null;
	private boolean connected = false;

	/**
	 * Buffer size passed to openStreamAdvanced: 2 * 1024 * 1024 = 2,097,152 bytes.
	 */
	private static int streamBufferSize = 2 * 1024 * 1024;

    protected SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
    protected RelativeLayout videoFrame;
	/**
	 * surfaceReady and playEnabled must both be true before surfaceCreated starts playback;
	 * surfaceDestroyed clears both.
	 */
	public boolean surfaceReady = false;
	public boolean playEnabled = false;

	public abstract void handlePlayerMessage(Message msg);
	public abstract void setContentLayout();
	public abstract void onPlayerClick();
	public abstract String getStreamUrl();

    /**
     * Exposes the surface's layout height as a "height" property so ObjectAnimator can drive it
     * through getHeight and setHeight; each setHeight reapplies the layout params and requests a
     * new layout, so every animation frame resizes the view.
     */
    private static class VideoSizeChangeAnim implements DonotConfusion {
        private SurfaceView mSurfaceView;

        public VideoSizeChangeAnim(SurfaceView view) {
            mSurfaceView = view;
        }

        public int getHeight() {
            return mSurfaceView.getLayoutParams().height;
        }

        public void setHeight(int h) {
            ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
            layoutParams.height = h;
            mSurfaceView.setLayoutParams(layoutParams);
            mSurfaceView.invalidate();
            mSurfaceView.requestLayout();
        }
    }

    /**
	 * Handler that passes its messages on to handlePlayerMessage.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            handlePlayerMessage(msg);
		}
	};

    /**
     * Sizes the surface to the full display width with a 16:9 height; a 1080-pixel-wide display
     * gives 1080 * 9 / 16 = 607.5, truncated to 607.
     */
    protected void adjustSurfaceSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams layoutParams;

        layoutParams = surfaceView.getLayoutParams();
        layoutParams.width = dm.widthPixels;
        layoutParams.height = (int) (dm.widthPixels*9.0f/16);
        surfaceView.setLayoutParams(layoutParams);

        surfaceView.invalidate();
        surfaceView.requestLayout();
    }

	/**
	 * Tracks the state of the player surface; playback starts once the surface
	 * is created and stops when it is destroyed.
	 */
	private final Callback surfaceCallback = new Callback() {
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Logger.debug(logTag, "surfaceChanged ");
		}
				
		public void surfaceCreated(SurfaceHolder holder) {
			Logger.debug(logTag, "surfaceCreated ");
			surfaceReady = true;
            // surfaceReady was just set, so only playEnabled decides here; startPlayIfReady then
            // stops any earlier session before starting a new one.
            if (surfaceReady && playEnabled) {
                startPlayIfReady();
            }
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Logger.debug(logTag, "surfaceDestroyed ");
			// Clearing both flags means a later surfaceCreated does not restart playback until
			// playEnabled is set again.
			surfaceReady = false;
			playEnabled = false;
            // The player renders into this holder, so the port and session are released here while
            // the surface still exists.
            stopPlay();
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentLayout();

		surfaceView = (SurfaceView) findViewById(R.id.player_surface);
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlayerClick();
            }
        });

		surfaceHolder = surfaceView.getHolder();
        videoFrame = (RelativeLayout) findViewById(R.id.video_frame);
		// Registering the callback lets surfaceCreated start playback once the surface exists.
		surfaceHolder.addCallback(surfaceCallback);

		player = Player.getInstance();
		npClient = NPClient.getInstance();
		signalProtocol = new NPClient.NPCSignalProtocol();
        adjustSurfaceSize();
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Logger.debug(logTag, "onDestroy ");
		super.onDestroy();
	}

	/**
	 * Out-parameters that getPictureSize fills in onEncTypeChg; the animation code later reads
	 * them on the UI thread.
	 */
	Player.MPInteger videoWidth = new Player.MPInteger(),
                videoHeight = new Player.MPInteger();

    /**
     * Reads the picture size for the current port, and only if that succeeds hands the resize to
     * the UI thread with runOnUiThread, where view changes belong.
     */
    @Override
	public void onEncTypeChg(int encType)
	{
		Logger.debug(logTag,"onEncTypeChg");
		if (player.getPictureSize(portId, videoWidth, videoHeight)) {
            Logger.debug(logTag, "mWidth = " + videoWidth.value + "  mHeight = " + videoHeight.value);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VideoSizeChangeAnim anim = new VideoSizeChangeAnim(surfaceView);
                    int targetHeight, originalHeight;
                    originalHeight = surfaceView.getLayoutParams().height;
                    // computeFitSize gives the fitted size for the video dimensions; a null result
                    // leaves the surface height unchanged.
                    Point wh = Util.computeFitSize(BasePlayerActivity.this, surfaceView, videoWidth.value, videoHeight.value);
                    if (wh != null) {
                        targetHeight = wh.y;
                        // Animates the wrapper's height property from the current layout height to
                        // the fitted height over 100 ms.
                        ObjectAnimator animator = ObjectAnimator.ofInt(anim, "height", new int[] {originalHeight, targetHeight});
                        animator.setDuration(100);
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // The surface buffer is pinned to the video's pixel size as the
                                // animation starts, so the frames are scaled into whatever height
                                // the view has during and after the animation.
                                surfaceView.getHolder().setFixedSize(videoWidth.value, videoHeight.value);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        animator.start();
                    }
                }
            });
		}
	}

	/**
	 * Every case targets the current portId, so the header packet has to arrive after startPlay
	 * has taken a port.
	 */
	@Override
	public void onNPCData(int handle, int nDataType, byte[] data,
			int nDataLen, byte[] pUserData) {
		switch(nDataType) {
			// stream header: open the stream and start playing
			case 0:
				if (player != null) {
					// Failures in these three steps are only logged, and the following steps still
					// run.
					if (!player.setStreamOpenMode(portId, 0)) {
						Log.e(logTag, "onNPCData setStreamOpenMode fail");
					}

					// The header bytes themselves are passed as the session info, with the length
					// taken from nDataLen.
					Player.SESSION_INFO info = new Player.SESSION_INFO();
					info.nInfoLen = nDataLen;
					info.nInfoType = 1;
					if (!player.openStreamAdvanced(portId, NPCTransmit.NPC_TRANSMIT_UDP, info, data, streamBufferSize)) {
						Log.e(logTag, "onNPCData openStreamAdvanced fail err="
								+ player.getLastError(portId));
					}

					// Playback renders into the surfaceHolder captured in onCreate.
					if (!player.play(portId, surfaceHolder)) {
						Log.e(logTag, "onNPCData play fail");
					}

				}
				break;
			// stream data
			case 1:
			// Types 1 and 2 go to the same port; any other type is only logged.
			case 2:
				if (player != null) {
					player.inputData(portId, data, nDataLen);
				}
				break;
			default:
				Log.e(logTag,"onNPCData nDataType="+nDataType);
				break;
		}

	}

	/**
	 * Messages are ignored, but registering this callback is still needed because startPlay opens
	 * the session only after npcSetMsgCallBack returns 0.
	 */
	@Override
	public void onNPCMsg(int handle, int nMsgType, byte[] pMsgData,
			int nMsgDataLen, byte[] pUserData) {
	}

    /**
     * Start the player when the surface is ready
     */
    public void startPlayIfReady() {
        // Always tears down any previous port and session first, so calling this while playing
        // replaces the old session rather than adding a second; does nothing while the surface is
        // not ready.
        if (surfaceReady) {
            stopPlay();
            startPlay();
        }
    }

    /**
     * Method called to start the player
     */
    public void startPlay() {
		if (player != null && npClient != null && signalProtocol != null) {
			// Port values outside 0..15 count as failure; this is the same range stopPlay checks
			// before freeing a port.
			portId = player.getPort();
			if (portId < 0 || portId > 15) {
				Log.e(logTag, "startPlay getPort fail portID=" + portId);
			} else {
				// A negative handle means the session failed; the port already taken stays held
				// until stopPlay frees it.
				clientId = npClient.npcCreate(getStreamUrl(), 0);
				if (clientId < 0) {
					Log.e(logTag,
							"startPlay npcCreate fail clientID=" + clientId);
				} else {
					npClient.npcSetTransmitMode(clientId,
							NPCTransmit.NPC_TRANSMIT_UDP, 0);
					// The timeout is 60 * 5 * 1000 = 300,000.
					npClient.npcSetTimeout(clientId, 60 * 5 * 1000);
					// The encoding-change callback is set before the session opens, so
					// onEncTypeChg can fire for the first stream.
					player.setEcnTypeChgCB(portId, this);
					// The URL is copied into an array one byte longer than its encoded form and
					// ended with 0, giving a null-terminated string; "abc" becomes 4 bytes, the
					// last being 0. getBytes uses the platform default charset.
					byte[] szUrl = null;
					if (getStreamUrl() != null) {
						byte[] szTemp = getStreamUrl().getBytes();
						try {
							szUrl = new byte[szTemp.length + 1];
						} catch (Exception e) {
							e.printStackTrace();
							szUrl = null;
						}
						for(int i=0;i<szTemp.length;i++) {
							szUrl[i] = szTemp[i];
							Log.i(logTag, "NPCCreate szUrl["+i+"]="+ szUrl[i]);
						}
						szUrl[szUrl.length - 1] = 0;

					}
					// npcOpen is given this activity, whose onNPCData then receives the header and
					// data packets.
					int nRet = npClient.npcSetMsgCallBack(clientId, this, null);
					if(nRet != 0){
						Log.e(logTag, "startPlay npcSetMsgCallBack fail nRet=" + nRet);
					} else {
						int nopen = npClient.npcOpen(clientId, this, szUrl);
						if (nopen != 0) {
							Logger.error(logTag, "startPlay npcOpen fail nopen=" + nopen);
						}
					}

				}
			}
		} else {
			Log.e(logTag,"startPlay player == null  || npclient == null || NPCProtocol == null");
		}
	}

	/**
	 * Called to stop the player
	 */
	public void stopPlay() {
		Log.i(logTag, "stopPlay portID = " + portId + "   clientId = " + clientId);
		if (player != null && portId >= 0 && portId <= 15){
			Log.i(logTag, "stopPlay1");
			player.stop(portId);
			player.closeStream(portId);
			player.freePort(portId);
			portId = -1;
		}
		if (npClient != null && clientId >= 0) {
			Log.i(logTag, "stopPlay2");
			npClient.npcClose(clientId);
			npClient.npcDestroy(clientId);
			clientId = -1;
		}
	}
}
