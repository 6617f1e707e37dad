/*
 * Contract for a Thrift transport pool: initialise it first, then borrow with getConnection and
 * hand back with returnCon.
 */
package com.st.thriftpool;

import org.apache.thrift.transport.TTransport;

public interface ThriftConnectPool {
	public TTransport getConnection();
	public void returnCon(TTransport transport);
	public void initConnectionPool(String ip,int port,int timeOut,int maxActive,int maxIdle,int maxWait,boolean checkOnBorrow,boolean checkOnReturn,boolean checkWhileIdle);
	public void initConnectionPool();
}
