/*
 * Sort directions. parseSortOrder returns the named constant, or the default when the name does
 * not match.
 */
package app.ui;

public enum SortOrder {

    ASCENDING, DESCENDING;

    public static SortOrder parseSortOrder(String order, SortOrder defaultOrder) {
        try {
            defaultOrder = SortOrder.valueOf(order);
        } catch (Exception ignore) {
        }
        return defaultOrder;
    }

}
