/*
 * Tests how print templates are matched to bills and how the print operations behave when a bill
 * or list view runs them. Each test builds its own bill entity through Fx: rows in a shared table,
 * bill types, templates, preference schemes and the user's print setting. A test then either calls
 * TplMatcherUtil directly or runs an operation through run() on a view. It follows the forms the
 * operation shows (progress, chooser, preview tabs), reads the produced PDF or download bytes, and
 * checks print counts and print logs. context() must set the request context before each test, an
 * Fx must exist before its helpers are used, and progress() must follow an operation that has just
 * shown the progress form.
 */
package kd.bos.form.operate.printop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSource;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.print.PrintDataProgressFormPlugin;
import kd.bos.form.plugin.print.PrintSelectTemplatePlugin;
import kd.bos.form.plugin.print.PrintTaskClick;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.print.business.scheme.dao.PrintConditionDao;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.print.matchtpl.MatcherResult;
import kd.bos.print.matchtpl.MatcherTpl;
import kd.bos.print.matchtpl.TplMatcherParam;
import kd.bos.print.matchtpl.TplMatcherUtil;

/**
 * Template matching and the print operations, started as the host starts them on a
 * bill or list view. {@link Fx} builds one fresh bill entity per test, so tests share no state.
 */
public class MatchJobsTest {
    /**
     * The same id is used for the request context in context() and as the owner of settings
     * written by Fx.setting, so those settings belong to the user the tests run as.
     */
    public static final long USER = 1001L;

    /** One bill entity (own id, shared table) with its bills, bill types, templates and scheme. */
    public static class Fx {
        /**
         * Static, so the create statement runs at most once while the class stays loaded; the "if
         * not exists" clause also covers a table left by earlier runs.
         */
        private static boolean tableMade;
        /**
         * Entity id; because it ends with a freshly generated id, each Fx has its own entity, and
         * it serves as form id, entity id and formid column value in every row the fixture writes.
         */
        public final String bill;

        public Fx() {
            if (!tableMade) {
                // All Fx instances share this table; their rows differ only in their generated
                // ids.
                DB.execute(DBRoute.basedata, "create table if not exists tk_tmatch_bill (fid bigint primary key, "
                        + "fbillno varchar(100), fbillstatus varchar(10), fbilltypeid bigint, fcustomer varchar(100), fprintcount int)");
                tableMade = true;
            }
            // The id comes from the same sequence as bill rows, so every fixture gets a distinct
            // name such as "tmatch" followed by that number.
            bill = "tmatch" + DB.genLongId("tk_tmatch_bill");
            // Maps each field to a column and a kind: billtype references bos_billtype, and
            // printcount has the printcount kind that printCount() reads back after a task.
            EntityMetadataCache.registerJson("{\"" + bill + "\":{\"table\":\"tk_tmatch_bill\",\"kind\":\"bill\","
                    + "\"billNo\":\"billno\",\"billStatus\":\"billstatus\",\"billType\":\"billtype\",\"fields\":{"
                    + "\"id\":\"fid pk\",\"billno\":\"fbillno text\",\"billstatus\":\"fbillstatus text\","
                    + "\"billtype\":\"fbilltypeid basedata bos_billtype\",\"customer\":\"fcustomer text\","
                    + "\"printcount\":\"fprintcount printcount\"}}}");
            // Form metadata with the same id, key and entity id, so views opened with form id bill
            // resolve to this entity as a bill form.
            FormMetadata fm = new FormMetadata();
            fm.setId(bill);
            fm.setKey(bill);
            fm.setEntityId(bill);
            fm.setModelType("BillFormModel");
            MetadataDao.register(fm);
        }

        /**
         * Every bill starts with print count 0; billType may be null, and the tests that rely on
         * settings, schemes or conditions use that.
         */
        public long bill(String no, String status, Long billType, String customer) {
            long id = DB.genLongId("tk_tmatch_bill");
            DB.execute(DBRoute.basedata, "insert into tk_tmatch_bill (fid,fbillno,fbillstatus,fbilltypeid,fcustomer,fprintcount) "
                    + "values (?,?,?,?,?,0)", new Object[] {id, no, status, billType, customer});
            return id;
        }

        /** A bill type of this bill; defTpl is a template id (stored as its number) or null. */
        public long billType(String name, boolean printAfterAudit, int maxPrintCount, String defTpl) {
            // Flags are stored as "1"/"0"; maxPrintCount 0 turns count control off ("0"), while 3
            // stores "1" with a maximum of 3.
            long id = DB.genLongId("t_bas_billtype");
            // defTpl is lowercased to match how template() stores numbers, so "TPL7" is stored as
            // "tpl7".
            DB.execute(DBRoute.basedata, "insert into t_bas_billtype (fid,fnumber,fname,fenable,fbillformid,fprintafteraudit,"
                    + "fcontrolprintcount,fmaxprintcount,fdefprinttemplate) values (?,?,?,?,?,?,?,?,?)",
                    new Object[] {id, name, name, "1", bill, printAfterAudit ? "1" : "0", maxPrintCount > 0 ? "1" : "0",
                            maxPrintCount, defTpl == null ? null : defTpl.toLowerCase()});
            return id;
        }

        public String template(String type) {
            // Shorthand for an enabled, non-default template.
            return template(type, "1", false);
        }

        /** An old ("A") or new ("B") template of this bill, registered in the management tool. */
        public String template(String type, String enable, boolean isDefault) {
            // The upper-case id is the metadata id; its lower-case form is the number used in each
            // table row and as the PrintMetadata key.
            String tplId = "TPL" + DB.genLongId("t_svc_printmeta");
            DB.execute(DBRoute.basedata, "insert into t_svc_printmeta (fid,fnumber,fformid,ftype) values (?,?,?,?)",
                    new Object[] {tplId, tplId.toLowerCase(), bill, type});
            // Management-tool row: enable comes from the argument ("1" or "0"), and isDefault
            // becomes "1" or "0".
            DB.execute(DBRoute.basedata, "insert into t_bas_printtplinfo (fid,fnumber,fname,fprinttplid,fbillformid,fenable,ftype,"
                    + "fisdefault,fctrlstrategy) values (?,?,?,?,?,?,?,?,?)", new Object[] {DB.genLongId("t_bas_printtplinfo"),
                    tplId.toLowerCase(), "Template " + tplId, tplId, bill, enable, type, isDefault ? "1" : "0", "5"});
            // Only old ("A") templates also get a form metadata row, with model type PrintModel.
            if ("A".equals(type)) {
                DB.execute(DBRoute.basedata, "insert into t_meta_formmeta (fid,fnumber,fname,fmodeltype) values (?,?,?,?)",
                        new Object[] {tplId, tplId.toLowerCase(), "Template " + tplId, "PrintModel"});
            }
            PrintMetadata pm = new PrintMetadata();
            pm.setId(tplId);
            pm.setKey(tplId.toLowerCase());
            pm.setName(new LocaleString("Template " + tplId));
            pm.setEntityId(bill);
            pm.setRootAp(new FormAp());
            // The data source binds this bill's billno and customer fields, which is how the
            // printed files come to contain bill numbers and customers.
            pm.addDataSource(new R1PrintDataSource(bill, "1", "billno", "customer"));
            MetadataDao.register(pm);
            return tplId;
        }

        /** The user's print setting of this bill (JSON as the setting form saves it). */
        public void setting(String json) {
            // Stored under bill + "_printsetting"; the matching test clears it by the same key.
            UserConfigServiceHelper.setSetting(USER, bill + "_printsetting", json);
        }

        /** An enabled preference scheme; each filter is {templateId, conditionJson, type(1 filter / 2 other)}. */
        public long scheme(String defaultTpl, Object[]... filters) {
            // The scheme is written as a preference and enabled, with defaultTpl as its default
            // template.
            long id = DB.genLongId("t_bas_printingscheme");
            DB.execute(DBRoute.basedata, "insert into t_bas_printingscheme (fid,fbillformid,fispreference,fenable,fdefaulttemplate) "
                    + "values (?,?,?,?,?)", new Object[] {id, bill, "1", "1", defaultTpl});
            int seq = 0;
            for (Object[] f : filters) {
                // Entries link to the scheme through fid. fseq takes seq before the increment and
                // the name after it, so the first filter gets fseq 0 and name "f1". Every entry is
                // stored as checked.
                DB.execute(DBRoute.basedata, "insert into t_bas_printingschemeentry (fid,fseq,fentryid,fischecked,ffiltertemplateid,"
                        + "ffiltername,ffiltercondition,ffiltertype) values (?,?,?,?,?,?,?,?)", new Object[] {id, seq++,
                        DB.genLongId("t_bas_printingschemeentry"), "1", f[0], "f" + seq, f[1], f[2]});
            }
            return id;
        }

        public BillView billView(long id) {
            // The model gets both the entity type and the loaded bill, so an operation on this
            // view sees exactly one bill.
            FormShowParameter sp = new FormShowParameter();
            sp.setFormId(bill);
            BillView v = new BillView(sp);
            FormDataModel m = (FormDataModel) v.getModel();
            m.setDataEntityType(EntityMetadataCache.getDataEntityType(bill));
            m.setDataEntity(BusinessDataServiceHelper.loadSingle(id, bill));
            return v;
        }

        public ListView listView(long... ids) {
            // Rows are added in argument order, which the tests later compare against; with no ids
            // the selection is empty.
            ListView v = new ListView();
            v.getFormShowParameter().setFormId("bos_list");
            v.setBillFormId(bill);
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (long id : ids) {
                rows.add(new ListSelectedRow(id));
            }
            v.setSelectedRows(rows);
            return v;
        }

        public DynamicObjectCollection printLogs() {
            // Filtering on formid = bill keeps out logs written by other fixtures.
            return QueryServiceHelper.query("bos_print_logs", "id,billtype,bizobjid,template",
                    new QFilter[] {new QFilter("formid", "=", bill)});
        }

        public int printCount(long id) {
            // Reloads the bill from storage, so it sees counts written by a print task.
            return BusinessDataServiceHelper.loadSingle(id, bill).getInt("printcount");
        }
    }

    /** An equal-value condition on one field, as the filter grid saves it. */
    public static String cond(String field, String value) {
        // For example, cond("customer", "Cyan") gives one filterRow comparing customer with "="
        // against the single value Cyan.
        return "{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"=\",\"value\":[{\"value\":\"" + value + "\"}]}]}";
    }

    /** Runs an operation as the host does: initialize with its metadata, then before/invoke/after on the view. */
    public static OperationResult run(AbstractFormView view, FormOperate op, String key, Map<String, Object> parameter) {
        // Key and type are both the operation key, and logging is turned off; "parameter" is put
        // only when one is given.
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", key);
        meta.put("type", key);
        meta.put("logEnable", Boolean.FALSE);
        if (parameter != null) {
            meta.put("parameter", parameter);
        }
        // The operation is initialized before it is registered, and it is invoked through the view
        // under the same key, so the view drives its stages.
        op.initialize(meta);
        view.registerOperation(key, op);
        return view.invokeOperation(key);
    }

    public static String pdfText(String url) throws Exception {
        // The file is fetched by URL through PrintFileUtil.
        PdfReader reader = new PdfReader(PrintFileUtil.readBytes(url));
        StringBuilder sb = new StringBuilder();
        // Pages are numbered from 1 up to getNumberOfPages inclusive, and each page's text ends
        // with a newline.
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            sb.append(new PdfTextExtractor(reader).getTextFromPage(p)).append('\n');
        }
        return sb.toString();
    }

    /** Opens the progress form the preview showed, with its plug-in, and polls the bar until it closes. */
    static FormView progress(AbstractFormView opener, int maxPolls) {
        // Built from the opener's last shown form, so it must run right after the operation has
        // shown the progress form.
        FormView pv = new FormView(opener.getLastShownForm());
        // The bar and the cancel button are added under these keys before the plug-in is added and
        // the form is opened.
        ProgressBar bar = pv.addControl(new ProgressBar("progressbarap"));
        pv.addControl(new Button("btncancel"));
        pv.addPlugin(new PrintDataProgressFormPlugin());
        pv.open();
        // Polls at most maxPolls times and stops early once the form closes; with 0 the form is
        // opened without polling, which leaves the task queued.
        for (int i = 0; i < maxPolls && !pv.isClosed(); i++) {
            bar.poll();
        }
        return pv;
    }

    @BeforeEach
    void context() {
        // Each test runs as user USER in language zh_CN, matching the Chinese texts the tests
        // compare.
        RequestContext.set(RequestContext.create("tenant", USER, 100L, Lang.zh_CN));
    }

    // ---------------------------------------------------------------- main paths

    @Test
    void templatesMatchedPerBillAndUnmatchedReported() {
        // b1 is matched by the setting row for t1, b2 by t2's default template, and b3 by the
        // scheme (t3 has no default). b4's type defaults to a disabled template.
        Fx fx = new Fx();
        String byUser = fx.template("A"), byType = fx.template("A"), byScheme = fx.template("A");
        String disabled = fx.template("A", "0", false), byCondition = fx.template("A");
        long t1 = fx.billType("T1", false, 0, null), t2 = fx.billType("T2", false, 0, byType);
        long t3 = fx.billType("T3", false, 0, null), t4 = fx.billType("T4", false, 0, disabled);
        long b1 = fx.bill("M-1", "A", t1, "x"), b2 = fx.bill("M-2", "A", t2, "x");
        long b3 = fx.bill("M-3", "A", t3, "x"), b4 = fx.bill("M-4", "A", t4, "x");
        // Both scheme conditions point at the same template, one for customer Cyan and one for
        // Dora.
        fx.scheme(byScheme, new Object[] {byCondition, cond("customer", "Cyan"), 1},
                new Object[] {byCondition, cond("customer", "Dora"), 1});
        fx.setting("{\"basesetting\":[{\"billtypeid\":\"" + t1 + "\",\"templateid\":\"" + byUser + "\"}]}");

        // A fresh parameter with an operate option; resolveView reads the selected bills before
        // runMatcher runs.
        TplMatcherUtil util = new TplMatcherUtil(new TplMatcherParam());
        util.getParam().setOption(OperateOption.create());
        util.resolveView(fx.listView(b1, b2, b3, b4));
        MatcherResult r = util.runMatcher();
        assertEquals(2, r.getEndMatchLevel(), "the user's print setting decides");
        assertEquals(byUser, r.getPkTplMap().get(b1).iterator().next().getTplId(), "bill type row of the print setting");
        assertEquals(byType, r.getPkTplMap().get(b2).iterator().next().getTplId(), "bill type's default template");
        assertEquals(byScheme, r.getPkTplMap().get(b3).iterator().next().getTplId(), "the preference scheme's template");
        assertEquals(Arrays.asList((Object) b4), Arrays.asList(r.getUnMatchPkIdSet().toArray()), "disabled default matches nothing");

        // without a print setting the scheme's complex conditions decide; two jobs on one template merge
        UserConfigServiceHelper.clearSetting(USER, fx.bill + "_printsetting");
        // These bills have no bill type and differ only in customer.
        long c1 = fx.bill("M-5", "A", null, "Cyan"), c2 = fx.bill("M-6", "A", null, "Dora"), c3 = fx.bill("M-7", "A", null, "Eve");
        TplMatcherUtil util2 = new TplMatcherUtil(new TplMatcherParam());
        util2.resolveView(fx.listView(c1, c2, c3));
        MatcherResult r2 = util2.runMatcher();
        assertEquals(3, r2.getEndMatchLevel());
        // tplPkMap is looked up with a fresh key that carries the same template id and type.
        MatcherTpl tpl = new MatcherTpl();
        tpl.setTplId(byCondition);
        tpl.setTplType("A");
        assertEquals(1, r2.getTplPkMap().size(), "one template for both condition jobs");
        // c1 (Cyan) and c2 (Dora) are listed in selection order under the one template, and c3
        // (Eve) is left unmatched.
        assertEquals(Arrays.asList((Object) c1, c2), Arrays.asList(r2.getTplPkMap().get(tpl).toArray()));
        assertEquals(Arrays.asList((Object) c3), Arrays.asList(r2.getUnMatchPkIdSet().toArray()));
    }

    @Test
    void printPreviewOfTwoBillsRunsThePrintTaskAndOpensThePdf() throws Exception {
        Fx fx = new Fx();
        // t1 uses an old-format template and t2 a new-format one, so the task produces one file of
        // each kind.
        String oldTpl = fx.template("A"), newTpl = fx.template("B");
        long t1 = fx.billType("T1", false, 0, oldTpl), t2 = fx.billType("T2", false, 0, newTpl);
        long id1 = fx.bill("PP-001", "C", t1, "Acme"), id2 = fx.bill("PP-002", "C", t2, "Globex");
        ListView view = fx.listView(id1, id2);

        OperationResult r = run(view, new PrintPreview(), "printpreview", null);
        assertTrue(r.isSuccess());
        // The preview first shows the bos_printing progress form; the tabs follow it in the shown
        // forms.
        assertEquals("bos_printing", view.getLastShownForm().getFormId());
        FormView pv = progress(view, 5);
        assertTrue(pv.isClosed(), "the progress form closes when the task has ended");
        // Skips the progress form; the test expects the new-template file (id2) in the first tab
        // and the old-template file (id1) in the second.
        List<FormShowParameter> tabs = view.getShownForms().subList(1, view.getShownForms().size());
        assertEquals(2, tabs.size(), "one tab per file of the task");
        String newText = pdfText((String) tabs.get(0).getCustomParam("src")), oldText = pdfText((String) tabs.get(1).getCustomParam("src"));
        // The new-template file shows the template id and the bill id in brackets; the old one
        // shows only its own bill's number and customer.
        assertTrue(newText.contains(newTpl) && newText.contains("[" + id2 + "]"), newText);
        assertTrue(oldText.contains("PP-001") && oldText.contains("Acme") && !oldText.contains("PP-002"), oldText);
        // The print count goes from the inserted 0 to 1.
        assertEquals(1, fx.printCount(id1), "the task counts the print");
        DynamicObjectCollection logs = fx.printLogs();
        assertEquals(2, logs.size(), "one print log per bill");
        for (DynamicObject log : logs) {
            boolean first = log.getLong("bizobjid") == id1;
            // Each log names its bill's own type and template, told apart by bizobjid.
            assertEquals(first ? t1 : t2, log.getLong("billtype"), "the log names the bill's type");
            assertEquals(first ? oldTpl : newTpl, log.getString("template"));
        }
    }

    @Test
    void printStopsAtTheCloudPrintLicence() {
        Fx fx = new Fx();
        // The setting gives both a template and a printer id.
        fx.setting("{\"templateid\":\"" + fx.template("A") + "\",\"printerid\":\"1\"}");
        BillView view = fx.billView(fx.bill("P-1", "C", null, "Acme"));
        run(view, new Print(), "print", null);
        // The expected tip is taken from the same licence check the operation runs, and the test
        // asserts that this check stops the print.
        assertEquals(Arrays.asList(PrintClientUtil.checkCloudPrintLicense().getMsg()), view.getTipNotifications());
        assertTrue(view.getShownForms().isEmpty() && view.getSuccessNotifications().isEmpty());
        assertTrue(fx.printLogs().isEmpty(), "nothing printed");
    }

    @Test
    void clientPreviewStopsAtTheCloudPrintLicence() {
        Fx fx = new Fx();
        // A new-format template in the setting; the client preview also stops at the licence
        // check.
        fx.setting("{\"templateid\":\"" + fx.template("B") + "\"}");
        ListView view = fx.listView(fx.bill("CP-1", "C", null, "Acme"));
        run(view, new ClientPreview(), "clientpreview", null);
        assertEquals(Arrays.asList(PrintClientUtil.checkCloudPrintLicense().getMsg()), view.getTipNotifications());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void exportToExcelDownloadsTheBills() throws Exception {
        Fx fx = new Fx();
        String oldTpl = fx.template("A"), newTpl = fx.template("B");
        long id1 = fx.bill("X-001", "C", fx.billType("T1", false, 0, oldTpl), "Acme");
        long id2 = fx.bill("X-002", "C", fx.billType("T2", false, 0, newTpl), "Initech");
        ListView view = fx.listView(id1, id2);
        OperationResult r = run(view, new XlsPrint(), "printexportexcel", null);
        assertTrue(r.isSuccess());
        // Downloads come in the same order as the preview tabs: the new-template file first, then
        // the old one.
        assertEquals(2, view.getDownloads().size(), "one download per file of the task");
        String newUrl = view.getDownloads().get(0), oldUrl = view.getDownloads().get(1);
        // The old-template file is served through the print download endpoint with a task id.
        assertTrue(oldUrl.contains("/api/print/download.do?taskId="), oldUrl);
        // The files are read as UTF-8 text, and their contents are checked the same way as in the
        // preview test.
        String newText = new String(PrintFileUtil.readBytes(newUrl), StandardCharsets.UTF_8);
        String oldText = new String(PrintFileUtil.readBytes(oldUrl), StandardCharsets.UTF_8);
        assertTrue(newText.contains(newTpl) && newText.contains("[" + id2 + "]"), newText);
        assertTrue(oldText.contains("X-001") && oldText.contains("Acme") && !oldText.contains("X-002"), oldText);
        // The export counts a print just as the preview does.
        assertEquals(1, fx.printCount(id2));
    }

    @Test
    void chooseTemplateThenPreview() throws Exception {
        Fx fx = new Fx();
        // Two templates and no bill types; the second one is the one chosen below.
        fx.template("A");
        String chosen = fx.template("A");
        long id1 = fx.bill("S-001", "C", null, "Acme"), id2 = fx.bill("S-002", "C", null, "Umbrella");
        ListView view = fx.listView(id1, id2);
        run(view, new SelectTplPrint(), "selecttplprint", null);
        FormShowParameter sp = view.getLastShownForm();
        assertEquals("bos_selecttemplate", sp.getFormId());
        // The chooser is opened with type selectTpl and all the selected ids, in selection order.
        assertEquals("selectTpl", sp.getCustomParam("type"));
        assertEquals(Arrays.asList((Object) id1, id2), sp.getCustomParam("pkids"));

        // Builds the dialog from the shown parameter and adds the controls under the keys the
        // plug-in works with ("btnconfilm" as it stands) before the plug-in opens it.
        FormView dlg = new FormView(sp);
        ComboEdit combo = dlg.addControl(new ComboEdit("selecttemplate"));
        dlg.addControl(new Label("labelap"));
        dlg.addControl(new Button("btnconfilm"));
        dlg.addControl(new Button("btncancel"));
        dlg.addPlugin(new PrintSelectTemplatePlugin());
        dlg.open();
        // Opening fills the combo with both templates of the bill.
        assertEquals(2, combo.getComboItems().size(), "both templates of the bill are offered");
        dlg.getModel().setValue("selecttemplate", chosen);
        dlg.fireClick("btnconfilm");
        assertTrue(dlg.isClosed());
        FormShowParameter tab = view.getLastShownForm();
        // Confirming closes the dialog and opens a preview tab whose PDF shows the chosen
        // template's name and both bills.
        assertEquals("bos_printpreview", tab.getFormId());
        String text = pdfText((String) tab.getCustomParam("src"));
        assertTrue(text.contains("Template " + chosen) && text.contains("S-001") && text.contains("Umbrella"), text);
    }

    @Test
    void printSettingsOpenForPcAndMobile() {
        Fx fx = new Fx();
        long id = fx.bill("PS-1", "A", null, "Acme");
        // On a PC bill view the setting form gets the entity under "formid".
        BillView pc = fx.billView(id);
        run(pc, new PrintSetting(), "printsetting", null);
        assertEquals("bos_printsetting", pc.getLastShownForm().getFormId());
        assertEquals(fx.bill, pc.getLastShownForm().getCustomParam("formid"));

        // The mobile form id is "m_" + bill, and its config points back to the entity.
        MobileBillShowParameter msp = new MobileBillShowParameter();
        msp.setFormId("m_" + fx.bill);
        msp.setFormConfig(new FormConfig("m_" + fx.bill, new LocaleString("mobile"), fx.bill));
        MobileBillView mobile = new MobileBillView(msp);
        run(mobile, new PrintSetting(), "printsetting", null);
        // On a mobile view the mobile setting form opens and gets the entity under "entityid"
        // instead.
        assertEquals("bos_mobileprintsetting", mobile.getLastShownForm().getFormId());
        assertEquals(fx.bill, mobile.getLastShownForm().getCustomParam("entityid"));
    }

    @Test
    void listPrintPreviewOpensPaperSetting() {
        Fx fx = new Fx();
        fx.bill("L-1", "A", null, "Acme");
        // No selected rows: list preview works on the list layout, not on chosen bills.
        ListView view = fx.listView();
        run(view, new ListPrintPreview(), "listprintpreview", null);
        assertEquals("bos_papersetting", view.getLastShownForm().getFormId());
        assertEquals(fx.bill, view.getLastShownForm().getCustomParam("formid"));
        // A single grid-info request is counted before the paper setting form is shown.
        assertEquals(1, view.getGridInfoRequests(), "the grid layout is requested first");
    }

    // ---------------------------------------------------------------- operation error paths and branches

    @Test
    void noBillSelectedIsAnsweredWithTheCodesMessage() {
        Fx fx = new Fx();
        fx.setting("{\"templateid\":\"" + fx.template("A") + "\"}");
        // Both operations are registered under the key "printpreview", and each gets a fresh empty
        // list view.
        for (FormOperate op : new FormOperate[] {new PrintPreview(), new XlsPrint()}) {
            ListView view = fx.listView();
            OperationResult r = run(view, op, "printpreview", null);
            assertFalse(r.isSuccess());
            // The failure message appears both in the result and as a tip; nothing is shown or
            // downloaded.
            assertEquals("没有数据需要打印。", r.getMessage());
            assertEquals(Arrays.asList("没有数据需要打印。"), view.getTipNotifications());
            assertTrue(view.getShownForms().isEmpty() && view.getDownloads().isEmpty());
        }
    }

    @Test
    void formWithoutAnyTemplateAsksForOne() {
        Fx fx = new Fx();
        // No templates of any kind exist for this entity.
        ListView view = fx.listView(fx.bill("N-1", "C", null, "Acme"));
        run(view, new PrintPreview(), "printpreview", null);
        assertEquals(Arrays.asList("无打印模板，请联系管理员在【维护打印模板】新增模板。"), view.getTipNotifications());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void unmatchedBillsOpenTheTemplateChooserWithThoseBills() {
        Fx fx = new Fx();
        String tpl = fx.template("A");
        // The scheme's default template and its one condition (customer Cyan) are the same
        // template.
        fx.scheme(tpl, new Object[] {tpl, cond("customer", "Cyan"), 1});
        long hit = fx.bill("U-1", "C", null, "Cyan"), miss = fx.bill("U-2", "C", null, "Eve");
        ListView view = fx.listView(hit, miss);
        run(view, new PrintPreview(), "printpreview", null);
        FormShowParameter sp = view.getLastShownForm();
        assertEquals("bos_selecttemplate", sp.getFormId());
        // Only the unmatched bill goes to the chooser, while sortPkids keeps the full selection
        // order.
        assertEquals(Arrays.asList((Object) miss), sp.getCustomParam("pkids"));
        assertEquals(Arrays.asList((Object) hit, miss), sp.getCustomParam("sortPkids"));
        assertEquals("printpreview", sp.getCustomParam("type"));
        // The type is the operation key, and the job matched so far travels along in oldPrintJobs.
        assertTrue(((String) sp.getCustomParam("oldPrintJobs")).contains(String.valueOf(hit)), "the matched job goes along");
        assertEquals(1, view.getShownForms().size(), "no progress form");
        assertTrue(fx.printLogs().isEmpty(), "nothing printed yet");

        // the same through a new print condition (no default template left for the rest)
        Fx fx2 = new Fx();
        String tpl2 = fx2.template("A");
        Map<String, Object> item = new HashMap<>();
        item.put("enable", true);
        item.put("filtertype", 1);
        item.put("filtertemplateid", tpl2);
        item.put("filtercondition", cond("customer", "Cyan"));
        Map<String, Object> condition = new HashMap<>();
        condition.put("complexsetting", Arrays.asList(item));
        PrintConditionDao.putPrintCondition(fx2.bill, condition);
        long hit2 = fx2.bill("U-3", "C", null, "Cyan"), miss2 = fx2.bill("U-4", "C", null, "Eve");
        ListView view2 = fx2.listView(hit2, miss2);
        run(view2, new XlsPrint(), "printexportexcel", null);
        FormShowParameter sp2 = view2.getLastShownForm();
        assertEquals("bos_selecttemplate", sp2.getFormId());
        // The chooser is marked as coming from newprintcondition and keeps the export key as its
        // type; nothing is downloaded.
        assertEquals("newprintcondition", sp2.getCustomParam("from"));
        assertEquals("printexportexcel", sp2.getCustomParam("type"));
        assertEquals(Arrays.asList((Object) miss2), sp2.getCustomParam("pkids"));
        assertTrue(view2.getDownloads().isEmpty());
    }

    @Test
    void showSelectPrintFormOpensTheChooserInsteadOfPrinting() {
        Fx fx = new Fx();
        fx.setting("{\"templateid\":\"" + fx.template("B") + "\"}");
        long id = fx.bill("SF-1", "C", null, "Acme");
        Map<String, Object> param = new HashMap<>();
        // Set as an operation parameter; it makes the chooser open even though the setting already
        // names a template.
        param.put("showSelectPrintForm", Boolean.TRUE);
        ListView view = fx.listView(id);
        assertTrue(run(view, new PrintPreview(), "printpreview", param).isSuccess());
        // Only the chooser is shown, with no progress form.
        assertEquals(1, view.getShownForms().size());
        assertEquals("bos_selecttemplate", view.getLastShownForm().getFormId());

        // client preview, behind its licence check: the chooser is open, so there is nothing to report
        ClientPreview op = new ClientPreview();
        // Initialized with key and parameter only, then invoked directly on its view without
        // registering it.
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", "clientpreview");
        meta.put("parameter", param);
        op.initialize(meta);
        ListView view2 = fx.listView(id);
        op.setView(view2);
        OperationResult r = op.invokeOperation();
        // The run succeeds and leaves no tip notification.
        assertTrue(r.isSuccess());
        assertTrue(view2.getTipNotifications().isEmpty(), view2.getTipNotifications().toString());
    }

    // ---------------------------------------------------------------- progress form, background task

    @Test
    void cancellingAQueuedPrintClosesTheProgressFormOrKeepsItRunning() {
        Fx fx = new Fx();
        // The template comes from the user setting; the bill has no type.
        fx.setting("{\"templateid\":\"" + fx.template("A") + "\"}");
        ListView view = fx.listView(fx.bill("Q-1", "C", null, "Acme"));
        run(view, new PrintPreview(), "printpreview", null);
        // No polls, so the task is still queued when cancel is clicked.
        FormView pv = progress(view, 0);
        pv.fireClick("btncancel");
        assertFalse(pv.isClosed());
        // Clicking cancel only asks for confirmation; the form stays open until the answer.
        assertEquals("您确认要终止打印任务？", pv.getConfirms().get(0).message);
        pv.fireConfirm(MessageBoxResult.Yes);
        assertTrue(pv.isClosed(), "stopping a queued print closes the form");
        // One confirmation in total; answering Yes closes the form, and only the progress form was
        // ever shown.
        assertEquals(1, pv.getConfirms().size());
        assertEquals(1, view.getShownForms().size(), "no task ran");

        run(view, new PrintPreview(), "printpreview", null);
        FormView pv2 = progress(view, 0);
        pv2.fireClick("btncancel");
        // Answering No keeps the task; up to five polls let it finish, and the form closes with a
        // preview tab opened.
        pv2.fireConfirm(MessageBoxResult.No);
        ProgressBar bar = pv2.getControl("progressbarap");
        for (int i = 0; i < 5 && !pv2.isClosed(); i++) {
            bar.poll();
        }
        assertTrue(pv2.isClosed());
        assertEquals("bos_printpreview", view.getLastShownForm().getFormId(), "the print went on");
    }

    @Test
    void backgroundTaskClickShowsThePreviewAndCloseCallBackShowsAnError() throws Exception {
        Fx fx = new Fx();
        String tpl = fx.template("A");
        fx.setting("{\"templateid\":\"" + tpl + "\"}");
        ListView view = fx.listView(fx.bill("BG-1", "C", null, "Acme"));
        // The view's own page id is set as the root page id before the operation runs.
        view.getFormShowParameter().setRootPageId(view.getPageId());
        run(view, new PrintPreview(), "printpreview", null);
        // One poll and then a close: closing while the task is still running asks whether to move
        // the print to the background.
        FormView pv = progress(view, 1);
        pv.close();
        assertEquals("您确认要把打印转为后台执行？", pv.getConfirms().get(0).message);
        pv.fireConfirm(MessageBoxResult.Yes);
        assertTrue(pv.isClosed());
        // The page cache keeps the task id and the job form info as JSON; the task still exists
        // after the form closes.
        String taskId = pv.getPageCache().get("print_taskid");
        JobFormInfo info = SerializationUtils.fromJsonString(pv.getPageCache().get("print_jobforminfo"), JobFormInfo.class);
        assertTrue(TaskClientProxy.isExistTask(taskId));

        ((PrintTaskClick) Class.forName(info.getClickClassName()).getDeclaredConstructor().newInstance())
                .click(new ClickEventArgs(view, view, taskId, info));
        // The click class named in the job info, created by reflection, opens the preview tab for
        // the task and removes the task.
        FormShowParameter tab = view.getLastShownForm();
        assertEquals("bos_printpreview", tab.getFormId());
        assertTrue(pdfText((String) tab.getCustomParam("src")).contains("BG-1"));
        assertFalse(TaskClientProxy.isExistTask(taskId));

        // a task that failed: its close callback shows the task's error
        MetadataDao.remove(tpl);
        run(view, new PrintPreview(), "printpreview", null);
        FormView pv2 = progress(view, 1);
        String failed = pv2.getPageCache().get("print_taskid");
        // The task's data JSON holds the success flag and the error text compared below.
        Map<String, Object> data = SerializationUtils.fromJsonString(ScheduleServiceHelper.queryTask(failed).getData(), Map.class);
        assertEquals("false", data.get("success"));
        Map<String, String> ret = new HashMap<>();
        // The task info is passed as JSON under "taskinfo", as the close event's return data.
        ret.put("taskinfo", SerializationUtils.toJsonString(ScheduleServiceHelper.queryTask(failed)));
        // The callback class and action id come from the job info; the callback shows the task's
        // error as the view's only message.
        JobFormInfo info2 = SerializationUtils.fromJsonString(pv2.getPageCache().get("print_jobforminfo"), JobFormInfo.class);
        ((ICloseCallBack) Class.forName(info2.getCloseCallBack().getClassName()).getDeclaredConstructor().newInstance())
                .closedCallBack(new ClosedCallBackEvent(view, info2.getCloseCallBack().getActionId(), ret));
        assertEquals(Arrays.asList(String.valueOf(data.get("error"))), view.getMessages());
    }
}
