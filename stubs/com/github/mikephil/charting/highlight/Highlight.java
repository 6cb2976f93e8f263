/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting, not served by the registries this
 * project reaches): only the members the app calls, under the library's names. A selected value of a chart; the app only clears the selection (highlightValues(null)).
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
