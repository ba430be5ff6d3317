/*
 * Exercises WebBill's file keys against the deployed web app folder. savedesignhtml writes design
 * text to a .dj file under eformsys/fceform/djfile, and readdesignhtml and GetFileContent read it
 * back. DelUploadFile removes the named files below an upload folder. Paths that climb out with ..
 * are judged by what is on disk afterwards.
 */
package com.meltano.eform.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltano.eform.WebAppTestBase;

import java.io.File;

import org.junit.Test;

/** WebBill's design files and upload deletes, under the web app's folder. */
public class WebBillFileTest extends WebAppTestBase {

	@Test
	public void savedesignhtmlThenReaddesignhtmlAndGetFileContent() throws Exception {
		// d gives the file name without extension, t the text and s the site path, so the file
		// lands at eformsys/fceform/djfile/rt1.dj, the full path the third call reads.
		assertEquals("", postXml("/servlet/WebBill?key=savedesignhtml", "<root><d>rt1</d><t>设计 hello</t><p></p><s>/eform/eformsys</s></root>"));
		assertEquals("设计 hello", postXml("/servlet/WebBill?key=readdesignhtml", "<root><f>rt1.dj</f><p></p><s>/eform/eformsys</s></root>"));
		assertEquals("设计 hello", postXml("/servlet/WebBill?key=GetFileContent&pathfile=/eform/eformsys/fceform/djfile/rt1.dj", "<root/>"));
	}

	@Test
	public void designFilesStayUnderFceform() throws Exception {
		// A p of ../rt2.dj makes the save answer a non-empty text, and no rt2.dj appears one
		// folder up.
		assertFalse(postXml("/servlet/WebBill?key=savedesignhtml", "<root><d>rt2</d><t>x</t><p>../rt2.dj</p><s>/eform/eformsys</s></root>").isEmpty());
		assertFalse(new File(webapp(), "eformsys/rt2.dj").exists());
		assertEquals("", postXml("/servlet/WebBill?key=readdesignhtml", "<root><f>x</f><p>../../WEB-INF/web.xml</p><s>/eform/eformsys</s></root>"));
	}

	@Test
	public void delUploadFileDeletesTheNamedFiles() throws Exception {
		File dir = new File(webapp(), "upload/rt");
		dir.mkdirs();
		new File(dir, "a.txt").createNewFile();
		new File(dir, "b.txt").createNewFile();
		// Each f element names one file in the folder p, and an empty answer means every delete
		// went through.
		assertEquals("", postXml("/servlet/WebBill?key=DelUploadFile", "<root><p>/eform/upload/rt/</p><f>a.txt</f><f>b.txt</f></root>"));
		assertFalse(new File(dir, "a.txt").exists() || new File(dir, "b.txt").exists());
	}

	@Test
	public void delUploadFileKeepsTheFilesOfASiblingFolder() throws Exception {
		new File(webapp(), "upload/rt").mkdirs();
		File sibling = new File(webapp(), "upload/rt3");
		sibling.mkdirs();
		new File(sibling, "c.txt").createNewFile();
		// Here p has no trailing slash, so joining it to /../rt3/c.txt would reach the sibling
		// folder rt3; the file there must still exist.
		postXml("/servlet/WebBill?key=DelUploadFile", "<root><p>/eform/upload/rt</p><f>/../rt3/c.txt</f></root>");
		assertTrue(new File(sibling, "c.txt").exists());
	}
}
