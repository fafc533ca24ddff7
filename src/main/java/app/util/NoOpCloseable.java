package app.util;

import java.io.Closeable;

/**
 * Closeable whose close() does nothing.
 */
public final class NoOpCloseable implements Closeable {
    /**
     * Shared instance; closing it any number of times has no effect.
     */
    public static final NoOpCloseable NO_OP = new NoOpCloseable();

    @Override
    public final void close() {
    }
}
