package biz.raldanix.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 *
 * Can be used for Char Files, Java Beans, etc,
 * <p>
 * An example of how to use with a JavaBeans:
 * </p>
 * <pre>
 * ...
 * public void doGet(HttpServletRequest req, HttpServletResponse res )
 *     throws ServletException, IOException
 * {
 *     res.setContentType("application/character-stream");
 *     MyClass obj = new MyClass();
 *     ByteArrayOutputStream out = new ByteArrayOutputStream();
 *     XMLEncoder encoder = new XMLEncoder(out);
 *     encoder.writeObject(obj);
 *     encoder.close();
 *     OutputEngine engine = new ReaderWriterEngine(new InputStreamReader(new ByteArrayInputStream(out.toByteArray())), res.getCharacterEncoding());
 *     engine.initialize(res.getOutputStream());
 *     engine.execute();
 *     engine.finish();
 * }
 * ...
 * </pre>
 *
 * @see biz.raldanix.util.io.OutputEngine
 */
public class ReaderWriterEngine
    implements OutputEngine
{
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    private Reader reader;
    private String encoding;
    private char buffer[];
    private Writer writer;

    public ReaderWriterEngine(Reader theReader, String encoding)
    {
        this(theReader, encoding, DEFAULT_BUFFER_SIZE);
    }

    public ReaderWriterEngine(Reader theReader, String encoding, int bufferSize)
    {
        reader = theReader;
        this.encoding = encoding;
        // bufferSize must be at least 1. Otherwise read returns 0, and end of input is never seen.
        buffer = new char[bufferSize];
    }

    public void initialize(OutputStream out)
        throws IOException
    {
        // An engine can be initialized only once.
        if(writer != null)
        {
            throw new IOException("Already initialized");
        } else
        {
            // The writer encodes with the given charset name. An unsupported name makes this
            // throw. Closing the writer also closes out.
            writer = new OutputStreamWriter(out, encoding);
            return;
        }
    }

    public void execute()
        throws IOException
    {
        if(writer == null)
        {
            throw new IOException("Not yet initialized");
        }
        int n = reader.read(buffer);
        // Closing the writer at end of input flushes characters it may still hold. Until then, out
        // can be missing output.
        if(n < 0)
        {
            writer.close();
        } else
        {
            writer.write(buffer, 0, n);
        }
    }

    public void finish()
        throws IOException
    {
        // Closes the reader, then the writer, which flushes characters it may still hold.
        try
        {
            reader.close();
        } finally
        {
            if(writer != null)
            {
                writer.close();
            }
        }
    }
}
