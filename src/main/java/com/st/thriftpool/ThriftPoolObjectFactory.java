/*
 * Commons-pool factory that the pool calls to open, check and close TSocket transports to one host
 * and port. makeObject opens the socket before returning it, so a new transport is already
 * connected when lent out. validateObject accepts only an open TSocket, and destroyObject closes
 * it.
 */
package com.st.thriftpool;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.log4j.Logger;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

public class ThriftPoolObjectFactory implements PoolableObjectFactory {

	private static final Logger _logger = Logger.getLogger(ThriftPoolObjectFactory.class);
	public String _ip;			
	public int _port;
	public int _timeout;			
	
	public ThriftPoolObjectFactory(String ip,int port,int timeout){
		_ip = ip;
		_port = port;
		_timeout = timeout;
	}
	
	
	/**
	 * 得到一个新实例
	 */
	public Object makeObject() throws Exception {
		try {
			// The timeout is the TSocket timeout in milliseconds.
			TTransport transport = new TSocket(_ip,_port,_timeout);
            transport.open();
            return transport;
		} catch (Exception e) {
			_logger.error("error ThriftPoolableObjectFactory()", e);
			// Rethrowing makes the pool's borrowObject fail, and ConnectionProvider then wraps the
			// error again.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 销毁
	 */
	public void destroyObject(Object obj) throws Exception {
		// Objects that are not a TSocket are left untouched.
		if (obj instanceof TSocket) {
			TTransport socket = (TSocket) obj;
			if (socket.isOpen()) {
				socket.close();
			}
		}
	}

	/*
	 * 验证连接是否可用，不可用把连接移除 
	 */
	public boolean validateObject(Object obj) {
		
		try {
            if ( !(obj instanceof TSocket) )
            {
                return false;
            }
            
            TTransport thriftSocket = (TSocket)obj;
            // isOpen reflects only the socket's own state; no request is sent to the server.
            if(!thriftSocket.isOpen())
            {
                return false;
            }
            
            return true;
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * 激活对象 
	 */
	public void activateObject(Object obj) throws Exception {
		// The cast throws ClassCastException for anything that is not a TTransport, which fails
		// the borrow.
		TTransport socket = (TTransport) obj;
		_logger.debug("thriftpool check status:"+socket.isOpen());
	}

	/*
	 * 归还对象时调用，无需处理
	 */
	public void passivateObject(Object paramObject) throws Exception {
	}

}
