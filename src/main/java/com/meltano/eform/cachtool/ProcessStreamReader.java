/*
 * Reads a child process's output on two threads, standard output tagged INFO and standard error
 * tagged ERROR, so the child does not stall on a full pipe while the caller waits for it. Each
 * line goes to an optional CustomProcStr callback; without a callback, lines are discarded.
 */
package com.meltano.eform.cachtool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 
 * <P>Title:ProcessStreamReader</P>
 * <P>Description:Process StreamReader Thread</P>
 *
 */
public class ProcessStreamReader extends Thread {
	private InputStream is;
	private String type = "";
	private CustomProcStr procObj = null;
	private Process process = null;

	public ProcessStreamReader(InputStream is, String type) {
		this.is = is;
		this.type = type;
	}

	@Override
	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			// The callback also receives one null line when the stream ends, which marks the end
			// of output.
			do {
				line = br.readLine();
				if (procObj != null)
					procObj.ProcStrLine(type, line, process);
			} while (line != null);
		} catch (IOException e) {
			System.err.println("StreamGobbler-Exception: " + e.getMessage());

		}
	}

	public static void GetPorcOutputStream(Process proc) {
		ProcessStreamReader sgthd = new ProcessStreamReader(
				proc.getInputStream(), "INFO");
		sgthd.start();
		sgthd = new ProcessStreamReader(proc.getErrorStream(), "ERROR");
		sgthd.start();
	}

	public static void GetPorcOutputStream(Process proc,
			CustomProcStr procObj) {
		ProcessStreamReader sgthd = new ProcessStreamReader(
				proc.getInputStream(), "INFO");
		// The callback and process are set before start, so the reader thread has them from its
		// first line.
		sgthd.procObj = procObj;
		sgthd.process = proc;
		sgthd.start();
		sgthd = new ProcessStreamReader(proc.getErrorStream(), "ERROR");
		sgthd.procObj = procObj;
		sgthd.process = proc;
		sgthd.start();
	}
}
