/*
 * Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting, not served by the registries this
 * project reaches): only the members the app calls, under the library's names.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
