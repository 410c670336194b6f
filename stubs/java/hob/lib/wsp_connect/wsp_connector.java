package hob.lib.wsp_connect;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Replacement for the client side of the WSP server connection, from an outside library that can't be had here.
 * It opens a TLS socket with the JVM's default SSL socket factory, so the javax.net.ssl.trustStore settings decide
 * which server is trusted, and sends one handshake line: protocol, username and password, separated by spaces.
 * The server answers one line, OK when it accepts; the socket then carries the protocol.
 * The certificate arrays are in the outside library's own format, which this replacement does not read.
 * 
 */
public class wsp_connector {
	
	/**
	 * Opens a new connection to the WSP server.
	 * @param strp_host The hostname of the WSP server.
	 * @param inp_port The port of the WSP server.
	 * @param strp_protocol The protocol to use, usually SOCKS.
	 * @param strp_username The username to use for the connection.
	 * @param strp_password The password to use for the connection.
	 * @param byrrp_cert_cdb The client certificate database (not read here).
	 * @param byrrp_cert_cfg The client certificate config (not read here).
	 * @param byrrp_cert_pwd The client certificate password (not read here).
	 * @return The connected socket, which the caller must close.
	 * @throws Exception Is thrown if the connection fails or the server does not answer OK.
	 */
	public Socket m_connect(String strp_host, int inp_port, String strp_protocol, String strp_username, String strp_password,
			byte[] byrrp_cert_cdb, byte[] byrrp_cert_cfg, byte[] byrrp_cert_pwd) throws Exception {
		Socket dsl_socket = SSLSocketFactory.getDefault().createSocket(strp_host, inp_port);
		try {
			//Send the handshake line.
			OutputStream dsl_output = dsl_socket.getOutputStream();
			dsl_output.write((strp_protocol + " " + strp_username + " " + strp_password + "\n").getBytes());
			dsl_output.flush();
			
			//Read the answer line byte by byte, so nothing of the following protocol is read.
			InputStream dsl_input = dsl_socket.getInputStream();
			ByteArrayOutputStream dsl_answer = new ByteArrayOutputStream();
			int inl_read;
			while ((inl_read = dsl_input.read()) != -1 && inl_read != '\n') {
				dsl_answer.write(inl_read);
			}
			
			String strl_answer = dsl_answer.toString().trim();
			if (!strl_answer.equals("OK")) throw new Exception("The WSP server refused the connection: " + strl_answer);
			return dsl_socket;
			
		} catch (Exception e) {
			dsl_socket.close();
			throw e;
		}
	}
}
