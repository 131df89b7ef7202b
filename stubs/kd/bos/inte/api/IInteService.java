// Stand-in for the host platform's internationalisation service: enabled languages and user display formats.
package kd.bos.inte.api;

import java.util.List;
import java.util.Map;

public interface IInteService {
    List<EnabledLang> getLocalLangForPrint(String type);

    Map<String, String> getTimeFormat(Long userId);

    Map<String, Object> getUserFormat(Long userId);
}
