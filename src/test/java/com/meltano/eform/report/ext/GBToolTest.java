/*
 * Drives GBTool.fcTrans through SQLRegisterUtil's modes. In design mode with checking on, it
 * records each statement's conditions in SQLREG.DATA, with literals replaced by ?. In run mode
 * with checking on, it passes statements whose conditions were recorded and returns a refusal
 * message for the rest. With checking off, the SQL is not checked. Every test sets its own mode
 * first, because mode() rewrites the settings file and reinitialises the static state that all
 * tests share.
 */
package com.meltano.eform.report.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltano.config.ConfigManager;
import com.meltano.eform.util.SQLRegisterUtil;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GBTool.fcTrans with the SQL check: SQLRegisterUtil reads approot/WEB-INF/classes/EformConfig.properties
 * and approot/WEB-INF/SQLREG.DATA in its static initializer, so approot points at a folder under target/
 * and each mode is set by rewriting the settings and re-running the class's own refresh() and init().
 */
public class GBToolTest {

	/**
	 * An absolute path, so approot and the data file do not depend on how the path is resolved
	 * later.
	 */
	private static final File ROOT = new File("target/sqlreg-test").getAbsoluteFile();
	private static final File DATA = new File(ROOT, "WEB-INF/SQLREG.DATA");
	private static Properties config;
	private static String oldApproot;

	@BeforeClass
	public static void approot() throws Exception {
		new File(ROOT, "WEB-INF/classes").mkdirs();
		// Registration starts from an empty data file.
		DATA.delete();
		// ConfigManager's private props is changed in place so SQLRegisterUtil resolves approot to
		// ROOT; the original value is restored after the class.
		Field f = ConfigManager.class.getDeclaredField("props");
		f.setAccessible(true);
		config = (Properties) f.get(ConfigManager.getInstance());
		oldApproot = config.getProperty("approot");
		config.setProperty("approot", ROOT.getPath());
		mode(false, true);
	}

	@AfterClass
	public static void restore() {
		// A missing original value is put back as "", because Properties.setProperty does not
		// accept null.
		config.setProperty("approot", oldApproot == null ? "" : oldApproot);
	}

	private static void mode(boolean check, boolean design) throws Exception {
		load("ISCHECK=" + check + "\nISDESIGN=" + design + "\n");
	}

	private static void load(String settings) throws Exception {
		FileWriter w = new FileWriter(new File(ROOT, "WEB-INF/classes/EformConfig.properties"));
		w.write(settings);
		w.close();
		set("approot", ROOT.getPath());
		set("dataFile", DATA);
		// approot and dataFile are reset before refresh() and the private init() run, so init
		// reads the files under ROOT.
		SQLRegisterUtil.refresh();
		Method init = SQLRegisterUtil.class.getDeclaredMethod("init");
		init.setAccessible(true);
		init.invoke(null);
	}

	private static void set(String name, Object value) throws Exception {
		Field f = SQLRegisterUtil.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	@Test
	public void designModeRegistersConditions() throws Exception {
		mode(true, true);
		String sql = "select a.id from tb_a a left join tb_b b on a.id = b.aid where a.id = 5 and a.name like 'x%'";
		// Design mode returns the SQL unchanged and only records it.
		assertEquals(sql, GBTool.fcTrans(sql));
		String data = new String(Files.readAllBytes(DATA.toPath()), "UTF-8");
		assertTrue(data, data.startsWith(" !^_-!"));
		// The join condition is stored as written, while literal comparisons are stored with ? in
		// place of 5 and 'x%'.
		assertTrue(data, data.contains("a.id = b.aid") && data.contains("a.id = ?") && data.contains("a.name like ?"));
	}

	@Test
	public void runModePassesRegisteredAndRefusesOthers() throws Exception {
		mode(true, true);
		// Registers the shape of this update in design mode; in run mode a different literal in
		// the same shape passes.
		GBTool.fcTrans("update tb_c set v = 'a' where id = 1");
		mode(true, false);
		String same = "update tb_c set v = 'b' where id = 42";
		assertEquals(same, GBTool.fcTrans(same));
		// The added or 1 = 1 condition was never registered, so the statement is refused with the
		// message prefix plus the SQL.
		assertEquals("不合法的SQL:update tb_c set v = 'b' where id = 42 or 1 = 1",
				GBTool.fcTrans("update tb_c set v = 'b' where id = 42 or 1 = 1"));
	}

	@Test
	public void runModeRefusesSqlThatDoesNotParse() throws Exception {
		mode(true, false);
		// SQL that does not parse is refused, while text that is not SQL at all comes back
		// unchanged.
		assertEquals("不合法的SQL:update tb_c set v = 'b' where id =", GBTool.fcTrans("update tb_c set v = 'b' where id ="));
		assertEquals("年假", GBTool.fcTrans("年假"));
	}

	@Test
	public void aMalformedLineLeavesTheOtherModulesLoaded() throws Exception {
		// A malformed line followed by a valid entry; the valid entry must still load so that id =
		// 7 passes.
		Files.write(DATA.toPath(), "broken\r\n !^_-!id = ?\r\n".getBytes("UTF-8"));
		try {
			mode(true, false);
			assertEquals("update tb_c set v = 'b' where id = 7", GBTool.fcTrans("update tb_c set v = 'b' where id = 7"));
		} finally {
			// Deleted in finally so later tests do not read this file.
			DATA.delete();
		}
	}

	@Test
	public void settingsWithoutTheKeysCheckNothing() throws Exception {
		// A settings file without ISCHECK and ISDESIGN turns checking off, so even an unregistered
		// condition passes.
		load("");
		assertEquals("select * from tb_x where x = 1", GBTool.fcTrans("select * from tb_x where x = 1"));
	}

	@Test
	public void checkOffOnlyReplacesAppMarker() throws Exception {
		mode(false, false);
		// With checking off, or 1 = 1 is not refused; the output differs from the input only in
		// losing the @app_id@ marker.
		assertEquals("select * from tb_x where x = 1 or 1 = 1", GBTool.fcTrans("select * from @app_id@tb_x where x = 1 or 1 = 1"));
	}
}
