/*
 * Holds a list of filter strings and renders it two ways: as SQL-escaped, single-quoted,
 * comma-separated values for an IN clause, and as readable text where entries found in the
 * localized collection-title map are replaced by their mapped text. The terms and genre accessors
 * share one list, so either clear empties both, and callers get the live field rather than a copy.
 */
package app.movies;

import android.text.TextUtils;

import app.database.ItemDatabase;
import kotlin.text.StringsKt;
import app.util.LocalizedStrings;

import java.io.Serializable;
import java.util.ArrayList;

public final class FilterTerms implements Serializable {
    private final ArrayList<String> terms = new ArrayList<>();

    public final ArrayList<String> getTerms() {
        return this.terms;
    }

    public final void clearTerms() {
        this.terms.clear();
    }

    /** The item's genres are its terms. */
    public final ArrayList<String> getGenres() {
        return this.terms;
    }

    public final void clearGenres() {
        this.terms.clear();
    }

    /**
     * The genre names as a quoted list for an SQL IN clause. The names are added to the genres
     * table first, so the clause finds every one of them.
     */
    public final String genreNamesForSql() {
        ItemDatabase.instance.addGenres(getGenres());
        return toQuotedList();
    }

    public final String toQuotedList() {
        StringBuilder builder = new StringBuilder();
        for (String next : (ArrayList<String>) terms) {
            // Null and empty entries are skipped, so ["Drama", "", "Action"] gives
            // 'Drama','Action' when escaping leaves those names unchanged.
            if (!TextUtils.isEmpty(next)) {
                builder.append("'");
                builder.append(ItemDatabase.instance.escapeSqlValue(next));
                builder.append("'");
                builder.append(",");
            }
        }
        // Only the one trailing comma is stripped; an empty list yields an empty string.
        return StringsKt.removeSuffix(builder, ",").toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (String next : (ArrayList<String>) terms) {
            if (!TextUtils.isEmpty(next)) {
                if (LocalizedStrings.instance.getCollectionTitleCounts().containsKey(next)) {
                    builder.append((String) LocalizedStrings.instance.getCollectionTitleCounts().get(next));
                    builder.append(", ");
                } else {
                    builder.append(next);
                    builder.append(", ");
                }
            }
        }

        return StringsKt.removeSuffix(builder, ", ").toString();
    }
}
