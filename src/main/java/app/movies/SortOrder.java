package app.movies;

import dk.alvelor.mymovies4forandroidfree.R;

/**
 * Ties each sort direction to a drawable, a numeric order, a short value string, an SQL keyword
 * and a label.
 */
public enum SortOrder {
    UNDEFINED(-1, -1, "", "ASC", ""),
    ASCENDING(R.drawable.ic_sort_asc, 0, "asc", "ASC", "\u03a9\u03a9\u03a9\u03a9\u03a9\u03a9\u03a9\u03a9\u03a9\u03a9"),
    DESCENDING(R.drawable.ic_sort_desc, 1, "desc", "DESC", "!!!!!!!!!!");

    private final int iconRes;
    private final int order;
    private final String label;
    private final String sqlKeyword;
    private final String value;

    /**
     * Arguments run iconRes, order, value, sqlKeyword, label, so each constant's third string is
     * its value and its fifth is its label; UNDEFINED has -1 for icon and order yet still carries
     * ASC as its keyword.
     */
    SortOrder(int iconRes, int order, String value, String sqlKeyword, String label) {
        this.iconRes = iconRes;
        this.order = order;
        this.value = value;
        this.sqlKeyword = sqlKeyword;
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public final String getSqlKeyword() {
        return sqlKeyword;
    }

    public final String getValue() {
        return value;
    }

    public final int getIconRes() {
        return iconRes;
    }

    public final int getOrder() {
        return order;
    }
}
