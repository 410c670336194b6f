/*
 * Copies bytes from one stream to another until end of stream or an I/O error, then closes the
 * owning connection. One finished direction therefore tears down the whole pair.
 */
package hob.wsp_passthrough.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class stream_bridge implements Runnable
{
    private final InputStream dsc_input ;
    private final OutputStream dsc_output ;
    private final closeable dsc_connection ;

    public stream_bridge (InputStream dsp_input, OutputStream dsp_output, closeable dsp_connection)
    {
        super();
        dsc_input = dsp_input;
        dsc_output = dsp_output;
        dsc_connection = dsp_connection;
    }

    public void run()
    {
        // The null checks run on the executing thread, not in the constructor, so a bad argument
        // only shows up once run starts.
        if (dsc_input == null)
        {
            throw new RuntimeException("InputStream is null...");
        }
        if (dsc_output == null)
        {
            throw new RuntimeException("OutputStream is null...");
        }
        if (dsc_connection == null)
        {
            throw new RuntimeException("Closeable is null...");
        }

        // Each read moves at most 1500 bytes, and only the count actually read is written.
        byte [] byrl_buffer = new byte [1500] ;
        int inl_read ;
        try
        {
            while ((inl_read = dsc_input.read(byrl_buffer)) != -1)
            {
                if (inl_read == 0)
                {
                    continue ;
                }

                dsc_output.write(byrl_buffer, 0, inl_read);
            }
        }
        catch (IOException e)
        {
            // The stream might have been closed prematurely. We close this
            // connection, but don't throw any error since we can't do anything when this happens
        }

        // Runs both after a normal end of stream and after an I/O error.
        dsc_connection.close();
    }
}
