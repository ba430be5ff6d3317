/*
 * Stand-in for edtFTPj's com.enterprisedt.net.ftp.FTPException: an FTP server's refusal, with its reply.
 */
package com.enterprisedt.net.ftp;

public class FTPException extends Exception {

	public FTPException(String reply) {
		super(reply);
	}
}
