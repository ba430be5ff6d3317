/*
 * Exercises attachment handling over HTTP: multipart posts to Upload and to the CreatorPTServlet
 * ExtUpload keys, then reads the results back through the listings, the download keys, imagefield,
 * uploaddoc and the web app's folder. ExtUpload runs in file.upload.mode 1, 2 and 3; the test
 * names call these the database, disk and FTP. For mode 3 an embedded Apache FtpServer is started
 * for the whole class. Helpers build the multipart bodies by hand. extRequest builds a proxy
 * request so ExtUploadManager can be called directly.
 */
package com.meltano.eform.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltano.eform.WebAppTestBase;
import com.meltano.eform.business.ExtUploadManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Attachments: Upload, uploaddoc, imagefield and CreatorPTServlet's ExtUpload keys, in the three storage modes. */
public class AttachmentTest extends WebAppTestBase {

	/**
	 * All ExtUpload requests share this query and add a djbh of their own, so each test lists only
	 * its own attachments.
	 */
	private static final String EXT = "/servlet/CreatorPTServlet?key=ExtUpload&uploadid=ExtUpload1&djid=F1&creator=1";

	/**
	 * Started in signInAndStartFtp and stopped in stopFtp; every test in the class shares it.
	 */
	private static FtpServer ftp;

	@BeforeClass
	public static void signInAndStartFtp() throws Exception {
		// Called once for the class, not before each test.
		signIn("admin");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the operating system choose a free port; the real port is read back at the
		// end of this method.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("eform");
		user.setPassword("eform");
		// The FTP user's home is created under target before the server is started.
		File home = new File("target/ftp-home");
		home.mkdirs();
		user.setHomeDirectory(home.getAbsolutePath());
		// Without WritePermission the user could only read, and storing files in mode 3 would
		// fail.
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
		// getListener is reached through DefaultFtpServer. The port it reports is the one actually
		// bound, which replaces the 0 set above.
		setting("file.upload.ftpmode.remoteport", String.valueOf(((DefaultFtpServer) ftp).getListener("default").getPort()));
	}

	@AfterClass
	public static void stopFtp() {
		ftp.stop();
		// The mode tests leave file.upload.mode at whatever they set last, so it is put back to 1
		// for any later tests.
		setting("file.upload.mode", "1");
	}

	@Test
	public void uploadStoresTheFileInTheBlobAndOnDisk() throws Exception {
		new File(webapp(), "upload").mkdirs();
		byte[] content = "upload servlet".getBytes(StandardCharsets.UTF_8);
		String answer = multipart("/servlet/Upload?path=/eform/&setpath=upload/&djbh=UP1&djsn=F1", "txtBz", "note", "a.txt", content);
		// arr[2] holds the stored path with its slash escaped for JavaScript (upload\/…txt), and
		// arr[3] holds the attachment id, UPF followed by eight digits.
		Matcher m = Pattern.compile("arr\\[2\\]='(upload\\\\/[^']+\\.txt)';arr\\[3\\]='(UPF\\d{8})';parent.returnValue=arr;").matcher(answer);
		assertTrue(answer, m.find());
		// unescapeJavaScript turns upload\/x.txt into upload/x.txt, so the copy on disk can be
		// opened below the web app.
		assertArrayEquals(content, Files.readAllBytes(new File(webapp(), StringEscapeUtils.unescapeJavaScript(m.group(1))).toPath()));
		// The same bytes must also be in fc_attach.attachcontent, looked up by attachid.
		assertArrayEquals(content, bytes("/servlet/imagefield?key=readimage&sTablename=fc_attach&sImgname=attachcontent&sKeyname=attachid&sKeyvalue=" + m.group(2)));
	}

	@Test
	public void uploadOfSeveralFilesGivesItsConnectionsBack() throws Exception {
		new File(webapp(), "upload").mkdirs();
		// Each request carries three files, 18 in all. If each file kept a connection, the pool of
		// 10 noted here would run out before the last request.
		for (int i = 0; i < 6; i++) { // the pool holds 10
			String answer = multipart("/servlet/Upload?path=/eform/&setpath=upload/&djbh=UP4&djsn=F4", "txtBz", "", "a.txt", new byte[] { 1 },
					"b.txt", new byte[] { 2 }, "c.txt", new byte[] { 3 });
			assertTrue(answer, answer.contains("parent.returnValue=arr;"));
		}
	}

	@Test
	public void uploadKeepsItsFilesInsideTheFolderAndAnswersItsFailures() throws Exception {
		new File(webapp(), "upload").mkdirs();
		String q = "/servlet/Upload?path=/eform/&djbh=UP5&djsn=F5&setpath=";
		String failed = "alert('\u4e0a\u4f20\u5931\u8d25\uff01');parent.returnValue=arr;";
		// ../../ climbs out of the upload folder, so the upload must fail.
		assertTrue(multipart(q + "upload/../../", "txtBz", "", "a.txt", new byte[] { 1 }).contains(failed));
		// A remark of 1001 characters must also end in the failure answer.
		assertTrue(multipart(q + "upload/", "txtBz", "x".repeat(1001), "a.txt", new byte[] { 1 }).contains(failed));
		// A .jsp file must not come back with a stored path.
		assertFalse(multipart(q + "upload/", "txtBz", "", "a.jsp", new byte[] { 1 }).contains("arr[2]="));
		// An empty file is still stored and answered with a path under upload.
		assertTrue(multipart(q + "upload/", "txtBz", "", "e.txt", new byte[0]).contains("arr[2]='upload\\/"));
		new File(webapp(), "it's").mkdirs();
		// %27 sends it's as the folder name, and the answer must escape both the quote and the
		// slash.
		assertTrue(multipart(q + "it%27s/", "txtBz", "", "a.txt", new byte[] { 1 }).contains("arr[2]='it\\'s\\/"));
	}

	@Test
	public void uploaddocListsAFormsAttachments() throws Exception {
		new File(webapp(), "upload").mkdirs();
		String answer = multipart("/servlet/Upload?path=/eform/&setpath=upload/&djbh=UP2&djsn=F2", "txtBz", "desc", "b.doc", new byte[] { 1, 2 });
		Matcher m = Pattern.compile("arr\\[2\\]='([^']+)';arr\\[3\\]='([^']+)'").matcher(answer);
		assertTrue(answer, m.find());
		// The listing holds one record with five <no> fields: stored path, original name,
		// attachment id, extension and remark.
		assertEquals("<root><rec><no>" + StringEscapeUtils.unescapeJavaScript(m.group(1)) + "</no><no>b.doc</no><no>" + m.group(2) + "</no><no>.doc</no><no>desc</no></rec></root>",
				get("/servlet/uploaddoc?key=readimage&sKeyvalue=UP2&sKeyvalue1=F2&subPath=/eform/"));
	}

	@Test
	public void uploaddocListsANameAndRemarkWithAnAmpersand() throws Exception {
		new File(webapp(), "upload").mkdirs();
		multipart("/servlet/Upload?path=/eform/&setpath=upload/&djbh=UP5&djsn=F5", "txtBz", "Q&A", "R&D.doc", new byte[] { 1 });
		String list = get("/servlet/uploaddoc?key=readimage&sKeyvalue=UP5&sKeyvalue1=F5&subPath=/eform/");
		// Both the file name and the remark must have & written as &amp; in the XML.
		assertTrue(list, list.contains("<no>R&amp;D.doc</no>") && list.endsWith("<no>Q&amp;A</no></rec></root>"));
	}

	@Test
	public void uploaddocBuildsATreeFromCodeLengths() throws Exception {
		// Nesting follows code length: 0101 starts with 01 and is two characters longer, so it
		// becomes Child under Root, while 02 is a second top-level node.
		String sql = "select '01','Root','r' from dual union all select '0101','Child','c' from dual union all select '02','Two','t' from dual";
		assertEquals("<TreeNode text=\"Root\" code=\"r\" ><TreeNode text=\"Child\" code=\"c\" /></TreeNode><TreeNode text=\"Two\" code=\"t\" />",
				get("/servlet/uploaddoc?key=getTreeXml&connectstring=&sTablename=" + URLEncoder.encode(sql, "UTF-8")));
	}

	@Test
	public void imagefieldWritesAFileIntoAColumnAndReadsItBack() throws Exception {
		new File(webapp(), "upload").mkdirs();
		String answer = multipart("/servlet/Upload?path=/eform/&setpath=upload/&djbh=UP3&djsn=F3", "txtBz", "", "c.jpg", new byte[] { 9 });
		Matcher m = Pattern.compile("arr\\[3\\]='([^']+)'").matcher(answer);
		assertTrue(answer, m.find());
		// The content starts with the JPEG start-of-image marker 0xFF 0xD8.
		byte[] image = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 };
		File file = new File(webapp(), "upload/new.jpg");
		Files.write(file.toPath(), image);
		String key = "sTablename=fc_attach&sImgname=attachcontent&sKeyname=attachid&sKeyvalue=" + m.group(1);
		// writeimage loads upload/new.jpg into the attachment's column and answers an empty body;
		// the next check shows it also deletes the file.
		assertEquals("", get("/servlet/imagefield?key=writeimage&sKeyname1=/eform/upload/&sKeyvalue1=new.jpg&" + key));
		assertFalse(file.exists());
		assertArrayEquals(image, bytes("/servlet/imagefield?key=readimage&" + key));
	}

	@Test
	public void extUploadInTheDatabase() throws Exception {
		uploadListDownloadDelete("1");
	}

	@Test
	public void extUploadOnDisk() throws Exception {
		// Mode 2 also needs the upload folder to exist afterwards.
		uploadListDownloadDelete("2");
		assertTrue(new File(webapp(), "upload").isDirectory());
	}

	@Test
	public void extUploadByFtp() throws Exception {
		uploadListDownloadDelete("3");
	}

	/**
	 * Runs the full cycle in one mode: a two-file upload, a listing, a byte-exact download of each
	 * file, deletion of a.txt, and a listing that keeps only b.bin. The setting stays at this mode
	 * after the method returns.
	 */
	private void uploadListDownloadDelete(String mode) throws Exception {
		setting("file.upload.mode", mode);
		String q = EXT + "&djbh=EXT" + mode;
		// The trailing CRLF checks that line endings come back untouched.
		byte[] a = "first file\r\n".getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[3000];
		// The fixed seed 7 gives the same 3000 bytes on every run.
		new Random(7).nextBytes(b);
		assertEquals("{ success: true,cc_form_instanceid:''}", multipart(q, "note", "two", "a.txt", a, "b.bin", b));
		Map<String, String> refs = refids(get(q + "&showlist=showlist"), 2);
		assertArrayEquals(a, bytes("/servlet/CreatorPTServlet?key=Extdownload&refid=" + refs.get("a.txt")));
		assertArrayEquals(b, bytes("/servlet/CreatorPTServlet?key=Extdownload&refid=" + refs.get("b.bin")));
		assertEquals("{ success: true,cc_form_instanceid:''}", get(q + "&deletes=1&ids=" + refs.get("a.txt")));
		assertEquals("[b.bin]", refids(get(q + "&showlist=showlist"), 1).keySet().toString());
	}

	@Test
	public void extUploadManagerStoresEveryFileOfARequest() throws Exception {
		// The boundary must be ----er, because extRequest always reports that boundary.
		byte[] body = body("----er", "a.txt", new byte[] { 1 }, "b.txt", new byte[] { 2 }).toByteArray();
		Map<String, String> params = Map.of("uploadid", "ExtUpload1", "djid", "EM1", "djbh", "EMU", "savetofile", "2");
		ExtUploadManager manager = new ExtUploadManager();
		String answer = manager.doExtUpload(extRequest(body, params), null);
		assertTrue(answer, answer.startsWith("{success: true,attachid:'"));
		// Both files of the single request are stored under djbh EMU.
		assertEquals(2, manager.findAttacheMessage("EMU", null, false).size());
	}

	@Test
	public void extUploadWithoutAFileAnswersItsError() throws Exception {
		// Posts a plain form body with no file part at all.
		HttpURLConnection c = (HttpURLConnection) new URL(base + EXT + "&djbh=NONE").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write("note=x".getBytes(StandardCharsets.UTF_8));
		// The answer is read as GBK, not UTF-8.
		assertEquals("{ success: false,msg:'\u4e0a\u4f20\u5931\u8d25' }", new String(read(c), "GBK"));
	}

	@Test
	public void insertAttachRefCopiesADocumentsReferences() throws Exception {
		multipart(EXT + "&djbh=SRC", "note", "n", "r.txt", new byte[] { 5 });
		assertEquals("true", get("/servlet/CreatorPTServlet?key=insertAttachRef&djbh=SRC&refFromDjbh=DST"));
		// Calling the copy a second time must still leave exactly one reference, which refids
		// checks below.
		assertEquals("true", get("/servlet/CreatorPTServlet?key=insertAttachRef&djbh=SRC&refFromDjbh=DST"));
		String list = get(EXT + "&djbh=DST&showlist=showlist");
		refids(list, 1);
		// The copy's filetype is a fixed marker string that the listing URL-encodes as UTF-8.
		assertTrue(list, list.contains("filetype:'" + URLEncoder.encode("\u5f15\u7528", "UTF-8") + "'"));
	}

	@Test
	public void insertAttachRefInWFCopiesAControlsReferences() throws Exception {
		String from = "/servlet/CreatorPTServlet?key=ExtUpload&uploadid=ExtUpload1&djid=WF1&creator=1";
		assertEquals("{ success: true,cc_form_instanceid:'INS1'}", multipart(from, "note", "n", "cc_form_instanceid", "INS1", "w.txt", new byte[] { 6 }));
		// Copies the references of control ExtUpload1 on form WF1 to control ExtUpload2 on form
		// WF2, within the same instance INS1.
		assertEquals("true", get("/servlet/CreatorPTServlet?key=insertAttachRefInWF&djid=WF1&ctrlid=ExtUpload1&ref_djid=WF2&ref_ctrlid=ExtUpload2&cc_form_instanceid=INS1"));
		refids(get("/servlet/CreatorPTServlet?key=ExtUpload&showlist=showlist&uploadid=ExtUpload2&djid=WF2&cc_form_instanceid=INS1"), 1);
	}

	/** The file names of a listing mapped to their refids; checks the count. */
	private static Map<String, String> refids(String list, int count) {
		// Checks totalCount first and returns a map from file name to refid.
		assertTrue(list, list.startsWith("{totalCount:" + count + ","));
		Map<String, String> refs = new HashMap<String, String>();
		Matcher m = Pattern.compile("\\{refid:'(\\w+)',addTime:'[^']*',filename:'([^']*)'").matcher(list);
		while (m.find()) {
			refs.put(m.group(2), m.group(1));
		}
		// Files with the same name collapse into one map entry, so a duplicate name also fails
		// this check.
		assertEquals(list, count, refs.size());
		return refs;
	}

	/** Posts multipart/form-data: pairs of field name and value, then of file name and bytes. */
	private static String multipart(String pathAndQuery, Object... parts) throws Exception {
		// nanoTime gives each request its own boundary.
		String boundary = "----eform" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream()) {
			body(boundary, parts).writeTo(out);
		}
		// The answer is always decoded as UTF-8.
		return new String(read(c), StandardCharsets.UTF_8);
	}

	private static ByteArrayOutputStream body(String boundary, Object... parts) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i += 2) {
			// A byte[] value marks a file part, which is sent under the field name file plus its
			// index; a String value marks a plain field.
			boolean file = parts[i + 1] instanceof byte[];
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + (file ? "file" + i + "\"; filename=\"" + parts[i] : parts[i])
					+ "\"\r\n" + (file ? "Content-Type: application/octet-stream\r\n" : "") + "\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(file ? (byte[]) parts[i + 1] : ((String) parts[i + 1]).getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing boundary carries -- on both sides.
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return body;
	}

	private static byte[] bytes(String pathAndQuery) throws Exception {
		return read((HttpURLConnection) new URL(base + pathAndQuery).openConnection());
	}

	private static byte[] read(HttpURLConnection c) throws Exception {
		// For status 400 and above the error stream is read, so the failure body is returned
		// instead of an exception.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The stream can be null when the response has no body; an empty array is returned
			// then.
			if (in != null) {
				in.transferTo(bytes);
			}
			return bytes.toByteArray();
		}
	}

	@Test
	public void uploadAnswersAnInstanceIdWithAQuoteInsideItsString() throws Exception {
		// The quote in the instance id must come back escaped as \' inside the answer's string.
		assertEquals("{ success: true,cc_form_instanceid:'O\\'Q1'}", multipart(EXT, "note", "n", "cc_form_instanceid", "O'Q1", "q.txt", new byte[] { 8 }));
	}

	@Test
	public void deletingACopiedReferenceKeepsTheSharedAttachment() throws Exception {
		// In mode 2, deleting the copied reference on SH2 must leave SH1's download intact.
		setting("file.upload.mode", "2");
		multipart(EXT + "&djbh=SH1", "note", "n", "s.txt", new byte[] { 7 });
		get("/servlet/CreatorPTServlet?key=insertAttachRef&djbh=SH1&refFromDjbh=SH2");
		String copy = refids(get(EXT + "&djbh=SH2&showlist=showlist"), 1).get("s.txt");
		assertEquals("{ success: true,cc_form_instanceid:''}", get(EXT + "&djbh=SH2&deletes=1&ids=" + copy));
		String ref = refids(get(EXT + "&djbh=SH1&showlist=showlist"), 1).get("s.txt");
		assertArrayEquals(new byte[] { 7 }, bytes("/servlet/CreatorPTServlet?key=Extdownload&refid=" + ref));
	}

	@Test
	public void deletingAReferenceKeepsTheOriginalsFile() throws Exception {
		// savefiledir er/ places the stored file in ccapp/upload/er, so that folder is created
		// first.
		new File(webapp(), "ccapp/upload/er").mkdirs();
		ExtUploadManager manager = new ExtUploadManager();
		manager.doExtUpload(extRequest(body("----er", "o.txt", new byte[] { 7 }).toByteArray(),
				Map.of("uploadid", "ExtUpload1", "djid", "ER1", "djbh", "ERO", "savetofile", "1", "savefiledir", "er/")), null);
		assertTrue(manager.saveRefAttache("ERO", "ERR"));
		String refid = refids(manager.findAttacheMessageReturnJsonString("ERR", null, false), 1).get("o.txt");
		// A delete call carries an empty body and only the deletes and ids parameters.
		assertEquals("{success: true}", manager.doExtUpload(extRequest(new byte[0], Map.of("deletes", "1", "ids", refid)), null));
		// Only the original's file may remain in the folder after its reference is deleted.
		assertEquals(1, new File(webapp(), "ccapp/upload/er").list().length);
	}

	/** A request to ExtUploadManager as the platform's page hands it over: parameters and a multipart body. */
	private static HttpServletRequest extRequest(byte[] body, Map<String, String> params) {
		// The proxy answers only the methods named in the switch. Every other method returns null,
		// so a method whose return type is primitive cannot be called through it.
		return (HttpServletRequest) Proxy.newProxyInstance(AttachmentTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, a) -> {
					switch (m.getName()) {
					case "getParameter": return params.get(a[0]);
					case "getMethod": return "POST";
					// The boundary is fixed, so callers have to build their bodies with
					// body("----er", …).
					case "getContentType": return "multipart/form-data; boundary=----er";
					case "getContentLength": return body.length;
					// Answers the web app's root for any path asked for.
					case "getRealPath": return webapp().getPath();
					case "getInputStream": return new ServletInputStream() {
						final ByteArrayInputStream in = new ByteArrayInputStream(body);
						public int read() { return in.read(); }
						// Finished as soon as no unread bytes remain.
						public boolean isFinished() { return in.available() == 0; }
						public boolean isReady() { return true; }
						public void setReadListener(ReadListener l) { }
					};
					default: return null;
					}
				});
	}
}
