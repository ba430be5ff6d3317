/*
 * Manages rows of the BUSINESSCODE table, each holding a code id, package, class name, import text
 * and a javacode CLOB. It lists them a page at a time as a script-style literal, returns one row's
 * source URL-encoded, deletes rows, and inserts or updates them. After a save, saveToClass rereads
 * the row and drives Compiler to generate, write and compile it. A compile failure throws inside
 * the transaction, so the save is rolled back.
 */
package com.meltano.eform.javaBusiness;

import com.frameworkset.common.poolman.DBUtil;
import com.frameworkset.orm.transaction.TransactionManager;

import java.io.BufferedWriter;
import java.net.URLEncoder;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: JavaBusinessCtrl</p>
 * <p>Description: 后台控制器</p>
 */
public class JavaBusinessCtrl {
    /**
     * The logger is registered under Compiler's class name, so these messages appear in that
     * category.
     */
    private static Log logger = LogFactory.getLog(Compiler.class);

    /**
     * 转义SQL字符串中的单引号
     */
    private static String escapeSql(String value) {
        // Doubling single quotes keeps the value inside its SQL string literal; null stays null,
        // and concatenation turns it into the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 获取后台代码列表
     *
     * @param req
     * @return
     */
    public String getJavaList(HttpServletRequest req) {

        DBUtil db = new DBUtil();
        int size = 0;
        // The reply has the shape {rows : [['c0','c1','c2','c3'],...],'total':n}. total is still
        // appended after a SQLException, and it holds 0 if the count query failed.
        String outstr = "{rows : [";
        try {
            // A missing or non-numeric start or limit throws NumberFormatException. That is not a
            // SQLException, so it leaves this method.
            int start = Integer.parseInt(req.getParameter("start"));
            int limit = Integer
                    .parseInt(req.getParameter("limit"));


            db.executeSelect("select count(1) num from businesscode t");
            size = db.getInt(0, 0);

            // The rownum window returns rows start through start+limit-1. For example, start=1 and
            // limit=10 keep rownum below 11 and num at least 1, which gives rows 1 to 10.
            db.executeSelect("select * from (select t.*,rownum num from businesscode t where rownum<"
                    + (start + limit) + ") where num >= " + start);
            logger.info("getJavaList:dbsize=" + db.size() + ";" + "start="
                    + start + ";limit=" + limit);
            for (int i = 0; i < db.size(); i++) {
                if (i > 0) outstr += ",";
                outstr += "['"
                        + db.getString(i, 0)
                        + "','"
                        + db.getString(i, 1)
                        + "','"
                        + db.getString(i, 2)
                        + "','"
                        + (db.getString(i, 3) == null ? "" : db.getString(i, 3))
                        + "']";
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        outstr += "],'total':" + size + "}";
        logger.info("outstr:" + outstr);
        return outstr;
    }

    public String getJavaCode(String codeid) {

        DBUtil db = new DBUtil();
        String out = "";
        try {
            db.executeSelect("select * from businesscode where codeid='" + escapeSql(codeid) + "' order by package asc");
            logger.info("getJavaCode:codeid=" + codeid);
            if (db.size() > 0) {
                Clob clob = db.getClob(0, "javacode");
                // Clob positions are 1-based, so this reads the whole text of the first matching
                // row.
                out = clob.getSubString(1, (int) clob.length());
            }
            logger.info(out);
            return URLEncoder.encode(out, "utf-8").replaceAll("\\+", "%20");//空格会被编码为+，需替换为%20
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the raw exception message is returned in place of the encoded source.
            return e.getMessage();
        }

    }

    /**
     * 删除后台代码
     *
     * @param req
     * @return
     */
    public String deleteJavaCode(HttpServletRequest req) {

        String codeid = req.getParameter("codeid");
        DBUtil dbutil = new DBUtil();
        try {
            dbutil.executeDelete("delete from BUSINESSCODE t where t.CODEID = '"
                    + escapeSql(codeid) + "'");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Success is reported even when the delete threw a SQLException, since that exception is
        // only printed.
        return "{success:true}";
    }


    /**
     * 添加或者修改后台代码
     *
     * @param req
     * @return{success:...,message:...};
     */
    public String insertJavaCode(HttpServletRequest req) {
        DBUtil dbutil = new DBUtil();
        // The transaction spans the row write and the compile in saveToClass, so a compile failure
        // undoes the insert or update.
        TransactionManager tm = new TransactionManager();
        try {
            //添加事务控制
            tm.begin();
            logger.info("insertJavaCode:codeid=" + req.getParameter("codeid"));
            String codeid = null;
            // A missing or empty codeid creates a new row keyed by a random UUID; any other value
            // updates the existing row.
            if (req.getParameter("codeid") == null || "".equals(req.getParameter("codeid"))) {
                String uid = UUID.randomUUID().toString();
                codeid = uid;
                // The CLOB column starts as empty_clob(), so the row has a locator that the
                // following select can fetch and write into.
                dbutil.executeUpdate("insert into BUSINESSCODE (CODEID,PACKAGE,CLASSNAME,IMPORTSTR,JAVACODE) values ('"
                        + uid + "','" + escapeSql(req.getParameter("package")) + "','" + escapeSql(req.getParameter("classname")) + "','" + escapeSql(req.getParameter("importstr")) + "',empty_clob())");
                dbutil.executeSelect("select * from businesscode where codeid='" + uid + "'");
                String javacode = req.getParameter("javacode");
                // The value unopen leaves the stored source untouched. A missing javacode
                // parameter throws here, and the save rolls back.
                if (!javacode.equals("unopen")) {
                    Clob clob = dbutil.getClob(0, "javacode");
                    //必须的代码
                    BufferedWriter out = new BufferedWriter(clob.setCharacterStream(0));
                    logger.info("javacode:" + javacode);
                    out.write(javacode, 0, javacode.length());
                    out.close();
                }
            } else {
                codeid = req.getParameter("codeid");
                dbutil.executeUpdate("update BUSINESSCODE set PACKAGE='" + escapeSql(req.getParameter("package")) + "',CLASSNAME='" + escapeSql(req.getParameter("classname")) + "',IMPORTSTR='" + escapeSql(req.getParameter("importstr")) + "' where codeid='" + escapeSql(codeid)
                        + "'");
                // for update locks the row, so its CLOB can be truncated and rewritten within this
                // transaction.
                dbutil.executeSelect("select * from businesscode where codeid='" + escapeSql(req.getParameter("codeid")) + "' for update");
                //必须取出顺序那只clob的select代码
                String javacode = req.getParameter("javacode");
                logger.info("javacode:" + javacode);
                logger.info("=============javacode:" + javacode);
                if (!javacode.equals("unopen")) {
                    Clob clob = dbutil.getClob(0, "javacode");
                    clob.truncate(0);//新代码比原代码短时，去掉原代码多出的尾部
                    BufferedWriter out = new BufferedWriter(clob.setCharacterStream(0));
                    logger.info("javacode:" + javacode);
                    out.write(javacode, 0, javacode.length());
                    out.close();
                }
            }
            saveToClass(codeid);
            //添加提交代码
            tm.commit();
            return "{success:true}";
        } catch (Exception e) {
            try {
                tm.rollback();
                //             事务回滚
                String msg = URLEncoder.encode(e.getMessage(), "UTF-8");
                logger.info(msg);
                return "{success:false,message:'" + msg.replaceAll("\r\n", ";") + "'}";
            } catch (Exception e1) {
                e1.printStackTrace();
                e.printStackTrace();
                return "{success:false,message:'" + "error" + "'}";
            }
        }
    }

    /**
     * 生成并编译后台代码的类文件
     *
     * @param codeid 后台代码编号
     */
    private void saveToClass(String codeid) throws Exception {
        // Rereads the saved row and compiles it. A missing row and a failed compile both throw,
        // which makes insertJavaCode roll back.
        DBUtil db = new DBUtil();
        db.executeSelect("select * from businesscode where codeid='" + escapeSql(codeid) + "'");
        if (db.size() > 0) {
            // Compiler keeps its default base class, and setPackagepath adds the root package, so
            // package a yields com.meltano.eform.javaCodeBusiness.a.
            Compiler cp = new Compiler(db.getString(0, "classname"));
            cp.setImportClass(db.getString(0, "importstr"));
            cp.setPackagepath(db.getString(0, "package"));
            cp.generateJavaCode(db.getString(0, "javacode"));
            cp.createJavaFile();
            boolean compiled = cp.compileFile();
            if (!compiled) {
                throw new Exception("编译出错!");
            }
        } else {
            throw new Exception("数据未找到");
        }
    }

}
