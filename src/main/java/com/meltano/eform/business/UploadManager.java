package com.meltano.eform.business;

import com.meltano.eform.upload.dao.FcAttachDao;
import com.frameworkset.common.poolman.PreparedDBUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attachments of a form instance, for the spi API.
 */
public class UploadManager {

	/**
	 * All attachments of the form djid's instance cc_form_instanceid: for each of its upload controls
	 * (tb_ctrl_upload_run), the control id mapped to the list of its attachments (FcAttachView).
	 */
	public Map getAllAttachment(String cc_form_instanceid, String djid) throws Exception {
		Map map = new LinkedHashMap();
		PreparedDBUtil pdbUtil = new PreparedDBUtil();
		pdbUtil.preparedSelect("select t.ctrlid,t.ctrl_insid from tb_ctrl_upload_run t where t.djid=? and t.cc_form_instanceid=?");
		pdbUtil.setString(1, djid);
		pdbUtil.setString(2, cc_form_instanceid);
		pdbUtil.executePrepared();
		FcAttachDao fcAttachDao = new FcAttachDao();
		for (int i = 0; i < pdbUtil.size(); i++) {
			map.put(pdbUtil.getString(i, "ctrlid"), fcAttachDao.findAttachViewList(pdbUtil.getString(i, "ctrl_insid"), true));
		}
		return map;
	}
}
