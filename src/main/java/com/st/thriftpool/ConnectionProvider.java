/*
 * Keeps Thrift connection settings and builds a commons-pool GenericObjectPool of transports from
 * them, then lends and takes back transports through that pool. Either initConnectionPool overload
 * builds the pool only while _objectPool is still null, so later setter calls or a second init
 * with new values leave the built pool unchanged. getConnection and returnCon need init to have
 * run first, since _objectPool starts null. Checked exceptions from the pool reach callers wrapped
 * in RuntimeException.
 */
package com.st.thriftpool;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.thrift.transport.TTransport;

public class ConnectionProvider implements ThriftConnectPool{

	private String _ip;			//链接ip
	private int _port;				//链接端口
	private int _timeOut;			//链接超时时间
	private int _maxActive;		//最大创建的链接数
	private int _maxIdle;			//最大空闲数
	private int _maxWait;			//当没有硬件连接获取的最大等待时间（毫秒）
	private boolean _checkOnBorrow;//当borrowObject时是否需要验证生成的对象是否可用
	private boolean _checkOnReturn;//当returnObject是检查此对象是否可用
	private boolean _checkWhileIdle;//当检查空闲对象时需要验证是否可用
	private ObjectPool _objectPool = null;	//缓存池
 
	/**
	 * 传入参数初始化
	 */
	public void initConnectionPool(String ip, int port, int timeOut, int maxActive,
			int maxIdle, int maxWait, boolean checkOnBorrow,
			boolean checkOnReturn, boolean checkWhileIdle) {
		_ip = ip;
		_port = port;
		_timeOut = timeOut;
		_maxActive = maxActive;
		_maxIdle = maxIdle;
		_maxWait = maxWait;
		_checkOnBorrow = checkOnBorrow;
		_checkOnReturn = checkOnReturn;
		_checkWhileIdle = checkWhileIdle;
		// The fields are overwritten on every call, but a pool that already exists keeps the
		// settings it was built with.
		if(_objectPool==null){
			bulidObjectPool();
		}
	}
	
	/**
	 * 使用已设置的参数初始化
	 */
	public void initConnectionPool() {
		// Builds from whatever the setters stored; any int never set stays 0 and any boolean stays
		// false.
		if(_objectPool==null){
			bulidObjectPool();
		}
	}

	/**
	 * 获取链接
	 */
	public TTransport getConnection() {
		try {
			// When _maxActive transports are already out, WHEN_EXHAUSTED_BLOCK makes this wait up
			// to _maxWait milliseconds before throwing. With _checkOnBorrow set, the factory's
			// validateObject runs before the transport is handed out.
			return (TTransport)_objectPool.borrowObject();
		} catch (Exception e) {
			throw new RuntimeException("error getConnection()", e);
		}
	}

	/**
	 * 还回链接
	 */
	public void returnCon(TTransport transport) {
		try {
			// The transport goes back to the idle set. If that would exceed _maxIdle, the pool
			// destroys it instead.
			_objectPool.returnObject(transport);
		} catch (Exception e) {
			throw new RuntimeException("error returnCon()", e);
		}
	}
	
	public String get_ip() {
		return _ip;
	}

	public void set_ip(String _ip) {
		this._ip = _ip;
	}

	public int get_port() {
		return _port;
	}

	public void set_port(int _port) {
		this._port = _port;
	}

	public int get_timeOut() {
		return _timeOut;
	}

	public void set_timeOut(int _timeOut) {
		this._timeOut = _timeOut;
	}

	public int get_maxActive() {
		return _maxActive;
	}

	public void set_maxActive(int _maxActive) {
		this._maxActive = _maxActive;
	}

	public int get_maxIdle() {
		return _maxIdle;
	}

	public void set_maxIdle(int _maxIdle) {
		this._maxIdle = _maxIdle;
	}

	public int get_maxWait() {
		return _maxWait;
	}

	public void set_maxWait(int _maxWait) {
		this._maxWait = _maxWait;
	}

	public boolean is_checkOnBorrow() {
		return _checkOnBorrow;
	}

	public void set_checkOnBorrow(boolean _checkOnBorrow) {
		this._checkOnBorrow = _checkOnBorrow;
	}

	public boolean is_checkOnReturn() {
		return _checkOnReturn;
	}

	public void set_checkOnReturn(boolean _checkOnReturn) {
		this._checkOnReturn = _checkOnReturn;
	}

	public boolean is_checkWhileIdle() {
		return _checkWhileIdle;
	}

	public void set_checkWhileIdle(boolean _checkWhileIdle) {
		this._checkWhileIdle = _checkWhileIdle;
	}
	
	/**
	 * 构造缓池
	 */
	private void bulidObjectPool(){
		// The factory keeps the address, port and timeout as they are at build time.
		ThriftPoolObjectFactory fa = new ThriftPoolObjectFactory(_ip,_port,_timeOut);
		// The field is typed as the ObjectPool interface, so each setter below needs the cast.
		_objectPool = new GenericObjectPool(fa);
		((GenericObjectPool)_objectPool).setMaxActive(_maxActive);
		((GenericObjectPool)_objectPool).setMaxIdle(_maxIdle);
		((GenericObjectPool)_objectPool).setMaxWait(_maxWait);
		((GenericObjectPool)_objectPool).setTestOnBorrow(_checkOnBorrow);
		((GenericObjectPool)_objectPool).setTestOnReturn(_checkOnReturn);
		((GenericObjectPool)_objectPool).setTestWhileIdle(_checkWhileIdle);
		((GenericObjectPool)_objectPool).setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
	}
}
