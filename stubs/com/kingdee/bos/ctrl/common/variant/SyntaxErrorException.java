// Stand-in for the report engine's expression syntax error.
package com.kingdee.bos.ctrl.common.variant;

public class SyntaxErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public SyntaxErrorException(String message) {
        super(message);
    }
}
