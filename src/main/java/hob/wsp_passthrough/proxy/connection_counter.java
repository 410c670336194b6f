/*
 * Keeps a static count of active proxied connections and ties it to the webserver communicator.
 * Polling stops when a connection opens and restarts when the count returns to zero. Each change
 * is pushed to the tray icon if one has been set. Setting the communicator resets the count to
 * zero, so it belongs before any connection starts.
 */
package hob.wsp_passthrough.proxy;

import hob.wsp_passthrough.tray_icon;
import hob.wsp_passthrough.webserver_communicator;

public class connection_counter
{
    private static webserver_communicator dsc_webserver_communicator = null ;
    private static int inc_connections = 0 ;
    private static tray_icon dsc_tray_icon ;

    public static void m_set_webserver_communicator (webserver_communicator dsp_webserver_communicator)
    {
        dsc_webserver_communicator = dsp_webserver_communicator ;
        inc_connections = 0 ;
    }

    public static int m_get_connection_count ()
    {
        return inc_connections;
    }

    public synchronized static void m_increment ()
    {
        ++inc_connections;

        // a new connection was created. Stop the webserver communicator if it was running
        if (dsc_webserver_communicator != null && dsc_webserver_communicator.m_is_polling())
        {
            dsc_webserver_communicator.m_stop_polling();
        }

        m_update_tray_icon();
    }

    public synchronized static void m_decrement ()
    {
        --inc_connections;
        // Only the step down to zero restarts polling; for example, going from 2 to 1 leaves
        // polling stopped.
        if (inc_connections == 0)
        {
            // all connections closed. enable the webserver communicator
            if (dsc_webserver_communicator != null && !dsc_webserver_communicator.m_is_polling())
            {
                dsc_webserver_communicator.m_start_polling();
            }
        }

        m_update_tray_icon();
    }

    private static void m_update_tray_icon ()
    {
        if (dsc_tray_icon != null)
        {
            dsc_tray_icon.m_set_connection_count(m_get_connection_count());
        }
    }

    public static void m_set_tray_icon (tray_icon dsp_tray_icon)
    {
        dsc_tray_icon = dsp_tray_icon ;
        // The icon must be non-null here, because it is shown right away.
        dsc_tray_icon.m_show_tray() ;
    }
}
