/*
 * Checks each tree class by rendering tags/tree.jsp with the tree's query and then searching the
 * HTML for node markers. expand names the nodes whose children are opened, and org_ids or busids
 * names the nodes that should come back checked. The data comes from TagData, and signIn runs as
 * admin before each test. Some tests then sign in as clerk7, who holds only organisations 70 and
 * 71, so the next test starts as admin again.
 */
package com.meltano.eform.tags;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltano.eform.WebAppTestBase;

import org.junit.Before;
import org.junit.Test;

/** Each bboss tree class through tags/tree.jsp: the root's children, then the children of a node the user opens. */
public class TreesTest extends WebAppTestBase {

	@Before
	public void data() throws Exception {
		TagData.make();
		signIn("admin");
	}

	/**
	 * Every class name is taken relative to com.meltano.eform, and query is appended as it is,
	 * even when it is empty.
	 */
	private static String tree(String cls, String query) throws Exception {
		return get("/tags/tree.jsp?tree=com.meltano.eform." + cls + "&" + query);
	}

	/**
	 * A node counts as shown only when an <li> tag opens with exactly that id. Because the closing
	 * quote is included, "7" does not match "70".
	 */
	private static void shows(String html, String... ids) {
		for (String id : ids)
			assertTrue(id + " in " + html, html.contains("<li id=\"" + id + "\""));
	}

	private static void hides(String html, String... ids) {
		for (String id : ids)
			assertFalse(id + " in " + html, html.contains("<li id=\"" + id + "\""));
	}

	@Test
	public void jobTreeListsTheJobsByNumberWithoutJobOne() throws Exception {
		String html = tree("systemManager.JobTree", "");
		// Job 702 has job_number 1 and job 701 has job_number 2, so 科长 has to appear before 科员.
		// The first check also requires that 702 is present at all.
		assertTrue(html, html.indexOf("value=\"702,科长\"") > 0 && html.indexOf("value=\"702,科长\"") < html.indexOf("value=\"701,科员\""));
		// Job 1, which TagData merges in, must not be listed.
		hides(html, "1");
	}

	@Test
	public void jobTreeRadioListsTheJobs() throws Exception {
		shows(tree("systemManager.JobTreeRadio", ""), "701", "702");
	}

	@Test
	public void orgTreeShowsAnAdminEveryOrganisationAndAUserHisOwn() throws Exception {
		// org_ids=71 should render 71 checked, and expand=70 opens the children of 70.
		String html = tree("systemManager.OrgTree", "org_ids=71&expand=70");
		shows(html, "70", "71", "72", "1");
		assertTrue(html, html.contains("value=\"71,办公厅\" params=\"{node_checkboxchecked=true}\""));
		// clerk7 holds only the resources 70 and 71, so 72 and id 1, which admin does see, must be
		// missing.
		signIn("clerk7");
		html = tree("systemManager.OrgTree", "expand=70");
		shows(html, "70", "71");
		hides(html, "72", "1");
	}

	@Test
	public void orgTree1DisablesTheGovernmentAndTheOffice() throws Exception {
		String html = tree("systemManager.OrgTree1", "expand=70");
		shows(html, "71", "72");
		// (?s) lets . cross line breaks, and [^>]* keeps the disabled flag inside 71's own <li>
		// tag.
		assertTrue(html, html.matches("(?s).*<li id=\"71\"[^>]*node_checkboxdisabled=true.*"));
	}

	@Test
	public void orgTreeWbjHidesTheOffice() throws Exception {
		String html = tree("systemManager.OrgTreeWbj", "expand=70");
		shows(html, "72");
		hides(html, "71");
	}

	@Test
	public void orgTreeOfficeShowsTheGovernmentAndTheOfficeAndAllBelowTheOffice() throws Exception {
		// Both 70 and 71 are opened, so 秘书处 (73) below 71 appears while its sibling 72 does not.
		String html = tree("systemManager.OrgTreeOffice", "expand=70,71");
		shows(html, "70", "71", "73");
		hides(html, "72", "1");
	}

	@Test
	public void szzbOrgTreesListTheOrganisations() throws Exception {
		shows(tree("systemManager.SzzbOrgTree", "expand=70"), "70", "71", "72");
		shows(tree("systemManager.SzzbOrgTree1", "expand=70"), "70", "71", "72");
	}

	@Test
	public void orgUserTreesListTheUsersThenTheOrganisations() throws Exception {
		// Users carry the prefix "use" and organisations "org". The mayor sits directly in 70, so
		// his node must come before the child organisation 71.
		String html = tree("systemManager.OrgUserTree1", "userid=702&expand=org70");
		assertTrue(html, html.indexOf("<li id=\"use702\"") > 0 && html.indexOf("<li id=\"use702\"") < html.indexOf("<li id=\"org71\""));
		shows(html, "org72");
		shows(tree("systemManager.OrgUserTreeRadio", "userid=702&expand=org70"), "use702", "org71", "org72");
	}

	@Test
	public void orgUserTree1ShowsAUserHisOwnOrganisations() throws Exception {
		signIn("clerk7");
		String html = tree("systemManager.OrgUserTree1", "expand=org70");
		shows(html, "org70", "org71");
		hides(html, "org72");
	}

	@Test
	public void officeUserTreeRadioListsTheOfficesUsers() throws Exception {
		// The clerk (701) sits in 71, so opening 70 and 71 shows him, while the mayor in 70 itself
		// stays hidden.
		String html = tree("systemManager.OfficeUserTreeRadio", "expand=org70,org71");
		shows(html, "org70", "org71", "use701");
		hides(html, "org72", "org73", "use702");
		// Organisation 74 holds only user 703, yet it must still render as a folder that contains
		// him.
		html = tree("systemManager.OfficeUserTreeRadio", "expand=org74");
		assertTrue(html, html.contains("<li id=\"org74\" type=\"org\" class=\"folder\""));
		shows(html, "use703");
	}

	@Test
	public void cityLeaderTreeListsTheGovernmentsUsers() throws Exception {
		// Only the mayor, who sits in 70, is expected; the child organisation 71 is not listed.
		String html = tree("systemManager.CityLeaderTree", "expand=org70");
		shows(html, "org70", "use702");
		hides(html, "org71", "org1");
	}

	@Test
	public void businessTypeTreeListsTheFormClasses() throws Exception {
		// busids=76 should render class 76 checked.
		String html = tree("systemManager.BusinessTypeTree", "busids=76&expand=75");
		shows(html, "75", "76");
		assertTrue(html, html.contains("value=\"76,收文\" params=\"{node_checkboxchecked=true}\""));
	}

	@Test
	public void formTreeListsTheFormClassesWithTheirLinks() throws Exception {
		// Class 78 is named Tom's, so its link has to carry the quote escaped as \' inside the
		// JavaScript string.
		String html = tree("formmanage.menu.FormTree", "appId=module&expand=75");
		shows(html, "75", "76");
		assertTrue(html, html.contains("nodeLink=javascript:toUrl('76','class','收文');"));
		assertTrue(html, html.contains("nodeLink=javascript:toUrl('78','class','Tom\\'s');"));
	}

	@Test
	public void webOfficeTemplateOrgTreeShowsAUserHisOwnOrganisations() throws Exception {
		// As admin both children of 70 appear, but clerk7 holds 71 and not 72.
		shows(tree("formmanage.dbmanager.WebOfficeTemplateOrgTree", "expand=70"), "71", "72");
		signIn("clerk7");
		String html = tree("formmanage.dbmanager.WebOfficeTemplateOrgTree", "expand=70");
		shows(html, "71");
		hides(html, "72");
	}

	@Test
	public void webOfficeTemplateOrgTreeTaoHongLinksTheTemplatesOfTheFileType() throws Exception {
		// The fileType value has to pass through unchanged into each organisation's link, shown
		// here for 72 (财政局).
		String html = tree("formmanage.dbmanager.WebOfficeTemplateOrgTreeTaoHong", "fileType=red&expand=70");
		shows(html, "71", "72");
		assertTrue(html, html.contains("WebOffice_content_taoHong.jsp?orgID=72&orgName=财政局&fileType=red"));
	}
}
