// Stand-in for the report engine's data-loading error.
package com.kingdee.bos.ctrl.reportone.r1.print.engine.exception;

public class R1PrintDataException extends Exception {
    private static final long serialVersionUID = 1L;

    public R1PrintDataException(String message) {
        super(message);
    }

    public R1PrintDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
