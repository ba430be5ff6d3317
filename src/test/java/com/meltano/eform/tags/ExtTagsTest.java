/*
 * Renders tags/ext.jsp over TagData's records, signed in as admin, and checks the Ext tree,
 * checkbox model and context menu script that the tags write. It then calls the FileManager DWR
 * method named in the tree's loader, as DWR's browser engine would. rootId picks the organisation
 * at the tree's root, and id names the tree's script variable.
 */
package com.meltano.eform.tags;

import static org.junit.Assert.assertTrue;

import com.meltano.eform.WebAppTestBase;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;

import org.junit.Before;
import org.junit.Test;

/** The Ext tags through tags/ext.jsp, and the DWR call its tree loader makes. */
public class ExtTagsTest extends WebAppTestBase {

	@Before
	public void data() throws Exception {
		TagData.make();
		signIn("admin");
	}

	@Test
	public void extTagsWriteTheTreeWithItsCheckboxModelAndTheMenu() throws Exception {
		String html = get("/tags/ext.jsp?rootId=70");
		assertTrue(html, html.contains("tree = new Ext.tree.TreePanel({"));
		assertTrue(html, html.contains("checkModel \t\t\t:'childCascade',"));
		assertTrue(html, html.contains("uiProvider: Ext.tree.TreeCheckNodeUI"));
		assertTrue(html, html.contains("FileManager.getOrgUserById(id, '1', '', '70', '1', callback)"));
		assertTrue(html, html.contains("var orgMenu = new Ext.menu.Menu({"));
		assertTrue(html, html.contains("text : '刷新'"));
	}

	@Test
	public void extTreeTagScriptsTheTreeByItsId() throws Exception {
		String html = get("/tags/ext.jsp?rootId=70&id=orgs");
		assertTrue(html, html.contains("orgs.on('nodedrop'") && html.contains("orgs.render();") && html.contains("return orgs.getChecked('id');"));
	}

	/** As DWR's engine.js does: a DWR session id from the server, kept in the DWRSESSIONID cookie, then the call. */
	@Test
	public void fileManagerAnswersTheUsersThenTheOrganisationsOfAnOrganisation() throws Exception {
		// The fields every DWR plain call shares; each call adds its script, method and
		// scriptSessionId.
		String batch = "callCount=1\nwindowName=\nbatchId=0\ninstanceId=0\npage=/eform/tags/ext.jsp\nc0-id=0\n";
		// The regex keeps the third argument of handleCallback for batch 0, call 0, which is the
		// new DWR session id.
		String id = post("/dwr/call/plaincall/__System.generateId.dwr", batch + "c0-scriptName=__System\nc0-methodName=generateId\nscriptSessionId=\n")
				.replaceAll("(?s).*handleCallback\\(\"0\",\"0\",\"([^\"]*)\"\\).*", "$1");
		HttpCookie cookie = new HttpCookie("DWRSESSIONID", id);
		cookie.setPath("/");
		cookie.setVersion(0);
		((CookieManager) CookieHandler.getDefault()).getCookieStore().add(new URI("http://127.0.0.1/eform"), cookie);
		// scriptSessionId is the DWR session id plus a page part after a slash. param4 asks for
		// expandLevel 2, so the organisations below come back expanded.
		String reply = post("/dwr/call/plaincall/FileManager.getOrgUserById.dwr", batch + "c0-scriptName=FileManager\nc0-methodName=getOrgUserById\n"
				+ "c0-param0=string:org-70\nc0-param1=string:1\nc0-param2=string:\nc0-param3=string:70\nc0-param4=string:2\nscriptSessionId=" + id + "/7zxQb8V-4rT2pLm9\n");
		// the users of the organisation (leaves), then its organisations, opened down to expandLevel below rootId
		assertTrue(reply, reply.contains("[{expanded:false,icon:\"..\\/..\\/systemManager\\/tree\\/user_nonFolder.gif\",id:\"user-702\",leaf:true,"
				+ "text:\"\\u5E02\\u957F\"},{expanded:true,icon:null,id:\"org-71\",leaf:false,text:\"\\u529E\\u516C\\u5385\"},"
				+ "{expanded:true,icon:null,id:\"org-72\",leaf:false,"));
	}
}
