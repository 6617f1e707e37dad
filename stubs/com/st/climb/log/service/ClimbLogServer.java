package com.st.climb.log.service;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

/**
 * Stand-in for the log service: serves ClimbLogSrv.getTime from a properties file of times,
 * keyed uid.type. Arguments: the file, then the port (9997 when left out).
 */
public class ClimbLogServer {

	public static void main(String[] args) throws Exception {
		Properties times = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			times.load(in);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9997;
		ClimbLogSrv.Iface handler = (uid, type) -> {
			long time = Long.parseLong(times.getProperty(uid + "." + type, "0"));
			System.out.println("getTime uid=" + uid + " type=" + type + " time=" + time);
			return time;
		};
		System.out.println("ClimbLogSrv listening on port " + port);
		new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(port))
				.processor(new ClimbLogSrv.Processor<>(handler))).serve();
	}
}
