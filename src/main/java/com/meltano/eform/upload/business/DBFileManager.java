/*
 * Keeps attachment content as a database blob keyed by attachid through FcAttachDao, not as a
 * file. Upload writes the stream and returns null because there is no file position. Delete does
 * nothing, and download opens the stored blob's binary stream. Each call makes its own DAO, so no
 * state is kept between calls.
 */
package com.meltano.eform.upload.business;

import com.meltano.eform.upload.bean.FcAttachBean;
import com.meltano.eform.upload.dao.FcAttachDao;

import java.io.InputStream;
import java.sql.Blob;

/**
 * 保存到数据库
 */
public class DBFileManager  implements IFileManager {


	/*
	 * @see com.meltano.eform.upload.business.IFileManager#doUploadFile(com.meltano.eform.upload.bean.FcAttachBean, java.io.InputStream)
	 */
	public String doUploadFile(FcAttachBean fcAttachBean,InputStream is) throws Exception {
		FcAttachDao fcAttachDao = new FcAttachDao();
		fcAttachDao.insertContent(fcAttachBean.getAttachid(),is);
		// There is no file position in this mode, so callers get null instead of a path.
		return null;
	}

	/*
	 * @see com.meltano.eform.upload.business.IFileManager#doDeleteFile(com.meltano.eform.upload.bean.FcAttachBean)
	 */
	public void doDeleteFile(FcAttachBean fcAttachBean) throws Exception {
		// 数据库方式下此处不做处理
	}

	/*
	 * @see com.meltano.eform.upload.business.IFileManager#doDownloadFile(com.meltano.eform.upload.bean.FcAttachBean)
	 */
	public InputStream doDownloadFile(FcAttachBean fcAttachBean)
			throws Exception {
		FcAttachDao fcAttachDao = new FcAttachDao();
		Blob content = fcAttachDao.getContentByPK(fcAttachBean.getAttachid());
		// The stream reads from the Blob the DAO returned.
		return content.getBinaryStream();
	}

}
