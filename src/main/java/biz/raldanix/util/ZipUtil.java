package biz.raldanix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * compression/de-compression utility.
 * 
 */
public class ZipUtil {

  protected static Log logger = LogFactory.getFactory().getInstance(ZipUtil.class);

  /**
   * compresses a byte array.
   *   
   * @param data
   * @return
   */
  public static byte[] compress(byte[] data) {
    // Create the compressor with highest level of compression
    Deflater compressor = new Deflater();
    compressor.setLevel(Deflater.BEST_COMPRESSION);

    // Give the compressor the data to compress
    compressor.setInput(data);
    compressor.finish();

    // Create an expandable byte array to hold the compressed data.
    // You cannot use an array that's the same size as the original because
    // there is no guarantee that the compressed data will be smaller than
    // the uncompressed data.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);

    // Compress the data
    byte[] buf = new byte[1024];
    while (!compressor.finished()) {
      int count = compressor.deflate(buf);
      bos.write(buf, 0, count);
    }
    compressor.end();
    try {
      bos.close();
    }
    catch (IOException e) {
      logger.error(e);
      return data;
    }

    // Get the compressed data
    return bos.toByteArray();
  }

  /**
   * de-compress a byte array.
   * 
   * @param b
   * @return
   */
  public static byte[] decompress(byte[] b) {
    // Create the decompressor and give it the data to decompress
    Inflater inflater = new Inflater();
    inflater.setInput(b);

    // Create an expandable byte array to hold the decompressed data
    ByteArrayOutputStream bos = new ByteArrayOutputStream(b.length);

    // Decompress the data
    byte[] buf = new byte[1024];
    while (!inflater.finished()) {
      try {
        int count = inflater.inflate(buf);
        bos.write(buf, 0, count);
        // truncated or empty input can never finish
        if (count == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
          logger.error("incomplete compressed data");
          inflater.end();
          return b;
        }
      }
      catch (DataFormatException e) {
        logger.error(e);
        inflater.end();
        return b;
      }
    }
    inflater.end();
    try {
      bos.close();
    }
    catch (IOException e) {
      logger.error(e);
      return b;
    }

    // Get the decompressed data
    return bos.toByteArray();
  }

}
