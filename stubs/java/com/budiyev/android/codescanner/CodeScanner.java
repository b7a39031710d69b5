// Stand-in for code-scanner (com.budiyev.android.codescanner), not the library: written from the
// app's calls. There is no camera here: while the preview runs, frames handed to decodeFrame are
// decoded with zxing on the scanner's decoder thread and a code found goes to decodeCallback; in
// SINGLE mode the preview then stops until startPreview is called again.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CodeScanner {
    public static final int CAMERA_BACK = -1;
    public static final int CAMERA_FRONT = -2;

    private final CodeScannerView scannerView;
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private int camera = CAMERA_BACK;
    private List<BarcodeFormat> formats = new ArrayList<>();
    private AutoFocusMode autoFocusMode = AutoFocusMode.SAFE;
    private ScanMode scanMode = ScanMode.SINGLE;
    private boolean autoFocusEnabled = true;
    private boolean flashEnabled = false;
    private volatile DecodeCallback decodeCallback;
    private volatile ErrorCallback errorCallback;
    private volatile boolean previewActive = false;

    public CodeScanner(Context context, CodeScannerView view) {
        this.scannerView = view;
        // Only QR codes are looked for until setFormats is called; the library's default is every
        // format it supports.
        formats.add(BarcodeFormat.QR_CODE);
    }

    public int getCamera() { return camera; }

    public void setCamera(int camera) { this.camera = camera; }

    public List<BarcodeFormat> getFormats() { return formats; }

    public void setFormats(List<BarcodeFormat> formats) { this.formats = new ArrayList<>(formats); }

    public AutoFocusMode getAutoFocusMode() { return autoFocusMode; }

    public void setAutoFocusMode(AutoFocusMode mode) { this.autoFocusMode = mode; }

    public ScanMode getScanMode() { return scanMode; }

    public void setScanMode(ScanMode mode) { this.scanMode = mode; }

    public boolean isAutoFocusEnabled() { return autoFocusEnabled; }

    public void setAutoFocusEnabled(boolean enabled) { this.autoFocusEnabled = enabled; }

    public boolean isFlashEnabled() { return flashEnabled; }

    public void setFlashEnabled(boolean enabled) { this.flashEnabled = enabled; }

    public DecodeCallback getDecodeCallback() { return decodeCallback; }

    public void setDecodeCallback(DecodeCallback callback) { this.decodeCallback = callback; }

    public ErrorCallback getErrorCallback() { return errorCallback; }

    public void setErrorCallback(ErrorCallback callback) { this.errorCallback = callback; }

    public void startPreview() {
        previewActive = true;
        scannerView.invalidate();
    }

    public void stopPreview() {
        previewActive = false;
    }

    public boolean isPreviewActive() { return previewActive; }

    /** Stops the preview; the scanner can be started again. */
    public void releaseResources() {
        // The library releases the camera here; this one only clears the flag, and its decoder
        // thread keeps running.
        previewActive = false;
    }

    /**
     * Takes a camera frame (the stand-in's way in for pictures): decodes it on the decoder thread
     * if the preview runs. The future gives the code found, or null.
     */
    public Future<Result> decodeFrame(final Bitmap frame) {
        final int width = frame.getWidth();
        final int height = frame.getHeight();
        final int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        return decoder.submit(() -> decode(width, height, pixels));
    }

    private Result decode(int width, int height, int[] pixels) {
        if (!previewActive || scanMode == ScanMode.PREVIEW) return null;
        try {
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<>(formats));
            MultiFormatReader reader = new MultiFormatReader();
            reader.setHints(hints);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            if (scanMode == ScanMode.SINGLE) previewActive = false;
            DecodeCallback callback = decodeCallback;
            if (callback != null) callback.onDecoded(result);
            return result;
        } catch (ReaderException notFound) {
            // No code in this frame: keep scanning.
            return null;
        } catch (RuntimeException e) {
            ErrorCallback callback = errorCallback;
            if (callback != null) callback.onError(e);
            return null;
        }
    }
}
