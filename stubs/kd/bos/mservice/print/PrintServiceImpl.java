// Stand-in for the host platform's print service: hands readPrintSetting to the project's PrintSettingService.
package kd.bos.mservice.print;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.print.PrintSettingService;

public class PrintServiceImpl implements IPrintService {
    @Override
    public Map<Object, List<Object>> readPrintSetting(String formId, String userId, List<Object> pks) {
        return new PrintSettingService(formId, userId).getTemplateIdByPK(pks);
    }
}
