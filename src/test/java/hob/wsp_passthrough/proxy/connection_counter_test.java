/*
 * Checks that opening a first connection turns the communicator's polling off and that polling
 * comes back only when the count returns to zero.
 */
package hob.wsp_passthrough.proxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hob.wsp_passthrough.webserver_communicator;

import org.junit.Test;

public class connection_counter_test {
	
	@Test
	public void polling_stops_while_any_connection_is_open() {
		webserver_communicator dsl_communicator = new webserver_communicator("https://localhost", "cookie");
		// The counter is set through a static call, so this communicator is shared state for
		// anything else in the same JVM.
		connection_counter.m_set_webserver_communicator(dsl_communicator);
		
		connection_counter.m_increment();
		assertFalse(dsl_communicator.m_is_polling());
		connection_counter.m_increment();
		connection_counter.m_decrement();
		assertFalse(dsl_communicator.m_is_polling());
		connection_counter.m_decrement();
		assertTrue(dsl_communicator.m_is_polling());
	}
}
