/*
 * Picks a barcode writer by the requested format and forwards the whole encode call to it. The
 * dispatch is stateless, so one instance can serve any number of calls. A convenience method
 * passes a null hints map through the same path.
 */
package veldedex.seven.utils.zxing;

import oned.CodaBarWriter;
import oned.Code128Writer;
import oned.Code39Writer;
import oned.EAN13Writer;
import oned.EAN8Writer;
import oned.ITFWriter;
import oned.UPCAWriter;
import oned.UPCEWriter;
import aztec.AztecWriter;
import datamatrix.DataMatrixWriter;
import pdf417.PDF417Writer;
import qrcode.QRCodeWriter;
import common.BitMatrix;

import java.util.Map;

public final class MultiFormatWriter implements Writer {

  @Override
  public BitMatrix encode(String contents,
                          BarcodeFormat format,
                          int width,
                          int height,
                          Map<EncodeHintType,?> hints) throws WriterException {
    Writer writer;
    // Twelve formats map to a fresh writer created for each call. Any other enum value throws
    // IllegalArgumentException, and a null format throws NullPointerException when the switch
    // runs.
    switch (format) {
      case EAN_8:
        writer = new EAN8Writer();
        break;
      case UPC_E:
        writer = new UPCEWriter();
        break;
      case EAN_13:
        writer = new EAN13Writer();
        break;
      case UPC_A:
        writer = new UPCAWriter();
        break;
      case QR_CODE:
        writer = new QRCodeWriter();
        break;
      case CODE_39:
        writer = new Code39Writer();
        break;
      case CODE_128:
        writer = new Code128Writer();
        break;
      case ITF:
        writer = new ITFWriter();
        break;
      case PDF_417:
        writer = new PDF417Writer();
        break;
      case CODABAR:
        writer = new CodaBarWriter();
        break;
      case DATA_MATRIX:
        writer = new DataMatrixWriter();
        break;
      case AZTEC:
        writer = new AztecWriter();
        break;
      default:
        throw new IllegalArgumentException("No encoder available for format " + format);
    }
    // Contents, format, size and hints all reach the chosen writer unchanged, so size and hint
    // rules are whatever that writer enforces.
    return writer.encode(contents, format, width, height, hints);
  }


  public BitMatrix encodeWithoutHints(String contents,
      BarcodeFormat format,
      int width,
      int height) throws WriterException {
    // Passes null as the hints map, so what happens without hints depends on how the chosen writer
    // treats null.
    return encode(contents, format, width, height, null);
  }

}
