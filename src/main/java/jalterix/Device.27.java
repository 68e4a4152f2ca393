package jalterix;
import jalterix.data.DataManager;
import jalterix.data.EIObject;
import jalterix.dataService.BAT;
import jalterix.dataService.BackupSchedule;
import jalterix.dataService.MediaExtentId;
import jalterix.dataService.SAS;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import jalterix.dataService.dataServiceCode;
import jalterix.message.CreateDataServiceCmd;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import tool.Tool;

public class Device implements Cloneable{
	CreateDataServiceCmd dcmd;
	//raid's data manage
	public DataManager dataManager = new DataManager();
	public boolean support371FW=false;
	public boolean supportMediaExtentAccess = false;
	public int objInterfaceIdCode=-1;
	public int objInterfaceIdCode_mediaExtentAccess=-1;
	/**
	 * Evaluated once when the class loads, so changing isForNewFirmware afterwards does not change
	 * the delete opcode.
	 */
	public static int deleteCode=isForNewFirmware?162:34;

	public synchronized void refreshSMPs(long srcSMSUid) throws AgentException,EIException{
		ArrayList SMPs = dataManager.getEIObjects(32);
		ArrayList VirtualSMPs = dataManager.getEIObjects(38);
		SMP smp = null;
		byte output[] = null;
		int addiStatus = 0;
		long SMPUid = 0;
		int n=96;
		if(SMPs == null)
		{
			SMPs = new ArrayList();
			dataManager.addData(32,SMPs);
		}
		else
		{
			// Drops only the cached SMPs that came from this source SMS. Those from other sources
			// stay, and the dropped ones are re-read below.
			ArrayList tmp = (ArrayList)SMPs.clone();
			SMPs.clear();
			for(Iterator i = tmp.iterator();i.hasNext();)
			{
				smp = (SMP)i.next();
				if(smp.getSrcSMSUid() != srcSMSUid)
					SMPs.add(smp);
			}
		}
		
		if(VirtualSMPs == null)
		{
			VirtualSMPs = new ArrayList();
			dataManager.addData(38,VirtualSMPs);
		}
		else
		{
			ArrayList tmp = (ArrayList)VirtualSMPs.clone();
			VirtualSMPs.clear();
			for(Iterator i = tmp.iterator();i.hasNext();)
			{
				smp = (SMP)i.next();
				// Virtual SMPs from other sources are kept. Those from this source are rebuilt by
				// the loop.
				if(smp.getSrcSMSUid() != srcSMSUid && smp.isVirtualSMP())
					VirtualSMPs.add(smp);
			}
		}
		byte out[] = new byte[n];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		while(addiStatus == 0)
		{
			// Pages through the SMPs of this source SMS, using the last SMP uid as a cursor that
			// starts at 0. Additional status 1 means no more entries. Any other nonzero value ends
			// the loop after this entry is stored.
			getControllerConfiguration(1,2,dcmd.get_or_delObj(head,1,34,0,-1,srcSMSUid,SMPUid),out);
			output = Tool.shiftByte(out,16);
			addiStatus = Tool.getInt(output,6,2);
			this.chkStatus(output);
			
			if(addiStatus == 1)
				break;
			smp = new SMP(Tool.shiftByte(output,8),this);
			SMPUid = smp.getSMPUid();
			SMPs.add(smp);
			
			if(smp.isVirtualSMP())
				VirtualSMPs.add(smp);
		}
	}
	private synchronized void initAllSMP()throws AgentException,EIException{
		// Cloned so removing queued SMSs below leaves the cached SMS list unchanged.
		ArrayList smss = (ArrayList)dataManager.getEIObjects(31).clone();
		HashMap hashSMPs = new HashMap();
		HashMap virtualSMPMap = new HashMap();
		SMP smp = null;SMS sms = null;
		byte output[] = null;
		byte out[] = new byte[96];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		
		ArrayList tmp = new ArrayList();
		ArrayList tmpVP = new ArrayList();
		
		int addiStatus = 0;
		long SMPUid = 0;
		
		while(smss.size() > 0){
			addiStatus = 0;
			SMPUid = 0;
			sms = (SMS)smss.remove(0);
			while(addiStatus == 0)
			{
				getControllerConfiguration(1,2,dcmd.get_or_delObj(head,1,34,0,-1,sms.getSMSUid(),SMPUid),out);
				output = Tool.shiftByte(out,16);
				addiStatus = Tool.getInt(output,6,2);
				this.chkStatus(output);
				
				if(addiStatus == 1)
					break;
				
				byte[] rawData = Tool.shiftByte(output,8);
				smp = new SMP(rawData,this);
				// Keyed by id string, so an SMP returned by more than one SMS is kept once.
				hashSMPs.put(smp.getSMPIdString(),smp);
				if(smp.isVirtualSMP())
					virtualSMPMap.put(smp.getSMPIdString(),smp);
				SMPUid = smp.getSMPUid();
				// An SMP whose destination is another pending SMS removes that SMS from the queue,
				// so the same pair is not enumerated twice. Reaching an SMP that points back to
				// its own source ends paging for that SMS.
				if(smp.getDstSMSUid()==sms.getSMSUid())
					break;
				else {
					for(Iterator i = smss.iterator();i.hasNext();)
					{
						SMS tsms = (SMS)i.next();
						if(tsms.getSMSUid() == smp.getDstSMSUid())
						{
							i.remove();
							break;
						}
					}
				}
			}
		}
		tmp.addAll(hashSMPs.values());
		tmpVP.addAll(virtualSMPMap.values());
		
		ArrayList SMPs = dataManager.getEIObjects(32);
		if(SMPs == null)
		{
			SMPs = new ArrayList();
			dataManager.addData(32,SMPs);
		}
		// The old list object is emptied before the new one is stored, so any holder of the
		// previous reference sees it cleared rather than stale.
		SMPs.clear();
		dataManager.addData(32,tmp);
		ArrayList VIRTUAL_SMPs = dataManager.getEIObjects(38);
		if(VIRTUAL_SMPs == null)
		{
			VIRTUAL_SMPs = new ArrayList();
			dataManager.addData(38,VIRTUAL_SMPs);
		}
		VIRTUAL_SMPs.clear();
		dataManager.addData(38,tmpVP);
	}
	public synchronized void initAllSMSAndSMP() throws AgentException,EIException{
		for(Iterator i = dataManager.getEIObjects(20).iterator();i.hasNext();)
			initAllSMS(((SAS)i.next()).getSASUid());
		initAllSMP();
	}
	public synchronized SMS updateSMS(SMS oldSMS) throws AgentException,EIException{
		byte[] data = new byte[48+24+72];
		getSMSData(oldSMS.getSASUid(),oldSMS.getSMSUid(),data);

		// Reply data starts 24 bytes into the buffer, after the transport header and status block.
		oldSMS.source = Tool.shiftByte(data,24);
		return oldSMS.mapping();
	}
	public synchronized SMP updateSMP(SMP oldSMP) throws AgentException,EIException{
		byte[] data = new byte[48+24+52];
		getSMPData(oldSMP.getSASUid(),oldSMP.getSrcSMSUid(),oldSMP.getSMPUid(),data);
		oldSMP.source = Tool.shiftByte(data,24);
		oldSMP.mapping();
		ArrayList vsmps = dataManager.getEIObjects(38);
		// The SMP is removed and re-added only if it is still virtual, so a type change after
		// mapping leaves the virtual list in step.
		vsmps.remove(oldSMP);
		if(oldSMP.isVirtualSMP() && !vsmps.contains(oldSMP))
			vsmps.add(oldSMP);
		return oldSMP;
	}
	public synchronized SMP updateSMPByTarget(SMP oldSMP) throws AgentException,EIException{
		byte[] data = new byte[48+24+52];
		SMS destSMS = oldSMP.destinationSMS;
		// Returns null when no destination SMS is set. On success a new SMP is built and oldSMP is
		// left unchanged.
		if(destSMS != null)
		{
			getSMPData(destSMS.getSASUid(),destSMS.getSMSUid(),oldSMP.getSMPUid(),data);
			return new SMP(Tool.shiftByte(data,24),this);
		}
		return null;
	}
	public synchronized void getSMSData(long SASUid,long SMSUid,byte[] outputData) throws AgentException, EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte output[] = null;
		int addiStatus = 0;

		getControllerConfiguration(1,2,dcmd.get_or_delObj(head,17,33,SASUid,-1,SMSUid,-1),outputData);
		output = Tool.shiftByte(outputData,16);
		addiStatus = Tool.getInt(output,6,2);
		this.chkStatus(output);	
	}

	public synchronized void getSMPData(long SASUid,long srcSMSUid,long SMPUid,byte[] outputData) throws AgentException, EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte output[] = null;
		int addiStatus = 0;
		
		getControllerConfiguration(1, 2,dcmd.get_or_delObj(head, 17, 34, SASUid, -1, srcSMSUid, SMPUid), outputData);
		output = Tool.shiftByte(outputData, 16);
		addiStatus = Tool.getInt(output, 6, 2);
		this.chkStatus(output);
	}
	public synchronized byte[] getBASData_raw(long SASUid,long BASUid) throws AgentException,EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte output[] = null;
		byte data[] = new byte[48+36+24];
		getControllerConfiguration(1,2,dcmd.get_or_delObj(head,17,17,SASUid,-1,BASUid,-1),data);
		output = Tool.shiftByte(data,16);
		this.chkStatus(output);
		return Tool.shiftByte(data,24);
	}
	public synchronized byte[] getBATData_raw(long SASUid, long BASUid, long BATUid) throws AgentException,EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte data[] = new byte[48+48+24];
		getControllerConfiguration(1,2,dcmd.get_or_delObj(head,17,18,SASUid,-1,BASUid,BATUid),data);
		this.chkStatus(Tool.shiftByte(data,16));
		return Tool.shiftByte(data, 24);
	}
	
	public synchronized byte[] createAndGetBAT_raw(long BASUid,long BATUid) throws AgentException,EIException{
		final int batCreateTimeOffset=56;
		byte out[] = new byte[56];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		getControllerConfiguration(1,2,dcmd.createBAT(head,BASUid,BATUid,0,""),out);
		byte[] output = Tool.shiftByte(out,16);
		this.chkStatus(output);
		long id=Tool.getLong(output, 24, 8);
		// A zero id is rejected before polling, which would otherwise wait on an object that does
		// not exist.
		if(id==0){
			throw new EIException(Tool.getInt(output,2,2),"Create BAT return id is zero" );
		}
		byte[] data = new byte[48+48+24];
		int time=0;
		// wait until the controller reports a creation time for the new BAT
		while(true){
			// Polls the new BAT by its 24-byte identifier, taken from reply offset 8, every 3.5 s
			// until the creation time is neither 0 nor -1.
			getControllerConfiguration(1,2,dcmd.get_or_deleteObjById(head,17,18,Tool.getByte(output,8,24)),data);
			this.chkStatus(Tool.shiftByte(data,16));
			// Offset 56 of the raw buffer is offset 32 of the record that is returned, since the
			// record starts at byte 24.
			time=Tool.getInt(data, batCreateTimeOffset, 4);
			if(time==0||time==-1){
				try{Thread.currentThread().sleep(3500);}catch(Exception e){}	
			}
			else{
				break;
			}
		}
		return Tool.shiftByte(data, 24);
	}
	
	public ArrayList GatherBATs_raw(long SASid,long BASid)throws AgentException,EIException{
		ArrayList rc = new ArrayList();
		byte[] out = new byte[48+48+24];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		EIObject bat=null;
		byte output[] = null;
		int addiStatus = 0;
		long BATUid = 0;
		
		while(addiStatus == 0)
		{
			getControllerConfiguration(1,2,dcmd.get_or_delObj(head,1,18,SASid,-1,BASid,BATUid),out);
			output = Tool.shiftByte(out,16);
			addiStatus = Tool.getInt(output,6,2);
			this.chkStatus(output);			
			if(addiStatus == 1)
				break;
			
			byte[] rawData = Tool.shiftByte(output,8);
			BATUid = Tool.getLong(rawData,16,8);
			// Records with a zero BAT uid are not returned.
			if(BATUid == 0)
				continue;
			rc.add(rawData);
		}	
		return rc;
	}
	public void	setBATLabel_raw(long SASUid,long BASUid,long BATUid,boolean name,String value) throws AgentException,EIException{
		BAT bat=null;
		if((bat=this.getBATObject(BATUid))!=null){
			// The write is skipped silently while a cached BAT has an operation that has not
			// completed.
			if(!bat.isOpCompleted()){return;}
		}		
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int idlen=24,type=18;
		// Attribute index 3 is used for the name and 4 otherwise. The value is trimmed before
		// sending.
		final String key = dataServiceCode.preDefinedObjAttribute[name?3:4];
		final byte[] attri=value.trim().getBytes();
		final byte[] out = new byte[24];
		getControllerConfiguration(1,2,dcmd.setObjAttribute(head,type,SASUid,-1,BASUid,BATUid,key,attri),out);
		byte[] output = Tool.shiftByte(out,16);
		this.chkStatus(output);
	}
	public String getBATLabel_raw(long SASUid,long BASUid,long BATUid,boolean name) throws AgentException,EIException{
		BAT bat = null;
		if((bat=this.getBATObject(BATUid))!=null){
			// Returns an empty label while a cached BAT has an operation in progress.
			if(bat.isOpInProgress()){return "";}
		}
		String ret="";
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int idlen=24,type=18;
		String key = dataServiceCode.preDefinedObjAttribute[name?3:4];
		// Leaves room for an attribute value of up to 1024 bytes after the header, id and key.
		byte[] out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1,2,dcmd.getObjAttribute(head,type,SASUid,-1,BASUid,BATUid,key),out);
		byte[] output = Tool.shiftByte(out,16);
		this.chkStatus(output);
		Tool.getInt(output,20,2);
		int attriLen = Tool.getInt(output,16,2);
		int attriOff = Tool.getInt(output,18,2);
		ret = new String(Tool.getByte(output,attriOff,attriLen));
		return ret;
	}
	public long setBASActive_raw(long basID,long batID,int purge_prune_Id) throws AgentException, EIException{
		final byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		final byte[] out = new byte[56];
		getControllerConfiguration(1,2,dcmd.setBATActive(head,basID,batID,purge_prune_Id),out);
		byte[] output = Tool.shiftByte(out,16);
		this.chkStatus(output);
		// Read from the unshifted buffer, so this is offset 24 of the status block. A zero id is
		// reported as failure.
		final long id=Tool.getLong(out, 40, 8);
		if(id==0){
			throw new EIException(1,"Active BAS failed, return 0 BAT ID");
		}
		return id;
	}
	
	public synchronized void deleteBAT_raw(byte[] bat_data) throws AgentException,EIException{
		byte[] out = new byte[40];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		// bat_data holds three 8-byte uids in order: SAS at 0, BAS at 8, BAT at 16. The first 24
		// bytes also serve as the object id when polling.
		getControllerConfiguration(1,2,dcmd.get_or_delObj(head,deleteCode,18,Tool.getLong(bat_data, 0, 8),-1,Tool.getLong(bat_data, 8, 8),Tool.getLong(bat_data, 16, 8)),out);
		byte[] output = Tool.shiftByte(out,16);
		this.chkStatus(output);
		byte[] data = new byte[48+48+24];
		int time=0;
		// poll until the BAT is gone or reports a time
		while(true){
			getControllerConfiguration(1,2,dcmd.get_or_deleteObjById(head,17,18,Tool.getByte(bat_data,0,24)),data);
			try{
				// A failed status on re-read means the BAT no longer exists, which is taken as the
				// delete being complete.
				this.chkStatus(Tool.shiftByte(data,16));
			}catch(Exception e){
				break;
			}
			time=Tool.getInt(data, 56, 4);
			if(time==0||time==-1){
				try{Thread.currentThread().sleep(3500);}catch(Exception e){}	
			}
			else{
				break;
			}
		}
		return;
	}
	
	public void setBackupSchedule_raw(long SASUid,long BASUid,BackupSchedule schedule) throws AgentException,EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int idlen=16,type=17;
		final String key = "BASBackupSchedule";
		byte[] attri;
		try{
			ByteArrayOutputStream bs=new ByteArrayOutputStream();
			bs.write(schedule.toListData());
			attri=bs.toByteArray();
		}
		catch(Exception e){e.printStackTrace();attri=new byte[0];}
		final byte[] out = new byte[24];
		getControllerConfiguration(1,2,dcmd.setObjAttribute(head,type,SASUid,-1,BASUid,-1,key,attri),out);
		byte[] output = Tool.shiftByte(out,16);
		this.chkStatus(output);
		return;		
	}
	public synchronized int getBASPurgeID_raw(long sasID,long basID) throws AgentException,EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int idlen=16,type=17;
		String key = "BASBackupSchedule";
		byte[] out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1,2,dcmd.getObjAttribute(head,type,sasID,-1,basID,-1,key),out);
		byte[] output = Tool.shiftByte(out,16);
		this.chkStatus(output);
		int attriLen = Tool.getInt(output,16,2);
		int attriOff = Tool.getInt(output,18,2);
		if(attriLen>0){
			int desLen=Tool.getInt(output,attriOff+2,2);
			// The purge id is the 4-byte value at offset 4 of the attribute, read through a slice
			// whose length comes from attribute offset 2. A missing attribute returns -1.
			desLen=Tool.getInt(Tool.getByte(output,attriOff,desLen), 4, 4);
			return desLen;
		}
		return -1;
	}
	public String getSMPLabel_raw(long SASUid, long SMPUid,long SMSUid,String key) throws AgentException,EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int idlen=24,type=34;
		byte[] out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1,2,dcmd.getObjAttribute(head,type,SASUid,-1,SMSUid,SMPUid,key),out);
		byte[] output = Tool.shiftByte(out,16);
		int attriLen = Tool.getInt(output,16,2);
		int attriOff = Tool.getInt(output,18,2);
		return new String(Tool.getByte(output,attriOff,attriLen));

	}
	public void initAllMediaExtentId()throws AgentException,EIException{
		// Media extent data is only loaded when 371 firmware and media extent access are both
		// supported. Otherwise list 42 keeps whatever it held.
		if(!support371FW()||!supportMediaExtentAccess) 
			return;
		else
		{
			ArrayList meIds = new ArrayList();
			meIds.addAll(getMediaExtentIds((byte)0x00));
			dataManager.addData(42,meIds);
			initAllExtendedHostInfo();
		}
	}
	public void initAllExtendedHostInfo()throws AgentException,EIException{
		ArrayList meIds = dataManager.getEIObjects(42);
		ArrayList meHostInfos = new ArrayList();
		MediaExtentId mediaExtentId = null;
		for(Iterator i = meIds.iterator();i.hasNext();){	
			mediaExtentId = (MediaExtentId)i.next();	
			
			ArrayList meHostInfo = null;
			try{
				meHostInfo = getMediaExtendedHostInfo(mediaExtentId);
			}catch(Exception e){
				e.printStackTrace();
				Tool.printDebugMsg("initAllExtendedHostInfo fail !");
				if(e instanceof EIException){ 
					// Status 65535 with additional status 24 clears this extent's host info and
					// moves on. Other failures are logged and also end with the host info cleared,
					// because meHostInfo stays null.
					if(((EIException)e).status==65535&&((EIException)e).addStatus==24){
					mediaExtentId.setMeHostInfo(null);
					continue;
					}
				}
				// other failures do not stop the scan
			}
			if(meHostInfo != null && meHostInfo.size() > 0){
			meHostInfos.addAll(meHostInfo);
			mediaExtentId.setMeHostInfo(meHostInfo);}					
			else
			mediaExtentId.setMeHostInfo(null);
		}
		dataManager.addData(43,meHostInfos);
		
	}	
	public ArrayList getMediaExtentIds(byte priOrSec) throws AgentException, EIException{
		ArrayList rc=new ArrayList();
		final int MAX_ENTRY_COUNT=120;
		byte out[] = new byte[44+MAX_ENTRY_COUNT*16];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
		byte[] output = null;
		int addiStatus = 0;
		int sqN = 0;
		int index = 3;
		int totalCount = -1; 
		int getCount = -1;

		// Pages of up to 120 sixteen-byte entries (reply buffer 44 + 120*16 = 1964 bytes). The
		// total is read from the first reply only, and the loop runs until that many entries are
		// collected.
		while(totalCount == -1 || rc.size() < totalCount)
		{
			this.getControllerConfiguration(1,2,dcmd.getMediaExtentIdList(head,sqN,index,MAX_ENTRY_COUNT),out,priOrSec);
			output = Tool.shiftByte(out,16);
			int status = Tool.getInt(output, 4,2);//4-5
			addiStatus = Tool.getInt(output,6,2);
			if(status == -1 && addiStatus == 17){
				// busy: restart the enumeration from the beginning
				sqN = 0;
				index = 3;
				totalCount = -1;
				rc.clear();
				continue;
			}
			this.chkStatus(output);
			if(totalCount == -1 )
				totalCount = Tool.getInt(output,16,4);//16-19
			getCount = Tool.getInt(output,20,2);//20-21
			sqN = Tool.getInt(output,8,4);//8-11
			int MEILO = Tool.getInt(output,22,2);//22-23
			// The next request starts at the returned index plus one per entry read. For example,
			// index 3 with 120 entries gives 123.
			index = Tool.getInt(output,12,4);//12-15
			for(int i = 0; i < getCount ; i++)
			{
				MediaExtentId mediaExtentId = new MediaExtentId(Tool.getByte(output,MEILO+(16*i),16),this);
				rc.add(mediaExtentId);
				index++;
			}
		}
		return rc;
	}
	public void setAssignLDToController(long ldid,String ip,int remoteid)	throws Exception,EIException{
		
		// A null address is sent as an empty string rather than rejected.
		if(ip == null)
			ip = new String("");
		ArrayList ips=new ArrayList();
		ips.add(ip);
		setAssignLDToController(ldid, ips, remoteid);
	}
	public void setAssignVVToController(ArrayList ldids,String ip,int remoteid)	throws Exception,EIException{
		
		if(ip == null)
			ip = new String("");
		
		for(int i=0;i<ldids.size();i++){
			setAssignVVToController(((Long)ldids.get(i)).longValue(),ip,remoteid);
		}
	}
	
	public void setAssignVVToController(ArrayList ldids,String[] ips,int remoteid)	throws Exception,EIException{
		ArrayList ipsarray=new ArrayList();
		for(int i=0;i<ips.length;i++)
			ipsarray.add(ips[i]);
		for(int i=0;i<ldids.size();i++){
			setAssignVVToController(((Long)ldids.get(i)).longValue(),ipsarray,remoteid);
		}
	}

	public void setAssignVVToController(long ldid,String ip,int remoteid)	throws Exception,EIException{
		if(ip == null)
			ip = new String("");
		ArrayList ips=new ArrayList();
		ips.add(ip);
		setAssignVVToController(ldid, ips, remoteid);
	}

	public void setAssignLDToController(long ldid,String[] ips,int remoteid) throws Exception,EIException{
		ArrayList ipsarray=new ArrayList();
		for(int i=0;i<ips.length;i++)
			ipsarray.add(ips[i]);
		setAssignLDToController(ldid, ipsarray, remoteid);
	}
	public void setAssignLDToController(long ldid,ArrayList ips,int remoteid) throws Exception,EIException{
		// Reloads media extent ids and host info from the controller first, so matching is done
		// against current data.
		this.initAllMediaExtentId();
		MediaExtentId meId=null;
		ArrayList meIds=dataManager.getEIObjects(42);
		Iterator list = meIds.iterator();
 		for(;list.hasNext();){
			meId=(MediaExtentId)list.next();
			if(ldid==meId.getLdLvId()){
				// An iSCSI controller is sent each address as bytes. Other controllers get no host
				// list. Every extent with a matching LD id is updated.
				if(isISCSI()){//for iscsi controller
					int cnt=ips.size();
					byte[][] tmp=new byte[cnt][];
					for(int i=0;i<cnt;i++){
						tmp[i]=(byte[])Tool.getIpByte((String)ips.get(i));
					}
					setMediaExtendedHostInfo(meId.source,remoteid,tmp,null);
				}
				else{
					setMediaExtendedHostInfo(meId.source,remoteid,(byte[][])null,null);// null for fc controller
				}
			}

		}
	}
}
