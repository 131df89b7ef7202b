// Stand-in for the host platform's ORM error.
package kd.bos.dataentity.exception;

public class OrmException extends RuntimeException {
    public OrmException(String message) {
        super(message);
    }

    public OrmException(String message, Throwable cause) {
        super(message, cause);
    }
}
