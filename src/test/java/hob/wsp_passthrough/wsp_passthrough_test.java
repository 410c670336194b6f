package hob.wsp_passthrough;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * End to end: the stand-in WSP server (stubs/wsp_server.java) and the built passthrough, started as the README does.
 * Each test has its own user and ticket, as a running instance keeps its registration in the RMI registry.
 * 
 */
public class wsp_passthrough_test {
	
	/**
	 * "certificate" zipped and base64 encoded, as the certificate parameters are given.
	 */
	private static final String STRS_CERT = "H4sIAAAAAAAAA0tOLSpJSSxJ5AIAWrtL0AkAAAA=";
	
	private final List<child_process> dsc_started = new ArrayList<>();
	private String strc_user;
	private String strc_ticket;
	private child_process dsc_server;
	private String strc_server_port;
	
	@Before
	public void m_start_server() throws Exception {
		strc_user = "DOMAIN\\user" + UUID.randomUUID().toString().substring(0, 8);
		strc_ticket = UUID.randomUUID().toString();
		dsc_server = m_started(new child_process(System.getProperty("java.home") + "/bin/java", "stubs/wsp_server.java", "0", strc_user, strc_ticket));
		strc_server_port = dsc_server.m_wait_for("WSP server stand-in listening on 127.0.0.1:(\\d+)", 1, 60).group(1);
	}
	
	@After
	public void m_stop_all() throws InterruptedException {
		for (child_process dsl_process : dsc_started) dsl_process.m_stop();
	}
	
	private child_process m_started(child_process dsp_process) {
		dsc_started.add(dsp_process);
		return dsp_process;
	}
	
	private child_process m_start_passthrough(String strp_ticket, String strp_protocol, String... strrp_java_options) throws Exception {
		return m_started(child_process.m_start_passthrough(strrp_java_options, "-cdb", STRS_CERT, "-cfg", STRS_CERT, "-pwd", STRS_CERT,
				"-n", "localhost", "-p", strc_server_port, "-u", strc_user, "-s", strp_ticket, "-r", strp_protocol));
	}
	
	/**
	 * Starts the passthrough for the session and waits until the stand-in received its port, which is returned.
	 */
	private int m_start_session(String strp_protocol, String... strrp_java_options) throws Exception {
		String strl_port = m_start_passthrough(strc_ticket, strp_protocol, strrp_java_options).m_wait_for("Listen on: 127\\.0\\.0\\.1:(\\d+)", 1, 30).group(1);
		dsc_server.m_wait_for("Port received: " + strl_port, 1, 30);
		return Integer.parseInt(strl_port);
	}
	
	/**
	 * Opens a SOCKS5 connection through the passthrough to the given loopback port and returns the CONNECT reply code.
	 */
	private int m_socks_connect(Socket dsp_socket, int inp_target_port) throws Exception {
		OutputStream dsl_output = dsp_socket.getOutputStream();
		DataInputStream dsl_input = new DataInputStream(dsp_socket.getInputStream());
		dsl_output.write(new byte[] {5, 1, 0});
		assertArrayEquals(new byte[] {5, 0}, dsl_input.readNBytes(2));
		dsl_output.write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (inp_target_port >> 8), (byte) inp_target_port});
		byte[] byrrl_reply = new byte[10];
		dsl_input.readFully(byrrl_reply);
		return byrrl_reply[1];
	}
	
	@Test
	public void start_sends_the_listening_port() throws Exception {
		m_start_session("SOCKS");
	}
	
	/**
	 * Relays a connection through the passthrough on the given port to an echo server, both ways.
	 */
	private void m_check_echo(int inp_port) throws Exception {
		try (ServerSocket dsl_echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket dsl_accepted = dsl_echo.accept()) {
					dsl_accepted.getInputStream().transferTo(dsl_accepted.getOutputStream());
				} catch (Exception e) {}
			}).start();
			
			try (Socket dsl_socket = new Socket(InetAddress.getLoopbackAddress(), inp_port)) {
				assertEquals(0, m_socks_connect(dsl_socket, dsl_echo.getLocalPort()));
				dsl_socket.getOutputStream().write("ping".getBytes());
				assertArrayEquals("ping".getBytes(), dsl_socket.getInputStream().readNBytes(4));
			}
		}
	}
	
	@Test
	public void proxying_reaches_an_echo_server_both_ways() throws Exception {
		m_check_echo(m_start_session("SOCKS"));
	}
	
	@Test
	public void proxying_works_without_a_system_tray() throws Exception {
		m_check_echo(m_start_session("SOCKS", "-Djava.awt.headless=true"));
	}
	
	@Test
	public void refused_wsp_connection_closes_the_local_connection() throws Exception {
		//The stand-in accepts only the SOCKS protocol in the handshake; the port is sent all the same.
		try (Socket dsl_socket = new Socket(InetAddress.getLoopbackAddress(), m_start_session("HTTP"))) {
			assertEquals(-1, dsl_socket.getInputStream().read());
		}
	}
	
	@Test
	public void second_start_hands_over_to_the_running_instance() throws Exception {
		int inl_port = m_start_session("SOCKS");
		child_process dsl_second = m_start_passthrough(strc_ticket, "SOCKS");
		assertEquals(0, dsl_second.m_wait_exit(30));
		dsl_second.m_wait_for("Already running for this cookie\\.", 1, 5);
		dsc_server.m_wait_for("Port received: " + inl_port, 2, 10);
		//The registry is reached on the loopback address alone.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", Registry.REGISTRY_PORT).close());
	}
	
	@Test
	public void logout_ends_the_program_at_its_next_poll() throws Exception {
		m_start_session("SOCKS");
		dsc_server.m_write_line("logout");
		assertEquals(0, dsc_started.get(1).m_wait_exit(45));
	}
	
	@Test
	public void wrong_ticket_is_refused_by_the_webserver() throws Exception {
		child_process dsl_program = m_start_passthrough(strc_ticket + "-wrong", "SOCKS");
		assertEquals(1, dsl_program.m_wait_exit(60));
		dsl_program.m_wait_for("Unable to send port to the webserver:", 1, 5);
	}
}
