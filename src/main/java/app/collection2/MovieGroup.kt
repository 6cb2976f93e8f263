/*
 * Defines the fixed set of movie groups, each with a text label, a string resource, a black icon
 * resource and a custom index. The label also serves as the group's id, and findByLabel matches it
 * to turn stored text back into an entry, falling back to UNDEFINED. There are three kinds of
 * entry: placeholders (UNDEFINED and the two DUMMY entries), which getSelectableLabels leaves out;
 * twelve built-in groups; and twenty custom slots told apart by customIndex. Icons are resolved on
 * demand by handing the black resource to ThemeUtils.
 */
package app.collection2

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import dk.alvelor.mymovies4forandroidfree.R
import app.ui.ThemeUtils

/**
 * customIndex is -1 for every non-custom entry and runs from 1 to 20 for CUSTOM_1 to CUSTOM_20,
 * and isCustom is derived from it. All custom entries share R.string.custom and the same icon, so
 * only label and customIndex tell them apart.
 */
enum class MovieGroup constructor(
    val label: String,
    @StringRes val stringResId: Int,
    @DrawableRes val iconBlackResId: Int,
    val customIndex: Int,
) {
    //@formatter:off
    UNDEFINED               ("",                                                     R.string.empty_string,          R.drawable.empty_bitmap,                -1),
    /**
     * Has the same label as UNDEFINED. Because findByLabel returns the first match in declaration
     * order, looking up that label yields UNDEFINED and never DUMMY_ALL.
     */
    DUMMY_ALL               ("",                                                     R.string.all_groups,            R.drawable.group_all_groups_black,      -1),
    /**
     * The label is the labels of OWNED_FOR_KEEPS, OWNED_FOR_SALE, OWNED_FOR_TRADE,
     * OWNED_FOR_TRADE_OR_SALE, RENTED and DIGITAL joined by underscores, and findByLabel matches
     * it only as the whole string.
     */
    DUMMY_OWNED_RENTAL_DIGITAL ("Owned_Sale_Trade_SaleOrTrade_Rented_Digital",       R.string.owned_rental_and_digital,R.drawable.group_owned_rented_digital_black,  -1),
    /**
     * Labels differ from the constant names ("Owned", not "OWNED_FOR_KEEPS"), so stored values
     * must be resolved through findByLabel rather than valueOf.
     */
    OWNED_FOR_KEEPS         ("Owned",                                                R.string.Owned,                 R.drawable.group_owned_black,           -1),
    OWNED_FOR_SALE          ("Sale",                                                 R.string.Sale,                  R.drawable.group_sale_black,            -1),
    OWNED_FOR_TRADE         ("Trade",                                                R.string.Trade,                 R.drawable.group_trade_black,           -1),
    OWNED_FOR_TRADE_OR_SALE ("SaleOrTrade",                                          R.string.SaleOrTrade,           R.drawable.group_saleortrade_black,     -1),
    DIGITAL                 ("Digital",                                              R.string.Digital,               R.drawable.group_digital_black,         -1),
    PREVIOUSLY_OWNED        ("PreOwned",                                             R.string.PreOwned,              R.drawable.group_preowned_black,        -1),
    SEEN                    ("Seen",                                                 R.string.Seen,                  R.drawable.group_seen_black,            -1),
    ORDERED                 ("Ordered",                                              R.string.Ordered,               R.drawable.group_ordered_black,         -1),
    WISHED                  ("Wished",                                               R.string.Wished,                R.drawable.group_wished_black,          -1),
    INTERESTED              ("Interested",                                           R.string.Interested,            R.drawable.group_interested_black,      -1),
    RENTED                  ("Rented",                                               R.string.Rented,                R.drawable.group_rented_black,          -1),
    PREVIOUSLY_RENTED       ("PreRented",                                            R.string.PreRented,             R.drawable.group_prerented_black,       -1),
    // Custom fields. ********************************************************************************************
    CUSTOM_1                ("Custom1",                                              R.string.custom,                R.drawable.group_custom_black,           1),
    CUSTOM_2                ("Custom2",                                              R.string.custom,                R.drawable.group_custom_black,           2),
    CUSTOM_3                ("Custom3",                                              R.string.custom,                R.drawable.group_custom_black,           3),
    CUSTOM_4                ("Custom4",                                              R.string.custom,                R.drawable.group_custom_black,           4),
    CUSTOM_5                ("Custom5",                                              R.string.custom,                R.drawable.group_custom_black,           5),
    CUSTOM_6                ("Custom6",                                              R.string.custom,                R.drawable.group_custom_black,           6),
    CUSTOM_7                ("Custom7",                                              R.string.custom,                R.drawable.group_custom_black,           7),
    CUSTOM_8                ("Custom8",                                              R.string.custom,                R.drawable.group_custom_black,           8),
    CUSTOM_9                ("Custom9",                                              R.string.custom,                R.drawable.group_custom_black,           9),
    CUSTOM_10               ("Custom10",                                             R.string.custom,                R.drawable.group_custom_black,           10),
    CUSTOM_11               ("Custom11",                                             R.string.custom,                R.drawable.group_custom_black,           11),
    CUSTOM_12               ("Custom12",                                             R.string.custom,                R.drawable.group_custom_black,           12),
    CUSTOM_13               ("Custom13",                                             R.string.custom,                R.drawable.group_custom_black,           13),
    CUSTOM_14               ("Custom14",                                             R.string.custom,                R.drawable.group_custom_black,           14),
    CUSTOM_15               ("Custom15",                                             R.string.custom,                R.drawable.group_custom_black,           15),
    CUSTOM_16               ("Custom16",                                             R.string.custom,                R.drawable.group_custom_black,           16),
    CUSTOM_17               ("Custom17",                                             R.string.custom,                R.drawable.group_custom_black,           17),
    CUSTOM_18               ("Custom18",                                             R.string.custom,                R.drawable.group_custom_black,           18),
    CUSTOM_19               ("Custom19",                                             R.string.custom,                R.drawable.group_custom_black,           19),
    CUSTOM_20               ("Custom20",                                             R.string.custom,                R.drawable.group_custom_black,           20);
    //@formatter:on

    val isCustom: Boolean get() = customIndex != -1

    /** The group as the web service and the groups table name it. */
    val id: String get() = label

    /**
     * Forwards the context and the black resource id to ThemeUtils and returns its drawable as is.
     */
    fun getThemedIcon(context: Context): Drawable {
        val drawable: Drawable = ThemeUtils.getThemedIcon(context, iconBlackResId)
        return drawable
    }

    /**
     * The companion is named, so callers can reach it either as MovieGroup.findByLabel or as
     * MovieGroup.Lookup.findByLabel.
     */
    companion object Lookup {
        fun findByLabel(label: String?): MovieGroup {
            if (TextUtils.isEmpty(label)) MovieGroup.Lookup
            // Does a linear scan over all 35 entries with an exact, case-sensitive comparison. For
            // example, "Seen" returns SEEN, while "seen" or null matches no label and falls
            // through to UNDEFINED.
            for (i in MovieGroup.values()) {
                if (i.label == label) {
                    return i
                }
            }
            return MovieGroup.UNDEFINED
        }

        /**
         * Builds a new list on each call, in declaration order, skipping the three placeholders.
         * The result is the 12 built-in labels from "Owned" to "PreRented", followed by "Custom1"
         * to "Custom20", for 32 in all.
         */
        fun getSelectableLabels(): ArrayList<String> {
            val list = ArrayList<String>()
            for (i in MovieGroup.values()) {
                // Identity checks are enough here because each enum constant exists as a single
                // instance.
                if (i !== MovieGroup.UNDEFINED && i !== MovieGroup.DUMMY_ALL && i !== MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL) {
                    list.add(i.label)
                }
            }
            return list
        }

    }
}
