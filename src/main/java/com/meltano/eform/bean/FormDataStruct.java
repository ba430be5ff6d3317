/*
 * Mutable holder for one dataset definition. Its fields are djid, DS_ID, DS_TYPE, DS_SQL,
 * DS_TBNAME, five REF_DS slots, REMARK, uploadattr and ds_primary. Each field has a getter and a
 * setter that assign directly with no checks. Unlike the other beans it is not Serializable, and
 * its String fields start as null rather than empty.
 */
package com.meltano.eform.bean;

public class FormDataStruct {
	String djid;
	String DS_ID;
	int DS_TYPE;
	String DS_SQL;
	String DS_TBNAME;
	/**
	 * The five REF_DS slots are independent fields with their own accessors; none is linked to or
	 * checked against another.
	 */
	String REF_DS1;
	String REF_DS2;
	String REF_DS3;
	String REF_DS4;
	String REF_DS5;
	String REMARK;
    /**
     * Left at 0 until setUploadattr is called, as is DS_TYPE.
     */
    int uploadattr;
    
    String ds_primary;

	public String getDjid() {
		return djid;
	}

	public void setDjid(String djid) {
		this.djid = djid;
	}

	public String getDS_ID() {
		return DS_ID;
	}

	public void setDS_ID(String ds_id) {
		DS_ID = ds_id;
	}

	public int getDS_TYPE() {
		return DS_TYPE;
	}

	public void setDS_TYPE(int ds_type) {
		DS_TYPE = ds_type;
	}

	public String getDS_SQL() {
		return DS_SQL;
	}

	public void setDS_SQL(String ds_sql) {
		DS_SQL = ds_sql;
	}

	public String getDS_TBNAME() {
		return DS_TBNAME;
	}

	public void setDS_TBNAME(String ds_tbname) {
		DS_TBNAME = ds_tbname;
	}

	public String getREF_DS1() {
		return REF_DS1;
	}

	public void setREF_DS1(String ref_ds1) {
		REF_DS1 = ref_ds1;
	}

	public String getREF_DS2() {
		return REF_DS2;
	}

	public void setREF_DS2(String ref_ds2) {
		REF_DS2 = ref_ds2;
	}

	public String getREF_DS3() {
		return REF_DS3;
	}

	public void setREF_DS3(String ref_ds3) {
		REF_DS3 = ref_ds3;
	}

	public String getREF_DS4() {
		return REF_DS4;
	}

	public void setREF_DS4(String ref_ds4) {
		REF_DS4 = ref_ds4;
	}

	public String getREF_DS5() {
		return REF_DS5;
	}

	public void setREF_DS5(String ref_ds5) {
		REF_DS5 = ref_ds5;
	}

	public String getREMARK() {
		return REMARK;
	}

	public void setREMARK(String remark) {
		REMARK = remark;
	}
	public int getUploadattr() {
		return uploadattr;
	}

	public void setUploadattr(int uploadattr) {
		this.uploadattr = uploadattr;
	}
	
	public String getDs_primary() {
		return ds_primary;
	}

	public void setDs_primary(String ds_primary) {
		this.ds_primary = ds_primary;
	}
	   
}
