/*
 * Note sort fields. parseSortField returns the exactly named constant, or the default for any
 * other string or null.
 */
package app.ui;

public enum SortField {

    CREATION, MODIFICATION, TITLE, NONE;

    public static SortField parseSortField(String sortField, SortField defaultSortField) {
        try {
            defaultSortField = SortField.valueOf(sortField);
        } catch (Exception ignore) {
        }
        return defaultSortField;
    }

}
