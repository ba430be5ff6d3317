/*
 * Stand-in for edtFTPj's com.enterprisedt.net.ftp.FTPClient (the served 1.5.3 lacks exists and setRetryCount).
 * Hands each call on to Apache commons-net; only the members FTPFileManager calls. A refused command throws
 * FTPException with the server's reply.
 */
package com.enterprisedt.net.ftp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTP;

public class FTPClient {

	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

	private String remoteHost;

	private int remotePort = FTP.DEFAULT_PORT;

	private int retryCount;

	private FTPConnectMode connectMode = FTPConnectMode.PASV;

	public void setRemoteHost(String remoteHost) throws IOException, FTPException {
		this.remoteHost = remoteHost;
	}

	public void setRemotePort(int remotePort) throws FTPException {
		this.remotePort = remotePort;
	}

	/** Further tries when the server cannot be reached. */
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setConnectMode(FTPConnectMode connectMode) {
		this.connectMode = connectMode;
	}

	public void connect() throws IOException, FTPException {
		for (int i = 0;; i++) {
			try {
				ftp.connect(remoteHost, remotePort);
				break;
			} catch (IOException e) {
				if (i >= retryCount) {
					throw e;
				}
			}
		}
		check(org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(ftp.getReplyCode()));
		if (connectMode == FTPConnectMode.ACTIVE) {
			ftp.enterLocalActiveMode();
		} else {
			ftp.enterLocalPassiveMode();
		}
	}

	public void login(String user, String password) throws IOException, FTPException {
		check(ftp.login(user, password));
	}

	public void setType(FTPTransferType type) throws IOException, FTPException {
		check(ftp.setFileType(type == FTPTransferType.BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE));
	}

	/** Whether the current remote directory holds a file or directory of that name. */
	public boolean exists(String remoteFile) throws IOException, FTPException {
		String[] names = ftp.listNames();
		check(names != null);
		return Arrays.asList(names).contains(remoteFile);
	}

	public void mkdir(String dir) throws IOException, FTPException {
		check(ftp.makeDirectory(dir));
	}

	public void chdir(String dir) throws IOException, FTPException {
		check(ftp.changeWorkingDirectory(dir));
	}

	public void put(InputStream srcStream, String remoteFile) throws IOException, FTPException {
		check(ftp.storeFile(remoteFile, srcStream));
	}

	public byte[] get(String remoteFile) throws IOException, FTPException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		check(ftp.retrieveFile(remoteFile, out));
		return out.toByteArray();
	}

	public void delete(String remoteFile) throws IOException, FTPException {
		check(ftp.deleteFile(remoteFile));
	}

	public void quit() throws IOException, FTPException {
		try {
			ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}

	private void check(boolean done) throws FTPException {
		if (!done) {
			throw new FTPException(ftp.getReplyString());
		}
	}
}
