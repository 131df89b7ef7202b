// Stand-in for the host platform's base runtime exception: carries an error code and its arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        this(null, new ErrorCode("bos", message), new Object[0]);
    }

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
        this.args = args;
    }

    private static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return null;
        }
        String msg = code.getMessage();
        if (msg == null) {
            return args != null && args.length > 0 ? String.valueOf(args[0]) : code.getCode();
        }
        try {
            return args == null || args.length == 0 ? msg : String.format(msg, args);
        } catch (RuntimeException e) {
            return msg;
        }
    }

    public ErrorCode getErrorCode() { return errorCode; }
    public Object[] getArgs() { return args; }
}
