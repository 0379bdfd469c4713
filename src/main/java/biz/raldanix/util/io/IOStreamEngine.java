package biz.raldanix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@code IOStreamEngine} is an implementation of OutputEngine that writes from
 * any underlying InputStream to the OutputStream provided to the initialization
 * method, with automatic closing of the streams once the copy operation is
 * complete.
 *
 */
public class IOStreamEngine
	implements OutputEngine
{
    /**
     * Wraps the caller's stream. The stream it returns is the one execute writes to and closes.
     */
    public static interface OutputStreamFactory
    {
        public abstract OutputStream getOutputStream(OutputStream out)
            throws IOException;
    }

    private static final int DEFAULT_BUFFER_SIZE = 8192;
    private InputStream in;
    private OutputStreamFactory factory;
    private byte buffer[];
    private OutputStream out;

    public IOStreamEngine(InputStream in, OutputStreamFactory factory)
    {
        this(in, factory, DEFAULT_BUFFER_SIZE);
    }

    public IOStreamEngine(InputStream in, OutputStreamFactory factory, int bufferSize)
    {
        this.in = in;
        this.factory = factory;
        // bufferSize must be at least 1. With a zero-length buffer read returns 0, and end of
        // input is never reached.
        buffer = new byte[bufferSize];
    }

    public void initialize(OutputStream out)
        throws IOException
    {
        // An engine can be initialized only once.
        if(this.out != null)
        {
            throw new IOException("Already initialized");
        } else
        {
            this.out = factory.getOutputStream(out);
            return;
        }
    }

    public void execute()
        throws IOException
    {
        if(out == null)
        {
            throw new IOException("Not yet initialized");
        }
        int n = in.read(buffer);
        // Only the end of input closes the output. Calls to execute must continue until that
        // happens.
        if(n < 0)
        {
            out.close();
        } else
        {
            out.write(buffer, 0, n);
        }
    }

    public void finish()
        throws IOException
    {
        // Closes only the input stream. The output is closed solely by execute reaching end of
        // input.
        in.close();
    }
}
