/*
 * Tests that each kind of print data provider returns the rows of the data source it is given,
 * read from tables seeded once for the whole class. The setup creates and empties five tables and
 * registers JSON metadata for a group, a customer that points to it, a bill with an item entry and
 * a nested lot sub-entry, and a query entity whose edit entity is the bill. It then seeds two
 * bills, two attachments and form metadata for the query. Each test builds a provider with
 * `provider`, asks it for rows through data sources made by `ds`, and compares one field per row
 * with `values`.
 */
package kd.bos.servicehelper.print.dataprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.kingdee.bos.ctrl.common.variant.Variant;
import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;
import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataParameter;
import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSource;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.queryds.ReportFilterField;
import kd.bos.entity.report.queryds.ReportFilterFieldConfig;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/** Each provider kind gives the rows of its data source. */
class ServiceProviderRulesTest {
    /**
     * Entity key of the bill; the query entity below names it as its edit entity.
     */
    static final String ORDER = "svcp_order";
    static final String QUERY = "svcp_orderq";
    /**
     * Filled in `data()` after the metadata is registered, and shared read-only by the tests.
     */
    static MainEntityType order;

    @BeforeAll
    static void data() {
        // Sets tenant, user id 7401 and org 100 on the request context for every later call in
        // this class.
        RequestContext.set(RequestContext.create("svctenant", 7401L, 100L, Lang.zh_CN));
        // Each entry is a table name, one space, then its column list; the loop below relies on
        // that single space to cut out the name.
        String[] ddl = {
            "t_svcp_group (fid bigint primary key, fnumber varchar(50), fname varchar(100))",
            "t_svcp_cust (fid bigint primary key, fnumber varchar(50), fname varchar(100), flevel varchar(10), fgroupid bigint)",
            "t_svcp_order (fid bigint primary key, fbillno varchar(50), fcustomerid bigint)",
            "t_svcp_item (fentryid bigint primary key, fid bigint, fseq int, fmaterial varchar(50), fqty varchar(10), fprice varchar(10))",
            "t_svcp_lot (fdetailid bigint primary key, fentryid bigint, fseq int, flotno varchar(50))"};
        // Create-if-missing followed by delete lets a rerun start from empty tables, e.g.
        // "t_svcp_group (fid ...".substring(0, 12) gives "t_svcp_group".
        for (String t : ddl) {
            DB.execute(DBRoute.basedata, "create table if not exists " + t);
            DB.execute(DBRoute.basedata, "delete from " + t.substring(0, t.indexOf(' ')));
        }
        // Customer.group refers to svcp_group, bill.customer refers to svcp_cust, the items entry
        // links to the bill through fid and is ordered by fseq, and the lots sub-entry links to an
        // item through fentryid.
        EntityMetadataCache.registerJson("{"
                + "\"svcp_group\": {\"table\": \"t_svcp_group\", \"kind\": \"base\", \"fields\": {\"number\": \"fnumber text\", \"name\": \"fname text\"}},"
                + "\"svcp_cust\": {\"table\": \"t_svcp_cust\", \"kind\": \"base\", \"fields\": {\"number\": \"fnumber text\","
                + " \"name\": \"fname text\", \"level\": \"flevel text\", \"group\": \"fgroupid basedata svcp_group\"}},"
                + "\"" + ORDER + "\": {\"table\": \"t_svcp_order\", \"kind\": \"bill\", \"billNo\": \"billno\", \"fields\": {"
                + " \"billno\": \"fbillno text\", \"customer\": \"fcustomerid basedata svcp_cust\"}, \"entries\": {\"items\": {"
                + " \"table\": \"t_svcp_item\", \"fk\": \"fid\", \"seq\": \"fseq\", \"fields\": {\"material\": \"fmaterial text\","
                + " \"qty\": \"fqty text\", \"price\": \"fprice text\"}, \"entries\": {\"lots\": {\"table\": \"t_svcp_lot\", \"fk\": \"fentryid\","
                + " \"seq\": \"fseq\", \"fields\": {\"id\": \"fdetailid pk\", \"lotno\": \"flotno text\"}}}}}},"
                + "\"" + QUERY + "\": {\"kind\": \"query\", \"editEntity\": \"" + ORDER + "\", \"fields\": {\"billno\": \"fbillno text\"}}}");
        // Read only after registerJson, because the type comes from the metadata just registered.
        order = EntityMetadataCache.getDataEntityType(ORDER);
        exec("insert into t_svcp_group values (?,?,?)", 9501L, "G1", "Gold");
        exec("insert into t_svcp_cust values (?,?,?,?,?)", 9511L, "C1", "Acme", "A", 9501L);
        // PO-2 gets no items, so only PO-1 has entry and lot rows.
        exec("insert into t_svcp_order values (?,?,?)", 9521L, "PO-1", 9511L);
        exec("insert into t_svcp_order values (?,?,?)", 9522L, "PO-2", 9511L);
        // Items of PO-1 in fseq order: bolt (seq 1) then nut (seq 2); each gets one lot below.
        exec("insert into t_svcp_item values (?,?,?,?,?,?)", 9531L, 9521L, 1, "bolt", "2", "1.5");
        exec("insert into t_svcp_item values (?,?,?,?,?,?)", 9532L, 9521L, 2, "nut", "4", "0.5");
        exec("insert into t_svcp_lot values (?,?,?,?)", 9541L, 9531L, 1, "LOT-A");
        exec("insert into t_svcp_lot values (?,?,?,?)", 9542L, 9532L, 1, "LOT-B");
        // t_bas_attachment is not in the table list above, so its two fixed ids are removed here
        // to keep the inserts from colliding on a rerun.
        exec("delete from t_bas_attachment where fid in (9551, 9552)");
        // Both files hang on bill 9521 in panel "attpanel"; finterid is written as the string
        // "9521".
        exec("insert into t_bas_attachment (fid, fbilltype, finterid, fattachmentpanel, fattachmentname) values (?,?,?,?,?)",
                9551L, ORDER, "9521", "attpanel", "scan.pdf");
        exec("insert into t_bas_attachment (fid, fbilltype, finterid, fattachmentpanel, fattachmentname) values (?,?,?,?,?)",
                9552L, ORDER, "9521", "attpanel", "photo.png");
        // The report test names this form id, svcp_q_id, as the data source of its filter field.
        FormMetadata q = new FormMetadata();
        q.setId("svcp_q_id");
        q.setKey(QUERY);
        q.setEntityId(QUERY);
        MetadataDao.register(q);
    }

    static void exec(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    /**
     * Builds a data source from an id, a type code and the used field keys. When a field is given,
     * it adds an associate parameter made of that field, a source entity and a value, so the rows
     * are limited to one parent; e.g. field "id", source ORDER and value 9521 ask for the rows
     * under bill 9521.
     */
    static R1PrintDataSource ds(String id, String type, String field, String source, Object value, String... used) {
        R1PrintDataSource ds = new R1PrintDataSource(id, type, used);
        if (field != null) {
            R1PrintDataParameter p = new R1PrintDataParameter(field, source);
            p.setValue(value);
            ds.setAssociateParameter(p);
        }
        return ds;
    }

    /**
     * The kind string picks the implementation in the factory. The pk ids are copied into a
     * mutable ArrayList, and calling this with no pks gives an empty list.
     */
    static IPrintDataProvider provider(String kind, MainEntityType type, Object... pks) {
        IPrintDataProvider p = PrintDataProviderFactory.createProvider(kind);
        p.setMainEntityType(type);
        p.setPkIds(new ArrayList<>(Arrays.asList(pks)));
        return p;
    }

    /**
     * Reads one field from each row and keeps the row order, so the assertions also check
     * ordering.
     */
    static List<Object> values(List<DynamicObject> rows, String field) {
        List<Object> r = new ArrayList<>();
        for (DynamicObject o : rows) {
            r.add(o.get(field));
        }
        return r;
    }

    @Test
    void billHeaderEntryAndSubEntryRows() throws Exception {
        IPrintDataProvider p = provider("query", order, 9521L);
        // Type "1" with no associate parameter reads the header of the provider's own pk, bill
        // 9521.
        List<DynamicObject> head = p.getData(ds(ORDER, "1", null, null, null, "billno", "customer"));
        assertEquals(Arrays.asList("PO-1"), values(head, "billno"));
        // The customer is a basedata field, so the row holds a referenced object whose name comes
        // from t_svcp_cust.
        assertEquals("Acme", ((DynamicObject) head.get(0).get("customer")).get("name"));
        // Type "2" linked to ORDER id 9521 returns the items entry, which is expected in fseq
        // order: bolt, nut.
        List<DynamicObject> items = p.getData(ds("items", "2", "id", ORDER, new Variant(9521L),
                "items.material", "items.qty", "items.price"));
        assertEquals(Arrays.asList("bolt", "nut"), values(items, "material"));
        // a sub-entry under one entry row, and under all rows of the bill when no row is given
        assertEquals(Arrays.asList("LOT-B"), values(p.getData(ds("lots", "2", "id", "items", new Variant(9532L),
                "lots.lotno")), "lotno"));
        // With a null value, both lots of PO-1's two items come back, in item order: LOT-A (under
        // 9531), then LOT-B (under 9532).
        assertEquals(Arrays.asList("LOT-A", "LOT-B"), values(p.getData(ds("lots", "2", "id", "items", new Variant(null),
                "lots.lotno")), "lotno"));
    }

    @Test
    void referencedEntityRowsCarryTheirBasedataValues() throws Exception {
        // Type "9" is a referenced entity; its id carries a ":1" suffix, and each field key is
        // prefixed with the entity key, including the two-step "group.name".
        R1PrintDataSource ref = ds("svcp_cust:1", "9", "id", ORDER, new Variant(9511L), "svcp_cust.name",
                "svcp_cust.level", "svcp_cust.group.name");
        // An empty, non-null filter condition.
        ref.setFilterCondition(new FilterCondition());
        List<DynamicObject> rows = provider("query", order, 9521L).getData(ref);
        assertEquals(1, rows.size());
        assertEquals("Acme", rows.get(0).get("name"));
        // A nested field keeps its dotted key "group.name" on the returned row.
        assertEquals("Gold", rows.get(0).get("group.name"));
        // a data source saved without a filter condition
        ref.setFilterCondition(null);
        assertEquals(Arrays.asList("Acme"), values(provider("query", order, 9521L).getData(ref), "name"));
    }

    @Test
    void queryEntityRowsOfTheLinkedBill() throws Exception {
        // Type "7" reads the query entity set below; the parameter value 9522 selects PO-2 even
        // though the provider's pk is 9521.
        R1PrintDataSource q = ds("qds", "7", "id", ORDER, new Variant(9522L), "qds.billno");
        q.setQueryEntityId(QUERY);
        assertEquals(Arrays.asList("PO-2"), values(provider("query", order, 9521L).getData(q), "billno"));
    }

    @Test
    void approveLineAndAttachmentRows() throws Exception {
        Map<String, String> c = new LinkedHashMap<>();
        c.put("assignee", "Zhang");
        c.put("message", "agreed");
        // Stores an approval comment for business key "9521" before the provider reads it.
        WorkflowServiceHelper.addComment("9521", c);
        IPrintDataProvider p = provider("query", order, 9521L);
        // The approve line source is keyed by its id "workflow.approveline" and linked by the bill
        // id as a string.
        List<DynamicObject> line = p.getData(ds("workflow.approveline", "2", "id", ORDER, new Variant("9521"), "assignee"));
        assertEquals(Arrays.asList("agreed"), values(line, "message"));
        // Here the parameter value is the raw string "9521", not a Variant. All attachments of the
        // panel are expected in one field, joined by newlines in insertion order.
        List<DynamicObject> att = p.getData(ds("attachpanel", "2", "id", ORDER, "9521", "attachpanel.attpanel"));
        assertEquals(Arrays.asList("scan.pdf", "photo.png"), Arrays.asList(((String) att.get(0).get("attpanel")).split("\n")));
    }

    @Test
    void reportProviderKeepsTheRowsOfTheReportFilter() throws Exception {
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filter = new FilterInfo();
        // Filter item "no" = "PO-2"; the config below maps key "no" to field billno of data source
        // svcp_q_id.
        filter.addFilterItem("no", "PO-2", "=");
        param.setFilter(filter);
        ReportFilterField f = new ReportFilterField();
        f.setKey("no");
        f.setDataSourceId("svcp_q_id");
        f.setFieldName("billno");
        ReportFilterFieldConfig config = new ReportFilterFieldConfig();
        config.setReportFilterFields(Collections.singletonList(f));
        param.setReportFilterFieldConfig(config);
        // A report provider takes no main entity type and no pks; its rows come only from the
        // query parameter set next.
        IPrintDataProvider p = provider("report", null);
        p.setQueryParam(param);
        // Only PO-2 passes the report filter, although the query entity covers both bills.
        assertEquals(Arrays.asList("PO-2"), values(p.getData(ds(QUERY, "7", null, null, null, "q.billno")), "billno"));
    }

    @Test
    void listProviderGivesItsRowsAndOneCommonRow() throws Exception {
        ListDataProvider p = new ListDataProvider();
        // The list rows come from a query sorted by billno, so PO-1 precedes PO-2.
        p.setDataEntities(kd.bos.servicehelper.QueryServiceHelper.query(ORDER, "billno", null, "billno"));
        List<DynamicObject> rows = p.getData(ds("billlistap", "1", null, null, null, "billno"));
        assertEquals(Arrays.asList("PO-1", "PO-2"), values(rows, "billno"));
        // The "common" data source is expected to give one row whose number is "fake", separate
        // from the list rows.
        assertEquals(Arrays.asList("fake"), values(p.getData(ds("common", "1", null, null, null)), "number"));
    }

    /** A template plug-in that supplies the rows of a dynamic form's data source. */
    public static class RowsPlugin extends AbstractPrintServicePlugin {
        /**
         * Builds one row of a one-field entity type "dyn" and appends it to the event's list; the
         * text names the data source so the test can see which source asked.
         */
        @Override
        public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
            DynamicObject row = new DynamicObject(BaseDataProvider.createEntityType("dyn",
                    new java.util.HashSet<>(Arrays.asList("text"))));
            row.set("text", "from plug-in " + e.getDataSourceName());
            e.getDataEntities().add(row);
        }
    }

    @Test
    void dynamicFormRowsComeFromThePlugin() throws Exception {
        IPrintDataProvider p = provider("dynamic", null);
        // With no plug-in proxy set, the dynamic provider is expected to return no rows.
        assertTrue(p.getData(ds("head", "1", null, null, null)).isEmpty());
        Map<String, Object> info = new HashMap<>();
        info.put("className", RowsPlugin.class.getName());
        // The proxy is built from one plug-in description whose className is RowsPlugin.
        p.setPlunginProxy(new PrintServicePluginProxy(Collections.singletonList(info)));
        // An empty custom fields map is set before the plug-in path is used.
        p.setCustomFieldsMap(new HashMap<String, Set<String>>());
        assertEquals(Arrays.asList("from plug-in head"), values(p.getData(ds("head", "1", null, null, null)), "text"));
    }

    @Test
    void queryListProviderReadsTheListedBillAndItsLinkedSources() throws Exception {
        // A query-list provider built on the query entity, with the pk given as the string "9522".
        IPrintDataProvider p = provider("querylist", EntityMetadataCache.getDataEntityType(QUERY), "9522");
        assertEquals(Arrays.asList("PO-2"), values(p.getData(ds(QUERY, "1", null, null, null, "billno")), "billno"));
        // A type "7" source linked to QUERY with value 9521 reads PO-1, a bill other than the
        // listed one.
        R1PrintDataSource q = ds("qds", "7", "id", QUERY, new Variant(9521L), "qds.billno");
        q.setQueryEntityId(QUERY);
        assertEquals(Arrays.asList("PO-1"), values(p.getData(q), "billno"));
        // A referenced-entity source keyed "svcp_cust" with no ":n" suffix, linked by customer id
        // 9511.
        R1PrintDataSource ref = ds("svcp_cust", "9", "id", QUERY, new Variant(9511L), "svcp_cust.name");
        assertEquals(Arrays.asList("Acme"), values(p.getData(ref), "name"));
    }
}
