// Stand-in for the host platform's print work description: only the export type codes.
package kd.bos.print.api;

public class PrintWork {
    public enum EXP_TYPE {
        EXP_PDF("pdf"), EXP_XLS("xls"), EXP_CLIENT("client"), EXP_CLIENTPREVIEW("clientpreview");

        private final String code;

        EXP_TYPE(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
