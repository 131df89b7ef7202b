// Stand-in for the host platform's number format provider: precision and sign of decimal fields from their control (currency/unit) object.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;

public class NumberFormatProvider {
    private final List<FmtField> fmtFields = new ArrayList<>();
    private DynamicObject headObj;
    private final Map<String, Map<String, Object>> colfmt = new HashMap<>();

    public NumberFormatProvider() {
    }

    public NumberFormatProvider(List<FmtField> fmtFields, List<DynamicObject> rows) {
        this(fmtFields, rows, null);
    }

    public NumberFormatProvider(List<FmtField> fmtFields, List<DynamicObject> rows, DynamicObject headObj) {
        if (fmtFields != null) {
            this.fmtFields.addAll(fmtFields);
        }
        this.headObj = headObj;
        DynamicObject first = headObj != null ? headObj : (rows == null || rows.isEmpty() ? null : rows.get(0));
        for (FmtField f : this.fmtFields) {
            DynamicObject ctrl = control(f, first);
            if (ctrl != null) {
                Map<String, Object> info = new HashMap<>();
                info.put("cn", ctrl.getString("number"));
                info.put("sign", ctrl.getString("sign"));
                colfmt.put(f.getControlFieldName(), info);
            }
        }
    }

    private DynamicObject control(FmtField f, DynamicObject row) {
        String name = f.getControlFieldName();
        if (name == null || name.isEmpty()) {
            return null;
        }
        DynamicObject c = row == null ? null : row.getDynamicObject(name);
        return c == null && headObj != null ? headObj.getDynamicObject(name) : c;
    }

    public Map<String, Map<String, Object>> getColfmt() {
        return colfmt;
    }

    /** Precision from the control object (amtprecision / priceprecision), else the field's scale; null for an unknown field. */
    public NumberPrecision getFormatPrecision(String fieldName, DynamicObject row) {
        for (FmtField f : fmtFields) {
            if (f.getFieldName() == null || !f.getFieldName().equalsIgnoreCase(fieldName)) {
                continue;
            }
            NumberPrecision np = new NumberPrecision();
            DynamicObject ctrl = control(f, row);
            Object prop = f.getFieldProp();
            if (ctrl != null) {
                String key = prop instanceof PriceProp ? "priceprecision" : "amtprecision";
                np.setPrecision(ctrl.get(key) == null ? -1 : ctrl.getInt(key));
                np.setSign(ctrl.getString("sign"));
            } else {
                np.setPrecision(prop instanceof DecimalProp ? ((DecimalProp) prop).getScale() : -1);
            }
            return np;
        }
        return null;
    }
}
