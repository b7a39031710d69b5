// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. A part of a chart that can be switched off and has a text colour and size.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public int getTextColor() { return textColor; }

    public void setTextColor(int color) { this.textColor = color; }

    /** In sp (6..24). */
    public float getTextSize() { return textSize; }

    /**
     * Stores the clamped size as given, whereas MPAndroidChart converts it from dp to pixels here,
     * so its getTextSize returns pixels.
     */
    public void setTextSize(float size) { this.textSize = Math.max(6f, Math.min(size, 24f)); }
}
