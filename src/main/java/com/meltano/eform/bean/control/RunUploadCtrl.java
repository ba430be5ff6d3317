package com.meltano.eform.bean.control;

import com.meltano.eform.business.ControlRunManager;
import com.meltano.eform.util.PathTool;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * <wlk>文档信息Dom4j 对象
 * 1,提供文档信息Dom4j的各种操作接口
 * <wlk>
 * 
 */
public class RunUploadCtrl extends RunCommonCtrl {

	private String ctrl_insid;

	private int allowDelete;

	public RunUploadCtrl() {
	}

	public RunUploadCtrl(String djid, String ctrlId) {
		super(djid, ctrlId);
	}

	public RunUploadCtrl(String djid, String ctrlId, String cc_form_instanceid) {
		super(djid, ctrlId, cc_form_instanceid);
	}

	public RunUploadCtrl(String djid, String ctrlId, String cc_form_instanceid, String ctrl_insid) {
		super(djid, ctrlId, cc_form_instanceid);
		this.ctrl_insid = ctrl_insid;
	}

	public RunUploadCtrl(String djid, String ctrlId, String cc_form_instanceid, String ctrl_insid, int allowDelete) {
		this(djid, ctrlId, cc_form_instanceid, ctrl_insid);
		this.allowDelete = allowDelete;
	}

	public int getAllowDelete() {
		return allowDelete;
	}

	public void setAllowDelete(int allowDelete) {
		this.allowDelete = allowDelete;
	}

	public String getCtrl_insid() {
		return ctrl_insid;
	}

	public void setCtrl_insid(String ctrl_insid) {
		this.ctrl_insid = ctrl_insid;
	}

	/**
	 * Hands this object to ControlRunManager.saveRunUpload and returns its result unchanged.
	 */
	public boolean save() {
		return ControlRunManager.saveRunUpload(this);
	}

	/**
	 * 删除文件
	 * 第一个节点中是文件的存放路径, 其余节点中的文件名对应的文件逐个删除
	 * 
	 * @param req
	 * @return 最后一次删除出错的错误信息, 没有出错时为空串
	 */
	public String DelUploadFile(HttpServletRequest req) {
		// The root needs at least one child element, since get(0) below throws on an empty root.
		Element root = document.getRootElement();

		// 第一个节点(虚拟路径)
		Element firstEle = (Element) root.elements().get(0);
		String vPath = firstEle.getText();

		// 物理路径
		String sPath = PathTool.ToPhyPath(req, vPath);

		String sErr = "";
		String filename = "";
		int index = 0;
		File oFile;
		// The iterator walks the same children in order, so the first one, already read as the
		// path, is skipped by the index check.
		Iterator fileElements = root.elementIterator();
		while (fileElements.hasNext()) {
			Element subEle = (Element) fileElements.next();
			if (index == 0) {
				index++;
				continue;
			}
			filename = subEle.getText();

			try
			{
				// The name is appended to sPath with no separator added, so sPath must end with one,
				// or the name start with one, for the file to sit inside it.
				oFile = new File(sPath + filename);
				if (!isInsideDir(sPath, filename, oFile)) {
					sErr = "文件路径不在上传目录内: " + filename;
					// A rejected name only records a message and the loop goes on; any later error
					// overwrites it, so only the last one is returned.
					continue;
				}
				oFile.delete();
			} catch (Exception e) {

				sErr = e.getMessage();
			}
		}

		return sErr;
	}

	private static boolean isInsideDir(String sPath, String filename, File file) throws IOException {
		String basePath = new File(sPath).getAbsoluteFile().getCanonicalPath();
		// Without a separator on either side, sPath + filename lands beside sPath, e.g. "/up/pre" +
		// "a.doc" is "/up/prea.doc", so the file's path need only begin with sPath's.
		// Else the trailing separator stops a base of "/up" from matching a sibling such as "/upload".
		if ((sPath.endsWith("/") || sPath.endsWith("\\") || filename.startsWith("/") || filename.startsWith("\\"))
				&& !basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// Canonical paths resolve ".." and links, so a name like "../x" fails this prefix test.
		return file.getCanonicalPath().startsWith(basePath);
	}
}
