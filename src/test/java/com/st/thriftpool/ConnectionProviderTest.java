/*
 * Tests ConnectionProvider against a loopback listener that never accepts, so connects succeed
 * through the listen backlog but reads get no reply. The tests check that a pool is built once,
 * that it waits and fails when full, and how it drops, destroys and reuses connections. A port
 * from freePort is closed again before use, so connects to it are refused.
 */
package com.st.thriftpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionProviderTest {

	/**
	 * Shared by every test; with a backlog of 50 and no accept, queued connects still count as
	 * open.
	 */
	private static ServerSocket _server;

	@BeforeClass
	public static void listen() throws Exception {
		_server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	}

	@AfterClass
	public static void close() throws Exception {
		_server.close();
	}

	static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port; try-with-resources releases it before the number is
		// returned.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static ConnectionProvider pool(int port, int maxIdle) {
		ConnectionProvider provider = new ConnectionProvider();
		// The tests below rely on this pool allowing one connection at a time and waiting about
		// 200 ms before failing.
		provider.initConnectionPool("127.0.0.1", port, 1000, 1, maxIdle, 200, true, false, false);
		return provider;
	}

	@Test(timeout = 5000)
	public void builtFromItsSettersOnlyTheFirstInitBuildsThePool() throws Exception {
		ConnectionProvider provider = new ConnectionProvider();
		provider.set_ip("127.0.0.1");
		provider.set_port(_server.getLocalPort());
		provider.set_maxActive(1);
		provider.set_maxIdle(1);
		provider.set_maxWait(200);
		provider.set_timeOut(200);
		provider.initConnectionPool();
		// The port changes between the two inits; the connection still reaching _server shows the
		// second init kept the first pool.
		provider.set_port(freePort());
		provider.initConnectionPool();
		TTransport connection = provider.getConnection();
		assertTrue(connection.isOpen());
		// Nothing answers, so a read gives up after the timeout.
		assertThrows(TTransportException.class, () -> connection.read(new byte[1], 0, 1));
	}

	@Test
	public void atMaxActiveGetConnectionWaitsMaxWaitThenFailsUntilOneIsReturned() {
		ConnectionProvider provider = pool(_server.getLocalPort(), 1);
		TTransport first = provider.getConnection();
		long start = System.currentTimeMillis();
		// The only connection is out, so this borrow blocks for the wait time and then fails with
		// this exact message.
		RuntimeException e = assertThrows(RuntimeException.class, provider::getConnection);
		assertEquals("error getConnection()", e.getMessage());
		assertTrue(System.currentTimeMillis() - start >= 200);
		provider.returnCon(first);
		// Returning the connection frees the slot, and the same object comes back instead of a new
		// one.
		assertSame(first, provider.getConnection());
	}

	@Test
	public void theFactoryDropsClosedConnectionsAndClosesTheOnesItDestroys() {
		ConnectionProvider provider = pool(_server.getLocalPort(), 1);
		TTransport closed = provider.getConnection();
		closed.close();
		// The returned transport is already closed, so the next borrow must get a different, open
		// connection.
		provider.returnCon(closed);
		TTransport next = provider.getConnection();
		assertNotSame(closed, next);
		assertTrue(next.isOpen());

		// With maxIdle 0, nothing returned can stay idle, so the pool destroys it and must close
		// it.
		ConnectionProvider keepsNoIdle = pool(_server.getLocalPort(), 0);
		TTransport destroyed = keepsNoIdle.getConnection();
		keepsNoIdle.returnCon(destroyed);
		assertFalse(destroyed.isOpen());
	}

	@Test
	public void getConnectionFailsWhenNothingListens() throws Exception {
		// Nothing listens on a freed port, so opening the connection fails and surfaces as a
		// RuntimeException.
		assertThrows(RuntimeException.class, pool(freePort(), 1)::getConnection);
	}
}
