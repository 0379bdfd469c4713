/*
 * Static helpers copy an input stream to an output stream through a byte buffer until end of
 * stream; neither stream is flushed or closed here.
 */
package biz.raldanix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides handy stream I/O functionality. Use it more or less like
 * <tt>java.util.Arrays</tt>.
 *
 */
public class Streams
{
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private Streams()
    {
    }

    public static void io(InputStream in, OutputStream out)
        throws IOException
    {
        io(in, out, DEFAULT_BUFFER_SIZE);
    }

    public static void io(InputStream in, OutputStream out, int bufferSize)
        throws IOException
    {
        byte buffer[] = new byte[bufferSize];
        int n;
        // Stops only when read returns -1; with a bufferSize of 0, read returns 0 each time and
        // the loop never ends.
        while((n = in.read(buffer)) >= 0) 
        	out.write(buffer, 0, n);
    }
}
