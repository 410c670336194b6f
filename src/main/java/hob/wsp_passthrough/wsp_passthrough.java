package hob.wsp_passthrough;

import hob.wsp_passthrough.proxy.connection_counter;
import hob.wsp_passthrough.proxy.proxy_connection;
import hob.wsp_passthrough.proxy.wsp_auto_connector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Naming;

/**
 * This is the main class of the passthrough. This will open the local listening socket and pass all connections to wsp.
 * 
 */
public class wsp_passthrough {
	
	/**
	 * The auto connector we are using for the proxy connections.
	 */
	private final wsp_auto_connector dsc_wsp;
	
	/**
	 * The communicator we will use for the webserver.
	 */
	private final webserver_communicator dsc_communicator;
	
	/**
	 * Creates a new WSP-Passthrough object from the given auto connector.
	 * @param dsp_wsp The auto connector we have to use.
	 * @param dsp_communicator The communicator we have to use for the webserver.
	 */
	public wsp_passthrough(wsp_auto_connector dsp_wsp, webserver_communicator dsp_communicator) {
		dsc_wsp = dsp_wsp;
		dsc_communicator = dsp_communicator;
	}

	/**
	 * Starts the passthrough proxy. 
	 */
	public void m_start() {
		
		//Check if this program is already running for this cookie. If so we will let the running passthrough send its port again and exit.
		m_check_if_already_running();
		
		//Open the local socket.
		ServerSocket dsl_local_socket = m_open_local_socket();
		
		//Create the tray icon and pass it to the connection counter.
		tray_icon dsl_tray = new tray_icon();
		connection_counter.m_set_tray_icon(dsl_tray);
		
		//Send the local port to the webserver.
		System.out.println("Opening the local port...");
		m_connect_webserver(dsl_local_socket.getLocalPort());
		
		//After that start the listening loop.
		System.out.println("Start the listening...");
		m_listen_for_connections(dsl_local_socket);
	}

	private void m_check_if_already_running() {
		String[] strrl_instances = m_get_running_instances();

		//It will connect with each server instance and validate if the cookies match.
		for (String strl_instance : strrl_instances) {
			try {
				System.out.println("Found running instance: " + strl_instance);
				remote_callable dsl_communicator = (remote_callable) Naming.lookup(strl_instance);

				//Check if the cookies match.
				if (dsc_communicator.m_get_cookie().equals(dsl_communicator.m_get_cookie())) {
					System.out.println("Already running for this cookie.");
					dsl_communicator.m_send_port(); //Let the running instance send its port to the webserver again.
					
					//Exit normally, we don't have to run again.
					main_class.m_exit(0);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return The names of all instances running.
	 */
	private String[] m_get_running_instances() {
		try {
			return Naming.list("//localhost");
		} catch (Exception e) {
			System.out.println("No servers connected...");
			return new String[0];
		}
	}
	
	private ServerSocket m_open_local_socket() {
		ServerSocket dsl_listen_socket = null;
		//Open the listening socket.
		try {
			//Resolve the local adress.
			InetAddress dsl_local_ip = InetAddress.getByName(null);
			
			//Open the listening port;
			dsl_listen_socket = new ServerSocket(0, 0, dsl_local_ip);
			
			//Print the open port.
			System.out.println("Listen on: " + dsl_local_ip.getHostAddress() + ":" + dsl_listen_socket.getLocalPort());
		
		//Catch all errors, print the stacktrace and exit with code 1.
		} catch (IOException e) {
			System.err.println("Couldn't open a local socket:");
			e.printStackTrace();
			main_class.m_exit(1);
		}
		
		return dsl_listen_socket;
	}

	/**
	 * Method will wait for proxy connection and call the proxy handler which handles all the traffic.
	 * @param dsp_listen_socket The local socket to use.
	 */
	private void m_listen_for_connections(ServerSocket dsp_listen_socket) {
		
		//Make sure we are not null.
		if (dsp_listen_socket == null) {
			System.err.println("Socket is null...");
			return;
		}
		
		//Stay open until we kill the process.
		while (true) {
			//Wait for new connections.
			try {
				while (true) {
					//Wait for the next connection and pass it to the proxy connection handler.
					Socket dsl_connection = dsp_listen_socket.accept();
					new Thread(new proxy_connection(dsl_connection, dsc_wsp)).start();
				}
				
			//Catch all errors, print the stacktrace and continue.
			} catch (IOException e) {
				System.err.println("Couldn't open connection:");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Will connect us with the webserver, send our port we are listing on.
	 * @param inp_port The port we are listening on.
	 */
	private void m_connect_webserver(int inp_port) {
		//Pass the port to the webserver.
		dsc_communicator.m_set_port(inp_port);
		
		//Start the web communicator.
		try {
			new Thread(dsc_communicator).start();
			connection_counter.m_set_webserver_communicator(dsc_communicator);
		} catch (Exception e) {
			System.err.println("Couldn't communicate with the webserver:");
			e.printStackTrace();
			main_class.m_exit(1);
		}
	}
}
