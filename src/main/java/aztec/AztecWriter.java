/*
 * Encodes text as an Aztec barcode and scales it into a bit matrix of the requested size. encode
 * reads optional hints for character set, error-correction percentage and layer count, encodeBytes
 * turns the text into bytes and runs the encoder, and renderMatrix enlarges the symbol by a
 * whole-number factor and centers it.
 */
package aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import bitset.BitMatrix;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import encoder.AztecCode;
import encoder.AztecEncoder;

/**
 * Renders an Aztec code into a scaled, centered bit matrix.
 */
public final class AztecWriter implements Writer {

  private static BitMatrix encodeBytes(String contents,
                                       BarcodeFormat format,
                                       int width,
                                       int height,
                                       Charset charset,
                                       int eccPercent,
                                       int layers) {

    if (format != BarcodeFormat.AZTEC) {
      throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
    }
    
    byte[] bytes = contents.getBytes(charset);
    return renderMatrix(AztecEncoder.encode(bytes, eccPercent, layers), width, height);
  }

  private static BitMatrix renderMatrix(AztecCode code, int width, int height) {
    BitMatrix matrix = code.getMatrix();
    if (matrix == null) {
      throw new IllegalStateException();
    }
    
    int matrixWidth = matrix.getWidth();
    int matrixHeight = matrix.getHeight();
    // Output is never smaller than the symbol; a request below the symbol's size yields scale 1
    // with no padding.
    int outputWidth = Math.max(width, matrixWidth);
    int outputHeight = Math.max(height, matrixHeight);

    // Example: a 15×15 symbol in a 100×80 request gives scale min(6, 5) = 5, a 75×75 image, left
    // padding 12 and top padding 2.
    int scale = Math.min(outputWidth / matrixWidth, outputHeight / matrixHeight);
    
    int leftPadding = (outputWidth - (matrixWidth * scale)) / 2;
    int topPadding = (outputHeight - (matrixHeight * scale)) / 2;

    BitMatrix output = new BitMatrix(outputWidth, outputHeight);

    for (int inputY = 0, outputY = topPadding; inputY < matrixHeight; inputY++, outputY += scale) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < matrixWidth; inputX++, outputX += scale) {
        if (matrix.get(inputX, inputY)) {
          // Each dark module becomes a scale-by-scale block; pixels left over by the integer scale
          // stay unset.
          output.setRegion(outputX, outputY, scale, scale);
        }
      }
    }
    
    return output;
  }

  @Override
  public BitMatrix encode(String contents,
                          BarcodeFormat format,
                          int width,
                          int height,
                          Map<EncodeHintType, ?> hints) {

    // Defaults are ISO-8859-1, 33 percent error correction and layer value 0, each replaced when
    // its hint is present.
    Charset charset = StandardCharsets.ISO_8859_1;
    int eccPercent = 33;
    int layers = 0;

    if (hints != null) {
      if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
        // Hint values are read through toString, so either a string or a Charset or Integer object
        // works; an unparseable number throws NumberFormatException.
        charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
      }
      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
        eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
        layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
      }
    }
    
    return encodeBytes(contents, format, width, height, charset, eccPercent, layers);
  }

}
