/*
 * Stand-in for edtFTPj's com.enterprisedt.net.ftp.FTPConnectMode: active or passive data connections.
 */
package com.enterprisedt.net.ftp;

public class FTPConnectMode {

	public static final FTPConnectMode ACTIVE = new FTPConnectMode();

	public static final FTPConnectMode PASV = new FTPConnectMode();

	private FTPConnectMode() {
	}
}
