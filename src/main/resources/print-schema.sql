-- Schema of the in-memory store: the tables of the project's SQL and of the entities in print-entities.json,
-- with only the columns they use. Multilingual texts of an entity with a localeTable sit there (fid, flocaleid, column).
CREATE TABLE t_bas_printtplinfo (fid BIGINT PRIMARY KEY, fprinttplid VARCHAR(64), fcreateorg BIGINT, fctrlstrategy VARCHAR(10), fmodifytime TIMESTAMP, fmodifierid BIGINT, fnumber VARCHAR(2000), fname VARCHAR(2000), fenable VARCHAR(100), fisdefault VARCHAR(1), ftype VARCHAR(2000), ftemplatetype VARCHAR(2000), fbillformid VARCHAR(64));
CREATE TABLE t_bas_printtplinfousage (fid BIGINT PRIMARY KEY, fuseorgid BIGINT, fdataid BIGINT, fctrlstrategy VARCHAR(10), fisassign VARCHAR(1), fcreateorgid BIGINT);
CREATE TABLE t_svc_printmeta_l (fpkid VARCHAR(64) PRIMARY KEY, fid VARCHAR(64), flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE t_bas_printingscheme (fid BIGINT PRIMARY KEY, fbillformid VARCHAR(64), fispreference VARCHAR(1), fmodifytime TIMESTAMP, fnumber VARCHAR(2000), fname VARCHAR(2000), fenable VARCHAR(100), fdefaulttemplate VARCHAR(2000), fdefaultprinter VARCHAR(2000), fapproveline VARCHAR(2000), fordertype VARCHAR(2000), fincludesubmit VARCHAR(1), fincludeimage VARCHAR(1));
CREATE TABLE t_bas_userprintersetting (fentryid BIGINT PRIMARY KEY, fid BIGINT, fuserid BIGINT, fprinterid BIGINT);
CREATE TABLE t_bas_userprinter (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fprintservice BIGINT, fname VARCHAR(2000), fenable VARCHAR(100));
CREATE TABLE t_bas_cloudprinter (fid BIGINT PRIMARY KEY, fname VARCHAR(255), fnumber VARCHAR(2000), fenable VARCHAR(100), fprinteraddress VARCHAR(2000), fgroupid BIGINT, fcreateorgid BIGINT, fserviceid BIGINT);
CREATE TABLE t_bas_cloudprinter_l (fpkid VARCHAR(64) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE t_meta_bizapp (fid VARCHAR(64) PRIMARY KEY, fmasterid VARCHAR(64), ftype VARCHAR(1), fnumber VARCHAR(2000), fname VARCHAR(2000), fbizcloudid VARCHAR(64), fisv VARCHAR(2000));
CREATE TABLE t_perm_userorg (fuserid BIGINT, forgid BIGINT, fallorg VARCHAR(1) DEFAULT '0');
CREATE TABLE t_perm_userfunc (fuserid BIGINT, fformid VARCHAR(64), fpermitemid VARCHAR(64));
CREATE TABLE t_svc_printmeta (fid VARCHAR(64) PRIMARY KEY, fmasterid VARCHAR(2000), fnumber VARCHAR(2000), fformid VARCHAR(2000), ftype VARCHAR(2000), ftpltype VARCHAR(2000), fbizappid VARCHAR(2000), fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, forgid BIGINT, fstatus VARCHAR(2000), fenable VARCHAR(100), fversion VARCHAR(2000));
CREATE TABLE t_bas_printingschemeentry (fid BIGINT, fseq INT, fentryid BIGINT PRIMARY KEY, fischecked VARCHAR(1), ffiltertemplateid VARCHAR(2000), ffiltername VARCHAR(2000), ffiltercondition VARCHAR(2000), ffiltertype INT);
CREATE TABLE t_bas_billtype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(2000), fname VARCHAR(2000), fenable VARCHAR(100), fbillformid VARCHAR(64), fprintafteraudit VARCHAR(1), fcontrolprintcount VARCHAR(1), fmaxprintcount INT, fdefprinttemplate VARCHAR(2000));
CREATE TABLE t_bas_printlogs (fid BIGINT PRIMARY KEY, fformid VARCHAR(2000), fbilltypeid BIGINT, fcreatetime TIMESTAMP, fcreaterid BIGINT, ftemplate VARCHAR(2000), fbizobjid VARCHAR(2000), foperationtype VARCHAR(2000));
CREATE TABLE t_svc_printtask (fid BIGINT PRIMARY KEY, fnumber VARCHAR(2000), fname VARCHAR(2000), faccountid VARCHAR(2000), fserviceid VARCHAR(2000), fbsdprinterid BIGINT, fprinteraddress VARCHAR(2000), fconfigkey VARCHAR(2000), fcacheid VARCHAR(2000), fprintstatus VARCHAR(2000), ffilepath VARCHAR(2000), fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fenable VARCHAR(100), fprinttype VARCHAR(2000), fcreatorid VARCHAR(2000), fcreatetimestamp BIGINT);
CREATE TABLE t_bas_cloudprintservice (fid BIGINT PRIMARY KEY, fnumber VARCHAR(2000), fname VARCHAR(2000), fenable VARCHAR(100), fservicetype VARCHAR(2000));
CREATE TABLE t_org_org (fid BIGINT PRIMARY KEY, fnumber VARCHAR(2000), fname VARCHAR(2000), fenable VARCHAR(100));
CREATE TABLE t_org_view (fid BIGINT PRIMARY KEY, fnumber VARCHAR(2000), fname VARCHAR(2000));
CREATE TABLE t_org_structure (fid BIGINT PRIMARY KEY, forgid BIGINT, fparentid BIGINT, fviewid BIGINT, fisleaf VARCHAR(1), flongnumber VARCHAR(2000));
CREATE TABLE t_sec_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(2000), fname VARCHAR(2000), fenable VARCHAR(100), fmasterid BIGINT, fusertype VARCHAR(2000));
CREATE TABLE t_meta_entityobject (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(2000), fname VARCHAR(2000), fmodeltype VARCHAR(2000), fbizappid VARCHAR(64), fistemplate VARCHAR(1));
CREATE TABLE t_meta_unitrelform (fid BIGINT PRIMARY KEY, fbizappid VARCHAR(2000), fbizunitid VARCHAR(2000), fformid VARCHAR(2000));
CREATE TABLE t_svc_prtfont (fid BIGINT PRIMARY KEY, fnumber VARCHAR(2000), fname VARCHAR(2000), ffontname VARCHAR(2000), ftenantid VARCHAR(2000), fsource VARCHAR(2000), fbillstatus VARCHAR(2000), falias VARCHAR(2000));
CREATE TABLE t_inte_programme (fid BIGINT PRIMARY KEY, fnumber VARCHAR(2000), fname VARCHAR(2000));
CREATE TABLE t_meta_formmeta (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(2000), fname VARCHAR(2000), fmodeltype VARCHAR(2000), fbizappid VARCHAR(2000), fbasedatafield VARCHAR(2000), fisv VARCHAR(2000), fmodifierid BIGINT);
CREATE TABLE t_meta_bizcloud (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(2000), fname VARCHAR(2000));
