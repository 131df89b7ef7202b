// Stand-in for the host platform's checks of a new print condition: parses its items, lists their
// templates, and keeps the templates the user may use (from the project's template service).
package kd.bos.print.business.scheme.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.Tuple;
import kd.bos.print.business.scheme.entity.ComplexSettingItem;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;

public class PrintConditionHelpUtils {
    public static Tuple<Boolean, Object> validateCondition(Map<String, Object> condition) {
        if (condition == null || condition.get("complexsetting") == null) {
            return new Tuple<>(false, Collections.emptyList());
        }
        Object raw = condition.get("complexsetting");
        List<ComplexSettingItem> items = new ArrayList<>();
        String json = raw instanceof String ? (String) raw : JSON.toJSONString(raw);
        List<ComplexSettingItem> parsed = JSON.parseArray(json, ComplexSettingItem.class);
        if (parsed != null) {
            items.addAll(parsed);
        }
        return new Tuple<>(!items.isEmpty(), items);
    }

    /** Problems found (blank when none) and the template ids the items use. */
    public static Tuple<StringBuilder, List<String>> checkCondition(List<ComplexSettingItem> items) {
        StringBuilder errors = new StringBuilder();
        List<String> tplIds = new ArrayList<>();
        for (ComplexSettingItem it : items) {
            if (it.getFiltertemplateid() == null || it.getFiltertemplateid().trim().isEmpty()) {
                errors.append("condition ").append(it.getFiltername()).append(" has no template;");
            } else if (!tplIds.contains(it.getFiltertemplateid())) {
                tplIds.add(it.getFiltertemplateid());
            }
        }
        return new Tuple<>(errors, tplIds);
    }

    public static List<String> checkTemplatePerm(String entityId, List<String> tplIds) {
        Map<String, String> perm = PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(entityId);
        List<String> ok = new ArrayList<>();
        for (String id : tplIds) {
            if (perm != null && perm.containsKey(id)) {
                ok.add(id);
            }
        }
        return ok;
    }
}
