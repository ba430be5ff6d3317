/*
 * Reads and writes attachment rows in the fc_attach table of the application database, plus one
 * lookup of a user's real name. Each method builds its own PreparedDBUtil, binds parameters by
 * position, logs the SQL and runs it, so calls share no statement state. Storing a file takes two
 * calls in order: insert creates the row with a one-byte placeholder in attachcontent, then
 * insertContent with the same attachid streams the real bytes over it. findAttachViewList joins
 * fc_attach with the fc_attacheref reference rows kept by FcAttachRefDao.
 */
package com.meltano.eform.upload.dao;

import com.meltano.eform.upload.bean.FcAttachBean;
import com.meltano.eform.upload.bean.FcAttachView;
import com.meltano.epp.util.EgpManager;
import com.frameworkset.common.poolman.PreparedDBUtil;
import com.frameworkset.common.poolman.Record;
import com.frameworkset.common.poolman.handle.NullRowHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 附件dao
 * 
 */
public class FcAttachDao {

	private static final Logger logger = Logger.getLogger(FcAttachDao.class);
	/**
	 * Read once when the DAO is constructed; every method except getUserRealNamebyId passes it to
	 * the prepare call.
	 */
	private String dbName = EgpManager.getAppDBName();

	/**
	 * 插入附件
	 * 
	 * @param fcAttachBean
	 * @throws Exception
	 *             with SQLException
	 */
	public void insert(FcAttachBean fcAttachBean) throws Exception {
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		StringBuffer sqlStr = new StringBuffer();
		// The column order here fixes the parameter indexes 1 to 11 used below, so adding a column
		// means renumbering the setters.
		sqlStr.append("insert into fc_attach (attachid,djbh,djsn,filename,extend,filepos,bz,")
				.append("cc_form_instanceid,upload_mode,creator,attachcontent)")//fc_attach表的造单人字段
				.append(" values (?,?,?,?,?,?,?,?,?,?,?)");
		pdbUtil.preparedInsert(dbName, sqlStr.toString());
		pdbUtil.setString(1, fcAttachBean.getAttachid());
		pdbUtil.setString(2, fcAttachBean.getDjbh());
		pdbUtil.setString(3, fcAttachBean.getDjsn());
		pdbUtil.setString(4, fcAttachBean.getFilename());
		pdbUtil.setString(5, fcAttachBean.getExtend());
		pdbUtil.setString(6, fcAttachBean.getFilepos());
		pdbUtil.setString(7, fcAttachBean.getBz());
		pdbUtil.setString(8, fcAttachBean.getCc_form_instanceid());
		// 上传方式
		pdbUtil.setString(9, fcAttachBean.getUpload_mode()); 
		// 造单人字段
		pdbUtil.setString(10, fcAttachBean.getCreator());
		
		// 占位内容，实际内容由insertContent写入
		pdbUtil.setBlob(11, "a".getBytes());
		
		logger.debug(sqlStr.toString());
		// The row now exists with a one-byte placeholder, which insertContent relies on because it
		// updates the existing Blob rather than inserting one.
		pdbUtil.executePrepared();
	}
	
	/**
	 * 更新一个BLOB型字段
	 * @param attachId
	 * @param is
	 * @throws Exception
	 */
	public void insertContent(String attachId,final InputStream is) throws Exception {
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		StringBuffer sqlStr = new StringBuffer();

		// The for update clause locks the row so the returned Blob can be written in place; the
		// row must already exist from insert.
		sqlStr.append("select attachcontent from fc_attach where attachid=? for update");

		pdbUtil.preparedSelect(this.dbName, sqlStr.toString());
		pdbUtil.setString(1, attachId);
		logger.debug(sqlStr.toString());
		// The handler runs once for each returned row, so an unknown attachid means it never runs
		// and nothing is written.
		pdbUtil.executePreparedWithRowHandler(new NullRowHandler(){
 			public void handleRow(Record record) throws Exception {
				Blob content = record.getBlob("attachcontent");
				// Writing starts at byte 1 and overwrites the placeholder; an empty stream writes
				// nothing, so the single placeholder byte stays.
				OutputStream os = content.setBinaryStream(1L);
				byte[] chunk = new byte[1024];
				int i = -1;
				// Copies in 1024-byte chunks and writes only the i bytes each read returned, e.g.
				// 2500 bytes read in full chunks give writes of 1024, 1024 and 452.
				while ((i = is.read(chunk)) != -1) {
					os.write(chunk, 0, i);
				}
				os.flush();
				// Only the Blob's output stream is closed here; the caller's InputStream stays
				// open.
				os.close();
			}
			
		});
	}
	
	/**
	 * 根据pk查询一个Blob值
	 * 
	 * @param attachId
	 * @return 
	 * 		Blob
	 * @throws Exception
	 */
	public Blob getContentByPK(String attachId) throws Exception {
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		StringBuffer sqlStr = new StringBuffer();

		// No lock is taken, unlike insertContent; the Blob comes from the first result row.
		sqlStr.append("select attachcontent from fc_attach where attachid=?");
		pdbUtil.preparedSelect(this.dbName, sqlStr.toString());
		pdbUtil.setString(1, attachId);
		logger.debug(sqlStr.toString());
		pdbUtil.executePrepared();
 		return pdbUtil.getBlob(0, "attachcontent");
	}

	/**
	 * 通过pk查询一个附件
	 * 
	 * @param attachId
	 * @return FcAttachBean
	 * @throws Exception
	 *             with SQLException
	 */
	public FcAttachBean findByPK(String attachId) throws Exception {
		FcAttachBean fcAttachBean = null;
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		StringBuffer sqlStr = new StringBuffer();

		// djbh and extend are trimmed of surrounding spaces in SQL; creator and attachcontent are
		// not selected, so those bean fields stay unset.
		sqlStr.append(
				"select attachid,trim(djbh) as djbh,djsn,filename,trim(extend) as extend,filepos,bz,")
				
				.append("cc_form_instanceid,upload_mode from fc_attach where attachid=?");
		
		pdbUtil.preparedSelect(this.dbName, sqlStr.toString());
		pdbUtil.setString(1, attachId);
		logger.info(sqlStr.toString());
		pdbUtil.executePrepared();
		// An unknown attachid gives an empty result and the method returns null, not an empty
		// bean.
		if (pdbUtil.size() > 0) {
			fcAttachBean = new FcAttachBean();
			fcAttachBean.setAttachid(pdbUtil.getString(0, "attachid"));
			fcAttachBean.setDjbh(pdbUtil.getString(0, "djbh"));
			fcAttachBean.setDjsn(pdbUtil.getString(0, "djsn"));
			fcAttachBean.setFilename(pdbUtil.getString(0, "filename"));
			fcAttachBean.setExtend(pdbUtil.getString(0, "extend"));
			fcAttachBean.setFilepos(pdbUtil.getString(0, "filepos"));
			fcAttachBean.setBz(pdbUtil.getString(0, "bz"));
			fcAttachBean.setCc_form_instanceid(pdbUtil.getString(0,
					"cc_form_instanceid"));
			fcAttachBean.setUpload_mode(pdbUtil.getString(0,"upload_mode"));

		}
		return fcAttachBean;
	}

	/**
	 * 通过档案编号或控件实例id查询引用的所有附件
	 * 
	 * @param id
	 * @param inWorkflow
	 * @return List
	 * @throws Exception
	 *             with SQLException
	 */
	public List findAttachViewList(String id,boolean inWorkflow) throws Exception {
		List attachViewList = new ArrayList();
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		StringBuffer sqlStr = new StringBuffer();
		// The decode maps ref_type '1' to one label and '2' or any other value to a second label,
		// returned as filetype; there is one row per reference, so an attachment referenced twice
		// is listed twice.
		sqlStr.append("select b.filename as filename,c.addtime as addtime,")
				.append("c.note as note,c.refid as refid,")
				.append("decode(c.ref_type,'1','\u5f15\u7528','2','\u975e\u5f15\u7528','\u975e\u5f15\u7528') ")
				.append("as filetype,c.REF_ATTACHE_ID attachid")
				.append(" from fc_attach b,fc_attacheref c")
				.append(" where b.attachid=c.ref_attache_id");
		// inWorkflow chooses what id means: true matches the control instance id, false the
		// trimmed djbh, so "D001" matches a stored "D001  ".
		if(inWorkflow){
			sqlStr.append(" and c.ref_ctrl_insid=?");
		}else{
			sqlStr.append(" and trim(c.djbh)=?");
		}
		pdbUtil.preparedSelect(this.dbName, sqlStr.toString());
		pdbUtil.setString(1, id);
		logger.debug(sqlStr.toString());
		pdbUtil.executePrepared();
		FcAttachView fcAttachView = null;
		for (int i = 0; i < pdbUtil.size(); i++) {
			fcAttachView = new FcAttachView();
			fcAttachView.setFilename(pdbUtil.getString(i, "filename"));
			fcAttachView.setAddTime(pdbUtil.getDate(i, "addtime"));
			fcAttachView.setNote(pdbUtil.getString(i, "note"));
			fcAttachView.setRefid(pdbUtil.getString(i, "refid"));
			fcAttachView.setFiletype(pdbUtil.getString(i, "filetype"));
			fcAttachView.setRef_attache_id(pdbUtil.getString(i,"attachid"));
			attachViewList.add(fcAttachView);
		}

		return attachViewList;
	}

	/**
	 * 更新filepos
	 * 
	 * @param attachId
	 * @param filepos
	 * @throws Exception
	 *             with SQLException
	 */
	public void updateFilePosByPK(String attachId, String filepos)
			throws Exception {
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		StringBuffer sqlStr = new StringBuffer();

		sqlStr.append("update fc_attach set filepos=? where attachid=?");
		pdbUtil.preparedUpdate(this.dbName, sqlStr.toString());
		pdbUtil.setString(1, filepos);
		pdbUtil.setString(2, attachId);
		logger.debug(sqlStr.toString());
		pdbUtil.executePrepared();
	}

	/**
	 * 通过pk删除一个附件
	 * 
	 * @param attachId
	 * @throws Exception
	 *             with SQLException
	 */
	public void deleteByPK(String attachId) throws Exception {
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		StringBuffer sqlStr = new StringBuffer();

		sqlStr.append("delete from fc_attach where attachid=?");
		// Only the fc_attach row is removed; fc_attacheref rows pointing at it remain.
		pdbUtil.preparedDelete(this.dbName, sqlStr.toString());
		pdbUtil.setString(1, attachId);
		logger.debug(sqlStr.toString());
		pdbUtil.executePrepared();
	}
	
	//根据userid查找造单人名称
	public String getUserRealNamebyId(String userId) throws SQLException{
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		StringBuffer sqlStr = new StringBuffer();

		sqlStr.append("select user_realname from td_sm_user t where user_id = ?");
		// Prepared without dbName, so unlike the other methods this does not use the application
		// database name.
		pdbUtil.preparedSelect(sqlStr.toString());
		pdbUtil.setString(1, userId);
		logger.debug(sqlStr.toString());
		pdbUtil.executePrepared();
		return pdbUtil.getString(0, "user_realname");
	}
}
