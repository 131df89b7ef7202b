/*
 * Backs the dialog that picks an entity to import and names it with an alias. When opened with
 * openSourceType "PrintNew", registerListener narrows the queryentity lookup to base data and bill
 * form models and excludes the current entity. Choosing an entity copies its name into the alias
 * field. OK requires both values and returns queryentity, alias and a customnumber built from the
 * entity number to the parent before closing.
 */
package kd.bos.designer.property.print;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class AddImportEntityEdit extends AbstractFormPlugin{
	
	private static final String BTN_OK = "btnok";
	private static final String QUERY_ENTITY = "queryentity";
	private static final String ALIAS = "alias";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { BTN_OK });
        //PrintNew 打开时只允许选择基础资料和单据实体
        Object openSourceType = getView().getFormShowParameter().getCustomParams().get("openSourceType");
        // The filters are added only for the PrintNew opener, so other openers see the lookup
        // unfiltered.
        if("PrintNew".equals(openSourceType)){
        	BasedataEdit queryEntityEdit = getView().getControl(QUERY_ENTITY);
        	List<QFilter> qFilters = queryEntityEdit.getQFilters();
        	// The control may have no filter list yet; starting a new one keeps any existing
        	// filters and avoids adding to null.
        	if(qFilters==null){
        		qFilters = new ArrayList<QFilter>();
        	}
        	qFilters.add(new QFilter("modeltype", "in", Arrays.asList("BaseFormModel","BillFormModel")));
        	
        	//过滤自身所在实体
        	String entityId = (String) getView().getFormShowParameter().getCustomParam("currentEntityId");
        	// Keeps the entity the dialog was opened from out of the choices, matched by its
        	// dentityid.
        	qFilters.add(new QFilter("dentityid", "!=", entityId));
        	
        	// Set back explicitly because the list may be the newly created one.
        	queryEntityEdit.setQFilters(qFilters);
        }
        
    }
    
    
    
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if(BTN_OK.equals(key)) {
        	Object queryentity = getModel().getValue(QUERY_ENTITY);
        	// A missing value shows a tip and returns without closing, so the user can correct the
        	// input.
        	if(queryentity == null){
        		getView().showTipNotification(ResManager.loadKDString("实体不允许为空", "AddImportEntityEdit_0", "bos-designer-plugin", new Object[0]));
        		return;
        	}
        	String queryentityNumber = (String)((DynamicObject)queryentity).get("number");
        	Object alias = getModel().getValue(ALIAS);
        	if(alias == null){
        		getView().showTipNotification(ResManager.loadKDString("别名不允许为空", "AddImportEntityEdit_1", "bos-designer-plugin", new Object[0]));
        		return;
        	}
        	Map<String, Object> ret = new HashMap<>();
        	ret.put(QUERY_ENTITY, queryentity);
        	ret.put(ALIAS, alias);
        	// The suffix marks the entry as an imported entity; for an entity numbered "abc" the
        	// value is "abc:importentity".
        	ret.put("customnumber", queryentityNumber+":importentity");
            getView().returnDataToParent(ret);
            getView().close();
        }
    }

    /**
     * 选实体后带出别名
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	super.propertyChanged(e);
    	String property = e.getProperty().getName();
		if(QUERY_ENTITY.equals(property)){
			DynamicObject bizentity = (DynamicObject)getModel().getValue(QUERY_ENTITY);
			ILocaleString alias = null;
			// Clearing the entity leaves the alias as it was; only a chosen entity overwrites it.
			if(bizentity!=null){
				alias = (ILocaleString)bizentity.get("name");
				getModel().setValue(ALIAS, alias);
			}
		}
    }

}
