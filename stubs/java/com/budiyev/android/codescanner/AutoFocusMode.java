// Stand-in for code-scanner (com.budiyev.android.codescanner), not the library: written from the
// app's calls. How the camera would focus (kept as a setting; there is no camera here).
package com.budiyev.android.codescanner;

public enum AutoFocusMode { SAFE, CONTINUOUS }
