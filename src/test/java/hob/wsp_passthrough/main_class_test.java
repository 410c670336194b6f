/*
 * Runs the built program once per test with one set of command-line arguments, then checks its
 * exit code and the lines it printed. Each test waits for the exit first and only then searches
 * the collected output, giving the reader thread up to 5 seconds for lines still arriving.
 */
package hob.wsp_passthrough;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The command line of the built program. Each error exit waits 20 seconds (main_class.m_exit), so the error cases are few.
 * 
 */
public class main_class_test {
	
	@Test
	public void help_prints_the_usage() throws Exception {
		child_process dsl_program = child_process.m_start_passthrough("--help");
		assertEquals(0, dsl_program.m_wait_exit(20));
		// m_wait_for matches whole lines, so the pattern must cover the entire usage line; the
		// pipe is escaped to be taken literally.
		dsl_program.m_wait_for("-s \\| --sessionticket .*", 1, 5);
	}
	
	@Test
	public void version_is_filled_in_by_the_build() throws Exception {
		child_process dsl_program = child_process.m_start_passthrough("--version");
		assertEquals(0, dsl_program.m_wait_exit(20));
		dsl_program.m_wait_for("Version: \\d[\\w.-]*", 1, 5);
		dsl_program.m_wait_for("On: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", 1, 5);
	}
	
	@Test
	public void unknown_parameter_shows_usage_and_fails() throws Exception {
		child_process dsl_program = child_process.m_start_passthrough("--bogus");
		// The 40-second limit leaves room for the 20-second delay of an error exit.
		assertEquals(1, dsl_program.m_wait_exit(40));
		dsl_program.m_wait_for("Usage:", 1, 5);
		dsl_program.m_wait_for("Error: Unknown parameter '--bogus' found", 1, 5);
	}
	
	@Test
	public void missing_parameters_are_named() throws Exception {
		// Only the three certificate parameters are given, so each of the three required ones left
		// out must be reported.
		child_process dsl_program = child_process.m_start_passthrough("-cdb", "a", "-cfg", "a", "-pwd", "a");
		assertEquals(1, dsl_program.m_wait_exit(40));
		dsl_program.m_wait_for("Parameter is missing: wsp-hostname", 1, 5);
		dsl_program.m_wait_for("Parameter is missing: username", 1, 5);
		dsl_program.m_wait_for("Parameter is missing: sessionticket", 1, 5);
	}
	
	@Test
	public void certificate_that_is_not_gzip_base64_is_refused() throws Exception {
		//Valid base64, but not gzip.
		child_process dsl_program = child_process.m_start_passthrough("-cdb", "bm90IGd6aXA=", "-cfg", "bm90IGd6aXA=", "-pwd", "bm90IGd6aXA=",
				"-n", "localhost", "-u", "DOMAIN\\user", "-s", "ticket");
		assertEquals(1, dsl_program.m_wait_exit(40));
		dsl_program.m_wait_for("Unable to decode the certificate content:", 1, 5);
	}
}
