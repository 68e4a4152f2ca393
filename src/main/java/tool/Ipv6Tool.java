/*
 * Works out how to reach an IPv6 link-local peer by finding which local interface can reach it,
 * and sends UDP datagrams to such peers. getConnectIp checks whether the target is link-local IPv6
 * and, if so, calls chkInterface. chkInterface starts one chkConnectThrd per usable link-local
 * interface address, all sharing one ThreadGroup, then waits on that group until a thread stores
 * its interface in the static address field and notifies it, or until the timeout passes. The
 * scope id of that interface is then appended to the target as "%id". sendDatagramPacket sends
 * IPv4 and global IPv6 targets directly, but sends link-local targets once through each usable
 * link-local interface.
 */
package tool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Ipv6Tool will help deal with ipv6
 *
 */
public class Ipv6Tool 
{

	/**
	 * Outer instance needed to create the inner chkConnectThrd threads from static methods.
	 */
	static Ipv6Tool obj = new Ipv6Tool(); 
	
	/**
	 * Fallback scope id for getConnectIp when no interface answers; the values 0 and -1 both mean
	 * none is set.
	 */
	static public int NET_INT_SCOPE = -1;
	/**
	 * Shared result of chkInterface; reset to null at the start of each call and written by a
	 * connect thread whose connect succeeds.
	 */
	static Inet6Address address = null;
	
	/**
	 * Any interface whose display name exactly equals one of these is passed over, both when
	 * probing and when sending.
	 */
	static String[] skipInterface = { "MS TCP Loopback interface", 
		"Teredo Tunneling Pseudo-Interface", 
		"Automatic Tunneling Pseudo-Interface" };
	
	public static boolean isLinkLocalIp(String ip){
		try {
			InetAddress net = InetAddress.getByName(ip);
			return net.isLinkLocalAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * get the correct string for connect
	 * @param IP
	 * @param port
	 * @param timeout
	 * @return
	 */
	public static String getConnectIp(String IP, int port, int timeout){
		
		String connectUsedIp = IP;
		InetAddress test;
		try {
			test = InetAddress.getByName(connectUsedIp);
		} catch (UnknownHostException e) {
			return connectUsedIp;
		}
		
		// Only link-local IPv6 needs a scope, e.g. "fe80::1" answered on scope 4 gives
		// "FE80::1%4"; any other address is returned unchanged.
		if(test instanceof Inet6Address && isLinkLocalIp(IP)){
			Inet6Address addr;
			if((addr = Ipv6Tool.chkInterface(IP, port, timeout))!=null){
				if(addr.isLinkLocalAddress())
					connectUsedIp = (IP + "%" + addr.getScopeId()).toUpperCase();
			}else{
				// Used when no interface connected within the timeout.
				if(Ipv6Tool.NET_INT_SCOPE != 0 && Ipv6Tool.NET_INT_SCOPE != -1)
					connectUsedIp = (IP + "%" + Ipv6Tool.NET_INT_SCOPE).toUpperCase();
			}
			
		}
		return connectUsedIp;
			
	}
	
	public static String getConnectIp(byte[] IP, int port, int timeout) {
	  try{
			// An array whose length is neither 4 nor 16 throws UnknownHostException, giving null.
			String connectUsedIp = InetAddress.getByAddress(IP).getHostAddress();
			return getConnectIp(connectUsedIp, port, timeout);
	  } catch(UnknownHostException e) {
	    return null;
	  }
	}
	
	
	
	static public void sendDatagramPacket(DatagramSocket sock, byte buf[], String toIp, int port)
{

	try{
		// A name that cannot be resolved drops the packet without any report.
		sendDatagramPacket(sock, buf, InetAddress.getByName(toIp), port);
	} catch(java.net.UnknownHostException e){

	}


}

	static public void sendDatagramPacket(DatagramSocket sock, byte buf[], InetAddress to, int port){
		if(!(to instanceof Inet6Address)){
			try {
				DatagramPacket p = new DatagramPacket(buf,buf.length,to,port);
				sock.send(p);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}else{
			if(!to.isLinkLocalAddress()){
				try {
					DatagramPacket p = new DatagramPacket(buf,buf.length,to,port);
					sock.send(p);
				} catch (Exception ex) {
					ex.printStackTrace();
				} 
				return;
			}
		}
		
		// link-local target: send once through every usable link-local interface
		try{
  				Enumeration e = NetworkInterface.getNetworkInterfaces();
  				while(e.hasMoreElements()){
  					NetworkInterface net = (NetworkInterface)e.nextElement();
  					Enumeration inf = net.getInetAddresses();
  					InetAddress addr;
  					boolean skip = false;
  					while(inf.hasMoreElements()){
  						addr = (InetAddress)inf.nextElement();
  						// The skip flag is reset after each address, so the name check runs again
  						// for every address of the interface.
  						if(!addr.isLoopbackAddress() && !addr.isMulticastAddress()){
  							for(int j = 0;j < skipInterface.length;j ++){
  								if(net.getDisplayName().compareTo(skipInterface[j]) == 0){
  									skip = true;
  									break;
  								}
  							}
  							if(!skip){
  								if(addr instanceof Inet6Address && addr.isLinkLocalAddress()){
	  								InetAddress newAddr;
  									try {
  										// The target's literal plus this interface's scope id
  										// gives an address bound to that link.
  										newAddr = InetAddress.getByName(to.getHostAddress() + "%"+((Inet6Address)addr).getScopeId());
  										DatagramPacket p = new DatagramPacket(buf,buf.length,newAddr,port);
  										sock.send(p);
  									} catch (Exception ex) {
  										ex.printStackTrace();
  									} 
  								}
  							}
  							skip = false;
  						}
  					}
  				}
  			}catch (Exception e){
  				e.printStackTrace();
  			}
	}
	
	static public Inet6Address chkInterface(byte[] addr, int port, int timeout) {
	  try {
	    return chkInterface(InetAddress.getByAddress(addr).getHostAddress(),  port, timeout);
	  } catch(UnknownHostException e) {
	    e.printStackTrace();
	    return null;
	  }
	}
	
	
	
	public static Inet6Address chkInterface(Inet6Address addr, int port, int timeout){
		return chkInterface(addr.getHostAddress(), port, timeout);
	}
	
	/**
	 * Synchronized because every call resets and reads the single static address.
	 */
	static public synchronized Inet6Address chkInterface(String IPv6IP, int port, int timeout){
		
		address = null;
		try{
			// The group is also the monitor the waiting caller and the connect threads meet on.
			ThreadGroup group = new ThreadGroup("chkInterface");
			Enumeration e = NetworkInterface.getNetworkInterfaces();
			while(e.hasMoreElements()){
				NetworkInterface net = (NetworkInterface)e.nextElement();
				Enumeration inf = net.getInetAddresses();
				InetAddress addr;
				boolean skip = false;
				while(inf.hasMoreElements()){
					addr = (InetAddress)inf.nextElement();
					if(!addr.isLoopbackAddress() && !addr.isMulticastAddress()){
						for(int j = 0;j < skipInterface.length;j ++){
							if(net.getDisplayName().compareTo(skipInterface[j]) == 0){
								skip = true;
								break;
							}
						}
						if(!skip && addr instanceof Inet6Address && addr.isLinkLocalAddress()){
							// The thread starts itself in its constructor, so creating it is
							// enough.
							obj.new chkConnectThrd(net, group,(Inet6Address)addr,IPv6IP, port, timeout);
						}
						
					}
					skip = false;
				}
			}

			// wait until one interface connects, giving up after the connect timeout
			synchronized(group){
				try {
					// Skips the wait when a thread has already connected, and otherwise waits at
					// most timeout milliseconds.
					if(address == null)
						group.wait(timeout);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// Null when no interface connected in time.
		return address;
	}	
	
	/**
	 * Makes one TCP connect attempt from a given interface and reports success through address and
	 * the group monitor.
	 */
	class chkConnectThrd extends Thread{
		
		NetworkInterface net;
		ThreadGroup group;
		Inet6Address addr;
		String IP;
		int port;
		int timeout;
		chkConnectThrd(NetworkInterface net, ThreadGroup group, Inet6Address addr, String IP,  int port, int timeout){
			super(group,"chkConnectThrd "+IP );
			this.net = net;
			this.group = group;
			this.addr = addr;
			this.IP = IP;
			this.port = port;
			this.timeout = timeout;
			start();
		}
		public void run(){
			Inet6Address netV6 = addr;
			try {
				Socket sock = new Socket();
				InetSocketAddress sockAddr;
				// A scope id of 0 means none, so the plain IP is used.
				if(netV6.getScopeId() != 0)
					sockAddr = new InetSocketAddress(IP+"%"+netV6.getScopeId(),port);
				else
					sockAddr = new InetSocketAddress(IP,port);
				// On any IOException, including timeout, the thread ends without writing address
				// or notifying.
				sock.connect(sockAddr,timeout);
				sock.close();

				address = addr;
				synchronized(group){
					group.notify();
				}
			}catch(IOException e1){
			}
			
		}

	}
	
	
}
