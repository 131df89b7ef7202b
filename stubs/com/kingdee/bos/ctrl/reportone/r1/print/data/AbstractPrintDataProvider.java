// Stand-in for the report engine's base data provider: keeps the entry filter expressions.
package com.kingdee.bos.ctrl.reportone.r1.print.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public abstract class AbstractPrintDataProvider implements IPrintDataProvider, Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, List<String>> filterExps;

    @Override
    public void setFilterExps(Map<String, List<String>> filterExps) {
        this.filterExps = filterExps;
    }

    @Override
    public Map<String, List<String>> getFilterExps() {
        return filterExps;
    }
}
