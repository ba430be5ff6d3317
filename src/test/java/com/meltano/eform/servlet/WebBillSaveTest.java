/*
 * Covers WebBill's writing keys on two tables and a sequence, created once for the class. djupdate
 * and workFlowOperation save a bill and key its lines, inserts and fc_insert run statements, and
 * savegrid runs grid rows between before and after SQL. getRecnum and getMaxIntNo hand out
 * counters, while DataToFieldList and fc_FieldToTable work on the table registry. Results are read
 * back through fc_select. The tests share tables and counters, so each uses its own ids, counter
 * prefixes and instance ids.
 */
package com.meltano.eform.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltano.eform.WebAppTestBase;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** WebBill's saves, counters and table registry. */
public class WebBillSaveTest extends WebAppTestBase {

	static String bill(String key, String xml) throws Exception {
		return postXml("/servlet/WebBill?key=" + key, "<root>" + xml + "</root>");
	}

	static String rows(String sql) throws Exception {
		// A page size of -1 lists every row, so pages in these answers equals the row count.
		return bill("fc_select", "<s>" + sql + "</s><p>1</p><n>-1</n>");
	}

	@BeforeClass
	public static void tables() throws Exception {
		signIn("admin");
		assertEquals("", bill("inserts", "<s>create sequence seq_rt_bill</s>"
				+ "<s>create table ta_rt_bill (id number(10), title varchar2(20), cc_form_instanceid varchar2(50))</s>"
				+ "<s>create table ta_rt_line (bill_id varchar2(20), item varchar2(20), cc_form_instanceid varchar2(50))</s>"));
	}

	@Test
	public void djupdateKeysTheLinesWithTheSequenceAndBindsTheInstance() throws Exception {
		// add3 names the sequence whose nextval keys the bill. Each :get_keyfield in the lines
		// becomes that value, 1, and the answer joins it to the instance F1 with @.
		assertEquals("1@F1", postXml("/servlet/WebBill?key=djupdate&cc_form_instanceid=F1", "<root><add3>seq_rt_bill</add3>"
				+ "<s>insert into ta_rt_bill (id,title) values (seq_rt_bill.nextval,'b1')</s><beforesql>delete from ta_rt_line</beforesql>"
				+ "<s>insert into ta_rt_line (bill_id,item) values (':get_keyfield','l1')</s>"
				+ "<s>insert into ta_rt_line (bill_id,item) values (':get_keyfield','l2')</s></root>"));
		// The third column, cc_form_instanceid, holds F1 although the line inserts never named it.
		assertTrue(rows("select * from ta_rt_line where cc_form_instanceid='F1' order by item").startsWith(
				"<root><record><fc>1</fc><fc>l1</fc><fc>F1</fc></record><record><fc>1</fc><fc>l2</fc><fc>F1</fc></record>"));
	}

	@Test
	public void insertsRunInOneTransaction() throws Exception {
		assertEquals("", bill("inserts", "<s>insert into ta_rt_bill (id,title) values (10,'i1')</s><s>update ta_rt_bill set title='i2' where id=10</s>"));
		assertEquals("<root><record><fc>i2</fc></record><pages>1</pages></root>", rows("select title from ta_rt_bill where id=10"));
		// The second statement fails, so the answer carries the database error naming the table.
		// The query below finds no row 11, which means the first insert was rolled back.
		String err = bill("inserts", "<s>insert into ta_rt_bill (id,title) values (11,'i3')</s><s>insert into ta_rt_nosuch values (1)</s>");
		assertTrue(err, err.contains("TA_RT_NOSUCH"));
		assertEquals("<root></root>", rows("select title from ta_rt_bill where id=11"));
	}

	@Test
	public void fcInsertRunsOneStatement() throws Exception {
		assertEquals("", bill("fc_insert", "<s>insert into ta_rt_bill (id,title) values (20,'f1')</s>"));
		assertEquals("<root><record><fc>f1</fc></record><pages>1</pages></root>", rows("select title from ta_rt_bill where id=20"));
	}

	@Test
	public void savegridKeysEachRowAndRunsBeforeAndAfterSql() throws Exception {
		assertEquals("", bill("savegrid", "<beforesql>delete from ta_rt_bill where id=30</beforesql>"
				+ "<RTG>insert into ta_rt_line (bill_id,item) values (':get_keyfield','g1')</RTG>"
				+ "<no>insert into ta_rt_bill (id,title) values (30,'g2')</no><aftersql>update ta_rt_bill set title='g3' where id=30</aftersql>"));
		// The element name RTG served as a counter prefix, so :get_keyfield became RTG plus the
		// eight-digit number 1. aftersql ran after the rows, leaving title g3.
		assertEquals("<root><record><fc>RTG00000001</fc></record><pages>1</pages></root>", rows("select bill_id from ta_rt_line where item='g1'"));
		assertEquals("<root><record><fc>g3</fc></record><pages>1</pages></root>", rows("select title from ta_rt_bill where id=30"));
	}

	@Test
	public void getRecnumAndGetMaxIntNoCount() throws Exception {
		// Each prefix counts on its own: getRecnum pads the number to eight digits after the
		// prefix, while getMaxIntNo answers it bare.
		assertEquals("RTA00000001", bill("getRecnum", "<t>RTA</t>"));
		assertEquals("RTA00000002", bill("getRecnum", "<t>RTA</t>"));
		assertEquals("1", bill("getMaxIntNo", "<t>RTB</t>"));
		assertEquals("2", bill("getMaxIntNo", "<t>RTB</t>"));
	}

	@Test
	public void getRecnumGivesConcurrentCallsDistinctNumbers() throws Exception {
		// One call first, so the RTC counter exists before the concurrent calls start.
		bill("getRecnum", "<t>RTC</t>");
		Set<String> nos = ConcurrentHashMap.newKeySet();
		ExecutorService pool = Executors.newFixedThreadPool(8);
		for (int i = 0; i < 80; i++)
			pool.submit(() -> nos.add(bill("getRecnum", "<t>RTC</t>")));
		pool.shutdown();
		pool.awaitTermination(60, TimeUnit.SECONDS);
		// The set keeps only distinct numbers, and a failed call adds nothing, so 80 entries means
		// every call got its own number.
		assertEquals(80, nos.size());
	}

	@Test
	public void workFlowOperationHandsEveryStatementToTheProvider() throws Exception {
		// add RTW is the counter prefix for :get_keyfield, the answer joins the key and true with
		// @, and instance W1 lands in both lines.
		assertEquals("RTW00000001@true", postXml("/servlet/WebBill?key=workFlowOperation&cc_form_instanceid=W1&sXml=&actDefId=a1",
				"<root><add>RTW</add><s>insert into ta_rt_line (bill_id,item) values (':get_keyfield','w1')</s>"
						+ "<s>insert into ta_rt_line (bill_id,item) values (':get_keyfield','w2')</s></root>"));
		assertEquals("<root><record><fc>w1</fc><fc>W1</fc></record><record><fc>w2</fc><fc>W1</fc></record><pages>2</pages></root>",
				rows("select item,cc_form_instanceid from ta_rt_line where bill_id='RTW00000001' order by item"));
	}

	@Test
	public void dataToFieldListRegistersTheTaTables() throws Exception {
		// ta_rt_gone is registered while it exists and is then dropped. After the second
		// DataToFieldList, only TA_RT_BILL of the two is in fc_tblist, a count of 1.
		assertEquals("", bill("inserts", "<s>create table ta_rt_gone (id number(10))</s>"));
		assertEquals("", bill("DataToFieldList", "<p></p><f></f>"));
		assertEquals("", bill("inserts", "<s>drop table ta_rt_gone</s>"));
		assertEquals("", bill("DataToFieldList", "<p></p><f></f>"));
		assertEquals("<root><record><fc>1</fc></record><pages>1</pages></root>", rows("select count(*) from fc_tblist where tbname in ('TA_RT_BILL','TA_RT_GONE')"));
		// The varchar2 column TITLE is registered with type 字符.
		assertEquals("<root><record><fc>TITLE</fc><fc>字符</fc></record><pages>1</pages></root>", rows("select f.fdname,f.fdtype from fc_fldlist f,"
				+ " fc_tblist t where f.tbid=t.tbid and t.tbname='TA_RT_BILL' and f.fdname='TITLE'"));
	}

	@Test
	public void fcFieldToTableChecksFieldsAndTable() throws Exception {
		assertEquals("", bill("fc_FieldToTable", "<f>id,title</f><t>ta_rt_bill</t>"));
		// An unknown table makes the answer name it in upper case.
		assertTrue(bill("fc_FieldToTable", "<f>id</f><t>ta_rt_none</t>").contains("TA_RT_NONE"));
	}
}
