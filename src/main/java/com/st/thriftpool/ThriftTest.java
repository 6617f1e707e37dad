/*
 * Makes one timed getTime call on the ClimbLogSrv service over a pooled transport, logging how
 * long the borrow and the call each took.
 */
package com.st.thriftpool;

import com.st.climb.log.service.ClimbLogSrv;

import org.apache.log4j.Logger;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

public class ThriftTest {
	public static final Logger log = Logger.getLogger(ThriftTest.class);
	public static void main(String[] args) throws Exception{
		new ThriftTest().getLogTime("2254987574","USER");
	}
	
	public long getLogTime(String uid, String redisType){
		long startTime = System.currentTimeMillis();
		// Null when the borrow failed, because getThriftPoolConnection catches the error and
		// returns null.
		TTransport transport = ThriftConnection.getInstance().getThriftPoolConnection();
		log.debug("redis getTime getConnection uid:"+uid+",type="+redisType+",use time="+(System.currentTimeMillis()-startTime));
		long dataTime = System.currentTimeMillis();
		TProtocol protocol = new TBinaryProtocol(transport);
		ClimbLogSrv.Client client = new ClimbLogSrv.Client(protocol);
		// Stays 0 when the call throws, so callers get 0 on failure.
		long redisUpdateTime = 0;
		try {
			redisUpdateTime = client.getTime(uid, redisType);
		} catch (Exception e) {
			log.error("redis thrift getTime error:"+e.getMessage()+",uid="+uid);
			e.printStackTrace();
			// The call may have stopped partway, so the connection is closed and the pool drops it.
			if (transport != null) {
				transport.close();
			}
		}
		log.debug("redis getTime queryData uid:"+uid+",type="+redisType+",use time="+(System.currentTimeMillis()-dataTime));
		// Runs on both paths, so the transport is handed back even after it was closed in the
		// catch block.
		ThriftConnection.getInstance().returnThriftPoolConnection(transport);
		return redisUpdateTime;
	}
}
