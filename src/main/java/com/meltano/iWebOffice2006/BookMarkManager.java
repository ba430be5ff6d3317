/*
 * Runs a given select for one page and turns each row into a BookMarkBean, reading the four
 * columns by their upper-case names. The returned ListInfo carries that page's beans together with
 * the total size the database utility reports for the query, which the pager uses.
 */
package com.meltano.iWebOffice2006;

import com.frameworkset.common.poolman.DBUtil;
import com.frameworkset.util.ListInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: BookMarkManager</p>
 * <p>Description: 模板书签类</p>
 */
public class BookMarkManager 
{

    public ListInfo getBookMarkListinfo(String sql, int offset, int maxItem) throws SQLException {
        DBUtil db = new DBUtil();
        ListInfo listInfo = new ListInfo();
        List tempList = new ArrayList();
        db.executeSelect(sql, offset, maxItem);
        BookMarkBean bookMark = null;
        // An empty result leaves an empty list in the ListInfo rather than null.
        for (int i = 0; i < db.size(); i++) {
            bookMark = new BookMarkBean();
            bookMark.setBookMarkDesc(db.getString(i, "BOOKMARKDESC"));
            bookMark.setBookMarkID(db.getString(i, "BOOKMARKID"));
            bookMark.setBookMarkName(db.getString(i, "BOOKMARKNAME"));
            bookMark.setBookMarkText(db.getString(i, "BOOKMARKTEXT"));
            
            tempList.add(bookMark);
        }
        listInfo.setDatas(tempList);
        listInfo.setTotalSize(db.getTotalSize());

        return listInfo;
    }    
}
