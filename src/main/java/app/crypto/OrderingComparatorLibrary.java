package app.crypto;

/**
 * Library internals that were kept inside OrderingComparator: its default kind is the
 * marketing SDK's analytics-event comparator. Nothing in the app uses that kind. Kept out of the
 * build.
 */
final class OrderingComparatorLibrary {
    static int compareDefaultKind(Object obj, Object obj2) {
                return com.salesforce.marketingcloud.analytics.piwama.i_2.d((com.salesforce.marketingcloud.analytics.b_2) obj, (com.salesforce.marketingcloud.analytics.b_2) obj2);
    }
}
