/*
 * Enumerates aspect ratios, each with a display label; UNDEFINED carries an empty label.
 */
package app.movies

enum class AspectRatio(val label: String) {

    UNDEFINED(""),  // non defined yet

    _2_40_1("2.40:1"),
    _2_35_1("2.35:1"),
    _2_20_1("2.20:1"),


    _1_85_1("1.85:1"),

    _1_78_1("1.78:1"),

    _1_66_1("1.66:1"),

    _1_33_1("1.33:1");

    companion object
}
