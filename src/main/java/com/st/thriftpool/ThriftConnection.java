/*
 * Wraps a ConnectionProvider built in the constructor and offers synchronized borrow and return
 * methods that log failures instead of throwing. getInstance lazily creates one shared instance
 * from the thrift.ip system property, a fixed port and fixed pool sizes.
 */
package com.st.thriftpool;

import java.beans.PropertyVetoException;

import org.apache.log4j.Logger;
import org.apache.thrift.transport.TTransport;

public class ThriftConnection {
	private static final Logger logger = Logger.getLogger(ThriftConnection.class);
	private static ThriftConnection _instance = null;
	// 服务器的IP地址
	private String serverIp = "";
	// 服务器的使用的端口
	private String serverPort = "";
	
	// 允许最大的连接数量
	private int maxConn = 0;
	// 允许最小的连接数量
	private int minConn = 0;
	private ThriftConnectPool thriftPool;

	public static synchronized ThriftConnection getInstance() {
		if (null == _instance) {
			try {
				// Lazily builds a single shared instance; synchronized, so concurrent first calls
				// share one pool.
				_instance = new ThriftConnection(System.getProperty("thrift.ip", "172.16.0.198"), "9997", 1, 2);
			} catch (Exception e) {
				// _instance stays null here, so this call returns null and the next call tries
				// again.
				logger.error("Register thrift Error !");
			}
		}
		return _instance;
	}

	/**
	 * 构造函数
	 * 
	 * @throws PropertyVetoException
	 */
	public ThriftConnection(String serverIp, String serverPort, Integer maxConn, Integer minConn) throws PropertyVetoException {
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.maxConn = maxConn;
		this.minConn = minConn;
		bulidConnPool();
	}

	/**
	 * 创建thrift连接池
	 * 
	 * @throws PropertyVetoException
	 */
	public void bulidConnPool() throws PropertyVetoException {
		thriftPool = new ConnectionProvider();
		// Integer.valueOf throws NumberFormatException for a non-numeric port. maxConn becomes the
		// pool's maxActive and minConn its maxIdle. A maxWait of 1 ms means an exhausted pool
		// fails almost at once. Only borrow-time validation is on.
		thriftPool.initConnectionPool(serverIp, Integer.valueOf(serverPort), 1000000, maxConn, minConn, 1, true, false, false);
		logger.info(" Register thrfit: Host:" + serverIp + " Port:" + serverPort + " MaxConnNum:" + maxConn + " MinConnNum:" + minConn);
	}

	/**
	 * 获取thrift连接，失败时返回null
	 */
	public synchronized TTransport getThriftPoolConnection() {
		try {
			return thriftPool.getConnection();
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
		// Reached on any borrow failure, so callers must check for null.
		return null;
	}

	/**
	 * 返还连接
	 * 
	 * @param transport
	 */
	public synchronized void returnThriftPoolConnection(TTransport transport) {
		try {
			thriftPool.returnCon(transport);
		} catch (Exception e) {
			// A failed return is only logged; the caller never learns of it.
			logger.info(e.getMessage());
		}
	}

}
