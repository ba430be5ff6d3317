/*
 * Pager data source for bookmark rows. It picks a schema prefix from the current system ID, builds
 * a select over the bookmark table sorted by descending BookMarkID, and passes it to
 * BookMarkManager with the page offset and size.
 */
package com.meltano.iWebOffice2006;

import com.frameworkset.common.tag.pager.DataInfoImpl;
import com.frameworkset.util.ListInfo;

import java.sql.SQLException;

/**
 * <p>Title: BookMarkList</p>
 * <p>Description: 模板书签列表</p>
 */
public class BookMarkList  extends DataInfoImpl 
{
	
	private static final long serialVersionUID = 1L;

	public BookMarkList() {
	}

	protected ListInfo getDataList(String sortKey, boolean desc,
			long startIndex, int num) {
		String appUserName = "";
		String app_id = accessControl.getCurrentSystemID();
		// Any system ID other than "module" (case ignored) reads from its own schema; for example,
		// ID "oa" gives APP_oa.TD_OCTL_BookMarks.
		if(!app_id.equalsIgnoreCase("module"))
			appUserName = "APP_" + app_id + ".";
		ListInfo listInfo = new ListInfo();
		// sortKey and desc are not used here, so the order is always descending BookMarkID.
		String sql = "select * from " + appUserName + "TD_OCTL_BookMarks order by BookMarkID desc";
		try {
			listInfo = (new BookMarkManager()).getBookMarkListinfo(sql, 
                                                                   (int)startIndex, num);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return listInfo;
	}

	protected ListInfo getDataList(String sortKey, boolean desc) {
		return null;
	}

}
