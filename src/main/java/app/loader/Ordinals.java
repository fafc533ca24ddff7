package app.loader;

/** Status values of a LoaderTask (1 pending, 2 running, 3 finished) as ordinals 0, 1, 2. */
public final class Ordinals {
    private Ordinals() {
    }

    public static int ordinal(int status) {
        return status - 1;
    }
}
