// Stand-in for the host platform's TXHandle: a transaction scope; statements auto-commit, so close only ends the scope.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    /**
     * Only sets the flag. Statements here have already committed and are not undone, unlike the
     * platform's handle, which rolls the scope back.
     */
    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
