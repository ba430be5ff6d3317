/*
 * Handles attachments for a form upload control. It parses a multipart request, stores each file
 * as a BLOB in fc_attach, on disk, or both, and links it to a control instance through a row in
 * fc_attacheref. doExtUpload is the entry point: it deletes link rows (plus the attachment row and
 * disk file for non-reference links), returns an attachment list, or falls through to the upload
 * path. The upload path resolves the control instance through ControlRunManager, then calls the
 * connection-level overload, which inserts both rows and streams the content in one transaction.
 * saveRefAttacheInWF and saveRefAttache add type "1" link rows that point at existing attachment
 * rows, so several form instances share one stored file.
 */
package com.meltano.eform.business;

import com.meltano.eform.bean.form.RunForm;
import com.meltano.eform.report.ext.DBConn;
import com.meltano.epp.util.EgpManager;
import com.meltano.security.AccessControl;
import com.frameworkset.common.poolman.DBUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sql.BLOB;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import java.util.Base64;

public class ExtUploadManager {
	private static final Logger logger =  Logger.getLogger(ExtUploadManager.class.getName());
	/**
	 * Shared by every insert's to_date call and by AttacheMessage.toString; its pattern must stay
	 * in step with the 'YYYY-MM-DD HH24:MI:SS' mask used in the SQL.
	 */
	private SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	//表示文件为引用
	private final static String REF="1";
	//表示文件为非引用
	private final static String NOTREF="2";
	//保存文件选项-"保存至文件系统"
	private final static int _TOFILE=1;
	//保存文件选项-"保存至数据库"
	private final static int _TODATABASE=2;
	//保存文件选项-"两者都保存"
	private final static int _TOALL=0;
	/**
	 * Resolved once when the class loads; every query and connection in this class goes to this
	 * database name.
	 */
	private static String DBNAME=EgpManager.getAppDBName();
	/**
	 * 上传文件到数据库，当保存选项为"保存至文件系统"时将数据写入磁盘文件
	 * @param request
	 * @param response
	 * @return
	 */
	public String extUploadFile(HttpServletRequest request,
			HttpServletResponse response) {
		InputStream filecontent=null;
		String fileName=null;//存于磁盘文件上的文件名
		String ctrl_istance=null;
		String djid=null;
		String djbh=null;
		String note=null;
		String addtime=null;
		String uploadPath=null;
		// Overwritten below by parseInt, so a missing savetofile parameter makes parseInt("")
		// throw NumberFormatException, and the outer catch returns the "出现异常" response.
		int savetofile=_TODATABASE;//保存文件选项
		 String cc_form_instanceid=null;
		 String ctrl_id=null;
		 Connection conn=null;
		 Map<String,String> retMap=null;
		 boolean isWorkflow=false;
		try {
			//获得控件id
			ctrl_id=request.getParameter("uploadid")==null?"":request.getParameter("uploadid");
			djid=request.getParameter("djid")==null?"":request.getParameter("djid");
			djbh=request.getParameter("djbh")==null?"":request.getParameter("djbh");
			// These values are read with getParameter, which for a multipart body normally sees
			// only the query string; note and cc_form_instanceid are taken from the parsed parts
			// instead.
			savetofile=Integer.parseInt(request.getParameter("savetofile")==null?"":request.getParameter("savetofile"));
			uploadPath=request.getParameter("savefiledir")==null?"":request.getParameter("savefiledir");
			// 获取项目的绝对路径
		    String realPath = request.getRealPath("/");
			// savefiledir is appended as given, and file names are later appended straight after
			// it, so it needs a trailing separator: "docs/" gives .../ccapp/upload/docs/name,
			// while "docs" would put a name like "docsname" in the upload root.
			String baseDir=new StringBuilder(String.valueOf(realPath)).append("/ccapp/upload/").toString();
			uploadPath=new StringBuilder(baseDir).append(uploadPath).toString();
			//如果文件存储路径不存在，则创建该路径
			File upPath=new File(uploadPath);
			// Comparison uses canonical paths, so a savefiledir containing ".." that resolves
			// above baseDir is rejected, while an empty savefiledir resolves to baseDir itself and
			// is accepted.
			if(!isWithinDir(new File(baseDir), upPath)){
				throw new IllegalArgumentException("invalid savefiledir");
			}
			if(!upPath.exists()){
				// mkdir creates only the last path level; for a nested savefiledir, the parent
				// directories must already exist.
				upPath.mkdir();
			}
			DiskFileItemFactory factory = new DiskFileItemFactory();
			//设置内存缓冲区，超过后写入临时文件
			factory.setSizeThreshold(4096);
		    factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
		    //设置上传的最大文件尺寸，设为400M
		    ServletFileUpload sf = new ServletFileUpload(factory);
		    // The 400 MB limit applies to the whole request, not to each file.
		    sf.setSizeMax(400 * 1024 * 1024);
		    String charset = request.getCharacterEncoding();
		    // Part headers, and so file names, are decoded as utf-8 only when the request declares
		    // no encoding; otherwise the request's own encoding is used.
		    if(charset == null){
		       sf.setHeaderEncoding("utf-8");
		     }
		    List<FileItem> fileItems = sf.parseRequest(request);
		   	Iterator<FileItem> i = fileItems.iterator();
		   	// The first pass reads only form fields, so note and cc_form_instanceid are known
		   	// before any file is handled, whatever the order of the parts.
		   	while(i.hasNext()){
		   		FileItem fi=i.next();
		   		if(fi.isFormField()){
		   			if("note".equals(fi.getFieldName())){
		   				note=fi.getString()==null?"":fi.getString("utf-8");
		   			}else if("cc_form_instanceid".equals(fi.getFieldName())){
		   				cc_form_instanceid=fi.getString()==null?"":fi.getString("utf-8");
		   			}
		   		}
		   	}
		   	logger.info("===============dbname:"+DBNAME);
		   	//将数据写入数据库
		    DBConn myconn = new DBConn();
		   	// One connection serves every file in the request and is closed in the finally block;
		   	// each file commits in its own transaction inside the overload.
		   	conn=myconn.open(DBNAME);
		   	Iterator<FileItem> i1 = fileItems.iterator();
		    // The second pass handles only file parts, and each one becomes an fc_attach row, an
		    // fc_attacheref row, or a disk file, or all of these, depending on savetofile.
		    while(i1.hasNext()){
		    	FileItem fi=i1.next();
		    	if(fi.isFormField()){
		    		//表单域信息不处理,因为表单域信息已经在上边处理过了
		    	}else{
		    		String realName=fi.getName();
		    		 String fileName1 = realName; 
		             String realFileName =null;           
		             String suffixName = null;//后缀名
		       		// Splits at the last dot: "report.final.pdf" gives base "report.final" and
		       		// suffix "pdf"; "README" has no dot, so the suffix is empty and the disk name
		       		// ends in ".".
		       		int index=fileName1.lastIndexOf(".");
		       		if(index != -1){
		       			realFileName=fileName1.substring(0,index);
		       			suffixName = fileName1.substring(index + 1);
		       		}else{
		       			realFileName=fileName1;
		       			suffixName="";
		       		}
		       		//将文件名做base64编码并加上时间戳，形成磁盘文件名
		       		fileName1 =encodeBase64(realFileName)+"_"+new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())+"."+suffixName;
		       		// The target path is checked only when the file will actually be written to
		       		// disk.
		       		if((savetofile==_TOALL||savetofile==_TOFILE)
		       				&& !isWithinDir(new File(baseDir), new File(new StringBuilder(uploadPath).append(fileName1).toString()))){
		       			throw new IllegalArgumentException("invalid file name");
		       		}
		    		filecontent=fi.getInputStream();
		    		System.out.print("cc_form_instanceid:"+cc_form_instanceid);
		    		// An empty or "undefined" form instance id leaves ctrl_istance empty and keeps
		    		// djbh as it came from the request.
		    		if(cc_form_instanceid == null || "".equals(cc_form_instanceid) || cc_form_instanceid.equalsIgnoreCase("undefined")){
		    			ctrl_istance = "";
		    		}else{
		    			if("clear".equals(cc_form_instanceid)){
		    			// "clear" is replaced by a newly generated form instance id, which is
		    			// echoed back in the response so the client uses it on later calls.
		    			cc_form_instanceid = InstanceIdManager.getFormInstanceId();
		    		}
		    		//根据djid、控件id和cc_form_instanceid查找控件实例id，找不到时先保存运行时控件再重新获取
		    		ctrl_istance=ControlRunManager.getContrlInsid(djid, ctrl_id, cc_form_instanceid);
					// "-1" marks a missing control instance; the runtime control is registered and
					// the lookup repeated, so the second call should find the new row.
					if(ctrl_istance.equals("-1")){
		    			ControlRunManager.saveRunCtrl(djid,"ExtUpload",ctrl_id,cc_form_instanceid);
		    			ctrl_istance=ControlRunManager.getContrlInsid(djid, ctrl_id, cc_form_instanceid);
		    		}
						// In this branch, both fc_attach.djbh and fc_attacheref.djbh receive the
						// control instance id rather than the request's djbh.
						djbh = ctrl_istance;
		    		}
		    		//如果保存文件选项为"保存至数据库",则不记录磁盘路径和文件名
		    		if(savetofile==_TODATABASE){
		    			uploadPath="";
		    			fileName1="";
		    		    retMap=extUploadFile(conn,filecontent,realName,djbh,djid,note,addtime,NOTREF,uploadPath,isWorkflow,ctrl_istance,fileName1,savetofile);
		    		}else{
		    			retMap=extUploadFile(conn,filecontent,realName,djbh,djid,note,addtime,NOTREF,uploadPath,isWorkflow,ctrl_istance,fileName1,savetofile);
		    		}
		    		//如果保存文件选项为 "保存至文件系统" 或者 "两者都保存"，则将文件根据文件名真正写入磁盘
		    		if(savetofile==_TOALL||savetofile==_TOFILE){
		    			fi.write(new File(new StringBuilder(uploadPath).append(fileName1).toString()));
		    		}
		    	}
		    }
		    // retMap holds the result of the last file part only; it is null when the request had
		    // no file part or when the last insert rolled back.
		    if(retMap!=null){
		    	//每一次文件上传完毕后将当前表单实例id返回给前台
			      return new StringBuilder("{success: true,")
			      .append("attachid:'").append(retMap.get("attachid"))
			      .append("',cc_form_instanceid:'").append(cc_form_instanceid==null?"":cc_form_instanceid).append("'")
			      .append("}").toString();
		    }else return new StringBuilder("{ success: false,")
		      .append("msg:'文件存储错误',")
		      .append("cc_form_instanceid:'").append(cc_form_instanceid).append("'")
        	  .append("}").toString();
		} catch (Exception e){
			e.printStackTrace();
			// cc_form_instanceid may still be null here, in which case the response carries the
			// text "null".
			return new StringBuilder("{ success: false,")
      	  .append("msg:'出现异常',")
      	  .append("cc_form_instanceid:'").append(cc_form_instanceid).append("'")
      	  .append("}").toString();
		}finally{
			try{
				 if(conn!=null&&!conn.isClosed()){
					 conn.close();
				 }
			}catch(Exception e){
				e.printStackTrace();
				
			}
		}
	}
	
	
	/**
	 * 文件上传数据库持久
	 * @param conn
	 * @param filecontent
	 * @param realName 文件名
	 * @param djbh 表单实例id
	 * @param djid 表单id
	 * @param note 备注
	 * @param addtime 插入时间
	 * @param type 类型 1：引用文件 2：非引用文件
	 * @return
	 */
	public Map extUploadFile(Connection conn, InputStream filecontent,
			String realName, String djbh, String djid, String note,
			String addtime, String type,String uploadPath,boolean isWorkflow,String ctrl_istance,String fileName,int savetofile) {

		Statement stmt = null;
		ResultSet rs = null;
		OutputStream outStream = null;
		
		// The extension keeps its dot: "a.pdf" gives ".pdf", and a name without a dot gives "".
		int index=realName.lastIndexOf(".");
		String extFileName=(index!=-1)?realName.substring(index):"";
		
		RunForm runform=new RunForm();
		// The attachment id is obtained before the transaction starts and ties the fc_attach row,
		// the link row and the BLOB update together.
		String attachid=runform.getRecnum1("UPF");
		try {
			// With autocommit off, the link row, the attachment row and the BLOB content commit or
			// roll back as one unit.
			conn.setAutoCommit(false);
			stmt=conn.createStatement();
			//用来保存相应的那一部分文件信息
			StringBuffer sb=new StringBuffer();
			//拼sql语句
			sb.append("insert into ").append("fc_attach (").append("djbh,extend,filename,attachid,bz,djsn,filepos,cc_form_instanceid,attachcontent").append(") values").append("('").append(escapeSql(djbh)).append("','")
				.append(escapeSql(extFileName)).append("','")
				.append(escapeSql(realName)).append("','")
				.append(attachid).append("','")
				.append(escapeSql(note)).append("','")
				.append(escapeSql(djid)).append("','").append(escapeSql(uploadPath+fileName)).append("','")
				.append("',empty_blob())");
			String insert_sql=sb.toString();
			
			StringBuffer insertRef=new StringBuffer();
			// refid is a random UUID with its dashes removed (32 hex characters); type goes in as
			// an unquoted literal, so with NOTREF it becomes the number 2.
			insertRef.append("insert into ").append("fc_attacheref").append("(refid,ref_ctrl_insid,note,addtime,ref_attache_id,ref_type,djbh").append(")").append(" values('").append(UUID.randomUUID().toString().replaceAll("-","")).append("','").append(escapeSql(ctrl_istance)).append("','").append(escapeSql(note)).append("',")
							 .append(new StringBuilder("to_date('").append(sf.format(new Date())).append("','YYYY-MM-DD HH24:MI:SS')").append(",'").toString())
							 .append(attachid).append("',").append(type).append(new StringBuilder(",'").append(escapeSql(djbh)).append("'").toString()).append(")");
			logger.info(new StringBuilder("插入附引用件表SQL:").append(insertRef.toString()).toString());
			// The link row is inserted before the attachment row, and both run on the same
			// statement inside the same transaction.
			stmt.executeUpdate(insertRef.toString());
			
			logger.info(new StringBuilder("插入附件表SQL:").append(insert_sql).toString());
			stmt.executeUpdate(insert_sql);
			//选择“保存至数据库”和“两者都保存”时需要更新数据库文件流
			if(savetofile!=_TOFILE){
				//更新二进制流
				String select_sql=new StringBuilder("select t.attachcontent from fc_attach t where attachid='").append(attachid).append("' for update").toString();
				// FOR UPDATE locks the new row and returns a writable BLOB locator for it.
				rs=stmt.executeQuery(select_sql);
				BLOB blob = null;
				if(rs.next()){
					logger.info("aaaaaa");
					blob=(BLOB)rs.getBlob("attachcontent");
					//获取BLOB的输出流
					outStream = blob.setBinaryStream(1L);
					// The buffer matches the BLOB's chunk size, so each read from the upload
					// stream fills at most one chunk.
					byte[] chunk = new byte[blob.getChunkSize()];
					//每次读取的字节数
					int i=-1;
					logger.info("Inserting the Blob");
					while ((i = filecontent.read(chunk)) != -1) {
						//写
						outStream.write(chunk,0,i);
					}
				}
				outStream.flush();
				outStream.close();
				outStream=null;
			}
			conn.commit();
			conn.setAutoCommit(true);
			Map<String,String> map=new HashMap<String,String>();
			map.put("attachid", attachid);
			return map;
		} catch (Exception e){
			try{
				// Any failure rolls back both inserts and returns null, which the request-level
				// method reports as a storage error.
				conn.rollback();
			}catch(SQLException e1){
				e1.printStackTrace();
			}
			e.printStackTrace();
			return null;
		}finally{
			try{
				if(outStream!=null)outStream.close();
				if(rs!=null)rs.close();
				if(stmt!=null)stmt.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * base64编码
	 * @param s
	 * @return
	 */
	private String encodeBase64(String s){
		if(s==null)return null;
		 // getBytes uses the platform default charset; the MIME encoder breaks lines every 76
		 // characters, and those breaks are removed.
		 String es= Base64.getMimeEncoder().encodeToString(s.getBytes());
		 // "/" becomes "@" because "/" would act as a path separator in the disk file name; "+"
		 // and "=" are left as they are.
		 return es.replaceAll("/", "@").replaceAll("\r?\n","");
	}
	private String decodeBase64(String s){
		if(s==null)return null;
	    s = s.replaceAll("@","/");
	    try {
	      // Reverses encodeBase64 by turning "@" back into "/", and returns null for any string
	      // that cannot be decoded.
	      byte[] b=Base64.getMimeDecoder().decode(s);
	      return new String(b);
	    } catch (Exception e) {
	    	return null;
	    }
	}
	//判断目标路径是否位于指定目录之内
	private static boolean isWithinDir(File base, File target) throws IOException {
		// Canonical paths resolve "." and ".." (and symbolic links), so the comparison is on the
		// real location.
		String basePath=base.getCanonicalPath();
		String targetPath=target.getCanonicalPath();
		// The added separator keeps a sibling such as ".../upload2" from matching a base of
		// ".../upload".
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
	//转义SQL字符串常量中的单引号
	private static String escapeSql(String s){
		// "O'Brien" becomes "O''Brien"; null passes through, and appending it to a builder yields
		// the text "null".
		return s==null?null:s.replace("'", "''");
	}
	
	/**
	 * 在文件上传组件，进行 文件移除删除、显示列表、上传文件操作
	 * @param request
	 * @param response
	 * @return
	 */
	public String doExtUpload(HttpServletRequest request,
			HttpServletResponse response){
		DBUtil db=null;
		try{
			//表单实例id
			String djbh=request.getParameter("djbh");
			//引用类型
			String type=request.getParameter("reftype");
			// Delete mode is chosen by any non-blank "deletes" parameter and takes priority over
			// showlist and upload.
			if(!StringUtils.isBlank(request.getParameter("deletes"))){
				 logger.info("===========开始执行删除操作=============");
			     String delstr = request.getParameter("ids"); 
			     if(StringUtils.isBlank(delstr))return null;
			     AccessControl ac = AccessControl.getInstance();
		   	     // The access check runs before any file or row is removed.
		   	     ac.checkAccess(request, response);
		   	     db=new DBUtil();
		   	     // Ids are separated by "^": "a1^b2" gives two refids, and blank entries from
		   	     // doubled separators are skipped.
		   	     String[] s = delstr.split("\\^");
		   	     for(int i=0;i<s.length;i++){
		   	    	String refid = s[i];
		   	    	logger.info("获得一个id为:"+refid);
		   	    	if(StringUtils.isBlank(refid))continue;
		   	    	 String sqlSelectreftype=new StringBuilder("select t.filepos,q.ref_type from fc_attach t,fc_attacheref q where t.attachid=q.ref_attache_id and ")
		   	    	 												.append("q.refid='").append(escapeSql(refid)).append("'").toString();
			   	     // Each executeSelect on the shared DBUtil replaces its result, so the
			   	     // getString(0, ...) calls below read the first row for the current refid.
			   	     db.executeSelect(DBNAME,sqlSelectreftype);
			   	     //获取指定的数据库中的附件存储位置
			   	     File tmpDelfile = new File(db.getString(0, "filepos")); 
			   	     //删除磁盘上的附件文件(引用件与原附件共用该文件，不删除)
			   	     if(tmpDelfile.exists() && !REF.equals(db.getString(0, "ref_type"))){ 
			   	    	tmpDelfile.delete(); 
			   	     } 
			   	     if(!REF.equals(db.getString(0, "ref_type"))){
			   	    	 // This delete finds the attachment through the link row, so it is queued
			   	    	 // before the link delete; the reverse order would leave the subquery with
			   	    	 // no row to match.
			   	    	 String sqlattache= new StringBuilder(" delete from fc_attach f where f.attachid =(select af.ref_attache_id from fc_attacheref af where af.refid='")
			   	    	 												.append(escapeSql(refid)).append("')").toString();
			   	    	 db.addBatch(sqlattache);
			   	    	 logger.info("执行删除操作sql为1:"+sqlattache);
			   	    }
			   	    String sqlattacheref="delete from fc_attacheref where refid='"+escapeSql(refid)+"'";
			   	    logger.info("执行删除操作sql为2:"+sqlattacheref);
			   	    db.addBatch(sqlattacheref);
		   	     } 
		   	     // The disk files are already gone when the batched deletes run together here.
		   	     db.executeBatch(DBNAME);
				return "{success: true}";
			}else if("showlist".equals(request.getParameter("showlist"))){//显示列表
				 logger.info("===========显示列表=============");
				 String uploadid=request.getParameter("uploadid");
				 String cc_form_instanceid=request.getParameter("cc_form_instanceid");
				 logger.info("cc_form_instanceid:"+cc_form_instanceid);
				 // An empty or "undefined" instance id lists by djbh; "clear" means a fresh form
				 // with no attachments yet.
				 if(cc_form_instanceid==null||cc_form_instanceid.equals("undefined")||cc_form_instanceid.equals("")) cc_form_instanceid=null;
				 logger.info(new StringBuilder("显示uploadid为:").append(uploadid).append("的记录集").toString());
				 if(cc_form_instanceid==null)
				   return findAttacheMessageReturnJsonString(djbh,type,false);
				 else if(cc_form_instanceid.equals("clear")){
					  return "{totalCount:"+0+",result:[]}";
				 }
				 else{
				   String djid=request.getParameter("djid")==null?"":request.getParameter("djid");
				   // Any other instance id lists by control instance, and a "-1" result means the
				   // control was never saved, so the list is empty.
				   String ctrl_istance=ControlRunManager.getContrlInsid(djid, uploadid, cc_form_instanceid);
				   if(ctrl_istance.equals("-1")){
					    return "{totalCount:"+0+",result:[]}";
					   }
					return findAttacheMessageReturnJsonString(ctrl_istance,type,true);
				 }
			}else{
				logger.info("===========文件上传数据库持久=============");
				return extUploadFile(request,response);
			}
		}catch(Exception e){
			e.printStackTrace();
			db.rollbackTransaction();
			return new StringBuilder("{ success: false,")
      	  	.append("msg:'delete error ").append(e.getMessage())
      	  	.append("'}").toString();
		}
	}
	
	/**
	 * 
	 * @param id
	 * @param type
	 * @param inWorkflow 
	 * @return
	 */
	public String findAttacheMessageReturnJsonString(String id,String type,boolean inWorkflow){
		try{
			List<AttacheMessage> list=findAttacheMessage(id,type,inWorkflow);
			// A null list, returned by findAttacheMessage on failure, is reported as totalCount 0
			// with an empty result.
			int count=(list==null?0:list.size());
			StringBuffer sb=new StringBuffer();
			// Output looks like {totalCount:2,result:[{...},{...}]}, with items separated by
			// commas and no comma after the last.
			sb.append("{").append("totalCount:").append(count)
			.append(",").append("result:[");
			for(int i=0;i<count;i++){
				sb.append(list.get(i).toString());
				if(i!=count-1)sb.append(",");
			}
			sb.append("]}");
			logger.info(sb.toString());
			return sb.toString();
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 查询附件表中的记录
	 * @param id 当在流程中时传入控件实例id，否则传入表单实例id
	 * @param type 类型 1：引用文件， 2:非引用文件
	 * @param inWorkflow true:在流程中，false：否
	 * @return
	 */
	public List<AttacheMessage> findAttacheMessage(String id,String type,boolean inWorkflow){
		String strsql=null;
		// In workflow mode, rows are matched by control instance through ref_ctrl_insid; otherwise
		// they are matched by djbh.
		if(inWorkflow){
			strsql=new StringBuilder("select b.filename as filename,c.addtime as addtime,c.note as note,c.refid as refid,")
										.append("c.ref_type as filetype,")
										.append("c.REF_ATTACHE_ID attachid from fc_attach b,fc_attacheref c  where b.attachid=c.ref_attache_id and c.ref_ctrl_insid='")
										.append(escapeSql(id)).append("'").toString();
		}else{
			strsql=new StringBuilder("select a.filename as filename,t.addtime as addtime,")
											  .append("t.note as note,t.refid as refid,")
											  .append("t.ref_type as filetype,")
											  .append("t.REF_ATTACHE_ID attachid from fc_attach a,fc_attacheref t where a.attachid=t.ref_attache_id and t.djbh ='")
											  .append(escapeSql(id)).append("'").toString();
		}
		//如果type==null，则表示不再添加where条件，对表中的任何类型文件都查。
		if(type!=null){
		// The alias must match the query above: c in workflow mode, t otherwise.
		strsql=new StringBuilder(strsql).append(inWorkflow?" and c.ref_type='":" and t.ref_type='").append(escapeSql(type)).append("'").toString();
		}
		try {
			List<AttacheMessage> list=new ArrayList<AttacheMessage>();
			DBUtil dbUtil=new DBUtil();
			dbUtil.executeSelect(DBNAME,strsql);
			if(dbUtil!=null){
				for(int i=0;i<dbUtil.size();i++){
					AttacheMessage am=new AttacheMessage();
					am.setRefid(dbUtil.getString(i, "refid"));
					am.setAddTime(dbUtil.getDate(i, "addTime"));
					// Only "2" reads as "非引用"; "1" and any other value read as "引用".
					am.setFiletype(dbUtil.getString(i, "filetype").equals(NOTREF)?"非引用":"引用");
					am.setNote(dbUtil.getString(i, "note"));
					am.setFilename(dbUtil.getString(i, "filename"));
					am.setRef_attache_id(dbUtil.getString(i, "attachid"));
					list.add(am);
				}
				return list;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * An inner, non-static class, so toString can use the outer instance's sf formatter;
	 * findAttacheMessage leaves ref_ctrl_insid, ref_type and djbh unset.
	 */
	class AttacheMessage{
		private String refid;//也就是附表实例id
		private Date addTime;
		private String filename;
		private String filetype;
		private String note;
		private String ref_ctrl_insid;
		private String ref_attache_id;
		private String ref_type;
		private String djbh;
		
		public Date getAddTime() {
			return addTime;
		}
		public void setAddTime(Date addTime) {
			this.addTime = addTime;
		}
		public String getFilename() {
			return filename;
		}
		public void setFilename(String filename) {
			this.filename = filename;
		}
		public String getFiletype() {
			return filetype;
		}
		public void setFiletype(String filetype) {
			this.filetype = filetype;
		}
		public String getNote() {
			return note;
		}
		public void setNote(String note) {
			this.note = note;
		}
		public String getRefid() {
			return refid;
		}
		public void setRefid(String refid) {
			this.refid = refid;
		}
		@Override
		public String toString(){
			// The filename is URL-encoded and each "+" turned into "%20", so spaces decode
			// correctly on the client; filetype and note are encoded without that replacement.
			String date=(addTime==null?"":sf.format(addTime));
			String type=this.filetype;
			String enc="utf-8";
			StringBuffer sb=new StringBuffer();
			try{
				sb.append("{")
				.append("refid:'").append(refid)
				.append("',")
				.append("addTime:'").append(date)
				.append("',")
				.append("filename:'").append(URLEncoder.encode(filename.trim(),enc).replaceAll("\\+", "%20"))
				.append("',")
				.append("filetype:'").append(URLEncoder.encode(type,enc))
				.append("',")
				.append("note:'").append(URLEncoder.encode(note,enc))
				.append("',")
				.append("attachid:'").append(ref_attache_id)
				.append("'")
				.append("}");
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
			return sb.toString();
		}
		public String getRef_ctrl_insid() {
			return ref_ctrl_insid;
		}
		public void setRef_ctrl_insid(String ref_ctrl_insid) {
			this.ref_ctrl_insid = ref_ctrl_insid;
		}
		public String getRef_attache_id() {
			return ref_attache_id;
		}
		public void setRef_attache_id(String ref_attache_id) {
			this.ref_attache_id = ref_attache_id;
		}
		public String getRef_type() {
			return ref_type;
		}
		public void setRef_type(String ref_type) {
			this.ref_type = ref_type;
		}


		public String getDjbh() {
			return djbh;
		}


		public void setDjbh(String djbh) {
			this.djbh = djbh;
		}

	}
	
	
	
/**
 * 将指定表单控件下的附件以引用件的形式关联到引用表单的控件实例上
 * @param ref_djid 子表引用的表单id
 * @param ref_cc_form_insid 子表引用的表单实例id
 * @param ref_ctrl_id 子表引用的控件id
 * @param djid 表单id
 * @param cc_form_insid 表单实例id
 * @param ctrl_id 控件id
 * @return
 */
public boolean saveRefAttacheInWF(String ref_djid,String ref_cc_form_insid,String ref_ctrl_id,String djid,String cc_form_insid,String ctrl_id){
	Connection conn=null;
	try {
		// The target control instance is resolved first, and registered and looked up again if it
		// comes back as "-1".
		String ref_ctrl_insid=ControlRunManager.getContrlInsid(ref_djid, ref_ctrl_id, ref_cc_form_insid);
		//引用表单的控件实例不存在时，先保存运行时控件再重新获取
		if(ref_ctrl_insid.equals("-1")){
			ControlRunManager.saveRunCtrl(ref_djid,"ExtUpload",ref_ctrl_id,ref_cc_form_insid);
			ref_ctrl_insid=ControlRunManager.getContrlInsid(ref_djid, ref_ctrl_id, ref_cc_form_insid);
		}
		
		DBUtil db=new DBUtil();
		// Selects the source control's link rows through tb_ctrl_upload_run; djid is placed
		// without quotes, so it is compared as a number.
		String selectSql=new StringBuilder("select r.note,r.ref_attache_id from tb_ctrl_upload_run t,fc_attacheref r where r.ref_ctrl_insid=t.ctrl_insid and t.djid =")
										.append(djid).append(" and t.ctrlid='").append(ctrl_id).append("' and t.cc_form_instanceid='")
										.append(cc_form_insid).append("'").toString();

		db.executeSelect(DBNAME,selectSql);
		
		//获得连接
		conn=DBUtil.getConection(DBNAME); 
		conn.setAutoCommit(false);
		for(int i=0;i<db.size();i++){
			//生成新的唯一id
			String uuidstr=UUID.randomUUID().toString().replaceAll("-", "");
			
			//记录附件备注信息
			String note=db.getString(i, "note");
			// A note read back as the text "null" is stored as an empty string.
			note=note.equals("null")?"":note;
			
			// Each copy is a new type '1' link row with an empty djbh that points at the same
			// attachment row, so no fc_attach row or file is duplicated.
			String insertSql=new StringBuilder("insert into fc_attacheref (refid,ref_ctrl_insid,note,addtime,ref_attache_id,ref_type,djbh) values('")
						.append(uuidstr).append("','")
						.append(ref_ctrl_insid).append("','")
						.append(escapeSql(note)).append("',")
						.append("to_date('").append(sf.format(new Date()))
						.append("','YYYY-MM-DD HH24:MI:SS')").append(",'")
						.append(db.getString(i, "ref_attache_id")).append("','")
						.append("1").append("','")
						.append("')")
						.toString(); 
			PreparedStatement prep=conn.prepareStatement(insertSql);
			prep.execute();
		}
		// All inserted links become visible together; any exception rolls back the whole set and
		// the method returns false.
		conn.commit();
		return true;
	} catch (Exception e) {
		try {
			conn.rollback();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		e.printStackTrace();
	} finally{
		if(conn!=null)
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
	}
	return false;
}


/**
 * 将djbh下的附件(引用件)信息复制到refFromDjbh下，已存在的附件不重复复制
 * @param djbh 源表单实例id
 * @param refFromDjbh 目标表单实例id
 * @return
 */
public boolean saveRefAttache(String djbh,String refFromDjbh){
	Connection conn=null;
	try {
		String appname="";
		// appname is empty, so the table name is used without a prefix.
		String selectSql=new StringBuilder("select * from ")
								.append(appname)
								.append("fc_attacheref where djbh = '")
								.append(djbh)
								.append("'").toString();
		DBUtil db=new DBUtil();
		db.executeSelect(DBNAME,selectSql);
		
		//获得连接
		conn=DBUtil.getConection(DBNAME); 
		conn.setAutoCommit(false);
		for(int i=0;i<db.size();i++){
			//生成新的唯一id
			String uuidstr=UUID.randomUUID().toString().replaceAll("-", "");
			String ref_ctrl_insid=db.getString(i, "ref_ctrl_insid");
			// Missing control instance ids and notes, read back as "null", are stored as empty
			// strings.
			ref_ctrl_insid=ref_ctrl_insid.equals("null")?"":ref_ctrl_insid;
			
			//记录附件备注信息
			String note=db.getString(i, "note");
			note=note.equals("null")?"":note;
			//判断附件是否已存在
			String ref_attache_id=db.getString(i, "ref_attache_id");
			String selectSql1=new StringBuilder("select * from fc_attacheref where djbh = '")
					.append(refFromDjbh)
					.append("' and ref_attache_id='")
					.append(ref_attache_id).append("'")
					.toString();
			DBUtil db1=new DBUtil();
			db1.executeSelect(DBNAME,selectSql1);
			// Each source attachment is checked against refFromDjbh, so running this again does
			// not add a second link to an attachment already linked there.
			if(db1.size()==0){
				// New rows are type '1' reference links owned by refFromDjbh, keeping the source
				// row's control instance id.
				String insertSql=new StringBuilder("insert into ")
							.append(appname)
							.append("fc_attacheref (refid,ref_ctrl_insid,note,addtime,ref_attache_id,ref_type,djbh) values('")
							.append(uuidstr).append("','")
							.append(ref_ctrl_insid).append("','")
							.append(escapeSql(note)).append("',")
							.append("to_date('").append(sf.format(new Date()))
							.append("','YYYY-MM-DD HH24:MI:SS')").append(",'")
							.append(db.getString(i, "ref_attache_id")).append("','")
							.append("1").append("','")
							.append(refFromDjbh).append("')")
							.toString(); 
				PreparedStatement prep=conn.prepareStatement(insertSql);
				prep.execute();
			}
		}
		conn.commit();
		return true;
	} catch (Exception e) {
		e.printStackTrace();
		try {
			conn.rollback();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	} finally{
		if(conn!=null)
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
	}
	return false;
}

	public static void main(String[] args)throws Exception{
		String s="asddfsdf^asdasd^fdfff";
		// split takes a regular expression, so "^" must be escaped as "\\^", as the delete branch
		// of doExtUpload does; this logs "asddfsdf".
		logger.info(s.split("\\^")[0]);
	}

}
