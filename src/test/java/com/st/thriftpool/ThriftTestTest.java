/*
 * Tests ThriftTest.getLogTime and the ThriftConnection singleton against a log service on port
 * 9997. One test races 16 threads on first use to check that they all get the same instance. It
 * then serves a dropped call, a missing key and a stored key to check that a failed call returns 0
 * and does not use up the shared pool's one connection.
 */
package com.st.thriftpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;

import org.junit.Test;

import com.st.climb.log.service.ClimbLogServer;

public class ThriftTestTest {

	/**
	 * Runs ClimbLogServer in a daemon thread and probes port 9997 every 100 ms; after 101 failed
	 * probes the last error is thrown.
	 */
	private static void startLogServer() throws Exception {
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
	}

	@Test
	public void getLogTimeAnswersTheStoredTimeThroughOneSharedPool() throws Exception {
		System.setProperty("thrift.ip", "127.0.0.1");
		// Callers at once on first use all get the one instance.
		Set<ThriftConnection> instances = ConcurrentHashMap.newKeySet();
		Thread[] callers = new Thread[16];
		// The barrier releases all 16 callers together, so they race on the first getInstance
		// call.
		CyclicBarrier start = new CyclicBarrier(callers.length);
		for (int i = 0; i < callers.length; i++) {
			callers[i] = new Thread(() -> {
				try {
					start.await();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				instances.add(ThriftConnection.getInstance());
			});
			callers[i].start();
		}
		for (Thread caller : callers) {
			caller.join();
		}
		assertEquals(1, instances.size());

		ThriftTest test = new ThriftTest();
		// A server that drops the call: the connection it leaves must not reach the next caller.
		try (ServerSocket dropping = new ServerSocket(9997, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket call = dropping.accept()) {
					call.getInputStream().read();
				} catch (IOException e) {
				}
			}).start();
			// The dropped call makes getLogTime answer 0 rather than throw.
			assertEquals(0L, test.getLogTime("2254987574", "USER"));
		}
		startLogServer();
		// The server answers 0 for any uid.type key not in the times file.
		assertEquals(0L, test.getLogTime("404", "USER"));
		// The shared pool holds one connection: this call gets it only if the first gave it back.
		assertEquals(1796112000000L, test.getLogTime("2254987574", "USER"));
	}

	@Test
	public void getThriftPoolConnectionIsNullWhenNothingListens() throws Exception {
		// A freed port means the connect fails, and getThriftPoolConnection gives null instead of
		// throwing.
		ThriftConnection connection = new ThriftConnection("127.0.0.1", String.valueOf(ConnectionProviderTest.freePort()), 1, 2);
		assertNull(connection.getThriftPoolConnection());
	}
}
