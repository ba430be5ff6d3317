/*
 * Checks the session servlets over HTTP: setSession stores the key=value pairs given in its query,
 * getSession answers the asked keys inside a script that assigns parent.fcpubvar.pubSession, and
 * EformSessionManager reads and writes values and settings named in a posted v element. Each
 * set-then-read test relies on both requests reaching the same session.
 */
package com.meltano.eform.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltano.eform.WebAppTestBase;

import org.junit.Test;

public class SessionTest extends WebAppTestBase {

	@Test
	public void setSessionThenGetSessionAnswersThePairs() throws Exception {
		get("/servlet/setSession?key=a=1&b=2");
		// Asking with key "a=&b=" names the keys to read, and each comes back joined to its stored
		// value, so a=1&b=2 is answered.
		assertTrue(get("/servlet/getSession?key=a=&b=").startsWith("<script>parent.fcpubvar.pubSession=\"a=1&b=2\";</script>"));
	}

	@Test
	public void getSessionAnswersAValueWithQuotesAsAScriptString() throws Exception {
		postXml("/servlet/EformSessionManager?key=creator_setSession", "<root><v>t=say \"hi\"</v></root>");
		// The quotes stored by the previous call come back escaped as \" so the script string
		// stays one JavaScript literal.
		assertTrue(get("/servlet/getSession?key=t=").startsWith("<script>parent.fcpubvar.pubSession=\"t=say \\\"hi\\\"\";</script>"));
	}

	@Test
	public void eformSessionManagerSetsAndReadsBackAValue() throws Exception {
		postXml("/servlet/EformSessionManager?key=creator_setSession", "<root><v>colour=red</v></root>");
		assertEquals("red", postXml("/servlet/EformSessionManager?key=creator_getSession", "<root><v>colour</v></root>"));
	}

	@Test
	public void eformSessionManagerReadsASetting() throws Exception {
		assertEquals("1", postXml("/servlet/EformSessionManager?key=creator_getConfigValue", "<root><v>file.upload.mode</v></root>"));
		assertEquals("", postXml("/servlet/EformSessionManager?key=creator_getConfigValue", "<root><v>file.upload.ftpmode.remotepassword</v></root>"));
	}
}
