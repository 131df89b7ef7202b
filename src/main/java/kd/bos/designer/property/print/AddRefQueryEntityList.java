/*
 * Edits a list of data sources linked to the current entity, one per row of an entry grid, and
 * returns that list to the parent form as JSON. Rows are seeded from the "value" custom parameter
 * and, for report forms, from the report list's query data source. New rows come from a modal
 * picker through a close callback. Choosing a row shows an embedded editor form for it in a panel.
 * The page cache holds that form's page id and the row it belongs to, so row switches close the
 * old editor before opening a new one. OK checks every row and returns data only when no message
 * was collected.
 */
package kd.bos.designer.property.print;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.report.ReportFormAp;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;

/**
 * 关联新数据源
 *
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class AddRefQueryEntityList extends AbstractFormPlugin implements RowClickEventListener {

	private static final String ENTRY_KEY = "entryentity";
	private static final String ADD_IMPORTDATASOURCE_FORMID = "ide_addimportentityinfo";
	private static final String IMPORTDATASOURCE_FORMID = "ide_importentityinfo";
	private static final String BTN_CLOSR = "btnclose";
	private static final String BTN_OK = "btnok";
	private static final String QUERY_ENTITY = "queryentity";
	private static final String ALIAS = "alias";
	private static final String UNION_FIELD = "unionfield";
	private static final String FILTER_CONDITION = "filtercondition";
	private static final String CUS_NUMBER = "customnumber";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	// Page cache key for the row whose editor is shown, stored as a decimal string. An empty
	// string means no row is recorded, and entryRowClick then treats any click as a change of row.
	private static final String CURRENT_ROW_INDEX = "currentRowIndex";
	// Page cache key for the page id of the embedded editor. showDSForm writes it with the literal
	// "dspage", which is the same key.
	private static final String DS_PAGE = "dspage";
	private static final String NUMBER = "number";
	// Value of the "openSourceType" custom parameter that selects the print-designer behaviour
	// checked in registerListener and afterCreateNewData.
	private static final String PRINT_NEW = "PrintNew";
	
	// Wires the OK and close buttons, the toolbar and row clicks on the grid. In PrintNew mode it
	// also narrows the query entity lookup so the current entity cannot be picked as its own data
	// source.
	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);
		this.addClickListeners(new String[]{BTN_CLOSR, BTN_OK});
        this.addItemClickListeners(new String[] { "advcontoolbarap" });
        
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        entryGrid.addRowClickListener(this);
        
        Object openSourceType = this.getView().getFormShowParameter().getCustomParam("openSourceType");
       
        if(PRINT_NEW.equals(openSourceType)) {
        	
        BasedataEdit formobject = (BasedataEdit) this.getView().getControl(QUERY_ENTITY);
     	// Existing filters are kept and extended; a null list is replaced so the exclusion filter
     	// can still be added.
     	List<QFilter> qFilters = formobject.getQFilters();
     	if (qFilters == null) {
     		qFilters = new ArrayList<>();
     	}
     	qFilters.add(new QFilter("dentityid", "!=", this.getCurrentEntityId()));
     	formobject.setQFilters(qFilters);
        }
	}
	
	// Builds the initial rows. With no entity id in the "context" parameter the form cannot work,
	// so it notifies the user and closes before touching the model.
	@Override
	public void afterCreateNewData(EventObject e) {

		String entityId = this.getCurrentEntityId();
		if (StringUtils.isBlank(entityId)) {
			this.getView().showTipNotification(ResManager.loadKDString("找不到对应单据",
					"AddRefQueryEntityList_0", BOS_DESIGNER_PLUGIN, new Object[0]));
            this.getView().close();
            return;
		}
		
		Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
        if (!ObjectUtils.isEmpty(value)) {
        	// "value" is a JSON array of maps with keys id, alias, unionfield, filtercondition and
        	// customnumber, one map per row. rowIndexs[i] pairs the i-th map with the i-th new
        	// row.
        	List<Map<String,Object>> refs = (List<Map<String,Object>>)SerializationUtils.fromJsonString((String)value, List.class);
        	if(!refs.isEmpty())
        	{
        		IDataModel model = this.getModel();
        		int[] rowIndexs = model.batchCreateNewEntryRow(ENTRY_KEY, refs.size());
    			int i = 0;
    			for(Map<String,Object> ref:refs)
    			{
    				model.setValue(QUERY_ENTITY, ref.get("id"), rowIndexs[i]);
    				model.setValue(ALIAS, ref.get("alias"), rowIndexs[i]);
    				model.setValue(UNION_FIELD, ref.get("unionfield"), rowIndexs[i]);
    				model.setValue(FILTER_CONDITION, ref.get("filtercondition"), rowIndexs[i]);
    				model.setValue(CUS_NUMBER, ref.get("customnumber"), rowIndexs[i]);
    				i++;
    			}
        	}
        }
        // For a report form opened outside PrintNew, the report list's query entity is added as a
        // row if it is not already present.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);
        if (formMeta.getRootAp() instanceof ReportFormAp && !PRINT_NEW.equals(this.getView().getFormShowParameter().getCustomParams().get("openSourceType")))
        {
        	String queryEntityId = "";
        	List<ControlAp<?>> lstItems = formMeta.getRootAp().getItems();
     		// If several ReportListAp items carry a query data source, the last one in item order
     		// wins.
     		for (ControlAp<?> ctlAp : lstItems) {
     			if(ctlAp instanceof ReportListAp) {
     				ReportListAp rlAp = (ReportListAp)ctlAp;
     				if(rlAp.getQueryDataSource() != null) {
     					queryEntityId = ((ReportListAp)ctlAp).getQueryDataSource().getDataSourceId();
     				}
     			}
     		}
     		if (StringUtils.isNotEmpty(queryEntityId)) {
     			EntityType queryEntityType = EntityMetadataCache.getDataEntityTypeById(queryEntityId);
				// Presence is a substring test on the raw JSON text. For example, a name "bill" is
				// found inside a value that mentions "billentry", so no row would be added.
				if (value == null || !value.toString().contains(queryEntityType.getName())) {
					IDataModel model = this.getModel();
					int index = model.createNewEntryRow(ENTRY_KEY);
					model.setValue(QUERY_ENTITY, queryEntityType.getName(), index);
					model.setValue(ALIAS, queryEntityType.getName(), index);
				}
     		}
        }
			
	}

	// Opens the editor for the first row and selects that row both on the client and in the
	// server-side entry state, so both agree about which row is current.
	@Override
	public void afterBindData(EventObject e) {
		 if (this.getModel().getEntryRowCount(ENTRY_KEY) > 0) {
				int rowIndex = 0;
			    this.showDSForm(rowIndex);
			    IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
		        viewProxy.invokeControlMethod(ENTRY_KEY, "selectRows", new Object[]{rowIndex});
		        viewProxy.getEntryState(ENTRY_KEY).selectRow(rowIndex);
		        
		}
	}
	
	@Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // Keys are lower-cased before matching, so the constants must stay lower case.
        switch (btn.getKey().toLowerCase()) {
        case BTN_CLOSR:
        	 this.getView().close();
            break;
        case BTN_OK:
        	// The embedded form is closed on the client as well and the row cache is cleared, so
        	// after a failed validation a row click opens the form again.
        	this.closeInnerView(true);
        	this.getPageCache().put(CURRENT_ROW_INDEX, "");
            this.returnData();
        	break;
            default:
            	break;
        }

    }
	
	public void entryRowDoubleClick(RowClickEvent e) {
	
	}
	
	// Reopens the editor only when the clicked row differs from the cached one. Clicking the row
	// already shown keeps its editor and any unsaved input in it.
	public void entryRowClick(RowClickEvent e) {

		int rowIndex = e.getRow();
		// A negative row comes from clicks outside data rows and is ignored.
		if (rowIndex < 0) {
			return;
		}

		String cacheRowIndex = this.getPageCache().get(CURRENT_ROW_INDEX);
		if (StringUtils.isNotBlank(cacheRowIndex)) {
			if (rowIndex != Integer.parseInt(cacheRowIndex)) {
				this.closeInnerView(true);
				this.showDSForm(rowIndex);
				this.getPageCache().put(CURRENT_ROW_INDEX, String.valueOf(rowIndex));
			}
		} else {
			this.closeInnerView(true);
			this.showDSForm(rowIndex);
			this.getPageCache().put(CURRENT_ROW_INDEX, String.valueOf(rowIndex));
		}
		
	}
	
	// Closes the embedded editor found through the cached page id. With closeSubView true it also
	// clears that id and asks the client to close the window. If the session no longer knows the
	// view, the cached id is left unchanged.
	private void closeInnerView(boolean closeSubView) {
    	
		IPageCache pageCache = this.getPageCache();
    	String dsPageId = pageCache.get(DS_PAGE);

        if (StringUtils.isBlank(dsPageId)) {
            return;
        }

        IFormView dsView = SessionManager.getCurrent().getView(dsPageId);
        if (dsView != null) {
            dsView.close();
            if (closeSubView) {
                pageCache.put(DS_PAGE, "");

                Map<String, Object> arg = new HashMap<>(2);
                arg.put("pageId", dsPageId);
                this.getView().getService(IClientViewProxy.class).addAction("closeWindow", arg);
            }
        }
    }
	
	// Opens the editor for one row inside the "dspanelap" container and passes it the row's alias,
	// union field and filter condition along with both entity ids. Rows without a query entity
	// open nothing and leave the cached page id unchanged.
	private void showDSForm(int rowIndex) {
		
		if (rowIndex >= 0) {
			
			Object unionfield = this.getModel().getValue(UNION_FIELD, rowIndex);
			Object filterCondition = this.getModel().getValue(FILTER_CONDITION, rowIndex);
			String importentityId = "";
			 if (this.getModel().getValue(QUERY_ENTITY, rowIndex) != null) {
				DynamicObject importentity = (DynamicObject) this.getModel().getValue(QUERY_ENTITY, rowIndex);
				Object alias = this.getModel().getValue(ALIAS, rowIndex);
				// The lookup's primary key is an entity number, which is turned into a metadata id
				// for the editor.
				String importentityNumber = (String)importentity.getPkValue();
				importentityId = MetadataDao.getIdByNumber(importentityNumber, MetaCategory.Entity);
				FormShowParameter parameter = new FormShowParameter();
				parameter.setCustomParam("mainentityId", this.getCurrentEntityId());
				parameter.setCustomParam("importentityId", importentityId);
				parameter.setCustomParam("rowIndex", rowIndex);
				Object openSourceType = this.getView().getFormShowParameter().getCustomParams().get("openSourceType");
				parameter.setCustomParam("openSourceType", openSourceType);
				parameter.getOpenStyle().setShowType(ShowType.InContainer);
				parameter.getOpenStyle().setTargetKey("dspanelap");
				parameter.setCustomParam("alias", alias);
				parameter.setCustomParam("unionfield", unionfield);
				parameter.setCustomParam("filtercondition", filterCondition);
				parameter.setFormId(IMPORTDATASOURCE_FORMID);
				IPageCache pageCache = this.getPageCache();
				// The page id is cached before showForm so that closeInnerView can find the editor
				// later.
				pageCache.put("dspage", parameter.getPageId());
				this.getView().showForm(parameter);
				
			}
		}

	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		if("btndel".equals(evt.getItemKey())) {
			this.deleteRefQueryEntity();
		}
		else if("btnnew".equals(evt.getItemKey())) {
			this.addRefQueryEntity();
		}
	}
	
	// Opens the picker modally. Its result arrives in closedCallBack under the action id
	// "adddatasource".
	private void addRefQueryEntity() {
		
		String entityId = this.getCurrentEntityId();

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(ADD_IMPORTDATASOURCE_FORMID);
		OpenStyle style = new OpenStyle();
		style.setShowType(ShowType.Modal);
		parameter.setOpenStyle(style);
		Object openSourceType = this.getView().getFormShowParameter().getCustomParam("openSourceType");
		parameter.setCustomParam("openSourceType", openSourceType);
		parameter.setCustomParam("currentEntityId", entityId);
		//回调设置
        parameter.setCloseCallBack(new CloseCallBack(this, "adddatasource"));
      
        this.getView().showForm(parameter);
		
	}
	
	@Override
    public void closedCallBack(ClosedCallBackEvent evt) {
		 super.closedCallBack(evt);
		 // A null return value means the picker was closed without a choice, and nothing changes.
		 if (evt.getReturnData() != null) {
			IDataModel model = this.getModel();
			
			if("adddatasource".equals(evt.getActionId())){
				Map<String,Object> retData = (Map<String,Object>)evt.getReturnData();
				Object queryentityId = retData.get(QUERY_ENTITY);
				Object alias = retData.get(ALIAS);
				Object customnumber = retData.get(CUS_NUMBER);
				// The new row is appended, selected on the client and in the model, and its editor
				// replaces any open one. Its index is cached so later clicks and property changes
				// refer to it.
				int rowIndex = model.createNewEntryRow(ENTRY_KEY);
				model.setValue(QUERY_ENTITY, queryentityId, rowIndex);
				model.setValue(ALIAS, alias, rowIndex);
				model.setValue(CUS_NUMBER, customnumber, rowIndex);
				IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
			    viewProxy.invokeControlMethod(ENTRY_KEY, "selectRows", new Object[]{rowIndex});
			    viewProxy.getEntryState(ENTRY_KEY).selectRow(rowIndex);
			    this.getModel().setEntryCurrentRowIndex(ENTRY_KEY, rowIndex);
			    this.closeInnerView(true);
			    this.showDSForm(rowIndex);
			    this.getPageCache().put(CURRENT_ROW_INDEX, String.valueOf(rowIndex));
			}
		 }
	}
	
	 // Deletes the grid's selected rows only when the user confirmed the "deleteRefQueryEntity"
	 // prompt with Yes.
	 @Override
	  public void confirmCallBack(MessageBoxClosedEvent e)
	  {
	    super.confirmCallBack(e);
	    if (e.getCallBackId().equals("deleteRefQueryEntity") && 
	      MessageBoxResult.Yes.equals(e.getResult())) {
	    	AbstractGrid grid = this.getView().getControl(ENTRY_KEY);
			int[] rowIndex = grid.getEntryState().getSelectedRows();
		    // Rows go from the highest index down, so a deletion does not shift the rows still to
		    // delete. The embedded form is closed before each deletion, so it writes back to its own
		    // row, not to the row that moves up. Each iteration chooses the row that is shown next.
		    // If the table is now empty, nothing is shown. After deleting row 0, the row that moved
		    // into index 0 is shown; otherwise the row above the deleted one is shown.
		    for (int j = rowIndex.length - 1; j >= 0; j--)
			{
		      int i = rowIndex[j];
		      this.closeInnerView(true);
		      this.getModel().deleteEntryRow(ENTRY_KEY, i);
		      if(this.getModel().getEntryRowCount(ENTRY_KEY) < 1) { // 当删除完实体信息后，关闭内部表单
		    		this.closeInnerView(true);
		      }
		      else if( i == 0 ) { // 删除首行数据
		    	  this.closeInnerView(true);
				  this.showDSForm(i);
		      }
		      else { // 删除非首行数据
		    	  this.closeInnerView(true);
		    	  this.showDSForm(i-1);
		      }
			}
	    }
	  }
	 
	// The prompt is shown when the grid has rows and the model has a current row. The rows removed
	// afterwards are the grid's selected rows, read in confirmCallBack, not this current row
	// index.
	private void deleteRefQueryEntity() {
		 int count = this.getModel().getEntryRowCount(ENTRY_KEY);
	      if (count <= 0)
	      {
	        this.getView().showTipNotification(ResManager.loadKDString("请先选择删除行。", "AddRefQueryEntityList_2", 
	          "bos-designer-plugin", new Object[0]));
	      }
	      else
	      {
		      int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_KEY);
		      if (rowIndex >= 0)
		      {
		        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deleteRefQueryEntity", this);
		        this.getView().showConfirm(
		          ResManager.loadKDString("当前选择的数据源可能已被使用，您确认需要删除么？", "AddRefQueryEntityList_1", 
		          "bos-noteprint", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
		      }
		      else
		      {
		        this.getView().showTipNotification(ResManager.loadKDString("请先选择删除行。", "AddRefQueryEntityList_2", 
		          "bos-designer-plugin", new Object[0]));
		      }
	      }
	}
	
	// Validates each row and collects one message per faulty row. Then it checks for duplicate
	// aliases and entity numbers. Data is returned to the parent and the form closed only when no
	// message exists.
	protected void returnData() {  
		 List<Map<String,Object>> queryentities = new ArrayList<>();
	     int count = this.getModel().getEntryRowCount(ENTRY_KEY);
	     List<Object> aliaslist = new ArrayList<>();
	     
	     List<Object> numberlist = new ArrayList<>();
	     
	     List<String> msgList = new ArrayList<>();
	     for (int i = 0; i < count; i++) {
			 
	    	Map<String,Object> mp = null;
	    	StringBuilder builder = new StringBuilder();
	    	
	    	DynamicObject obj = this.getModel().getEntryRowEntity(ENTRY_KEY,i);
	    	
	    	Object filterCondition = obj.get(FILTER_CONDITION);
	     	DynamicObject query = (DynamicObject) obj.get(QUERY_ENTITY);
	     	
		    // A row without an entity adds no map to the result, only the "select entity" message.
		    if (query != null) {
		    	mp = new HashMap<>();
			    mp.put("id", query.get("id"));
			    mp.put(NUMBER, query.get(NUMBER));
			    mp.put("name", query.get("name"));
			    
			    numberlist.add(query.get(NUMBER));
			    
			    Object unionfield = obj.get(UNION_FIELD);
		        if (!this.isSetUnionField(unionfield)) {
		        	 builder.append(ResManager.loadKDString("未选择关联条件", "AddRefQueryEntityList_9", BOS_DESIGNER_PLUGIN, new Object[0]))
		        	   .append("。");
				}
		        mp.put(UNION_FIELD, unionfield);
		        
		        if (ObjectUtils.isEmpty(filterCondition)) {
		        	// An empty filter condition is stored as "" so the key is always present in a
		        	// row's map.
		        	filterCondition = "";
		        }
		        mp.put(FILTER_CONDITION, filterCondition);
		        
		        Object alias = obj.get(ALIAS);
		        // Without an alias the map has no alias key, and the row is left out of the
		        // duplicate check.
		        if (ObjectUtils.isEmpty(alias)) {
		        	builder.append(ResManager.loadKDString("未填写別名", "AddRefQueryEntityList_4", BOS_DESIGNER_PLUGIN, new Object[0]))
		        	   .append("。");
				}
		        else {
		        	mp.put(ALIAS, alias);
		            aliaslist.add(((ILocaleString) alias).getLocaleValue());
				}
		        // The data source name is put in front only when the row has messages, for example
		        // giving the name, then "no union condition." followed by "no alias.".
		        if (builder.length() != 0){
		        	builder.insert(0, MessageFormat.format(ResManager.loadKDString("数据源“{0}”: ", "AddRefQueryEntityList_8", BOS_DESIGNER_PLUGIN, new Object[0]), query
	              .get("name")));
		        }
	
		        mp.put(CUS_NUMBER, obj.get(CUS_NUMBER));
		        queryentities.add(mp);
	          }
	          else {
	        	  builder.append(ResManager.loadKDString("请选择实体", "AddRefQueryEntityList_5", BOS_DESIGNER_PLUGIN, new Object[0]));
	          }
	          if (builder.length() != 0) {
	        	  msgList.add(builder.toString());
	          }
		 }
		
	     // Duplicates are found by comparing sizes. For example, aliases [A, B, A] give a set of
	     // size 2 against a list of size 3. Aliases are compared by their locale value.
	     Set set = Sets.newHashSet(aliaslist);
	     if (set.size() != aliaslist.size()) {
	    	 msgList.add(ResManager.loadKDString("別名不允许重复", "AddRefQueryEntityList_6", BOS_DESIGNER_PLUGIN, new Object[0]));
	     }
	     
	     set = Sets.newHashSet(numberlist);
	     if (set.size() != numberlist.size()) {
	    	 msgList.add(ResManager.loadKDString("实体不允许重复", "AddRefQueryEntityList_10", BOS_DESIGNER_PLUGIN, new Object[0]));
	     }
	     
	     // A single message is shown plainly. Several are joined by newlines under a title.
	     if (msgList.size() == 1) {
			this.getView().showMessage(msgList.get(0));
			return;
	     }	 
	     else if (msgList.size() > 1) {
			this.getView().showMessage(ResManager.loadKDString("温馨提示","AddRefQueryEntityList_0", 
					"bos-noteprint", new Object[0]), StringUtils.join(msgList.toArray(), "\n"),
					MessageTypes.Commit);
			return;
	     }
	     List<Map<String, Object>> paras = new ArrayList<>();
	     Map<String, Object> para = new HashMap<>();
	     para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
	     para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
	     para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
	     para.put("value", SerializationUtils.toJsonString(queryentities));
	     // The display alias is the only alias when there is one, a generic "entity" label when
	     // there are several, and absent when no row has an alias.
	     if (!aliaslist.isEmpty()) {
		       if (aliaslist.size() > 1) {
			         para.put("alias", ResManager.loadKDString("实体", "AddRefQueryEntityList_7", BOS_DESIGNER_PLUGIN, new Object[0]));
		       } else {
		         para.put("alias", aliaslist.get(0));
		       }
	     }
	     paras.add(para);
	     this.getView().returnDataToParent(paras);
	     this.getView().close();
	 }
	
	// The union field is JSON text. It counts as set only when both importunionfield and
	// mainunionfield are non-blank; for example, {"importunionfield":"a","mainunionfield":""}
	// gives false.
	private boolean isSetUnionField(Object unionfield) {
		if (!ObjectUtils.isEmpty(unionfield)) {
			 JSONObject json = JSONObject.parseObject(unionfield.toString());
			 String importunionfield =  json.getString("importunionfield");
			 String mainunionfield =  json.getString("mainunionfield");
		     if (StringUtils.isNotBlank(importunionfield) && StringUtils.isNotBlank(mainunionfield)) {
		    	return true; 
		     }
		}
		return false;
	}
	
	// Reads "EntityId" from the first map of the first list in the "context" parameter. It returns
	// null when the parameter is missing or empty.
	private String getCurrentEntityId()
	  {
        String currentEntityId = null;

        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParam("context");
	    if (context != null && !context.isEmpty()) {
	    	List<Map<String, Object>> items = context.get(0);
            if (items.get(0) != null) {
                currentEntityId = (String) items.get(0).get("EntityId");
            }
	    }
	    return currentEntityId;
	}
	
    // When an alias or query entity changes, it redraws the editor for the cached row. That row
    // can differ from the row that changed.
    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
	    // The row index is cached by entryRowClick and after adding a data source. Rows selected
	    // in afterBindData do not update it, so until a row is clicked this may be null and
	    // nothing is redrawn.
	    String rowIndexString = this.getPageCache().get(CURRENT_ROW_INDEX);
	    Object newValue = e.getChangeSet()[0].getNewValue();
	    Object oldValue = e.getChangeSet()[0].getOldValue();
	    // Only the first change in the change set is examined. Values with equal text, such as two
	    // objects printing the same id, count as unchanged and are skipped.
	    if ((newValue != null) && (oldValue != null) && (newValue.toString().equals(oldValue.toString()))) {
	    	return;
	    }
		if ((ALIAS.equals(name) || QUERY_ENTITY.equals(name)) && rowIndexString != null) {
	    	int rowIndex = Integer.parseInt(rowIndexString);
	    	this.showDSForm(rowIndex);
	    }
	}
	
}
