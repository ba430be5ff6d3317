/*
 * Handles one attachment request over a plain request/response pair. The constructor runs the
 * access check, copies request parameters into an UploadInfoBean and gives that bean to a
 * FileManagerAdapter. Each public method then carries out one action through the adapter: listing,
 * uploading, downloading, deleting or adding references. The methods change fields on the same
 * bean, such as djbh and the workflow flag, before calling the adapter. Listing, upload and delete
 * return hand-built JSON-like text, while download and the reference methods return or throw
 * whatever the adapter gives.
 */
package com.meltano.eform.upload.servlet;

import com.meltano.eform.business.ControlRunManager;
import com.meltano.eform.business.InstanceIdManager;
import com.meltano.eform.upload.bean.UploadInfoBean;
import com.meltano.eform.upload.business.FileManagerAdapter;
import com.meltano.security.AccessControl;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/** 
* 类说明：  文件上传
*/ 
public class FileUploadServlet  {
	private static final Logger logger = Logger.getLogger(FileUploadServlet.class);
	/**
	 * Kept so the action methods can read further parameters after construction.
	 */
	private HttpServletRequest req;
	private HttpServletResponse res;
	/** 上传参数实体对象 */
	private UploadInfoBean uploadInfoBean;
	/**
	 * Given the bean in the constructor; the action methods update that bean's fields before each
	 * adapter call.
	 */
	private FileManagerAdapter fileManagerAdapter;

	public FileUploadServlet(HttpServletRequest req, HttpServletResponse res) {
		this.req = req;
		this.res = res;
		AccessControl accesscontrol = AccessControl.getInstance();
		// The access check runs before any parameter is read or the adapter is created.
		accesscontrol.checkAccess(req, res);
		
		uploadInfoBean = new UploadInfoBean();
		// A missing parameter becomes "" so these six bean fields are never set to null.
		uploadInfoBean.setCtrlId(req.getParameter("uploadid") == null ? "" : req.getParameter("uploadid"));
		uploadInfoBean.setDjsn(req.getParameter("djid") == null ? "" : req.getParameter("djid"));
		uploadInfoBean.setDjbh(req.getParameter("djbh") == null ? "" : req.getParameter("djbh"));
		uploadInfoBean.setCreator(req.getParameter("creator") == null ? "" :req.getParameter("creator"));
		uploadInfoBean.setCc_form_instanceid(req.getParameter("cc_form_instanceid") == null ? "" : req.getParameter("cc_form_instanceid"));
		uploadInfoBean.setRelativePath(req.getParameter("relativePath") == null ? "" : req.getParameter("relativePath"));
		
		fileManagerAdapter = new FileManagerAdapter();
		fileManagerAdapter.setUploadInfoBean(uploadInfoBean);
	}
	
	/**
	 * <p>描述: 按表单实例ID查询，返回JSON</p>
	 * @return
	 */
	public String findAttacheMessageReturnJsonString(){
		logger.info("[查询]开始...");
		try {
			String formInstId = uploadInfoBean.getCc_form_instanceid();
			// A blank id or the literal text "undefined" keeps the djbh from the request and skips
			// the control instance lookup.
			if(StringUtils.isBlank(formInstId) || "undefined".equalsIgnoreCase(formInstId) ) {
				// 无表单实例ID时按原参数查询
			}else {
				logger.info("[查询]在流程中...");
				String ctrlInsId = ControlRunManager.getContrlInsid(uploadInfoBean.getDjsn(), uploadInfoBean.getCtrlId(), formInstId);
				// "-1" means no control instance exists yet for this form instance, so an empty
				// result is returned without querying files.
				if("-1".equals(ctrlInsId)){
					logger.info("[查询]表单实例ID未产生...");
					return "{totalCount:0,result:[]}";
				}
				logger.info("[查询]表单实例ID已产生...");
				// In a workflow, djbh is overwritten with the control instance id before files are
				// retrieved.
				uploadInfoBean.setInWorkFlow(true);
				uploadInfoBean.setDjbh(ctrlInsId);
			}
			List list = fileManagerAdapter.retiveFile();
			//解析返回json格式的字符串
			int count = list == null ? 0 : list.size();
			StringBuffer sb=  new StringBuffer();
			sb.append("{totalCount:").append(count).append(",result:[");
			for(int i=0; i<count; i++){
				// Percent escapes for + @ # & $ are turned back into those characters, e.g.
				// "a%2Bb%40c" becomes "a+b@c"; items are comma-separated with no comma after the
				// last one.
				sb.append(list.get(i).toString().replaceAll("%2B", "+").replaceAll("%40", "@").replaceAll("%23", "#").replaceAll("%26", "&").replace("%24", "$"));
				if(i!=count-1)
					sb.append(",");
			}
			sb.append("]}");
			logger.info(sb.toString());
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure prints the trace and returns null, not a JSON error object.
			return null;
		}
	}
    
    /**
     *  描述: 执行文件上传
     * @return
     */
    @SuppressWarnings("unchecked")
	public String doUploadFile(){
        String rtnMsg = "{success: true}";
        
        try {
        	 // 创建文件上传工厂
            DiskFileItemFactory factory = new DiskFileItemFactory();
            // 设置缓存大小(byte) 存放到临时目录
            factory.setSizeThreshold(4096);          
            // File items over the 4096-byte threshold are written to the JVM temp directory
            // instead of being held in memory.
            factory.setRepository(new File(System.getProperty("java.io.tmpdir")));

            // 创建上传对象
            ServletFileUpload upload = new ServletFileUpload(factory);

            // 设置最大上传大小 (byte) 
            upload.setSizeMax(400*1024*1024L);
            
            // 请求未指定编码时，按utf-8解析文件名
    		String charset = req.getCharacterEncoding();
    		// UTF-8 is forced only when the request names no charset; otherwise the request's own
    		// encoding is used for file names.
    		if (charset == null) {
    			upload.setHeaderEncoding("utf-8");
    		}
        	// 获取上传文件列表
        	List<FileItem> fileList = upload.parseRequest(req);

    		// Reaching here means the whole request stayed within 400*1024*1024 = 419,430,400
    		// bytes; a larger one makes parseRequest throw into the catch below.
    		int iSize = fileList.size();
    		FileItem fileItem = null;
    		
    		// 获取表单其他参数 
    		String note = null;
    		String cc_form_instanceid = null;
    		// Only the plain fields "note" and "cc_form_instanceid" are read here, and the file
    		// items stay in fileList for the adapter; a repeated field keeps its last value.
    		for (int i = 0; i < iSize; i++) {
    			fileItem = fileList.get(i);
    			if ("note".equals(fileItem.getFieldName())) {
    				note = (fileItem.getString() == null ? "" : fileItem.getString("utf-8"));
    			} else if ("cc_form_instanceid".equals(fileItem.getFieldName())) {
    				cc_form_instanceid = (fileItem.getString() == null ? "" : fileItem.getString("utf-8"));
    			}
    		}
    		// 设置表单其他参数 
    		uploadInfoBean.setNote(note);
			
    		// 有表单实例ID时取控件实例ID，传入clear时在后台产生表单实例ID
    		if(!StringUtils.isBlank(cc_form_instanceid) && !"undefined".equalsIgnoreCase(cc_form_instanceid) ) {
    			String djid  = uploadInfoBean.getDjsn();
    			String ctrlId = uploadInfoBean.getCtrlId();
    			String ctrlInsId = null;
    			
    			// "clear" asks for a newly generated form instance id, which the success reply
    			// then sends back to the client.
    			if("clear".equals(cc_form_instanceid)){
    				cc_form_instanceid = InstanceIdManager.getFormInstanceId();
    			}
    			
    			ctrlInsId = ControlRunManager.getContrlInsid(djid,ctrlId,cc_form_instanceid);
    			// "-1" means this control has no instance for the form instance yet, so one is
    			// registered with type ExtUpload and its id is read back.
    			if("-1".equals(ctrlInsId)){
    				ControlRunManager.saveRunCtrl(djid, "ExtUpload", ctrlId, cc_form_instanceid);
    				ctrlInsId = ControlRunManager.getContrlInsid(djid,ctrlId,cc_form_instanceid);
    			}
    			uploadInfoBean.setCtrlInsId(ctrlInsId);
    			// The control instance id is stored as both ctrlInsId and djbh, matching what the
    			// listing method sets for workflow queries.
    			uploadInfoBean.setDjbh(ctrlInsId);
    			uploadInfoBean.setInWorkFlow(true);
			}else {
				// Blank or "undefined" becomes "" so the reply echoes an empty id.
				cc_form_instanceid = "";
			}
			
			uploadInfoBean.setCc_form_instanceid(cc_form_instanceid);
    		
    		// Every bean field is updated before the parsed items are passed on.
    		fileManagerAdapter.uploadFile(fileList);
            // The id is escaped because it sits inside single quotes in the reply.
            rtnMsg = new StringBuilder("{ success: true,cc_form_instanceid:'").append(escapeJs(uploadInfoBean.getCc_form_instanceid())).append("'}").toString();
		} catch (Exception e) {
            // Every failure, including the size limit, gives the same message; the cause goes only
            // to the log.
            rtnMsg = "{ success: false,msg:'上传失败' }";
			logger.error(e);
			e.printStackTrace();
		} 
        
		return rtnMsg;
	}
    
    /**
     * <p>描述: 执行附件下载</p>
     * @return
     * @throws Exception
     */
	public Map doDownloadFile() throws Exception {  
		
		// A missing refid parameter gives null to the adapter.
		String attachRefId = req.getParameter("refid");

		return fileManagerAdapter.downloadFile(attachRefId);
		
	}   
	
    
    /**
     * <p>描述: 执行文件删除</p>
     * @return
     */
	public String doDeleteFile() {
		
        String rtnMsg = "{success: true}";
        try {
			String idStr = req.getParameter("ids");
			// ids is a ^-separated list, so "a^b^c" yields three ids; a missing parameter throws
			// on split and is reported as a delete failure.
			String[] attachRefIds = idStr.split("\\^");
			fileManagerAdapter.deleteFile(attachRefIds);

            // The echoed id is the cc_form_instanceid parameter read in the constructor.
            rtnMsg = new StringBuilder("{ success: true,cc_form_instanceid:'").append(escapeJs(uploadInfoBean.getCc_form_instanceid())).append("'}").toString();
		} catch (Exception e) {
            rtnMsg = "{ success: false,msg:'删除失败' }";
			logger.error(e);
			e.printStackTrace();
		} 
		
		return rtnMsg;
	}
	
	/**
	 * 设置文件引用<br>
	 * 引用来自同一个表单的其他数据的附件<br>
	 * <p>描述: 执行文件引用设置</p>
	 * @throws Exception
	 */
	public void insertAttachRef() throws Exception {
		
		// Only the source djbh is added; every other bean field keeps the value set in the
		// constructor.
		uploadInfoBean.setRef_djbh(req.getParameter("refFromDjbh") == null ? "" : req.getParameter("refFromDjbh"));
		fileManagerAdapter.insertAttachRef();
	}
	
	/**
	 * 设置文件引用<br>
	 * 引用不同表单数据的附件<br>
	 * <p>描述: 执行文件引用设置</p>
	 * @throws Exception
	 */
	public void insertAttachRefInWorkflow() throws Exception {
		
		// ctrlid replaces the control id that the constructor took from uploadid.
		uploadInfoBean.setCtrlId(req.getParameter("ctrlid") == null ? "" : req.getParameter("ctrlid"));
		// 引用控件ID
		uploadInfoBean.setRef_ctrlId(req.getParameter("ref_ctrlid") == null ? "" : req.getParameter("ref_ctrlid"));
		// 引用表单id 
		uploadInfoBean.setRef_djid(req.getParameter("ref_djid") == null ? "" : req.getParameter("ref_djid"));
		// 引用表单实例ID 
		uploadInfoBean.setRef_cc_form_instanceid(req.getParameter("cc_form_instanceid") == null ? "" : req.getParameter("cc_form_instanceid"));
		
		// The bean's own cc_form_instanceid still holds this same parameter from the constructor,
		// so both ids are equal here.
		fileManagerAdapter.insertAttachRefInWorkflow();
	}

	/** 写入应答单引号字符串的值：转义反斜杠、引号和标签 */
	private static String escapeJs(String value) {
		// Backslashes are doubled first so the backslashes added next are not doubled again, e.g.
		// a'b<c becomes a\'b\x3cc; null gives "".
		return value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
	}

}
