/*
 * Uploads a file to the camera over FTP and reports each stage to a TransferListener as a message
 * string. upload builds a fresh client and connects and logs in through connect. It then streams
 * the file through an UploadProgressInputStream, reports success or failure, disconnects and sends
 * a disconnect message. The host is taken from the camera host setting only if the device Wi-Fi is
 * connected when the object is built, and setHost can replace it. getInstance lazily creates one
 * shared object.
 */
package com.oblatix.sports.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * device file ftp objects
 *
 */
public class FTPOption {
	private String host;
	private int port;
	private String username;
	private String password;
	private static FTPOption instance;
	public FTPClient client;

	public FTPOption() {

		// When the phone isn't on the device Wi-Fi, host stays null until setHost is called.
		if (DeviceUtils.isConnectedToDeviceWifi()) {
			host = DeviceUtils.getCameraHost();
		}
		
		Logger.debug("FTPOption", host);
		port = 21;
		username = "";
		password = "";
		client = new FTPClient();
	}

	public static FTPOption getInstance() {

		if (instance == null) {

			instance = new FTPOption();
		}

		return instance;

	}

	private void disconnectNotify(TransferListener transferListener) {

		disconnect();

		// Sent whatever disconnect returned.
		transferListener.onTransfer("ftp disconnect success", 0, null);//disconnect success

	}
	
	public void setHost(String host){
		this.host = host;
	}

	public boolean upload(File file, long size,
			TransferListener transferListener) {

		boolean uploadResult = false;
		// Each upload replaces the client, so isConnected is false and connect runs every time.
		client = new FTPClient();
		if (file != null) {
			if (client.isConnected()
					|| connect()) {//ftp connect success
				transferListener.onTransfer("ftp connect success", 0, file);

			} else {//ftp connect fail
				transferListener.onTransfer("ftp connect fail", 0, file);

			}

			// These transfer steps run whether or not the connect succeeded.
			try {
				client.changeWorkingDirectory("");
				client.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
				client.setBufferSize(1024);
				fileStream = new FileInputStream(file);
				Logger.debug("FTPOption", "fileInputStream.available()=="+fileStream.available());
				inputStream = new BufferedInputStream(fileStream);
				uploadStream = new UploadProgressInputStream(inputStream, transferListener, file);
				uploadResult = client.storeFile(file.getName(), uploadStream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileStream != null) {
						fileStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (uploadResult) {

				transferListener.onTransfer("ftp upload success",
						file.length(), file);

			} else {
				transferListener.onTransfer("ftp upload tail", 0, file);
			}
			disconnectNotify(transferListener);
			// True means only that a file was given; the caller learns the upload's outcome
			// through the listener.
			return true;
		}

		return false;
	}

	public boolean connect() {
		int reply;
		try {

			client.connect(host, port);
			reply = client.getReplyCode();

			// Positive completion means a 2xx reply. The exceptions thrown here are caught below,
			// so connect returns false.
			if (!FTPReply.isPositiveCompletion(reply)) {
				client.disconnect();
				throw new IOException("connect fail: " + reply);//connect fail
			}
			client.login(username, password);
			reply = client.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				client.disconnect();
				throw new IOException("connect fail: " + reply);
			}

			client.enterLocalPassiveMode();// 被动模式
			client.setFileType(FTPClient.BINARY_FILE_TYPE);
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns true only when a connected client was disconnected. It also closes the file stream,
	 * which repeats the close in upload's finally block; closing an already closed stream has no
	 * effect.
	 */
	public boolean disconnect() {
		boolean result = false;
		if (client != null) {
			try {
				if (fileStream != null) {
					fileStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (client.isConnected()) {

					client.disconnect();
					result = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return result;

	}

	public interface TransferListener {
		/**
		 * download/upload file callback
		 * @param message
		 * @param transferred - files have been transmitted
		 * @param file
		 */
		void onTransfer(String message, long transferred, File file);
	}

	BufferedInputStream inputStream = null;
	FileInputStream fileStream = null;
	UploadProgressInputStream uploadStream = null;
}
