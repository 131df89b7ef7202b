// Stand-in for the host platform's script print service (the printer's script renderer): prints nothing itself and ignores the separator, last-separator and split-entry options; it makes the module's own print job and hands it to NotePrintService.createPrintJob.
package kd.bos.mservice.print;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.print.PrintJob;
import kd.bos.servicehelper.print.NotePrintService;
import kd.bos.servicehelper.print.dataprovider.ListDataProvider;

public class ScriptPrintService {
    public boolean createScriptPrintJob(String formId, Object billPkId, String templatePkId, String printerPkId,
            String separator, Boolean isShowLastSep, Boolean isSplitEntry) {
        PrintJob job = new PrintJob(null, formId);
        job.setBillId(billPkId);
        return print(job, templatePkId, printerPkId);
    }

    /** The values are the data of the one row that the template prints. */
    public boolean createEasyScriptPrintJob(String formId, Object templatePkId, Object printerPkId,
            Map<String, String> values) {
        DynamicObjectType type = new DynamicObjectType(formId);
        values.keySet().forEach(k -> type.registerSimpleProperty(new DynamicSimpleProperty(k, String.class, null)));
        DynamicObject row = new DynamicObject(type);
        values.forEach(row::set);
        ListDataProvider provider = new ListDataProvider();
        provider.setDataEntities(new DynamicObjectCollection(type, null, Collections.singletonList(row)));
        PrintJob job = new PrintJob(null, formId);
        job.setDataProvider(provider);
        return print(job, templatePkId, printerPkId);
    }

    private static boolean print(PrintJob job, Object templatePkId, Object printerPkId) {
        job.setTemplateId(templatePkId);
        job.setPrinterId(printerPkId);
        return new NotePrintService().createPrintJob(Collections.singletonList(job));
    }
}
