package biz.raldanix.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputEngine describes the engine which write to an OutputStream upon a
 * request by an external agent.
 * <p>
 * The agent would use it as follows:
 *
 * <pre>
 * OutputEngine engine = ...; // get the engine somehow - maybe from a factory
 * engine.initialize(myOutputStream);
 * while(enoughIsNotEnough) {
 *     engine.execute();
 * }
 * engine.finish();
 * </pre>
 * @see biz.raldanix.util.io.IOStreamEngine
 * @see biz.raldanix.util.io.ReaderWriterEngine
 */
public interface OutputEngine
{
    /**
     * Initialize an OutputEngine with an OutputStream. The closing of the
     * OutputStream may or may not take place, depending on the implementation.
     *
     * @exception java.io.IOException if anything goes wrong preparing the
     * OutputEngine to write to the specified OutputStream.
     */
	public void initialize(OutputStream outputstream)
	    throws IOException;

    /**
     * Tell the engine to write something once. The size of that something
     * depends on the configuration. Internal configuration of the
     * OutputEngine may or may not cause the existing OutputStream to close.
     *
     * @exception java.io.IOException if anything goes wrong writing to the
     * OutputEngine.
     */
	public void execute()
	    throws IOException;

    /**
     * Tell the engine we're finished writing to it. This causes the OutputEngine
     * to perform its cleanup operations.
     *
     * @exception java.io.IOException if anything goes wrong finishing the
     * writing to the OutputEngine.
     */
	public void finish()
	    throws IOException;
}
