# Stand-in for the log service's interface, written from its caller ThriftTest.
namespace java com.st.climb.log.service

service ClimbLogSrv {
	i64 getTime(1: string uid, 2: string type)
}
