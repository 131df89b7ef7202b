/*
 * Lists the records whose ids the opener passed in, lets the user narrow them with a full-text
 * search and check organizations in a tree, then allocates the selected records to those
 * organizations. The search box stores its fields as JSON in the page cache and refreshes the
 * list. The list's data provider, installed when the list is created, reads that cache together
 * with the "ids" parameter to build its filters. Allocation reads the selected rows and checked
 * tree nodes, calls the batch service, and writes an operation log on the parent view.
 */
package kd.bos.template.orgctrl.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.print.business.utils.PrintOpLogMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.template.orgctrl.service.PrintTemplateDataService;

public class TemplateAllocateFormPlugin extends AbstractListPlugin implements SearchEnterListener, CreateListDataProviderListener {
    private static Log logger = LogFactory.getLog(TemplateAllocateFormPlugin.class);
    private static final String TREE_VIEW = "treeviewap";
    private static final String BILL_LIST = "billlistap";
    private static final String INTEL_FLAG_KEY = "bos-noteprint";

    public TemplateAllocateFormPlugin() {
    }

    /**
     * Registers the listeners the other methods depend on; the list's form id comes from the
     * "entityNumber" custom parameter, so the list shows that entity's records.
     */
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{"btn_assign", "btn_assign_query"});
        Search search = (Search)this.getControl("searchap");
        search.addEnterListener(this);
        BillList billList = (BillList)this.getControl("billlistap");
        billList.addCreateListDataProviderListener(this);
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
        billList.setBillFormId(entityNumber);
    }

    /**
     * Replaces the default provider so every load of the list goes through
     * InnerListDataProvider.getQFilters.
     */
    public void createListDataProvider(BeforeCreateListDataProviderArgs evt) {
        evt.setListDataProvider(new InnerListDataProvider());
    }

    public void search(SearchEnterEvent searchEnterEvent) {
        List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
        BillList billList = (BillList)this.getControl("billlistap");
        // A null field list clears the stored search, leaving only the id filter on the next
        // refresh; otherwise the fields are kept as JSON because the provider reads them later
        // from the page cache.
        if (searchFields == null) {
            this.getPageCache().remove("search");
        } else {
            this.getPageCache().put("search", SerializationUtils.toJsonString(searchFields));
        }

        billList.refresh();
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // Only btn_assign starts an allocation; other clicks just reach the base class.
        if ("btn_assign".equals(control.getKey())) {
            this.allocate();
        }

    }

    /**
     * Requires at least one selected list row and one checked tree node, warning and stopping
     * otherwise; for example rows with keys 101 and 102 and checked nodes "1" and "2" become ids
     * [101, 102] and orgs {1, 2}, passed to batchAllocate in one call.
     */
    private void allocate() {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection col = billList.getSelectedRows();
        if (col.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的数据。", "TemplateAllocateFormPlugin_0", "bos-noteprint", new Object[0]));
        } else {
            List<Long> dataIDs = new ArrayList();
            Iterator rowIterator = col.iterator();

            while(rowIterator.hasNext()) {
                ListSelectedRow row = (ListSelectedRow)rowIterator.next();
                // The key is turned into text and parsed, so any key type whose text is a number
                // works; a non-numeric key throws NumberFormatException here.
                dataIDs.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            }

            TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
            List<String> orgIDs = treeView.getTreeState().getCheckedNodeIds();
            if (orgIDs.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织。", "TemplateAllocateFormPlugin_1", "bos-noteprint", new Object[0]));
            } else {
                // Duplicate node ids collapse into one organization.
                Set<Long> orgIds = new HashSet(orgIDs.size());
                Iterator orgIdIterator = orgIDs.iterator();

                while(orgIdIterator.hasNext()) {
                    String orgID = (String)orgIdIterator.next();
                    orgIds.add(Long.valueOf(orgID));
                }

                try {
                    PrintTemplateDataService.batchAllocate(dataIDs, orgIds);
                } catch (Exception e) {
                    logger.error("批量分配数据异常", e);
                    this.getView().showTipNotification(ResManager.loadKDString("数据分配失败。", "TemplateAllocateFormPlugin_2", "bos-noteprint", new Object[0]));
                    return;
                }

                // The log entry goes to the parent view and lists the selected rows, not the
                // organizations.
                PrintOpLogUtils.addLog(this.getView().getParentView(), col, PrintOpLogMsgEnum.TPL_ALLOCATE);
                this.getView().showSuccessNotification(ResManager.loadKDString("数据分配成功。", "TemplateAllocateFormPlugin_3", "bos-noteprint", new Object[0]));
            }
        }
    }

    /**
     * Builds the list query from the opener's ids plus any stored search; as an inner class it can
     * reach the plugin's view and page cache.
     */
    class InnerListDataProvider extends ListDataProvider {
        InnerListDataProvider() {
        }

        public int getRealCount() {
            return super.getRealCount();
        }

        public List<QFilter> getQFilters() {
            // The "ids" parameter restricts the list to the records the opener passed in; every
            // search filter below is added after it.
            List<Long> ids = (List)TemplateAllocateFormPlugin.this.getView().getFormShowParameter().getCustomParam("ids");
            QFilter idFilter = new QFilter("id", "in", ids);
            List<QFilter> qFilters = new ArrayList();
            qFilters.add(idFilter);
            String searchCondition = TemplateAllocateFormPlugin.this.getPageCache().get("search");
            if (StringUtils.isNotBlank(searchCondition)) {
                List<Map<String, Object>> searchFields = SerializationUtils.fromJsonStringToList(searchCondition, Map.class);
                Iterator fieldIterator = searchFields.iterator();

                while(fieldIterator.hasNext()) {
                    Map<String, Object> field = (Map)fieldIterator.next();
                    List<String> filedList = (List)field.get("fieldName");
                    List<String> text = (List)field.get("value");
                    StringBuilder likeValue = new StringBuilder();
                    likeValue.append(String.join(",", filedList));
                    likeValue.append("#");
                    likeValue.append(String.join(" ", text));
                    // Each stored search field becomes one full-text filter whose value is the
                    // field names joined by commas, a '#', then the search words joined by spaces;
                    // fieldName [number, name] with value [abc] gives "number,name#abc".
                    QFilter likeFilter = new QFilter("1", "ftlike", likeValue.toString());
                    qFilters.add(likeFilter);
                }
            }

            return qFilters;
        }
    }
}
