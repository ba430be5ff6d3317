/*
 * Serializable holder for one bookmark row, keeping its ID, name, description and text as strings.
 * BookMarkManager creates one per result row, fills it through the setters and collects the beans
 * into a page list.
 */
package com.meltano.iWebOffice2006;

import java.io.Serializable;

public class BookMarkBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private String bookMarkID;
    private String bookMarkName;
    private String bookMarkDesc;
    /**
     * Filled from the BOOKMARKTEXT column. The no-argument constructor sets nothing, so each field
     * stays null until its setter runs.
     */
    private String bookMarkText;

    public BookMarkBean() {
    }

    public String getBookMarkID() {
        return bookMarkID;
    }

    public void setBookMarkID(String bookMarkID) {
        this.bookMarkID = bookMarkID;
    }

    public String getBookMarkName() {
        return bookMarkName;
    }

    public void setBookMarkName(String bookMarkName) {
        this.bookMarkName = bookMarkName;
    }

    public String getBookMarkDesc() {
        return bookMarkDesc;
    }

    public void setBookMarkDesc(String bookMarkDesc) {
        this.bookMarkDesc = bookMarkDesc;
    }

    public String getBookMarkText() {
        return bookMarkText;
    }

    public void setBookMarkText(String bookMarkText) {
        this.bookMarkText = bookMarkText;
    }
}
