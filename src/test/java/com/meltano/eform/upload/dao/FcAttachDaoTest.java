package com.meltano.eform.upload.dao;

import static org.junit.Assert.assertArrayEquals;

import com.meltano.eform.upload.bean.FcAttachBean;

import java.io.ByteArrayInputStream;
import java.sql.Blob;

import org.junit.Test;

/** An attachment's content goes in through the FOR UPDATE locator of its row and comes back the same. */
public class FcAttachDaoTest {

	@Test
	public void contentWrittenThroughLocatorIsReadBack() throws Exception {
		FcAttachDao dao = new FcAttachDao();
		FcAttachBean bean = new FcAttachBean();
		bean.setAttachid("att-dao-1");
		bean.setFilename("a.bin");
		bean.setUpload_mode("1");
		dao.insert(bean);
		byte[] content = new byte[2500];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 7);
		}
		dao.insertContent("att-dao-1", new ByteArrayInputStream(content));
		Blob blob = dao.getContentByPK("att-dao-1");
		assertArrayEquals(content, blob.getBytes(1, (int) blob.length()));
	}
}
