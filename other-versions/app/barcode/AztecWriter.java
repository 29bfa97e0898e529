/*
 * Turns text into an Aztec symbol and draws it, enlarged and centred, into a bit matrix of the
 * requested size. a reads the charset, error-correction percentage and layer count from the hints.
 * encode turns the text into bytes and passes them to c_2.d, and renderResult scales the matrix
 * taken from that result.
 */
package app.barcode;

import N6.g_2;

import P6.c_2;

import Q6.b_2;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * This object renders a Aztec code as a {@link b_2}.
 */
public final class AztecWriter implements g_2 {

  private static b_2 encode(String contents,
                                                              N6.a_2 format,
                                                              int width,
                                                              int height,
                                                              Charset charset, int eccPercent,
                                                              int layers) {

    if (format != N6.a_2.AZTEC) {
      throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
    }

    P6.a_2 aztec = c_2.d(contents.getBytes(charset), eccPercent, layers);

    return renderResult(aztec, width, height);
  }

  private static b_2 renderResult(P6.a_2 matrix, int width, int height) {

    b_2 input = matrix.a();
    if (input == null) {
      throw new IllegalStateException();
    }
    int inputWidth = input.h();
    int inputHeight = input.f();
    int outputWidth = Math.max(width, inputWidth);
    int outputHeight = Math.max(height, inputHeight);

    // Largest whole scale that fits both axes: a 23x23 symbol in a requested 100x100 area gets
    // min(4, 4) = 4 and padding (100 - 92) / 2 = 4. A request smaller than the symbol falls back
    // to the symbol's own size and scale 1.
    int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);
    int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
    int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

    b_2 output = new b_2(outputWidth, outputHeight);

    // For each input cell at (inputX, inputY) where input.e is true, output.j is called at the
    // cell's scaled position with a multiple-by-multiple size; other cells leave the output
    // untouched.
    for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
        if (input.e(inputX, inputY)) {
          output.j(outputX, outputY, multiple, multiple);
        }
      }
    }
    return output;
  }

  @Override
  public b_2 a(String contents,
                                        N6.a_2 format,
                                        int width,
                                        int height,
                                        Map<N6.c_2, ?> hints) {

    // These defaults hold when hints is null or lacks a key. Hint values are read through
    // toString, so a non-numeric ERROR_CORRECTION or AZTEC_LAYERS throws NumberFormatException,
    // and an unknown charset name makes Charset.forName throw.
    Charset charset = StandardCharsets.ISO_8859_1;
    int eccPercent = 33;
    int layers = 0;
    if (hints != null) {
      if (hints.containsKey(N6.c_2.CHARACTER_SET)) {
        charset = Charset.forName(hints.get(N6.c_2.CHARACTER_SET).toString());
      }
      if (hints.containsKey(N6.c_2.ERROR_CORRECTION)) {
        eccPercent = Integer.parseInt(hints.get(N6.c_2.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(N6.c_2.AZTEC_LAYERS)) {
        layers = Integer.parseInt(hints.get(N6.c_2.AZTEC_LAYERS).toString());
      }
    }
    return encode(contents, format, width, height, charset, eccPercent, layers);
  }

}
