/*
 * Drives the print forms of bills, lists and reports end to end through their host views. Static
 * helpers seed each test's own bill form, order table, templates, bill types and printers with SQL
 * and metadata registration. View builders then add the controls and data model a host would
 * build, attach the form's plug-in and open it with the show parameter its opener produced, which
 * is read back through getLastShownForm. Tests act through setValue and fireClick and check
 * notifications, return data, saved user settings or the text of the produced PDF. Ids come from
 * SEQ so fixtures of different tests do not collide.
 */
package kd.bos.form.plugin.print;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.*;

import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSource;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.printop.ListPrintPreview;
import kd.bos.form.operate.printop.Print;
import kd.bos.form.operate.printop.PrintSetting;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mservice.print.BosPrintService;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResult;

/**
 * Print setting, filter editor, mobile setting, paper setting, PDF preview, client preview,
 * old list-template preview, each form opened with the parameters of its opener and run in host order; then the
 * rules and error paths they rest on, grouped by form.
 */
class SettingFormsTest {
    /**
     * Seeded from the clock modulo 100000 so that numbers differ between runs, then only
     * incremented. Both uid and the per-test user id draw from it, so within a run no two draws
     * repeat and every form id, template id and user id is unique.
     */
    static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 100000);
    /**
     * Id of the request user for the current test; setting() reads saved print settings under this
     * id, and tests seed them with UserConfigServiceHelper under the same id.
     */
    long user;

    @BeforeEach
    void context() {
        // The user id is 7,100,000 plus the next SEQ value; for example, with SEQ at 42 the user
        // is 7,100,043. Setting the request context here lets platform code called in the test see
        // this user and the zh_CN language.
        user = 7_100_000L + SEQ.incrementAndGet();
        RequestContext.set(RequestContext.create("tenant", user, 100L, Lang.zh_CN));
    }

    // ---------------------------------------------------------------- data

    static String uid(String p) { return p + SEQ.incrementAndGet(); }

    /** A bill form (its own entity) with an entity schema over its own table of orders. */
    static String bill() {
        // Form metadata is registered with an entity id equal to its own id. The JSON schema then
        // maps the field keys id, billno, amount, bizdate and creator to columns of table
        // tk_<formId>. The create-table statement must declare the same columns, because order()
        // and the print paths read them from that table.
        String formId = uid("stg_bill");
        FormMetadata fm = new FormMetadata();
        fm.setId("ID_" + formId);
        fm.setKey(formId);
        fm.setEntityId("ID_" + formId);
        MetadataDao.register(fm);
        // creator is a basedata field over bos_user; externalUsersDoNotSeeUserFields expects this
        // field to be absent from the filter editor's columns for one user type and present for
        // another.
        EntityMetadataCache.registerJson("{\"" + formId + "\":{\"table\":\"tk_" + formId + "\",\"fields\":{"
                + "\"id\":\"fid pk\",\"billno\":\"fbillno text\",\"amount\":\"famount decimal\","
                + "\"bizdate\":\"fbizdate date\",\"creator\":\"fcreatorid basedata bos_user\"}}}");
        DB.execute(DBRoute.basedata, "create table tk_" + formId
                + " (fid bigint primary key, fbillno varchar(50), famount decimal(19,2), fbizdate timestamp, fcreatorid bigint)");
        return formId;
    }

    /**
     * Only the id, number and amount are inserted, so bizdate and creator stay null. The amount
     * text is parsed as BigDecimal, so "10.00" keeps two decimals. The returned id is what list
     * selections use as the row's primary key.
     */
    static long order(String formId, String billno, String amount) {
        long id = DB.genLongId("tk_" + formId);
        DB.execute(DBRoute.basedata, "insert into tk_" + formId + " (fid,fbillno,famount) values (?,?,?)",
                new Object[]{id, billno, new java.math.BigDecimal(amount)});
        return id;
    }

    /** A managed print template of the bill: type "A" (old) or "B" (new). */
    static String template(String formId, String name, String type, boolean isDefault) {
        // Three rows make up a managed template: the template row with the lower-cased id as its
        // number, its zh_CN name row, and the managed info row that links it to the bill. The info
        // row is always written enabled, with the default flag "1" or "0".
        String tplId = uid("TPL");
        DB.execute(DBRoute.basedata, "insert into t_svc_printmeta (fid,fnumber,fformid,ftype) values (?,?,?,?)",
                new Object[]{tplId, tplId.toLowerCase(), formId, type});
        DB.execute(DBRoute.basedata, "insert into t_svc_printmeta_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)",
                new Object[]{uid("L"), tplId, "zh_CN", name});
        // disable() later flips fenable on this row by template id;
        // disabledTemplatesAreNotRestoredAndBillTypeTemplateMayBeANumber expects such a template
        // to drop out of the combo and not to come back as the saved default.
        DB.execute(DBRoute.basedata, "insert into t_bas_printtplinfo (fid,fnumber,fprinttplid,fbillformid,fenable,ftype,fisdefault) values (?,?,?,?,?,?,?)",
                new Object[]{DB.genLongId("t_bas_printtplinfo"), tplId.toLowerCase(), tplId, formId, "1", type, isDefault ? "1" : "0"});
        return tplId;
    }

    /**
     * Sets fenable to '0' on every managed row whose fprinttplid matches, leaving the template row
     * itself in place.
     */
    static void disable(String tplId) {
        DB.execute(DBRoute.basedata, "update t_bas_printtplinfo set fenable = '0' where fprinttplid = ?", new Object[]{tplId});
    }

    /**
     * defTemplate is written unchanged. Tests pass either a template id or, in one case, the key
     * of a registered PrintMetadata, and in both cases expect the setting form to resolve it to
     * the template id.
     */
    static long billType(String formId, String name, String defTemplate) {
        long id = DB.genLongId("t_bas_billtype");
        DB.execute(DBRoute.basedata, "insert into t_bas_billtype (fid,fnumber,fname,fenable,fbillformid,fdefprinttemplate) values (?,?,?,?,?,?)",
                new Object[]{id, "bt" + id, name, "1", formId, defTemplate});
        return id;
    }

    /** A cloud printer of a print service of the given type ("A" server, "B" client); returns the printer id. */
    static long printer(String name, String serviceType) {
        // The service row is created first because the printer's fgroupid points at it; serviceOf
        // reads that link back, so a printer always belongs to a service made for it alone.
        long svc = DB.genLongId("t_bas_cloudprintservice");
        DB.execute(DBRoute.basedata, "insert into t_bas_cloudprintservice (fid,fnumber,fname,fenable,fservicetype) values (?,?,?,?,?)",
                new Object[]{svc, "svc" + svc, "office " + svc, "1", serviceType});
        long id = DB.genLongId("t_bas_cloudprinter");
        DB.execute(DBRoute.basedata, "insert into t_bas_cloudprinter (fid,fnumber,fenable,fgroupid) values (?,?,?,?)",
                new Object[]{id, "prn" + id, "1", svc});
        DB.execute(DBRoute.basedata, "insert into t_bas_cloudprinter_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)",
                new Object[]{uid("L"), id, "zh_CN", name});
        return id;
    }

    static long serviceOf(long printer) {
        // The lambda yields null when no printer row matches, and the unboxing longValue call then
        // throws NullPointerException, so this is only called with ids that printer() returned.
        return ((Number) DB.query(DBRoute.basedata, "select fgroupid from t_bas_cloudprinter where fid = ?",
                new Object[]{printer}, rs -> rs.next() ? rs.getLong(1) : null)).longValue();
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> setting(String key) {
        // Returns null when nothing is saved under the key, which tests use to prove that a
        // refused OK wrote nothing. Otherwise the JSON is parsed into a map, and numbers come back
        // as whatever type the parser picks, which is why callers cast them to Number.
        String s = UserConfigServiceHelper.getSetting(user, key);
        return s == null ? null : SerializationUtils.fromJsonString(s, Map.class);
    }

    static String pdfText(String url) throws Exception {
        // A null read fails the test at once, with the URL in the message, instead of failing
        // later inside the PDF reader.
        byte[] bytes = PrintFileUtil.readBytes(url);
        assertNotNull(bytes, "the URL reads back a file: " + url);
        PdfReader reader = new PdfReader(bytes);
        StringBuilder sb = new StringBuilder();
        // PDF pages are numbered from 1, so the loop runs to getNumberOfPages inclusive. Page
        // texts are joined with newlines, and tests only check that substrings occur and in what
        // order, so layout does not matter.
        for (int p = 1; p <= reader.getNumberOfPages(); p++) sb.append(new PdfTextExtractor(reader).getTextFromPage(p)).append('\n');
        return sb.toString();
    }

    static SimpleFilterRow row(String field, String op, String value) {
        SimpleFilterRow r = new SimpleFilterRow();
        r.setFieldName(field);
        r.setCompareType(op);
        FilterValue v = new FilterValue();
        v.setValue(value);
        // The value list is wrapped in an ArrayList because List.of is immutable and the filter
        // code may change the values.
        r.setValue(new ArrayList<>(List.of(v)));
        return r;
    }

    static FilterCondition condition(SimpleFilterRow... rows) {
        FilterCondition c = new FilterCondition();
        // Kept mutable on purpose: gridFilterHasNoNameTakesAtMostFiveRowsAndKeepsTimeValues
        // removes the sixth row from this same list after the grid state already holds the
        // condition.
        c.setFilterRow(new ArrayList<>(List.of(rows)));
        return c;
    }

    static ListColumn column(String key, String caption) {
        // Key, list field key and field name all get the same key so that the column matches the
        // schema field of that name. The caption is the header text the list PDF tests look for,
        // such as "Number" and "Amount".
        ListColumn c = new ListColumn();
        c.setKey(key);
        c.setListFieldKey(key);
        c.setFieldName(key);
        c.setCaption(new LocaleString(caption));
        c.setTextAlign("left");
        return c;
    }

    // ---------------------------------------------------------------- forms (controls and fields as the host builds them)

    static DynamicObjectType formType(String formId, String[] texts, Map<String, String[]> entries) {
        // Each text field becomes a String property. Each map entry becomes a collection property
        // whose row type has its own String properties, named after the entry key.
        DynamicObjectType t = new DynamicObjectType(formId);
        for (String f : texts) t.registerSimpleProperty(new DynamicSimpleProperty(f, String.class, null));
        entries.forEach((e, fs) -> {
            DynamicObjectType et = new DynamicObjectType(e);
            for (String f : fs) et.registerSimpleProperty(new DynamicSimpleProperty(f, String.class, null));
            t.registerCollectionProperty(new DynamicCollectionProperty(e, et));
        });
        return t;
    }

    static <V extends AbstractFormView> V open(V v, AbstractFormPlugin plugin) {
        // The plug-in is added before open so that its open-time handlers run on this view; the
        // same view is returned, typed as it was passed.
        v.addPlugin(plugin);
        v.open();
        return v;
    }

    static FormView printSettingForm(FormShowParameter sp) {
        FormView v = new FormView(sp);
        // The four combos and the printer field are added up front, as the host builds them,
        // because the plug-in fills their items and values while the form opens.
        for (String k : new String[]{"defaulttemplate", "templateid", "filtertemplateid", "printlang"}) v.addControl(new ComboEdit(k));
        v.addControl(new BasedataEdit("defaultprinter"));
        FormDataModel m = (FormDataModel) v.getModel();
        // The data entity carries the header fields printlang and defaulttemplate, one entry for
        // per-bill-type templates and one for advanced filter rows.
        m.setDataEntity(new DynamicObject(formType("bos_printsetting", new String[]{"printlang", "defaulttemplate"},
                Map.of("baseentryentity", new String[]{"billtypeid", "billtypename", "templateid"},
                        "adventryentity", new String[]{"filtername", "filtercondition", "filtertype", "filtertemplateid"}))));
        m.declareEntry("baseentryentity", "billtypeid", "billtypename", "templateid");
        // The advanced entry also declares enable, which the registered row type above lacks;
        // tests set enable per row through the model.
        m.declareEntry("adventryentity", "enable", "filtertype", "filtername", "filtercondition", "filtertemplateid");
        // Declaring defaultprinter as a reference lets setValue take a bare printer id and read
        // back a DynamicObject, whose getPkValue the tests compare.
        m.declareRefField("defaultprinter", "bos_cloudprintmanage");
        return open(v, new PrintSettingPlugin());
    }

    /** The bill page and its print setting form, opened through the page's "printsetting" operation. */
    static FormView openPrintSetting(String formId) {
        // Going through the bill page's printsetting operation gives the setting form the custom
        // parameters the operation sets, which a hand-built show parameter would lack, as
        // blankFormIdShowsMessageAndLoadsNothing shows.
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId(formId);
        BillView page = new BillView(sp);
        page.registerOperation("printsetting", new PrintSetting());
        page.invokeOperation("printsetting");
        assertEquals("bos_printsetting", page.getLastShownForm().getFormId());
        return printSettingForm(page.getLastShownForm());
    }

    static MobileFormView mobileSettingForm(FormShowParameter sp) {
        MobileFormView v = new MobileFormView(sp);
        v.addControl(new ComboEdit("template"));
        v.addControl(new BasedataEdit("defaultprinter"));
        // printserviceid is the second reference field; setting a printer fills it with that
        // printer's service, and choosing another service clears the printer.
        v.addControl(new BasedataEdit("printserviceid"));
        ((FormDataModel) v.getModel()).declareRefField("defaultprinter", "bos_cloudprintmanage");
        ((FormDataModel) v.getModel()).declareRefField("printserviceid", "bos_cloudprintservice");
        return open(v, new MobilePrintSettingPlugin());
    }

    static FormView filterEditor(FormShowParameter sp) {
        FormView v = new FormView(sp);
        // filtergridap is the only control added; the filter grid state that tests set is read by
        // the plug-in when OK is clicked.
        v.addControl(new FilterGrid("filtergridap"));
        return open(v, new FilterEdit());
    }

    static FormView paperForm(FormShowParameter sp, Object... values) {
        FormView v = new FormView(sp);
        for (String b : new String[]{"btnok", "btncancel", "restore"}) v.addControl(new Button(b));
        // Defaults in key/value pairs, as the host would fill the paper form.
        // restoreResetsOnlyTheMarginsAndStaysOpen expects the margins 8.5 and 10.6 given here back
        // after restore. The key orentation is used as the form spells it.
        Object[] defaults = {"paper", "a4", "orentation", "vertical", "wrap", false, "margintop", 8.5, "marginleft", 10.6,
            "marginbottom", 8.5, "marginright", 10.6, "wide", "customwide", "wideproportion", 100, "printtitle", "",
            "listfieldfont", 9, "listlineheight", "defaultheight", "fixedheightvalue", 18, "printremark", false,
            "enablewatermark", false};
        DynamicObject data = v.getModel().getDataEntity();
        // Defaults are written first and the caller's values second, so a key in both takes the
        // caller's value; for example, passing "listfieldfont", null leaves the font empty. An
        // odd-length values array throws ArrayIndexOutOfBoundsException.
        for (Object[] kv : new Object[][]{defaults, values}) for (int i = 0; i < kv.length; i += 2) data.set((String) kv[i], kv[i + 1]);
        return open(v, new PaperSettingPlugin());
    }

    /** A list of the bill's orders with number and amount columns, under a main page. */
    static ListView listOf(String formId, String caption) {
        // The home view exists only to supply a root page id for the list;
        // oldListTemplatePreviewPrintsTheListPage clears that id again before opening its dialog.
        FormView home = new FormView();
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bos_list");
        sp.setCaption(caption);
        sp.setRootPageId(home.getPageId());
        ListView lv = new ListView(sp);
        lv.setBillFormId(formId);
        BillList bl = new BillList();
        bl.setKey("billlistap");
        bl.setBillFormId(formId);
        // The grid keyed gridview carries the two columns whose widths tests seed under the
        // bos_list user setting at gridview.cw.
        ListGridView grid = new ListGridView();
        grid.setKey("gridview");
        grid.getItems().add(column("billno", "Number"));
        grid.getItems().add(column("amount", "Amount"));
        bl.getItems().add(grid);
        lv.addControl(bl);
        lv.registerOperation("printpreview", new ListPrintPreview());
        // The list is returned unopened; tests set selection or paging first and then invoke
        // printpreview, which opens bos_papersetting from this view.
        return lv;
    }

    /** A report of customers with amount and cost; its plug-in drops the cost column once the columns exist. */
    static ReportView report(String caption, String[][] rows) {
        FormShowParameter sp = new FormShowParameter();
        // Each report gets a fresh form id with metadata registered under it, so the entity type
        // and saved settings of one test never meet another's.
        sp.setFormId(uid("stg_report"));
        FormMetadata fm = new FormMetadata();
        fm.setId("ID_" + sp.getFormId());
        fm.setKey(sp.getFormId());
        fm.setEntityId(fm.getId());
        MetadataDao.register(fm);
        sp.setCaption(caption);
        ReportView rv = new ReportView(sp);
        ((FormDataModel) rv.getModel()).setDataEntityType(new MainEntityType(sp.getFormId()));
        ReportList rl = new ReportList();
        rl.setKey("reportlistap");
        ReportListModel rm = new ReportListModel();
        // Three text columns are declared, including cost, which HideCostPlugin removes once the
        // columns are created.
        rm.setColumns(new ArrayList<>(List.of(new ReportColumn("customer", "text", new LocaleString("Customer")),
                new ReportColumn("amount", "text", new LocaleString("Amount")),
                new ReportColumn("cost", "text", new LocaleString("Cost")))));
        DynamicObjectCollection data = new DynamicObjectCollection(new DynamicObjectType("stg_reportrow"), null);
        // Each row array must hold at least three values: customer, amount and cost, in that
        // order. An empty array of rows gives a report with no data, as
        // reportsAndDynamicFormsGetNoTabPages uses.
        for (String[] r : rows) {
            DynamicObject o = data.addNew();
            o.set("customer", r[0]);
            o.set("amount", r[1]);
            o.set("cost", r[2]);
        }
        rm.setRows(data);
        rl.setReportModel(rm);
        rv.addControl(rl);
        rv.setReportList(rl);
        rv.addPlugin(new HideCostPlugin());
        rv.registerOperation("printpreview", new ListPrintPreview());
        return rv;
    }

    /** A report plug-in: drops the cost column once the columns are created. */
    public static class HideCostPlugin extends AbstractFormPlugin implements ReportViewPluginProxy.AfterCreateColumnListener {
        @Override
        public void afterCreateColumn(String listKey, List<AbstractReportColumn> columns) {
            // Only columns that are ReportColumn instances with field key cost are removed; other
            // column kinds pass untouched. paperSettingPrintsReportWithColumnsItsPluginMade
            // expects neither the Cost header nor the value 80 in the PDF.
            columns.removeIf(c -> c instanceof ReportColumn && "cost".equals(((ReportColumn) c).getFieldKey()));
        }
    }

    /** Client preview behind its licence check, as ClientPreview runs it: the print service makes the task (a page a job), then its form opens. */
    static FormView clientPreview(AbstractFormView page, int jobs) {
        String formId = page.getFormShowParameter().getFormId();
        List<PrintJob> printJobs = new ArrayList<>();
        List<Object> pkIds = new ArrayList<>();
        // Each job gets a new type "B" template and its own order CP-i. pkIds grows by one each
        // pass, so subList(i, i + 1) is exactly that pass's order; with jobs = 2, job 0 holds
        // [id0], job 1 holds [id1], and pkIds ends as [id0, id1].
        for (int i = 0; i < jobs; i++) {
            PrintJob job = new PrintJob(page.getPageId(), formId);
            job.setTemplateId(template(formId, "New " + i, "B", false));
            pkIds.add(order(formId, "CP-" + i, "1.00"));
            // subList returns a view of pkIds, so it is copied into a new ArrayList before it is
            // handed to the job.
            job.setBillIds(new ArrayList<>(pkIds.subList(i, i + 1)));
            printJobs.add(job);
        }
        // The task id comes from the print result table's id generator. The same id goes to
        // printNewTpl and to clientPreview, and the tests read it back from the preview form's
        // page cache under "taskId".
        String taskId = String.valueOf(DB.genLongId("t_svc_printresult"));
        PrintOperationHelper.PrintOperateParam param = new PrintOperationHelper.PrintOperateParam(page.getPageId(), formId, taskId,
                "", null, new ArrayList<>(), printJobs);
        // The export type must be set before printNewTpl runs, because that call builds the task
        // from the parameter.
        param.setExpType(PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW);
        PrintOperationHelper.printNewTpl(param);
        // The jobs are passed as JSON together with the page, the task id and all order ids; the
        // page's last shown form must then be bos_clientpreview.
        PrintOperationHelper.clientPreview(page, page, taskId, pkIds, SerializationUtils.toJsonString(printJobs));
        FormShowParameter sp = page.getLastShownForm();
        assertEquals("bos_clientpreview", sp.getFormId());
        FormView v = new FormView(sp);
        v.addControl(new BasedataEdit("printer"));
        v.addControl(new Label("pagenum_lb"));
        v.addControl(new Container("imageflex"));
        // These are the preview form's buttons for paging, preview, saving settings and client
        // printing; tests drive each by key through fireClick.
        for (String b : new String[]{"prev_vt", "next_vt", "clientpreview", "savesettings", "clientprint"}) v.addControl(new Button(b));
        ((FormDataModel) v.getModel()).declareRefField("printer", "bos_cloudprintmanage");
        return open(v, new PrintPreviewNewPlugin());
    }

    static BillView billPage(String formId) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId(formId);
        // Returned unopened: the view serves only as the host page, with its page id and show
        // parameter.
        return new BillView(sp);
    }

    /**
     * The page label text has the form current/total, such as "1/2".
     */
    static String label(AbstractFormView v) { return ((Label) v.getControl("pagenum_lb")).getText(); }

    static Image image(AbstractFormView v) { return (Image) v.getControl("imageap"); }

    static List<String> items(AbstractFormView v, String combo) {
        List<String> r = new ArrayList<>();
        // Each item is rendered as value=caption in the current locale, in combo order, so list
        // assertions check order as well as content.
        for (ComboItem i : ((ComboEdit) v.getControl(combo)).getComboItems()) r.add(i.getValue() + "=" + i.getCaption().getLocaleValue());
        return r;
    }

    // ---------------------------------------------------------------- main paths

    @Nested
    class Jobs {
        @Test
        void printSettingSavesReopensAndResets() {
            String formId = bill();
            // One old template flagged default, one new template, a bill type whose default is the
            // old template, and a printer of a service of type "A".
            String tplA = template(formId, "Old one", "A", true);
            String tplB = template(formId, "New one", "B", false);
            long bt = billType(formId, "Standard", tplA);
            long prn = printer("Front desk", "A");

            FormView v = openPrintSetting(formId);
            // The test expects the default-template combo to list both templates but the
            // per-bill-type template combo only the type "A" one, with the default template
            // selected at open.
            assertEquals(List.of(tplA + "=Old one", tplB + "=New one"), items(v, "defaulttemplate"));
            assertEquals(List.of(tplA + "=Old one"), items(v, "templateid"));
            assertEquals(List.of("zh_CN=zh_CN"), items(v, "printlang"));
            assertEquals(tplA, v.getModel().getValue("defaulttemplate"));
            assertEquals("Standard", v.getModel().getValue("billtypename", 0));
            assertEquals(tplA, v.getModel().getValue("templateid", 0));

            v.getModel().setValue("defaulttemplate", tplB);
            v.getModel().setValue("defaultprinter", prn);
            // An enabled advanced row of filter type "1" with a template; the name and condition
            // then arrive through the closed callback keyed filtername, as if the filter editor
            // had returned them.
            int row = v.getModel().createNewEntryRow("adventryentity");
            v.getModel().setValue("enable", true, row);
            v.getModel().setValue("filtertype", "1", row);
            v.getModel().setValue("filtertemplateid", tplA, row);
            v.fireClosedCallBack("filtername", Map.of("name", "Big orders", "condition", "{\"filterRow\":[]}"));
            v.fireClick("btnok");

            assertTrue(v.isClosed());
            // Settings are stored under the bill form id plus "_printsetting".
            Map<String, Object> saved = setting(formId + "_printsetting");
            assertEquals(tplB, saved.get("templateid"));
            assertEquals(prn, ((Number) saved.get("printerid")).longValue());
            assertEquals("zh_CN", saved.get("printlang"));
            // basesetting holds one map per bill type, with the bill type id as a string and its
            // chosen template.
            assertEquals(Map.of("billtypeid", String.valueOf(bt), "templateid", tplA), ((List<?>) saved.get("basesetting")).get(0));

            FormView again = openPrintSetting(formId);
            assertEquals(tplB, again.getModel().getValue("defaulttemplate"));
            assertEquals(prn, ((DynamicObject) again.getModel().getValue("defaultprinter")).getPkValue());
            assertEquals("Big orders", again.getModel().getValue("filtername", 0));
            assertEquals(tplA, again.getModel().getValue("filtertemplateid", 0));

            // Reset is expected to bring back the template flagged default, clear the printer and
            // drop every advanced row; saving then writes only printlang and templateid.
            again.fireClick("btnreset");
            assertEquals(tplA, again.getModel().getValue("defaulttemplate"));
            assertNull(again.getModel().getValue("defaultprinter"));
            assertEquals(0, again.getModel().getEntryRowCount("adventryentity"));
            again.fireClick("btnok");
            assertEquals(Map.of("printlang", "zh_CN", "templateid", tplA), setting(formId + "_printsetting"));
        }

        @Test
        void filterEditorReturnsNameAndConditionIntoTheRow() {
            String formId = bill();
            FormView v = openPrintSetting(formId);
            int row = v.getModel().createNewEntryRow("adventryentity");
            v.getModel().setValue("filtertype", "1", row);
            // With filter type "1" set, clicking the name cell opens bos_printfilterediter with
            // the bill form id as its formid parameter.
            v.fireClick("filtername");
            FormShowParameter sp = v.getLastShownForm();
            assertEquals("bos_printfilterediter", sp.getFormId());
            assertEquals(formId, sp.getCustomParam("formid"));

            FormView editor = filterEditor(sp);
            editor.getModel().setValue("name", "Big orders");
            ((FilterGrid) editor.getControl("filtergridap")).getFilterGridState().setFilterCondition(condition(row("amount", ">", "100")));
            editor.fireClick("btnok");

            assertTrue(editor.isClosed());
            assertEquals("Big orders", v.getModel().getValue("filtername", row));
            // The row's filtercondition holds the condition as FilterCondition JSON, so it is
            // parsed back to check the first field name.
            String cond = (String) v.getModel().getValue("filtercondition", row);
            assertEquals("amount", SerializationUtils.fromJsonString(cond, FilterCondition.class).getFilterRow().get(0).getFieldName());

            v.fireClick("filtername");
            FormView reopened = filterEditor(v.getLastShownForm());
            assertEquals("Big orders", reopened.getModel().getValue("name"));
            // On reopening, the editor gets back its name and builds a readable description from
            // the stored condition, with the value quoted.
            assertEquals("amount > '100'", reopened.getModel().getValue("description"));
        }

        @Test
        void mobileSettingSavesTemplateAndPrinterThenPrintRunsParentPrint() {
            String formId = bill();
            // Not flagged default, yet as the only template it is expected to be listed and
            // selected.
            String tpl = template(formId, "Mobile one", "A", false);
            long prn = printer("Pocket", "A");
            MobileBillShowParameter bsp = new MobileBillShowParameter();
            bsp.setFormId(formId);
            MobileBillView page = new MobileBillView(bsp);
            page.registerOperation("printsetting", new PrintSetting());
            page.registerOperation("print", new Print());
            page.invokeOperation("printsetting");
            FormShowParameter sp = page.getLastShownForm();
            assertEquals("bos_mobileprintsetting", sp.getFormId());

            MobileFormView v = mobileSettingForm(sp);
            assertEquals(List.of(tpl + "=Mobile one"), items(v, "template"));
            assertEquals(tpl, v.getModel().getValue("template"));

            v.getModel().setValue("defaultprinter", prn);
            // Choosing a printer fills printserviceid with that printer's own service, the one
            // serviceOf reads back.
            assertEquals(serviceOf(prn), ((DynamicObject) v.getModel().getValue("printserviceid")).getPkValue());
            v.fireClick("btnok");
            Map<String, Object> saved = setting(formId + "_printsetting");
            assertEquals(tpl, saved.get("templateid"));
            assertEquals(prn, ((Number) saved.get("printerid")).longValue());
            assertEquals(serviceOf(prn), ((Number) saved.get("serviceid")).longValue());
            assertTrue(v.isClosed());

            MobileFormView again = mobileSettingForm(sp);
            assertEquals(prn, ((DynamicObject) again.getModel().getValue("defaultprinter")).getPkValue());
            again.fireClick("btprint");
            // Operation 0 is printsetting, so subList(1, 2) checks that the next operation invoked
            // on the parent page is print.
            assertEquals(List.of("print"), page.getInvokedOperations().subList(1, 2));
            // The tip lands on the parent page, not on the setting form, and the form records the
            // page among the targets it sent actions to.
            assertEquals(List.of(PrintClientUtil.NO_LICENSE_MSG), page.getTipNotifications());
            assertTrue(again.getSentActionsTo().contains(page));
        }

        @Test
        void paperSettingPrintsSelectedListRowsInSelectionOrder() throws Exception {
            String formId = bill();
            long a = order(formId, "SO-A1", "10.00");
            order(formId, "SO-B2", "20.00");
            long c = order(formId, "SO-C3", "30.00");
            ListView lv = listOf(formId, "Orders");
            // Rows are selected as C then A, against insertion order, and B is left out; the PDF
            // must follow the selection order and leave out B.
            lv.setSelectedRows(new ListSelectedRowCollection(List.of(new ListSelectedRow(c), new ListSelectedRow(a))));
            // Column widths are seeded under the bos_list setting for the gridview grid before the
            // preview runs.
            UserConfigServiceHelper.setSetting(user, "bos_list", "{\"gridview\":{\"cw\":{\"billno\":150,\"amount\":100}}}");
            lv.invokeOperation("printpreview");
            FormShowParameter sp = lv.getLastShownForm();
            assertEquals("bos_papersetting", sp.getFormId());
            assertEquals(formId, sp.getCustomParam("formid"));

            FormView paper = paperForm(sp);
            paper.getModel().setValue("orentation", "horizontal");
            paper.fireClick("btnok");

            assertTrue(paper.isClosed());
            FormShowParameter preview = lv.getLastShownForm();
            assertEquals("bos_printpreview", preview.getFormId());
            String text = pdfText(preview.getCustomParam("src"));
            assertTrue(text.contains("Orders") && text.contains("Number") && text.contains("Amount"), text);
            // indexOf is -1 when a number is missing, so the first check makes sure SO-C3 appears
            // before the order is compared.
            assertTrue(text.indexOf("SO-C3") >= 0 && text.indexOf("SO-C3") < text.indexOf("SO-A1"), text);
            assertFalse(text.contains("SO-B2"), text);
            // The paper settings are saved under the bill form id plus "_listprintsetting",
            // including the changed orientation.
            assertEquals("horizontal", setting(formId + "_listprintsetting").get("orentation"));
        }

        @Test
        void paperSettingPrintsReportWithColumnsItsPluginMade() throws Exception {
            ReportView rv = report("Sales report", new String[][]{{"Alpha", "120", "80"}, {"Beta", "75", "60"}});
            rv.invokeOperation("printpreview");
            FormView paper = paperForm(rv.getLastShownForm());
            paper.fireClick("btnok");

            // For a report, the PDF URL is expected to be opened from the paper form itself rather
            // than shown as a preview form on the report.
            assertEquals(1, paper.getOpenedUrls().size());
            String text = pdfText(paper.getOpenedUrls().get(0));
            assertTrue(text.contains("Sales report") && text.contains("Alpha") && text.contains("75"), text);
            assertFalse(text.contains("Cost") || text.contains("80"), "the report plug-in dropped the cost column:\n" + text);
        }

        @Test
        void previewFormShowsTheGivenPdf() {
            byte[] pdf = "%PDF-1.4 stand".getBytes();
            String taskId = uid("task");
            // The bytes are saved under the task id with attachment id taskId_1, and that
            // attachment is what preview receives.
            String path = PrintFileUtil.saveFile(taskId, taskId + "_1", "bill.pdf", pdf);
            BillView page = billPage(bill());
            PrintOperationHelper.preview(page, page, taskId, List.of(new PrtTaskResult.Attach(taskId + "_1", "bill.pdf", path)));
            FormShowParameter sp = page.getLastShownForm();
            assertEquals("bos_printpreview", sp.getFormId());

            FormView v = new FormView(sp);
            v.addControl(new IFrame("iframeap"));
            open(v, new PrintPreviewPlugin());
            String src = ((IFrame) v.getControl("iframeap")).getSrc();
            assertEquals(sp.getCustomParam("src"), src);
            // Only the URL and a byte-for-byte match are checked; nothing parses these bytes as a
            // PDF.
            assertArrayEquals(pdf, PrintFileUtil.readBytes(src));
        }

        @Test
        void clientPreviewPagesImagesAndSavesCopiesAndPrinter() {
            String formId = bill();
            long prn = printer("Counter", "B");
            // Seeded before the preview opens, so the plug-in can restore printer, copies and
            // language from it at open.
            UserConfigServiceHelper.setSetting(user, formId + "_printsetting", "{\"printerid\":" + prn + ",\"copyNum\":3,\"printlang\":\"en_US\"}");
            FormView v = clientPreview(billPage(formId), 2);
            String taskId = v.getPageCache().get("taskId");

            assertEquals("1/2", label(v));
            // Page images are addressed by attachId, the task id followed by the 1-based page
            // number; page 1 ends in taskId + "1".
            assertTrue(image(v).getUrl().endsWith("attachId=" + taskId + "1"));
            assertNotNull(PrintFileUtil.readBytes(image(v).getUrl()), "the page image the print service made");
            // The expected 347px fits an A4 portrait page scaled into the 552x492 box: height 492
            // gives width 492 × 210 / 297 ≈ 347.9, and the test expects the fraction dropped.
            assertEquals("347px", image(v).getProperty("width"), "an A4 portrait page in 552x492");
            assertEquals(prn, ((DynamicObject) v.getModel().getValue("printer")).getPkValue());
            assertEquals(3, v.getModel().getValue("copynum"));

            v.fireClick("next_vt");
            assertEquals("2/2", label(v));
            assertTrue(image(v).getUrl().endsWith("attachId=" + taskId + "2"));
            v.fireClick("prev_vt");
            assertEquals("1/2", label(v));

            v.getModel().setValue("copynum", 2);
            v.fireClick("savesettings");
            // The test expects this exact success text once saving succeeds.
            assertEquals(List.of("保存成功。"), v.getSuccessNotifications());
            Map<String, Object> saved = setting(formId + "_printsetting");
            assertEquals(2, saved.get("copyNum"));
            assertEquals(prn, ((Number) saved.get("printerid")).longValue());
            // Saving changes copies only; the printer and language read at open are written back
            // as they were.
            assertEquals("en_US", saved.get("printlang"));

            v.close();
            // Closing the preview is expected to stop the print task under its id.
            assertTrue(BosPrintService.isStopped(taskId));
        }

        @Test
        void oldListTemplatePreviewPrintsTheListPage() throws Exception {
            String formId = bill();
            order(formId, "LP-001", "11.00");
            order(formId, "LP-002", "22.00");
            // Three old templates: an enabled list template, an enabled bill template and a
            // disabled list template; only the first is expected in the combo.
            String tpl = listTemplate(formId, "List sheet", "list", "1");
            listTemplate(formId, "Bill sheet", "bill", "1");
            listTemplate(formId, "Retired sheet", "list", "0");
            ListView lv = listOf(formId, "Orders");
            lv.getFormShowParameter().setRootPageId(null);
            FormView v = listTemplateDialog(lv, formId);
            assertEquals(List.of(tpl + "=List sheet"), items(v, "selecttemplate"));

            v.getModel().setValue("selecttemplate", tpl);
            v.fireClick("btnconfilm");

            assertTrue(v.isClosed());
            assertEquals(1, v.getOpenedUrls().size());
            String text = pdfText(v.getOpenedUrls().get(0));
            // "22" checks the amount column as well as the numbers.
            assertTrue(text.contains("LP-001") && text.contains("LP-002") && text.contains("22"), text);
        }
    }

    // ---------------------------------------------------------------- rules and error paths

    @Nested
    class PrintSettingRules {
        @Test
        void enabledComplexRowWithoutTemplateIsRefused() {
            String formId = bill();
            FormView v = openPrintSetting(formId);
            int row = v.getModel().createNewEntryRow("adventryentity");
            v.getModel().setValue("enable", true, row);
            v.getModel().setValue("filtertype", "1", row);
            v.fireClick("btnok");
            assertEquals(List.of("启用条件时，打印模板不能为空。"), v.getErrorNotifications());
            assertFalse(v.isClosed());
            assertNull(setting(formId + "_printsetting"));

            // Disabling the same row is enough for OK to pass and close the form.
            v.getModel().setValue("enable", false, row);
            v.fireClick("btnok");
            assertTrue(v.isClosed(), "a row that is not enabled needs no template");
        }

        @Test
        void onlyOneRowOfTypeOtherIsAllowed() {
            String formId = bill();
            String tpl = template(formId, "One", "A", false);
            FormView v = openPrintSetting(formId);
            // Two rows of filter type "2", the type the test names Other, each with a template, so
            // the refusal comes only from there being more than one such row.
            for (int i = 0; i < 2; i++) {
                int row = v.getModel().createNewEntryRow("adventryentity");
                v.getModel().setValue("filtertype", "2", row);
                v.getModel().setValue("filtertemplateid", tpl, row);
            }
            v.fireClick("btnok");
            assertEquals(List.of("只能添加一条类型为【其它】的条件。"), v.getErrorNotifications());
            assertFalse(v.isClosed());
        }

        @Test
        void blankFormIdShowsMessageAndLoadsNothing() {
            // Opened directly, without the operation, no formid parameter reaches the form: it
            // shows a message and fills neither the language items nor the value.
            FormShowParameter sp = new FormShowParameter();
            sp.setFormId("bos_printsetting");
            FormView v = printSettingForm(sp);
            assertEquals(List.of("单据标识为空。"), v.getMessages());
            assertEquals(List.of(), items(v, "printlang"));
            assertNull(v.getModel().getValue("printlang"));
        }

        @Test
        void filterEditorNeedsATypeAndIsNotOpenedForOther() {
            FormView v = openPrintSetting(bill());
            int row = v.getModel().createNewEntryRow("adventryentity");
            // The new row has no filter type yet, so clicking the name gives a tip and OK gives
            // the same text as an error.
            v.fireClick("filtername");
            assertEquals(List.of("条件设置类型为空，请选择类型。"), v.getTipNotifications());
            v.fireClick("btnok");
            assertEquals(List.of("条件设置类型为空，请选择类型。"), v.getErrorNotifications());
            assertFalse(v.isClosed());
            v.getModel().setValue("filtertype", "2", row);
            v.fireClick("filtername");
            // With filter type "2" the editor is not opened at all.
            assertTrue(v.getShownForms().isEmpty());
        }

        @Test
        void disabledTemplatesAreNotRestoredAndBillTypeTemplateMayBeANumber() {
            String formId = bill();
            String kept = template(formId, "Kept", "A", false);
            String gone = template(formId, "Gone", "A", false);
            // Registers kept's print metadata under the key num_ + kept so that the bill type can
            // name its template by that number.
            PrintMetadata pm = new PrintMetadata();
            pm.setId(kept);
            pm.setKey("num_" + kept);
            MetadataDao.register(pm);
            billType(formId, "By number", "num_" + kept);
            UserConfigServiceHelper.setSetting(user, formId + "_printsetting", "{\"templateid\":\"" + gone + "\"}");
            disable(gone);

            FormView v = openPrintSetting(formId);
            // The saved default points at a template disabled afterwards, so the test expects no
            // default and only kept in the list.
            assertNull(v.getModel().getValue("defaulttemplate"));
            assertEquals(List.of(kept + "=Kept"), items(v, "defaulttemplate"));
            assertEquals(kept, v.getModel().getValue("templateid", 0));
        }

        @Test
        void reportsAndDynamicFormsGetNoTabPages() {
            ReportView rv = report("R", new String[0][]);
            rv.registerOperation("printsetting", new PrintSetting());
            rv.invokeOperation("printsetting");
            // The report's printsetting operation passes formtype IReportView; its setting form is
            // expected to hide tabpageap1.
            assertEquals("IReportView", rv.getLastShownForm().getCustomParam("formtype"));
            assertEquals(Boolean.FALSE, printSettingForm(rv.getLastShownForm()).getVisible("tabpageap1"));

            FormShowParameter dsp = new FormShowParameter();
            dsp.setFormId(bill());
            FormView dynamic = new FormView(dsp);
            dynamic.registerOperation("printsetting", new PrintSetting());
            dynamic.invokeOperation("printsetting");
            assertEquals(Boolean.FALSE, printSettingForm(dynamic.getLastShownForm()).getVisible("tabpageap"));

            // null means no visibility was ever set, so the bill's tab pages stay as built.
            assertNull(openPrintSetting(bill()).getVisible("tabpageap"), "a bill keeps its tab pages");
        }
    }

    @Nested
    class FilterEditorRules {
        /**
         * Extra parameters come in name/value pairs after formid; an odd count throws
         * ArrayIndexOutOfBoundsException.
         */
        FormShowParameter editorParams(String formId, String... kv) {
            FormShowParameter sp = new FormShowParameter();
            sp.setFormId("bos_printfilterediter");
            sp.setCustomParam("formid", formId);
            for (int i = 0; i < kv.length; i += 2) sp.setCustomParam(kv[i], kv[i + 1]);
            return sp;
        }

        @SuppressWarnings("unchecked")
        List<Object> fields(FormView editor) {
            List<Object> r = new ArrayList<>();
            // filterColumns is a list of maps, and only each column's fieldName is collected.
            for (Map<String, Object> c : (List<Map<String, Object>>) editor.getControl("filtergridap").getProperty("filterColumns")) r.add(c.get("fieldName"));
            return r;
        }

        @Test
        void externalUsersDoNotSeeUserFields() {
            String formId = bill();
            // The user's row is given user type 200 and then 100, and the creator field is
            // expected absent and then present.
            DB.execute(DBRoute.basedata, "insert into t_sec_user (fid,fnumber,fusertype) values (?,?,?)", new Object[]{user, "u" + user, "200"});
            assertFalse(fields(filterEditor(editorParams(formId))).contains("creator"));
            DB.execute(DBRoute.basedata, "update t_sec_user set fusertype = '100' where fid = ?", new Object[]{user});
            assertTrue(fields(filterEditor(editorParams(formId))).containsAll(List.of("billno", "amount", "creator")));
        }

        @Test
        void gridFilterHasNoNameTakesAtMostFiveRowsAndKeepsTimeValues() {
            String formId = bill();
            // Giving filterEntityNumber and dataGridId puts the editor in grid mode: the name
            // field is hidden and the grid id comes back in the return data.
            FormView editor = filterEditor(editorParams(formId, "filterEntityNumber", formId, "dataGridId", "grid1"));
            assertEquals(Boolean.FALSE, editor.getVisible("name"));
            FilterCondition six = condition(row("bizdate", ">", "1557900551000"), row("billno", "=", "a"), row("billno", "=", "b"),
                    row("billno", "=", "c"), row("billno", "=", "d"), row("billno", "=", "e"));
            FilterGrid grid = editor.getControl("filtergridap");
            grid.getFilterGridState().setFilterCondition(six);
            editor.fireClick("btnok");
            // Six rows get a tip about the limit and the editor stays open.
            assertEquals(List.of("最大支持5个条件。"), editor.getTipNotifications());
            assertFalse(editor.isClosed());

            // Removing from the same list the grid state holds leaves five rows, which pass.
            six.getFilterRow().remove(5);
            editor.fireClick("btnok");
            Map<?, ?> back = (Map<?, ?>) editor.getReturnData();
            assertEquals("grid1", back.get("dataGridId"));
            FilterCondition returned = SerializationUtils.fromJsonString((String) back.get("condition"), FilterCondition.class);
            // The time value comes back as the same string that was entered.
            assertEquals("1557900551000", returned.getFilterRow().get(0).getValue().get(0).getValue());
        }

        @Test
        void conditionThatDoesNotBuildIsNotReturned() {
            FormView editor = filterEditor(editorParams(bill()));
            ((FilterGrid) editor.getControl("filtergridap")).getFilterGridState().setFilterCondition(condition(row("amount", "??", "1")));
            editor.fireClick("btnok");
            assertEquals(1, editor.getErrorNotifications().size());
            assertFalse(editor.isClosed());
            assertNull(editor.getReturnData());
        }
    }

    @Nested
    class MobileSettingRules {
        @Test
        void printerBringsItsServiceAndAnotherServiceClearsThePrinter() {
            String formId = bill();
            long prn = printer("P1", "A");
            long other = serviceOf(printer("P2", "A"));
            // A saved language the mobile form does not edit; the test expects it to survive the
            // save.
            UserConfigServiceHelper.setSetting(user, formId + "_printsetting", "{\"printlang\":\"en_US\"}");
            FormShowParameter sp = new FormShowParameter();
            sp.setFormId("bos_mobileprintsetting");
            sp.setCustomParam("entityid", formId);
            MobileFormView v = mobileSettingForm(sp);
            v.getModel().setValue("defaultprinter", prn);
            assertEquals(serviceOf(prn), ((DynamicObject) v.getModel().getValue("printserviceid")).getPkValue());
            v.getModel().setValue("printserviceid", other);
            // Choosing a service that is not the printer's own clears the printer.
            assertNull(v.getModel().getValue("defaultprinter"));
            v.fireClick("btnok");
            // Only serviceid is written over the saved map: no printerid, since it was cleared,
            // and no templateid, since the bill has no template.
            assertEquals(Map.of("printlang", "en_US", "serviceid", other), setting(formId + "_printsetting"), "keys the form does not edit are kept");
        }
    }

    @Nested
    class PaperSettingRules {
        FormView paperOnList(String formId, Object... values) {
            ListView lv = listOf(formId, "Orders");
            lv.invokeOperation("printpreview");
            return paperForm(lv.getLastShownForm(), values);
        }

        @Test
        void okIsCancelledWithoutFontSizeOrWhenRowsWouldBeClipped() {
            String formId = bill();
            order(formId, "X1", "1");
            // The font size is left empty through the values override.
            FormView v = paperOnList(formId, "listfieldfont", null);
            v.fireClick("btnok");
            assertEquals(List.of("请填写列表字体大小。"), v.getTipNotifications());

            v.getModel().setValue("listfieldfont", 20);
            v.fireClick("btnok");
            // Index 1, because the first tip stays in the list; font 20 with the default row
            // height is too tall, so nothing is saved.
            assertEquals("当前列表字体过大或者列表行高过小，请调整列表字体大小、列表行高或者开启自动换行。", v.getTipNotifications().get(1));
            assertFalse(v.isClosed());
            assertNull(setting(formId + "_listprintsetting"));

            v.getModel().setValue("wrap", true);
            v.fireClick("btnok");
            // With wrap on the same font passes and the form closes.
            assertTrue(v.isClosed(), "wrapped rows are not clipped");
        }

        @Test
        void fixedHeightLeftEmptyPrintsWithTheDefaultHeight() throws Exception {
            String formId = bill();
            order(formId, "FH-1", "1");
            ListView lv = listOf(formId, "Orders");
            lv.invokeOperation("printpreview");
            // Fixed-height mode with no value is expected to print with the default height instead
            // of being refused.
            FormView v = paperForm(lv.getLastShownForm(), "listlineheight", "fixedheight", "fixedheightvalue", null);
            v.fireClick("btnok");
            assertTrue(v.isClosed());
            assertTrue(pdfText(lv.getLastShownForm().getCustomParam("src")).contains("FH-1"));
        }

        @Test
        void restoreResetsOnlyTheMarginsAndStaysOpen() {
            String formId = bill();
            order(formId, "X1", "1");
            FormView v = paperOnList(formId, "margintop", 30.0, "marginleft", 30.0, "paper", "b5");
            v.fireClick("restore");
            // Restore brings back the margins from paperForm's defaults and keeps the chosen paper
            // b5.
            assertEquals(8.5, v.getModel().getValue("margintop"));
            assertEquals(10.6, v.getModel().getValue("marginleft"));
            assertEquals("b5", v.getModel().getValue("paper"));
            assertFalse(v.isClosed());
        }

        @Test
        void savedSettingIsLoadedWithItsDefaults() {
            String formId = bill();
            order(formId, "X1", "1");
            UserConfigServiceHelper.setSetting(user, formId + "_listprintsetting", "{\"paper\":\"b5\",\"orentation\":\"horizontal\","
                    + "\"wide\":\"pagewide\",\"wideproportion\":50,\"listfieldfont\":0,\"listlineheight\":\"fixedheight\","
                    + "\"fixedheightvalue\":24,\"enablewatermark\":\"true\"}");
            FormView v = paperOnList(formId);
            assertEquals("b5", v.getModel().getValue("paper"));
            // The saved setting holds 50 with the pagewide mode and a font of 0; the test expects
            // 100 and 9 at load, and the stored "true" to become a boolean.
            assertEquals(100, v.getModel().getValue("wideproportion"));
            assertEquals(9, v.getModel().getValue("listfieldfont"));
            assertEquals(24, v.getModel().getValue("fixedheightvalue"));
            assertEquals(true, v.getModel().getValue("enablewatermark"));
        }

        @Test
        void listWithoutSelectionPrintsTheCurrentPage() throws Exception {
            String formId = bill();
            for (int i = 1; i <= 5; i++) order(formId, "PG-" + i, i + ".00");
            ListView lv = listOf(formId, "Orders");
            // Five orders, two rows a page, page 2: page 1 holds PG-1 and PG-2, page 2 holds PG-3
            // and PG-4, and page 3 holds PG-5.
            lv.getGridState().setPageRows(2);
            lv.getGridState().setCurrentPageIndex(2);
            UserConfigServiceHelper.setSetting(user, "bos_list", "{\"gridview\":{\"cw\":{\"billno\":150,\"amount\":100}}}");
            lv.invokeOperation("printpreview");
            paperForm(lv.getLastShownForm()).fireClick("btnok");
            String text = pdfText(lv.getLastShownForm().getCustomParam("src"));
            assertTrue(text.contains("PG-3") && text.contains("PG-4"), text);
            assertFalse(text.contains("PG-2") || text.contains("PG-5"), text);
        }

        @Test
        void reportPrintsOnlyTheSelectedRows() throws Exception {
            ReportView rv = report("Picked", new String[][]{{"Ann", "120", "80"}, {"Bob", "75", "60"}, {"Cid", "9", "4"}});
            ((ReportList) rv.getControl("reportlistap")).getEntryState().selectRows(2, 3);
            rv.invokeOperation("printpreview");
            FormView paper = paperForm(rv.getLastShownForm());
            paper.fireClick("btnok");
            String text = pdfText(paper.getOpenedUrls().get(0));
            assertTrue(text.contains("Bob") && text.contains("Cid"), text);
            assertFalse(text.contains("Ann"), text);
        }
    }

    @Nested
    class ClientPreviewRules {
        @Test
        void copiesOutOfRangeOrNoPrinterAreRefused() {
            String formId = bill();
            FormView v = clientPreview(billPage(formId), 1);
            // Saving with no printer gives a tip; then a printer of a type "B" service with 101
            // copies is refused for being outside 1 to 100.
            v.fireClick("savesettings");
            assertEquals(List.of("请选择打印机。"), v.getTipNotifications());
            v.getModel().setValue("printer", printer("B1", "B"));
            v.getModel().setValue("copynum", 101);
            v.fireClick("savesettings");
            assertEquals("份数超出最大范围[1,100]。", v.getTipNotifications().get(1));
            // Neither refusal writes the setting.
            assertNull(setting(formId + "_printsetting"));
        }

        @Test
        void clientPrintButtonIsHandledAndNeedsTheClientOnline() {
            String formId = bill();
            UserConfigServiceHelper.setSetting(user, formId + "_printsetting", "{\"printerid\":" + printer("B2", "B") + "}");
            FormView v = clientPreview(billPage(formId), 1);
            // The clientprint button is handled on the form: with no print client online it gives
            // a tip and the form stays open.
            v.fireClick("clientprint");
            assertEquals(List.of("打印客户端不在线。"), v.getTipNotifications());
            assertFalse(v.isClosed());
        }

        @Test
        void onlyClientPrintersAndShownCopiesAreRestored() {
            String formId = bill();
            // A printer of a type "A" service with five copies is saved for a host that is a plain
            // form rather than a bill.
            UserConfigServiceHelper.setSetting(user, formId + "_printsetting", "{\"printerid\":" + printer("A1", "A") + ",\"copyNum\":5}");
            FormShowParameter sp = new FormShowParameter();
            sp.setFormId(formId);
            FormView v = clientPreview(new FormView(sp), 1);
            // For a plain form the copies area is expected hidden, the type "A" printer is not
            // restored and copies stay at 1.
            assertEquals(Boolean.FALSE, v.getVisible("copynumflexap"));
            assertNull(v.getModel().getValue("printer"));
            assertEquals(1, v.getModel().getValue("copynum"));
        }

        @Test
        void pagingStopsAtBothEnds() {
            FormView v = clientPreview(billPage(bill()), 2);
            // Going back from page 1 and forward from page 2 both leave the label unchanged.
            v.fireClick("prev_vt");
            assertEquals("1/2", label(v));
            v.fireClick("next_vt");
            v.fireClick("next_vt");
            assertEquals("2/2", label(v));
        }
    }

    @Nested
    class ListTemplatePreviewRules {
        @Test
        void confirmWithoutTemplateTipsAndCloses() {
            String formId = bill();
            FormView v = listTemplateDialog(listOf(formId, "Orders"), formId);
            // Confirming with nothing selected gives a tip, yet the dialog still closes and opens
            // no URL.
            v.fireClick("btnconfilm");
            assertEquals(List.of("请选择打印模板。"), v.getTipNotifications());
            assertTrue(v.isClosed());
            assertTrue(v.getOpenedUrls().isEmpty());
        }

        @Test
        void emptyPageShowsNoDataAndBannerFollowsText() {
            String formId = bill();
            String tpl = listTemplate(formId, "List sheet", "list", "");
            ListView lv = listOf(formId, "Orders");
            FormView v = listTemplateDialog(lv, formId);
            // The banner label is expected hidden when the dialog opens for this template list.
            assertEquals(Boolean.FALSE, v.getVisible("labelap"));
            v.getModel().setValue("selecttemplate", tpl);
            v.fireClick("btnconfilm");
            // The list has no orders, so confirming shows a no-data message and opens no URL.
            assertEquals(List.of("无可打印数据。"), v.getMessages());
            assertTrue(v.getOpenedUrls().isEmpty());
        }
    }

    /** An old print template of the list's entity: its form-metadata row, its managed row and its content. */
    static String listTemplate(String formId, String name, String templateType, String enable) {
        String tplId = uid("OLD");
        // The template's form-metadata row is of model type PrintModel and is tied to the bill's
        // entity id; the managed row carries the template type and enable flag that the dialog
        // filters on.
        DB.execute(DBRoute.basedata, "insert into t_meta_formmeta (fid,fnumber,fname,fmodeltype,fbasedatafield) values (?,?,?,?,?)",
                new Object[]{tplId, tplId.toLowerCase(), name, "PrintModel", "ID_" + formId});
        DB.execute(DBRoute.basedata, "insert into t_bas_printtplinfo (fid,fnumber,fprinttplid,fbillformid,fenable,ftemplatetype) values (?,?,?,?,?,?)",
                new Object[]{DB.genLongId("t_bas_printtplinfo"), tplId.toLowerCase(), tplId, formId, enable, templateType});
        PrintMetadata pm = new PrintMetadata();
        pm.setId(tplId);
        pm.setKey(tplId.toLowerCase());
        pm.setName(new LocaleString(name));
        pm.setEntityId("ID_" + formId);
        pm.setRootAp(new FormAp());
        // The data source reads the billno and amount fields of the bill, which is why the printed
        // list shows numbers and amounts.
        pm.addDataSource(new R1PrintDataSource(formId, "1", "billno", "amount"));
        MetadataDao.register(pm);
        return tplId;
    }

    /** The old list-template dialog opened from the list page (its parent). */
    static FormView listTemplateDialog(ListView lv, String formId) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bos_listprintsetting");
        sp.setCustomParam("formid", formId);
        // Shown from the list view so that the list is the dialog's parent, and the dialog is then
        // built from the show parameter the list recorded.
        lv.showForm(sp);
        FormView v = new FormView(lv.getLastShownForm());
        v.addControl(new Label("labelap"));
        v.addControl(new ComboEdit("selecttemplate"));
        v.addControl(new Button("btnconfilm"));
        v.addControl(new Button("btncancel"));
        return open(v, new ListPrintSettingPlugin());
    }
}
