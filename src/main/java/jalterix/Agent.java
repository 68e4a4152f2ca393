/*
 * Wraps one connection to a storage agent. Most public methods build a request with
 * CreateAgentCmd, send it through the IOService made in the constructor, check the reply status,
 * and decode fixed offsets of the reply bytes into pages, events, file data, device lists or
 * EonPath objects. login must run first, because it settles the protocol version (proMaj/proMin)
 * that getAllComm and the event record size depend on. Pass-through commands share the
 * HASLOCK/lockPWD state: needLock decides whether a command needs the controller lock, and
 * checkLockStatus takes it again, asking through the nested JPasswordPanel when the device has a
 * UI owner. The chunked event and file loops retry replies with status 355 a few times.
 */
package jalterix;

import jalterix.EonPath.EonPathException;
import jalterix.data.EIObject;
import jalterix.data.EonPathDevStats;
import jalterix.data.EonPathLun;
import jalterix.data.EonPathMultipathDev;
import jalterix.data.PAGE18;
import jalterix.data.PAGE19;
import jalterix.data.ProxyErrInfo;
import jalterix.event.Event;
import jalterix.event.EventHandler;
import jalterix.message.CreateAgentCmd;
import jalterix.message.Message;
import jalterix.vds.event.VdsEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import tool.Ipv6Tool;
import tool.Tool;

/**
 * Each instance owns one IOService and one optional Device. The lock flag, event indexes and
 * negotiated version live here and are changed by the calls below, so callers share that state
 * across requests.
 */
public class Agent {

	// Variable Definition
	CreateAgentCmd cmd;
	/**
	 * Protocol version offered at login, starting at 4.0. changeAgentVersion lowers it step by
	 * step when the agent refuses, and getAllComm picks the device record layout from it.
	 */
	byte proMaj = 4;
	byte proMin = 0;
	/**
	 * Bytes per event record in event replies. It drops to 60 only when login falls back to
	 * protocol 3.2.
	 */
	int EVTSIZE = 152;
	byte clientType;
	IOService io;
	public boolean IO_DOWN = false;// flag for a connection that is down
	public boolean IO_CANCEL = false;// flag for a connection retry cancelled
										// by the user
	Device device;
	/**
	 * True after lock, forceLock, forceLockOnPrimaryAgent or lockAnyway succeed, and false again
	 * after unLock or a status 360 reply to a pass-through. checkLockStatus loops until it is
	 * true.
	 */
	boolean HASLOCK = false;
	/**
	 * Password index kept from the last lock call so that checkLockStatus can lock again with the
	 * same index.
	 */
	int pwdIndex;
	
	public byte verMajor,
			    verMinor,
				verEngineer;

	public byte[] pwd;
	public AgentConfigInfor configInfor;
	public byte supProMaj, supProMin;
	/**
	 * Device objects filled by setAllCommReply. It is cleared before each refresh and by close.
	 */
	public ArrayList devices = new ArrayList();

	public boolean useSSL;

	/**
	 * Event positions set by register, registerOnPrimary, updateEventIndex and clearLog. They come
	 * from reply offsets 44 and 56, the same words getEventIndex returns as [0] and [3].
	 */
	public long curEvtIndex,
			earliestEvtIndex;
	public EventObservable evtObservable = new EventObservable();
	public EventHandler evtParsing;
	public String ip;
	public int port;
	public String lockPWD;

	public NotifyHandler handler;

	/**
	 * Output buffer size passed to the EonPath list and statistics requests.
	 */
	public int EonPath_max_output = 8192;

	//true if inband monitoring channel is created
	//false if out-of-band 
	public boolean inband = false;
	
	/**
	 * Set by proxyKeyAuthenticate. Once true, the pass-through methods skip checkLockStatus
	 * entirely.
	 */
	private boolean useProxyKeyAuthenticate = false;

	JPasswordPanel pwdPanel;


	public static final int NO_TIMEOUT = 0;

	public static final int UTILITY_DEFAULT = 1;

	public static final int UTILITY_RAIDWATCH = 2;

	public static final int UTILITY_CENTRALIZE_MANAGEMENT = 3;

	public static final int UTILITY_SANWATCH = 4;
	
	public static final int UTILITY_EONPATH = 5;

	public static final int DeviceSizeIPv4 = 48;// ipv4 agent version < 4.0
	public static final int DeviceSizeIPv6 = 64;// ipv6 agent version >=4.0
	
	/**
	 * Retry budget and stored password for the retryLogin constructor. When retryLock is true,
	 * checkLockStatus tries forceLock with password up to 10 times instead of asking the user.
	 */
	private int retryTimes = 0;
	private String password = "";
	private boolean retryLock = false;

	/**
	 * Set whenever a pass-through or page read needs the lock. It is never reset inside this
	 * class.
	 */
	public boolean hasPassThroughOp = false;// whether a pass-through command
											// needing the lock was used

	public Agent(String ip, int port, byte bClientType, boolean ssl,
			Device device) throws IOException {
		// this.port is assigned before IOService is created because getConnectIP reads the field,
		// not the argument, when it probes IPv6 addresses.
		cmd = new CreateAgentCmd(ssl);
		this.ip = ip;
		this.port = port;
		this.clientType = bClientType;
		this.device = device;
		this.useSSL = ssl;

		// This constructor and the ones passing evtParsing build an EventHandler bound to the
		// device. The VDS constructor and the ip/port/ssl-only one leave evtParsing null.
		this.evtParsing = new EventHandler(device);
		this.evtParsing.init(null);
		this.IO_DOWN = false; // create io
		io = new IOService(this, getConnectIP(ip), port);
	}

	public Agent(String ip, int port, byte bClientType, boolean ssl,
			Device device, boolean isVDSConnection) throws IOException {
		cmd = new CreateAgentCmd(ssl);
		this.ip = ip;
		this.port = port;
		this.clientType = bClientType;
		this.device = device;
		this.useSSL = ssl;

		this.IO_DOWN = false;// create io
		// No EventHandler is made for VDS connections, so evtParsing stays null on this path.
		io = new IOService(this, getConnectIP(ip), port, isVDSConnection);
	}

	public Agent(String ip, int port, byte bClientType, boolean ssl,
			Device device, boolean useSecure, boolean useEonPathFunction)
			throws IOException {
		cmd = new CreateAgentCmd(ssl);
		this.ip = ip;
		this.port = port;
		this.clientType = bClientType;
		this.device = device;
		this.useSSL = ssl;

		this.evtParsing = new EventHandler(device);
		this.evtParsing.init(null);
		this.IO_DOWN = false; // create io
		io = new IOService(this, getConnectIP(ip), port, useSecure,
				useEonPathFunction);
	}

	public Agent(String ip, int port, byte bClientType, boolean ssl,
			Device device, boolean useSecure, boolean useEonPathFunction,
			boolean retryLogin, String password) throws IOException {
		cmd = new CreateAgentCmd(ssl);
		this.ip = ip;
		this.port = port;
		this.clientType = bClientType;
		this.device = device;
		this.useSSL = ssl;

		this.evtParsing = new EventHandler(device);
		this.evtParsing.init(null);
		this.IO_DOWN = false; // create io
		io = new IOService(this, getConnectIP(ip), port, useSecure,
				useEonPathFunction);

		// Keeps the login retry settings for checkLockStatus, which then uses the stored password
		// rather than prompting.
		this.retryLock = retryLogin;
		this.password = password;

	}

	/**
	 * No Device is given here, so device stays null; the lock checks in the pass-through methods
	 * are skipped because they test device != null.
	 */
	public Agent(String ip, int port, byte bClientType, boolean ssl)
			throws IOException, ConnectException {
		cmd = new CreateAgentCmd(ssl);
		this.clientType = bClientType;
		this.useSSL = ssl;
		this.ip = ip;
		this.port = port;
		this.evtParsing = new EventHandler(device);
		this.evtParsing.init(null);
		this.IO_DOWN = false;// create io
		io = new IOService(this, getConnectIP(ip), port);

	}

	public Agent(String ip, int port, byte bClientType, boolean ssl,
			boolean useSecure, boolean useEonPathFunction) throws IOException,
			ConnectException {
		cmd = new CreateAgentCmd(ssl);
		this.clientType = bClientType;
		this.useSSL = ssl;
		this.ip = ip;
		this.port = port;
		this.evtParsing = new EventHandler(device);
		this.evtParsing.init(null);
		this.IO_DOWN = false;// create io
		io = new IOService(this, getConnectIP(ip), port, useSecure,
				useEonPathFunction);

	}

	public Agent(String ip, int port, boolean ssl) throws IOException,
			ConnectException {
		cmd = new CreateAgentCmd(ssl);
		this.useSSL = ssl;
		this.ip = ip;
		this.port = port;

		this.IO_DOWN = false;// create io
		io = new IOService(this, getConnectIP(ip), port);
	}

	/**
	 * Returns the address to connect to. A name that resolves to IPv6 is replaced by Ipv6Tool's
	 * choice of a reachable address within 15 seconds. If resolution fails, the input string is
	 * returned unchanged after the stack trace is printed.
	 */
	String getConnectIP(String ip) {

		String rc = ip;

		// for special ipv6 address
		// and should get the right ipv6 address by host name:port
		try {
			InetAddress addr = InetAddress.getByName(ip);
			if (addr instanceof Inet6Address) {

				// traverse the address to get the right can connect one
				rc = Ipv6Tool.getConnectIp(ip, port, 15 * 1000);
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		return rc;
	}

	/**
	 * Clamps a requested copy length to what is left in data after offset, never below 0. Example:
	 * length 100 array, offset 52, length 80 gives 48; a length of -8 gives 0.
	 */
	private static int boundedLength(byte[] data, int offset, int length) {
		return Math.max(0, Math.min(length, data.length - offset));
	}

	public String getIP() {
		return this.ip;
	}

	public IOService getIO() {
		return io;
	}

	public void setNotifyHandler(NotifyHandler handle) {
		handler = handle;
	}

	// /////////////////////////////////////////////
	// EI Command Function
	// ///////////////////////////////////////////

	public byte[] getControllerConfig(int page, int subpage) {
		byte[] rc = new byte[8];

		rc[0] = (byte) 0x00;
		rc[1] = (byte) 0x01;

		// function code
		Tool.setValue(rc, 1, 2, 2);

		if ((page == 0x00 && subpage == 0x00)
				|| (page == 0x05 && subpage == 0x02))
			rc[5] = 1;

		// page, subpage
		rc[6] = (byte) page;
		rc[7] = (byte) subpage;

		return rc;
	}

	public synchronized EIObject getPageData(int deviceID, int page,
			int subpage, int size) throws AgentException, EIException {
		// The 12 extra bytes leave room for the status words read at offsets 2 to 7 of outputData
		// below.
		byte[] outputData = new byte[size + 12];
		byte[] IPB = getControllerConfig(page, subpage);

		// needLock sees this IPB with op code 1 and page/subpage in bytes 6–7, so only some pages
		// set lock and mark hasPassThroughOp.
		boolean lock = needLock(IPB);
		if (lock == true)
			hasPassThroughOp = true;
		if (!useProxyKeyAuthenticate)// proxy key authenticate doesn't need to use the lock
							// sequence
				if (lock && device != null)
					checkLockStatus(deviceID); // check if need re-lock

		Message msg = null;
		byte[] pack = cmd.ndPassThrough(IPB, outputData.length, deviceID, lock);
		io.funcCode = Tool.getInt(IPB, 2, 2);
		msg = io.sendAndReceive(pack);
		msg.chkStatus();
		// The reply body after the 40-byte header goes into outputData, truncated to whichever is
		// shorter.
		System.arraycopy(msg.data, 40, outputData, 0,
				Math.min(msg.getInputSize(), outputData.length));

		int op = Tool.getInt(outputData, 2, 2);
		int status = Tool.getInt(outputData, 4, 2);
		int addstatus = Tool.getInt(outputData, 6, 2);
		int reqId = Tool.getInt(msg.data, 12, 4);

		// A non-zero status inside the returned data is only logged with a hex dump; chkStatus
		// decides whether an exception is thrown.
		if (status != 0)
			Tool.printHexBytes(msg.data,
					"EI command code:0x" + Integer.toHexString(op)
							+ " response error status:(" + status + ","
							+ addstatus + ")" + " request Id:(" + reqId + ")");
		msg.chkStatus();

		EIObject rc = null;
		try {
			// The class name is built from the decimal page and subpage, so page 1 subpage 8 loads
			// PAGE18, the class getAllDevices casts to. Any reflection failure is printed and null
			// is returned.
			String pageClassName = "jalterix.data.PAGE" + page + subpage;
			Class clazz = this.getClass().getClassLoader().loadClass(
					pageClassName);

			rc = (EIObject) clazz.newInstance();
			// Page bytes start at reply offset 52. The length is the reply's input size minus 8,
			// clamped to the bytes actually present.
			byte[] source = new byte[boundedLength(msg.data, 52,
					msg.getInputSize() - 8)];
			System.arraycopy(msg.data, 52, source, 0, source.length); // page
																		// data
																		// after
																		// the
																		// header
			rc.source = source;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rc;
	}

	// ///////////////////////////////////////////////

	public synchronized ArrayList getAllDevices(int groupType)
			throws AgentException, EIException, IOException, ConnectException {
		ArrayList rc = new ArrayList();
		Message msg = io.sendAndReceive(cmd.getAllDevices(groupType));
		msg.chkStatus();

		// The reply is a list of 16-byte entries after the 40-byte header: device ID at +0, uid at
		// +4, IP at +8, port at +12 and an SSL flag byte at +14.
		for (int i = 40; i < msg.data.length - 4; i += 16) // 16 bytes per entry
		{
			int pos = i;
			int deviceID = Tool.getInt(msg.data, pos, 4);
			int uid = Tool.getInt(msg.data, pos + 4, 4);
			String ip = Tool.getIPString(msg.data, pos + 8);
			int port = Tool.getInt(msg.data, pos + 12, 2);
			boolean ssl = Tool.getInt(msg.data, pos + 14, 1) == 1;
			String modelName = "";
			String ctlrName = "";
			String fw = "";

			// Each entry costs two more round trips for pages 1/8 and 1/9. A failure only leaves
			// model, controller name or firmware empty and does not drop the entry.
			try {
				PAGE18 page18 = (PAGE18) getDevicePageData(uid, 0x01, 0x08);
				if (page18 != null) {
					modelName = page18.getModelName();
					ctlrName = page18.getControllerName();
				}

				PAGE19 page19 = (PAGE19) getDevicePageData(uid, 0x01, 0x09);
				if (page19 != null) {
					fw = page19.getExFwWithNoInter();
				}

			} catch (Exception ex) {
				// need to continue
				ex.printStackTrace();
			}

			try {

				DeviceEntry entry = new DeviceEntry(ip, port, deviceID, uid,
						ssl, modelName, ctlrName, fw, false, true);

				rc.add(entry);

			} catch (Exception ex) {
				ex.printStackTrace();

				Tool.printDebugMsg(ex);
			}
		}

		return rc;
	}

	public synchronized void addPrimaryIP(String ip, int port)
			throws AgentException {
		Message msg = io.sendAndReceive(cmd.addPrimary(ip, port));
		msg.chkStatus();

	}

	public synchronized void sendGetAllHbaNotify() {
		byte[] data = new byte[1024];

		try {
			// Joins a multicast group on port 58631 and sends only the first 4 bytes of the
			// buffer, set just below. Every failure is caught and printed.
			MulticastSocket socket = new MulticastSocket(58631);
			InetAddress groupAddress = InetAddress.getByName("224.224.224.224");
			socket.setInterface(InetAddress.getLocalHost());
			socket.joinGroup(groupAddress);

			Tool.setValue(data, 250, 0, 1);
			Tool.setValue(data, 174, 1, 1);
			Tool.setValue(data, 1, 2, 1);
			Tool.setValue(data, 0, 3, 1);

			// send the data
			DatagramPacket packet = new DatagramPacket(data, 4, groupAddress,
					58631);
			socket.send(packet);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized BigInteger getProxyAuthenticateKey(String pwd, int index)
			throws AgentException {
		Message msg = io.sendAndReceive(cmd.getAuthenticateKey(pwd, index));
		msg.chkStatus();

		// The key length is the byte at offset 40 and the key bytes start at 44. They are reversed
		// before BigInteger reads them as big-endian; proxyKeyAuthenticate reverses them back when
		// sending.
		byte[] val = new byte[boundedLength(msg.data, 44,
				Tool.getInt(msg.data, 40, 1))];
		System.arraycopy(msg.data, 44, val, 0, val.length);
		val = Tool.reverse(val);
		return new BigInteger(val);
	}

	/**
	 * Same reflection lookup as getPageData, but the page is fetched by end-to-end uid through the
	 * agent and its data starts at reply offset 48.
	 */
	public synchronized EIObject getDevicePageData(int end_to_end_uid, int page,
			int subpage) throws AgentException {

		Message msg = io.sendAndReceive(cmd.getDevicePage(end_to_end_uid, page,
				subpage));
		msg.chkStatus();

		EIObject rc = null;
		try {
			String pageClassName = "jalterix.data.PAGE" + page + subpage;
			Class clazz = this.getClass().getClassLoader().loadClass(
					pageClassName);

			rc = (EIObject) clazz.newInstance();
			byte[] source = new byte[boundedLength(msg.data, 48,
					msg.getInputSize() - 8)];
			System.arraycopy(msg.data, 48, source, 0, source.length); // page
																		// data
																		// after
																		// the
																		// header
			rc.source = source;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}
	
	public synchronized ProxyErrInfo getDeviceErrInfo(int uuid_ha_member,
			int uuid_ha_owner, int offset) 
			throws AgentException,IOException,ConnectException,EIException {
		Message msg = this.io.sendAndReceive(this.cmd.getDeviceErrInfo(uuid_ha_member, uuid_ha_owner, offset));
		msg.chkStatus();
		
		// The input size is read from the reply header at offset 20, and the error data after the
		// 40-byte status part is clamped to it.
		int inputSize = Tool.getInt(msg.data, 20, 4);
		
		byte[] source = new byte[boundedLength(msg.data, 40, inputSize)];
		System.arraycopy(msg.data, 40, source, 0, source.length); // effective data after the status part
				
		ProxyErrInfo proxyErrInfo = new ProxyErrInfo(source, this);
		return proxyErrInfo;
	}
	
	/**
	 * Steps the offered protocol down one level per call: 4.0 to 3.5, 3.5 to 3.4, then 3.4 to 3.2
	 * with 60-byte events. At 3.2 it changes nothing, which lets login detect that no fallback is
	 * left.
	 */
	private void changeAgentVersion(){
		if(this.proMaj==4&&this.proMin==0){
			this.proMaj=3;
			this.proMin=5;
		}
		else if(this.proMaj==3&&this.proMin==5){
			this.proMin=4;
		}
		else if(this.proMaj==3&&this.proMin==4){
			this.proMin=2;
			this.EVTSIZE=60;
		}
	}

	/**
	 * Negotiates the protocol. It sends login with the current version and the local socket
	 * address, and on refusal falls back through changeAgentVersion. It then records the agent's
	 * supported protocol, firmware version and in-band flag from the reply.
	 */
	public void login() throws AgentException {
		
		boolean needRetry=true;
		
		Message msg = null;
		
		Message mistInfoMsg=null;

		while (needRetry) {
			
			msg = io.sendAndReceive(cmd.login(this.clientType, proMaj, proMin,io.getSockInfo().getLocalAddress().getAddress()));// send the local address
			try{
				msg.chkStatus();
				
				// Reply byte 48 equal to 1 means the monitoring channel is in-band.
				inband = msg.data[48]==1;
				
				//if it's out-of-band monitoring channel but version supports in-band events 
				if(inband==false&&this.proMaj>=4){
					//test if inband support is really available or not
					mistInfoMsg=io.sendAndReceive(cmd.miscInfo(2, 0, 0));
					try{
						mistInfoMsg.chkStatus();
					}catch(AgentException ex){
						changeAgentVersion();
						continue;
					}
				}
				
				needRetry=false;
			}
			catch(AgentException e){
				// Status 347 triggers a fallback. If changeAgentVersion could not lower proMin any
				// further (already at 3.2), the exception is thrown instead of looping forever.
				if(e.status==347){
					byte oldMin=this.proMin;
					changeAgentVersion();
					if(this.proMin!=oldMin){
						continue;
					}
				}
				throw e;
			}
			
			
		}
		
		if(this.inband==false&&this.proMaj>=4){
			//test if inband support is really available or not
			mistInfoMsg=io.sendAndReceive(cmd.miscInfo(2, 0, 0));
			try{
				mistInfoMsg.chkStatus();
			}catch(AgentException ex){
				changeAgentVersion();
				this.login();//try again
			}
		}

		// The fields below come from the last successful login reply: supported protocol at 40–41,
		// agent version at 44–46 and the in-band flag at 48.
		supProMaj = msg.data[40];
		supProMin = msg.data[41];
		verMajor = msg.data[44];
		verMinor = msg.data[45];
		verEngineer = msg.data[46];
		inband = msg.data[48]==1;

		Tool.printDebugMsg("Agent version:" + verMajor + "." + verMinor
				+ (byte) (verEngineer + 0x40));
		Tool.printDebugMsg("Agent Support Protocol:" + supProMaj + "."
				+ supProMin);

	}

	public String getVersion() {
		// Returns the negotiated protocol, for example "3.5" after one fallback from 4.0.
		return new String(proMaj + "." + proMin);
	}
	public void logout() throws AgentException {
		Message msg = io.sendAndReceive(cmd.logout());
		msg.chkStatus();
	}

	public void alive() throws AgentException {
		// Keep-alive is sent without waiting for a reply.
		io.onlySend(cmd.alive());
	}

	/**
	 * Turns a getAllComm reply into Device objects, one per deviceSize-byte record after the
	 * 40-byte header. Path is at +0 and type at +1, the device ID at +4 in both layouts, and the
	 * uid at +52 for 64-byte records or +36 for 48-byte records.
	 */
	public void setAllCommReply(Message msg, int deviceSize){
		
		for (int i = 40; i < msg.data.length - 4; i += deviceSize) { // skip
																		// status
																		// header
			int deviceID = Tool.getInt(msg.data, i + (deviceSize == 64 ? 4
					: 4), 4);
			int uid = Tool.getInt(msg.data, i + (deviceSize == 64 ? 52 : 36), 4);
			Device device = new Device(uid, deviceID, this);

			devices.add(device);
			device.path = msg.data[i];
			device.type = msg.data[i + 1];
		}
		
	}
	public void getAllComm() throws AgentException {
		devices.clear();
		Message msg = io.sendAndReceive(cmd.getAllComm());
		msg.chkStatus();
		// Protocol 4.0 uses 64-byte IPv6 records; every fallback version (3.5, 3.4, 3.2) uses
		// 48-byte records.
		if (proMaj == (byte) 4 && proMin == (byte) 0)// IPv6
		{
			setAllCommReply(msg,DeviceSizeIPv6);
		} else {
			setAllCommReply(msg,DeviceSizeIPv4);
		}
	}
	public int BatchEICmdCount = 0;
	public void BatchEICmd(byte[] IPB, byte[] outputData, int deviceID)
			throws AgentException {
		// lock is fixed to false, so the lock check below never runs and the batch packet is
		// always built unlocked.
		boolean lock = false;
		if (!useProxyKeyAuthenticate)// proxy key authenticate doesn't need to use the lock
							// sequence
				if (lock && device != null)
					checkLockStatus(deviceID); // check if need re-lock

		Message msg = null;
		byte[] pack = cmd.BatchEICmd(IPB, outputData.length, deviceID, lock);
		BatchEICmdCount++;
		totalCmdCount++;
		msg = io.sendAndReceive(pack);
		msg.chkStatus();
		System.arraycopy(msg.data, 40, outputData, 0,
				Math.min(msg.getInputSize(), outputData.length));

		int op = Tool.getInt(outputData, 2, 2);
		int status = Tool.getInt(outputData, 4, 2);
		int addstatus = Tool.getInt(outputData, 6, 2);
		int reqId = Tool.getInt(msg.data, 12, 4);

		if (status != 0)
			Tool.printHexBytes(msg.data,
					"EI command code:0x" + Integer.toHexString(op)
							+ " response error status:(" + status + ","
							+ addstatus + ")" + " request Id:(" + reqId + ")");
	}
	/**
	 * Like BatchEICmd but with lock fixed to true, so checkLockStatus runs whenever a device is
	 * set and proxy-key mode is off. Unlike ndPassThrough, there is no retry on status 360.
	 */
	public void BatchEIObj(int ObjectType, byte[] IPB, byte[] outputData,
			int deviceID) throws AgentException {
		boolean lock = true;
		if (!useProxyKeyAuthenticate)// proxy key authenticate doesn't need to use the lock
							// sequence
				if (lock && device != null)
					checkLockStatus(deviceID); // check if need re-lock

		Message msg = null;
		byte[] pack = cmd.BatchEIObj(ObjectType, IPB, outputData.length,
				deviceID, lock);
		msg = io.sendAndReceive(pack);
		msg.chkStatus();
		System.arraycopy(msg.data, 40, outputData, 0,
				Math.min(msg.getInputSize(), outputData.length));

		int op = Tool.getInt(outputData, 2, 2);
		int status = Tool.getInt(outputData, 4, 2);
		int addstatus = Tool.getInt(outputData, 6, 2);
		int reqId = Tool.getInt(msg.data, 12, 4);

		if (status != 0)
			Tool.printHexBytes(msg.data,
					"EI command code:0x" + Integer.toHexString(op)
							+ " response error status:(" + status + ","
							+ addstatus + ")" + " request Id:(" + reqId + ")");
	}

	public void syncSMP(int typeAsync, long SMPUID, long srcBASUID,
			long srcBATUID, long targetBASUID, long targetBATUID, int deviceID)
			throws AgentException {

		byte[] pack = cmd.Sync_SMP(typeAsync, SMPUID, srcBASUID, srcBATUID,
				targetBASUID, targetBATUID, deviceID);

		Message msg = io.sendAndReceive(pack);
		msg.chkStatus();
	}

	public int ndPassThroughCmdCount = 0;
	public int totalCmdCount = 0;

	/**
	 * Sends an EI command and copies the reply body into outputData. When the agent answers status
	 * 360, HASLOCK is cleared and lock forced on, so the next pass re-locks through
	 * checkLockStatus and resends. Any other error status is thrown.
	 */
	public void ndPassThrough(byte[] IPB, byte[] outputData, int deviceID)
			throws AgentException {
		boolean lock = false;

		lock = this.needLock(IPB);
		if (lock)
			hasPassThroughOp = true;
		Message msg = null;

		while (true) {
			if (!useProxyKeyAuthenticate)// proxy key authenticate doesn't need to use the
								// lock sequence
					if (lock && device != null)
						checkLockStatus(deviceID); // check if need
													// re-lock
			byte[] pack;
			// Devices with support348FW get the lock bit from needLock; older firmware gets
			// whether this agent currently holds the lock.
			if (device != null && device.support348FW)
				pack = cmd
						.ndPassThrough(IPB, outputData.length, deviceID, lock);
			else {
				pack = cmd.ndPassThrough(IPB, outputData.length, deviceID,
						HASLOCK);
			}
			io.funcCode = Tool.getInt(IPB, 2, 2); // function code of the EI
													// command
			msg = io.sendAndReceive(pack);
			try {
				msg.chkStatus();
				break;
			} catch (AgentException ex) {
				if (ex.status == 360) {
					HASLOCK = false;
					lock = true;
					continue;
				} else {
					throw ex;
				}
			}

		}

		System.arraycopy(msg.data, 40, outputData, 0,
				Math.min(msg.getInputSize(), outputData.length));

		int op = Tool.getInt(outputData, 2, 2);
		int status = Tool.getInt(outputData, 4, 2);
		int addstatus = Tool.getInt(outputData, 6, 2);
		int reqId = Tool.getInt(msg.data, 12, 4);

		if (status != 0)
			Tool.printHexBytes(msg.data,
					"EI command code:0x" + Integer.toHexString(op)
							+ " response error status:(" + status + ","
							+ addstatus + ")" + " request Id:(" + reqId + ")");
	}

	/**
	 * Same retry scheme as the three-argument form. ipbLen is the real IPB length sent, while
	 * needLock inspects the whole buffer. The reply copy is bounded by outputLen, so outputLen
	 * must not exceed outputData.length.
	 */
	public void ndPassThrough(byte[] ipbBuf,int ipbLen //real ipb len
			, byte[] outputData, int outputLen, int deviceID)
			throws AgentException {
		// needLock is related with the whole ipb buffer
		boolean lock = this.needLock(ipbBuf);
		if (lock)
			hasPassThroughOp = true;
		Message msg = null;

		while (true) {
			if (!useProxyKeyAuthenticate)// proxy key authenticate doesn't need to use the lock
								// sequence
					if (lock && device != null)
						checkLockStatus(deviceID); // check if need re-lock
			byte[] pack;
			if (device != null && device.support348FW)
				pack = cmd.ndPassThrough(ipbBuf, ipbLen, outputData.length, deviceID,
						lock);
			else {
				pack = cmd.ndPassThrough(ipbBuf, ipbLen, outputData.length, deviceID,
						HASLOCK);
			}
			io.funcCode = Tool.getInt(ipbBuf, 2, 2);// function code of the EI
													// command
			msg = io.sendAndReceive(pack);
			try {
				msg.chkStatus();
				break;
			} catch (AgentException ex) {
				if (ex.status == 360) {
					HASLOCK = false;
					lock = true;
					continue;
				} else {
					throw ex;
				}
			}

		}

		System.arraycopy(msg.data, 40, outputData, 0,
				Math.min(msg.getInputSize(), outputLen));

		int op = Tool.getInt(outputData, 2, 2);
		int status = Tool.getInt(outputData, 4, 2);
		int addstatus = Tool.getInt(outputData, 6, 2);
		int reqId = Tool.getInt(msg.data, 12, 4);

		if (status != 0)
			Tool.printHexBytes(msg.data,
					"EI command code:0x" + Integer.toHexString(op)
							+ " response error status:(" + status + ","
							+ addstatus + ")" + " request Id:(" + reqId + ")");
	}


	/**
	 * Same retry scheme as the three-argument form, with primaryOrSecondary passed through to the
	 * packet builder.
	 */
	public void ndPassThrough(byte[] IPB, byte[] outputData, int deviceID, byte primaryOrSecondary)
	throws AgentException {
		boolean lock = false;

		lock = this.needLock(IPB);
		if (lock)
			hasPassThroughOp = true;
		Message msg = null;

		while (true) {
			if (!useProxyKeyAuthenticate)// proxy key authenticate doesn't need to use the lock
								// sequence
					if (lock && device != null)
						checkLockStatus(deviceID); // check if need
													// re-lock
			
			byte[] pack;		
			if (device != null && device.support348FW)
				pack = cmd.ndPassThrough(IPB, outputData.length, deviceID, lock, primaryOrSecondary);
			else {
				pack = cmd.ndPassThrough(IPB, outputData.length, deviceID, HASLOCK , primaryOrSecondary);
			}
			io.funcCode = Tool.getInt(IPB, 2, 2); // function code of the EI command
			msg = io.sendAndReceive(pack);
			try {
				msg.chkStatus();
				break;
			} catch (AgentException ex) {
				if (ex.status == 360) {
					HASLOCK = false;
					lock = true;
					continue;
				} else {
					throw ex;
				}
			}

		}

		System.arraycopy(msg.data, 40, outputData, 0,
				Math.min(msg.getInputSize(), outputData.length));

		int op = Tool.getInt(outputData, 2, 2);
		int status = Tool.getInt(outputData, 4, 2);
		int addstatus = Tool.getInt(outputData, 6, 2);
		int reqId = Tool.getInt(msg.data, 12, 4);

		if (status != 0)
			Tool.printHexBytes(msg.data,
					"EI command code:0x" + Integer.toHexString(op)
							+ " response error status:(" + status + ","
							+ addstatus + ")" + " request Id:(" + reqId + ")");
	}

	/**
	 * Re-locks only when this agent does not already hold the lock.
	 */
	public void checkLocked(int deviceID) throws AgentException{
		if (!HASLOCK)
			checkLockStatus(deviceID);
	}
	/**
	 * Loops until HASLOCK is true. With a UI owner and no retry mode, it asks for the password in
	 * the modal dialog; cancelling throws AgentException(901, 0). A wrong password (status 345)
	 * clears lockPWD and asks again, or is thrown when there is no UI owner. In retry mode it
	 * tries the stored password up to 10 times and then stops, possibly without the lock.
	 */
	private void checkLockStatus(int deviceID) throws AgentException {

		if (retryLock) {
			retryTimes = 10;
		}

		while (!HASLOCK) {
			if (device.creater != null && (!retryLock)) {// for ui
				if (device.creater instanceof JInternalFrame) {

					// setVisible blocks because the dialog is modal, so the password field is read
					// only after OK or Cancel closes it.
					pwdPanel = new JPasswordPanel(JOptionPane
							.getFrameForComponent(device.creater));
					pwdPanel.setVisible(true);
					lockPWD = pwdPanel.password;

				} else {// for dialog

					pwdPanel = new JPasswordPanel(JOptionPane
							.getFrameForComponent(device.creater));
					pwdPanel.setVisible(true);
					lockPWD = pwdPanel.password;
				}

			}
			if (device.creater != null && lockPWD == null) {
				throw new AgentException(901, 0);
			}

			try {
				if (!retryLock)
					forceLock(lockPWD, pwdIndex, deviceID);
				else {
					if (retryTimes > 0) {
						try {
							forceLock(password, pwdIndex, deviceID);
						} catch (AgentException e) {

							// In retry mode a 345 reply gets one prompt; a second failure there is
							// handled by the outer catch.
							if (e.status == 345) {
								pwdPanel = new JPasswordPanel(JOptionPane
										.getFrameForComponent(device.creater));
								pwdPanel.setVisible(true);
								forceLock(pwdPanel.password, pwdIndex, deviceID);
							}

						}
						retryTimes--;
					} else {
						break;
					}
				}
			} catch (AgentException e) {
				if (e.status == 345) {
					if (device.creater == null) {
						throw e;
					} else {
						lockPWD = null;
					}
				} else {
					// In retry mode other failures just loop again, using up retryTimes.
					if (retryLock) {
						continue;
					} else {
						throw new AgentException(e.status, e.opcode);
					}
				}
			} catch (java.lang.NullPointerException npe) {
				forceLock("", 0, deviceID);
				break;
			}
		}
	}

	// Check if need to do the lock before pass through of read/write
	private boolean needLock(byte[] IPB) {
		// client type 8 never locks
		if ((clientType) == 8) {
			return false;
		}

		// Copies the IPB behind 48 empty bytes so the offsets below match the full message layout.
		// The op code at 50–51 is IPB bytes 2–3, and msg[54] is IPB byte 6.
		byte[] msg = new byte[IPB.length + 48]; // make up for 48 byte header
		for (int i = 0; i < IPB.length + 48; i++) {
			if (i >= 48)
				msg[i] = IPB[i - 48];
		}

		boolean rc = false;

		// op code
		int op = Tool.getInt(msg, 50, 2);
		switch (op) {
		case 0x0001:
			// For op 1, msg[54] and msg[55] hold the page and subpage set by getControllerConfig.
			// Negative literals later in this method match bytes 0x80 and above, because Java
			// bytes are signed; for example -95 is 0xA1.
			if (msg[54] == 1 && msg[55] == 1 && (msg[59] == 0x2b || msg[59] == 0x2d)) {
				rc = true;
			}
			// object read/write
			else if (msg[54] == 1
					&& msg[55] == 2
					&& Tool.getInt(msg, 56, 2) == device.objInterfaceIdCode
					&& Tool.getInt(msg, 62, 2) == 1
					&& (msg[64] == 0x12 || msg[64] == 0x14 || msg[64] == 0x21
							|| msg[64] == 0x23 || msg[64] == 0x25
							|| msg[64] == 0x22 || Tool.getInt(msg, 64, 1) == 170
							|| msg[64] == -95 || msg[64] == -94 || msg[64] == -93
							|| msg[64] == 0x33 || msg[64] == 0x34)) {
				rc = true;
			}
			// media extent access
			else if (msg[54] == 1
					&& msg[55] == 2
					&& Tool.getInt(msg, 56, 2) == device.objInterfaceIdCode_mediaExtentAccess
					&& Tool.getInt(msg, 62, 2) == 3 && msg[64] == 2) {
				rc = true;
			}
			break;
		case 0x0002:
			if (Tool.getInt(msg, 56, 2) == 0 && !(msg[54] == 2 && msg[55] == 1))
				rc = false;
			else
				rc = true;
			break;
		case 0x0008:
			// Branch order matters for op 8: first byte -124 (0x84) with byte 56 equal to 0x21
			// returns false before the next branch, which returns true for 0x84 with 0x11, 0x12,
			// 0x02 or 0x22. Any first byte not listed falls to true.
			if (msg[52] == 0x02 || msg[52] == 0x03 || msg[52] == 0x13
					|| msg[52] == 0x21 || msg[52] == -126
					|| (msg[52] == 0x01 && msg[56] == 0x04)
					|| (msg[52] == 0x14 && (msg[56] == 0x00 || msg[56] == 0x02))
					|| (msg[52] == -124 && (msg[56] == 0x21))) {
				rc = false;
			} else if (msg[52] == -124
					&& (msg[56] == 0x11 || msg[56] == 0x12 || msg[56] == 0x02 || msg[56] == 0x22)) {
				rc = true;
			}
			else if (msg[52] == -121 && msg[56] != 4) {
				rc = false;
			}
			else if (msg[52] == 0x11) {
				rc = true;
			}
			else if (msg[52] == -114) {
				rc = false;
			} else
				rc = true;
			break;
		case 0x0012:
		{
			rc = true;
		}
			break;
		case 0x0023:
			if (Tool.getInt(msg, 56, 2) == 0)
				rc = false;
			else
				rc = true;
			break;
		case 0x0024:
			// Op 0x24 locks for byte 56 equal to 0 or 5, or for 9 together with one of the listed
			// values in byte 58.
			if ((msg[56] == 0) || (msg[56] == 5)
					|| (msg[56] == 9 && ((msg[58] == 0x01)
							|| (msg[58] == 0x10) || (msg[58] == 0x11)
							|| (msg[58] == 0x14) || (msg[58] == 0x17))))
				rc = true;
			else
				rc = false;
			break;
		case 0x0042:
			rc = true;
			break;

		case 0x0052:
		case 0x0053:
			rc = true;
			break;
		case 0x0033:
		case 0x0034:
		case 0x0037:
			rc = true ;
			break;
		case 0x0035:
			rc = true;
			break;
		case 0x0063:
		case 0x0064:
		case 0x0065:
		case 0x0066:
			rc = true;
			break;
		case 0x0059:
			if (msg[54] == 2)
				rc = true;
			break;
		}

		return rc;
	}

	/**
	 * HASLOCK and lockPWD are set only after chkStatus accepts the reply, so a refused lock leaves
	 * the previous state unchanged.
	 */
	public void lock(String pwd, int index, int deviceID) throws AgentException {
		pwdIndex = index;
		Message msg = io.sendAndReceive(cmd.lock(pwd, index, deviceID));
		msg.chkStatus();
		HASLOCK = true;
		lockPWD = pwd;
	}

	public void forceLock(String pwd, int index, int deviceID)
			throws AgentException {
		pwdIndex = index;
		Message msg = io.sendAndReceive(cmd.forceLock(pwd, index, deviceID));
		msg.chkStatus();
		HASLOCK = true;
		lockPWD = pwd;
	}
	
	public void forceLockOnPrimaryAgent(String pwd, int index, int deviceID)
			throws AgentException {
		pwdIndex = index;
		Message msg = io.sendAndReceive(cmd.forceLockOnPrimaryAgent(pwd, index, deviceID));
		msg.chkStatus();
		HASLOCK = true;
		lockPWD = pwd;
	}

	/**
	 * Sets HASLOCK without a password, so lockPWD keeps whatever it held before.
	 */
	public void lockAnyway(int deviceID) throws AgentException {
		Message msg = io.sendAndReceive(cmd.lockAnyway(deviceID));
		msg.chkStatus();
		HASLOCK = true;
	}

	public void scanScsiBus() throws AgentException {
		Message msg = io.sendAndReceive(cmd.scanScsiBus());
		msg.chkStatus();
	}


	public void unLock(int deviceID) throws AgentException {
		Message msg = io.sendAndReceive(cmd.unLock(deviceID));
		msg.chkStatus();
		HASLOCK = false;
	}

	// returns 4 indexes: [0] is the current event index, [3] the earliest one
	public long[] getEventIndex(int deviceID) throws AgentException {
		long[] ret = new long[4];
		Message msg = io.sendAndReceive(cmd.getEventIndex(deviceID));
		msg.chkStatus();
		// The four 4-byte indexes sit at reply offsets 44, 48, 52 and 56.
		ret[0] = Tool.getLong(msg.data, 44, 4);
		ret[1] = Tool.getLong(msg.data, 48, 4);
		ret[2] = Tool.getLong(msg.data, 52, 4);
		ret[3] = Tool.getLong(msg.data, 56, 4);
		return ret;
	}


	public long[] getPrimaryEventIndex(int deviceID) throws AgentException {
		long[] ret = new long[4];
		Message msg = io.sendAndReceive(cmd.getPrimaryEventIndex(deviceID));
		msg.chkStatus();
		ret[0] = Tool.getLong(msg.data, 44, 4);
		ret[1] = Tool.getLong(msg.data, 48, 4);
		ret[2] = Tool.getLong(msg.data, 52, 4);
		ret[3] = Tool.getLong(msg.data, 56, 4);
		return ret;
	}

	/**
	 * Refreshes the current and earliest indexes from the primary agent. Any failure is printed
	 * and the old values kept.
	 */
	public void updateEventIndex(int deviceID) throws AgentException {
		try {
			long[] tmpIndex = new long[4];
			tmpIndex = getPrimaryEventIndex(deviceID);
			curEvtIndex = tmpIndex[0];
			earliestEvtIndex = tmpIndex[3];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void register(int deviceID) throws AgentException {
		Message msg = io.sendAndReceive(cmd.register(deviceID));
		msg.chkStatus();
		this.curEvtIndex = Tool.getLong(msg.data, 44, 4);
		this.earliestEvtIndex = Tool.getLong(msg.data, 56, 4);
	}

	public void registerOnPrimary(int deviceID) throws AgentException {
		Message msg = io.sendAndReceive(cmd.register_primary(deviceID));
		msg.chkStatus();
		this.curEvtIndex = Tool.getLong(msg.data, 44, 4);
		this.earliestEvtIndex = Tool.getLong(msg.data, 56, 4);
	}

	public void unRegister(int deviceID) throws AgentException {
		Message msg = io.sendAndReceive(cmd.unRegister(deviceID));
		msg.chkStatus();
	}

	/**
	 * Returns the 48-byte reply header followed by the whole event records received. The count is
	 * rounded down to 8 plus whole events; with EVTSIZE 152, 1000 becomes 8 + 6 × 152 = 920.
	 */
	public byte[] getEventByte(long index, int count, int deviceID)
			throws AgentException {

		if ((count - 8) % EVTSIZE != 0) // round down to whole events
		{

			int evtCnt = (count - 8) / EVTSIZE;
			count = (evtCnt * EVTSIZE) + 8;
		}

		byte[] ipb = cmd.getEvent(index, count, deviceID);
		Message msg = io.sendAndReceive(ipb);
		msg.chkStatus();
		// Partial trailing records are dropped because the clamped body length is divided by
		// EVTSIZE.
		int count1 = boundedLength(msg.data, 48, msg.getInputSize() - 8)
				/ EVTSIZE;

		byte[] ret = null;
		int pos = 48; // header size

		int pos2 = pos + count1 * EVTSIZE;
		ret = new byte[pos2];

		Tool.setValue(ret, Tool.getByte(msg.data, 0, pos), 0, pos); // copy
																	// the
																	// header

		byte[] bytes;
		for (int i = 0; i < count1; i++) {
			bytes = Tool.getByte(msg.data, pos + i * EVTSIZE, EVTSIZE);
			Tool.setValue(ret, bytes, pos + i * EVTSIZE, EVTSIZE);
		}
		return ret;
	}

	public byte[] getInternalEvent(int deviceID, List evtList)
			throws AgentException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		Message msg = null;
		// A request with only 8 bytes of room returns the starting internal event index at offset
		// 44.
		msg = io.sendAndReceive(cmd.getInternalEvent(8, deviceID, 0));
		int index = Tool.getInt(msg.data, 44, 4);

		// 190 × 8 = 1520 bytes, which is exactly 10 records of 152 bytes.
		int blk = 190;
		blk = blk * 8;

		int retry = 5;
		while (true) {
			try {
				do {
					msg = io.sendAndReceive(cmd.getInternalEvent(8 + blk, deviceID,
							index));
					msg.chkStatus();
					// Raw reply bytes after the header are collected as well; the call returns
					// them while evtList receives the parsed events.
					out.write(msg.data, 48, msg.data.length - 48);
					int count = (msg.getInputSize() - 8) / EVTSIZE;

					int pos = 48;
					for (int i = 0; i < count; i++) {
						byte[] b;
						b = Tool.getByte(msg.data, pos + i * EVTSIZE, EVTSIZE);
						Event evt = Event.getEvent(b, this, index++);
						evtList.add(evt);
					}
				} while (msg.data.length >= 8 + blk);
			} catch (AgentException e) {
				// retry only while the resource is busy
				if (e.status != 355)
					throw e;
				else if (retry-- <= 0)
					throw e;
				try {
					Thread.sleep(100L);
				} catch (Exception ex) {
				}
				continue;
			}
			break;
		}

		out.close();
		return out.toByteArray();
	}

	/**
	 * Reads regular events from the earliest index, then, when withInternal is set, internal
	 * events. It merges the internal ones into evtList by timestamp. Each loop stops when a reply
	 * holds fewer than 10 records, and both loops share one retry budget for status 355.
	 */
	public void getAllEvent(int deviceID, List evtList, boolean withInternal)
			throws AgentException, IOException {
		Message msg = null;
		long index = 0;
		int blk = 190;
		blk = blk * 8;

		int retry = 5;
		// Element [3] of getEventIndex is the earliest event still stored.
		index = this.getEventIndex(deviceID)[3];

		do
			try {
				msg = io.sendAndReceive(cmd.getEvent(index, 8 + blk, deviceID));
				msg.chkStatus();
				int count = (msg.getInputSize() - 8) / EVTSIZE;
				int pos = 48;
				for (int i = 0; i < count; i++) {
					byte[] b = Tool
							.getByte(msg.data, pos + i * EVTSIZE, EVTSIZE);

					Event evt = Event.getEvent(b, this, index++);
					evtList.add(evt);
				}
				if (count < 10)
					break;
			} catch (AgentException e) {
				// retry only while the resource is busy
				if (e.status != 355)
					throw e;
				else if (retry-- <= 0)
					throw e;
				else
					try {
						Thread.sleep(100L);
					} catch (Exception ex) {
					}
			}
		while (true);

		index = 0;
		msg = io.sendAndReceive(cmd.getInternalEvent(8, deviceID, index));
		index = Tool.getInt(msg.data, 44, 4);

		List evtListInternalOnly = new LinkedList();

		if (withInternal)
			do
				try {
					msg = io.sendAndReceive(cmd.getInternalEvent(8 + blk,
							deviceID, index));

					msg.chkStatus();
					int count = (msg.getInputSize() - 8) / EVTSIZE;

					int pos = 48;
					for (int i = 0; i < count; i++) {
						byte[] b = Tool.getByte(msg.data, pos + i * EVTSIZE,
								EVTSIZE);
						Event evt = Event.getEvent(b, this, 0); // not set
																// index on it
						evtListInternalOnly.add(evt);
						index++;
					}

					if (count < 10) {
						break;
					}
				} catch (AgentException e) {
					if (e.status != 355)
						throw e;
					else if (retry-- <= 0)
						throw e;
					else
						try {
							Thread.sleep(100L);
						} catch (Exception ex) {
						}
				}
			while (true);

		// sort both internal event and event
		int indexInternal = 0;
		for (int j = 0; (j < evtList.size())
				&& (indexInternal < evtListInternalOnly.size()); j++) {
			Event evt = (Event) evtList.get(j);
			Event evtInternal = (Event) evtListInternalOnly.get(indexInternal);

			long timeEvent = evt.getTimeInMillSecs();
			long timeInternalEvent = evtInternal.getTimeInMillSecs();
			if (timeEvent >= timeInternalEvent) {
				evtList.add(j, evtInternal);
				indexInternal++;
			}
		}
		for (int j = indexInternal; j < evtListInternalOnly.size(); j++) {
			Event evtInternal = (Event) evtListInternalOnly.get(j);
			evtList.add(evtInternal);
		}
	}

	/**
	 * Rounds count down as getEventByte does, appends the parsed events to evtList numbered from
	 * the index the reply reports, and returns that first index.
	 */
	public long getEvent(long index, int count, List evtList, int deviceID)
			throws AgentException {
		// round down to whole events

		if ((count - 8) % EVTSIZE != 0) {
			int evtCnt = (count - 8) / EVTSIZE;
			count = (evtCnt * EVTSIZE) + 8;
		}

		byte[] ipb = cmd.getEvent(index, count, deviceID);
		Message msg = io.sendAndReceive(ipb);
		msg.chkStatus();
		long rc = index = Tool.getLong(msg.data, 44, 4);
		int count1 = (msg.getInputSize() - 8) / EVTSIZE;

		int pos = 48;
		for (int i = 0; i < count1; i++) {
			byte[] bytes;
			bytes = Tool.getByte(msg.data, pos + i * EVTSIZE, EVTSIZE);

			evtList.add(Event.getEvent(bytes, this, index++));
		}
		return rc;
	}

	/**
	 * VDS variant: device 0, no rounding of count, and records are parsed as VdsEvent.
	 */
	public long getVdsEvent(long index, int count, List evtList)
			throws AgentException {
		Message msg = io.sendAndReceive(cmd.getEvent(index, count, 0));
		msg.chkStatus();
		long rc = index = Tool.getLong(msg.data, 44, 4);
		int count1 = (msg.getInputSize() - 8) / EVTSIZE;

		int pos = 48;
		for (int i = 0; i < count1; i++) {
			byte[] bytes;
			bytes = Tool.getByte(msg.data, pos + i * EVTSIZE, EVTSIZE);

			evtList.add(VdsEvent.getEvent(bytes, index++));
		}
		return rc;
	}

	public long clearLog(long lastEvtIndex, int deviceID) throws AgentException {
		long rc = 0;
		Message msg = io.sendAndReceive(cmd.clearLog(lastEvtIndex, deviceID));
		msg.chkStatus();
		
		// With lastEvtIndex 0 both indexes end at 0; otherwise only earliestEvtIndex moves, to
		// lastEvtIndex.
		if (lastEvtIndex == 0){
			this.earliestEvtIndex = 0;
			this.curEvtIndex = 0;
		}
		
		this.earliestEvtIndex = lastEvtIndex;
		
		rc = Tool.getLong(msg.data, 44, 4);
		return rc;
	}

	public String[][] getFileList(int deviceID, String filenameWithPath)
			throws AgentException {
		long rc = 0;
		Message msg = io.sendAndReceive(cmd.getFileList(1024, deviceID, filenameWithPath));
		msg.chkStatus();

		// The entry count is at reply offset 46. Entries are variable length and each begins with
		// its own 2-byte size, so offset advances by that size, not by the name length.
		int count = Tool.getInt(msg.data, 46, 2);
		int offset = 48;
		int modeFlag = 0;
		int fileDirectoryNameLength = 0;
		String[][] ret = new String[count][2];
		for (int i = 0; i < count; i++) {

			fileDirectoryNameLength = Tool.getInt(msg.data, offset + 2, 2);
			// Bit 0 of the 2-byte mode word at entry offset 4 gives "F" when 0 and "D" when 1. The
			// name bytes start at entry offset 6.
			modeFlag = Tool.getBitValue(Tool.getInt(msg.data, offset + 4, 2), 0,
					1); // if modeFlag 0, file; modeFlag 1, directory
			if (modeFlag == 0) {
				ret[i][0] = "F";
			} else {
				ret[i][0] = "D";
			}
			ret[i][1] = new String(Tool.getByte(msg.data, offset + 6,
					boundedLength(msg.data, offset + 6,
							fileDirectoryNameLength)));
			
			// the entry starts with its own length
			offset += Tool.getInt(msg.data, offset, 2);
		}
		return ret;
	}

	public Properties readFileExt(int maxlength, String filenamewithpath,
			int reading_point, int reading_length, int logicalMap)
			throws AgentException {
		if (this.device != null)
			this.checkLockStatus(this.device.deviceID);


		Message msg = io.sendAndReceive(cmd.readFileExt(maxlength,
				filenamewithpath, reading_point, reading_length, logicalMap));
		msg.chkStatus();

		// The data length is at reply offset 44 and the data starts at 52. It is parsed as
		// properties text, and a parse error just returns what was loaded so far, possibly
		// nothing.
		int outputLength = boundedLength(msg.data, 52,
				Tool.getInt(msg.data, 44, 4));
		ByteArrayInputStream in = new ByteArrayInputStream(Tool.getByte(
				msg.data, 52, outputLength));
		Properties rc = new Properties();
		try {
			rc.load(in);
		} catch (Exception ex) {
		}
		return rc;
	}

	public Properties readFileExt(int maxlength, String filenamewithpath,
			int reading_point, int reading_length) throws AgentException {
		return this.readFileExt(maxlength, filenamewithpath, reading_point,
				reading_length, 0);
	}

	public byte[] readFileExt2(int maxlength, String filenamewithpath,
			int reading_point, int reading_length, int logicalMap)
			throws AgentException {
		if (this.device != null)
			this.checkLockStatus(this.device.deviceID);


		Message msg = io.sendAndReceive(cmd.readFileExt(maxlength,
				filenamewithpath, reading_point, reading_length, logicalMap));
		msg.chkStatus();

		int outputLength = boundedLength(msg.data, 52,
				Tool.getInt(msg.data, 44, 4));
		// The result is the 4 bytes at reply offset 40 followed by the file data.
		byte[] rc = new byte[4 + outputLength];
		System.arraycopy(msg.data, 52, rc, 4, outputLength); // file data
																// after the
																// first 4
																// bytes
		System.arraycopy(msg.data, 40, rc, 0, 4); // first 4 bytes of the reply
													// data after the status
		return rc;
	}

	public byte[] readFileExt2(int maxlength, String filenamewithpath,
			int reading_point, int reading_length) throws AgentException {
		return this.readFileExt2(maxlength, filenamewithpath, reading_point,
				reading_length, 0);
	}

	/**
	 * Reads a whole file in 2048-byte chunks, taking the total size from reply offset 40 and
	 * advancing by the bytes actually returned. A 5000-byte file takes requests at offsets 0, 2048
	 * and 4096. Status 355 is retried up to 5 times with a 100 ms pause.
	 */
	public byte[] readFileExt3(String filenamewithpath, int logicalMap)
			throws AgentException, IOException {
		if (this.device != null)
			this.checkLockStatus(this.device.deviceID);

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int offset = 0;
		int blk = 2048;
		int retry = 5;
		int filesize = 0;
		do
			try {
				Message msg = null;
				msg = io.sendAndReceive(cmd.readFileExt(20 + blk,
						filenamewithpath, offset, blk, logicalMap));
				msg.chkStatus();
				filesize = Tool.getInt(msg.data, 40, 4);
				int outputLength = boundedLength(msg.data, 52,
						Tool.getInt(msg.data, 44, 4));
				offset += outputLength;
				out.write(msg.data, 52, outputLength);
			} catch (AgentException e) {
				if (e.status != 355)
					throw e;
				else if (retry-- <= 0)
					throw e;
				else
					try {
						Thread.sleep(100L);
					} catch (Exception ex) {
					}
			}
		while (offset < filesize);

		out.close();
		return out.toByteArray();
	}

	public byte[] readFileExt3(String filenamewithpath) throws AgentException,
			IOException {
		return this.readFileExt3(filenamewithpath, 0);
	}

	public void writeFileExt(String filenamewithpath, String data,
			int writing_point, int appending_flag, int logicalMap)
			throws AgentException {
		if (this.device != null)
			this.checkLockStatus(this.device.deviceID);


		Message msg = io.sendAndReceive(cmd.writeFileExt(filenamewithpath,
				data, writing_point, appending_flag, logicalMap));
		msg.chkStatus();
	}

	public void writeFileExt(String filenamewithpath, String data,
			int writing_point, int appending_flag) throws AgentException {
		this.writeFileExt(filenamewithpath, data, writing_point,
				appending_flag, 0);
	}

	public void writeFileExt2(String filenamewithpath, byte[] data,
			int writing_point, int appending_flag, int logicalMap)
			throws AgentException {
		if (this.device != null)
			this.checkLockStatus(this.device.deviceID);


		Message msg = io.sendAndReceive(cmd.writeFileExt2(filenamewithpath,
				data, writing_point, appending_flag, logicalMap));
		msg.chkStatus();
	}

	public void writeFileExt2(String filenamewithpath, byte[] data,
			int writing_point, int appending_flag) throws AgentException {
		this.writeFileExt2(filenamewithpath, data, writing_point,
				appending_flag, 0);
	}

	/**
	 * Writes data in chunks of up to 2048 bytes. Only the first chunk carries appending_flag 1.
	 * Example: 5000 bytes go as 2048, 2048 and 904 at offsets 0, 2048 and 4096. A status 355 reply
	 * resends the same chunk, because offset has not moved.
	 */
	public void writeFileExt3(String filenamewithpath, byte[] data,
			int logicalMap) throws AgentException {

		int blk = 2048;
		int offset = 0;
		int retry = 5;
		while (offset < data.length)
			try {
				byte[] bs = new byte[(data.length - offset) > blk ? blk
						: data.length - offset];
				System.arraycopy(data, offset, bs, 0, bs.length);
				this.writeFileExt2(filenamewithpath, bs, offset, offset == 0 ? 1
						: 0, logicalMap);
				offset += bs.length;
			} catch (AgentException e) {
				if (e.status != 355)
					throw e;
				else if (retry-- <= 0)
					throw e;
				else
					try {
						Thread.sleep(100L);
					} catch (Exception ex) {
					}
			}
	}

	public void writeFileExt3(String filenamewithpath, byte[] data)
			throws AgentException {
		this.writeFileExt3(filenamewithpath, data, 0);
	}

	public void authenticate(String pwd, int deviceID) throws AgentException {
		Message msg = io.sendAndReceive(cmd.authenticate(pwd, deviceID));
		msg.chkStatus();

	}
	
	
	public void authenticateOnPrimaryAgent(String pwd, int deviceID) throws AgentException {
		Message msg = io.sendAndReceive(cmd.authenticateOnPrimaryAgent(pwd, deviceID));
		msg.chkStatus();

	}	

	public byte[] readFile(int maxlength, String filenamewithpath,
			int reading_point, int reading_length) throws AgentException {
		Message msg = io.sendAndReceive(cmd.readFile(maxlength,
				filenamewithpath, reading_point, reading_length));
		msg.chkStatus();
		int outputLength = boundedLength(msg.data, 52,
				Tool.getInt(msg.data, 44, 4));
		byte[] rc = new byte[outputLength];
		System.arraycopy(msg.data, 52, rc, 0, outputLength);
		return rc;
	}

	public void writeFile(String filenamewithpath, byte[] data,
			int writing_point) throws AgentException {
		Message msg = io.sendAndReceive(cmd.writeFile(filenamewithpath,
				writing_point, data));
		msg.chkStatus();

	}

	public void checkVDSSupport() throws AgentException {
		Message msg = io.sendAndReceive(cmd.vdsSupport());
		msg.chkStatus();
	}

	public void miscRequest(int qualifier) throws AgentException {
		Message msg = io.sendAndReceive(cmd.miscRequest((byte) qualifier));
		msg.chkStatus();
	}

	public void miscRequest(int qualifier, int deviceID) throws AgentException {
		Message msg = io.sendAndReceive(cmd.miscRequest((byte) qualifier, deviceID));
		msg.chkStatus();

	}

	public int misInfor(int type, int physicalChannel, int deviceID)
			throws AgentException {

		int rc = -1;
		Message msg = io.sendAndReceive(cmd.miscInfo(type, physicalChannel,
				deviceID));
		msg.chkStatus();
		if (type == 0) {
			// Type 0 returns bit 0 of byte 52. Other types return the top bit of the 2-byte word
			// at 52, so the result is 0 or 1 either way.
			rc = (Tool.getInt(msg.data, 52, 1) & 0x01);
		} else {
			rc = ((Tool.getInt(msg.data, 52, 2) & 0x8000) >> 15);
		}
		return rc;
	}

	public void addEvtListener(Observer listener) {
		evtObservable.addObserver(listener);
	}

	public void removeEvtListener(Observer listener) {
		evtObservable.deleteObserver(listener);
	}

	public void removeAllEvtListener() {
		evtObservable.deleteObservers();
	}

	public int[][] getHostSCSIDeviceList() throws AgentException {
		Message msg = io.sendAndReceive(cmd.getHostSCSIDeviceList());
		msg.chkStatus();

		// The count at offset 40 is capped by the number of 4-byte records that fit after offset
		// 44. Each record yields its first three bytes as signed values.
		int count = Tool.getInt(msg.data, 40, 2);
		count = Math.min(count,
				boundedLength(msg.data, 44, msg.data.length) / 4);
		int[][] rc = new int[count][3];
		int i = 0;
		int pos = 40 + 4;
		while (i < count) {
			rc[i][0] = msg.data[pos];
			rc[i][1] = msg.data[pos + 1];
			rc[i][2] = msg.data[pos + 2];
			i++;
			pos += 4;
		}
		return rc;
	}

	public byte[] getHostSCSIDeviceQueryData(int path, int id, int lun)
			throws AgentException {
		Message msg = io.sendAndReceive(cmd.getHostSCSIDeviceInfor(path, id,
				lun));
		msg.chkStatus();

		byte[] rc = new byte[256];
		// Needs at least 296 reply bytes; a shorter reply makes arraycopy throw.
		System.arraycopy(msg.data, 40, rc, 0, 256);
		return rc;
	}

	public Vector getHostDirView(String dir, int option) throws AgentException {
		Message msg = io.sendAndReceive(cmd.getHostDirView(dir, option));
		msg.chkStatus();

		Vector rc = new Vector();
		int count = Tool.getInt(msg.data, 40, 4);
		int offset = 44;
		// Names are 2-byte length prefixed. The loop stops early once a length prefix no longer
		// fits, and each name length is clamped to the remaining bytes.
		for (int i = 0; i < count && offset + 2 <= msg.data.length; i++) {
			int len = Tool.getInt(msg.data, offset, 2);
			offset += 2;
			len = boundedLength(msg.data, offset, len);
			String name = new String(Tool.getByte(msg.data, offset, len));
			rc.add(name);
			offset += len;
		}
		return rc;
	}

	public String getHostName() throws AgentException {
		Message msg = io.sendAndReceive(cmd.getHostName());
		msg.chkStatus();
		// The host name length is at offset 40 and its bytes follow at 42.
		int count = Tool.getInt(msg.data, 40, 2);
		String rc = new String(Tool.getByte(msg.data, 42,
				boundedLength(msg.data, 42, count)));
		return rc;
	}

	// // Proxy key authenticate //
	public void proxyKeyAuthenticate(BigInteger val) throws AgentException {
		Message msg = io.sendAndReceive(cmd.proxyKeyAuthenticate(Tool.reverse(val
				.toByteArray())));
		msg.chkStatus();
		// From here on the pass-through methods skip the lock sequence.
		useProxyKeyAuthenticate = true;
	}

	public void pauseNRC(int sec) throws AgentException {
		Message msg = io.sendAndReceive(cmd.cmdOnNRC(true, sec));
		msg.chkStatus();
	}

	public void startNRC() throws AgentException {
		Message msg = io.sendAndReceive(cmd.cmdOnNRC(false, 0));
		msg.chkStatus();
	}

	public boolean isSupportedConfig() {
		// verMajor is 0 until login succeeds, so this returns false before login.
		return this.verMajor >= 3;
	}

	public void getAgentConfig() throws AgentException {
		Message msg = io.sendAndReceive(cmd.getConfigInfor());
		msg.chkStatus();
		boolean ssl = (msg.data[40] == 1);
		int listenPort = Tool.getInt(msg.data, 42, 2);
		byte[] autoIP = new byte[4];
		System.arraycopy(msg.data, 44, autoIP, 0, 4);
		int autoPort = Tool.getInt(msg.data, 48, 2);
		int pull = Tool.getInt(msg.data, 50, 2);
		this.configInfor = new AgentConfigInfor(ssl, listenPort, autoIP,
				autoPort, pull);
	}

	public void getDevicePullPeriod(int deviceID, int[] pullValue)
			throws AgentException {
		Message msg = io.sendAndReceive(cmd.getConfigInfor());
		msg.chkStatus();
		// Per-device records are 8 bytes from offset 52: a 4-byte device ID, then a 2-byte pull
		// period. If the loop runs off the end without a match, AgentException(349, 102) is
		// thrown.
		int i = 52;
		for (; i < msg.data.length - 4; i += 8) {
			int devID = Tool.getInt(msg.data, i, 4);
			if (devID == deviceID) {
				pullValue[0] = Tool.getInt(msg.data, i + 4, 2);
				break;
			}
		}
		if (i >= msg.data.length - 4) // device not found
		{
			throw new AgentException(349, 102);
		}
	}

	public void saveAgentConfig(AgentConfigInfor config) throws AgentException {
		Message msg = io.sendAndReceive(cmd.saveConfigInfor(config));
		msg.chkStatus();
	}

	public void agentAuthenticate(String pwd) throws AgentException {
		Message msg = io.sendAndReceive(cmd.agentAuthenticate(pwd));
		msg.chkStatus();
	}

	public void setAgentPassWD(String pwd) throws AgentException {
		Message msg = io.sendAndReceive(cmd.setAgentPassWD(pwd));
		msg.chkStatus();
	}

	public void setPullPeriod(int deviceID, int val) throws AgentException {
		Message msg = io.sendAndReceive(cmd.pullEventPeriod(deviceID, val));
		msg.chkStatus();
	}

	public void reset(int update) throws AgentException {
		Message msg = io.sendAndReceive(cmd.reset(update));
		msg.chkStatus();

	}

	public void close() {
		io.close();
		devices.clear();
	}

	public void closeIo() {
		io.close();
	}

	public int getDeviceUID() {
		if (device == null)
			return 0;
		return device.uid;
	}

	public Device getCurrentDevice() {
		return device;
	}

	public int getIOTimeout() {
		return io.Timeout;
	}

	public int getIOTimeoutType() {
		// Maps the current IOService timeout back to the matching constant by comparing it with
		// each IOService value in turn.
		int ret = IOService.DefaultManageTimeout;

		if (io.Timeout == IOService.NoTimeout)
			ret = NO_TIMEOUT;
		else if (io.Timeout == IOService.DefaultManageTimeout)
			ret = UTILITY_DEFAULT;
		else if (io.Timeout == IOService.RAIDWatchMiscTimeout)
			ret = UTILITY_RAIDWATCH;
		else if (io.Timeout == IOService.SANWatchTimeout)
			ret = UTILITY_SANWATCH;
		else if (io.Timeout == IOService.CentralManageTimeout)
			ret = UTILITY_CENTRALIZE_MANAGEMENT;
		else if (io.Timeout == IOService.EonPathTimeout)
			ret = UTILITY_EONPATH;

		return ret;

	}

	/**
	 * A type that matches none of the constants leaves the timeout unchanged.
	 */
	public void setIOTimeout(int type) {
		if (type == NO_TIMEOUT)
			io.Timeout = IOService.NoTimeout;
		else if (type == UTILITY_DEFAULT)
			io.Timeout = IOService.DefaultManageTimeout;
		else if (type == UTILITY_RAIDWATCH)
			io.Timeout = IOService.RAIDWatchMiscTimeout;
		else if (type == UTILITY_SANWATCH)
			io.Timeout = IOService.SANWatchTimeout;
		else if (type == UTILITY_CENTRALIZE_MANAGEMENT)
			io.Timeout = IOService.CentralManageTimeout;
		else if (type == UTILITY_EONPATH)
			io.Timeout = IOService.EonPathTimeout;
	}

	public void EonPathPing() throws AgentException {
		Message msg = io.sendAndReceive(cmd.Ping());
		msg.chkStatus();
	}

	public ArrayList EonPathGetLuns() throws AgentException {
		Message msg = io.sendAndReceive(cmd
				.ListLun(this.EonPath_max_output));
		msg.chkStatus();

		ArrayList luns = new ArrayList();
		// The record count is at offset 44, with 96-byte records from offset 48. A reply whose
		// input size at offset 20 is under 8 is treated as empty.
		int count = Tool.getInt(msg.data, 44, 4);
		int idx = 48;

		if (Tool.getInt(msg.data, 20, 4) < 8)
			count = 0;

		for (int i = 0; i < count; i++) {
			EonPathLun lun = new EonPathLun(Tool.getByte(msg.data, idx + i
					* 96, 96), this);
			// index keeps each LUN's position in the reply, because the list is reordered by
			// unique id just below.
			lun.index = i;
			luns.add(lun);
		}

		// sort ascending
		Collections.sort(luns, new Comparator() {
			public int compare(Object o1, Object o2) {
				EonPathLun u1 = (EonPathLun) o1;
				EonPathLun u2 = (EonPathLun) o2;
				return u1.getUniqueId() < u2.getUniqueId() ? -1
						: (u1.getUniqueId() == u2.getUniqueId() ? 0 : 1);
			}
		});

		return luns;
	}

	/**
	 * Same layout as EonPathGetLuns, but the order of the reply is kept.
	 */
	public ArrayList EonPathGetMDs() throws AgentException {
		Message msg = io.sendAndReceive(cmd
				.ListMd(this.EonPath_max_output));
		msg.chkStatus();

		ArrayList MDs = new ArrayList();
		int count = Tool.getInt(msg.data, 44, 4);
		int idx = 48;

		if (Tool.getInt(msg.data, 20, 4) < 8)
			count = 0;

		for (int i = 0; i < count; i++) {

			EonPathMultipathDev md = new EonPathMultipathDev(Tool.getByte(
					msg.data, idx + i * 96,
					96), this);
			md.index = i;
			MDs.add(md);
		}

		return MDs;
	}

	public void EonPathMakeMD(long uniqueId) throws AgentException,
			EonPathException {
		Message msg = io.sendAndReceive(cmd.MakeMd(uniqueId));
		msg.chkStatus();
		msg.chkEonPathStatus();
	}

	public void EonPathDelMD(long uniqueId) throws AgentException,
			EonPathException {
		Message msg = io.sendAndReceive(cmd.DeleteMd(uniqueId));
		msg.chkStatus();
		msg.chkEonPathStatus();
	}

	public void EonPathAddPath(long uniqueIdMD, long uniqueIdLUN)
			throws AgentException, EonPathException {
		Message msg = io.sendAndReceive(cmd.AddPath(uniqueIdMD, uniqueIdLUN));
		msg.chkStatus();
		msg.chkEonPathStatus();
	}

	public void EonPathRemovePath(long uniqueIdMD, long uniqueIdLUN)
			throws AgentException, EonPathException {
		Message msg = io
				.sendAndReceive(cmd.RemovePath(uniqueIdMD, uniqueIdLUN));
		msg.chkStatus();
		msg.chkEonPathStatus();
	}

	public void EonPathSetDisk(long uniqueIdMD, long uniqueIdLUN, int enable)
			throws AgentException, EonPathException {
		Message msg = io
				.sendAndReceive(cmd.SetDisk(uniqueIdMD, uniqueIdLUN, enable));
		msg.chkStatus();
		msg.chkEonPathStatus();
	}

	public void EonPathSetLB(long uniqueIdMD, int lbPolicy)
			throws AgentException, EonPathException {
		Message msg = io.sendAndReceive(cmd.SetLB(uniqueIdMD, lbPolicy));
		msg.chkStatus();
		msg.chkEonPathStatus();
	}

	public ArrayList EonPathGetStats() throws AgentException {
		Message msg = io.sendAndReceive(cmd
				.getStatistics(this.EonPath_max_output));
		msg.chkStatus();

		ArrayList devStats = new ArrayList();

		int offset = 44;

		int devCount = Tool.getInt(msg.data, offset, 4);
		offset += 4;
		// Device statistics records vary in size: 16 header bytes plus 32 per member device, so a
		// device with 3 members moves offset by 112.
		for (int i = 0; i < devCount; i++) {
			EonPathDevStats devStat = new EonPathDevStats(Tool.shiftByte(
					msg.data, offset), this);
			devStats.add(devStat);
			// 16 header bytes plus 32 bytes per member device
			offset += 16 + 32
					* devStat.getMemberDeviceCount();
		}

		return devStats;
	}

	public String EonPathGetVersion() throws AgentException {
		String rc = "";
		Message msg = io.sendAndReceive(cmd.getDriverVersion());
		msg.chkStatus();
		int offset = 44;
		int len = 48;
		int i = 1;
		int temp = 0;
		// length of the zero-terminated version string
		for (; i <= len; i++) {

			int b = Tool.getInt(msg.data, offset++, 1);
			if (b == 0)
				break;
			temp = i;
		}
		rc = new String(Tool.getByte(msg.data, 44, 48)).substring(0, temp);
		return rc.trim();
	}

	/**
	 * Modal password prompt used by checkLockStatus. password is null after Cancel or after the
	 * window is closed, and holds the typed text after OK.
	 */
	public class JPasswordPanel extends JDialog {

		JLabel labPassword = new JLabel();

		JLabel labMsg = new JLabel();

		JPasswordField txtPassword = new JPasswordField();

		JPanel panPassword = new JPanel();

		JPanel panUpper = new JPanel();

		JButton butOk = new JButton();

		JButton butCancel = new JButton();

		String password = null;

		Frame parent = null;

		/**
		 * The true flag makes the dialog modal, so setVisible(true) returns only after the dialog
		 * is disposed.
		 */
		public JPasswordPanel(Frame parent) {
			super(parent, "Warning ", true);
			this.parent = parent;
			try {
				jbInit();
				pack();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		private void jbInit() throws Exception {
			labMsg
					.setText("You had lost the controller's lock, please Input Controller's Password:");
			labPassword.setText("Controller Password:");
			txtPassword.setText("");
			txtPassword.enableInputMethods(true);
			txtPassword.setPreferredSize(new Dimension(140, 25));
			this.getContentPane().setLayout(new BorderLayout());
			butOk.setText("OK");
			butOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					butOk_actionPerformed(e);
				}
			});
			butCancel.setText("Cancel");
			butCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					butCancel_actionPerformed(e);
				}
			});
			panUpper.add(labMsg, null);
			panPassword.add(labPassword, null);
			panPassword.add(txtPassword, null);
			panPassword.add(butOk, null);
			panPassword.add(butCancel, null);
			this.getContentPane().add("North", panUpper);
			this.getContentPane().add("South", panPassword);
			this.getRootPane().setDefaultButton(butOk);
		}

		/**
		 * Clears the previous answer, then centres the dialog over the parent before showing it.
		 * Example: an 800×600 parent at (100, 50) and a 400×100 dialog place it at (300, 300).
		 */
		@Override
		public void setVisible(boolean f) {
			this.password = null;
			txtPassword.requestFocus(true);

			Dimension screenSize = parent.getSize();
			Dimension frameSize = this.getSize();
			if (frameSize.height > screenSize.height) {
				frameSize.height = screenSize.height;
			}

			if (frameSize.width > screenSize.width) {
				frameSize.width = screenSize.width;
			}

			this.setLocation(parent.getX() + (screenSize.width - frameSize.width)
					/ 2, parent.getY() + (screenSize.height - frameSize.height)
					/ 2);
			super.setVisible(f);
		}

		void butOk_actionPerformed(ActionEvent e) {
			// A missing text is turned into an empty string, so only Cancel yields null.
			password = txtPassword.getText();
			if (password == null)
				password = "";
			this.dispose();
		}

		void butCancel_actionPerformed(ActionEvent e) {
			password = null;
			this.dispose();
		}
	}

	/**
	 * Rebuilds the devices list the same way as getAllComm, using the same request and layout
	 * choice.
	 */
	public void getBASData(long basUID, int deviceID) throws AgentException {
		devices.clear();
		Message msg = io.sendAndReceive(cmd.getAllComm());
		msg.chkStatus();
		if (proMaj == (byte) 4 && proMin == (byte) 0)// IPv6
		{
			setAllCommReply(msg,DeviceSizeIPv6);
		} else {
			setAllCommReply(msg,DeviceSizeIPv4);
		}
	}
}
