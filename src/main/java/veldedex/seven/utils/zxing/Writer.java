/*
 * The contract every barcode writer here implements: it turns contents into a BitMatrix of the
 * given format and size, guided by the hints map.
 */
package veldedex.seven.utils.zxing;

import common.BitMatrix;

import java.util.Map;

public interface Writer {

  BitMatrix encode(String contents,
                   BarcodeFormat format,
                   int width,
                   int height,
                   Map<EncodeHintType,?> hints) throws WriterException;

}
