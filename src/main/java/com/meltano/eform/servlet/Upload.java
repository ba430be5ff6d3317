/*
 * Receives multipart uploads and writes each file part to disk under the physical form of "path"
 * plus "setpath". For each stored file it inserts a metadata row into fc_attach and copies the
 * file bytes into that row's BLOB column. The reply is a script that sets parent.returnValue to an
 * array and closes the parent window. The txtBz form field supplies the description, while djbh
 * and djsn come from request parameters. Each file part opens its own connection and commits on
 * its own. Any exception sends the failure script instead, and the finally block closes what is
 * still open and rolls back an open connection.
 */
package com.meltano.eform.servlet;

import com.meltano.eform.bean.form.RunForm;
import com.meltano.eform.report.ext.GBTool;
import com.meltano.eform.util.Escape;
import com.meltano.eform.util.PathTool;
import com.meltano.epp.util.AppIdThreadLocal;
import com.meltano.epp.util.EgpManager;
import com.meltano.security.AccessControl;
import com.frameworkset.common.poolman.DBUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sql.BLOB;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.bsf.tools.guid.GUID;

public class Upload extends HttpServlet {
	
	/**
	 * Equals Integer.MIN_VALUE widened to long, so the value is negative.
	 */
	private static final long MAXSIZE = -2147483648L;
	/**
	 * 33554432 = 32 × 1024 × 1024, checked per file part; larger parts are skipped.
	 */
	private static final long ALLOWSIZE = 33554432;// 定义所能访问的最大文件大小
	/**
	 * Parts larger than 2 MiB are buffered as files in tempPath instead of in memory.
	 */
	private static final int CACHESIZE = 1024 * 1024 * 2;
	private static final Logger logger = Logger.getLogger(Upload.class
			.getName());

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		response.setContentType(GBTool.resEncode);
		PrintWriter out = response.getWriter();
		String spath = Escape.unescape(request.getParameter("path"));
        String setPath = Escape.unescape(request.getParameter("setpath"));
		String djbh =Escape.unescape(request.getParameter("djbh")); //获取参数单据编号;
		String djsn =Escape.unescape(request.getParameter("djsn")); //获取参数单据税号
		StringBuffer sbPath = new StringBuffer();
		// File names are appended to tempPath with no separator, so setpath must end with one:
		// path /web/up with setpath /docs/ gives files like /web/up/docs/<guid>.pdf.
		String path = PathTool.ToPhyPath(request, spath);
		sbPath.append(path);
		sbPath.append(setPath);//文件保存路径。
		String tempPath = sbPath.toString();
		// Parts append arr[2] and arr[3] assignments in order, so with several files the browser
		// ends up holding the values of the last one.
		String sRet = "<script> var arr = new Array();";
		sRet += "arr[0]=parent.pubFileName;";
		sRet += "arr[1]=parent.pubBz;";
		String sFail = "<script> var arr = 'undefined';alert('上传失败！');parent.returnValue=arr;parent.opener=null;parent.close();</script>";
		AccessControl accessControl = AccessControl.getInstance();
		accessControl.checkAccess(request, response);
		String app_id = accessControl.getCurrentSystemID();// 获取系统ID
		// Prefixed to the fc_attach table name; it is empty on every path, so the table name is
		// unqualified.
		String app_user = "";
		//判断下是否是module区域
		if(app_id.equalsIgnoreCase("module")){
			// 业务子系统用户名
		 	app_user ="";
		}
		String description = "";
		String fileName = "";
		String myFileName = "";
		String extFileName = "";
		String attachid = "";
		// Never reassigned, so this column is always stored as "".
		String cc_form_instanceid = ""; 
		FileInputStream fis = null;
		OutputStream outStream = null;
		ResultSet rs = null;
		Statement stmt = null;
		Connection conn = null;
		DiskFileUpload fu = new DiskFileUpload();
		// negative value: no limit on the request size
		fu.setSizeMax(MAXSIZE);
		// maximum size that will be stored in memory
		fu.setSizeThreshold(CACHESIZE);
		fu.setRepositoryPath(tempPath);
		try {
			// 保存路径须在path目录之内
			if (!new File(tempPath).getCanonicalFile().toPath().startsWith(new File(path).getCanonicalFile().toPath()))
				throw new IOException("保存路径超出上传目录: " + setPath);
			List fileItems = fu.parseRequest(request);
			Iterator i = fileItems.iterator();
			while (i.hasNext()) {
				FileItem fi = (FileItem) i.next();
				if (fi.isFormField()) {
					String name = fi.getFieldName();
					String value = fi.getString();
					if (name.equals("txtBz")) {//获取页面参数字段名称为“txtBz”的文件描述
						// 解决文件一些字符乱码
						description = new String(value.getBytes("ISO8859_1"), "GBK");
					}
				} else {
					fileName = fi.getName();
					// Integer division, so a 1.5 MB file prints 1.
					System.out.print("size:" + (fi.getSize() / (1024 * 1024)));
					logger.info("MB");
					logger.info("filename:" + fileName);
					long fileSize = fi.getSize();
					if (fileSize > ALLOWSIZE) {
						logger.info("文件大小超标！");
						// Replacing sRet turns arr into the string 'undefined'; the oversize part
						// is neither written to disk nor stored in the database.
						sRet = "<script> var arr = 'undefined';alert('最大只能上传文件大小为32M的文件！');";
						continue;
					}
					int startPos = fileName.lastIndexOf("\\");
					int ipos = fileName.lastIndexOf(".");
					if (startPos > 0 && ipos > startPos)
						myFileName = fileName.substring(startPos, ipos);
					// "C:\\docs\\Report.PDF" gives ".pdf"; a name with no dot leaves extFileName
					// unchanged.
					if (ipos > 0)
						extFileName = fileName.substring(ipos, fileName.length())
								.toLowerCase();
					// 服务器页面类型的文件不保存到Web目录下
					if (extFileName.matches("\\.(jsp|jspf|jspx|xsp)")) {
						sRet = "<script> var arr = 'undefined';alert('不能上传该类型的文件！');";
						continue;
					}
					GUID guid = null;
					String fileGuid;
					guid = new GUID();
					fileGuid = guid.toString();
					// The disk name is a fresh GUID plus the extension; the client's name is
					// stored only in the filename column.
					fi.write(new File(tempPath + fileGuid+ extFileName));
					fi.delete();

					sRet += "arr[2]='" + StringEscapeUtils.escapeJavaScript(setPath + fileGuid + extFileName) + "';";

					// 数据库处理了。
					//		 首先生产业务编号
					RunForm runForm = new RunForm();
					// This number becomes the row key that the later FOR UPDATE select uses, and
					// it is returned to the page as arr[3].
					attachid = runForm.getRecnum1("UPF");
					sRet += "arr[3]='" + attachid + "';";
					
					//	 以字节流的方式获取文件内容
					fis = new FileInputStream(tempPath + fileGuid
							+ extFileName);
					// available() serves as the length of the file just written; an empty file
					// gives a zero-length array.
					int size = fis.available();
					byte[] b = new byte[0];
					if(size>0){
						b = new byte[size];
					}
					//读取文件的到字节数据
					fis.read(b);
					fis.close();
					fis =null;
					File myFilePath = new File(tempPath + fileGuid
							+ extFileName);
					
					System.out.println("AppIdThreadLocal.get()===" + AppIdThreadLocal.get());
					System.out.println("EgpManager.getAppDBName()===" + EgpManager.getAppDBName());
					conn  = DBUtil.getConection(EgpManager.getAppDBName());
                    // With auto-commit off, the insert and the BLOB write commit together.
                    conn.setAutoCommit(false);
					stmt = conn.createStatement();
					//定义插入语句
					String insert_sql ="insert into "+app_user+"fc_attach (djbh,extend,filename,attachid,bz,djsn,filepos,cc_form_instanceid,attachcontent) values"
						+"(?,?,?,?,?,?,?,?,empty_blob())";
					logger.info("insert_sql:" + insert_sql);
					PreparedStatement pstmt = conn.prepareStatement(insert_sql);
					try {
						pstmt.setString(1, djbh);
						pstmt.setString(2, extFileName);
						pstmt.setString(3, fileName);
						pstmt.setString(4, attachid);
						pstmt.setString(5, description);
						pstmt.setString(6, djsn);
						pstmt.setString(7, setPath + fileGuid + extFileName);
						pstmt.setString(8, cc_form_instanceid);
						//执行插入
						pstmt.executeUpdate();
					} finally {
						pstmt.close();
					}
					//更新记录的Blob字段内容。先通过执行Insert语句初始化一个空的Blob到记录中，然后再将数据写入到对应记录中
					String select_sql = "select t.attachcontent from "+app_user+"fc_attach t where attachid='" + attachid + "'" + " for update";
					rs = stmt.executeQuery(select_sql);
					BLOB blob = null;
					//获取Blob对象的输出流
					if (rs.next()) 
					{
						blob = (BLOB)rs.getBlob("attachcontent");
						outStream = blob.getBinaryOutputStream();
						outStream.write(b,0,size);//将字节数据写入到Blob对象的流
					}
					// The stream is flushed and closed before commit so the bytes belong to the
					// transaction.
					outStream.flush();//先执行提交输出流的内容到数据库
					outStream.close();
					outStream = null;
					conn.commit();
					stmt.close();
					// The connection is closed after each file; the next part opens a new one.
					conn.close();
				}// end else bin
			}// end while !=null
			// Closing script appended once, after all parts.
			sRet +="parent.returnValue=arr;parent.opener=null;parent.close();</script>";
			logger.debug("return value:"+ sRet);
			out.print(sRet);
		} catch (FileUploadException e) {
			e.printStackTrace();
			out.print(sFail);
		} catch (SQLException ex) {
		    ex.printStackTrace();
		    out.print(sFail);
		} catch (Exception ex) {
		   ex.printStackTrace();
		   out.print(sFail);
		}finally{
			if(fis != null){
				fis.close();
			}
			if(outStream != null){
				outStream.close();
			}
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(stmt != null){
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// A connection still open here has uncommitted work from a failed part, which is
			// rolled back; after success it is already closed and skipped.
			try {
				if(conn != null && !conn.isClosed())
				{
					conn.rollback();
					conn.close();
				}	
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
