/*
 * Relays one accepted local socket to a newly opened WSP socket in both directions. run connects
 * first, then builds two stream bridges that both use this object as their closeable. One
 * direction runs on a new thread and the other on the calling thread. When either bridge ends it
 * calls close, which shuts both sockets, so the other bridge's blocked read fails and it ends too.
 */
package hob.wsp_passthrough.proxy;

import java.io.IOException;
import java.net.Socket;

public class proxy_connection implements closeable, Runnable
{
    private final wsp_auto_connector dsc_wsp ;

    private final Socket dsc_local_connection ;
    private Socket dsc_wsp_connection ;

    public proxy_connection (Socket dsp_local_connection, wsp_auto_connector dsp_wsp)
    {
        super();
        dsc_local_connection = dsp_local_connection;
        dsc_wsp = dsp_wsp ;
    }

    @Override
    public void run()
    {
        if (!m_connect_wsp())
        {
            return;
        }

        stream_bridge dsl_wsp_local = null ;
        stream_bridge dsl_local_wsp = null ;

        try
        {
            dsl_wsp_local = new stream_bridge(dsc_wsp_connection.getInputStream(), dsc_local_connection.getOutputStream(), this) ;
            dsl_local_wsp = new stream_bridge(dsc_local_connection.getInputStream(), dsc_wsp_connection.getOutputStream(), this) ;
        }
        catch (IOException e)
        {
            System.err.println("Couldn't get stream:");
            e.printStackTrace();
            close();
            return;
        }

        // The count is raised only after both streams exist, so a failed setup never changes it.
        connection_counter.m_increment();
        new Thread(dsl_wsp_local).start();
        dsl_local_wsp.run();
        // Reached once the local-to-WSP direction has ended; the other thread may still be
        // finishing its own close.
        connection_counter.m_decrement();
    }

    @Override
    public void close()
    {
        // close both sockets
        m_close_socket(dsc_local_connection);
        m_close_socket(dsc_wsp_connection);
    }

    private boolean m_connect_wsp()
    {
        try
        {
            dsc_wsp_connection = dsc_wsp.m_connect();
        }
        catch (Exception e)
        {
            System.err.println("Couldn't connect to wsp:");
            e.printStackTrace();
            close();
            return false;
        }
        return true;
    }

    private void m_close_socket(Socket dsp_socket)
    {
        // A null socket is the WSP socket that was never opened because the connect failed.
        if (dsp_socket == null || dsp_socket.isClosed())
        {
            return;
        }

        try
        {
            synchronized (dsp_socket)
            {
                dsp_socket.close();
            }
        }
        catch (IOException e)
        {
            // We don't care about errors while closing
        }
    }
}
