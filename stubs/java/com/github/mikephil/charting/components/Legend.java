// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. The app only switches the legend off, so the stand-in draws none.
package com.github.mikephil.charting.components;

/**
 * Holds nothing beyond ComponentBase in this stub, unlike MPAndroidChart's legend, which lays out
 * and draws an entry for each data set.
 */
public class Legend extends ComponentBase {
}
