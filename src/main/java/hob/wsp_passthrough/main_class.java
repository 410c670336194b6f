package hob.wsp_passthrough;

import hob.lib.cipher.base64;
import hob.wsp_passthrough.proxy.wsp_auto_connector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.zip.GZIPInputStream;

/**
 * The passthrough starter main class. All configuration is being handled here.
 * 
 */
public class main_class {
	
	/**
	 * String containing our certificate database, in zipped and base64 encoded format.
	 */
	private static String strc_cert_cdb;
	
	/**
	 * String containing our certificate config, in zipped and base64 encoded format.
	 */
	private static String strc_cert_cfg;
	
	/**
	 * String containing our certificate password, in zipped and base64 encoded format.
	 */
	private static String strc_cert_pwd;
	
	/**
	 * The hostname of the WebSecureProxy server.
	 */
	private static String strc_wsp_hostname;
	
	/**
	 * The port of the WebSecureProxy server.
	 */
	private static int inc_wsp_port = 443;
	
	/**
	 * The protocol to use, usually this will be SOCKS.
	 */
	private static String strc_protocol = "SOCKS";
	
	/**
	 * The username to use for the connection.
	 */
	private static String strc_username;
	
	/**
	 * The session ticket to use for the connection.
	 */
	private static String strc_sessionticket;
	
	/**
	 * True when the configuration is valid, false if not.
	 */
	private static boolean boc_configuration_valid = true;
	
	/**
	 * The main method which starts all the required processes.
	 * @param strrp_args The parameters to use on the startup.
	 */
	public static void main(String[] strrp_args) {
		
		System.out.println("Handling parameters...");
		//Handle arguments
		m_handle_parameters(strrp_args);
		
		//Now Check configuration (This will shut down the application if invalid)
		System.out.println("Checking configuration...");
		m_check_configuration();
		
		//Create arrays for the certificate.
		byte[] byrrl_cert_cdb = null;
		byte[] byrrl_cert_cfg = null;
		byte[] byrrl_cert_pwd = null;
		
		try {
			//Decode the certificate string contents.
			System.out.println("Decoding the certificates...");
			byrrl_cert_cdb = base64.decode(strc_cert_cdb, 4);
			byrrl_cert_cfg = base64.decode(strc_cert_cfg, 4);
			byrrl_cert_pwd = base64.decode(strc_cert_pwd, 4);
			
			//Unzip the decoded data again.
			System.out.println("Unzipping the certificates...");
			byrrl_cert_cdb = m_unzip(byrrl_cert_cdb);
			byrrl_cert_cfg = m_unzip(byrrl_cert_cfg);
			byrrl_cert_pwd = m_unzip(byrrl_cert_pwd);
		
		//Diplay an error when the certificate content could not be decoded.
		} catch (Exception e) {
			System.err.println("Unable to decode the certificate content:");
			e.printStackTrace();
			m_exit(1);
		}
		
		//Prepare the autoconnector.
		System.out.println("Initializing the autoconnector...");
		wsp_auto_connector dsl_wsp = new wsp_auto_connector(strc_wsp_hostname, inc_wsp_port, strc_protocol, strc_username, strc_sessionticket, byrrl_cert_cdb, byrrl_cert_cfg, byrrl_cert_pwd);
		
		System.out.println("Initializing and starting the wsp_passthrough...");
		new wsp_passthrough(dsl_wsp, new webserver_communicator(m_get_host_url(), m_get_cookie())).m_start();
	}
	
	/**
	 * This method will inflate the given data and return it.
	 * @param byrrp_data The data to inflate.
	 * @return The inflated data.
	 * @throws Exception Is thrown if something goes wrong.
	 */
	private static byte[] m_unzip(byte[] byrrp_data) throws Exception {
		//Throw an exception if the given data is not valid.
		if (byrrp_data == null || byrrp_data.length == 0) throw new Exception("No data given...");
		
		//Open up the streams we need to read.
		GZIPInputStream dsl_in = new GZIPInputStream(new ByteArrayInputStream(byrrp_data));
		ByteArrayOutputStream dsl_out = new ByteArrayOutputStream();
		
		//Read everything into the byte output stream.
		System.out.println("Inflating the data...");
		try {
			byte[] byrrl_buffer = new byte[1024];
			int inl_read_count;
			while ((inl_read_count = dsl_in.read(byrrl_buffer)) != -1) {
				dsl_out.write(byrrl_buffer, 0, inl_read_count);
			}
		} catch (EOFException e) {} //If there is no more! 
		
		//Close everything and return the unzipped data.
		System.out.println("Finished inflating...");
		dsl_in.close();
		dsl_out.close();
		return dsl_out.toByteArray();
	}
	
	/**
	 * Will check if all required parameters are set, if not it will shut down the application.
	 */
	private static void m_check_configuration() {
		m_check_parameter(strc_cert_cdb, "cert-cdb");
		m_check_parameter(strc_cert_cfg, "cert-cfg");
		m_check_parameter(strc_cert_pwd, "cert-pwd");
		m_check_parameter(strc_wsp_hostname, "wsp-hostname");
		
		if (inc_wsp_port < 1 || inc_wsp_port > 65535) m_check_parameter(null, "wsp-port");
			
		m_check_parameter(strc_protocol, "protocol");
		m_check_parameter(strc_username, "username");
		m_check_parameter(strc_sessionticket, "sessionticket");
		
		//Shut down if the configuration isn't valid.
		if (!boc_configuration_valid) {
			System.err.println("Please check your parameters...");
			m_exit(1);
		}
	}
	
	/**
	 * Will shutdown the application and delay it a few seconds if it wasn't shutdown normally.
	 * @param inp_exit_code The exit code to use.
	 */
	public static void m_exit(int inp_exit_code) {
		//If it is not closed normally it will wait 20 seconds before shutting down.
		if (inp_exit_code != 0) {
			try {Thread.sleep(20 * 1000);} catch (InterruptedException e) {}
		}
		
		System.exit(inp_exit_code);
	}
	
	/**
	 * Will check if the given parameter is set, if not it will mark the configuration as invalid.
	 * @param strp_param The parameter value.
	 * @param strp_param_name The parameter name displayed on error.
	 */
	private static void m_check_parameter(String strp_param, String strp_param_name) {
		if (strp_param == null || strp_param.isEmpty()) {
			System.err.println("Parameter is missing: " + strp_param_name);
			boc_configuration_valid = false;
		}
	}
	
	/**
	 * Will parse all startup parameters given to this main class and set their values.
	 * @param strrp_args The parameters to parse.
	 */
	private static void m_handle_parameters(String[] strrp_args) {
		if (strrp_args.length == 0) m_show_help(null);
		
		//Check all given parameters and save the content.
		for (int iml = 0; iml < strrp_args.length; iml++) {
			
			//Grab Parameter.
			String strl_p = strrp_args[iml];
			
			//Display help and exit with 0.
			if (strl_p.equals("-h") || strl_p.equals("--help")) {
				m_show_help(null);
			} else if (strl_p.equals("--version")) {
				m_show_version();
			
			//Saving the required parameters.
			} else if (strl_p.equals("-cdb") || strl_p.equals("--cert-cdb")) {
				strc_cert_cdb = strrp_args[++iml];
			} else if (strl_p.equals("-cfg") || strl_p.equals("--cert-cfg")) {
				strc_cert_cfg = strrp_args[++iml];
			} else if (strl_p.equals("-pwd") || strl_p.equals("--cert-pwd")) {
				strc_cert_pwd = strrp_args[++iml];
			} else if (strl_p.equals("-p") || strl_p.equals("--wsp-port")) {
				inc_wsp_port = Integer.parseInt(strrp_args[++iml]);
			} else if (strl_p.equals("-n") || strl_p.equals("--wsp-hostname")) {
				strc_wsp_hostname = strrp_args[++iml];
			} else if (strl_p.equals("-u") || strl_p.equals("--username")) {
				strc_username = strrp_args[++iml];
			} else if (strl_p.equals("-s") || strl_p.equals("--sessionticket")) {
				strc_sessionticket = strrp_args[++iml];
			} else if (strl_p.equals("-r") || strl_p.equals("--protocol")) {
				strc_protocol = strrp_args[++iml];
				
			//Exit with error code 1 and meesage on unknown parameter.
			} else {
				m_show_help("Unknown parameter '" + strl_p + "' found");
			}
		}
	}
	
	/**
	 * Will display the help information for this application and exit the application.
	 * Exits with code 1 if a message is given, with code 0 otherwise.
	 * @param strp_message The error message to print after the actual help. If this is null no message will be printed.
	 */
	private static void m_show_help(String strp_message) {
		System.out.println("WSP-Passthrough:\n" +
						   "A proxy application to create several connections between\n" +
						   "a client and the WebSecureProxy server.\n" +
						   "\n" +
						   "Usage:\n" +
						   "-h | --help            Shows this help message.\n" +
						   "--version              Shows the version information.\n" +
						   "-cdb | --cert-cdb      The client certificate database\n" +
						   "                       (zipped + base64 file content).\n" +
						   "-cfg | --cert-cfg      The client certificate config\n" +
						   "                       (zipped + base64 file content).\n" +
						   "-pwd | --cert-pwd      The client certificate password\n" +
						   "                       (zipped + base64 file content).\n" +
						   "-n | --wsp-hostname    The hostname of the WebSecureProxy server.\n" +
						   "-p | --wsp-port        The port of the WebSecureProxy server.\n" +
						   "-u | --username        The username we will use for the connection.\n" +
						   "-s | --sessionticket   The sessionticket we will use for the connection.\n" +
						   "-r | --protocol        The Protocol to use, usually this will be SOCKS.");
		
		//Print the message if it is not null.
		if (strp_message != null) {
			System.err.println("Error: " + strp_message);
			m_exit(1);
		}
		
		//Exit normally.
		m_exit(0);
	}
	
	/**
	 * Will display the version information.
	 */
	private static void m_show_version() {
		//Display the version values before exiting.
		System.out.println("Version: SHOULD BE FILLED BY ANT!");
		System.out.println("On: SHOULD BE FILLED BY ANT!");
		
		//Exit with no error.
		m_exit(0);
	}

	/**
	 * This method is being called to get us the target host as complete URL.
	 * @return The url to connect to.
	 */
	private static String m_get_host_url() {
		return "https://" + strc_wsp_hostname + ":" + inc_wsp_port;
	}
	
	/**
	 * Will get us the encoded cookie to use for the webserver connection.
	 * @return The encoded cookie.
	 */
	private static String m_get_cookie() {
		//Create cookie, split the domain and username into single parts.
		String[] strrl_split_username = strc_username.split("\\\\");
		if (strrl_split_username.length != 2) {
			System.err.println("Couldn't generate cookie...");
			m_exit(1);
		}
		
		//Create the cookie string we shall use.
		String strl_cookie = strc_sessionticket + strrl_split_username[1] + "/" + strrl_split_username[0];
		
		return "HOBWSP_SID=" + base64.encodeBytes(strl_cookie.getBytes());
	}
}
