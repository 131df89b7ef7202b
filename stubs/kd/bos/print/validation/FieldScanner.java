// Stand-in for the host platform's scan of a template's custom fields: the used fields of its
// custom data sources (type "5"), by data source id.
package kd.bos.print.validation;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.kingdee.bos.ctrl.reportone.r1.print.data.R1PrintDataSource;

import kd.bos.metadata.form.PrintMetadata;

public class FieldScanner {
    private final PrintMetadata meta;

    public FieldScanner(PrintMetadata meta) {
        this.meta = meta;
    }

    public Map<String, Set<String>> scanCustomFields() {
        Map<String, Set<String>> result = new HashMap<>();
        if (meta == null || meta.getDataSources() == null) {
            return result;
        }
        for (R1PrintDataSource ds : meta.getDataSources()) {
            if ("5".equals(ds.getDsType())) {
                result.put(ds.getId(), new LinkedHashSet<>(ds.getUsedFields()));
            }
        }
        return result;
    }
}
