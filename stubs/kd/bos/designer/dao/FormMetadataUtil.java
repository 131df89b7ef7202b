// Stand-in for the host platform's form metadata helper: builds FormMetadata from control maps (first map = root;
// keys Id, Key, Name, ParentId, _Type_ = the control metadata's simple class name).
package kd.bos.designer.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.filter.FilterColumnAp;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.report.ReportFilterAp;
import kd.bos.metadata.report.ReportFormAp;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.metadata.report.ReportTreeAp;

public class FormMetadataUtil {

    public static FormMetadata getFormMetadata(List<Map<String, Object>> items) {
        FormMetadata meta = new FormMetadata();
        for (Map<String, Object> m : items) {
            String type = String.valueOf(m.get("_Type_"));
            ControlAp<?> ap = meta.getRootAp() == null ? ("ReportFormAp".equals(type) ? new ReportFormAp() : new FormAp())
                    : create(type);
            ap.setId(m.get("Id") == null ? null : m.get("Id").toString());
            ap.setKey(m.get("Key") == null ? null : m.get("Key").toString());
            Object name = m.get("Name");
            if (name instanceof Map) {
                name = ((Map<?, ?>) name).values().stream().filter(v -> v != null).findFirst().orElse(null);
            }
            ap.setName(name == null ? null : new LocaleString(name.toString()));
            Object parentId = m.get("ParentId");
            ap.setParentId(parentId == null ? (meta.getRootAp() == null ? null : meta.getRootAp().getId()) : parentId.toString());
            if (meta.getRootAp() == null) {
                meta.setId(ap.getId());
                meta.setKey(ap.getKey());
                meta.setName(ap.getName());
            }
            meta.addItem(ap);
        }
        return meta;
    }

    private static ControlAp<?> create(String type) {
        switch (type) {
            case "FieldAp": return new FieldAp();
            case "FilterColumnAp": return new FilterColumnAp();
            case "FilterContainerAp": return new FilterContainerAp();
            case "ReportFilterAp": return new ReportFilterAp();
            case "ReportTreeAp": return new ReportTreeAp();
            case "ReportListAp": return new ReportListAp();
            case "AttachmentPanelAp": return new AttachmentPanelAp();
            default: return type.endsWith("Ap") && !type.endsWith("FieldAp") ? new ContainerAp<Object>() : new ControlAp<Object>();
        }
    }
}
