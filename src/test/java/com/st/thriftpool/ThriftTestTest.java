package com.st.thriftpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import com.st.climb.log.service.ClimbLogServer;

public class ThriftTestTest {

	@BeforeClass
	public static void startLogServer() throws Exception {
		Thread server = new Thread(() -> {
			try {
				ClimbLogServer.main(new String[] { "stubs/times.properties" });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		server.setDaemon(true);
		server.start();
		for (int tries = 0; ; tries++) {
			try (Socket probe = new Socket("127.0.0.1", 9997)) {
				break;
			} catch (Exception e) {
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		System.setProperty("thrift.ip", "127.0.0.1");
	}

	@Test
	public void getLogTimeAnswersTheStoredTimeAndGivesTheConnectionBack() {
		ThriftTest test = new ThriftTest();
		assertEquals(0L, test.getLogTime("404", "USER"));
		// The shared pool holds one connection: this call gets it only if the first gave it back.
		assertEquals(1796112000000L, test.getLogTime("2254987574", "USER"));
	}

	@Test
	public void getThriftPoolConnectionIsNullWhenNothingListens() throws Exception {
		ThriftConnection connection = new ThriftConnection("127.0.0.1", String.valueOf(ConnectionProviderTest.freePort()), 1, 2);
		assertNull(connection.getThriftPoolConnection());
	}
}
