package hob.wsp_passthrough;

import java.rmi.Remote;

/**
 * This interface shall be implemented by the remote calls making sure we can accept calls correctly.
 * 
 */
public interface remote_callable extends Remote {
	
	/**
	 * This method shall send the port this client is listing on to the webserver.
	 */
	void m_send_port();
	
	/**
	 * This method will return us the active cookie to use for the webserver connection.
	 */
	String m_get_cookie();
}
