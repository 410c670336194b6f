package hob.wsp_passthrough;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.CookieHandler;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Date;

/**
 * This class contains all required calls to send information to the webserver and activates them from another application.
 * 
 */
public class webserver_communicator implements remote_callable, Serializable, Runnable {

	/**
	 * The url we are using as webserver.
	 */
	private final String strc_host_url;
	
	/**
	 * The cookie we are using for the webserver connection.
	 */
	private final String strc_cookie;
	
	/**
	 * The port we are listening on. We will send this to the webserver.
	 */
	private int inc_local_port;
	
	/**
	 * Is the polling enabled or disabled?
	 */
	private boolean boc_polling_enabled = true;

	/**
	 * Constructor to create a new web server communicator object.
	 * @param strp_host_url The host url to use as webserver.
	 * @param strp_cookie The cookie to use for the webserver connection.
	 */
	public webserver_communicator(String strp_host_url, String strp_cookie) {
		strc_host_url = strp_host_url;
		strc_cookie = strp_cookie;
		
		//Disable default cookie handler, we don't need it.
		CookieHandler.setDefault(null);
	}
	
	/**
	 * Will set the local port we are listing on.
	 * @param inp_port The port we are listening on.
	 */
	public void m_set_port(int inp_port) {
		inc_local_port = inp_port;
	}
	
	/**
	 * This method will return false if the polling of the webserver connection is stopped.
	 * @return True if the polling is still active, false if not.
	 */
	public boolean m_is_polling() {
		return boc_polling_enabled;
	}
	
	/**
	 * This method is synchronized to ensure the polling state is not changed during the polling check process.
	 * This can be called from another thread.
	 */
	synchronized public void m_start_polling() {
		boc_polling_enabled = true;
	}

	/**
	 * This method is synchronized to ensure the polling state is not changed during the polling check process.
	 * This can be called from another thread.
	 */
	synchronized public void m_stop_polling() {
		boc_polling_enabled = false;
	}
	
	/**
	 * The main thread of the webserver communicator.
	 * This will check the webserver every few seconds if we shall close or not.
	 */
	@Override
	public void run() {
		//First send the port to the webserver.
		m_send_port();
		
		m_start_remote_calling();
		
		//Check every 20 seconds if we shall close the application or not.
		while (true) {
			
			try {
				Thread.sleep(20 * 1000);
			} catch (InterruptedException e) {
				//Stop the polling because it could have been interrupted.
				System.out.println("Webserver communicator interrupted, ending the polling...");
				return;
			}
			
			//If polling is enabled and if we have to close we will do so.
			if (m_is_polling() && m_shall_close()) main_class.m_exit(0);
		}
	}
	
	/**
	 * Will start the remote calling engine so we can accept other application calls.
	 */
	private void m_start_remote_calling() {
		m_start_rmi_server();
		
		//Register Remote Method.
		try {
			Naming.rebind("rmi://localhost/WSPPassthrough-" + new Date().getTime(), this);
			System.out.println("Remote calling is active.");
			
		} catch (Exception e) {
			//Something went wrong, just write out an error.
			System.out.println("Couldn't activate remote calling: " + e);
		}
	}

	/**
	 * Will start the RMI server if it is not already running, listening on the loopback address only.
	 */
	private void m_start_rmi_server() {
		try {
			LocateRegistry.createRegistry(Registry.REGISTRY_PORT, null, inp_port -> new ServerSocket(inp_port, 0, InetAddress.getLoopbackAddress()));
			System.out.println("Started java RMI server");
		} catch (Exception e) {
			System.out.println("Java RMI server already running...");
		}
	}
	
	/**
	 * Will call the webserver and update the active listen port.
	 */
	@Override
	public void m_send_port() {
		System.out.println("Sending Port...");
		
		String strl_received; //We will copy the webserver reply in here.
		
		//Connect to the webserver.
		try {
			URLConnection dsl_connection = m_connect("/protected/wsg/ica-port");
			
			//Send our post data
			OutputStream dsl_output = dsl_connection.getOutputStream();
			dsl_output.write(("port=" + inc_local_port).getBytes());
			dsl_output.flush();
			
			//Fetch the reply from the server and validate it.
			InputStream dsl_input = dsl_connection.getInputStream();
			ByteArrayOutputStream dsl_received = new ByteArrayOutputStream();
			
			//Read from the input until there isn't anything more to read.
			int inl_received;
			while ((inl_received = dsl_input.read()) != -1) {
				dsl_received.write(inl_received);
			}
			
			//Throw an exception when the reply does not match.
			strl_received = new String(dsl_received.toByteArray());
			if (!strl_received.equals("Port saved!")) throw new Exception("Received unexpected reply from the webserver!");
			
			//Close all open connections.
			dsl_output.close();
			dsl_input.close();
			
		//Catch all errors, write the stacktrace and exit.
		} catch (Exception e) {
			System.err.println("Unable to send port to the webserver:");
			e.printStackTrace();
			
			//Exit with error code, because this isn't right.
			main_class.m_exit(1);
		}
	}
	
	/**
	 * Will return us the active cookie to use for the webserver connection.
	 */
	@Override
	public String m_get_cookie() {
		return strc_cookie;
	}
	
	/**
	 * Will configure the given url request so we can crate a connection to the webserver.
	 * This will also set the cookie we are using for the webserver connection.
	 * @param strp_path The path to request.
	 * @return The requested URL connection.
	 */
	private URLConnection m_connect(String strp_path) throws MalformedURLException, IOException {
		URLConnection dsl_connection = new URL(strc_host_url + strp_path).openConnection();
		
		//Add cookie to the webserver connection.
		dsl_connection.setRequestProperty("Cookie", strc_cookie);
		
		//Enable the output.
		dsl_connection.setDoOutput(true);		
		
		return dsl_connection;
	}
	
	/**
	 * Will ask the webserver if we shall close or not.
	 * @return True if we shall close, false if not.
	 */
	private boolean m_shall_close() {
		//Create buffer where we will save the webserver replies to.
		ByteArrayOutputStream dsl_buffer = new ByteArrayOutputStream();
		
		//Connect to the URL and fetch the reply.
		try {
			URLConnection dsl_connection = m_connect("/protected/wsg/ica-stillalive");
			
			//Send post data.
			OutputStream dsl_output = dsl_connection.getOutputStream();
			dsl_output.write("Shall I close?".getBytes());
			dsl_output.flush();
			
			//Grab the server reply and save it in the byte buffer.
			InputStream dsl_input = dsl_connection.getInputStream();
			int inl_in;
			while ((inl_in = dsl_input.read()) != -1) {
				dsl_buffer.write(inl_in);
			}
	
		//Catch all errors, write the stacktrace and return true.
		} catch (Exception e) {
			System.err.println("Unable to connect to the webserver:");
			e.printStackTrace();
			return true;
		}
		
		//We will stay open only when the webserver returns open. Anything else will close this application.
		String strl_received = new String(dsl_buffer.toByteArray());
		if (strl_received.equals("open")) {
			System.out.println("Staying open because the citrix website is still open...");
			return false;
			
		} else {
			System.out.println("Received: " + strl_received);
		}
		
		System.out.println("Closing now...");
		return true;
	}	
}
