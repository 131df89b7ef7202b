/*
 * Drives the print designer's property editor forms the way the host does, with one FormView per
 * form and no client. Each helper builds a FormShowParameter from context, value and item keys,
 * attaches the plug-in and controls, and opens the view. The tests then fire clicks, tree, listbox
 * and grid events and check the model, notifications and return data. A child form is built from
 * the FormShowParameter its parent last showed, so parent and child share what the parent put
 * there. State shared across tests lives in the static counter, the registered metadata and the
 * rows inserted into database tables; each test uses fresh numbers to keep its own rows apart.
 */
package kd.bos.designer.property.print;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/** The designer's combined-field, referenced / custom data source, display format and picker forms, run as the host runs them. */
class DesignEditorsTest {
	/**
	 * Static, so it is shared by every test instance. It is seeded below 100000 from the clock,
	 * and every incrementAndGet gives a new suffix for users, entity numbers, field ids and
	 * tenants, so metadata and rows left by earlier tests or runs do not collide.
	 */
	static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 100000);

	/** The designer forms' own entities (form metadata the host holds; no tables). */
	static final String FORMS = """
			{"d2_refquerylist": {"entries": {"entryentity": {"fields": {"queryentity": "fqe basedata bos_entityobject",
			   "alias": "falias mltext", "unionfield": "fuf text", "filtercondition": "ffc text", "customnumber": "fcn text"}}}},
			 "d2_addimportentity": {"fields": {"queryentity": "fqe basedata bos_entityobject", "alias": "falias mltext"}},
			 "d2_importentityinfo": {"fields": {"queryentity": "fqe basedata bos_entityobject", "alias": "falias mltext",
			   "mainunionfield": "fmuf combo", "importunionfield": "fiuf combo"}},
			 "d2_customdslist": {"entries": {"dsentry": {"fields": {"dsid": "fdsid text", "dsnumber": "fdsnumber text",
			   "dsname": "fdsname text", "dsdata": "fdsdata text", "ismainds": "fismainds bool"}}}},
			 "d2_addcustomds": {"fields": {"number": "fnumber text", "name": "fname text"}},
			 "ide_editcustomdatasource": {"fields": {"id": "fid pkstr", "number": "fnumber text", "name": "fname text",
			   "entity": "fentity basedata bos_entityobject"},
			   "entries": {"queryfieldentry": {"fields": {"fieldname": "ffn text", "displayname": "fdn text",
			   "datatype": "fdt text", "queryfield": "fqf text"}}}},
			 "d2_format": {"fields": {"settingstring": "fss text", "tailzero": "ftz bool", "scale": "fscale int",
			   "thousandthsplit": "fts bool", "negative": "fneg combo", "currencysymbol": "fcs combo", "zerostr": "fzs text",
			   "zerostrcombo": "fzsc combo", "formattype": "fft combo"}},
			 "d2_inteformat": {"entries": {"inteformatentity": {"fields": {"id": "fprogid long", "number": "fnumber text",
			   "name": "fname mltext"}}}},
			 "d2_binddatasource": {"entries": {"datasource": {"fields": {"datasourcename": "fn text", "datasourcekey": "fk text",
			   "datasourcetype": "ft text", "customnumber": "fcn text"}}}},
			 "d2_font": {"entries": {"fontentry": {"fields": {"number": "fnumber text", "name": "fname text", "fontname": "ffontname text"}}}}
			}""";

	/**
	 * The user id of the current test's request context; the printer test reads the saved setting
	 * back under this id.
	 */
	long user;

	/**
	 * Runs before every test, so each one starts with its own user, a zh_CN context on tenant
	 * "tenant", and the designer form entities registered.
	 */
	@BeforeEach
	void context() {
		// For example, a counter value of 12345 gives user 8212345, so per-user settings such as
		// the printer name never carry over from another test.
		user = 8_200_000L + SEQ.incrementAndGet();
		// The tips, captions and locale values asserted below are Chinese, so the context language
		// is zh_CN.
		RequestContext.set(RequestContext.create("tenant", user, 100L, Lang.zh_CN));
		// The views built with an entity name take their model type from these entries through
		// getDataEntityType.
		EntityMetadataCache.registerJson(FORMS);
	}

	// ---------------------------------------------------------------- host side

	static String uid(String p) { return p + SEQ.incrementAndGet(); }

	/**
	 * Builds the parameter a designer property editor is shown with; the varargs come in key/value
	 * pairs.
	 */
	static FormShowParameter param(String formId, Object... keyValues) {
		FormShowParameter sp = new FormShowParameter();
		sp.setFormId(formId);
		// Even indexes are keys cast to String and odd indexes are their values, so param("f",
		// "a", 1) sets a=1; an odd-length list throws ArrayIndexOutOfBoundsException on the last
		// key.
		for (int i = 0; i < keyValues.length; i += 2) sp.setCustomParam((String) keyValues[i], keyValues[i + 1]);
		return sp;
	}

	/** A view of the form with its controls and plug-in; its model typed by the designer form's entity when one is named. */
	static FormView view(FormShowParameter sp, String entity, IFormPlugin plugin, Control... controls) {
		FormView v = new FormView(sp);
		// With a null entity the view keeps its own model; the combined-field, printer, image and
		// field-picker forms are built this way.
		if (entity != null) {
			MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
			FormDataModel m = (FormDataModel) v.getModel();
			m.setDataEntityType(t);
			// A fresh DynamicObject of that type lets setValue and getValue on the designer fields
			// work before and after open.
			m.setDataEntity(new DynamicObject(t));
		}
		// The view is not opened here: callers add any further controls and only then call open,
		// so every control is in place when the plug-in runs.
		for (Control c : controls) v.addControl(c);
		v.addPlugin(plugin);
		return v;
	}

	/**
	 * One Button per key, with the key as the control key that fireClick looks up.
	 */
	static Button[] buttons(String... keys) {
		return Arrays.stream(keys).map(Button::new).toArray(Button[]::new);
	}

	/** The context the designer passes to a property editor: entity id, then the bound data source. */
	static List<List<Map<String, Object>>> context(String entityId, String dataSource) {
		// Three lists in a fixed order: the entity id, the bound data source (empty when null),
		// then the cell key; for example context("b", null) gives [[{EntityId=b}], [],
		// [{Key=cell}]]. Map.of refuses null, so the "no entity" case passes an empty string.
		List<List<Map<String, Object>>> ctx = new ArrayList<>();
		ctx.add(List.of(Map.of("EntityId", entityId)));
		ctx.add(dataSource == null ? List.of() : List.of(Map.of("DataSource", dataSource)));
		ctx.add(List.of(Map.of("Key", "cell")));
		return ctx;
	}

	/** A bill entity (metadata id = number = entity type) with a head of text fields and the given extra fields. */
	static EntityMetadata entity(String number, String name, Field<?>... extra) {
		// Registers a bill entity in three places: the design metadata, the runtime entity JSON
		// and the t_meta_entityobject table.
		EntityMetadata meta = new EntityMetadata();
		// Id and key are both the number, so a lookup by number finds this metadata.
		meta.setId(number);
		meta.setKey(number);
		meta.setName(new LocaleString(name));
		// The head's id is the number plus "_head", and every field below is parented to it.
		MainEntity head = new MainEntity();
		head.setId(number + "_head");
		head.setKey(number);
		head.setName(new LocaleString(name));
		meta.addItem(head);
		// Each entity gets billno (text) and amount (decimal) first; the trees and combos the
		// tests expect list these two.
		List<Field<?>> fields = new ArrayList<>(List.of(field(new TextField(), "billno", "单据编号"), field(new DecimalField(), "amount", "金额")));
		// Extra fields follow in the order given; the union field combo test expects remark and
		// customer after amount.
		fields.addAll(Arrays.asList(extra));
		for (Field<?> f : fields) {
			f.setParentId(head.getId());
			meta.addItem(f);
		}
		MetadataDao.register(meta);
		// The runtime JSON declares only billno and amount, with columns fbillno and famount;
		// extra fields are not declared here.
		EntityMetadataCache.registerJson("{\"" + number + "\": {\"caption\": \"" + name
				+ "\", \"fields\": {\"billno\": \"fbillno text\", \"amount\": \"famount decimal\"}}}");
		// Both fid and fnumber hold the number, which lets a bos_entityobject basedata field be
		// set with the number and its getPkValue return it, as the referenced data source test
		// checks.
		DB.execute(DBRoute.basedata, "insert into t_meta_entityobject (fid, fnumber, fname, fmodeltype) values (?,?,?,?)",
				new Object[] {number, number, name, "BillFormModel"});
		return meta;
	}

	/**
	 * Gives a field a unique id from the counter, so fields of different entities never share one.
	 * The column is "f" plus the key, so billno maps to fbillno as in the JSON above.
	 */
	static <F extends Field<?>> F field(F f, String key, String name) {
		((EntityItem<?>) f).setId(uid("fld"));
		f.setKey(key);
		f.setName(new LocaleString(name));
		f.setFieldName("f" + key);
		return f;
	}

	/**
	 * Registers form metadata with id, key and entity id all set to the entity's number, for the
	 * forms that look up the main entity's form.
	 */
	static void form(String entityId) {
		FormMetadata fm = new FormMetadata();
		fm.setId(entityId);
		fm.setKey(entityId);
		fm.setEntityId(entityId);
		MetadataDao.register(fm);
	}

	/**
	 * Return data may be a list, in which case its first element is used, or the map itself. A
	 * null return gives null, since instanceof fails and null casts.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> returned(FormView v) {
		Object r = v.getReturnData();
		return (Map<String, Object>) (r instanceof List ? ((List<?>) r).get(0) : r);
	}

	/**
	 * Builds one ItemClickEvent and calls every item click listener of the toolbar control, as a
	 * toolbar item click from the client would.
	 */
	static void clickItem(FormView v, String toolbar, String item) {
		ItemClickEvent e = new ItemClickEvent(v.getControl(toolbar), item, item);
		v.getControl(toolbar).getItemClickListeners().forEach(l -> l.itemClick(e));
	}

	// ---------------------------------------------------------------- combined field

	static FormView combineForm(String entityId, String dataSource, Object value) {
		// itemId, metaType and propertyName are echoed back in the returned map, as the first
		// combined-field test checks for cell1 and Formula.
		FormShowParameter sp = param("ide_combinefield", "context", context(entityId, dataSource), "metaType", "Field",
				"itemId", "cell1", "propertyName", "Formula");
		// Without a value the text area starts empty; with one, it shows that expression.
		if (value != null) sp.setCustomParam("value", value);
		// No entity is named, so the text area value lives in the view's own model.
		FormView v = view(sp, null, new CombineFieldEdit(), buttons("custom", "splitchar", "clr", "backspace", "btnok", "btncancel"));
		// The field tree is added after the buttons but before open, so it exists when the form
		// fills it.
		v.addControl(new TreeView("treeviewap"));
		v.open();
		return v;
	}

	/**
	 * Simulates a click on a tree node by calling every click listener with the node id and a null
	 * parent id.
	 */
	static void pick(FormView v, String nodeId) {
		TreeView tree = v.getControl("treeviewap");
		tree.getTreeNodeClickListeners().forEach(l -> l.treeNodeClick(new TreeNodeEvent(tree, nodeId, null)));
	}

	/**
	 * A type-1 data source keyed by the bill makes the tree show the bill's own fields.
	 */
	@Test
	void combinedFieldExpressionIsBuiltFromTreeAndButtonsAndReturned() {
		String bill = uid("d2bill");
		entity(bill, "销售单");
		FormView v = combineForm(bill, "{\"key\":\"" + bill + "\",\"type\":\"1\"}", null);
		TreeView tree = v.getControl("treeviewap");
		// The tree holds a node for the entity and one node per head field.
		assertTrue(tree.getNodes().keySet().containsAll(List.of(bill, "billno", "amount")));

		// Tree picks, the split character, a custom quoted blank and then backspace build the
		// expression; backspace drops the last token, the second billno.
		pick(v, "billno");
		v.fireClick("splitchar");
		v.fireClick("custom");
		pick(v, "amount");
		pick(v, "billno");
		v.fireClick("backspace");
		// The text area keeps the spacing each insert added, with double blanks around the custom
		// piece and after amount.
		assertEquals("billno |  \" \"  amount  ", v.getModel().getValue("textareafield"));
		v.fireClick("btnok");

		Map<String, Object> r = returned(v);
		// The returned value differs from the text area only by collapsed runs of blanks.
		assertEquals("billno | \" \" amount ", r.get("value"));
		assertEquals("cell1", r.get("itemId"));
		assertEquals("Formula", r.get("propertyName"));
		assertTrue(v.isClosed());
	}

	/**
	 * Checks the refusals: no data source, the approval-line data source and an unknown entity.
	 */
	@Test
	void combinedFieldNeedsABoundDataSourceThatIsNotTheApprovalLine() {
		String bill = uid("d2bill");
		entity(bill, "销售单");
		FormView none = combineForm(bill, null, null);
		// With no data source bound, the same tip is raised twice during open.
		assertEquals(List.of("请先设置该字段对应的数据源。", "请先设置该字段对应的数据源。"), none.getTipNotifications());
		// The panel is hidden when no data source is bound.
		assertFalse(none.getVisible("flexpanelap8111"));
		none.getModel().setValue("textareafield", "billno");
		// OK is refused with a tip and the form stays open, even with text in the area.
		none.fireClick("btnok");
		assertTrue(none.getTipNotifications().contains("请先添加字段"));
		assertFalse(none.isClosed());

		FormView line = combineForm(bill, "workflow.approveline", null);
		assertTrue(line.getTipNotifications().contains("工作流审批线路不支持组合字段"));

		// An empty entity id gives a tip and the form closes during open.
		FormView noEntity = combineForm("", null, null);
		assertTrue(noEntity.getTipNotifications().contains("找不到对应单据"));
		assertTrue(noEntity.isClosed());
	}

	/**
	 * A type-9 data source names another entity, and the tree then shows that entity's fields
	 * instead of the bill's.
	 */
	@Test
	void combinedFieldOfTypeNineDataSourceUsesThatEntityAndRefusesBlankExpressions() {
		String bill = uid("d2bill");
		String other = uid("d2inv");
		entity(bill, "销售单");
		entity(other, "库存", field(new TextField(), "lot", "批号"));
		// The value param "billno" opens in the text area.
		FormView v = combineForm(bill, "{\"key\":\"" + other + "\",\"type\":\"9\"}", "billno");
		TreeView tree = v.getControl("treeviewap");
		assertTrue(tree.getNodes().containsKey("lot"));
		assertEquals("billno", v.getModel().getValue("textareafield"));
		// a group node adds nothing
		pick(v, other);
		assertEquals("billno", v.getModel().getValue("textareafield"));

		// Clear empties the text and sends a setTextareaCursorPosition action that puts the cursor
		// at index 0.
		v.fireClick("clr");
		assertEquals("", v.getModel().getValue("textareafield"));
		assertEquals(Map.of("ctrlKey", "textareafield", "cursorIndex", 0),
				((ClientViewProxy) v.getClientProxy()).getActions().get("setTextareaCursorPosition"));
		// Text made only of blanks and a newline counts as empty on OK.
		v.getModel().setValue("textareafield", "  \n ");
		v.fireClick("btnok");
		assertTrue(v.getTipNotifications().contains("表达式不能为空"));
		assertFalse(v.isClosed());

		// A type-9 key naming no registered entity raises only the not-found tip and closes the
		// form.
		FormView missing = combineForm(bill, "{\"key\":\"d2_nosuch\",\"type\":\"9\"}", null);
		assertEquals(List.of("找不到对应单据"), missing.getTipNotifications());
		assertTrue(missing.isClosed());
	}

	/**
	 * Inserts go in at the cursor the client last reported for the view state key; backspace
	 * removes whole tokens.
	 */
	@Test
	void formulaEditsAtTheClientCursorAndBackspaceTakesWholeOperators() {
		FormView v = new FormView(param("ide_formula"));
		v.getModel().setValue("expr", "a + b");
		// the client reports the cursor of the text area, here after "a"
		((ClientViewProxy) v.getClientProxy()).setViewState("list", Map.of("focus", Map.of("expr", 1)));
		// The cursor sits after "a" (index 1), so " x " (length 3) goes in there, giving "a x  +
		// b" and a new cursor at 1 + 3 = 4.
		FormulaEditHelper.insertExpression(v, "list", "expr", "x");
		assertEquals("a x  + b", v.getModel().getValue("expr"));
		assertEquals(4, ((Map<?, ?>) v.getClientProxy().getActions().get("setTextareaCursorPosition")).get("cursorIndex"));

		v.getModel().setValue("expr", "a <= ");
		// No view state is set under "none", so the edit happens at the end of the text; the whole
		// operator "<=" and its blank go, leaving "a ".
		FormulaEditHelper.backSpaceExpression(v, "none", "expr");
		assertEquals("a ", v.getModel().getValue("expr"));
		// A multi-letter name is removed whole: "a + bc " becomes "a + ".
		v.getModel().setValue("expr", "a + bc ");
		FormulaEditHelper.backSpaceExpression(v, "none", "expr");
		assertEquals("a + ", v.getModel().getValue("expr"));
		// An index past the end (9 on a one-letter string) appends, giving "ab".
		assertEquals("ab", FormulaEditHelper.insertCharacter("a", "b", 9));
	}

	// ---------------------------------------------------------------- referenced data sources

	static final String UNION = "{\"mainunionfield\":\"billno\",\"importunionfield\":\"billno\"}";

	/**
	 * One referenced data source row as the designer stores it, keyed by the entity number. A
	 * LinkedHashMap keeps key order in the JSON and lets a test replace the union field.
	 */
	static Map<String, Object> ref(String number, String alias) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", number);
		m.put("alias", alias);
		// Both union fields are billno, so rows made here pass the union check.
		m.put("unionfield", UNION);
		m.put("filtercondition", "");
		// The custom number is the entity number followed by ":importentity".
		m.put("customnumber", number + ":importentity");
		return m;
	}

	static FormView refList(String mainId, List<Map<String, Object>> refs) {
		FormShowParameter sp = param("ide_refqueryentitylist", "context", context(mainId, null), "itemId", "rpt",
				"metaType", "Report", "propertyName", "RefQueryEntity");
		// Without refs no value is set, and the list opens empty.
		if (refs != null) sp.setCustomParam("value", JSON.toJSONString(refs));
		// The list model is typed by d2_refquerylist, whose entryentity rows hold queryentity,
		// alias, unionfield, filtercondition and customnumber.
		FormView v = view(sp, "d2_refquerylist", new AddRefQueryEntityList(), buttons("btnok", "btnclose"));
		v.addControl(new EntryGrid("entryentity"));
		v.addControl(new BasedataEdit("queryentity"));
		v.addControl(new Control("advcontoolbarap"));
		((FormDataModel) v.getModel()).declareRefField("queryentity", "bos_entityobject");
		// Opening shows the embedded editor for row 0, as the test checks by the importentityId
		// the list last showed.
		v.open();
		return v;
	}

	/** The embedded editor of one referenced data source, opened from what the list showed. */
	static FormView importInfo(FormShowParameter shown) {
		// Built from the list's last shown parameter, so the editor gets importentityId, rowIndex
		// and unionfield exactly as the list set them.
		FormView v = view(shown, "d2_importentityinfo", new AddRefImportEntityInfoPlugin(), new ComboEdit("mainunionfield"),
				new ComboEdit("importunionfield"), new FilterGrid("filtergridap"));
		((FormDataModel) v.getModel()).declareRefField("queryentity", "bos_entityobject");
		// queryentity is declared as a bos_entityobject reference before open, so entity numbers
		// resolve to objects.
		v.open();
		return v;
	}

	/**
	 * Runs the whole cycle for referenced data sources: open with three rows, add a fourth, edit
	 * it, delete two rows and return the rest.
	 */
	@Test
	void referencedDataSourcesAreAddedEditedDeletedAndReturned() {
		String main = uid("d2main");
		entity(main, "主单");
		form(main);
		String a = uid("d2ra"), b = uid("d2rb"), c = uid("d2rc"), d = uid("d2rd");
		entity(a, "客户");
		entity(b, "供应商");
		entity(c, "物料");
		entity(d, "仓库");
		FormView list = refList(main, List.of(ref(a, "客户"), ref(b, "供应商"), ref(c, "物料")));
		// Each ref in the value becomes one entry row.
		assertEquals(3, list.getModel().getEntryRowCount("entryentity"));
		assertEquals(a, list.getLastShownForm().getCustomParam("importentityId"));

		// add: the dialog picks an entity, its name becomes the alias
		list.fireItemClick("btnnew", "btnnew");
		// The add dialog is the form the list just showed on btnnew.
		FormView add = view(list.getLastShownForm(), "d2_addimportentity", new AddImportEntityEdit(), buttons("btnok"));
		((FormDataModel) add.getModel()).declareRefField("queryentity", "bos_entityobject");
		add.open();
		add.getModel().setValue("queryentity", d);
		add.fireClick("btnok");
		// OK on the dialog appends the picked entity as a fourth row.
		assertEquals(4, list.getModel().getEntryRowCount("entryentity"));

		// edit: the embedded editor of the new row sets the union fields and a filter
		FormShowParameter shown = list.getLastShownForm();
		// The list then shows the editor for the new row, index 3.
		assertEquals((Object) 3, shown.getCustomParam("rowIndex"));
		FormView info = importInfo(shown);
		// The alias defaults to the picked entity's name.
		assertEquals("仓库", ((LocaleString) info.getModel().getValue("alias")).getLocaleValue());
		info.getModel().setValue("mainunionfield", "billno");
		info.getModel().setValue("importunionfield", "id");
		FilterCondition fc = new FilterCondition();
		SimpleFilterRow row = new SimpleFilterRow();
		row.setFieldName("amount");
		row.setCompareType(">");
		fc.getFilterRow().add(row);
		((FilterGrid) info.getControl("filtergridap")).SetValue(fc);
		((EntryGrid) list.getControl("entryentity")).entryRowClick(2);
		assertTrue(info.isClosed());
		// The editor for row 2 is now open, so the delete below removes a row that is being
		// edited.
		importInfo(list.getLastShownForm());

		// delete rows 1 and 2 while row 2 is in the editor
		((EntryGrid) list.getControl("entryentity")).selectRows(1, 2);
		// Rows 1 and 2 (b and c) go only after the confirmation answered Yes; a and d remain, with
		// d now at index 1.
		list.fireItemClick("btndel", "btndel");
		list.fireConfirm(MessageBoxResult.Yes);
		assertEquals(2, list.getModel().getEntryRowCount("entryentity"));
		// queryentity reads back as a DynamicObject whose primary key is the entity number.
		assertEquals(d, ((DynamicObject) list.getModel().getValue("queryentity", 1)).getPkValue());

		list.fireClick("btnok");
		Map<String, Object> r = returned(list);
		// The alias returned with the value is fixed and does not name a row.
		assertEquals("实体", r.get("alias"));
		assertEquals("RefQueryEntity", r.get("propertyName"));
		JSONArray refs = JSON.parseArray((String) r.get("value"));
		// Each returned entry carries the entity under "number", not under "id" as the input did.
		assertEquals(List.of(a, d), refs.stream().map(o -> ((JSONObject) o).getString("number")).toList());
		JSONObject added = refs.getJSONObject(1);
		// The custom number set by ref survives the edit.
		assertEquals(d + ":importentity", added.getString("customnumber"));
		// unionfield and filtercondition come back as JSON strings nested in the entry.
		JSONObject union = JSON.parseObject(added.getString("unionfield"));
		assertEquals("billno", union.getString("mainunionfield"));
		assertEquals("id", union.getString("importunionfield"));
		assertEquals("amount", JSON.parseObject(added.getString("filtercondition")).getJSONArray("filterRow")
				.getJSONObject(0).getString("fieldName"));
		assertTrue(list.isClosed());
	}

	/**
	 * OK needs every row to have both union fields and no entity twice; delete needs selected
	 * rows; the add dialog needs an entity.
	 */
	@Test
	void referencedDataSourcesNeedEntityAliasUnionFieldAndNoDuplicates() {
		String main = uid("d2main");
		entity(main, "主单");
		form(main);
		String a = uid("d2ra");
		entity(a, "客户");
		Map<String, Object> noUnion = ref(a, "客户");
		// An empty importunionfield alone is enough to refuse the row.
		noUnion.put("unionfield", "{\"mainunionfield\":\"billno\",\"importunionfield\":\"\"}");
		FormView one = refList(main, List.of(noUnion));
		one.fireClick("btnok");
		// The message names the row by its alias, and the list stays open.
		assertEquals(List.of("数据源“客户”: 未选择关联条件。"), one.getMessages());
		assertFalse(one.isClosed());

		FormView twice = refList(main, List.of(ref(a, "客户"), ref(a, "客户")));
		twice.fireClick("btnok");
		// A duplicated entity gives one message and the list stays open.
		assertEquals(List.of("温馨提示"), twice.getMessages());
		assertFalse(twice.isClosed());

		// deleting needs rows; the add dialog needs an entity and an alias
		FormView empty = refList(main, null);
		// With no rows selected, delete raises a tip and asks nothing.
		empty.fireItemClick("btndel", "btndel");
		assertEquals(List.of("请先选择删除行。"), empty.getTipNotifications());
		empty.fireItemClick("btnnew", "btnnew");
		FormView add = view(empty.getLastShownForm(), "d2_addimportentity", new AddImportEntityEdit(), buttons("btnok"));
		add.open();
		// OK with no entity picked raises a tip and keeps the dialog open.
		add.fireClick("btnok");
		assertEquals(List.of("实体不允许为空"), add.getTipNotifications());
		assertFalse(add.isClosed());
	}

	/**
	 * After a row is added and its editor is open, clicking row 0 again must close that editor and
	 * show row 0's.
	 */
	@Test
	void rowClickedBeforeAnAddedDataSourceShowsItsFormAgain() {
		String main = uid("d2main");
		entity(main, "主单");
		form(main);
		String a = uid("d2ra"), b = uid("d2rb");
		entity(a, "客户");
		entity(b, "供应商");
		FormView list = refList(main, List.of(ref(a, "客户")));
		EntryGrid grid = list.getControl("entryentity");
		// Clicking row 0 shows its editor before the add.
		grid.entryRowClick(0);
		importInfo(list.getLastShownForm());
		list.fireItemClick("btnnew", "btnnew");
		FormView add = view(list.getLastShownForm(), "d2_addimportentity", new AddImportEntityEdit(), buttons("btnok"));
		((FormDataModel) add.getModel()).declareRefField("queryentity", "bos_entityobject");
		add.open();
		add.getModel().setValue("queryentity", b);
		add.fireClick("btnok");
		// The new row's editor carries entity b.
		FormView added = importInfo(list.getLastShownForm());
		assertEquals(b, added.getFormShowParameter().getCustomParam("importentityId"));

		grid.entryRowClick(0);
		// Clicking row 0 closes the editor of the added row and shows a's editor again.
		assertTrue(added.isClosed());
		assertEquals(a, list.getLastShownForm().getCustomParam("importentityId"));
	}

	/**
	 * The main union combo lists the main entity's head fields, and clearing the entity leaves the
	 * row's union unchanged.
	 */
	@Test
	void importEntityEditorOffersHeadFieldsAndWritesNothingWithoutEntity() {
		String main = uid("d2main");
		// The extra text field and basedata field both become union choices after the two built-in
		// fields.
		entity(main, "主单", field(new TextField(), "remark", "备注"), field(new BasedataField(), "customer", "客户"));
		form(main);
		String a = uid("d2ra");
		entity(a, "客户");
		FormView list = refList(main, List.of(ref(a, "客户")));
		FormShowParameter shown = list.getLastShownForm();
		// The list passes the row's union JSON unchanged to the editor.
		assertEquals(UNION, shown.getCustomParam("unionfield"));
		FormView info = importInfo(shown);
		List<String> mainFields = ((ComboEdit) info.getControl("mainunionfield")).getComboItems().stream().map(i -> i.getValue()).toList();
		// id comes first, then the head fields in the order they were registered.
		assertEquals(List.of("id", "billno", "amount", "remark", "customer"), mainFields);
		// The filter grid is pointed at the imported entity, not the main one.
		assertEquals(a, info.getControl("filtergridap").getProperty("entityNumber"));
		// the union field JSON reopens the editor's values
		assertEquals("billno", info.getModel().getValue("mainunionfield"));

		// Closing with the entity cleared raises an error on the list and writes nothing back to
		// row 0.
		info.getModel().setValue("queryentity", "");
		info.close();
		assertEquals(List.of("实体不能为空"), list.getErrorNotifications());
		assertEquals(UNION, list.getModel().getValue("unionfield", 0));
	}

	// ---------------------------------------------------------------- custom data sources

	static FormView customList(String value) {
		// d2_any is only a context entity id; the custom data source list does not need it
		// registered.
		FormShowParameter sp = param("ide_customdatasource", "context", context("d2_any", null), "itemId", "tpl",
				"metaType", "PrintTemplate", "propertyName", "CustomDataSource");
		if (value != null) sp.setCustomParam("value", value);
		// The list is typed by d2_customdslist, whose dsentry rows hold id, number, name, the
		// source's JSON data and the main flag.
		FormView v = view(sp, "d2_customdslist", new CustomDataSourceList(), buttons("btnok", "btncancel"));
		v.addControl(new EntryGrid("dsentry"));
		v.addControl(new Control("dsop"));
		v.open();
		return v;
	}

	/**
	 * Clicks add on the list toolbar, fills the dialog the list showed, and presses OK. The dialog
	 * is returned so callers can check its errors or whether it closed.
	 */
	static FormView addCustom(FormView list, String number, String name) {
		clickItem(list, "dsop", "add");
		FormView add = view(list.getLastShownForm(), "d2_addcustomds", new AddCustomDataSourceEdit(), buttons("btnok"));
		add.open();
		add.getModel().setValue("number", number);
		add.getModel().setValue("name", name);
		add.fireClick("btnok");
		return add;
	}

	/**
	 * Opens the custom source editor from the parameter the list showed, with its field entry grid
	 * and toolbar.
	 */
	static FormView customEditor(FormShowParameter shown) {
		FormView v = view(shown, "ide_editcustomdatasource", new CustomDataSourceEdit(), new EntryGrid("queryfieldentry"),
				new Control("queryfieldlbar"));
		v.open();
		return v;
	}

	/**
	 * A source added in the list is edited, its fields are written back, and the binding form
	 * reads it back from the returned value.
	 */
	@Test
	void customDataSourcesAreAddedEditedDeletedAndReadBackByBinding() {
		FormView list = customList(null);
		addCustom(list, "cds_cust", "客户数据");
		FormView editor = customEditor(list.getLastShownForm());
		// The editor opens with the number given in the add dialog.
		assertEquals("cds_cust", editor.getModel().getValue("number"));
		// addnew adds row 0 to the editor's field entry, which the next lines fill.
		clickItem(editor, "queryfieldlbar", "addnew");
		editor.getModel().setValue("fieldname", "custname", 0);
		editor.getModel().setValue("displayname", "客户名称", 0);
		editor.getModel().setValue("datatype", "text", 0);

		// adding a second source closes the first editor, which writes its fields back
		addCustom(list, "cds_tmp", "临时");
		// Adding another source closes the open editor; the returned dsdata below holds the field
		// set on it.
		assertTrue(editor.isClosed());
		assertEquals(2, list.getModel().getEntryRowCount("dsentry"));
		// delete leaves one row, and the binding below finds cds_cust, so the first row is the one
		// kept.
		clickItem(list, "dsop", "delete");
		assertEquals(1, list.getModel().getEntryRowCount("dsentry"));
		list.fireClick("btnok");

		String value = (String) returned(list).get("value");
		// the designer hands this value to the data source binding as CustomDataSource
		String bill = uid("d2bill");
		entity(bill, "销售单");
		form(bill);
		List<List<Map<String, Object>>> ctx = new ArrayList<>();
		// The binding form reads the custom sources from the first context list, next to EntityId.
		ctx.add(List.of(Map.of("EntityId", bill, "CustomDataSource", value)));
		FormView bind = view(param("ide_binddatasource", "context", ctx), "d2_binddatasource", new BindDataSourcePlugin(),
				buttons("btnok", "btncancel", "btnreset"));
		bind.addControl(new EntryGrid("datasource"));
		bind.open();
		assertEquals("cds_cust", bind.getModel().getValue("datasourcekey", 0));
		assertEquals("客户数据", bind.getModel().getValue("datasourcename", 0));
		// Custom sources are listed with type "5".
		assertEquals("5", bind.getModel().getValue("datasourcetype", 0));

		// The value is JSON with a dsentry array; each row's dsdata is itself a JSON string.
		JSONObject row = JSON.parseObject(value).getJSONArray("dsentry").getJSONObject(0);
		JSONObject data = JSON.parseObject(row.getString("dsdata"));
		assertEquals("custname", data.getJSONArray("queryfieldentry").getJSONObject(0).getString("fieldname"));
		// dsdata carries the editor's id, which equals the row's dsid.
		assertEquals(row.getString("dsid"), data.getString("id"));
	}

	/**
	 * A number already in the list is refused, the returned JSON reopens the list, and an emptied
	 * list returns a null value.
	 */
	@Test
	void customDataSourceNumbersAreUniqueAndAnEmptyListReturnsNull() {
		FormView list = customList(null);
		addCustom(list, "cds_a", "A");
		FormView again = addCustom(list, "cds_a", "A2");
		// The error is raised on the add dialog, which stays open; the list keeps one row.
		assertEquals(List.of("自定义数据源已添加，不能重复添加"), again.getErrorNotifications());
		assertFalse(again.isClosed());
		assertEquals(1, list.getModel().getEntryRowCount("dsentry"));

		// the returned JSON opens the list again, row 0 in the editor
		list.fireClick("btnok");
		// Reopening from the returned value restores the row and shows the editor for row 0.
		FormView reopened = customList((String) returned(list).get("value"));
		assertEquals("cds_a", reopened.getModel().getValue("dsnumber", 0));
		assertEquals("ide_editcustomdatasource", reopened.getLastShownForm().getFormId());

		clickItem(reopened, "dsop", "delete");
		assertEquals(0, reopened.getModel().getEntryRowCount("dsentry"));
		// With no rows left, the last shown form carries no dsdata.
		assertNull(reopened.getLastShownForm().getCustomParam("dsdata"));
		reopened.fireClick("btnok");
		// The value key is present but null, which tells the designer the property was cleared.
		assertTrue(returned(reopened).containsKey("value"));
		assertNull(returned(reopened).get("value"));
	}

	/**
	 * Setting the main flag on one row clears it on the other.
	 */
	@Test
	void mainDataSourceFlagStaysOnTheChangedRowOnly() {
		FormView list = customList(null);
		addCustom(list, "cds_a", "A");
		addCustom(list, "cds_b", "B");
		list.getModel().setValue("ismainds", true, 1);
		// row 1 is the current row; row 0 is flagged
		list.getModel().setValue("ismainds", true, 0);
		// Row 0, the row changed last, keeps the flag and row 1 loses it.
		assertEquals(true, list.getModel().getValue("ismainds", 0));
		assertEquals(false, list.getModel().getValue("ismainds", 1));
	}

	// ---------------------------------------------------------------- display format

	static FormView formatForm(String value) {
		// No context is passed; the format form works from the value alone.
		FormShowParameter sp = param("ide_formatsetting", "itemId", "cell2", "metaType", "Field", "propertyName", "Format");
		if (value != null) sp.setCustomParam("value", value);
		FormView v = view(sp, "d2_format", new FormatPlugin(), buttons("btnok", "btncancel"));
		// The three combos the plug-in fills with items.
		for (String k : new String[] {"currencysymbol", "negative", "formattype"}) v.addControl(new ComboEdit(k));
		// The listbox holds the format types; its active item is the type constant as text.
		v.addControl(new Listbox("listboxap"));
		v.open();
		return v;
	}

	/**
	 * Fires every listbox click listener with the type constant as the item id, as picking a type
	 * on the client would.
	 */
	static void chooseType(FormView v, int type) {
		Listbox lb = v.getControl("listboxap");
		lb.getListboxClickListeners().forEach(l -> l.listboxClick(new ListboxEvent(lb, String.valueOf(type))));
	}

	/**
	 * Currency settings build a pattern, and the returned value reopens the form with the same
	 * type and fields.
	 */
	@Test
	void formatBuiltInTheFormOpensAgainWithTheSameTypeAndSettings() {
		FormView v = formatForm(null);
		chooseType(v, FormatModel.CURRENCY);
		v.getModel().setValue("currencysymbol", "1");
		v.getModel().setValue("scale", 0);
		// Symbol "1", scale 0 and negative style "3" give "$#,##0;$-#,##0", with the minus after
		// the symbol.
		v.getModel().setValue("negative", "3");
		v.fireClick("btnok");
		Map<String, Object> r = returned(v);
		// The alias is the currency type's caption.
		assertEquals("货币", r.get("alias"));
		String value = (String) r.get("value");
		assertEquals("$#,##0;$-#,##0", JSON.parseObject(value).getString("value"));

		FormView again = formatForm(value);
		// Reopening selects item "2" for the currency type and restores each setting from the
		// pattern.
		assertEquals("2", ((Listbox) again.getControl("listboxap")).getActiveItem());
		assertEquals("$#,##0;$-#,##0", again.getModel().getValue("settingstring"));
		assertEquals("1", again.getModel().getValue("currencysymbol"));
		assertEquals(0, again.getModel().getValue("scale"));
		assertEquals("3", again.getModel().getValue("negative"));

		// text and general come back unchanged from OK
		for (String p : new String[] {"@", FormatModel.getGeneral()}) {
			// The text pattern "@" and the general pattern are returned by OK as they came in.
			FormView same = formatForm("{\"value\":\"" + p + "\"}");
			same.fireClick("btnok");
			assertEquals(p, JSON.parseObject((String) returned(same).get("value")).getString("value"));
		}
	}

	@Test
	void formatFormTakesListedPatternsAsTheyAreKeepsCustomTextAndNeedsTheOtherZeroText() {
		FormView v = formatForm(null);
		// Date type fills the formattype combo with one item per entry of datePatterns.
		chooseType(v, FormatModel.DATE);
		assertEquals(FormatModel.datePatterns.length, ((ComboEdit) v.getControl("formattype")).getComboItems().size());
		// A listed pattern, even lowercased, is copied as is into the setting string.
		v.getModel().setValue("formattype", FormatModel.datePatterns[5].toLowerCase());
		assertEquals(FormatModel.datePatterns[5].toLowerCase(), v.getModel().getValue("settingstring"));

		chooseType(v, FormatModel.NUMBER);
		// zerostrcombo "1" asks for a custom zero text; OK without one raises an error and the
		// form stays open.
		v.getModel().setValue("zerostrcombo", "1");
		v.fireClick("btnok");
		assertEquals(List.of("请填写其他值为："), v.getErrorNotifications());
		assertFalse(v.isClosed());
		v.getModel().setValue("zerostr", "\"-\"");
		// The zero text becomes the third section of the number pattern.
		assertEquals("0.00;-0.00;\"-\"", v.getModel().getValue("settingstring"));

		FormView custom = formatForm(null);
		// The custom type shows the panel for free pattern text.
		chooseType(custom, FormatModel.CUSTOM);
		assertTrue(custom.getVisible("formatstringpanel"));
		// Custom text, quotes included, is returned unchanged with the custom alias, and reopening
		// it selects the custom type.
		custom.getModel().setValue("settingstring", "yyyy\"年\"");
		custom.fireClick("btnok");
		JSONObject back = JSON.parseObject((String) returned(custom).get("value"));
		assertEquals("yyyy\"年\"", back.getString("value"));
		assertEquals("自定义", back.getString("alias"));
		assertEquals(FormatModel.CUSTOM + "", ((Listbox) formatForm(back.toJSONString()).getControl("listboxap")).getActiveItem());
	}

	/**
	 * Switching type starts from the new type's defaults instead of keeping the old scale and
	 * negative style.
	 */
	@Test
	void formatTypeSwitchStartsFromTheNewTypesDefaults() {
		FormView v = formatForm(null);
		chooseType(v, FormatModel.NUMBER);
		v.getModel().setValue("scale", 4);
		v.getModel().setValue("negative", "1");
		// Scale 4 and negative style "1" give "0.0000;(0.0000)", with negatives in brackets.
		assertEquals("0.0000;(0.0000)", v.getModel().getValue("settingstring"));
		chooseType(v, FormatModel.CURRENCY);
		// Currency restarts at two decimals with its own symbol and negative style "3".
		assertEquals("¥#,##0.00;¥-#,##0.00", v.getModel().getValue("settingstring"));
		assertEquals("3", v.getModel().getValue("negative"));
	}

	// ---------------------------------------------------------------- pickers

	@Test
	void integrationFormatPickerReturnsTheChosenProgramme() {
		// The generated id keeps this programme apart from rows other tests inserted.
		long id = DB.genLongId("t_inte_programme");
		DB.execute(DBRoute.basedata, "insert into t_inte_programme (fid, fnumber, fname) values (?,?,?)",
				new Object[] {id, "prog" + id, "销售集成"});
		FormView v = view(param("ide_inteformat", "itemId", "cell3", "metaType", "Field", "propertyName", "InteFormat"),
				"d2_inteformat", new PrintInteFormatPlugin(), buttons("btnok"));
		v.open();
		int row = -1;
		for (int i = 0; i < v.getModel().getEntryRowCount("inteformatentity"); i++) {
			// Other rows may exist in the table, so the row is found by id. The primitive id is
			// boxed to a Long, so only a Long value can match; if no row matches, row stays -1.
			if (Objects.equals(id, v.getModel().getValue("id", i))) row = i;
		}
		assertEquals("prog" + id, v.getModel().getValue("number", row));
		// OK returns the current row of the entry.
		v.getModel().setEntryCurrentRowIndex("inteformatentity", row);
		v.fireClick("btnok");
		Map<String, Object> r = returned(v);
		JSONObject value = JSON.parseObject((String) r.get("value"));
		assertEquals(id, value.getLongValue("id"));
		// The name comes back as a multilingual JSON object keyed by language, and the alias as a
		// LocaleString.
		assertEquals("销售集成", value.getJSONObject("name").getString("zh_CN"));
		assertEquals("销售集成", ((LocaleString) r.get("alias")).getLocaleValue());
		assertEquals("InteFormat", r.get("propertyName"));
		assertTrue(v.isClosed());
	}

	/**
	 * The printer name is saved per user and read back into a new view.
	 */
	@Test
	void printerNameIsSavedForTheUserAndShownAgain() {
		FormView v = view(param("ide_printersetting"), null, new PrinterSettingPlugin(), buttons("btnsave"));
		v.open();
		// Each test runs as a new user, so no saved name exists at first.
		assertNull(v.getModel().getValue("printername"));
		v.getModel().setValue("printername", "HP LaserJet 1020");
		v.fireClick("btnsave");
		assertEquals(List.of("保存成功"), v.getSuccessNotifications());
		// The setting is stored under the key "54printersetting" for the current user.
		assertEquals("HP LaserJet 1020", UserConfigServiceHelper.getSetting(user, "54printersetting"));

		FormView again = view(param("ide_printersetting"), null, new PrinterSettingPlugin(), buttons("btnsave"));
		again.open();
		assertEquals("HP LaserJet 1020", again.getModel().getValue("printername"));
	}

	/**
	 * Inserts one font row with its tenant, source and bill status.
	 */
	static void font(String tenant, String number, String name, String alias, String source, String status) {
		DB.execute(DBRoute.basedata, "insert into t_svc_prtfont (fid, fnumber, fname, falias, ftenantid, fsource, fbillstatus) values (?,?,?,?,?,?,?)",
				new Object[] {DB.genLongId("t_svc_prtfont"), number, name, alias, tenant, source, status});
	}

	static FormView fontPicker() {
		// The picker is typed by d2_font, whose fontentry rows hold number, name and font name.
		FormView v = view(param("ide_setfont", "itemId", "cell4", "metaType", "Text", "propertyName", "FontName"), "d2_font",
				new SetFontPlugin());
		v.open();
		return v;
	}

	@Test
	void fontPickerListsTheTenantsReleasedFontsAndReturnsTheChosenName() {
		// A tenant of its own keeps font rows from other tests and runs out of this list.
		String tenant = uid("t_font");
		RequestContext.set(RequestContext.create(tenant, user, 100L, Lang.zh_CN));
		// Only this released (status "B") row of the tenant is listed; the status "A" draft and
		// the other tenant's font are left out.
		font(tenant, "kaiti", "楷体", "楷体 KaiTi", "0", "B");
		font(tenant, "draft", "草稿体", "草稿", "0", "A");
		font(uid("t_other"), "lishu", "隶书", "隶书", "0", "B");
		FormView v = fontPicker();
		assertEquals(1, v.getModel().getEntryRowCount("fontentry"));
		// The name column shows the alias, but OK returns the font name.
		assertEquals("楷体 KaiTi", v.getModel().getValue("name", 0));
		v.getModel().setEntryCurrentRowIndex("fontentry", 0);
		v.fireClick("btnok");
		assertEquals("楷体", returned(v).get("value"));
		assertEquals("FontName", returned(v).get("propertyName"));
		assertTrue(v.isClosed());

		// a tenant without fonts gets SimSun
		RequestContext.set(RequestContext.create(uid("t_none"), user, 100L, Lang.zh_CN));
		// A tenant with no fonts gets a single default row, simsun.
		FormView none = fontPicker();
		assertEquals(1, none.getModel().getEntryRowCount("fontentry"));
		assertEquals("simsun", none.getModel().getValue("number", 0));
		assertEquals("宋体", none.getModel().getValue("fontname", 0));
	}

	static FormView imagePicker(String url) {
		// The current image URL comes in as the value param and opens in the picture field.
		FormView v = view(param("ide_uploadimage", "value", url, "itemId", "img1", "metaType", "Image", "propertyName", "Url"), null,
				new UploadImagePlugin(), buttons("btnok", "btncancel", "btnreset"));
		v.open();
		return v;
	}

	@Test
	void imagePickerReturnsTheImageOrNullOnReset() {
		FormView v = imagePicker("/images/old.png");
		assertEquals("/images/old.png", v.getModel().getValue("picturefield"));
		v.getModel().setValue("picturefield", "/images/logo.png");
		v.fireClick("btnok");
		assertEquals("/images/logo.png", returned(v).get("value"));
		assertEquals("Url", returned(v).get("propertyName"));
		assertTrue(v.isClosed());

		FormView reset = imagePicker("/images/old.png");
		// Reset returns a map whose value is null, clearing the property.
		reset.fireClick("btnreset");
		assertTrue(returned(reset).containsKey("value"));
		assertNull(returned(reset).get("value"));
		FormView cancel = imagePicker("/images/old.png");
		cancel.fireClick("btncancel");
		// Cancel returns nothing at all and closes the form.
		assertNull(cancel.getReturnData());
		assertTrue(cancel.isClosed());
	}

	static FormView fieldPicker(FormView parent, Object... params) {
		FormShowParameter sp = param("ide_addreffield", params);
		// The parent page id is set so the picker can write into the parent form's model, as the
		// second picker test checks.
		sp.setParentPageId(parent.getPageId());
		FormView v = view(sp, null, new AddRefFieldEdit(), buttons("btnok", "btncancel"));
		v.addControl(new TreeView("fieldtree"));
		v.open();
		return v;
	}

	/**
	 * Node ids are key$$type, with basedata nodes adding $$ and the referenced entity; the root
	 * node is "$$" plus the entity id.
	 */
	@Test
	void referenceFieldPickerReturnsCheckedFieldsOfTheEntityAndItsBasedata() {
		String cust = uid("d2cust");
		entity(cust, "客户", field(new TextField(), "name", "名称"));
		String bill = uid("d2bill");
		BasedataField customer = field(new BasedataField(), "customer", "客户");
		customer.setBaseEntityId(cust);
		entity(bill, "销售单", customer);
		FormView parent = new FormView(param("ide_printdesigner"));
		// dsType "1" lists the bill's fields, and funckey names the key the result is returned
		// under.
		FormView v = fieldPicker(parent, "dsType", "1", "entityid", bill, "funckey", "entryfields");
		TreeView tree = v.getControl("fieldtree");
		assertTrue(tree.getNodes().keySet().containsAll(List.of("$$" + bill, "id$$id", "billno$$text", "amount$$decimal",
				"customer$$basedata$$" + cust)));

		// expanding the basedata field loads the referenced entity's fields under it
		String node = "customer$$basedata$$" + cust;
		// Expanding the basedata node under the root loads the referenced entity's fields, their
		// keys prefixed with "customer.".
		tree.getTreeNodeQueryListeners().forEach(l -> l.queryTreeNodeChildren(new TreeNodeEvent(tree, node, "$$" + bill)));
		assertTrue(tree.getNodes().keySet().containsAll(List.of("customer.id$$id", "customer.name$$text")));

		tree.checkNode("$$" + bill);
		tree.checkNode("amount$$decimal");
		tree.checkNode("customer.name$$text");
		// The checked root node yields no entry; each checked field comes back as a RefField in
		// tree order.
		v.fireClick("btnok");
		@SuppressWarnings("unchecked")
		List<RefField> fields = (List<RefField>) returned(v).get("entryfields");
		assertEquals(List.of("amount", "customer.name"), fields.stream().map(RefField::getFieldKey).toList());
		assertEquals(List.of("decimal", "text"), fields.stream().map(RefField::getDataType).toList());
		// Each field's entity id is the id of the node it hangs under.
		assertEquals(List.of("$$" + bill, node), fields.stream().map(RefField::getEntityId).toList());
		assertEquals("名称", fields.get(1).getFieldName().getLocaleValue());
		assertTrue(v.isClosed());
	}

	/**
	 * Rows already in the parent's select entry are not added twice, and single-select returns the
	 * focused node.
	 */
	@Test
	void referenceFieldPickerWritesJoinFieldsOnceAndReturnsTheFocusedNodeInSingleSelect() {
		FormView parent = new FormView(param("ide_dsrelationship"));
		FormDataModel pm = (FormDataModel) parent.getModel();
		// A parent select entry with these columns, holding one existing row for custname of
		// cds_c.
		pm.declareEntry("selectentry", "queryds", "queryfield", "fieldname", "displayname", "datatype");
		int old = pm.createNewEntryRow("selectentry");
		pm.setValue("queryds", "cds_c", old);
		pm.setValue("queryfield", "custname", old);
		String client = "{\"number\":\"cds_c\",\"name\":\"客户\",\"queryfieldentry\":[{\"fieldname\":\"custname\","
				+ "\"displayname\":\"客户名称\",\"datatype\":\"text\"}]}";
		String supplier = "{\"number\":\"cds_s\",\"name\":\"供应商\",\"queryfieldentry\":[{\"fieldname\":\"suppname\","
				+ "\"displayname\":\"供应商名称\",\"datatype\":\"text\"}]}";
		// dsType "3" takes two custom sources as JSON, each with its own type.
		FormView v = fieldPicker(parent, "dsType", "3", "clientds", client, "clientdstype", "2", "supplierds", supplier,
				"supplierdstype", "2");
		TreeView tree = v.getControl("fieldtree");
		// The root is hidden for this data source type.
		assertEquals(false, tree.getProperty("rootVisible"));
		tree.checkNode("cds_c");
		tree.checkNode("custname$$text");
		tree.checkNode("suppname$$text");
		v.fireClick("btnok");
		// Of the checked nodes only suppname is new, so one row is added, at index 1.
		assertEquals(2, pm.getEntryRowCount("selectentry"));
		assertEquals(List.of("cds_s", "suppname", "供应商名称", "text"), List.of(pm.getValue("queryds", 1),
				pm.getValue("fieldname", 1), pm.getValue("displayname", 1), pm.getValue("datatype", 1)));

		// dsType "5" with singleSelect builds the tree from the given TreeNode.
		FormView single = fieldPicker(parent, "dsType", "5", "singleSelect", true, "funckey", "fk1", "treeNode",
				JSON.toJSONString(new TreeNode(null, "f1", "字段一")));
		TreeView t = single.getControl("fieldtree");
		// Single-select turns off multi-checking.
		assertEquals(false, t.getProperty("multi"));
		t.setFocusNodeId("f1");
		single.fireClick("btnok");
		// OK returns the focused node id with the funckey.
		assertEquals(Map.of("value", "f1", "funckey", "fk1"), returned(single));
	}
}
