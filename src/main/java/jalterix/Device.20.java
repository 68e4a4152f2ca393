package jalterix;
import jalterix.data.DataManager;
import jalterix.data.LdOpSetting;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;
import jalterix.dataService.SASMediaExtent;
import jalterix.dataService.dataServiceCode;
import jalterix.message.CreateDataServiceCmd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import tool.Tool;

public class Device implements Cloneable
{
	CreateDataServiceCmd dcmd;
	public int uid;

	public DataManager dataManager = new DataManager();

	// EI spec version
	String eiSpecVer = "";
	public boolean support347FW = false;
	public boolean support348FW = false;
	public boolean support349FW = false;
	public boolean support351FW = false;
	public boolean support361FW = false;
	public boolean support371FW = false;
	public boolean support377FW = false;
	public boolean support381FW = false;

	public boolean supportSnapshot = false;
	
	public boolean supportMediaExtentAccess = false;

	public boolean supportIscsiIQN = true;

	// Some new EI object need to initial a object identifier code using set obj identifier cmd.
	public int objInterfaceIdCode = -1;
	public int objInterfaceIdCode_mediaExtentAccess = -1;

	public LdOpSetting chkLdOp = null;

	// Dummy key license, 0 : dummy key is not supported.
	public int dummyKeyType = 0;
	// Scale-Out support. -1 : Scale-Out not supported.
	public int scaleOut = -1;

	public int getMaxDiskArrayInAPool(){
		int rc = 0;

		HashMap preDefinedLimitSpec = dataManager.getEIObjectsInMap(29);

		try{
			// A missing map, a missing key or a non-numeric string all return 0. The limits in map
			// 29 are stored as strings.
			rc = Integer.parseInt((String)preDefinedLimitSpec.get("maximumDiskArrayInAPool"));
		}
		catch(Exception e){

		}

		return rc;
	}

	public int getMaxVolumeInAPool(){
		int rc = 0;

		HashMap preDefinedLimitSpec = dataManager.getEIObjectsInMap(29);

		try{
			rc = Integer.parseInt((String)preDefinedLimitSpec.get("maximumVolumeInAPool"));
		}
		catch(Exception e){

		}

		return rc;
	}

	public int getMaxSnapshotImagesInAPool(){
		int rc = 0;

		HashMap preDefinedLimitSpec = dataManager.getEIObjectsInMap(29);

		try{
			rc = Integer.parseInt((String)preDefinedLimitSpec.get("maximumSnapshotImagesInAPool"));
		}
		catch(Exception e){

		}

		return rc;
	}


	public int getMaxSourceVolumeInAPoolForReplication(){
		int rc = 0;

		HashMap preDefinedLimitSpec = dataManager.getEIObjectsInMap(29);

		try{
			rc = Integer.parseInt((String)preDefinedLimitSpec.get("maximumSourceVolumeInAPoolForReplication"));
		}
		catch(Exception e){

		}

		return rc;
	}

	public int getMaxConcurrentPairOfASourceVolume(){
		int rc = 0;

		HashMap preDefinedLimitSpec = dataManager.getEIObjectsInMap(29);

		try{
			rc = Integer.parseInt((String)preDefinedLimitSpec.get("maximumPairOfASourceVolume"));
		}
		catch(Exception e){

		}

		return rc;
	}

	public int getMaxConcurrentPairOfAPool(){
		int rc = 0;

		HashMap preDefinedLimitSpec = dataManager.getEIObjectsInMap(29);

		try{
			rc = Integer.parseInt((String)preDefinedLimitSpec.get("maximumPairOfAPool"));
		}
		catch(Exception e){

		}

		return rc;
	}

	public int getMaxBATcanMap(){
		HashMap globalAttributeMap = dataManager.getEIObjectsInMap(24);

		int rc = 0;

		try{
			// Values in map 24 are Integer objects. A null value fails unboxing and returns 0.
			rc = (Integer)globalAttributeMap.get(dataServiceCode.GlobalAttribute[3]);
		}
		catch(Exception e){

		}

		return rc;
	}

	public int getMaxBATPerBAS(){
		HashMap globalAttributeMap = dataManager.getEIObjectsInMap(24);

		int rc = 0;

		try{
			rc = (Integer)globalAttributeMap.get(dataServiceCode.GlobalAttribute[1]);
		}
		catch(Exception e){

		}

		return rc;
	}

	public int getSnapshotProductLevel() {
		HashMap globalAttributeMap = dataManager.getEIObjectsInMap(24);

		int rc = 0;

		try {
			rc = (Integer) globalAttributeMap.get(dataServiceCode.GlobalAttribute[0]);
		} catch (Exception ex) {

		}

		return rc;
	}

	public boolean supportRedundantIP(){
		// All three conditions must hold.
		if(this.supportNewIPStruc() && this.isRedundantEnabled() && this.supportIscsiIQN())
			return true;
		else
			return false;
	}

	public boolean supportRModelIPV4Only(){
		return true;
	}

	public boolean supportPartitionName(){
		String fw="03.02";

		// eiSpecVer must hold a numeric version before this runs, or parseFloat throws.
		float curEIvalue = Float.parseFloat(this.eiSpecVer);

		if (curEIvalue >= Float.parseFloat(fw))
			return true;
		else
			return false;
	}


	/**
	 *Check if current EI version on this device support part of EI commands.
	 *
	 * @param curEI current EI Version
	 */
	public void chkEIVersion(String curEI){
		String fw347="02.31";
		String fw348="02.32";
		String fw349="02.33";
		String fw361="03.01";
		String fw371="03.21";
		String fw377="03.41";
		String fw381="03.51";

		// Versions are compared as floats, so the minor part counts as a decimal fraction. For
		// example, "03.21" gives 3.21 and sets the 347 through 371 flags but not 377 or 381. Flags
		// are only ever set, never cleared, and non-numeric input throws NumberFormatException.
		float curEIvalue = Float.parseFloat(curEI);

		// The 351 flag shares the 347 threshold (02.31).
		if (curEIvalue >= Float.parseFloat(fw347)){
			this.support347FW = true;
			this.support351FW = true;
		}

		if (curEIvalue >= Float.parseFloat(fw348))
			this.support348FW = true;

		if (curEIvalue >= Float.parseFloat(fw349))
			this.support349FW = true;

		if (curEIvalue >= Float.parseFloat(fw361))
			this.support361FW = true;
		
		if (curEIvalue >= Float.parseFloat(fw371))
			this.support371FW = true;

		if (curEIvalue >= Float.parseFloat(fw377))
			this.support377FW = true;
		
		if (curEIvalue >= Float.parseFloat(fw381))
			this.support381FW = true;

	}

	public void initLDOpProperty(boolean isSupportLDMigration){
		// chkEIVersion must run first. Until then support347FW is false and the default settings
		// are used.
		if(!this.support347FW)
			chkLdOp = new LdOpSetting();
		else
			chkLdOp = new LdOpSetting("ldOPSettingFW347.def", isSupportLDMigration);
	}

	public String toString(){
		if(this.getPage18() != null){
			// uid is widened to long, so a negative uid prints as 16 hex digits. For example, -1
			// prints as ffffffffffffffff.
			return "Device(UID:" + Long.toHexString(this.uid) + ", Name:" + this.getControllerName() + ", Model:" + this.getModelName() + ")";
		}else{
			return "Device(UID:" + Long.toHexString(this.uid) + ")";
		}
	}

	private boolean IRCmdInProgress = false;

	public void setIRCmdInProgress(boolean b){
		IRCmdInProgress = b;
	}

	public boolean getIRCmdInProgress(){
		return IRCmdInProgress;
	}

	public synchronized void initObjInterfaceIdentifierCode() throws AgentException, EIException{
		//get object interface identifier for data services

		int OIIS = "Infortrend Data Services".length();

		// The reply buffer is 28 bytes plus the name length. This 24-character name gives 52
		// bytes.
		byte[] out = new byte[28 + OIIS];

		getControllerConfiguration(0x01, 0x02, dcmd.getInitObjInterfaceIdentifier("Infortrend Data Services"), out);

		int sta = Tool.getInt(out, 4, 2);

		// After the 16-byte header, bytes 4-5 give the length and bytes 6-7 the offset of the
		// identifier list. Bytes 2-3 of that list give the offset of the 2-byte code.
		if(sta == 0){
			out = Tool.shiftByte(out, 16);
			int IISLLL = Tool.getInt(out, 4, 2);
			int IISLLO = Tool.getInt(out, 6, 2);

			byte[] IISLL = Tool.getByte(out, IISLLO, IISLLL);

			Tool.getInt(IISLL, 0, 2);
			int offset1 = Tool.getInt(IISLL, 2, 2);
			objInterfaceIdCode = Tool.getInt(IISLL, offset1, 2);

			// Only a positive code enables snapshots. If the global attributes then fail to load,
			// snapshot support is turned off again.
			if(objInterfaceIdCode > 0){
				supportSnapshot = true;
				try{
					initGlobalAttribute();
				}catch(Exception e){
					e.printStackTrace();
					supportSnapshot = false;
				}
			}
		}

		// Media extent access is probed only on devices at EI 03.21 or later. Its 28-character
		// name gives a 56-byte buffer.
		if(support371FW()){

			int length = "Media Extent Access Services".length();
			out = new byte[28 + length];
			getControllerConfiguration(0x01, 0x02, dcmd.getInitObjInterfaceIdentifier("Media Extent Access Services"), out);

			int status = Tool.getInt(out, 4, 2);
			if(status == 0) {
				out = Tool.shiftByte(out, 16);
				int IISLLL = Tool.getInt(out, 4, 2);
				int IISLLO = Tool.getInt(out, 6, 2);

				byte[] IISLL = Tool.getByte(out, IISLLO, IISLLL);

				Tool.getInt(IISLL, 0, 2);
				int offset1 = Tool.getInt(IISLL, 2, 2);
				objInterfaceIdCode_mediaExtentAccess = Tool.getInt(IISLL, offset1, 2);

				if(objInterfaceIdCode_mediaExtentAccess > 0){

					supportMediaExtentAccess = true;
				}
			}
		}

		try{
			int[] eisodumRet = miscGetDummyKeyLicenseInfo();

			// Any failure reading the dummy key license falls back to 0, meaning not supported.
			dummyKeyType = eisodumRet[1];
		}
		catch(Exception e){
			dummyKeyType = 0;
		}

		try{
			int[] scaleRet = miscGetScaleOutLicenseInfo();

			// A first value of 0xFFFF leaves scaleOut unchanged, which is -1 unless set earlier. A
			// lookup failure always resets it to -1.
			if(scaleRet[0] != 0xFFFF)
				scaleOut = scaleRet[1];
		}catch(Exception e){
			scaleOut = -1;
		}
	}

	/**
	 * Refreshes the given BAT with the data read from the controller.
	 * 
	 * @param oldBAT BAT to refresh
	 * 
	 * @return the same BAT object, refreshed.
	 *
	 *@throws AgentException
	 *@throws EIException
	 */
	public synchronized BAT updateBAT(BAT oldBAT) throws AgentException, EIException{
		byte[] data = new byte[120];
		getBATData(oldBAT.getSASUid(), oldBAT.getBASUid(), oldBAT.getBATUid(), data);

		//mapping data	
		oldBAT.source = Tool.shiftByte(data, 24);
		oldBAT.mapping();

		//update virtual volume, virtual snapshot and async lists
		ArrayList vvs = dataManager.getEIObjects(35);
		vvs.remove(oldBAT);
		ArrayList vss = dataManager.getEIObjects(36);
		vss.remove(oldBAT);
		ArrayList vas = dataManager.getEIObjects(37);
		vas.remove(oldBAT);
		dataManager.getEIObjects(23);
		if(oldBAT.isVirtualVolume() && !vvs.contains(oldBAT))
			vvs.add(oldBAT);
		else if(oldBAT.isVirtualSnapshot() && !vss.contains(oldBAT))
			vss.add(oldBAT);
		else if(oldBAT.isBATForAsync() && !vas.contains(oldBAT))
			vas.add(oldBAT);

		return oldBAT;
	}

	public synchronized BAS updateBAS(BAS oldBAS) throws AgentException, EIException{

		byte[] data = new byte[124];
		getBASData(oldBAS.getSASUid(), oldBAS.getBASUid(), data);

		//mapping data
		oldBAS.source = Tool.shiftByte(data, 24);

		ArrayList fvvs = dataManager.getEIObjects(34);
		fvvs.remove(oldBAS);
		ArrayList fvss = dataManager.getEIObjects(39);
		fvss.remove(oldBAS);
		ArrayList fvsa = dataManager.getEIObjects(40);
		fvsa.remove(oldBAS);

		// The BAS is classified from its new source bytes and added to at most one of the three
		// lists.
		if(oldBAS.isBASForVirtualVolume())
			fvvs.add(oldBAS);
		else if(oldBAS.isBASForVirtualSnapshot())
			fvss.add(oldBAS);
		else if(oldBAS.isBASForVolPairAsync())
			fvsa.add(oldBAS);

		return oldBAS;
	}

	public synchronized SAS updateSAS(SAS oldSAS) throws AgentException, EIException{
		// get data
		byte[] data = new byte[104];
		getSASData(oldSAS.getSASUid(), data);

		//mapping data
		oldSAS.source = Tool.shiftByte(data, 24);
		oldSAS.mapping();

		//update pools 
		ArrayList pools = dataManager.getEIObjects(33);
		// The SAS is removed and re-added only if it is still a pool, so a SAS that stopped being
		// a pool leaves the list.
		pools.remove(oldSAS);
		if(oldSAS.isPool())
			pools.add(oldSAS);

		return oldSAS;
	}

	public synchronized SASMediaExtent updateSASMediaExtent(SASMediaExtent oldSASMediaExtent) throws AgentException, EIException{

		byte[] data = new byte[144];
		getSASMediaExtentData(oldSASMediaExtent.getSASUid(), oldSASMediaExtent.getMediaExtentUid(), data);
		
		oldSASMediaExtent.source = Tool.shiftByte(data, 24);
		
		// The object returned by mapping is what callers get back, not necessarily
		// oldSASMediaExtent itself.
		return oldSASMediaExtent.mapping();
		
	}

	public synchronized void getBATData(long SASUid, long BASUid, long BATUid, byte[] outputData ) throws AgentException, EIException{
		// The request header is built from objInterfaceIdCode, so initObjInterfaceIdentifierCode
		// must have set it. Otherwise it stays at -1.
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte[] output = null;
		int addiStatus = 0;

		getControllerConfiguration(0x01, 0x02, 
				dcmd.get_or_delObj(head, 17, 18,
						SASUid, -1L, BASUid, BATUid), outputData);

		// The caller's buffer keeps the full reply. Only the status check works on the shifted
		// copy.
		output = Tool.shiftByte(outputData, 16);
   
        chkStatus(output); // Will throw exception
	}

	public synchronized void getBASData(long SASUid, long BASUid, byte[] outputData) throws AgentException, EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte[] output = null;
		int addiStatus = 0;

		getControllerConfiguration(0x01, 0x02, 
				dcmd.get_or_delObj(head, 17, 17,
						SASUid, -1L, BASUid, -1L), outputData);

		output = Tool.shiftByte(outputData, 16);
       
		addiStatus = Tool.getInt(output, 6, 2);
        chkStatus(output); // Will Throw Exception
	}

	public synchronized void getSASData(long sasId, byte[] outputData) throws AgentException, EIException{

		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte[] output = null;
		int addiStatus = 0;

		getControllerConfiguration(0x01, 0x02, 
				dcmd.get_or_delObj(head, 17, 1,
						sasId, -1L, -1L, -1L), outputData);

		output = Tool.shiftByte(outputData, 16);
      
		addiStatus = Tool.getInt(output, 6, 2);
        chkStatus(output); //Will Throw Exception
	}

	public synchronized void getSASMediaExtentData(long sasId, long sasMeId, byte[] outputData) throws AgentException, EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte[] output = null;
		int addiStatus = 0;

		getControllerConfiguration(0x01, 0x02, 
				dcmd.get_or_delObj(head, 17, 2,
						sasId, sasMeId, -1L, -1L), outputData);

		output = Tool.shiftByte(outputData, 16);
     
		addiStatus = Tool.getInt(output, 6, 2);
        chkStatus(output); //Will Throw Exception
	}

	public synchronized void initAllSASAndBASAndBAT() throws AgentException, EIException{
		byte[] out = new byte[104];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		SAS sas = null;
		byte[] output = null;
		int addiStatus = 0;
		long sasId = 0;

		ArrayList SASs = dataManager.getEIObjects(20);
		if(SASs == null){
			SASs = new ArrayList();
			dataManager.addData(20, SASs);
		}
		else{
			SASs.clear();
		}

		ArrayList BASs = dataManager.getEIObjects(22);
		if(BASs == null){
			BASs = new ArrayList();
			dataManager.addData(22, BASs);
		}
		else{
			BASs.clear();
		}

		ArrayList SAS_MEs = dataManager.getEIObjects(21);
		if(SAS_MEs == null){
			SAS_MEs = new ArrayList();
			dataManager.addData(21, SAS_MEs);
		}
		else{
			SAS_MEs.clear();
		}

		ArrayList BATs = dataManager.getEIObjects(23);
		if(BATs == null){
			BATs = new ArrayList();
			dataManager.addData(23, BATs);
		}
		else{
			BATs.clear();
		}

		ArrayList POOLs = dataManager.getEIObjects(33);
		if(POOLs == null){
			POOLs = new ArrayList();
			dataManager.addData(33, POOLs);
		}
		else{
			POOLs.clear();
		}

		ArrayList BASsForVolumes = dataManager.getEIObjects(34);
		if(BASsForVolumes == null){
			BASsForVolumes = new ArrayList();
			dataManager.addData(34, BASsForVolumes);
		}
		else{
			BASsForVolumes.clear();
		}

		ArrayList BASsForSnapshots = dataManager.getEIObjects(39);
		if(BASsForSnapshots == null){
			BASsForSnapshots = new ArrayList();
			dataManager.addData(39, BASsForSnapshots);
		}
		else{
			BASsForSnapshots.clear();
		}

		ArrayList VirtualVols = dataManager.getEIObjects(35);
		if(VirtualVols == null){
			VirtualVols = new ArrayList();
			dataManager.addData(35, VirtualVols);
		}
		else{
			VirtualVols.clear();
		}

		ArrayList VirtualSnapshots = dataManager.getEIObjects(36);
		if(VirtualSnapshots == null){
			VirtualSnapshots = new ArrayList();
			dataManager.addData(36, VirtualSnapshots);
		}
		else{
			VirtualSnapshots.clear();
		}

		ArrayList BATsForAsync = dataManager.getEIObjects(37);
		if(BATsForAsync == null){
			BATsForAsync = new ArrayList();
			dataManager.addData(37, BATsForAsync);
		}
		else{
			BATsForAsync.clear();
		}

		// The lists above are cleared before this check, so an unsupported device is left with
		// empty lists rather than stale ones.
		if(!supportSnapshot)
			throw new EIException(-1, "Snapshot not supported");

		// walk the SAS list, each call returns the SAS following sasId
		while(addiStatus == 0){
			getControllerConfiguration(0x01, 0x02, 
					dcmd.get_or_delObj(head, 1, 1,
							sasId, -1L, -1L, -1L), out);

			output = Tool.shiftByte(out, 16);
	   
	        addiStatus = Tool.getInt(output, 6, 2);
	        chkStatus(output);
			if(addiStatus != 1){
				byte[] rawData = Tool.shiftByte(output, 8);
				sas = new SAS(rawData, this);
				SASs.add(sas);
				if(sas.isPool())
					POOLs.add(sas);
				sasId = sas.getSASUid();
				// Media extents are skipped only for an online SAS whose create/delete state is 2.
				// Every offline SAS, and every online SAS in any other state, gets its extents
				// read.
				if(!sas.isOnline() || (sas.isOnline() && sas.getCreateDeleteState() != 2))
					initAllMediaExtents(sasId);

				initAllBAS(sasId);
			}
		}

		
		// These checks run only after every SAS, its extents and its BASs have been read. The BAS
		// checks come before the checks on the matching BATs.
		checkBASforVirtualVolume();

		checkVirtualVolume();

		checkBASforVirtualSnapshot();

		checkVirtualSnapshots();
		
		checkBASforVolPairAsync();
		
		checkBATForVolPairAsync();

		
	}
	
	public synchronized void initAllSASs() throws AgentException, EIException{
		if(!supportSnapshot)
			throw new EIException(-1, "Snapshot not supported");

		// The SAS and pool lists are replaced first. Media extents are then rebuilt from the
		// refreshed SAS list.
		refreshAllSASs();

		ArrayList tmpSASs = dataManager.getEIObjects(20);


		// The stored extent list is emptied before the refill, so the extents of a skipped SAS do
		// not remain.
		ArrayList SAS_MEs = dataManager.getEIObjects(21);
		if(SAS_MEs == null){
			SAS_MEs = new ArrayList();
			dataManager.addData(21, SAS_MEs);
		}
		else{
			SAS_MEs.clear();
		}


		SAS sas;
		for(int i = 0; i < tmpSASs.size(); i++){
			sas = (SAS)tmpSASs.get(i);
			Tool.printDebugMsg("sas.isOnline() " + sas.isOnline() + ", sas.getCreateDeleteState() " + sas.getCreateDeleteState());
			
			if(!sas.isOnline() || (sas.isOnline() && sas.getCreateDeleteState() != 2))
			{				
				Tool.printDebugMsg("initAllMediaExtents");
				initAllMediaExtents(sas.getSASUid());
			}
		}

		Tool.printDebugMsg("MEs " + new ArrayList(dataManager.getEIObjects(21))); 
	}


	public synchronized void refreshAllSASs() throws AgentException, EIException{
		byte[] out = new byte[104];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		SAS sas = null;
		byte[] output = null;
		int addiStatus = 0;
		long sasId = 0;
		ArrayList tmpSASs = new ArrayList();
		ArrayList tmpPools = new ArrayList();

		// Starting from id 0, each call returns the SAS after sasId. An additional status of 1
		// ends the walk, and chkStatus throws on an error status.
		while(addiStatus == 0){
			getControllerConfiguration(0x01, 0x02, 
					dcmd.get_or_delObj(head, 1, 1,
							sasId, -1L, -1L, -1L), out);

			output = Tool.shiftByte(out, 16);
	    
	        addiStatus = Tool.getInt(output, 6, 2);

	        chkStatus(output);
			if(addiStatus != 1){
				byte[] rawData = Tool.shiftByte(output, 8);
				sas = new SAS(rawData, this);
				tmpSASs.add(sas);
				if(sas.isPool())
					tmpPools.add(sas);
				sasId = sas.getSASUid();
			}
		}

		ArrayList SASs = dataManager.getEIObjects(20);
		if(SASs == null){
			SASs = new ArrayList();
			dataManager.addData(20, SASs);
		}

		ArrayList POOLs = dataManager.getEIObjects(33);
		if(POOLs == null){
			POOLs = new ArrayList();
			dataManager.addData(33, POOLs);
		}

		// New SASs are collected in temporary lists, so a failed walk leaves the stored lists
		// untouched. Once the walk succeeds, the old lists are emptied, so callers still holding
		// them see them empty.
		SASs.clear();
		dataManager.addData(20, tmpSASs);

		POOLs.clear();
		dataManager.addData(33, tmpPools);
	}

	public synchronized void refreahAllMediaExtents() throws AgentException, EIException{
		dataManager.getEIObjects(21);

		ArrayList SASs = dataManager.getEIObjects(20);
		Iterator i = SASs.iterator();

		SAS sas;
		while(i.hasNext()){
			sas = (SAS)i.next();
			// This condition reduces to "online and create/delete state 2". Those SASs are
			// skipped, matching the filter used when the SAS list is first built.
			if(sas.isOnline() && (!sas.isOnline() || sas.getCreateDeleteState() == 2))
				continue;
			else
				refreshMediaExtents(sas.getSASUid());
		}
	}

}
