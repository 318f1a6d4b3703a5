/*
 * Drains an input stream on its own thread into an in-memory buffer; the integration test uses it
 * to capture a child process's stdout and stderr. startGobbler is the only way to create one and
 * starts the thread at once. getBytes returns a snapshot of the bytes read so far and can be
 * called while reading continues.
 */
package monterey.venue;

import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

public class StreamGobblerThread extends Thread {
    private static final Logger LOG = new LoggerFactory().getLogger(StreamGobblerThread.class);
    private final InputStream in;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    
    public static StreamGobblerThread startGobbler(InputStream in) {
        StreamGobblerThread result = new StreamGobblerThread(in);
        result.start();
        return result;
    }
    
    private StreamGobblerThread(InputStream in) {
        this.in = in;
    }
    
    public byte[] getBytes() {
        return out.toByteArray();
    }
    
    @Override
    public void run() {
        try {
            int c;
            // Reads one byte at a time until read returns -1 at end of stream. An IOException only
            // ends the loop after logging, and the bytes already captured are kept.
            while ((c = in.read()) >= 0) {
                out.write(c);
            }
        } catch (IOException e) {
            LOG.info("Error gobbling stram: " + e);
        } finally {
            try {
                out.flush();
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }
        }
    }
}
