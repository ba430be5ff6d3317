-- eForm database schema (Oracle types), run by H2 in Oracle mode each time the database opens
-- (INIT=RUNSCRIPT FROM 'classpath:schema.sql'); every statement may run again on an existing database.
-- Project tables (tb_*, fc_*, td_form_*, td_octl_*, BUSINESSCODE), the platform's td_sm_* tables and
-- the sequences the code draws from; then the seed rows the code assumes.

CREATE TABLE IF NOT EXISTS tb_form_class (
  ec_id VARCHAR2(50) NOT NULL PRIMARY KEY, ec_name VARCHAR2(200), ec_upid VARCHAR2(50), app_id VARCHAR2(50),
  ec_sn NUMBER(10), ec_desc VARCHAR2(500));

CREATE TABLE IF NOT EXISTS tb_form (
  eform_id VARCHAR2(50), djid NUMBER(20) NOT NULL, store_type VARCHAR2(20), remark VARCHAR2(500),
  dj_ver VARCHAR2(20), dj_name VARCHAR2(200), creator VARCHAR2(100), creattime DATE,
  publishstate VARCHAR2(2), publishtime DATE, publisher VARCHAR2(100), dj_mtype NUMBER(1) DEFAULT 0,
  procattr NUMBER(1) DEFAULT 0, hasoffice NUMBER(1) DEFAULT 0, hasupload NUMBER(1) DEFAULT 0,
  hasgaeditor NUMBER(1) DEFAULT 0, hasext NUMBER(1) DEFAULT 0, hashtm NUMBER(1) DEFAULT 0,
  ds_ids VARCHAR2(1000), dj_log NUMBER(1) DEFAULT 0, dj_protect NUMBER(1) DEFAULT 0, cssfolder VARCHAR2(200));

CREATE TABLE IF NOT EXISTS fc_billzl (
  djid NUMBER(20) NOT NULL, djsn VARCHAR2(50), dj_name VARCHAR2(200), djlx VARCHAR2(50),
  djposition VARCHAR2(200), designtext CLOB, xmltext CLOB, stmptable VARCHAR2(4000), isfunction VARCHAR2(10));

CREATE TABLE IF NOT EXISTS tb_form_datastru (
  frmstru_id VARCHAR2(50) NOT NULL, djid NUMBER(20), ds_id VARCHAR2(100), ds_type NUMBER(2),
  ds_tbname VARCHAR2(200), ds_sql VARCHAR2(4000), remark VARCHAR2(500), uploadattr NUMBER(1) DEFAULT 0,
  ds_primary VARCHAR2(100));

CREATE TABLE IF NOT EXISTS td_form_ctrlattr (
  ctrlattr_id VARCHAR2(50) NOT NULL, djid NUMBER(20), ctrl_id VARCHAR2(100), oid VARCHAR2(50),
  ctrl_cnname VARCHAR2(200), field_type VARCHAR2(50), init_value VARCHAR2(1000), field_desc VARCHAR2(1000));

CREATE TABLE IF NOT EXISTS td_form_perattr (
  perattr_id VARCHAR2(50) NOT NULL, djid NUMBER(20), ctrl_id VARCHAR2(100), oid VARCHAR2(50),
  per_type VARCHAR2(20));

CREATE TABLE IF NOT EXISTS tb_formcopy (new_djid VARCHAR2(50), old_djid VARCHAR2(50));

CREATE TABLE IF NOT EXISTS tb_form_instance (djid VARCHAR2(50), cc_form_instanceid VARCHAR2(50));

CREATE TABLE IF NOT EXISTS tb_ctrl_design (djid VARCHAR2(50), ctrlid VARCHAR2(100), ctrlxml CLOB);

CREATE TABLE IF NOT EXISTS tb_ctrl_dataset_run (
  djid VARCHAR2(50), ctrlid VARCHAR2(100), cc_form_instanceid VARCHAR2(50), ds_type NUMBER(2),
  ds_sql VARCHAR2(4000), ds_tbname VARCHAR2(200), remark VARCHAR2(500));

CREATE TABLE IF NOT EXISTS tb_ctrl_upload_run (
  djid VARCHAR2(50), ctrlid VARCHAR2(100), cc_form_instanceid VARCHAR2(50), ctrl_insid VARCHAR2(50),
  allowdelete NUMBER(1));

CREATE TABLE IF NOT EXISTS tb_ctrl_office_run (
  djid VARCHAR2(50), ctrlid VARCHAR2(100), cc_form_instanceid VARCHAR2(50), ctrl_insid VARCHAR2(50),
  status VARCHAR2(10));

CREATE TABLE IF NOT EXISTS td_form_gaeditdata (
  uri VARCHAR2(200), gadata BLOB, djid VARCHAR2(50), ctrlid VARCHAR2(100), cc_form_instanceid VARCHAR2(50),
  ctrl_insid VARCHAR2(50));

CREATE TABLE IF NOT EXISTS fc_attach (
  attachid VARCHAR2(50) NOT NULL PRIMARY KEY, djbh VARCHAR2(50), djsn VARCHAR2(50), filename VARCHAR2(500),
  extend VARCHAR2(50), filepos VARCHAR2(1000), bz VARCHAR2(1000), cc_form_instanceid VARCHAR2(50),
  upload_mode VARCHAR2(2), creator VARCHAR2(100), attachcontent BLOB);

CREATE TABLE IF NOT EXISTS fc_attacheref (
  refid VARCHAR2(50) NOT NULL PRIMARY KEY, ref_ctrl_insid VARCHAR2(50), note VARCHAR2(1000), addtime DATE,
  ref_attache_id VARCHAR2(50), ref_type VARCHAR2(2), djbh VARCHAR2(50));

CREATE TABLE IF NOT EXISTS fc_maxbh (biaoshi VARCHAR2(20) NOT NULL PRIMARY KEY, recnum NUMBER(10));

CREATE TABLE IF NOT EXISTS fc_zlsel (
  fangabh VARCHAR2(50) NOT NULL PRIMARY KEY, dialog_hei NUMBER(5), dialog_wid NUMBER(5), multisel VARCHAR2(2),
  undispflds VARCHAR2(1000), sqls VARCHAR2(4000));

CREATE TABLE IF NOT EXISTS fc_tblist (
  tbid NUMBER(10) NOT NULL, tbname VARCHAR2(100), chnname VARCHAR2(200), tbtype VARCHAR2(50), dbname VARCHAR2(50));

CREATE TABLE IF NOT EXISTS fc_fldlist (
  fldid NUMBER(10) NOT NULL, tbid NUMBER(10), fdname VARCHAR2(100), chnname VARCHAR2(200), fdtype VARCHAR2(20),
  fdsize NUMBER(10), fddec NUMBER(5), dbname VARCHAR2(50));

CREATE TABLE IF NOT EXISTS businesscode (
  codeid VARCHAR2(50) NOT NULL PRIMARY KEY, package VARCHAR2(200), classname VARCHAR2(200),
  importstr VARCHAR2(4000), javacode CLOB);

CREATE TABLE IF NOT EXISTS td_octl_template_file (
  templateid NUMBER(10), recordid VARCHAR2(50) NOT NULL, filename VARCHAR2(200), filetype VARCHAR2(50),
  filesize NUMBER(20), filedate DATE, filebody BLOB, filepath VARCHAR2(500), username VARCHAR2(100),
  descript VARCHAR2(500), org_id VARCHAR2(50), record_sn NUMBER(10));

CREATE TABLE IF NOT EXISTS td_octl_template_grant (
  recordid VARCHAR2(50), user_id VARCHAR2(50), user_realname VARCHAR2(100), granttype VARCHAR2(10),
  role_id VARCHAR2(50), role_name VARCHAR2(100));

CREATE TABLE IF NOT EXISTS td_octl_template_bookmarks (
  bookmarkid NUMBER(10), recordid VARCHAR2(50), bookmarkname VARCHAR2(200));

CREATE TABLE IF NOT EXISTS td_octl_bookmarks (
  bookmarkid NUMBER(10) NOT NULL, bookmarkname VARCHAR2(200), bookmarkdesc VARCHAR2(500), bookmarktext VARCHAR2(4000));

CREATE TABLE IF NOT EXISTS td_octl_gwcs_file (
  recordid VARCHAR2(50) NOT NULL, filename VARCHAR2(200), filetype VARCHAR2(50), filesize NUMBER(20),
  filedate DATE, filebody BLOB, filepath VARCHAR2(500), username VARCHAR2(100), descript VARCHAR2(500));

CREATE TABLE IF NOT EXISTS td_sm_user (
  user_id NUMBER(10) NOT NULL PRIMARY KEY, user_sn NUMBER(10), user_name VARCHAR2(100) NOT NULL,
  user_password VARCHAR2(100), user_realname VARCHAR2(100), user_sex VARCHAR2(10), user_email VARCHAR2(100),
  user_mobiletel1 VARCHAR2(50), user_type VARCHAR2(10), user_isvalid NUMBER(1) DEFAULT 1, user_regdate DATE,
  remark1 VARCHAR2(500));

CREATE TABLE IF NOT EXISTS td_sm_organization (
  org_id VARCHAR2(50) NOT NULL PRIMARY KEY, org_sn NUMBER(10), org_name VARCHAR2(200), parent_id VARCHAR2(50),
  org_level NUMBER(3), orgnumber VARCHAR2(50), org_desc VARCHAR2(500), remark5 VARCHAR2(200), creatingtime DATE);

CREATE TABLE IF NOT EXISTS td_sm_job (
  job_id VARCHAR2(50) NOT NULL PRIMARY KEY, job_name VARCHAR2(200), job_number VARCHAR2(50), job_desc VARCHAR2(500),
  job_sn NUMBER(10));

CREATE TABLE IF NOT EXISTS td_sm_userjoborg (
  user_id NUMBER(10) NOT NULL, job_id VARCHAR2(50), org_id VARCHAR2(50) NOT NULL, same_job_user_sn NUMBER(10),
  job_sn NUMBER(10));

CREATE TABLE IF NOT EXISTS td_sm_role (
  role_id VARCHAR2(50) NOT NULL PRIMARY KEY, role_name VARCHAR2(100), role_type VARCHAR2(20), role_desc VARCHAR2(500));

CREATE TABLE IF NOT EXISTS td_sm_userrole (user_id NUMBER(10) NOT NULL, role_id VARCHAR2(50) NOT NULL);

CREATE TABLE IF NOT EXISTS td_sm_restype (restype_id VARCHAR2(50) NOT NULL PRIMARY KEY, restype_name VARCHAR2(100));

CREATE TABLE IF NOT EXISTS td_sm_res (
  res_id VARCHAR2(50) NOT NULL, title VARCHAR2(200), restype_id VARCHAR2(50), parent_id VARCHAR2(50));

CREATE TABLE IF NOT EXISTS td_sm_roleresop (
  op_id VARCHAR2(50), res_id VARCHAR2(50) NOT NULL, role_id VARCHAR2(50) NOT NULL, restype_id VARCHAR2(50),
  types VARCHAR2(10));

CREATE TABLE IF NOT EXISTS td_sm_logmodule (logmodule VARCHAR2(100) NOT NULL PRIMARY KEY, status VARCHAR2(2));

CREATE TABLE IF NOT EXISTS td_sm_log (
  log_id NUMBER(20) NOT NULL PRIMARY KEY, log_operuser VARCHAR2(200), op_orgid VARCHAR2(50), oper_module VARCHAR2(100),
  log_visitorial VARCHAR2(100), log_opertime DATE, log_content VARCHAR2(4000));

CREATE TABLE IF NOT EXISTS td_epp_module (
  module_id VARCHAR2(50), module_name VARCHAR2(200), app_id VARCHAR2(50), obj_id VARCHAR2(50), obj_type VARCHAR2(20));

CREATE TABLE IF NOT EXISTS td_wf_formbind (djid VARCHAR2(50), proc_def_id VARCHAR2(100));

CREATE TABLE IF NOT EXISTS td_wf_eform_step (
  busi_id VARCHAR2(50), proc_ins_id VARCHAR2(50), act_ins_id VARCHAR2(50), act_def_id VARCHAR2(100),
  oper_type VARCHAR2(20), user_name VARCHAR2(100), oper_time DATE);

CREATE SEQUENCE IF NOT EXISTS seq_djid_ins START WITH 1;
CREATE SEQUENCE IF NOT EXISTS seq_gaeditor_ins START WITH 1;
CREATE SEQUENCE IF NOT EXISTS seq_office_ins START WITH 1;
CREATE SEQUENCE IF NOT EXISTS seq_upload_ins START WITH 1;
CREATE SEQUENCE IF NOT EXISTS seq_other_ins START WITH 1;
CREATE SEQUENCE IF NOT EXISTS seq_td_sm_log START WITH 1;

INSERT INTO td_sm_user SELECT * FROM (VALUES (1, 1, 'admin', '123456', '系统管理员', NULL, NULL, NULL, NULL, 1, NULL, NULL)) WHERE NOT EXISTS (SELECT 1 FROM td_sm_user WHERE user_id = 1);
INSERT INTO td_sm_role SELECT * FROM (VALUES ('1', '系统管理员', NULL, NULL)) WHERE NOT EXISTS (SELECT 1 FROM td_sm_role WHERE role_id = '1');
INSERT INTO td_sm_userrole SELECT * FROM (VALUES (1, '1')) WHERE NOT EXISTS (SELECT 1 FROM td_sm_userrole WHERE user_id = 1 AND role_id = '1');
INSERT INTO td_sm_organization SELECT * FROM (VALUES ('1', 1, '本单位', '0', 1, NULL, NULL, '本单位', NULL)) WHERE NOT EXISTS (SELECT 1 FROM td_sm_organization WHERE org_id = '1');
INSERT INTO td_sm_userjoborg SELECT * FROM (VALUES (1, NULL, '1', 1, 1)) WHERE NOT EXISTS (SELECT 1 FROM td_sm_userjoborg WHERE user_id = 1 AND org_id = '1');
INSERT INTO td_sm_restype SELECT * FROM (VALUES ('org', '机构资源')) WHERE NOT EXISTS (SELECT 1 FROM td_sm_restype WHERE restype_id = 'org');
INSERT INTO td_sm_logmodule SELECT * FROM (VALUES ('表单管理', '1')) WHERE NOT EXISTS (SELECT 1 FROM td_sm_logmodule WHERE logmodule = '表单管理');
INSERT INTO tb_form_class SELECT * FROM (VALUES ('1', '表单分类', '0', 'module', 1, NULL)) WHERE NOT EXISTS (SELECT 1 FROM tb_form_class WHERE ec_id = '1');
