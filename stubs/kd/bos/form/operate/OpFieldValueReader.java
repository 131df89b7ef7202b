// Stand-in for the host platform's OpFieldValueReader: reads field values of the view an operation runs on.
package kd.bos.form.operate;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;

public class OpFieldValueReader {
    private final IFormView view;

    private OpFieldValueReader(IFormView view) { this.view = view; }

    public static OpFieldValueReader get(IFormView view) { return new OpFieldValueReader(view); }

    /** The bill number of the view's data (the pk argument is not used by this stand-in's form views). */
    public String getBillNo(Object pk) {
        MainEntityType t = view.getModel().getDataEntityType();
        String prop = t instanceof BillEntityType ? ((BillEntityType) t).getBillNo() : null;
        Object v = view.getModel().getValue(prop == null ? "billno" : prop);
        return v == null ? null : v.toString();
    }
}
