/*
 * Backs the printer management list with a computed client status column that has no database
 * field. setFilter takes the status filter out of the query and keeps its values in clientStatus.
 * The custom data provider then marks each fetched row online or offline, drops rows the filter
 * excludes, and sorts on the localized label when the list is ordered by that column. Before a
 * delete, the selected printers' distinct service numbers are collected; after the delete, each of
 * those services is sent a printer-change message.
 */
package kd.bos.form.plugin.print;

import java.util.Comparator;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.print.service.util.PrintClientMsgUtil;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PrinterManageListPlugin extends AbstractListPlugin {
    /**
     * Holds the allowed status flags from the list filter, A for online and B for offline; null
     * means no status filter is applied.
     */
    private List<Object> clientStatus = null;
    private static final String CLIENT_STATUS = "clientstatus";
    private static final String CLIENT_STATUS_ASC = CLIENT_STATUS + " asc";
    private static final String CLIENT_STATUS_DESC = CLIENT_STATUS + " desc";
    private static final String DELETE = "delete";
    /**
     * Holds the distinct group numbers of the printers selected for deletion; it is filled in
     * beforeDoOperation and read in afterDoOperation.
     */
    private List<String> changeServiceN;

    @Override
    public void initialize() {
        super.initialize();
        //不让原来的新增编辑生效
        this.getView().setVisible(false, "btnnew", "btnedit","iscontainlower");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        //状态物理字段不存在，过滤这个字段，后面手动过滤数据源
        if (qFilters != null) {
            // Only the first clientstatus filter is taken out, and its value is cast to a list of
            // allowed flags.
            Optional<QFilter> first = qFilters.stream().filter(f -> CLIENT_STATUS.equals(f.getProperty())).findFirst();
            if (first.isPresent()) {
                QFilter qFilter = first.get();
                this.clientStatus = (List<Object>) qFilter.getValue();
                // Removing the filter keeps the database query from referring to the nonexistent
                // field.
                qFilters.remove(qFilter);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new PrinterManageList());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ListGridView gridView = this.getView().getControl("gridview");
        List<Control> controls = gridView.getItems();
        controls.stream()
                .filter(f -> f instanceof ListColumn && CLIENT_STATUS.equals(((ListColumn) f).getListFieldKey()))
                .findFirst()
                .ifPresent(control -> {
                    ListColumn column = (ListColumn) control;
                    // The column has no backing field, so sorting and filtering on it have to be
                    // allowed explicitly.
                    column.setBlankFieldCanOrderAndFilter(true);
                });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Each service is messaged once, because the list was made distinct when it was collected.
        if (DELETE.equals(args.getOperateKey()) && changeServiceN != null) {
            for (String serviceN : changeServiceN) {
                PrintClientMsgUtil.sendMsgToClient(serviceN, PrintClientMsgUtil.MsgType.S_PRINTER_CHANGE);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Delete) {
            // The selected printers are loaded from cache by primary key, and rows without a group
            // number contribute nothing to the list.
            Object[] pkIds = args.getListSelectedData().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(pkIds, "bos_cloudprintmanage");
            changeServiceN = map.values().stream().map(m -> m.getString("group.number")).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        }
    }

    private class PrinterManageList extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Status filtering and sorting act only on this fetched page, so a filtered page can
            // hold fewer than limit rows.
            DynamicObjectCollection data = super.getData(start, limit);
            if (data != null && data.size() > 0) {
                DynamicObjectType type = data.getDynamicObjectType();
                DynamicSimpleProperty dynamicSimpleProperty = new DynamicSimpleProperty(CLIENT_STATUS, String.class, "");
                // Registering the property on the collection's type lets every row hold the
                // computed status.
                type.registerSimpleProperty(dynamicSimpleProperty);
                Iterator<DynamicObject> iterator = data.iterator();
                // The online service list is fetched once per page rather than once per row.
                List<String> onlineService = PrintClientUtil.getAllOnlineService();
                // 客户端状态,服务类型为 A 时默认为在线
                while (iterator.hasNext()) {
                    DynamicObject row = iterator.next();
                    String serviceN = String.valueOf(row.get("group.number"));
                    String serviceType = String.valueOf(row.get("group.servicetype"));
                    boolean isOnline;
                    // For example, with a filter of [A], a row whose service type is B and whose
                    // group number is not in the online list gets flag B and is removed.
                    if ("A".equals(serviceType)) {
                        isOnline = true;
                    } else {
                        isOnline = onlineService.contains(serviceN);
                    }
                    String flag = isOnline ? "A" : "B";
                    if (clientStatus != null) {
                        if (!clientStatus.contains(flag)) {
                            // Removal goes through the iterator, so the collection can shrink
                            // while it is being walked.
                            iterator.remove();
                        }
                    }

                    // The stored value is the localized label, not the A/B flag.
                    row.set(CLIENT_STATUS,
                            isOnline ? ResManager.loadKDString("在线", "PrinterManageListPlugin_0", "bos-noteprint")
                                    : ResManager.loadKDString("离线", "PrinterManageListPlugin_1", "bos-noteprint"));
                }
                // 自定义排序
                String orderByExpr = this.getOrderByExpr();
                if (orderByExpr != null && orderByExpr.contains(CLIENT_STATUS)) {
                    // Compares the localized labels, so the resulting order depends on the
                    // language; a null label compares equal to anything.
                    Comparator<DynamicObject> nameComparator = (o1, o2) -> {
                        String s1 = o1.getString(CLIENT_STATUS);
                        String s2 = o2.getString(CLIENT_STATUS);
                        if (s1 != null && s2 != null) {
                            return s1.compareTo(s2);
                        }
                        return 0;
                    };
                    final List<DynamicObject> filteredRows;
                    // The asc check comes first; an order expression that names the column with
                    // neither suffix leaves the page unsorted.
                    if (orderByExpr.contains(CLIENT_STATUS_ASC)) {
                        filteredRows = data.stream()
                                .sorted(nameComparator)
                                .collect(Collectors.toList());
                    } else if (orderByExpr.contains(CLIENT_STATUS_DESC)) {
                        filteredRows = data.stream()
                                .sorted(nameComparator.reversed())
                                .collect(Collectors.toList());
                    } else {
                        return data;
                    }
                    // The sorted copy replaces the contents in place, so the same collection, with
                    // its registered type, is returned.
                    data.clear();
                    data.addAll(filteredRows);
                }
                return data;
            }

            return data;
        }


    }


}
