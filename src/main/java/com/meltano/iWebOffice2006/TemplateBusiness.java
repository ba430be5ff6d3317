/*
 * Handles office document templates stored in the database. It lists templates per organisation
 * along with their grants as script array text, lists templates with no known organisation,
 * replaces user or role grants, and moves templates to another organisation. Export writes a zip
 * holding a templates.sql of generated delete and insert lines, plus one data/<recordid> entry per
 * template body. Import reads that zip back, runs only the statements whose shape matches
 * EXP_FORMS with their quoted values bound as parameters, and then streams each data entry into
 * the matching row's blob. Each database method opens and closes its own connection, and the
 * import runs as a single transaction.
 */
package com.meltano.iWebOffice2006;

import com.meltano.config.ConfigManager;
import com.meltano.epp.util.EgpManager;
import com.frameworkset.common.poolman.DBUtil;
import com.frameworkset.common.poolman.PreparedDBUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 *@description  模板处理的一些业务规则，一般多与数据库有关系
 */
public class TemplateBusiness 
{
	private static final Logger logger = Logger.getLogger(TemplateBusiness.class.getName());

	/** getExpSql写入导出文件的语句形式，值为参数 */
	private static final Pattern EXP_FORMS = Pattern.compile(
			"delete from td_octl_template_(file|bookmarks) where recordid in \\([\\d,]+\\)|" + Pattern.quote(
			"insert into td_octl_template_file(templateid,recordid,filename,filetype,filesize,filedate,filebody,filepath,username,descript,org_id,record_sn)"
			+ " values((select nvl(max(templateid) + 1,0) from td_octl_template_file) ,?,?,?,?,to_date(?,?),empty_blob(),?,?,?,"
			+ "(select org_id from td_sm_organization where org_name =? and rownum =1),?)") + "|" + Pattern.quote(
			"insert into td_octl_template_grant (recordid,user_id,user_realname,granttype,role_id,role_name)"
			+ " values(?,?,?,?,nvl((select role_id from td_sm_role where role_name = ?),?),?)") + "|" + Pattern.quote(
			"insert into td_octl_template_bookmarks (bookmarkid,recordid,bookmarkname)"
			+ " values((select max(templateid) + 1 from td_octl_template_file),?,?)"));

    public TemplateBusiness() {
    }

    /**
     * Builds a script array literal with one entry per template of the organisation: [recordid,
     * filename, user ids, user names, role ids, role names, grant type]. On SQLException it
     * returns "[]".
     */
    public String getDocTmpListByOrgId(String orgid, String userId, String isAdmin) 
    {
        Connection conn = null;
        PreparedStatement templatequery = null;
        Statement tmp = null;
        try {
        	String selftemplet = ConfigManager.getInstance()
			.getConfigValue("office.templet.manager.selftemplet");
            conn = DBUtil.getConection(EgpManager.getAppDBName());
            String templatesql = "select t.recordid,t.filename from td_octl_template_file t where t.org_id=?";
            // Filtering by owner needs both conditions: the config value must be "1" and isAdmin
            // must be exactly the string "false". Any other isAdmin value lists every template of
            // the organisation.
            boolean filterByUser = "1".equals(selftemplet) && "false".equals(isAdmin);
            if(filterByUser){
            	templatesql += " AND t.username = ?";
            }
            templatequery = conn.prepareStatement(templatesql);
            templatequery.setString(1, orgid);
            if(filterByUser){
            	templatequery.setString(2, userId);
            }
            templatequery.execute();
            ResultSet rs = templatequery.getResultSet();
            String ret = "[";
            ResultSet tmpRs = null;
            while (rs.next()) {
                tmp = conn.createStatement();
                // escapeJs keeps quotes and backslashes in a file name from ending the
                // single-quoted script string.
                ret += "['" + rs.getString("RECORDID") + "','" + escapeJs(rs.getString("FILENAME")) + "',";
                tmpRs = tmp.executeQuery("select * from td_octl_template_grant where recordid = '" +
                                         rs.getString("RECORDID") + "'");

                String usrids = "";
                String usrnames = "";
                String ruleids = "";
                String rulenames = "";
                String ruletype = "";
                // Each grant row appends its values followed by a comma, and null or the text
                // "null" becomes empty. Only the last row's granttype is kept.
                while (tmpRs.next()) {
                    usrids += NullToSpace(tmpRs.getString("user_id")) + ",";
                    usrnames += NullToSpace(tmpRs.getString("user_realname")) + ",";
                    ruleids += NullToSpace(tmpRs.getString("role_id")) + ",";
                    rulenames += NullToSpace(tmpRs.getString("role_name")) + ",";
                    ruletype = tmpRs.getString("granttype");
                }
                // A template with two user grants gives rulenames ",,", which replaceDbComma
                // empties completely, while ruleids "," keeps one comma because replaceLastComma
                // removes only the last one.
                ret += "'" + replaceLastComma(usrids) + "','" + replaceDbComma(usrnames) + "','" + replaceLastComma(ruleids) +
                       "','" + replaceDbComma(rulenames) + "','" + ruletype + "'],";
                tmp.close();
                tmp = null;
            }
            // Strips the comma after the last entry. With no templates, "[" stays as it is and the
            // result is "[]".
            ret = replaceLastComma(ret) + "]";
            return ret;
        } catch (SQLException e) {
            e.printStackTrace();
            return "[]";
        } finally {
            if (templatequery != null) {
                try {
                    templatequery.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (tmp != null) {
                try {
                    tmp.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lists templates whose org_id is null or matches no organisation, as entries [recordid,
     * filename, org_id]. Any exception is only logged, and the entries built up to that point are
     * still returned.
     */
    public String getUnsignTmpList() 
    {
        String templatesql = "select *  from td_octl_template_file t where t.org_id not in (select distinct org_id from td_sm_organization)  or t.org_id is null";
        Connection conn = null;
        Statement st = null;
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        try {
            conn = DBUtil.getConection(EgpManager.getAppDBName());
            st = conn.createStatement();
            ResultSet rs = st.executeQuery(templatesql);
            while (rs.next()) {
                sb.append("['").append(NullToSpace(rs.getString("recordid"))).append("',");
                sb.append("'").append(escapeJs(NullToSpace(rs.getString("filename")))).append("',");
                sb.append("'").append(NullToSpace(rs.getString("org_id"))).append("'],");
            }
        } catch (Exception e) {
        logger.info("error:",e);
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        sb.append("]");
    
        // Removes the comma after the final entry; for example, "['1','a','9'],]" becomes
        // "['1','a','9']]". An empty list stays "[]".
        return sb.toString().replaceAll("\\],\\]$","]]");
    }

    /**
     * Replaces the grants of one template. Existing rows for mRecordID are deleted, then one row
     * is inserted per id, with ids and names split on commas and paired by position. Any exception
     * returns false. A grantType other than user or role still deletes the old grants and returns
     * true.
     */
    public boolean saveDocTmpGrant(String mRecordID, String curOrgID, String ids_str, String names_str,
                                   String grantType) {
        String[] ids_arr = ids_str.split(",");
        String[] names_arr = names_str.split(",");
        PreparedStatement templatequery = null;
        
        Connection conn = null;
        PreparedStatement tmp = null;
        try {
        	conn = DBUtil.getConection(EgpManager.getAppDBName());
            //查询是否已经有记录，如果有则先删除
            templatequery = conn.prepareStatement("SELECT * FROM td_octl_template_grant WHERE recordid = ?");
            templatequery.setString(1, mRecordID);
            ResultSet result = templatequery.executeQuery();
            String mSql = null;
            // The select only decides whether the delete has to run.
            if (result.next()) { //有就删掉
            	mSql = "DELETE FROM td_octl_template_grant WHERE recordid = ?";
            	tmp = conn.prepareStatement(mSql);
            	tmp.setString(1, mRecordID);
                tmp.executeUpdate();
                tmp.close();
               
            }
            //添加权限
            if ("user".equalsIgnoreCase(grantType)) {
                // An empty ids_str splits into one empty item, so one row with an empty id is
                // inserted.
                for (int i = 0; i < ids_arr.length; i++) {
                    mSql = "Insert INTO td_octl_template_grant(user_id,user_realname,granttype,recordid)" +
                           " VALUES(?,?,'user',?)";
                    tmp = conn.prepareStatement(mSql);
                    tmp.setString(1, ids_arr[i]);
                    tmp.setString(2, names_arr[i]);
                    tmp.setString(3, mRecordID);
                    logger.info(mSql);
                    tmp.executeUpdate();
                    tmp.close();
                }
                return true;
            }
            if ("role".equalsIgnoreCase(grantType)) {
                for (int i = 0; i < ids_arr.length; i++) {
                    mSql = "Insert INTO td_octl_template_grant(role_id,role_name,granttype,recordid)" +
                           " VALUES(?,?,'role',?)";
                    logger.info(mSql);
                    tmp = conn.prepareStatement(mSql);
                    tmp.setString(1, ids_arr[i]);
                    tmp.setString(2, names_arr[i]);
                    tmp.setString(3, mRecordID);
                    tmp.executeUpdate();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Assigns all given records to orgid with a single update, using one placeholder per record.
     * For example, three records give "in (?,?,?)", with orgid bound at index 1 and the ids at 2
     * to 4. Returns false on SQLException.
     */
    public boolean saveTmpOrg(String orgid, String[] records) {
        PreparedDBUtil dbUtil = new PreparedDBUtil();
        try {
            String str = "";
            for (int i = 0; i < records.length; i++) {
                str += "?,";
            }
            str = str.replaceAll(",$", "");
            dbUtil.preparedUpdate("update td_octl_template_file t set t.org_id = ?" +
                                 " where t.recordid in (" + str + ")");
            dbUtil.setString(1, orgid);
            for (int i = 0; i < records.length; i++) {
                dbUtil.setString(i + 2, records[i]);
            }
            dbUtil.executePrepared();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Treats null, the empty string and the text "null" in any case as missing.
     */
    private static boolean isNull(String str) {
        if (str == null || "null".equalsIgnoreCase(str) || "".equals(str))
            return true;
        return false;
    }

    /**
     * Drops one trailing comma only; for example, "1,2," becomes "1,2".
     */
    private static String replaceLastComma(String str) {
        return str.replaceAll(",$", "");
    }

    /**
     * Drops a trailing comma and any run of two or more commas; for example, "a,,b," becomes "ab".
     */
    private static String replaceDbComma(String str) {
        return str.replaceAll(",$|,{2,}", "");
    }

    private static String NullToSpace(String str) {
        if (isNull(str))
            return "";
        else
            return str;
    }

    /** 写入单引号脚本字符串的值：转义反斜杠和引号 */
    private static String escapeJs(String str) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; for example, it's becomes it\'s.
        return str == null ? null : str.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Exports the comma-separated record ids to a new zip under <approot>/eformsys/temp, named by
     * the current time in milliseconds. The zip holds templates.sql followed by one
     * data/<recordid> entry per template body. If any id has no row, the zip is deleted and null
     * is returned. If writing templates.sql fails, the zip is returned without data entries.
     */
    public File expDocTmp(String records) throws Exception 
    {
        String sql = getExpSql(records);    //得到导出该模板的SQL语句
        //设置文件存放路径，为<approot>/eformsys/temp/  即<approot>/eformsys/temp/<当前时间>.zip
        File zipfile = new File(
        		ConfigManager.getInstance().getConfigValue("approot") + File.separator + "eformsys" + File.separator 
        		+ "temp" + File.separator + (new Date()).getTime() + ".zip");
        ZipOutputStream out = null;
        try {
            if (!zipfile.exists()) {
                // The parent directory is found by cutting the file name off the absolute path,
                // and it is created if missing.
                File tmp = new File(zipfile.getAbsolutePath().substring(0,
                                                                        zipfile.getAbsolutePath().length() -
                                                                        zipfile.getName().length()));
                if (!tmp.exists())
                    tmp.mkdirs();
                zipfile.createNewFile();
            }
            out = new ZipOutputStream(new FileOutputStream(zipfile));
            if (Make(out, sql, "templates.sql")) {
                String[] record = records.split(",");
                for (String rec : record) {
                    InputStream in = getDocBlob(rec);
                    if (in == null) {
                        zipfile.delete();
                        return null;
                    }
                    // The "data/" prefix is what importDocTmp removes with substring(5) to get the
                    // record id back.
                    Make(out, in, ("data/" + rec));
                }
            }
            return zipfile;
        }

        catch (Exception e) {
            throw e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole filebody blob into memory and returns it as a byte stream, so the connection
     * can close before the caller reads it. Returns null when there is no row or on SQLException.
     */
    private InputStream getDocBlob(String recordid) {
        String sql =
                "select filebody from td_octl_template_file t where t.recordid=?";
        Connection conn = null;
        PreparedStatement pstatement = null;
        try {
            conn = DBUtil.getConection(EgpManager.getAppDBName());
            pstatement = conn.prepareStatement(sql);
            pstatement.setString(1, recordid);
            ResultSet rs = pstatement.executeQuery();
            if (rs.next()) {
                Blob blob = rs.getBlob("FILEBODY");
                return new ByteArrayInputStream(blob.getBytes(1, (int) blob.length()));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (pstatement != null) {
                try {
                    pstatement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private String getExpSql(String records) 
    {
        // recordid作为查询参数；删除语句中的records只在每个都有模板时才导出（见expDocTmp）
        String[] record = records.split(",");
        String marks = "";
        for (int i = 0; i < record.length; i++) {
            marks += "?,";
        }
        marks = replaceLastComma(marks);
        // The ids are written into the delete lines as given, so on import they pass EXP_FORMS
        // only as digits and commas, for example "12,15".
        String delmainsqlstr = "delete from td_octl_template_file where recordid in (" + records + ")\r\n";
        String delbookmarkstr = "delete from td_octl_template_bookmarks where recordid in (" + records + ")\r\n";
        
        // The database builds each insert line from the stored row. Quotes in filename are doubled
        // so it stays one literal. The organisation is written by name and looked up again by name
        // on import, and the join leaves out templates whose org_id matches no organisation.
        String mainsqlstr = "select 'insert into td_octl_template_file(templateid,recordid,filename,filetype,"+
        				   "filesize,filedate,filebody,filepath,username,descript,org_id,record_sn) values((select nvl(max(templateid) "+
        				   "+ 1,0) from td_octl_template_file) ,''' ||t.recordid || ''',''' || replace(t.filename,'''','''''') || ''',''' || t.filetype ||"+
        				   "''',''' || t.filesize || ''',to_date(''' ||to_char(t.filedate, 'yyyy-mm-dd') ||''',''yyyy-mm-dd''),empty_blob(),'''"+
        				   " || t.filepath || ''',''' ||t.username || ''',''' || t.descript ||''',(select org_id from td_sm_organization where org_name ='''"+
        				   " ||o.org_name || ''' and rownum =1),''' || t.record_sn || ''')' sql  from td_octl_template_file t, td_sm_organization o where o.org_id = t.org_id "+
        				   "and t.recordid in (" + marks + ")";
        
        // Each grant line is prefixed with "<recordid>:" so that import can skip templates that
        // already have grants.
        String grantsqlstr = "select t.recordid || ':' ||'insert into td_octl_template_grant (recordid,user_id,user_realname,granttype,role_id,role_name) values(''' ||"+
        					"       t.recordid || ''',''' || t.user_id || ''',''' || t.user_realname ||"+
        					"       ''',''' || t.granttype || ''',nvl((select role_id from td_sm_role where role_name = '''"+
        					"||t.role_name||'''),'''')'"+
        					"||',''' ||"+
        					"       t.role_name || ''')' sql  from td_octl_template_grant t where t.recordid in (" + marks + ")";
        // On import, each bookmark's id is computed from the highest templateid in the template
        // table.
        String bookmarkstr = "select 'insert into td_octl_template_bookmarks (bookmarkid,recordid,bookmarkname) values((select max(templateid) + 1 from td_octl_template_file),'''"+
        					 "||t.recordid||''','''||t.bookmarkname||''')' sql from td_octl_template_bookmarks t where t.recordid in (" + marks + ")";
        // The order matters: deletes come first so a re-import replaces rows, and template inserts
        // come before bookmarks because their ids derive from templateid.
        String retsql = delmainsqlstr;
        retsql +=  delbookmarkstr;
        retsql +=   getStringBySql(mainsqlstr, record);
        retsql +=  getStringBySql(grantsqlstr, record);
        retsql +=  getStringBySql(bookmarkstr, record);
        return retsql;
    }

    /**
     * 将字符串压缩到一个Zip流里面
     * @param out 压缩文件输出流
     * @param str 要压缩的内容
     * @param base 压缩文件名称包含路径
     */
    public static boolean Make(ZipOutputStream out, String str, String base) {
        try {
            // putNextEntry closes any entry still open, so entries written one after another need
            // no closeEntry call.
            out.putNextEntry(new ZipEntry(base));
            // The bytes use the platform default charset, which matches the InputStreamReader in
            // importDocTmp.
            out.write(str.getBytes());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 压缩流到一个文件里面
     * @param out 压缩文件输出流
     * @param in 要压缩的文件流
     * @param base 压缩文件名称包含路径
     */
    public static boolean Make(ZipOutputStream out, InputStream in,
                               String base) {
        try {
            out.putNextEntry(new ZipEntry(base));
            byte[] buff = new byte[1024];
            int len = 0;
            // Copies in 1 KB chunks until read returns -1.
            while ((len = in.read(buff, 0, buff.length)) != -1) {
                out.write(buff, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs a select whose single column, aliased sql, holds a generated statement, and joins the
     * rows with CRLF line ends. params bind to the ? marks in order, one per record id. Any
     * exception returns an empty string, so that part is left out of templates.sql.
     */
    private String getStringBySql(String sqlstr, String[] params) 
    {
        String retsql = "";
        Connection conn = null;
        PreparedStatement templatequery = null;
        try {
            conn = DBUtil.getConection(EgpManager.getAppDBName());
            templatequery = conn.prepareStatement(sqlstr);
            for (int i = 0; i < params.length; i++) {
                templatequery.setString(i + 1, params[i]);
            }
            ResultSet rs = templatequery.executeQuery();
            while (rs.next()) {
                retsql += rs.getString("sql") + "\r\n";
            }
            return retsql;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (templatequery != null) {
                try {
                    templatequery.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads a zip written by expDocTmp in one transaction. Lines from templates.sql are checked
     * and run, and every other entry is streamed into the filebody blob of the record named after
     * its "data/" prefix. Any exception rolls back and is rethrown.
     */
    public void importDocTmp(InputStream in) throws Exception 
    {
        ZipInputStream zis = new ZipInputStream(in);
        OutputStream out = null;
        Connection conn = null;
        PreparedStatement pstatement = null;
        Statement blobment = null;
        // err stays true only when the zip has no entries at all, which throws after the
        // connection is closed.
        boolean err = true;
        try {
            conn = DBUtil.getConection(EgpManager.getAppDBName());
            conn.setAutoCommit(false);
            ZipEntry zipEntry = null;
            while ((zipEntry = zis.getNextEntry()) != null) {
                err = false;
                String sql = null;
                if (zipEntry.getName().equals("templates.sql")) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(zis));
                    while ((sql = br.readLine()) != null) {
                        // Delete and insert lines run as written; any other line is treated as a
                        // grant line.
                        if (sql.startsWith("delete") || sql.startsWith("insert")){
                        } else {
                            // grant lines are prefixed with "<recordid>:"
                            String recordid =
                                    sql.substring(0, sql.indexOf(':'));
                            // hasGrant checks on its own connection, and a template that already
                            // has grants keeps them.
                            if (hasGrant(recordid))
                                continue;
                            sql =
                                    sql.substring(sql.indexOf(':') + 1);
                        }
                        
                        // 只执行导出所写形式的语句，其中的值作为参数
                        ArrayList<String> values = new ArrayList<String>();
                        // Each single-quoted literal, with '' standing for one quote, is taken out
                        // as a value and replaced by ?. For example, values('5','O''Neil') becomes
                        // values(?,?) with the values 5 and O'Neil.
                        Matcher m = Pattern.compile("'((?:[^']|'')*)'").matcher(sql);
                        StringBuffer form = new StringBuffer();
                        while (m.find()) {
                            values.add(m.group(1).replace("''", "'"));
                            m.appendReplacement(form, "?");
                        }
                        m.appendTail(form);
                        // The statement with its literals turned into ? must match EXP_FORMS as a
                        // whole. It may be a delete on the file or bookmark table with a
                        // digits-and-commas id list, or one of the three insert texts getExpSql
                        // produces, where the date and its format become to_date(?,?). Anything
                        // else aborts the import and rolls it back.
                        if (!EXP_FORMS.matcher(form).matches())
                            throw new Exception("不是正确的文档导出文件");
                        pstatement = conn.prepareStatement(form.toString());
                        for (int i = 0; i < values.size(); i++) {
                            pstatement.setString(i + 1, values.get(i));
                        }
                        pstatement.executeUpdate();
                        pstatement.close();
                    }
                } else {
                    // Data entries follow templates.sql in the zip, so the row inserted with
                    // empty_blob() already exists. "for update" locks that row for the blob write.
                    sql =
                            "select filebody from td_octl_template_file t where t.recordid=? for update";
                    PreparedStatement blobquery = conn.prepareStatement(sql);
                    blobment = blobquery;
                    blobquery.setString(1, zipEntry.getName().trim().substring(5));
                    ResultSet rs = blobquery.executeQuery();
                    // An entry whose record id has no row is skipped. Writing starts at byte 1 of
                    // the empty blob.
                    if (rs.next()) {
                        Blob blob = rs.getBlob(1);
                        out = blob.setBinaryStream(1);
                        int len = 0;
                        byte[] buff = new byte[1024];
                        while ((len =
                                zis.read(buff, 0, buff.length)) != -1) {
                            out.write(buff, 0, len);
                        }
                        out.flush();
                        out.close();
                    }
                    rs.close();
                    rs = null;
                    blobment.close();
                    blobment = null;
                }
            }
            // Commits only after every entry has been processed.
            conn.commit();
        } catch (Exception e) {
            if (conn != null) {
                conn.rollback();
            }
            throw e;
        } finally {
            if (out != null) {
                out.close();
            }
            if (blobment != null) {
                blobment.close();
                blobment = null;
            }
            if (conn != null) {
                conn.close();
            }
        }
        if (err) {

            throw new Exception("不是正确的文档导出文件");
        }
    }

    /**
     * Reports whether any grant row exists for the id, using its own auto-commit connection. Any
     * failure, including a failure to get a connection, yields false.
     */
    public boolean hasGrant(String id) throws Exception {
        Connection conn = null;
        PreparedStatement grantQuery = null;
        boolean hasGrant = false;
        try {
            conn = DBUtil.getConection(EgpManager.getAppDBName());
            conn.setAutoCommit(true);

            String sql =
                    "select t.recordid from  td_octl_template_grant t where  t.recordid=?";
            grantQuery = conn.prepareStatement(sql);
            grantQuery.setString(1, id);
            ResultSet rs = grantQuery.executeQuery();
            if (rs.next()) {
                hasGrant = true;
            }
            rs.close();
            rs = null;
            grantQuery.close();
            grantQuery = null;
        } catch (Throwable e) {
            // lookup failures are treated as "no grant"
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return hasGrant;
    }

}
