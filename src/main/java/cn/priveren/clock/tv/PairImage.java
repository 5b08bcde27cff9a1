/*
 * Makes QR codes that carry invite values obtained from the server, keeping only codes that decode
 * back to their own text. generate() asks for a fresh invite on each attempt and encodes it at the
 * requested size. It checks that encoding and a second one at 264, reading each in all four
 * rotations with readable(). After ten failed attempts it hides the invite and throws.
 */
package cn.priveren.clock.tv;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Collections;

final class PairImage {
  final String value;
  final BitMatrix dots;

  private PairImage(String value, BitMatrix dots) {
    this.value = value; this.dots = dots;
  }

  private static BitMatrix encode(String value, int size) throws WriterException {
    // Uses error correction level M, and the size sets both width and height.
    return new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size,
        Collections.singletonMap(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M));
  }

  static PairImage generate(RemoteServer server, String host, int size) throws WriterException {
    // Same as the four-argument form with follow set to false.
    return generate(server, host, size, false);
  }

  static PairImage generate(RemoteServer server, String host, int size, boolean follow) throws WriterException {
    // Retry with fresh invites until one encodes to a pattern that decodes reliably.
    for (int i = 0; i < 10; i++) {
      String value = server.newInvite(host, follow);
      BitMatrix dots = encode(value, size);
      // Both the requested-size matrix and a fixed 264 rendering must pass; only the first is
      // kept.
      if (readable(dots, value) && readable(encode(value, 264), value)) return new PairImage(value, dots);
    }
    // Runs only after all ten attempts fail, just before the exception.
    server.hideInvite();
    throw new WriterException("Unreliable pattern");
  }

  // The pattern must decode back to the expected text in all four rotations.
  static boolean readable(BitMatrix source, String expected) {
    // Takes the width as both dimensions, so it expects a square matrix.
    int size = source.getWidth();
    byte[] bytes = new byte[size * size];
    for (int rotation = 0; rotation < 4; rotation++) {
      for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
        // Each rotation writes the whole buffer, because every branch maps the pixels onto
        // distinct indices. In rotation 1, pixel (x, y) goes to row x, column size-1-y; with size
        // 3, (0,0) lands at index 2.
        int target = rotation == 0 ? y * size + x
            : rotation == 1 ? x * size + (size - 1 - y)
            : rotation == 2 ? (size - 1 - y) * size + (size - 1 - x)
            : (size - 1 - x) * size + y;
        // A dark module becomes luminance 0 (black) and a light module becomes 255.
        bytes[target] = (byte) (source.get(x, y) ? 0x00 : 0xFF);
      }
      try {
        PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(bytes, size, size, 0, 0, size, size, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(luminance));
        // Any wrong text or read failure ends the check at once with false.
        if (!expected.equals(new QRCodeReader().decode(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText())) return false;
      } catch (ReaderException error) { return false; }
    }
    return true;
  }
}
