package com.meltano.eform.tags;

import com.frameworkset.common.poolman.SQLExecutor;

/**
 * Organisations, users, roles, jobs, form classes, forms, templates and bookmarks the tag tests look at, in the web
 * app's own pool (bboss is shared with the test's class loader); made once per JVM.
 * 长沙市人民政府 (70) under the top (0) holds 办公厅 (71, holding 秘书处 73) and 财政局 (72); the mayor (702) sits in
 * 70, the clerk (701) in 71 and holds the organisation resources 70 and 71 only; admin (1) holds role 1. Another
 * 办公厅 (74) under the top holds a user (703) and no organisation.
 */
final class TagData {

	private static boolean made;

	static synchronized void make() throws Exception {
		if (made)
			return;
		org("70", "长沙市人民政府", "0");
		org("71", "办公厅", "70");
		org("72", "财政局", "70");
		org("73", "秘书处", "71");
		org("74", "办公厅", "0");
		user(701, "clerk7", "文书", "71");
		user(702, "mayor7", "市长", "70");
		user(703, "clerk74", "收发员", "74");
		for (String org : new String[] { "70", "71" })
			sql("insert into td_sm_roleresop (res_id, role_id, restype_id, types) values (?, '701', 'org', 'user')", org);
		sql("merge into td_sm_job key(job_id) values ('1', '系统岗位', '0', null, 0)");
		sql("insert into td_sm_job (job_id, job_name, job_number) values ('701', '科员', '2')");
		sql("insert into td_sm_job (job_id, job_name, job_number) values ('702', '科长', '1')");
		sql("insert into tb_form_class (ec_id, ec_name, ec_upid, app_id) values ('75', '公文类', '0', 'module')");
		sql("insert into tb_form_class (ec_id, ec_name, ec_upid, app_id) values ('76', '收文', '75', 'module')");
		sql("insert into tb_form_class (ec_id, ec_name, ec_upid, app_id) values ('78', 'Tom''s', '75', 'module')");
		for (int i = 1; i <= 3; i++) {
			sql("insert into tb_form_class (ec_id, ec_name, ec_upid, app_id) values (?, ?, '0', 'app7')", "77" + i, "分类" + i);
			sql("insert into tb_form (eform_id, djid, dj_name, creattime, publishstate, dj_mtype) values ('75', ?, ?, ?, '1', 0)",
					7500 + i, "表单" + i, day(i));
			sql("insert into tb_form (eform_id, djid, dj_name, creattime, dj_mtype) values ('76', ?, ?, ?, 1)", 7600 + i, "模板" + i, day(i));
			sql("insert into td_octl_template_file (templateid, recordid, filename, filetype, descript, org_id) values (?, ?, ?, '套红', ?, '71')",
					i, "870" + i, "正文" + i, "说明" + i);
			sql("insert into td_octl_template_grant (recordid, user_id, granttype) values (?, '1', 'user')", "870" + i);
			sql("insert into td_octl_bookmarks (bookmarkid, bookmarkname, bookmarkdesc) values (?, ?, ?)", 9700 + i, "书签" + i, "描述" + i);
		}
		made = true;
	}

	/** i days ago */
	private static java.sql.Timestamp day(int i) {
		return new java.sql.Timestamp(System.currentTimeMillis() - i * 86400000L);
	}

	private static void org(String id, String name, String parent) throws Exception {
		sql("insert into td_sm_organization (org_id, org_sn, org_name, parent_id) values (?, ?, ?, ?)", id, Integer.valueOf(id), name, parent);
	}

	private static void user(int id, String account, String name, String org) throws Exception {
		sql("insert into td_sm_user (user_id, user_name, user_realname) values (?, ?, ?)", id, account, name);
		sql("insert into td_sm_userjoborg (user_id, org_id, same_job_user_sn) values (?, ?, 1)", id, org);
	}

	static void sql(String sql, Object... values) throws Exception {
		SQLExecutor.update(sql, values);
	}
}
