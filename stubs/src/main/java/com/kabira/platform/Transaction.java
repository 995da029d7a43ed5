// Stand-in for the host server's class com.kabira.platform.Transaction.
package com.kabira.platform;

/**
 * A unit of work on managed objects. A subclass puts the work in run(); execute() runs it and
 * commits when run() returns. Throwing Rollback undoes everything the transaction did (objects
 * created, fields changed, objects deleted); a Rollback without a cause then lets execute()
 * return normally, one with a cause makes execute() throw InvocationRunException carrying that
 * cause. Any other exception from run() also undoes the work and comes out as an
 * InvocationRunException (errors come out as they are).
 * <p>
 * Transactions run one after the other, whatever their thread; one is not executed inside
 * another.
 */
public abstract class Transaction {

    /**
     * Thrown by run() to undo the transaction.
     */
    public static class Rollback extends Exception {

        private static final long serialVersionUID = 1L;

        public Rollback() {
            super();
        }

        public Rollback(Throwable cause) {
            super(cause);
        }
    }

    /**
     * What a failed run() threw, after the transaction has been rolled back.
     */
    public static class InvocationRunException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public InvocationRunException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final String name;

    public Transaction(String name) {
        this.name = name;
    }

    protected abstract void run() throws Rollback;

    public final void execute() {
        ObjectStore.begin();
        try {
            run();
        } catch (Rollback rollback) {
            ObjectStore.rollback();
            if (rollback.getCause() != null) {
                throw new InvocationRunException(String.format("transaction %s rolled back", name), rollback.getCause());
            }
        } catch (RuntimeException e) {
            ObjectStore.rollback();
            throw new InvocationRunException(String.format("transaction %s failed", name), e);
        } catch (Error e) {
            ObjectStore.rollback();
            throw e;
        } finally {
            ObjectStore.end();
        }
    }
}
