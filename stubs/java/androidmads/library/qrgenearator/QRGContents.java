// Stand-in for QRGenerator (androidmads.library.qrgenearator), not the library: written from the
// app's calls. The kinds of content a QR code is made of; the app makes plain text ones.
package androidmads.library.qrgenearator;

public class QRGContents {
    public static final class Type {
        public static final String TEXT = "TEXT_TYPE";

        private Type() {
        }
    }
}
