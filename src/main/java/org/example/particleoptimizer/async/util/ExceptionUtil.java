/*
 * Follows getCause links to the last throwable in the chain and returns the starting throwable
 * when it has no cause.
 */
package org.example.particleoptimizer.async.util;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * The deepest cause; a throwable that is its own cause ends the chain.
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
