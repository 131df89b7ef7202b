/*
 * Edits one custom data source row of a parent view. The row's JSON arrives in the dsdata
 * parameter and becomes this form's data entity in createNewData. On close it is serialized back
 * into the parent's dsentry row given by rowIndex. The queryfieldentry grid has add and delete
 * toolbar items, and clicking its queryfield cell opens a modal field editor fed with the field
 * tree of the chosen entity.
 */
package kd.bos.designer.property.print;

import java.io.IOException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.JSONUtils;

public class CustomDataSourceEdit extends AbstractFormPlugin  {
	private String queryFieldEntry = "queryfieldentry";

	@Override
	public void initialize() {
		super.initialize();
		addItemClickListeners("queryfieldlbar");
		addQueryFieldClickListener();
	}
	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String data = (String)showParameter.getCustomParam("dsdata");
		MainEntityType entityType = this.getModel().getDataEntityType();
		// Without dsdata the form keeps the default new data entity.
		if(data!=null) {
			DynamicObject obj = CustomDataSourceHelper.toDynamicObject(data, entityType);
			e.setDataEntity(obj);
		}
	}
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		IDataModel parentModel = this.getView().getParentView().getModel();
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		IDataModel model = this.getModel();
		Integer rowIndex = (Integer)showParameter.getCustomParam("rowIndex");
		// Without a rowIndex there is no target row in the parent, so nothing is written back.
		if(rowIndex==null) {
			return;
		}
		int rowCount = parentModel.getEntryRowCount("dsentry");
		// Writes back only when rowIndex is still inside the parent's dsentry rows and the name is
		// filled in; with 3 rows, index 2 is written but 3 is skipped.
		if(rowCount-1>=rowIndex) {
			Object name = model.getValue("name");
			if(StringUtils.isNotBlank(name)) {
				parentModel.setValue("dsdata", getDSData(),rowIndex);
			}
		}
	}
	protected String getDSData() {
		// Serializes the whole current entity, including its query field entry rows, into the JSON
		// stored in the parent row.
		DynamicObject obj = this.getModel().getDataEntity(true);
		return CustomDataSourceHelper.toDynamicObjectJson(obj);
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("addnew".equals(key)) {
			getModel().createNewEntryRow(queryFieldEntry);
		}else if("deletesf".equals(key)) {
			deleteRow(queryFieldEntry);
		}
	}

	private void deleteRow(String entryKey) {
		EntryGrid dsentry = (EntryGrid) getControl(entryKey);
		// Deletes every selected row in one call; with no selection nothing changes.
		int[] rowIndexs = dsentry.getEntryState().getSelectedRows();
		if (rowIndexs != null && rowIndexs.length > 0) {
			getModel().deleteEntryRows(entryKey, rowIndexs);
		}
	}

	/**
	 * 自定义查询条件字段点击事件
	 */
	private void addQueryFieldClickListener() {
		EntryGrid selectentry = (EntryGrid) getControl(queryFieldEntry);
		selectentry.addCellClickListener(new CellClickListener() {
			@Override
			public void cellDoubleClick(CellClickEvent e) {

			}

			@Override
			public void cellClick(CellClickEvent e) {
				String fieldKey = e.getFieldKey();
				int row = e.getRow();
				// A negative row means the click was not on a data row, so it is ignored.
				if (row < 0) {
					return;
				}
				// 显示用户设置的过滤条件值
				if ("queryfield".equals(fieldKey)) {
					showQueryFieldEdit(fieldKey, row);
				}
			}
		});
	}

	/**
	 * 显示过滤条件编辑界面
	 */
	private void showQueryFieldEdit(String fieldKey, int rowIndex) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("ide_fieldedit");

		// fieldKey and rowIndex travel with the editor so its result can be matched to the cell
		// that opened it.
		parameter.setCustomParam("fieldKey", fieldKey);

		parameter.setCustomParam("rowIndex", rowIndex);
		IDataModel model = this.getModel();
		String filterValue = (String) model.getValue(fieldKey, rowIndex);
		parameter.setCustomParam("value", filterValue);
		// Nothing is shown until an entity is chosen.
		DynamicObject entity = (DynamicObject) model.getValue("entity");
		if (entity == null) {
			return;
		}
		String entityId = (String) entity.getPkValue();
		// The tree lists the chosen entity's fields and is passed to the editor as a JSON string.
		TreeNode tree = CustomDataSourceHelper.getFieldTreeNode(entityId);
		try {
			parameter.setCustomParam("treeNode", JSONUtils.toString(tree));
		} catch (IOException e) {
            // A serialization failure is rethrown as a KDException with the system error code
            // rather than opening an editor with no tree.
            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }
		// The close callback is tagged with this view's entity id as its action id.
		parameter.setCloseCallBack(new CloseCallBack(this, this.getView().getEntityId()));
		this.getView().showForm(parameter);
	}

}
