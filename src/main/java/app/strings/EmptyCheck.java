package app.strings;

import java.util.function.Predicate;

/**
 * Matches an empty argument (null or ""): a replacement runs only when none of its text, search
 * and replacement is empty.
 */
public final class EmptyCheck implements Predicate<Object> {
    @Override
    public boolean test(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
