/*
 * Checks each list class by rendering tags/list.jsp at two rows a page, reading the first page and
 * then the page at offset 2. Before each test the TagData rows are seeded and signIn is called
 * with admin. pages turns every table row into its cells joined by "|", so three seeded rows print
 * as two on the first page and one on the second.
 */
package com.meltano.eform.tags;

import static org.junit.Assert.assertEquals;

import com.meltano.eform.WebAppTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/** Each bboss list class through tags/list.jsp, two rows a page: the first page, then the second. */
public class ListsTest extends WebAppTestBase {

	@Before
	public void data() throws Exception {
		// TagData.make returns at once after its first call, so running this before every test
		// does not insert the rows twice.
		TagData.make();
		signIn("admin");
	}

	/** The rows of both pages, each row its cells joined by "|". */
	private static List<String> pages(String cls, String query) throws Exception {
		List<String> rows = new ArrayList<String>();
		for (String offset : new String[] { "", "&pager.offset=2" }) {
			String html = get("/tags/list.jsp?size=2&list=com.meltano." + cls + "&" + query + offset);
			// The non-greedy pattern takes each <tr>…</tr> on its own; without DOTALL, a row split
			// over several lines would not match.
			Matcher row = Pattern.compile("<tr>(.*?)</tr>").matcher(html);
			List<String> page = new ArrayList<String>();
			// Each row's cells become text joined by "|", so "<tr><td>7501</td><td>表单1</td></tr>"
			// gives "7501|表单1".
			while (row.find())
				page.add(row.group(1).replace("</td><td>", "|").replace("<td>", "").replace("</td>", ""));
			// Each page is kept as its list's toString, so the whole result prints as "[[a, b],
			// [c]]".
			rows.add(page.toString());
		}
		return rows;
	}

	@Test
	public void formSeachListPagesTheFormsOfAClass() throws Exception {
		assertEquals("[[7501|表单1, 7502|表单2], [7503|表单3]]", pages("eform.formmanage.menu.FormSeachList", "class_id=75&fields=djid,dj_name").toString());
	}

	@Test
	public void formTemplateListPagesTheTemplatesOfAClass() throws Exception {
		assertEquals("[[7601|模板1, 7602|模板2], [7603|模板3]]", pages("eform.formmanage.menu.FormTemplateList", "class_id=76&fields=djid,dj_name").toString());
	}

	@Test
	public void publishedFormListPagesThePublishedForms() throws Exception {
		assertEquals("[[7501|1, 7502|1], [7503|1]]", pages("eform.formmanage.menu.PublishedFormList", "class_id=75&fields=djid,publishState").toString());
	}

	@Test
	public void formClassSearchListPagesTheTopClassesOfTheSystem() throws Exception {
		get("/servlet/setSession?key=subsystem_id=app7");
		// Classes 771 to 773 carry app_id app7 in TagData. The finally call sets subsystem_id back
		// to module, so the other tests still see the module classes.
		try {
			assertEquals("[[771|分类1, 772|分类2], [773|分类3]]", pages("eform.formmanage.menu.FormClassSearchList", "fields=ec_id,ec_name").toString());
		} finally {
			get("/servlet/setSession?key=subsystem_id=module");
		}
	}

	@Test
	public void webOfficeTemplateManagerPagesTheTemplatesBelowAnOrganisation() throws Exception {
		// Templates 8701 to 8703 sit in 办公厅 (71), which lies below 70. They come highest recordID
		// first.
		assertEquals("[[8703|正文3|办公厅, 8702|正文2|办公厅], [8701|正文1|办公厅]]",
				pages("eform.formmanage.dbmanager.WebOfficeTemplateManager", "orgID=70&fields=recordID,fileName,orgName").toString());
	}

	@Test
	public void webOfficeTemplateManagerTaoHongPagesTheTemplatesGrantedToTheUser() throws Exception {
		// Each of the three templates has a grant row for user 1 in TagData.
		assertEquals("[[8703|套红, 8702|套红], [8701|套红]]",
				pages("eform.formmanage.dbmanager.WebOfficeTemplateManagerTaoHong", "orgID=71&fileType=套红&fields=recordID,fileType").toString());
	}

	@Test
	public void bookMarkListPagesTheBookmarks() throws Exception {
		assertEquals("[[9703|书签3, 9702|书签2], [9701|书签1]]", pages("iWebOffice2006.BookMarkList", "fields=bookMarkID,bookMarkName").toString());
	}
}
