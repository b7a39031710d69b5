// Stand-in for code-scanner (com.budiyev.android.codescanner), not the library: written from the
// app's calls. SINGLE stops the preview after one decoded code, CONTINUOUS keeps decoding, PREVIEW
// decodes nothing.
package com.budiyev.android.codescanner;

public enum ScanMode { SINGLE, CONTINUOUS, PREVIEW }
