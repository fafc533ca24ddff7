package mapping;

import app.types.DspTypeHelper;

/**
 * Maps each loader request type (by ordinal) to the branch CollectionFragment takes for it:
 * 1 for the external-link list (entry 25), 0 for every other type.
 */
public final class LoaderTypeMap {

    public static final int[] mapping = new int[DspTypeHelper.values(30).length];

    static {
        mapping[25] = 1;
    }

    private LoaderTypeMap() {
    }
}
