// Stand-in for the host platform's common error codes used by the print module.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "system error");
    public static final ErrorCode nullError = new ErrorCode("bos.nullError", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
    public static final ErrorCode fieldNotExist = new ErrorCode("bos.fieldNotExist", "field %s does not exist");
    public static final ErrorCode reportHeadEmpty = new ErrorCode("bos.reportHeadEmpty", "report header is empty");
}
