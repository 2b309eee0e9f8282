/*
 * Finds SMB hosts on the local subnet by probing TCP port 139, then 445, with short connects from
 * many threads at once. Each host that answers is named by its first non-group NetBIOS name, or by
 * its IP when none resolves. Results go into the static serverMaps, keyed by name with the IP as
 * value; scan clears the map first and getNameByIp searches it in reverse.
 */
package com.velvatra.common;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jcifs.netbios.NbtAddress;

public class SmbServerScan {
		
	// Written by all the scan threads at once and read while they run, so a concurrent map.
	public static ConcurrentHashMap<String,String> serverMaps = new ConcurrentHashMap<String, String>();
	String localIP = null;
	
	public SmbServerScan(){
		// Taken once at construction; scan expects a dotted IPv4 string here.
		localIP = Util.getHostIp();
	}
	
	// Probes every host of the local /24 subnet, five addresses per thread
	public void scan(){
		int pos = localIP.lastIndexOf('.');
		String ip_fr = localIP.substring(0, pos+1);
	
		final int T  = 51;
		
		// scan returns as soon as the threads start, and the map fills as probes finish, with no
		// completion signal.
		serverMaps.clear();
		for(int i = 0; i < T; i++){
			SmbThread thread = new SmbThread(ip_fr,i*5);
			thread.start();
		}
	}
	
	/**
	 * Linear search over the values; returns the first name mapped to ip, or null if there is
	 * none. ip must not be null.
	 */
	public static String getNameByIp(String ip){
		Set<String> serverNames = serverMaps.keySet();
		Iterator<String> iterator = serverNames.iterator();
		String name;
		while(iterator.hasNext()){
			name = iterator.next();
			if(ip.equals(serverMaps.get(name))){
				return name;
			}
		}
		return null;
	}
	
	protected class SmbThread extends Thread{
		private String ip_fr = null;
		private int start = 0;
		public SmbThread(String ip_fr,int start) {
			super();
			this.ip_fr = ip_fr;
			this.start = start;
		}
		@Override
		public void run() { 
			for(int i = 0; i < 5; i++) {
				String ip = ip_fr+(start+i);
				try { 
					InetSocketAddress isa = new InetSocketAddress(ip,139);   
					// 800 ms per connect, so one thread with five silent hosts can spend about 8 s
					// across both ports.
					int timeoutMs = 800;   
					Socket s = new Socket();   
					// The connect is only a probe: the socket is closed whether it succeeds or not.
					try { s.connect(isa, timeoutMs); } finally { s.close(); }
					// The IP stays as the name when the lookup throws or returns only group names.
					String name = ip;  
					try {
						NbtAddress addrs[] = NbtAddress.getAllByAddress(ip);
						for(int j = 0;j < addrs.length; j++){
							if(!addrs[j].isGroupAddress()){
								name = addrs[j].getHostName();
								break;
							}
						}
					} catch (Exception e1) {  
						
					}  
					// Keyed by name, so two hosts reporting the same name keep only the IP written
					// last.
					serverMaps.put(name, ip);
				} 
				catch (Exception e) {  
					// Port 139 unreachable, fall back to port 445
					try {  
						InetSocketAddress isa = new InetSocketAddress(ip,445);
						int timeoutMs = 800;   
						Socket s = new Socket();   
						try { s.connect(isa, timeoutMs); } finally { s.close(); }
						String name = ip;   
						try {  
							NbtAddress addrs[] = NbtAddress.getAllByAddress(ip); 
							for(int j = 0;j < addrs.length; j++){
								if(!addrs[j].isGroupAddress()){
									name = addrs[j].getHostName();
									break;
								}
							}
						} catch (Exception e1) {  
							
						}
						serverMaps.put(name, ip);
					} 
					catch (Exception e1) {  
						
					}  
				}  
			}
		}
	}
}
