/*
 * Tests of how print templates are matched to bills. Each case builds templates, bill types, bills
 * and settings with the shared Fx fixture. It then runs a TplMatcherUtil over a list view, or a
 * print preview through MatchJobsTest.run. Results are checked as the level where matching ended,
 * the template-to-bills jobs, and the error text or tips. A case that stores a print condition
 * resets it to an empty map in a finally block, so a failed assertion does not leave the condition
 * for later cases.
 */
package kd.bos.print.matchtpl;

import static kd.bos.form.operate.printop.MatchJobsTest.cond;
import static kd.bos.form.operate.printop.MatchJobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.printop.MatchJobsTest;
import kd.bos.form.operate.printop.MatchJobsTest.Fx;
import kd.bos.form.operate.printop.PrintPreview;
import kd.bos.lang.Lang;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.print.PrintJob;
import kd.bos.print.business.scheme.dao.PrintConditionDao;

/** Matching rules the print operations rest on: levels, template status, bill type controls. */
class MatchRulesTest {

    @BeforeEach
    void context() {
        // Every case starts from a fresh request context for MatchJobsTest.USER, set before any
        // fixture data is made.
        RequestContext.set(RequestContext.create("tenant", MatchJobsTest.USER, 100L, Lang.zh_CN));
    }

    static TplMatcherUtil matcher(ListView view, OperateOption option) {
        // The option goes into the parameter before resolveView is called; with a null option the
        // parameter keeps the one it was created with.
        TplMatcherUtil util = new TplMatcherUtil(new TplMatcherParam());
        if (option != null) {
            util.getParam().setOption(option);
        }
        util.resolveView(view);
        return util;
    }

    /** "template id: bill ids" of each job, in job order. */
    static String jobs(TplMatcherResult r) {
        StringBuilder sb = new StringBuilder();
        // Example: template T1 with bills 5 and 6, then T2 with bill 7, gives "T1:[5, 6] T2:[7]";
        // trim drops the last space, and a result with no jobs gives an empty string.
        for (PrintJob j : r.getMatchPrintJob()) {
            sb.append(j.getTemplateId()).append(':').append(j.getBillIds()).append(' ');
        }
        return sb.toString().trim();
    }

    // ---------------------------------------------------------------- levels

    @Test
    void newPrintConditionGoesBeforeThePrintSettingOnlyWithPriorityOne() {
        Fx fx = new Fx();
        String condTpl = fx.template("A"), userTpl = fx.template("A");
        fx.setting("{\"templateid\":\"" + userTpl + "\"}");
        long cyan = fx.bill("NC-1", "C", null, "Cyan"), eve = fx.bill("NC-2", "C", null, "Eve");
        Map<String, Object> item = new HashMap<>();
        // One enabled condition row of filter type 1: bills whose customer equals Cyan go to
        // condTpl.
        item.put("enable", true);
        item.put("filtertype", 1);
        item.put("filtertemplateid", condTpl);
        item.put("filtercondition", cond("customer", "Cyan"));
        Map<String, Object> condition = new HashMap<>();
        // Priority is stored as a string; "1" makes the condition level run before the print
        // setting.
        condition.put("priority", "1");
        condition.put("complexsetting", Arrays.asList(item));
        PrintConditionDao.putPrintCondition(fx.bill, condition);
        try {
            TplMatcherResult r = matcher(fx.listView(cyan, eve), null).runTplMatcher();
            // Level 1 means matching ended at the condition level, yet Eve, which the condition
            // does not take, still gets a job from the print setting.
            assertEquals(1, r.getEndMatchLevel());
            assertEquals(condTpl + ":[" + cyan + "] " + userTpl + ":[" + eve + "]", jobs(r),
                    "the rest takes the print setting's template");

            // With priority "0" the same condition no longer goes first, so the print setting at
            // level 2 takes both bills into one job.
            condition.put("priority", "0");
            PrintConditionDao.putPrintCondition(fx.bill, condition);
            TplMatcherResult r2 = matcher(fx.listView(cyan, eve), null).runTplMatcher();
            assertEquals(2, r2.getEndMatchLevel());
            assertEquals(userTpl + ":[" + cyan + ", " + eve + "]", jobs(r2));
        } finally {
            PrintConditionDao.putPrintCondition(fx.bill, new HashMap<>());
        }
    }

    @Test
    void withNothingSetBillTypeThenManagementToolDefaultsDecide() {
        Fx fx = new Fx();
        String manageDefault = fx.template("A", "1", true), typeTpl = fx.template("A");
        // The bill type carries typeTpl; no print setting or condition exists, so the later levels
        // decide.
        long t = fx.billType("T", false, 0, typeTpl);
        long typed = fx.bill("D-1", "C", t, "x"), untyped = fx.bill("D-2", "C", null, "y");
        // runMatcher gives the per-bill result: it ends at level 4, the typed bill maps to
        // typeTpl, and in this run the untyped bill stays in the unmatched set.
        MatcherResult r = matcher(fx.listView(typed, untyped), null).runMatcher();
        assertEquals(4, r.getEndMatchLevel());
        assertEquals(typeTpl, r.getPkTplMap().get(typed).iterator().next().getTplId());
        assertEquals(Arrays.asList((Object) untyped), Arrays.asList(r.getUnMatchPkIdSet().toArray()));

        // With no typed bill in the list, runTplMatcher also ends at level 4, and the management
        // tool's default takes both bills in one job.
        long u1 = fx.bill("D-3", "C", null, "x"), u2 = fx.bill("D-4", "C", null, "y");
        TplMatcherResult r2 = matcher(fx.listView(u1, u2), null).runTplMatcher();
        assertEquals(4, r2.getEndMatchLevel());
        assertEquals(manageDefault + ":[" + u1 + ", " + u2 + "]", jobs(r2));
    }

    // ---------------------------------------------------------------- template status

    @Test
    void disabledOrDeletedTemplateIsReportedAndNothingPrinted() {
        Fx fx = new Fx();
        long id = fx.bill("DS-1", "C", null, "Acme");
        // The setting points at a template built with "0" and false, which this case expects to be
        // reported as disabled; the preview shows only that tip and opens no form.
        fx.setting("{\"templateid\":\"" + fx.template("A", "0", false) + "\"}");
        ListView view = fx.listView(id);
        run(view, new PrintPreview(), "printpreview", null);
        assertEquals(Arrays.asList("当前模板已为禁用状态，请到【打印设置】重新选择模板"), view.getTipNotifications());
        assertTrue(view.getShownForms().isEmpty());

        // A usable template now exists, but the setting names an id that no template has, so the
        // tip becomes the deleted one and again nothing opens.
        fx.template("A");
        fx.setting("{\"templateid\":\"NO_SUCH_TEMPLATE\"}");
        ListView view2 = fx.listView(id);
        run(view2, new PrintPreview(), "printpreview", null);
        assertEquals(Arrays.asList("当前模板已被删除，请到【打印设置】重新选择模板"), view2.getTipNotifications());
        assertTrue(view2.getShownForms().isEmpty());
    }

    // ---------------------------------------------------------------- bill type controls

    @Test
    void printAfterAuditKeepsUnauditedBillsOut() {
        Fx fx = new Fx();
        String tpl = fx.template("A");
        fx.setting("{\"templateid\":\"" + tpl + "\"}");
        // Bill type Sales has print-after-audit set; here status C counts as audited and B does
        // not.
        long t = fx.billType("Sales", true, 0, null);
        long audited = fx.bill("AU-1", "C", t, "x"), saved = fx.bill("AU-2", "B", t, "y");
        TplMatcherResult r = matcher(fx.listView(audited, saved), null).runTplMatcher();
        // Only the audited bill is printed, and the error names the bill type and the number of
        // the bill left out.
        assertEquals(tpl + ":[" + audited + "]", jobs(r));
        assertEquals("单据类型“Sales”中设置了“审核后打印”，而[单据AU-2]未审核。", r.getErrorMsg().toString());

        OperateOption custom = OperateOption.create();
        // BOS_AUDIT_CUSTOMAUDITVALUE lists the statuses that count as audited; with "B,C" the
        // saved bill passes too, and no error text is kept.
        custom.setVariableValue("BOS_AUDIT_CUSTOMAUDITVALUE", "B,C");
        TplMatcherResult r2 = matcher(fx.listView(audited, saved), custom).runTplMatcher();
        assertEquals(tpl + ":[" + audited + ", " + saved + "]", jobs(r2), "a custom audit status list");
        assertEquals("", r2.getErrorMsg().toString());

        // nothing set and no template on the bill type: only the audited bill falls back to the default
        Fx fx2 = new Fx();
        String manageDefault = fx2.template("A", "1", true);
        long t2 = fx2.billType("Sales", true, 0, null);
        long audited2 = fx2.bill("AU-3", "C", t2, "x"), saved2 = fx2.bill("AU-4", "B", t2, "y");
        // Level 4 is the level where this run ends, and AU-4 gets no job there.
        TplMatcherResult r3 = matcher(fx2.listView(audited2, saved2), null).runTplMatcher();
        assertEquals(4, r3.getEndMatchLevel());
        assertEquals(manageDefault + ":[" + audited2 + "]", jobs(r3));
    }

    @Test
    void maxPrintCountStopsTheNextPrint() {
        Fx fx = new Fx();
        fx.setting("{\"templateid\":\"" + fx.template("A") + "\"}");
        long t = fx.billType("Once", false, 1, null);
        long id = fx.bill("MC-1", "C", t, "Acme");
        BillView first = fx.billView(id);
        run(first, new PrintPreview(), "printpreview", null);
        // The first preview opens the preview form and writes one print log that records the bill
        // type id.
        assertEquals("bos_printpreview", first.getLastShownForm().getFormId());
        assertEquals(1, fx.printLogs().size());
        assertEquals(t, fx.printLogs().get(0).getLong("billtype"));

        BillView second = fx.billView(id);
        // A second preview of the same bill reaches the limit of one: only the limit tip appears,
        // no form opens and no further log is written.
        run(second, new PrintPreview(), "printpreview", null);
        assertEquals(Arrays.asList("单据类型“Once”中设置了“最大打印次数”1次，当前单据“MC-1”已到达最大打印次数。"),
                second.getTipNotifications());
        assertTrue(second.getShownForms().isEmpty());
        List<?> logs = fx.printLogs();
        assertEquals(1, logs.size());
    }
}
