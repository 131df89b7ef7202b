/*
 * Drives a dialog that edits one row of the parent form's "entryentity" entry: the import entity,
 * its alias, the join fields of the main and import entities, and a filter condition. On creation
 * it can rebuild its data entity from the "unionfield" JSON custom parameter. It then fills both
 * join-field combos and the filter grid from entity metadata. After binding it restores the saved
 * filter, entity and alias. Choosing another entity resets the alias, the join field and the
 * filter. On close it requires an entity and writes all values back into the parent row named by
 * "rowIndex".
 */
package kd.bos.designer.property.print;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.report.ReportEntity;

public class AddRefImportEntityInfoPlugin extends AbstractFormPlugin{

	/**
	 * Custom-parameter key holding the metadata id of the import entity; afterCreateNewData and
	 * afterBindData both read it from the show parameter.
	 */
	private static final String IMPORT_ENTITY_ID = "importentityId";

	private final static Log log = LogFactory.getLog(AddRefImportEntityInfoPlugin.class);

	/**
	 * Key of the filter grid control; initControlData uses the same literal directly, so the two
	 * must stay equal.
	 */
	private static final String KEY_FILTERGRID ="filtergridap";
	/*
	 * 主实体的关联字段
	 */
	private static final String MAINENTITY_UNIONFIELD="mainunionfield";
	/*
	 * 引入实体的关联字段
	 */
	private static final String IMPOETENTITY_UNIONFIELD="importunionfield";
	/*
	 * 引入实体
	 */
	private static final String QUERY_ENTITY="queryentity";
	/*
	 * 实体的别名
	 */
	private static final String ALIAS="alias";


	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		FormShowParameter showParameter = getView().getFormShowParameter();
		// When present, the JSON is deserialized against this form's own entity type and replaces
		// the new blank data entity; a missing or empty value keeps the default new data.
		String uniondata = (String)showParameter.getCustomParam("unionfield");
		MainEntityType entityType = this.getModel().getDataEntityType();
		if(StringUtils.isNotEmpty(uniondata)){
			DynamicObject obj =toDynamicObject(uniondata,entityType);
			e.setDataEntity(obj);
		}
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> cusParams = this.getView().getFormShowParameter().getCustomParams();
		if(cusParams!=null) {
			/*
			 * 填充主实体的关联字段
			 */
			if(!ObjectUtils.isEmpty(cusParams.get("mainentityId"))){
				String mainentityId =(String) cusParams.get("mainentityId");
				// Combo items come from getQueryFiled, so a report entity leaves this combo empty.
				List<ComboItem> billHeadCols = getQueryFiled(mainentityId);
				ComboEdit sortfield = (ComboEdit) this.getView().getControl(MAINENTITY_UNIONFIELD);
				sortfield.setComboItems(billHeadCols);
			}
			FilterGrid filterGrid =(FilterGrid) this.getView().getControl(KEY_FILTERGRID);
			// Without an import entity id, the grid gets an empty column list so it offers no
			// fields until an entity is chosen.
			if(!ObjectUtils.isEmpty(cusParams.get(IMPORT_ENTITY_ID))){
				initControlData(cusParams.get(IMPORT_ENTITY_ID).toString());
			}else {
				filterGrid.setFieldColumns(new ArrayList<Map<String,Object>>());
			}


			/*
			 * openSourceType为PrintNew时，修改引入实体关联字段的标题
			 */
			Object openSourceType = cusParams.get("openSourceType");
			// Only the caption changes; the combo's items and value are untouched.
			if("PrintNew".equals(openSourceType)){
				ComboEdit importunionfield = (ComboEdit) this.getView().getControl("importunionfield");
				String capture=ResManager.loadKDString("关联数据源字段", "AddRefImportEntityInfoPlugin_0", "bos-noteprint", new Object[0]);
				importunionfield.setCaption(new LocaleString(capture));
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The saved filter is a JSON-serialized FilterCondition, the same format getFilterInfo
		// produces.
		Object filterCondition =  this.getView().getFormShowParameter().getCustomParam("filtercondition");
		if(!ObjectUtils.isEmpty(filterCondition)){
			FilterCondition fCondition =SerializationUtils.fromJsonString(filterCondition.toString(), FilterCondition.class);
			FilterGrid filterGrid =(FilterGrid) this.getView().getControl(KEY_FILTERGRID);
			filterGrid.SetValue(fCondition);
		}
		/*
		 * 绑定实体
		 */
		Object queryentityId = this.getView().getFormShowParameter().getCustomParam(IMPORT_ENTITY_ID);
		Object alias = this.getView().getFormShowParameter().getCustomParam(ALIAS);
		if (queryentityId != null) {
			// The queryentity field is set by entity number, not by id, because propertyChanged
			// treats the field's primary key as a number.
			String number =MetadataDao.getEntityNumberById(queryentityId.toString());
			this.getModel().setValue(QUERY_ENTITY, number);
		}
		// Alias is written after the entity and even when the parameter is absent, in which case
		// null is set.
		this.getModel().setValue(ALIAS, alias);
		this.getView().updateView(QUERY_ENTITY);		
	}
	
	
	/*
	 * 初始化importentityId实体对应的过滤控件和引入实体的关联字段
	 */
	private void initControlData(String importentityId) {
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
		// Fills the import-side join-field combo with the same field rules used for the main
		// entity.
		List<ComboItem> billHeadCols = getQueryFiled(importentityId);
		ComboEdit sortfield = (ComboEdit)this.getView().getControl(IMPOETENTITY_UNIONFIELD);
		sortfield.setComboItems(billHeadCols);

		String entityNumber = MetadataDao.getEntityNumberById(importentityId);
    	MainEntityType entityType = EntityMetadataCache.getDataEntityTypeById(importentityId);
        // For a query entity, filtering is limited to the aliases of its select fields, e.g.
        // fields aliased "a" and "b" give filter keys ["a","b"].
        if (entityType instanceof QueryEntityType) {
            List<String> filterFieldKeys = new ArrayList<String>(10);
            List<QuerySelectField> slectFields = ((QueryEntityType)entityType).getSelectFields();
            for (QuerySelectField field : slectFields) {
                filterFieldKeys.add(field.getAlias());
            }
            filterGrid.setFilterFieldKeys(filterFieldKeys);
        }
        
		// Column definitions come from the runtime entity type, while the entity number tells the
		// grid which entity they belong to.
		EntityTypeUtil helper = new EntityTypeUtil();
		List<Map<String,Object>> cols = helper.getFilterColumns(entityType, true);
		filterGrid.setFilterColumns(cols);
		filterGrid.setEntityNumber(entityNumber);
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		try{
			// Any exception inside this block is only logged, so the dialog still closes and
			// nothing reaches the parent.
			IDataModel parentModel = this.getView().getParentView().getModel();
			/*
			 * 赋值之前先做必填验证
			 */
			if(!checkMustInput()){
				return;
			}
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			// Without rowIndex the dialog has no target row and writes nothing.
			Integer rowIndex =(Integer)showParameter.getCustomParam("rowIndex");
			if(rowIndex!=null){
				int rowCount = parentModel.getEntryRowCount("entryentity");
				DynamicObject qentity = (DynamicObject) this.getModel().getValue(QUERY_ENTITY);
				// An empty string is written when no entity is chosen, though checkMustInput
				// normally stops that case earlier.
				Object queryentityId = "";
				if(qentity != null){
					queryentityId = qentity.getPkValue();
				}
				Object alias = this.getModel().getValue(ALIAS);
				// Guards against a row that no longer exists: with 3 rows, rowIndex 0 to 2 are
				// written and rowIndex 3 is skipped.
				if((rowCount-1)>=rowIndex){
					parentModel.setValue("queryentity", queryentityId, rowIndex);
					parentModel.setValue("alias", alias, rowIndex);
					// The whole data entity is stored as JSON, the form createNewData can read
					// back from the "unionfield" parameter.
					parentModel.setValue("unionfield", getUnionInfo(), rowIndex);
					parentModel.setValue("filtercondition", getFilterInfo(), rowIndex);
				}
			}
		}catch(Exception e1){
			log.error("由于快速点击导致读取异常！");
		}
	}
	/**
	 * Returns true only when an import entity is chosen, and raises the notification otherwise.
	 */
	private boolean checkMustInput() {
		DynamicObject queryentity = (DynamicObject) this.getModel().getValue(QUERY_ENTITY);
		/*
		 * 实体必填
		 */
		if(ObjectUtils.isEmpty(queryentity)){
			this.getView().getParentView().showErrorNotification(ResManager.loadKDString("实体不能为空", "AddRefImportEntityInfoPlugin_1", "bos-noteprint", new Object[0]));//实体不能为空
			return false;
		}
		return true;
	}
	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String property = e.getProperty().getName();
		// Selecting an entity copies its localized name into the alias and clears the old import
		// join field, whose items belong to the previous entity.
		if (QUERY_ENTITY.equals(property)) {//当选择了实体的时候，给实体的别名赋值
			DynamicObject bizentity = (DynamicObject) this.getModel().getValue(QUERY_ENTITY);
			ILocaleString alias = null;
			if (bizentity != null) {
				alias = (ILocaleString) bizentity.get("name");
				this.getModel().setValue(ALIAS, alias);
				this.getModel().setValue(IMPOETENTITY_UNIONFIELD, "");
				// The base-data primary key is the entity number, so it is converted back to a
				// metadata id before the controls are rebuilt.
				String importentityId = MetadataDao.getIdByNumber(bizentity.getPkValue().toString(),
						MetaCategory.Entity);
				FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FILTERGRID);
				// The previous condition is cleared first because it refers to fields of the old
				// entity.
				filterGrid.SetValue(new FilterCondition());
				initControlData(importentityId);
				this.getView().updateView(KEY_FILTERGRID);
			}
		}
		
	}

	/**
	 * Returns an empty string when the grid holds no condition, otherwise the condition as JSON.
	 */
	private String getFilterInfo(){
		String filter ="";
		FilterGrid filterGrid =(FilterGrid) this.getView().getControl(KEY_FILTERGRID);
	    FilterGrid.FilterGridState filterGridState =filterGrid.getFilterGridState();
	    FilterCondition condition =filterGridState.getFilterCondition();
	    if(condition!=null){
	    	filter=SerializationUtils.toJsonString(condition);
	    }
		return filter;
	}
	
	
	private String getUnionInfo(){
		// The serialized entity is the dialog's current data entity, including the join-field
		// values.
		DynamicObject obj =(DynamicObject) this.getModel().getDataEntity(true);
		return toDynamicObjectJson(obj);
	}
	
	/**
	 * Chooses field items by root entity kind: select fields (display name, alias) for a query
	 * entity, nothing for a report entity, and head fields for any other entity.
	 */
	private List<ComboItem> getQueryFiled(String entityId){
		List<ComboItem> entries =new ArrayList<ComboItem>();
		EntityMetadata entityMetadata =  (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
		MainEntity rootEntiry = entityMetadata.getRootEntity();
		if(rootEntiry instanceof QueryEntity){
			List<QuerySelectField> mainSelectFields =((QueryEntity)rootEntiry).getSelectFields();
			for(QuerySelectField field:mainSelectFields){
				entries.add(new ComboItem(new LocaleString(field.getDisplayName()),field.getAlias()));
			}
		}else if(rootEntiry instanceof ReportEntity){
			return entries;
		}else{
			entries = getBillHeadFields(entityMetadata);
		}
		return entries;
	}
	
	
	private List<ComboItem> getBillHeadFields(EntityMetadata entityMetadata){
		List<ComboItem> entries =new ArrayList<ComboItem>();
		// The internal id field is always offered first, ahead of the filtered head fields.
		entries.add(new ComboItem(new LocaleString(ResManager.loadKDString("内码", "AddRefImportEntityInfoPlugin_2", "bos-noteprint", new Object[0])),"id"));
		List<EntityItem<?>> entities = entityMetadata.getRootEntity().getItems();
		if(!entities.isEmpty()){
			// Only root-entity items are scanned, so entry fields never appear; multilingual and
			// large text fields are excluded even though they are text fields.
			for(EntityItem<?> entity:entities){
				// 只取单行文本、整数、小数和基础资料字段
				if (entity instanceof Field && ((entity instanceof TextField
						&& !(entity instanceof MuliLangTextField)
						&& !(entity instanceof LargeTextField)) || entity instanceof IntegerField
						|| entity instanceof DecimalField || entity instanceof BasedataField)) {
					entries.add(new ComboItem(entity.getName(), entity.getKey()));
				}
			}
		}
		return entries;
	}
	
	
	private static DynamicObject toDynamicObject(String value, MainEntityType entityType) {
		// The binder ties deserialization to the given type, so property names in the JSON must
		// match that type.
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(entityType);
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		return (DynamicObject) jser.deserializeFromString(value, null);
	}
	
	/*json序列化*/
	private static String toDynamicObjectJson(DynamicObject obj) {
		DynamicObjectType type = obj.getDynamicObjectType();
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		// Full locale values keep every language of localized values such as the alias, and
		// turning off db-only properties also writes properties without database columns.
		jser.setIsLocaleValueFull(true);
		binder.setOnlyDbProperty(false);
		return jser.serializeToString(obj, null);
	}
}
