/*
 * Stand-in for edtFTPj's com.enterprisedt.net.ftp.FTPTransferType: binary or ASCII transfers.
 */
package com.enterprisedt.net.ftp;

public class FTPTransferType {

	public static final FTPTransferType BINARY = new FTPTransferType();

	public static final FTPTransferType ASCII = new FTPTransferType();

	private FTPTransferType() {
	}
}
