// Stand-in for the host platform's delete operation: removes the selected rows of the operation's entity from the store.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class Delete extends DefaultDynamicFormOperate {
    @Override
    protected OperationResult invokeOperation() {
        ORM.create().delete(getEntityId(), new QFilter("id", "in", getListSelectedData().getPrimaryKeyValues()).toArray());
        return new OperationResult();
    }
}
