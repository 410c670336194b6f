/*
 * Stand-in for the WSP server, which can't be had here. A plain single-file program for trying and testing the passthrough:
 *   java stubs/wsp_server.java <port> <DOMAIN\USER> <ticket>
 * started in the checkout's root, as it reads its key store from stubs/wsp_server.p12 (a self-signed certificate for localhost).
 * It listens with TLS on the loopback address and serves one session on that one port:
 * - POST /protected/wsg/ica-port with body port=N and the session's cookie: prints the port and answers "Port saved!".
 * - POST /protected/wsg/ica-stillalive with the session's cookie: answers "open" until a line "logout" is read on standard input.
 * - Any other first line is the handshake line of the wsp_connector replacement: "SOCKS <user> <ticket>" of the session gets OK,
 *   and then SOCKS5 (no authentication, CONNECT to an IPv4 address or a host name) is served and relayed both ways.
 */

import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class wsp_server {
	
	/**
	 * The password of the key store, and of the trust store made from the same file.
	 */
	private static final char[] chrrs_keystore_password = "wsp_server".toCharArray();
	
	private static String strs_handshake;
	private static String strs_cookie;
	private static volatile boolean bos_session_open = true;
	
	public static void main(String[] strrp_args) throws Exception {
		String[] strrl_split_username = strrp_args[1].split("\\\\");
		strs_handshake = "SOCKS " + strrp_args[1] + " " + strrp_args[2];
		strs_cookie = "HOBWSP_SID=" + Base64.getEncoder().encodeToString((strrp_args[2] + strrl_split_username[1] + "/" + strrl_split_username[0]).getBytes());
		
		//Open the TLS listening socket with our key store.
		KeyManagerFactory dsl_key_managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		dsl_key_managers.init(KeyStore.getInstance(new File("stubs/wsp_server.p12"), chrrs_keystore_password), chrrs_keystore_password);
		SSLContext dsl_context = SSLContext.getInstance("TLS");
		dsl_context.init(dsl_key_managers.getKeyManagers(), null, null);
		ServerSocket dsl_server = dsl_context.getServerSocketFactory().createServerSocket(Integer.parseInt(strrp_args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("WSP server stand-in listening on 127.0.0.1:" + dsl_server.getLocalPort());
		
		//A line "logout" on standard input ends the session.
		Thread dsl_input_reader = new Thread(() -> {
			try {
				BufferedReader dsl_reader = new BufferedReader(new InputStreamReader(System.in));
				String strl_line;
				while ((strl_line = dsl_reader.readLine()) != null) {
					if (strl_line.trim().equals("logout")) {
						bos_session_open = false;
						System.out.println("Session ended.");
					}
				}
			} catch (IOException e) {}
		});
		dsl_input_reader.setDaemon(true);
		dsl_input_reader.start();
		
		while (true) {
			Socket dsl_connection = dsl_server.accept();
			new Thread(() -> m_serve(dsl_connection)).start();
		}
	}
	
	private static void m_serve(Socket dsp_connection) {
		try {
			InputStream dsl_input = dsp_connection.getInputStream();
			OutputStream dsl_output = dsp_connection.getOutputStream();
			String strl_first_line = m_read_line(dsl_input);
			
			if (strl_first_line.startsWith("POST ")) {
				m_serve_http(strl_first_line.split(" ")[1], dsl_input, dsl_output);
			} else if (strl_first_line.equals(strs_handshake)) {
				dsl_output.write("OK\n".getBytes());
				dsl_output.flush();
				m_serve_socks(dsp_connection);
				return;
			} else {
				dsl_output.write("REFUSED\n".getBytes());
			}
			dsl_output.flush();
		} catch (IOException e) {
			System.out.println("Connection failed: " + e);
		}
		m_close(dsp_connection);
	}
	
	private static void m_serve_http(String strp_path, InputStream dsp_input, OutputStream dsp_output) throws IOException {
		//Read the headers up to the empty line, then the body.
		String strl_cookie = null;
		int inl_length = 0;
		String strl_header;
		while (!(strl_header = m_read_line(dsp_input)).isEmpty()) {
			String[] strrl_header = strl_header.split(":", 2);
			if (strrl_header[0].trim().equalsIgnoreCase("Cookie")) strl_cookie = strrl_header[1].trim();
			if (strrl_header[0].trim().equalsIgnoreCase("Content-Length")) inl_length = Integer.parseInt(strrl_header[1].trim());
		}
		byte[] byrrl_body = new byte[inl_length];
		new DataInputStream(dsp_input).readFully(byrrl_body);
		String strl_body = new String(byrrl_body);
		
		String strl_status = "200 OK";
		String strl_reply;
		if (!strs_cookie.equals(strl_cookie)) {
			strl_status = "403 Forbidden";
			strl_reply = "Not logged in";
		} else if (strp_path.equals("/protected/wsg/ica-port") && strl_body.startsWith("port=")) {
			System.out.println("Port received: " + strl_body.substring(5));
			strl_reply = "Port saved!";
		} else if (strp_path.equals("/protected/wsg/ica-stillalive")) {
			strl_reply = bos_session_open ? "open" : "closed";
		} else {
			strl_status = "404 Not Found";
			strl_reply = "Not found";
		}
		dsp_output.write(("HTTP/1.1 " + strl_status + "\r\nContent-Type: text/plain\r\nContent-Length: " + strl_reply.length()
				+ "\r\nConnection: close\r\n\r\n" + strl_reply).getBytes());
	}
	
	private static void m_serve_socks(Socket dsp_connection) throws IOException {
		DataInputStream dsl_input = new DataInputStream(dsp_connection.getInputStream());
		OutputStream dsl_output = dsp_connection.getOutputStream();
		
		//Greeting: version 5 and the offered methods. We take "no authentication".
		if (dsl_input.read() != 5) {
			m_close(dsp_connection);
			return;
		}
		dsl_input.readFully(new byte[dsl_input.read()]);
		dsl_output.write(new byte[] {5, 0});
		
		//Request: version, command, reserved, address type, address, port.
		byte[] byrrl_request = new byte[4];
		dsl_input.readFully(byrrl_request);
		String strl_host = null;
		if (byrrl_request[3] == 1) {
			byte[] byrrl_address = new byte[4];
			dsl_input.readFully(byrrl_address);
			strl_host = InetAddress.getByAddress(byrrl_address).getHostAddress();
		} else if (byrrl_request[3] == 3) {
			byte[] byrrl_name = new byte[dsl_input.read()];
			dsl_input.readFully(byrrl_name);
			strl_host = new String(byrrl_name);
		}
		int inl_port = dsl_input.readUnsignedShort();
		
		//Reply codes: 0 succeeded, 5 connection refused, 7 command not supported, 8 address type not supported.
		Socket dsl_target = null;
		byte byl_reply = 0;
		if (byrrl_request[1] != 1) {
			byl_reply = 7;
		} else if (strl_host == null) {
			byl_reply = 8;
		} else {
			try {
				dsl_target = new Socket(strl_host, inl_port);
			} catch (IOException e) {
				byl_reply = 5;
			}
		}
		dsl_output.write(new byte[] {5, byl_reply, 0, 1, 0, 0, 0, 0, 0, 0});
		dsl_output.flush();
		if (dsl_target == null) {
			m_close(dsp_connection);
			return;
		}
		
		//Relay both ways; when one direction ends both sockets are closed.
		Socket dsl_connected = dsl_target;
		new Thread(() -> m_relay(dsl_connected, dsp_connection)).start();
		m_relay(dsp_connection, dsl_connected);
	}
	
	private static void m_relay(Socket dsp_from, Socket dsp_to) {
		try {
			dsp_from.getInputStream().transferTo(dsp_to.getOutputStream());
		} catch (IOException e) {}
		m_close(dsp_from);
		m_close(dsp_to);
	}
	
	/**
	 * Reads one line byte by byte, so nothing after it is taken from the stream.
	 */
	private static String m_read_line(InputStream dsp_input) throws IOException {
		ByteArrayOutputStream dsl_line = new ByteArrayOutputStream();
		int inl_read;
		while ((inl_read = dsp_input.read()) != -1 && inl_read != '\n') {
			dsl_line.write(inl_read);
		}
		return dsl_line.toString().trim();
	}
	
	private static void m_close(Socket dsp_socket) {
		try {
			dsp_socket.close();
		} catch (IOException e) {}
	}
}
