/*
 * Checks that, once Robolectric starts the app, the application context is published and Config
 * holds the hosts, ports and routers read from the bundled ini, with the network router current.
 */
package com.zalvania.xgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zalvania.xgate.util.Config;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartUpTest extends XGateTestCase {

	@Test
	public void startUpLoadsHostsPortsAndRoutersFromTheIni() {
		assertSame(RuntimeEnvironment.getApplication(), XGateApplication.CONTEXT);
		assertEquals("127.0.0.1", Config.CONFIG_HOSTS.get(0).getServer_ip());
		assertEquals("[5000]", Config.CONFIG_PORTS.toString());
		assertEquals(5, Config.ROUTERS_IN_ORDER.size());
		assertEquals("Network Connection", Config.getCurrentRouter().getName());
		assertEquals("network", Config.getCurrentRouter().getIpproto());
	}
}
