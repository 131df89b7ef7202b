// Stand-in for the host platform's list controller: reads the list's rows and counts through its data provider.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.IFormController;

public class ListController implements IFormController {
    private final ListDataProvider provider;

    public ListController(ListDataProvider provider) {
        this.provider = provider;
    }

    /** Rows from startIndex (inclusive) to endIndex (exclusive). */
    public DynamicObjectCollection getData(int startIndex, int endIndex) {
        return provider.getData(startIndex, endIndex - startIndex);
    }

    public int queryBillDataCount() {
        return provider.getRealCount();
    }
}
