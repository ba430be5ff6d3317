/*
 * Maintains fc_attacheref, the table of rows linking an attachment id in fc_attach to a form
 * control instance and a djbh, through insert, lookups, counts and delete. Each method builds a
 * fresh PreparedDBUtil against the application database, binds parameters by position and logs the
 * SQL at info level. findAttacheref counts only ref_type '1' rows for one djbh and attachment,
 * while findCountByAttachId counts every reference to an attachment. Deleting a reference leaves
 * fc_attach alone; FcAttachDao.deleteByPK removes the attachment row separately.
 */
package com.meltano.eform.upload.dao;

import com.meltano.eform.upload.bean.FcAttachRefBean;
import com.meltano.epp.util.EgpManager;
import com.frameworkset.common.poolman.PreparedDBUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 附件fcattachref的dao
 * 
 */
public class FcAttachRefDao {

	private static final Logger logger = Logger.getLogger(FcAttachRefDao.class);
	/**
	 * Read when the DAO is constructed and passed to every prepare call here.
	 */
	private String dbName = EgpManager.getAppDBName();

	/**
	 * 插入FcAttachRefBean
	 * 
	 * @param fcAttachRefBean
	 * @throws Exception
	 *             with SQLException
	 */
	public void insert(FcAttachRefBean fcAttachRefBean) throws Exception {
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		StringBuffer sqlStr = new StringBuffer();

		// addtime is filled by the database with sysdate instead of being bound, so only six
		// parameters follow; for example, the fourth one is ref_attache_id.
		sqlStr.append(
				"insert into fc_attacheref(refid,ref_ctrl_insid,note,addtime,")
				.append("ref_attache_id,ref_type,djbh) values(?,?,?,sysdate,?,?,?)");
		pdbUtil.preparedInsert(this.dbName, sqlStr.toString());
		pdbUtil.setString(1, fcAttachRefBean.getRefid());
		pdbUtil.setString(2, fcAttachRefBean.getRef_ctrl_insid());
		pdbUtil.setString(3, fcAttachRefBean.getNote());
		pdbUtil.setString(4, fcAttachRefBean.getRef_attache_id());
		pdbUtil.setString(5, fcAttachRefBean.getRef_type());
		pdbUtil.setString(6, fcAttachRefBean.getDjbh());
		logger.info(sqlStr.toString());
		pdbUtil.executePrepared();
	}
	
	/**
	 * 在一个档案下对一个附件进行判断，该附件是否已引用
	 * 
	 * @param djbh
	 * @param attachId
	 * @return 引用记录数
	 * @throws Exception
	 */
	public int findAttacheref(String djbh,String attachId) throws Exception{
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		StringBuffer sqlStr = new StringBuffer();
		
		// Counts only ref_type '1' rows and compares djbh untrimmed, unlike findListByDjbh; whole
		// rows are fetched just so size() gives the count, and 0 means no such reference.
		sqlStr.append("select * from fc_attacheref where djbh = ?")
		.append(" and ref_attache_id=? and REF_TYPE='1'");
		pdbUtil.preparedSelect(this.dbName,sqlStr.toString());
		pdbUtil.setString(1, djbh);
		pdbUtil.setString(2, attachId);
		logger.info(sqlStr.toString());
		pdbUtil.executePrepared();
		return pdbUtil.size();
	}

	/**
	 * 引用同一附件的引用记录数
	 * 
	 * @param attachId
	 * @return 引用记录数
	 * @throws Exception
	 */
	public int findCountByAttachId(String attachId) throws Exception{
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		// Counts references of every ref_type under every djbh; only refid is fetched because only
		// size() is used.
		String sqlStr = "select refid from fc_attacheref where ref_attache_id=?";
		pdbUtil.preparedSelect(this.dbName, sqlStr);
		pdbUtil.setString(1, attachId);
		logger.info(sqlStr);
		pdbUtil.executePrepared();
		return pdbUtil.size();
	}

	/**
	 * 通过pk查询一个FcAttachRefBean
	 * 
	 * @param refid
	 * @return FcAttachRefBean
	 * @throws Exception
	 *             with SQLException
	 */
	public FcAttachRefBean findByPK(String refid) throws Exception {
		FcAttachRefBean fcAttachRefBean = null;
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		StringBuffer sqlStr = new StringBuffer();

		sqlStr.append(
				"select refid,ref_ctrl_insid,note,ref_attache_id,ref_type,djbh")
				.append(" from fc_attacheref where refid=?");
		pdbUtil.preparedSelect(this.dbName, sqlStr.toString());
		pdbUtil.setString(1, refid);
		logger.info(sqlStr.toString());
		pdbUtil.executePrepared();
		// An unknown refid returns null; addtime is not selected, so the bean never carries it.
		if (pdbUtil.size() > 0) {
			fcAttachRefBean = new FcAttachRefBean();
			fcAttachRefBean.setRefid(pdbUtil.getString(0, "refid"));
			fcAttachRefBean.setRef_ctrl_insid(pdbUtil.getString(0,
					"ref_ctrl_insid"));
			fcAttachRefBean.setNote(pdbUtil.getString(0, "note"));
			fcAttachRefBean.setRef_attache_id(pdbUtil.getString(0,
					"ref_attache_id"));
			fcAttachRefBean.setRef_type(pdbUtil.getString(0, "ref_type"));
			fcAttachRefBean.setDjbh(pdbUtil.getString(0, "djbh"));
		}
		return fcAttachRefBean;
	}

	/**
	 * 查询一个档案号下的所有引用关系
	 * 
	 * @param djbh
	 * @return List
	 * @throws Exception
	 *             with SQLException
	 */
	public List findListByDjbh(String djbh) throws Exception {
		List fcAttachRefList = new ArrayList();
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		StringBuffer sqlStr = new StringBuffer();

		sqlStr.append(
				"select refid,ref_ctrl_insid,note,ref_attache_id,ref_type,djbh")
				.append(" from fc_attacheref where trim(djbh)=?");
		pdbUtil.preparedSelect(this.dbName, sqlStr.toString());
		pdbUtil.setString(1, djbh);
		logger.info(sqlStr.toString());
		pdbUtil.executePrepared();
		FcAttachRefBean fcAttachRefBean = null;
		for (int i = 0; i < pdbUtil.size(); i++) {
			fcAttachRefBean = new FcAttachRefBean();
			fcAttachRefBean.setRefid(pdbUtil.getString(i, "refid"));
			fcAttachRefBean.setRef_ctrl_insid(pdbUtil.getString(i,
					"ref_ctrl_insid"));
			fcAttachRefBean.setNote(pdbUtil.getString(i, "note"));
			fcAttachRefBean.setRef_attache_id(pdbUtil.getString(i,
					"ref_attache_id"));
			fcAttachRefBean.setRef_type(pdbUtil.getString(i, "ref_type"));
			fcAttachRefBean.setDjbh(pdbUtil.getString(i, "djbh"));
			fcAttachRefList.add(fcAttachRefBean);
		}

		return fcAttachRefList;
	}
	
	/**
	 * 通过引用关系和动作实例反编号查询某个流程中的所有引用同一控件的附件
	 * 
	 * @param djid,ctrl_id,cc_form_instanceid 
	 * @return 附件集合
	 * @throws Exception
	 *             with SQLException
	 */
	public List findListByRun(String djid,String ctrl_id,String cc_form_instanceid) throws Exception {
		List fcAttachRefList = new ArrayList();
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		StringBuffer sqlStr = new StringBuffer();

		// The tb_ctrl_upload_run rows chosen by djid, ctrlid and cc_form_instanceid supply
		// ctrl_insid values, and every reference whose ref_ctrl_insid matches one of them is
		// returned.
		sqlStr.append("select r.note,r.ref_attache_id")
		  .append(" from tb_ctrl_upload_run t,fc_attacheref r")
		  .append(" where r.ref_ctrl_insid=t.ctrl_insid")
		  .append(" and t.djid =? and t.ctrlid=? and t.cc_form_instanceid=?");
		pdbUtil.preparedSelect(this.dbName, sqlStr.toString());
		pdbUtil.setString(1, djid);
		pdbUtil.setString(2, ctrl_id);
		pdbUtil.setString(3, cc_form_instanceid);
		logger.info(sqlStr.toString());
		pdbUtil.executePrepared();
		FcAttachRefBean fcAttachRefBean = null;
		// Each bean gets only note and ref_attache_id; refid, djbh and ref_type stay unset.
		for (int i = 0; i < pdbUtil.size(); i++) {
			fcAttachRefBean = new FcAttachRefBean();
			fcAttachRefBean.setNote(pdbUtil.getString(i, "note"));
			fcAttachRefBean.setRef_attache_id(pdbUtil.getString(i,"ref_attache_id"));
			fcAttachRefList.add(fcAttachRefBean);
		}
 
		return fcAttachRefList;
	}
	

	/**
	 * 通过refid删除一个FcAttachRefBean
	 * 
	 * @param refid
	 * @throws Exception
	 *             with SQLException
	 */
	public void deleteByPK(String refid) throws Exception {
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		StringBuffer sqlStr = new StringBuffer();

		// This removes one reference row and leaves the fc_attach record and its content in
		// place.
		sqlStr.append("delete from fc_attacheref where refid=?");
		pdbUtil.preparedDelete(this.dbName, sqlStr.toString());
		pdbUtil.setString(1, refid);
		logger.info(sqlStr.toString());
		pdbUtil.executePrepared();
	}

}
