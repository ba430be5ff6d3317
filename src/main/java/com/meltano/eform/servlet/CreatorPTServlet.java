/*
 * Runs many separate operations from one service method, chosen by the key request parameter. They
 * cover signature images, attachment upload, download and reference records, and data source
 * names. They also cover script files, stored Java code and calling it, and document template
 * listing, granting, export and import. Each branch creates its helpers for that request only and
 * writes a text, JSON, script or file response, so nothing is kept between requests.
 * getTempImageName supplies default image names, and toUtf8String percent-encodes characters above
 * 255 for headers and listings.
 */
package com.meltano.eform.servlet;

import com.meltano.eform.bean.EformDataBean;
import com.meltano.eform.business.JsManager;
import com.meltano.eform.ewtm.CreatPDFImage;
import com.meltano.eform.javaBusiness.EformOutput;
import com.meltano.eform.javaBusiness.JavaBusinessCtrl;
import com.meltano.eform.javaBusiness.RunTime;
import com.meltano.eform.upload.bean.FcAttachBean;
import com.meltano.eform.upload.servlet.FileUploadServlet;
import com.meltano.epp.datasourcemanage.DatasourceManage;
import com.meltano.epp.datasourcemanage.Poolman;
import com.meltano.epp.util.EgpManager;
import com.meltano.iWebOffice2006.TemplateBusiness;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;


public class CreatorPTServlet extends HttpServlet {

	private static final Logger logger = Logger
			.getLogger(CreatorPTServlet.class.getName());
	
	public void service(HttpServletRequest req, HttpServletResponse res)
	  throws IOException, ServletException {
		// GBK is set before any branch calls getWriter, because the writer's encoding is fixed
		// when it is first obtained.
		res.setHeader("Charset", "GBK");
		res.setCharacterEncoding("GBK");
		String strKey = req.getParameter("key");
		
		// The image folder is resolved from the classpath root two levels up into ccapp/EWImage;
		// the next line turns URL-escaped spaces in that path back into spaces.
		String tempPath = this.getClass().getClassLoader().getResource("").getPath() + "../../ccapp"+
			File.separator+"EWImage"+File.separator ;
		tempPath = tempPath.replaceAll("%20", " ");
		// A key parameter is required; its value selects one branch, and an unknown key writes an
		// empty body.
		if (strKey.equals("creatEWImage")) {
			PrintWriter out = res.getWriter();
			try {
				String imageName = req.getParameter("imageName");//签名图片名称
				// Without imageName a timestamped random name is generated, and whichever name is
				// used is printed back to the caller.
				imageName = imageName==null?getTempImageName():imageName;
				// The ruleStr characters are taken back as ISO-8859-1 bytes and decoded as GBK,
				// which restores GBK text that the container read as Latin-1.
				String ruleStr = new String(req.getParameter("ruleStr").getBytes("ISO_8859_1"),"GBK");//签名规则
				CreatPDFImage.creatPDFImage(imageName,tempPath, ruleStr, 3);//签名 方法
				out.print(imageName);
			}catch (Exception e) {
				// An empty body tells the caller that no image was created.
				out.print("");
				e.printStackTrace();
			}
		}else if (strKey.equals("deleteEWImage")) {
			res.getWriter();
			String fileName = req.getParameter("fileName");
			// 只保留文件名，防止删除目录外的文件
			if (fileName != null) {
				fileName = new File(fileName).getName();
			}
			File file = new File(tempPath+fileName);
			file.delete();
			
		}else if(strKey.equals("ExtUpload")){
			FileUploadServlet fileUploadServlet = new FileUploadServlet(req,res);
			String rtnMsg = "{success: true}";
			// A non-blank deletes parameter takes priority over showlist=showlist, and upload is
			// the default; each path replaces the initial rtnMsg.
			if(!StringUtils.isBlank(req.getParameter("deletes"))){
				rtnMsg = fileUploadServlet.doDeleteFile();
			}
			else if("showlist".equals(req.getParameter("showlist"))){
				rtnMsg = fileUploadServlet.findAttacheMessageReturnJsonString();
			}else{
				rtnMsg = fileUploadServlet.doUploadFile();
			}
			PrintWriter out = res.getWriter();
			out.print(rtnMsg);
		}else if(strKey.equals("insertAttachRef")){
			boolean success = true;
			try {
				FileUploadServlet fileUploadServlet = new FileUploadServlet(req,res);
				fileUploadServlet.insertAttachRef();
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}
			PrintWriter out = res.getWriter();
			// Prints true or false; exceptions only go to stderr and are not rethrown.
			out.print(success);
		}else if(strKey.equals("insertAttachRefInWF")){
			boolean success = true;
			try {
				FileUploadServlet fileUploadServlet = new FileUploadServlet(req,res);
				fileUploadServlet.insertAttachRefInWorkflow();
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}
			PrintWriter out = res.getWriter();
			out.print(success);
		}else if(strKey.equals("Extdownload")){
			// The content type is set before the output stream is taken, and the finally block
			// closes the stream even when the lookup fails.
			res.setContentType("application/x-download");
			OutputStream os = res.getOutputStream();
			InputStream is = null;
			try {
				FileUploadServlet fileUploadServlet = new FileUploadServlet(req,res);
				// doDownloadFile returns a map holding fileInfo as an FcAttachBean and fileContent
				// as an InputStream.
				Map rtnMap = fileUploadServlet.doDownloadFile();
				FcAttachBean fileInfo = (FcAttachBean)rtnMap.get("fileInfo");
				is = (InputStream)rtnMap.get("fileContent");
				
				String fileName = fileInfo.getFilename();
				// The 32-byte test uses the platform charset. Example: a 12-character Chinese name
				// is 36 bytes in UTF-8, so it takes the GB2312 path, but only 24 bytes in GBK, so
				// it is percent-encoded instead.
				if(fileName.getBytes().length > 32){
					res.setHeader("Content-Disposition", "attachment;filename=\""+new String(fileName.getBytes("gb2312"), "ISO8859-1")+"\"");
				}else{
					res.setHeader("Content-Disposition", "attachment;filename=\""+toUtf8String(fileName)+"\"");
				}
				byte[] b = new byte[1024];
		        int i = 0;
		        
		        // Copies in 1 KB chunks and stops when read returns 0 or -1.
		        while ((i = is.read(b)) > 0) {
		            os.write(b, 0, i);
		        }
		        os.flush();
			
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				if(is != null)is.close();if(os != null)os.close();
			}
		}else if(strKey.equals("getDbNames")){
			PrintWriter out = res.getWriter();
			DatasourceManage dm = new DatasourceManage();
			List<Poolman> ls = dm.getDatasources();
			StringBuffer outstr = new StringBuffer();
			Poolman poolman;
			// Every name is followed by ||, so pools A and B produce A||B|| with a trailing
			// separator.
			for(Iterator it = ls.iterator(); it.hasNext();)
	        {
				poolman = (Poolman)it.next();
				outstr.append(poolman.getDbname() + "||");
	        }
			out.print(outstr.toString());
		}else if(strKey.equals("JsAddFile")){
			PrintWriter out = res.getWriter();
			JsManager jm = new JsManager();
			out.print(jm.addFile(req));
		}else if(strKey.equals("JsAddFolder")){
			PrintWriter out = res.getWriter();
			JsManager jm = new JsManager();
			out.print(jm.jsMkDir(req));
		}else if(strKey.equals("JsDel")){
			PrintWriter out = res.getWriter();
			JsManager jm = new JsManager();
			out.print(jm.jsDelete(req));
		}else if(strKey.equals("getJavaList")){
			res.setContentType("application/x-json");
			PrintWriter out = res.getWriter();
			JavaBusinessCtrl jbc = new JavaBusinessCtrl();
			out.print(jbc.getJavaList(req));
		}else if(strKey.equals("getJavaCode")){
			PrintWriter out = res.getWriter();
			JavaBusinessCtrl jbc = new JavaBusinessCtrl();
			String codeid = req.getParameter("codeid");
			out.print(jbc.getJavaCode(codeid));
		}else if(strKey.equals("insertJavaCode")){
			PrintWriter out = res.getWriter();
			JavaBusinessCtrl jbc = new JavaBusinessCtrl();
			out.print(jbc.insertJavaCode(req));
		}else if(strKey.equals("delJavaCode")){
			PrintWriter out = res.getWriter();
			JavaBusinessCtrl jbc = new JavaBusinessCtrl();
			out.print(jbc.deleteJavaCode(req));
		}else if(strKey.equals("RunJava")){
			logger.info("RunJava:Start");
			String className=req.getParameter("className");
			String funcName=req.getParameter("funcName");
			// args stays null when the parameter is missing or empty; otherwise it is split on the
			// literal ||, e.g. "x||y" gives {x, y}.
			String[] args=null;
			if(req.getParameter("args")!=null &&
					!"".equals(req.getParameter("args"))){
			 args= req.getParameter("args").split("\\|\\|");
			}
			try {
				// The parameters from EformOutput.getParam are stored through EformOutput.tl
				// before the call; a failure here is only logged, and the call still runs.
				EformOutput.tl.set(EformOutput.getParam(req));
			} catch (Exception e) {
				e.printStackTrace();
			}
			logger.info("RunJava:args=" + args);
			// The result is cast to EformDataBean, so any other return type throws here, and
			// EformOutput.print writes it to the response.
			EformDataBean outdata =(EformDataBean)RunTime.runFunc(className, funcName, args);
			EformOutput.print(res, outdata);
		}else if(strKey.equals("RunFunc")){
			logger.info("RunFunc:Start");
			PrintWriter out = res.getWriter();
			String className=req.getParameter("className");	
			String funcName=req.getParameter("funcName");
			String[] args=null;
			if(req.getParameter("args")!=null &&
					!"".equals(req.getParameter("args"))){
			 args= req.getParameter("args").split("\\|\\|");
			}
			logger.info("RunJava:args=" + args);
			String outstr="";
			try {
				// Unlike RunJava, exceptions are caught and the empty string is printed; a null
				// result prints the text null.
				outstr=(String)RunTime.runFunc(className, funcName, args);
			} catch (Exception e) {
				e.printStackTrace();
			}			
			out.print(outstr);
		}else if(strKey.equals("GetAppDs")){
			PrintWriter out = res.getWriter();
			out.print(EgpManager.getAppDBName());
		}else if(strKey.equals("GetPtDs")){
			PrintWriter out = res.getWriter();
			out.print(EgpManager.getEgpDBName());
		}else if(strKey.equals("getDocTmpList")){
			TemplateBusiness tb = new TemplateBusiness();
			PrintWriter out = res.getWriter();
			String orgid = req.getParameter("orgid");
			String userId = req.getParameter("userId");
			String isAdmin = req.getParameter("isAdmin");
			out.print(toUtf8String(tb.getDocTmpListByOrgId(orgid, userId, isAdmin)));
		}else if(strKey.equals("getUnsignTmpList")){
			TemplateBusiness tb = new TemplateBusiness();
			PrintWriter out = res.getWriter();
			out.print(toUtf8String(tb.getUnsignTmpList()));
		}else if(strKey.equals("saveTmpGrant")){
			TemplateBusiness tb = new TemplateBusiness();
			// The four ||-separated lists are matched by index over the length of recordid, so
			// each of the other lists needs at least that many entries.
			String[] mRecordID = req.getParameter("recordid").split("\\|\\|");
			String curOrgID = req.getParameter("orgid");
			String[] ids_str = req.getParameter("ids_str").split("\\|\\|");
			String[] names_str = req.getParameter("names_str").split("\\|\\|");
			String[] grantType = req.getParameter("grantType").split("\\|\\|");
			for(int i=0;i<mRecordID.length;i++){
				tb.saveDocTmpGrant(mRecordID[i], curOrgID, ids_str[i], names_str[i], grantType[i]);
			}
			PrintWriter out = res.getWriter();
			out.print(true);
		}else if(strKey.equals("saveTmpOrg")){
			TemplateBusiness tb = new TemplateBusiness();
			// Record ids here are comma-separated, unlike the || lists above.
			String[] records = req.getParameter("recordid").split(",");
			String orgid = req.getParameter("orgid");
			PrintWriter out = res.getWriter();
			if(tb.saveTmpOrg(orgid, records)){
				out.print(true);
			}else{
				out.print(false);
			}
		}else if(strKey.equals("exportDocTmp")){
			PrintWriter out = null;
			OutputStream output = null;
			InputStream in = null;
			try{
				TemplateBusiness tb = new TemplateBusiness();
				String records = req.getParameter("records");
				File zip = tb.expDocTmp(records);
				res.setContentType("application/x-download");
				Date date = new Date();
	    		// The trailing S adds milliseconds, so exports within the same second get
	    		// different names.
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssS");
	    		String filename = "文档模板导出文件"+sdf.format(date)+".zip";
	    		// The eight-character prefix is 16 bytes in GBK and 24 in UTF-8, and the timestamp
	    		// plus .zip adds at least 19 more, so this name always takes the GB2312 path.
	    		if(filename.getBytes().length > 32){
					res.setHeader("Content-Disposition", "attachment;filename=\""+new String(filename.getBytes("gb2312"), "ISO8859-1")+"\"");
				}else{
					res.setHeader("Content-Disposition", "attachment;filename=\""+toUtf8String(filename)+"\"");
				}
				output = res.getOutputStream();
				in = new FileInputStream(zip);
				byte[] b = new byte[1024];
		        int i = 0;
		        
		        // This loop stops only at -1, and the temporary zip is deleted after its stream is
		        // closed.
		        while ((i = in.read(b)) != -1) {
		            output.write(b, 0, i);
		        }
		        output.flush();
		        in.close();
		        zip.delete();
			}catch(Exception e){
				e.printStackTrace();
				// reset clears headers and buffered data so the error script can be written
				// through getWriter; it throws if the response is already committed.
				res.reset();
				out = res.getWriter();
				out.print("<script>alert(decodeURI('"+URLEncoder.encode("导出失败:"+e.getMessage(),"utf-8")+"'));window.close();</script>");
			}finally{
				if(output != null)output.close();
				if(in != null)in.close();
			}
		}else if(strKey.equals("importDocTmp")){
			PrintWriter out = res.getWriter();
			try{
				DiskFileItemFactory factory = new DiskFileItemFactory();
				// Parts larger than 4096 bytes are buffered in the JVM temp directory, and the
				// whole request is capped at 400 MB, that is 419430400 bytes.
				factory.setSizeThreshold(4096);
				factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
				ServletFileUpload sf = new ServletFileUpload(factory);     
				sf.setSizeMax(400*1024*1024);
				List<FileItem> fileItems = sf.parseRequest(req);
				Iterator<FileItem> i = fileItems.iterator();
				while(i.hasNext()){
					FileItem fi = i.next();
					// Only file parts are imported, each through a new TemplateBusiness.
					if(fi.isFormField())
						continue;
					TemplateBusiness tb = new TemplateBusiness();
					tb.importDocTmp(fi.getInputStream());
				}
				// Success is reported only after every part, so a failure in a later part reports
				// failure even after earlier files were imported.
				out.print("<script>alert(decodeURI('"+URLEncoder.encode("导入成功!","utf-8")+"'));window.close();</script>");
			}catch(Exception e){
				System.out.println("错误信息"+e.getMessage());
				out.print("<script>alert(decodeURI('"+URLEncoder.encode("导入失败，"+e.getMessage()+"!","utf-8")+"'));window.close();</script>");
			}
		}
	}
	
	private String getTempImageName(){
		Date now = new Date(); 
		  
	    SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");   
	    // Names look like yyyyMMddHHmmss-N.bmp with N from 0 to 999, so two names made in the same
	    // second differ only by N.
	    return sf.format(now)+"-"+new Random().nextInt(1000)+".bmp";		 
	}
	
	/**
	 * Characters 0 to 255 are appended unchanged; any other character is converted to its UTF-8
	 * bytes, each written as % plus upper-case hex. Example: 中 becomes %E4%B8%AD.
	 */
	public static String toUtf8String(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 0 && c <= 255) {
				sb.append(c);
			} else {
				byte[] b;
				try {
					b = Character.toString(c).getBytes("utf-8");
				} catch (Exception ex) {
					b = new byte[0];
				}
				for (int j = 0; j < b.length; j++) {
					// Java bytes are signed, so negatives get 256 added; e.g. -28 becomes 228 and
					// prints as E4.
					int k = b[j];
					if (k < 0)
						k += 256;
					sb.append("%" + Integer. toHexString(k).toUpperCase());
				}
			}
		}
		return sb.toString();
	}
}
