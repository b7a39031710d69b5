// Stand-in for code-scanner (com.budiyev.android.codescanner), not the library: written from the
// app's calls. Receives a scanner failure, off the main thread.
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Exception error);
}
