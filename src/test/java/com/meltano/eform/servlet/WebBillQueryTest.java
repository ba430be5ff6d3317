/*
 * Runs WebBill's query keys against five goods rows, built once for the class in the web app's H2
 * database. Each test posts an XML request and compares the XML or HTML answer. Most requests
 * carry s for the SQL, p for the page and n for the page size, and some name a database through
 * connectstring. The crosstab tests cover count, sum, minimum, maximum and average, with grp as
 * the columns and fcode as the rows.
 */
package com.meltano.eform.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltano.eform.WebAppTestBase;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/** WebBill's look-ups and datasets, on five rows of TA_RT_GOODS. */
public class WebBillQueryTest extends WebAppTestBase {

	/** The pool's own database, named by a client connect string. */
	static final String CONN = "&connectstring=" + URLEncoder.encode("org.h2.Driver,jdbc:h2:mem:eform,,");

	/**
	 * Wraps the request elements in a root element and posts them under the given key, answering
	 * the response body.
	 */
	static String bill(String key, String xml) throws Exception {
		return postXml("/servlet/WebBill?key=" + key, "<root>" + xml + "</root>");
	}

	@BeforeClass
	public static void rows() throws Exception {
		signIn("admin");
		String x = "<s>create table ta_rt_goods (code varchar2(10), fcode varchar2(10), name varchar2(50), qty number(10),"
				+ " grp varchar2(10), cc_form_instanceid varchar2(50))</s>";
		// c1 and c4 are roots (fcode '0'), c2 and c3 are children of c1, and c5 is a child of c4.
		// Group a holds quantities 1, 2 and 5, and group b holds 3 and 4.
		String[] r = { "'c1','0','n1',1,'a'", "'c2','c1','n2',2,'a'", "'c3','c1','n3',3,'b'", "'c4','0','n4',4,'b'", "'c5','c4','n5',5,'a'" };
		for (String v : r)
			x += "<s>insert into ta_rt_goods (code,fcode,name,qty,grp) values (" + v + ")</s>";
		// Scheme RT1 stores two statements separated by semicolons, and only the second holds
		// :v_get. Doubled quotes stand for one apostrophe inside the SQL literal.
		x += "<s>insert into fc_zlsel (fangabh,dialog_hei,dialog_wid,multisel,undispflds,sqls) values ('RT1',300,400,'1','qty',"
				+ "'select * from ta_rt_goods where name=''x'';select code from ta_rt_goods where name='':v_get'';')</s>";
		// An empty answer from inserts means every statement ran.
		assertEquals("", bill("inserts", x));
	}

	@Test
	public void datasetSelectGivesPageTwoWithFieldsAndHiddenColumn() throws Exception {
		// Page 2 of size 2 gives c3 and c4. pages carries 5, the number of rows, and h marks qty
		// as not visible.
		String r = bill("dataset_select", "<s>select code,name,qty from ta_rt_goods order by code</s><p>2</p><n>2</n><h>qty</h><t>oracle</t>");
		assertTrue(r, r.startsWith("<root><tr><td>c3</td><td>n3</td><td>3</td></tr><tr><td>c4</td><td>n4</td><td>4</td></tr><set><pages>5</pages>"));
		assertTrue(r, r.contains("<fieldname>qty</fieldname>") && r.endsWith("<visible>否</visible><primarykey>否</primarykey></field></fields></set></root>"));
	}

	@Test
	public void datasetFields1PagesWithRownum() throws Exception {
		// f keeps only the code and name columns of select *, and page 2 of size 2 again gives c3
		// and c4.
		assertEquals("<root><tr><td>c3</td><td>n3</td></tr><tr><td>c4</td><td>n4</td></tr><set><pages>5</pages><fields></fields></set></root>",
				bill("dataset_fields1", "<s>select * from ta_rt_goods order by code</s><p>2</p><n>2</n><f>code;name</f><m>是</m>"));
	}

	@Test
	public void dbSqlRunsOnTheNamedConnection() throws Exception {
		// On the connection named by connectstring, page 3 of size 2 holds only c5, and this key
		// answers pages 0.
		assertEquals("<root><tr><td>n5</td></tr><set><pages>0</pages><fields></fields></set></root>", postXml("/servlet/WebBill?key=DbSql" + CONN,
				"<root><s>select * from ta_rt_goods order by code</s><p>3</p><n>2</n><f>name</f><m>是</m></root>"));
	}

	@Test
	public void datasetFields1KeepsToTheInstanceWithoutOrderBy() throws Exception {
		// Instance I9 in the URL limits the rows to that instance. No row has one, so no tr comes
		// back although group a has three rows.
		assertEquals("<root><set><pages>0</pages><fields></fields></set></root>", postXml("/servlet/WebBill?key=dataset_fields1&cc_form_instanceid=I9",
				"<root><s>select code as sortorder from ta_rt_goods where grp='a'</s><p>1</p><n>10</n><f>sortorder</f><m>否</m></root>"));
	}

	@Test
	public void datastoreBatchesDatasets() throws Exception {
		// Each dataset element runs its key on its requeststr and is echoed with its id, sql,
		// callback and key around the result; sql='q' returns in double quotes.
		assertEquals("<returnData><dataset id='d1' sql=\"q\" callback='cb' key='dataset_fields1'><root><tr><td>n1</td></tr>"
				+ "<set><pages>5</pages><fields></fields></set></root></dataset></returnData>",
				bill("datastore", "<dataset id='d1' sql='q' callback='cb'><key>dataset_fields1</key><requeststr>"
						+ "<s>select * from ta_rt_goods order by code</s><p>1</p><n>1</n><f>name</f><m>是</m></requeststr></dataset>"));
	}

	@Test
	public void fcSelectGivesRecordsAndRowCount() throws Exception {
		// Every row becomes a record of fc cells, and pages holds the total of 5 although only two
		// rows are listed.
		assertEquals("<root><record><fc>c1</fc><fc>n1</fc></record><record><fc>c2</fc><fc>n2</fc></record><pages>5</pages></root>",
				bill("fc_select", "<s>select code,name from ta_rt_goods order by code</s><p>1</p><n>2</n>"));
	}

	@Test
	public void sqltoxmlCountsThePagesOfAllRows() throws Exception {
		// Page 3 of size 2 is c5 alone, pagenumber is ceil(5/2) = 3, intpage echoes the asked
		// page, and fields lists the column names in upper case.
		assertEquals("<root><tr><td>c5</td><td>n5</td></tr><pagenumber>3</pagenumber><intpage>3</intpage><fields>CODE,NAME</fields></root>",
				postXml("/servlet/WebBill?key=sqltoxml&connectstring=null",
						"<root><p>3</p><s>select code,name from ta_rt_goods order by code</s><q></q><n>2</n><c>false</c><e>否</e><a>否</a></root>"));
	}

	@Test
	public void dbSqlDropDownListAddsBlankRowAndCheckboxes() throws Exception {
		// With c true and e 是, a blank row of height 16 comes first and each data row ends in a
		// checkbox cell; one row per page makes pagenumber 5.
		assertEquals("<root><tr height='16'><td></td><td></td></tr><tr><td>c1</td><td>n1</td><td width='30'><input type='checkbox'></input></td></tr>"
				+ "<pagenumber>5</pagenumber><intpage>1</intpage><fields>CODE,NAME</fields></root>",
				postXml("/servlet/WebBill?key=DbSqlDropDownList" + CONN,
						"<root><p>1</p><s>select code,name from ta_rt_goods order by code</s><q></q><n>1</n><c>true</c><e>是</e><a>否</a></root>"));
	}

	@Test
	public void fillcomboxGivesOptions() throws Exception {
		// Rows c1, c2 and c5 are in group a; the first column becomes the option value and the
		// second its text.
		assertEquals("<option value=\"c1\" >n1</option><option value=\"c2\" >n2</option><option value=\"c5\" >n5</option>",
				bill("fillcombox", "<s>select code,name from ta_rt_goods where grp='a' order by code</s>"));
	}

	@Test
	public void dbSqlComboWithOneColumn() throws Exception {
		// The XML escapes turn into > and < in the SQL. Only qty 3 and 4 pass, both in group b, so
		// distinct leaves one row whose single column is both value and text.
		assertEquals("<option value=\"b\" >b</option>", postXml("/servlet/WebBill?key=DbSqlCombo" + CONN,
				"<root><s>select distinct grp from ta_rt_goods where qty &gt; 2 and qty &lt; 5</s></root>"));
	}

	@Test
	public void sqltotreedataGivesCodeFatherAndName() throws Exception {
		// The three columns map in order to code, fathercode and name; c1's children are c2 and
		// c3.
		assertEquals("<root><tr><code>c2</code><fathercode>c1</fathercode><name>n2</name></tr><tr><code>c3</code><fathercode>c1</fathercode><name>n3</name></tr></root>",
				postXml("/servlet/WebBill?key=sqltotreedata" + CONN, "<root><s>select code,fcode,name from ta_rt_goods where fcode='c1' order by code</s></root>"));
	}

	@Test
	public void sqlToFieldGivesTheFirstCell() throws Exception {
		// Only the first cell is answered, with no XML around it.
		assertEquals("n4", bill("SqlToField", "<s>select name from ta_rt_goods where code='c4'</s>"));
	}

	@Test
	public void getFieldNameAndGetAllTables() throws Exception {
		// Column names come back in upper case, as H2 stores unquoted names, and GetAllTables
		// lists the tables of schema PUBLIC.
		assertEquals("<option>CODE</option><option>QTY</option>", bill("GetFieldName", "<s>select code,qty from ta_rt_goods</s>"));
		assertTrue(bill("GetAllTables", "<s>PUBLIC</s><f></f>").contains("<option>TA_RT_GOODS</option>"));
	}

	@Test
	public void crosstabSumsByGroupAndFather() throws Exception {
		// The first column gives the column captions a and b, and the second gives the row
		// captions. With t 2 the third column is summed. Row 0 holds c1's 1 and c4's 4, row c1
		// holds 2 and 3, and row c4 holds 5 with 0 for its empty b cell. pages 3 counts these
		// rows.
		String r = bill("crosstab", "<s>select grp,fcode,qty from ta_rt_goods order by fcode,grp</s><t>2</t><v>1</v><c>0</c><r>0</r><f></f><x></x><y></y>");
		assertTrue(r, r.startsWith("<root><tr><td class=\"ct_cap\">0</td><td>1</td><td>4</td></tr><tr><td class=\"ct_cap\">c1</td><td>2</td><td>3</td></tr>"
				+ "<tr><td class=\"ct_cap\">c4</td><td>5</td><td>0</td></tr><set><pages>3</pages>"));
	}

	@Test
	public void crosstabMinimumKeepsTheSmallestValueOfACell() throws Exception {
		// t 3 keeps each cell's minimum: group a has 1, 2 and 5, group b has 3 and 4, so row x
		// shows 1.0 and 3.0.
		String r = bill("crosstab", "<s>select grp,'x',qty from ta_rt_goods order by grp</s><t>3</t><v>2</v><c>0</c><r>0</r><f></f><x></x><y></y>");
		assertTrue(r, r.startsWith("<root><tr><td class=\"ct_cap\">x</td><td>1.0</td><td>3.0</td></tr>"));
	}

	@Test
	public void crosstabCountFillsPredefinedCaptions() throws Exception {
		// t 1 counts records. x and y fix the column captions a,b,z and the row captions 0,c1,c9
		// in advance, so z and c9, which match no data, still appear with zeros.
		String r = bill("crosstab", "<s>select grp,fcode from ta_rt_goods order by fcode,grp</s><t>1</t><v>0</v><c>0</c><r>0</r><f></f><x>a,b,z</x><y>0,c1,c9</y>");
		assertTrue(r, r.startsWith("<root><tr><td class=\"ct_cap\">0</td><td>1</td><td>1</td><td>0</td></tr><tr><td class=\"ct_cap\">c1</td><td>1</td><td>1</td>"
				+ "<td>0</td></tr><tr><td class=\"ct_cap\">c9</td><td>0</td><td>0</td><td>0</td></tr>"));
	}

	@Test
	public void crosstabAverageDividesEachCellByItsRecords() throws Exception {
		// t 5 averages: (1+2+5)/3 shows as 2.67 and (3+4)/2 as 3.5.
		String r = bill("crosstab", "<s>select grp,'x',qty from ta_rt_goods order by grp</s><t>5</t><v>2</v><c>0</c><r>0</r><f></f><x></x><y></y>");
		assertTrue(r, r.startsWith("<root><tr><td class=\"ct_cap\">x</td><td>2.67</td><td>3.5</td></tr>"));
	}

	@Test
	public void crosstabMaximumOfNegativeValues() throws Exception {
		// t 4 takes the maximum of negated quantities: -1 for a and -3 for b, which stay negative
		// instead of 0. c 8 adds a final ct_valcol cell holding -1.0.
		String r = bill("crosstab", "<s>select grp,'x',0-qty from ta_rt_goods order by grp</s><t>4</t><v>2</v><c>8</c><r>0</r><f></f><x></x><y></y>");
		assertTrue(r, r.startsWith("<root><tr><td class=\"ct_cap\">x</td><td>-1.0</td><td>-3.0</td><td class=\"ct_valcol\">-1.0</td></tr>"));
	}

	@Test
	public void crosstabSumsARealColumn() throws Exception {
		String r = bill("crosstab", "<s>select grp,fcode,cast(qty as real) from ta_rt_goods order by fcode,grp</s><t>2</t><v>0</v><c>0</c><r>0</r><f></f><x></x><y></y>");
		// A real-typed value column sums to decimal text, 1.0 and 4.0 in row 0.
		assertTrue(r, r.startsWith("<root><tr><td class=\"ct_cap\">0</td><td>1.0</td><td>4.0</td></tr>"));
	}

	@Test
	public void fcGridvalidListsMessagesAndStopsAtAHoldup() throws Exception {
		// Each row of v gives a message, an item name and a holdup flag; with holdup 0, both
		// matching rows, c4 and c5, are listed.
		assertEquals("<root><tr><errmsg>big</errmsg><itemname>c4</itemname><holdup>0</holdup></tr><tr><errmsg>big</errmsg><itemname>c5</itemname><holdup>0</holdup></tr></root>",
				bill("fc_grvalid", "<v>select 'big',code,'0' from ta_rt_goods where qty &gt; 3 order by code</v>"));
		// A holdup of 1 answers one err element instead of the list.
		assertEquals("<err><errmsg>none</errmsg><itemname>c1</itemname></err>",
				bill("fc_grvalid", "<v>select 'none',code,'1' from ta_rt_goods where code='c1'</v>"));
	}

	@Test
	public void zlSelectGivesTheSchemeWithTheQueryThatFindsRows() throws Exception {
		// RT1's stored columns come back as elements. sql is the scheme's second statement, with
		// :v_get replaced by the posted n2 and its quotes written as &apos;.
		assertEquals("<root><dialog_cap></dialog_cap><dialog_hei>300</dialog_hei><dialog_wid>400</dialog_wid><displyflds></displyflds><filterflds></filterflds>"
				+ "<hzcode></hzcode><multisel>1</multisel><editflds></editflds><undispflds>qty</undispflds>"
				+ "<sql>select code from ta_rt_goods where name=&apos;n2&apos;</sql></root>", bill("zl_select", "<f>zlfangabh:RT1</f><v>n2</v><p></p>"));
	}
}
