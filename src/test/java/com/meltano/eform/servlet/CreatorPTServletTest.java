/*
 * Exercises CreatorPTServlet's key-dispatched actions over HTTP against the running test web app.
 * These cover barcode images, script files and folders, and saving, compiling, running and
 * deleting Java classes. It also covers pool names, the PathFile listing servlet and the script
 * cache servlet. Requests go through the base class's get and post or through send, which posts a
 * UTF-8 body with a chosen content type and optional Referer. Results are checked both in the
 * replies and in the files under webapp().
 */
package com.meltano.eform.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltano.eform.WebAppTestBase;
import com.meltano.eform.ewtm.CreatPDFImage;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

/** CreatorPTServlet's tools, PathFile and the script cache. */
public class CreatorPTServletTest extends WebAppTestBase {

	/**
	 * Every action is appended as the key value, followed by its own parameters.
	 */
	private static final String S = "/servlet/CreatorPTServlet?key=";

	@Test
	public void barcodeImageIsMadeAndDeleted() throws Exception {
		// The reply is the image name, and the file lands in ccapp/EWImage.
		assertEquals("ew1.jpg", get(S + "creatEWImage&imageName=ew1.jpg&ruleStr=" + URLEncoder.encode("印章测试", "GBK"))); // as a GBK page sends it
		File image = new File(webapp(), "ccapp/EWImage/ew1.jpg");
		// The expected width evaluates to 17 * 8 + 18 + 36 = 190 pixels.
		assertEquals(17 * (5 + 3) + 18 + 36, ImageIO.read(image).getWidth());
		// The same image is made directly through CreatPDFImage, and the servlet's file must match
		// it byte for byte.
		CreatPDFImage.creatPDFImage("ew1.jpg", "target/ew/", "印章测试", 3);
		assertArrayEquals(Files.readAllBytes(new File("target/ew/ew1.jpg").toPath()), Files.readAllBytes(image.toPath()));
		get(S + "deleteEWImage&fileName=ew1.jpg");
		assertFalse(image.exists());
	}

	@Test
	public void scriptFileIsUploadedFolderMadeAndBothDeleted() throws Exception {
		String ok = "{message:'successfully',error:''}";
		// A multipart body with boundary b: the uploadPath field comes first, then the file part
		// a.js.
		String body = "--b\r\nContent-Disposition: form-data; name=\"uploadPath\"\r\n\r\n/eformsys/fceformext/js/t\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.js\"\r\n\r\nvar a = 1;\r\n--b--\r\n";
		assertEquals(ok, send(S + "JsAddFile", body, "multipart/form-data; boundary=b", null));
		File js = new File(webapp(), "eformsys/fceformext/js/t/a.js");
		assertEquals("var a = 1;", new String(Files.readAllBytes(js.toPath()), StandardCharsets.UTF_8));
		assertEquals(ok, get(S + "JsAddFolder&uploadPath=/eformsys/fceformext/js/t/lib"));
		assertTrue(new File(webapp(), "eformsys/fceformext/js/t/lib").isDirectory());
		// JsDel removes the file and then the now-empty folder through the same key.
		assertEquals(ok, get(S + "JsDel&uploadPath=/eformsys/fceformext/js/t/a.js"));
		assertEquals(ok, get(S + "JsDel&uploadPath=/eformsys/fceformext/js/t/lib"));
		assertFalse(js.exists() || new File(webapp(), "eformsys/fceformext/js/t/lib").exists());
	}

	@Test
	public void deletingTheRootFolderIsRefused() throws Exception {
		// Deleting the web app root is refused, and its files remain.
		assertFalse(get(S + "JsDel&uploadPath=/").contains("successfully"));
		assertTrue(new File(webapp(), "WEB-INF/web.xml").exists());
	}

	@Test
	public void javaSourceStaysInItsFolder() throws Exception {
		new File(webapp(), "WEB-INF/lib").mkdirs();
		// The class name climbs out of the source folder with ../ steps; nothing may be written
		// where such a name would land.
		saveJavaCode("", "../../../../../../Outside", "public String x() { return \"x\"; }");
		assertFalse(new File(webapp(), "WEB-INF/Outside.java").exists());
	}

	@Test
	public void javaClassIsSavedListedRunChangedAndDeleted() throws Exception {
		setting("jdwp.port", System.getProperty("jdwp.port")); // the JDWP agent of surefire's argLine
		new File(webapp(), "WEB-INF/lib").mkdirs();// javac gets the web app's jars (none here) and WEB-INF/classes
		// Two methods: rows returns titles A and B with one row {a, b}, and hello joins its two
		// arguments.
		String code = "public EformDataBean rows(String a, String b) { EformDataBean d = new EformDataBean();"
				+ " d.setTitle(new String[] {\"A\", \"B\"}); d.setData(new String[][] {{a, b}}); d.setPages(1); return d; }\n"
				+ "public String hello(String a, String b) { return a + \" and \" + b; }";
		assertEquals("{success:true}", saveJavaCode("", "Hello", code));
		// Captures the codeid of the list entry for package t, class Hello, with an empty last
		// field.
		Matcher m = Pattern.compile("\\['([^']+)','t','Hello',''\\]").matcher(get(S + "getJavaList&start=0&limit=100"));
		assertTrue(m.find());
		String codeid = m.group(1);
		// args x||y gives a = x and b = y. The cells come out y then x, the reverse of the titles,
		// with the body's d element listing B;A.
		assertEquals("<root><tr><td>y</td><td>x</td></tr><set><pages>1</pages><fields></fields></set></root>",
				send(S + "RunJava&className=t.Hello&funcName=rows&args=x||y", "<root><a/><b>1</b><c>10</c><d>B;A</d><e/></root>", "text/xml", null));
		assertEquals("x and y", get(S + "RunFunc&className=t.Hello&funcName=hello&args=x||y"));
		String changed = code.replace(" and ", " or ");
		// Saving under an existing codeid replaces the class, and the next RunFunc call sees the
		// changed code.
		assertEquals("{success:true}", saveJavaCode(codeid, "Hello", changed));
		// getJavaCode returns the source URL-encoded as UTF-8.
		assertEquals(changed, URLDecoder.decode(get(S + "getJavaCode&codeid=" + codeid), "UTF-8"));
		assertEquals("x or y", get(S + "RunFunc&className=t.Hello&funcName=hello&args=x||y"));
		assertEquals("{success:true}", get(S + "delJavaCode&codeid=" + codeid));
		assertFalse(get(S + "getJavaList&start=0&limit=100").contains(codeid));
	}

	@Test
	public void javaClassThatDoesNotCompileIsRefused() throws Exception {
		new File(webapp(), "WEB-INF/lib").mkdirs();
		// A compile failure gives a UTF-8 URL-encoded message, and no class is listed.
		assertEquals("{success:false,message:'" + URLEncoder.encode("编译出错!", "UTF-8") + "'}",
				saveJavaCode("", "Broken", "public String x() { return 1; }"));
		assertFalse(get(S + "getJavaList&start=0&limit=100").contains("'Broken'"));
	}

	@Test
	public void poolNamesAreListed() throws Exception {
		String app = get(S + "GetAppDs");
		String egp = get(S + "GetPtDs");
		// Names are separated by ||. The leading || lets the first name also match the ||name||
		// pattern.
		String names = "||" + get(S + "getDbNames");
		assertTrue(names, names.contains("||" + app + "||") && names.contains("||" + egp + "||"));
	}

	@Test
	public void pathFileListsAFolder() throws Exception {
		File dir = new File(webapp(), "ccapp/pf");
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "a.txt").toPath(), new byte[0]);
		String xml = "<root><p>ccapp/pf</p><t>file</t><v>yes</v><d></d><f></f></root>";
		// PathFile takes XML encoded by WebBill.CodeAndEncode with a Referer under base. Folders
		// are listed before files, so sub comes before a.txt.
		String table = send("/servlet/PathFile?key=GetUrl", WebBill.CodeAndEncode("meltano", xml), "text/xml; charset=UTF-8", base + "/");
		assertTrue(table, table.startsWith("<table id=\"tab1\"") && table.indexOf(">sub</span>") > 0 && table.indexOf(">a.txt</span>") > table.indexOf(">sub</span>"));
	}

	@Test
	public void pathFileTakesASecureRefererAndListsOnlyInsideTheWebApp() throws Exception {
		new File(webapp(), "ccapp/pf2/sub").mkdirs();
		String type = "text/xml; charset=UTF-8", in = WebBill.CodeAndEncode("meltano", "<root><p>ccapp/pf2</p><t>file</t><v>yes</v><d></d><f></f></root>");
		// An https Referer to the same host is accepted, and a request without a Referer gets "".
		assertTrue(send("/servlet/PathFile?key=GetUrl", in, type, base.replace("http:", "https:") + "/").indexOf(">sub</span>") > 0);
		assertEquals("", send("/servlet/PathFile?key=GetUrl", in, type, null));
		String out = WebBill.CodeAndEncode("meltano", "<root><p>" + webapp().getParent() + "</p><t>file</t><v>no</v><d></d><f></f></root>");
		// Asking for the web app's parent folder must not list the web app folder itself.
		assertFalse(send("/servlet/PathFile?key=GetUrl", out, type, base + "/").contains(">test-webapp</span>"));
	}

	@Test
	public void scriptIsServedFromTheCache() throws Exception {
		File js = new File(webapp(), "eformsys/cache/c.js");
		js.getParentFile().mkdirs();
		Files.write(js.toPath(), "var c = 2;".getBytes(StandardCharsets.UTF_8));
		get("/servlet/cachJsFileContent?chName=refresh");
		String url = "eformsys/cache/c.js";
		int sum = 0;
		for (char c : url.toCharArray()) {
			sum += c;
		}
		// The fileid is "c." plus the path's length and its character sum mod 100; here length 19
		// and sum 1848 give c.1948.
		assertEquals("var c = 2;", get("/servlet/cachJsFileContent?chName=UTF-8&fileid=c." + url.length() + sum % 100));
	}

	private static String saveJavaCode(String codeid, String classname, String code) throws Exception {
		// An empty codeid saves a new class, and every class here is saved in package t.
		return post(S + "insertJavaCode", "codeid=" + codeid + "&package=t&classname=" + classname + "&importstr=&javacode="
				+ URLEncoder.encode(code, "UTF-8"));
	}

	private static String send(String pathAndQuery, String body, String type, String referer) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		if (referer != null) {
			c.setRequestProperty("Referer", referer);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// The reply body is read whole and decoded as UTF-8.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
