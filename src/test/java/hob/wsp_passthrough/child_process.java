package hob.wsp_passthrough;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A program started by a test as a child process, with its output (standard and error) kept line by line.
 * 
 */
public class child_process {
	
	private final Process dsc_process;
	private final List<String> dsc_lines = new ArrayList<>();
	
	public child_process(String... strrp_command) throws IOException {
		dsc_process = new ProcessBuilder(strrp_command).redirectErrorStream(true).start();
		Thread dsl_reader = new Thread(() -> {
			try (BufferedReader dsl_input = new BufferedReader(new InputStreamReader(dsc_process.getInputStream()))) {
				String strl_line;
				while ((strl_line = dsl_input.readLine()) != null) {
					synchronized (dsc_lines) {
						dsc_lines.add(strl_line);
					}
				}
			} catch (IOException e) {}
		});
		dsl_reader.setDaemon(true);
		dsl_reader.start();
	}
	
	public static child_process m_start_passthrough(String... strrp_args) throws IOException {
		return m_start_passthrough(new String[0], strrp_args);
	}
	
	/**
	 * Starts the built passthrough the way a user does, trusting the stand-in WSP server's certificate, with the given java options.
	 */
	public static child_process m_start_passthrough(String[] strrp_java_options, String... strrp_args) throws IOException {
		List<String> dsl_command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djavax.net.ssl.trustStore=stubs/wsp_server.p12", "-Djavax.net.ssl.trustStorePassword=wsp_server"));
		dsl_command.addAll(Arrays.asList(strrp_java_options));
		dsl_command.addAll(Arrays.asList("-cp", "target/classes", "hob.wsp_passthrough.main_class"));
		dsl_command.addAll(Arrays.asList(strrp_args));
		return new child_process(dsl_command.toArray(new String[0]));
	}
	
	/**
	 * Waits until the output holds inp_count lines matching the expression, and returns the last of them.
	 */
	public Matcher m_wait_for(String strp_regex, int inp_count, int inp_seconds) throws InterruptedException {
		Pattern dsl_pattern = Pattern.compile(strp_regex);
		long ill_end = System.currentTimeMillis() + inp_seconds * 1000L;
		do {
			int inl_found = 0;
			synchronized (dsc_lines) {
				for (String strl_line : dsc_lines) {
					Matcher dsl_matcher = dsl_pattern.matcher(strl_line);
					if (dsl_matcher.matches() && ++inl_found == inp_count) return dsl_matcher;
				}
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < ill_end);
		fail("No " + inp_count + " lines matching '" + strp_regex + "' in:\n" + m_output());
		return null;
	}
	
	/**
	 * Waits for the program's end and returns its exit code.
	 */
	public int m_wait_exit(int inp_seconds) throws InterruptedException {
		if (!dsc_process.waitFor(inp_seconds, TimeUnit.SECONDS)) fail("Still running after " + inp_seconds + " s:\n" + m_output());
		return dsc_process.exitValue();
	}
	
	public String m_output() {
		synchronized (dsc_lines) {
			return String.join("\n", dsc_lines);
		}
	}
	
	public void m_write_line(String strp_line) throws IOException {
		OutputStream dsl_output = dsc_process.getOutputStream();
		dsl_output.write((strp_line + "\n").getBytes());
		dsl_output.flush();
	}
	
	public void m_stop() throws InterruptedException {
		dsc_process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
	}
}
