/*
 * Keeps form attachments in step across an attachment table, a reference table that ties each
 * attachment to a document number or control instance, and file content held by an IFileManager
 * chosen through FileManagerFactory. Upload, delete and both reference-copy methods do their
 * database writes inside one TransactionManager transaction, roll back on any exception and
 * rethrow it as FileUploadException. Download and delete pick the manager from the upload mode
 * saved at upload time, so content is read or removed by the same kind of manager that stored it.
 * Listing, upload and both copy methods read their inputs from the shared uploadInfoBean, so it
 * must be set first.
 */
package com.meltano.eform.upload.business;

import com.meltano.config.ConfigManager;
import com.meltano.eform.bean.form.RunForm;
import com.meltano.eform.business.ControlRunManager;
import com.meltano.eform.upload.bean.FcAttachBean;
import com.meltano.eform.upload.bean.FcAttachRefBean;
import com.meltano.eform.upload.bean.UploadInfoBean;
import com.meltano.eform.upload.dao.FcAttachDao;
import com.meltano.eform.upload.dao.FcAttachRefDao;
import com.meltano.eform.upload.exception.FileUploadException;
import com.meltano.eform.upload.factory.FileManagerFactory;
import com.meltano.epp.util.AppIdThreadLocal;
import com.meltano.epp.util.EgpManager;
import com.meltano.iWebOffice2006.AttachEventType;
import com.frameworkset.orm.transaction.TransactionManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.transaction.RollbackException;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.frameworkset.event.Event;
import org.frameworkset.event.EventHandle;
import org.frameworkset.event.EventImpl;
import org.frameworkset.event.EventTarget;

public class FileManagerAdapter {
	private static final Logger logger = Logger.getLogger(FileManagerAdapter.class.getName());
	
	/**
	 * Reference type given to references copied from existing ones by insertAttachRef and
	 * insertAttachRefInWorkflow.
	 */
	private static final String REF_TYPE_Y = "1";
	/**
	 * Reference type given to the single reference created for each newly uploaded file.
	 */
	private static final String REF_TYPE_N = "2";
	
	/**
	 * Request context shared by the methods; retiveFile, uploadFile, insertAttachRef and
	 * insertAttachRefInWorkflow dereference it, so setUploadInfoBean must be called before them.
	 */
	protected UploadInfoBean uploadInfoBean;
	
	/**
	 * 查询
	 * @return 附件视图列表
	 * @throws Exception
	 */
	public List retiveFile() throws Exception{
		logger.debug("[查询]参数：" + getUploadInfoBean());

		FcAttachDao fcAttachDao = new FcAttachDao();
		// Lists attachment views for the document number, with the workflow flag passed through to
		// the query.
		return fcAttachDao.findAttachViewList(uploadInfoBean.getDjbh(), uploadInfoBean.isInWorkFlow());
	}
	
	/**
	 * 上传
	 * @param fileList 上传的文件列表
	 * @throws FileUploadException
	 */
	public void uploadFile(List fileList) throws FileUploadException{
		logger.debug("[上传]参数：" + getUploadInfoBean());

		TransactionManager tm = new TransactionManager();
		ConfigManager cfgManager = ConfigManager.getInstance();
		// Declared outside the try so the indexing step after commit can read it; after the loop
		// it holds the id of the last file item stored, or "" when the list had no file items.
		String attachid = "";
		try {
			tm.begin();
			//从配置对象获取文件管理器
			IFileManager fileManager = FileManagerFactory.getFileManager();

			FileItem fileItem = null;
			for (int i = 0; i < fileList.size(); i++) {
				fileItem = (FileItem)fileList.get(i);
				// Plain form fields in the multipart list are skipped; only file parts create rows
				// and content.
				if (!fileItem.isFormField()) {
					String fileName = fileItem.getName();
										
					String extend = "";
					// The extension keeps its dot: "report.pdf" gives index 6 and extend ".pdf",
					// while a name with no dot gives "".
					int index = fileName.lastIndexOf(".");
					if (index != -1){
						extend = fileName.substring(index);
					}
					
					RunForm rform = new RunForm();
					attachid = rform.getRecnum1("UPF");
					 
					//保存到附件表
					FcAttachDao fcAttachDao = new FcAttachDao();
					FcAttachBean fcAttachBean = new FcAttachBean();
					fcAttachBean.setAttachid(attachid);
					fcAttachBean.setDjbh(uploadInfoBean.getDjbh());
					fcAttachBean.setDjsn(uploadInfoBean.getDjsn());
					fcAttachBean.setFilename(fileName);
					fcAttachBean.setExtend(extend);
					fcAttachBean.setBz(uploadInfoBean.getNote());
					fcAttachBean.setCc_form_instanceid(uploadInfoBean.getCc_form_instanceid());
					//取人员的真实名
					fcAttachBean.setCreator(fcAttachDao.getUserRealNamebyId(uploadInfoBean.getCreator()));
					// The mode is saved with the row because downloadFile and deleteFile later
					// pass it to FileManagerFactory to get a matching manager.
					fcAttachBean.setUpload_mode(cfgManager.getConfigValue("file.upload.mode"));
					fcAttachBean.setRelativePath(uploadInfoBean.getRelativePath());
					fcAttachDao.insert(fcAttachBean);
					
					//保存到附件引用表
					FcAttachRefBean fcAttachRefBean = new FcAttachRefBean();
					// A 36-character UUID with its four hyphens removed gives a 32-character hex
					// id.
					fcAttachRefBean.setRefid(UUID.randomUUID().toString().replaceAll("-", ""));//生成唯一的 id
					fcAttachRefBean.setRef_ctrl_insid(uploadInfoBean.getCtrlInsId());
					fcAttachRefBean.setNote(uploadInfoBean.getNote());
					fcAttachRefBean.setRef_attache_id(attachid);
					fcAttachRefBean.setRef_type(REF_TYPE_N);//对于新上传的文件，引用类型为“2”
					fcAttachRefBean.setDjbh(uploadInfoBean.getDjbh());
			
					FcAttachRefDao fcAttachRefDao = new FcAttachRefDao();
					fcAttachRefDao.insert(fcAttachRefBean);
					
					//保存到文件系统或数据库大对象
					fileManager.doUploadFile(fcAttachBean, fileItem.getInputStream());
					fileItem.delete();
				}
			}
			
			tm.commit();
		}catch(Exception e){
			// Whether or not rollback succeeds, the caller gets a FileUploadException; only a
			// failed rollback carries the original message, and the original exception is not
			// chained.
			e.printStackTrace();
			logger.error(e);
            try {
                tm.rollback();
            } catch (RollbackException rbExp) {
                logger.error(rbExp);
                throw new FileUploadException("uploadFile()数据库操作回滚失败..." + e.getMessage());
            }
            throw new FileUploadException("uploadFile()文件上传异常...");
		}
		// Indexing runs after commit and outside the transaction, so an indexing failure is only
		// logged and never undoes a completed upload.
		try{
			//生成文件索引
			boolean enableIndex = cfgManager.getConfigBooleanValue("enableIndex", false);
			if(enableIndex){
				String indexProtocol = cfgManager.getConfigValue("index.event.protocol");
				String indexServer = cfgManager.getConfigValue("index.event.server");
				int indexPort =  cfgManager.getConfigIntValue("index.event.port");

				// The event target is "server:port" built from the three index settings read
				// above.
				EventTarget eventTarget = new EventTarget(indexServer + ":" + indexPort);
				Map<String, String> map = new HashMap<String, String>();
				
		       map.put("appId", AppIdThreadLocal.get());
		       // Only one attachment id is sent, the one left in attachid by the upload loop.
		       map.put("attachId",attachid);
		       map.put("dbName", EgpManager.getAppDBName());
		       

                Event event = new EventImpl(map,
                        AttachEventType.CREATE_TYPE,
                        eventTarget);
                EventHandle.getInstance().change(event,false);
			}
		} catch (Exception e) {
			logger.error("创建索引失败", e);
		}
	}

	/**
	 * 下载
	 * @param attachRefId
	 * @return
	 * @throws FileUploadException
	 */
	public Map downloadFile(String attachRefId) throws FileUploadException{
		logger.debug("[下载]参数：" + getUploadInfoBean());
		
		// On success the map holds "fileInfo", the attachment row, and "fileContent", an open
		// stream the caller reads and closes.
		Map rtnMap = new HashMap();
		
		try{
			FcAttachRefDao fcAttachRefDao = new FcAttachRefDao();
			FcAttachRefBean fcAttachRefBean = fcAttachRefDao.findByPK(attachRefId);
			FcAttachDao fcAttachDao = new FcAttachDao();
			// The reference row is resolved first because it holds the attachment id; the
			// attachment row then supplies the upload mode.
			FcAttachBean fcAttachBean = fcAttachDao.findByPK(fcAttachRefBean.getRef_attache_id());
			//根据上传模式获取文件管理器
			IFileManager fileManager = FileManagerFactory.getFileManager(fcAttachBean.getUpload_mode());
			//下载
			InputStream is = fileManager.doDownloadFile(fcAttachBean);
			
			rtnMap.put("fileInfo", fcAttachBean);
			rtnMap.put("fileContent", is);
			return rtnMap;
		}catch(Exception e){
			logger.error(e);
			// Any failure in lookup or retrieval becomes this generic exception; the cause is only
			// logged.
			throw new FileUploadException("downloadFile()文件下载异常...");
		}
		
	}

	
	/**
	 * 删除
	 * @param attachRefIds
	 * @throws FileUploadException
	 */
	public void deleteFile(String[] attachRefIds) throws FileUploadException{
		logger.debug("[删除]参数：" + getUploadInfoBean());

		TransactionManager tm = new TransactionManager();
		try{
			tm.begin();
			
			FcAttachDao fcAttachDao = new FcAttachDao();
			FcAttachRefDao fcAttachRefDao = new FcAttachRefDao();
			FcAttachBean fcAttachBean = null;
			FcAttachRefBean fcAttachRefBean = null;
			IFileManager fileManager = null;
			// For each reference, the stored content is removed first, then the reference row,
			// then the attachment row it points to; content and attachment row stay while other
			// references share them. An empty array commits without changes.
			for (int i = 0; i < attachRefIds.length; i++) {
				fcAttachRefBean = fcAttachRefDao.findByPK(attachRefIds[i]);
				fcAttachBean = fcAttachDao.findByPK(fcAttachRefBean.getRef_attache_id());
				// The count is taken before this reference row is deleted, so it includes the
				// current reference: a count of 2 means another reference still uses the
				// attachment and only the reference row goes, while a count of 1 removes content
				// and attachment row too.
				boolean shared = fcAttachRefDao.findCountByAttachId(fcAttachRefBean.getRef_attache_id()) > 1;
				
				fileManager = FileManagerFactory.getFileManager(fcAttachBean.getUpload_mode());
				//删除文件系统或数据库大对象
				if (!shared) fileManager.doDeleteFile(fcAttachBean);
				
				//删除附件引用表
				fcAttachRefDao.deleteByPK(attachRefIds[i]);
				
				//删除附件表记录
				if (!shared) fcAttachDao.deleteByPK(fcAttachRefBean.getRef_attache_id());
			}
			
			tm.commit();
		}catch(Exception e){
			logger.error(e);
            try {
                // A null or failing id leads here, rolling back row deletions made for earlier ids
                // in the same call.
                tm.rollback();
            } catch (RollbackException rbExp) {
                logger.error(rbExp);
                throw new FileUploadException("deleteFile()数据库操作回滚失败..." + e.getMessage());
            }
            throw new FileUploadException("deleteFile()文件删除异常...");
		}
	}
	
	/**
	 * 增加引用
	 * @throws FileUploadException
	 */
	public void insertAttachRef()throws FileUploadException{
		logger.debug("[增加引用]参数：" + getUploadInfoBean());

		TransactionManager tm = new TransactionManager();
		try{
			tm.begin();
			String djbh = uploadInfoBean.getDjbh();
			
			//取所有原引用
			FcAttachRefDao fcAttachRefDao = new FcAttachRefDao();
			// Source references are those of the document in uploadInfoBean; copies go to the
			// document in ref_djbh.
			List fcAttachRefList = fcAttachRefDao.findListByDjbh(djbh);
			
			int iSize = fcAttachRefList.size();
			
			FcAttachRefBean fcAttachRefBean = null;
			for (int i = 0; i < iSize; i++) {
				fcAttachRefBean = (FcAttachRefBean)fcAttachRefList.get(i);
				
				//判断是否已存在
				if (fcAttachRefDao.findAttacheref(uploadInfoBean.getRef_djbh(), fcAttachRefBean.getRef_attache_id()) == 0){
					//修改实体标识符、引用ID、引用类型
					fcAttachRefBean.setRefid(UUID.randomUUID().toString().replaceAll("-", ""));//生成唯一的 id
					fcAttachRefBean.setDjbh(uploadInfoBean.getRef_djbh());
					fcAttachRefBean.setRef_type(REF_TYPE_Y);
					
					fcAttachRefDao.insert(fcAttachRefBean);
				}
				
			}
			
			tm.commit();
		}catch(Exception e){
			logger.error(e);
            try {
                tm.rollback();
            } catch (RollbackException rbExp) {
                logger.error(rbExp);
                throw new FileUploadException("insertAttachRef()数据库操作回滚失败..." + e.getMessage());
            }
            throw new FileUploadException("insertAttachRef()增加引用异常...");
		}
	}
	
	public void insertAttachRefInWorkflow()throws FileUploadException{
		logger.debug("[增加流程引用]参数：" + getUploadInfoBean());
		TransactionManager tm = new TransactionManager();
		try{
			tm.begin();
			
			String djid = uploadInfoBean.getDjsn();
			String ctrlId = uploadInfoBean.getCtrlId();
			String ccFormInsid = uploadInfoBean.getCc_form_instanceid();
			
			String refDjid = uploadInfoBean.getRef_djid();
			String refCtrlId = uploadInfoBean.getRef_ctrlId();
			String refCcFormInsid = uploadInfoBean.getRef_cc_form_instanceid();

			// The control instance id is looked up from the target document id, control id and
			// form instance id; "-1" means none exists yet.
			String ref_ctrl_insid = ControlRunManager.getContrlInsid(refDjid, refCtrlId, refCcFormInsid);
			
			//不存在控件实例则返回“-1”
			if(ref_ctrl_insid.equals("-1")){
				//保存控件实例
				ControlRunManager.saveRunCtrl(refDjid, "ExtUpload", refCtrlId, refCcFormInsid);
				
				//获取控件实例ID
				ref_ctrl_insid = ControlRunManager.getContrlInsid(refDjid, refCtrlId, refCcFormInsid);
			}
			
			//取所有原引用
			FcAttachRefDao fcAttachRefDao = new FcAttachRefDao();
			// Source references are those of the source run, matched by document id, control id
			// and form instance id.
			List fcAttachRefList = fcAttachRefDao.findListByRun(djid, ctrlId, ccFormInsid);
			
			int iSize = fcAttachRefList.size();
			System.out.println("==============="+iSize);
			FcAttachRefBean fcAttachRefBean = null;
			// Unlike insertAttachRef, no existence check is made here, so calling this twice for
			// the same run inserts a second set of copies.
			for (int i = 0; i < iSize; i++) {
				fcAttachRefBean = (FcAttachRefBean)fcAttachRefList.get(i);
				
				//修改主键、控件实例ID，引用类型
				fcAttachRefBean.setRefid(UUID.randomUUID().toString().replaceAll("-", ""));//生成唯一的 id
				// Only the key, control instance and type change; the attachment id, document
				// number and note come from the source reference.
				fcAttachRefBean.setRef_ctrl_insid(ref_ctrl_insid);
				fcAttachRefBean.setRef_type(REF_TYPE_Y);				
				
				fcAttachRefDao.insert(fcAttachRefBean);				
			}
			
			tm.commit();
		}catch(Exception e){
			logger.error(e);
            try {
                tm.rollback();
            } catch (RollbackException rbExp) {
                logger.error(rbExp);
                throw new FileUploadException("insertAttachRefInWorkflow()数据库操作回滚失败..." + e.getMessage());
            }
            throw new FileUploadException("insertAttachRefInWorkflow()增加流程引用异常...");
		}
	}

	public UploadInfoBean getUploadInfoBean() {
		return uploadInfoBean;
	}

	/**
	 * Must be called before retiveFile, uploadFile, insertAttachRef or insertAttachRefInWorkflow,
	 * since each reads fields from this bean.
	 */
	public void setUploadInfoBean(UploadInfoBean uploadInfoBean) {
		this.uploadInfoBean = uploadInfoBean;
	}	
	
}
