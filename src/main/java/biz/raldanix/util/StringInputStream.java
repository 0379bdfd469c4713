package biz.raldanix.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the characters of a text as bytes, one byte per character (ISO-8859-1), as printers
 * expect their command streams.
 */
public class StringInputStream extends InputStream {

  private static final Charset CHARSET = Charset.forName("ISO-8859-1");

  private final ByteArrayInputStream in;

  public StringInputStream(CharSequence text) {
    this.in = new ByteArrayInputStream(text.toString().getBytes(CHARSET));
  }

  public int read() {
    return in.read();
  }

  public int read(byte[] b, int off, int len) {
    return in.read(b, off, len);
  }

  public int available() {
    return in.available();
  }
}
