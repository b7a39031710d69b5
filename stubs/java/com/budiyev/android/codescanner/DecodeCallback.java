// Stand-in for code-scanner (com.budiyev.android.codescanner), not the library: written from the
// app's calls. Receives a decoded code, on the scanner's decoder thread.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
