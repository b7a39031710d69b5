// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. A text drawn in the chart's lower right corner when enabled and not empty.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    /**
     * Starts empty in this stub and turns null into an empty string, whereas MPAndroidChart starts
     * with a placeholder text and stores null as given.
     */
    private String text = "";

    public String getText() { return text; }

    public void setText(String text) { this.text = text == null ? "" : text; }
}
