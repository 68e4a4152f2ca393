package jalterix;
import jalterix.data.DataManager;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;
import jalterix.dataService.SASMediaExtent;
import jalterix.message.CreateDataServiceCmd;
import java.util.ArrayList;
import java.util.Iterator;
import tool.Tool;

/**
 * Device This class is a device obj. containing device info. and device ei
 * objs.
 * 
 * 
 */
public class Device implements Cloneable {
	CreateDataServiceCmd dcmd;
	public DataManager dataManager = new DataManager();

	public boolean supportSnapshot = false;

	public int objInterfaceIdCode = -1;

	/**
	 * Refresh the media extents of the given SAS in dataManager
	 * 
	 * @throws EIException
	 * @throws AgentException
	 */
	public synchronized void refreshMediaExtents(long SASUid) throws AgentException, EIException {
		ArrayList SAS_MEs = dataManager.getEIObjects(21);
		byte[] out = new byte[144];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		SASMediaExtent extent = null;
		byte[] output = null;
		int addiStatus = 0;
		long MEUid = 0;
		// Refresh ListOfMediaExtent for SAS
		if (SAS_MEs == null) {
			SAS_MEs = new ArrayList();
			dataManager.addData(21, SAS_MEs);
		}

		ArrayList tmp = new ArrayList();
		// page through the list until the controller reports no further entry
		while (addiStatus == 0) {
			getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 1,
					2, SASUid, MEUid, -1, -1), out);
			output = Tool.shiftByte(out, 16);
			Tool.printHexBytes(output, "refreshMediaExtents SAS " + SASUid);
			addiStatus = Tool.getInt(output, 6, 2);
			chkStatus(output);
			if (addiStatus != 1) {
				byte[] rawData = Tool.shiftByte(output, 8);
					extent = new SASMediaExtent(rawData, this);
				tmp.add(extent);
				MEUid = extent.getMediaExtentUid();
				Tool.printDebugMsg("SAS " + SASUid + ", MEUid " + MEUid + ", addiStatus " + addiStatus);
			}
		}

		ArrayList tmp2 = (ArrayList) SAS_MEs.clone();
		Iterator it = tmp2.iterator();
		while (it.hasNext()) {
			SASMediaExtent me = (SASMediaExtent) it.next();
				if (me.getSASUid() == SASUid) {
					Tool.printDebugMsg("remove orignal MEUid " + MEUid);
				it.remove();
			}
		}
		tmp2.addAll(tmp);
		dataManager.addData(21, tmp2);

	}

	/**
	 * Refresh ALL BASs by refresh each SAS BASs
	 * 
	 * @throws EIException
	 * @throws AgentException
	 */
	public synchronized void refreshAllBASs() throws AgentException, EIException {
		ArrayList SASs = dataManager.getEIObjects(20);
		Iterator it = SASs.iterator();
		while (it.hasNext()) {
			SAS sas = (SAS) it.next();
			refreshBASs(sas.getSASUid());
		}

	}

	/**
	 * Refresh the BAS lists of the given SAS in dataManager
	 * 
	 * @throws EIException
	 * @throws AgentException
	 */
	public synchronized void refreshBASs(long SASUid) throws AgentException, EIException {

		ArrayList BASs = dataManager.getEIObjects(22);
		if (BASs == null) {
			BASs = new ArrayList();
			dataManager.addData(22, BASs);
		}

		byte[] out = new byte[144];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		BAS bas = null;
		byte[] output = null;
		int addiStatus = 0;
		long BASUid = 0;

		ArrayList tmp = new ArrayList();
		ArrayList tmpBASForVV = new ArrayList();
		ArrayList tmpBASForVSI = new ArrayList();
		ArrayList tmpBASForAsync = new ArrayList();
		while (addiStatus == 0) {
			getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 1,
					17, SASUid, -1, BASUid, -1), out);
			output = Tool.shiftByte(out, 16);
			addiStatus = Tool.getInt(output, 6, 2);
			chkStatus(output);

			if (addiStatus != 1) {
				byte[] rawData = Tool.shiftByte(output, 8);
				bas = new BAS(rawData, SASUid, this);
				tmp.add(bas);

				if (bas.isBASForVirtualVolume()&&!tmpBASForVV.contains(bas))	
					tmpBASForVV.add(bas);
				if (bas.isBASForVirtualSnapshot()&&!tmpBASForVSI.contains(bas))
					tmpBASForVSI.add(bas);
				if (bas.isBASForAsyncTakeSI()&&!tmpBASForAsync.contains(bas))
					tmpBASForAsync.add(bas);

				BASUid = bas.getBASUid();
			}

		}

		ArrayList BASs_FOR_VIRTUAL_VOLs = dataManager.getEIObjects(34);
		if (BASs_FOR_VIRTUAL_VOLs == null) {
			BASs_FOR_VIRTUAL_VOLs = new ArrayList();
			dataManager.addData(34, BASs_FOR_VIRTUAL_VOLs);
		}

		ArrayList BASs_FOR_VIRTUAL_SNAPSHOTs = dataManager.getEIObjects(39);
		if (BASs_FOR_VIRTUAL_SNAPSHOTs == null) {
			BASs_FOR_VIRTUAL_SNAPSHOTs = new ArrayList();
			dataManager.addData(39, BASs_FOR_VIRTUAL_SNAPSHOTs);
		}

		ArrayList BASs_FOR_VOL_PAIR_ASYNC = dataManager.getEIObjects(40);
		if (BASs_FOR_VOL_PAIR_ASYNC == null) {
			BASs_FOR_VOL_PAIR_ASYNC = new ArrayList();
			dataManager.addData(40, BASs_FOR_VOL_PAIR_ASYNC);
		}
		
		ArrayList tmp2 = (ArrayList) BASs.clone();
		Iterator it = tmp2.iterator();
		while (it.hasNext()) {
			BAS bass = (BAS) it.next();

			if (bass.getSASUid() == SASUid) {
				it.remove();
			}
		}
		tmp2.addAll(tmp);

		ArrayList tmp3 = (ArrayList) BASs_FOR_VIRTUAL_VOLs.clone();
		Iterator it1 = tmp3.iterator();
		while (it1.hasNext()) {
			BAS bass = (BAS) it1.next();

			if (bass.getSASUid() == SASUid) {
				it1.remove();
			}
		}
		tmp3.addAll(tmpBASForVV);

		ArrayList tmp4 = (ArrayList) BASs_FOR_VIRTUAL_SNAPSHOTs.clone();
		Iterator it2 = tmp4.iterator();
		while (it2.hasNext()) {
			BAS bass = (BAS) it2.next();

			if (bass.getSASUid() == SASUid) {
				it2.remove();
			}
		}
		tmp4.addAll(tmpBASForVSI);
		
		ArrayList tmp5 = (ArrayList) BASs_FOR_VOL_PAIR_ASYNC.clone();
		Iterator it3 = tmp5.iterator();
		while (it3.hasNext()) {
			BAS bass = (BAS) it3.next();

			if (bass.getSASUid() == SASUid) {
				it3.remove();
			}
		}
		tmp5.addAll(tmpBASForAsync);

		dataManager.addData(22, tmp2);
		dataManager.addData(34, tmp3);
		dataManager.addData(39, tmp4);
		dataManager.addData(40, tmp5);
		
		checkBASforVirtualVolume();
		checkVirtualVolume();
		checkBASforVirtualSnapshot();
		checkVirtualSnapshots();
		checkBASforVolPairAsync();
		checkBATForVolPairAsync();

	}

	public synchronized void refreshAllBATs() throws AgentException, EIException {
		ArrayList BASs = dataManager.getEIObjects(22);
		Iterator it = BASs.iterator();
		while (it.hasNext()) {
			BAS bas = (BAS) it.next();
			refreshBATs(bas.getSASUid(), bas.getBASUid());
		}
	}

	public synchronized void refreshBATs(long SASUid, long BASUid) throws AgentException, EIException {
		byte[] out = new byte[120];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		BAT bat = null;
		byte[] output = null;
		int addiStatus = 0;
		long BATUid = 0;

		ArrayList tmp = new ArrayList();
	
		ArrayList tmpVVol = new ArrayList();
		ArrayList tmpVSnapshot = new ArrayList();
		ArrayList tmpBATsForAsync = new ArrayList();
		
		while (addiStatus == 0) {
			getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 1,
					18, SASUid, -1, BASUid, BATUid), out);
			output = Tool.shiftByte(out, 16);
			addiStatus = Tool.getInt(output, 6, 2);
			chkStatus(output);
			if (addiStatus != 1) {
				byte[] rawData = Tool.shiftByte(output, 8);
				bat = new BAT(rawData, this);
				tmp.add(bat);
			
				if (bat.isVirtualVolume())	tmpVVol.add(bat);
				if (bat.isVirtualSnapshot())	tmpVSnapshot.add(bat);
				if (bat.isBATForAsync())	tmpBATsForAsync.add(bat);
				BATUid = bat.getBATUid();
			}

		}

		ArrayList BATs = dataManager.getEIObjects(23);
		if (BATs == null) {
			BATs = new ArrayList();
			dataManager.addData(23, BATs);
		}

		ArrayList VVols = dataManager.getEIObjects(35);
		if (VVols == null) {
			VVols = new ArrayList();
			dataManager.addData(35, VVols);
		}

		ArrayList VSnapshots = dataManager.getEIObjects(36);
		if (VSnapshots == null) {
			VSnapshots = new ArrayList();
			dataManager.addData(36, VSnapshots);
		}
		
		ArrayList BATsForAsync = dataManager.getEIObjects(37);
		if (BATsForAsync == null) {
			BATsForAsync = new ArrayList();
			dataManager.addData(37, BATsForAsync);
		}

		ArrayList tmp2 = (ArrayList) BATs.clone();
		Iterator it = tmp2.iterator();
		while (it.hasNext()) {
			BAT batt = (BAT) it.next();

			if (batt.getBASUid() == BASUid) {
				it.remove();
			}
		}
		tmp2.addAll(tmp);
		dataManager.addData(23, tmp2);

		ArrayList tmp3 = (ArrayList) VVols.clone();
		Iterator it1 = tmp3.iterator();
		while (it1.hasNext()) {
			BAT batt = (BAT) it1.next();

			if (batt.getBASUid() == BASUid) {
				it1.remove();
			}
		}
		tmp3.addAll(tmpVVol);
		dataManager.addData(35, tmp3);

		ArrayList tmp4 = (ArrayList) VSnapshots.clone();
		Iterator it2 = tmp4.iterator();
		while (it2.hasNext()) {
			BAT batt = (BAT) it2.next();

			if (batt.getBASUid() == BASUid) {
				it2.remove();
			}
		}
		tmp4.addAll(tmpVSnapshot);
		dataManager.addData(36, tmp4);
		
		
		ArrayList tmp5 = (ArrayList) BATsForAsync.clone();
		Iterator it3 = tmp5.iterator();
		while (it3.hasNext()) {
			BAT batt = (BAT) it3.next();

			if (batt.getBASUid() == BASUid) {
				it3.remove();
			}
		}
		tmp5.addAll(tmpBATsForAsync);
		dataManager.addData(37, tmp5);

		
		
		checkBASforVirtualVolume();
		checkVirtualVolume();
		checkBASforVirtualSnapshot();
		checkVirtualSnapshots();
		checkBASforVolPairAsync();
		checkBATForVolPairAsync();
	}

	public synchronized void initAllMediaExtents(long SASUid) throws AgentException, EIException {
		ArrayList SAS_MEs = dataManager.getEIObjects(21);

		byte[] out = new byte[144];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		SASMediaExtent extent = null;
		byte[] output = null;
		int addiStatus = 0;
		long MEUid = 0;
		while (addiStatus == 0) {
			getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 1,
					2, SASUid, MEUid, -1, -1), out);
			output = Tool.shiftByte(out, 16);
			addiStatus = Tool.getInt(output, 6, 2);
			chkStatus(output);
			if (addiStatus != 1) {
				Tool.shiftByte(output, 8);
				extent = new SASMediaExtent(Tool.shiftByte(output, 8), this);
				if (extent.getMediaExtentUid()>0){
					if (SAS_MEs.contains(extent)) SAS_MEs.remove(extent);
					SAS_MEs.add(extent);
					MEUid= extent.getMediaExtentUid();
				}
			}

		}
	}

	private synchronized void initAllBAS(long SASUid) throws AgentException, EIException {
		if (supportSnapshot == false) throw new EIException(-1,"Snapshot not supported");
		ArrayList BASs = dataManager.getEIObjects(22);

		byte[] out = new byte[144];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		BAS bas = null;
		byte[] output = null;
		int addiStatus = 0;
		long BASUid = 0;
		while (addiStatus == 0) {
			getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 1,
					17, SASUid, -1, BASUid, -1), out);
			output = Tool.shiftByte(out, 16);
			addiStatus = Tool.getInt(output, 6, 2);
			chkStatus(output);

			if (addiStatus != 1) {
				byte[] rawData = Tool.shiftByte(output, 8);
				bas = new BAS(rawData, SASUid, this);

				 BASs.add(bas);
				BASUid = bas.getBASUid();

				initAllBAT(SASUid, BASUid);
			}

		}
		checkBASforVirtualVolume();
		checkVirtualVolume();
		checkBASforVirtualSnapshot();
		checkVirtualSnapshots();
		checkBASforVolPairAsync();
		checkBATForVolPairAsync();

	}

	private synchronized void initAllBAT(long SASUid, long BASUid) throws AgentException, EIException {
		if (supportSnapshot == false) throw new EIException(-1,"Snapshot not supported");
		
		ArrayList BATs = dataManager.getEIObjects(23);
		ArrayList VirtualVols = dataManager.getEIObjects(35);
		ArrayList VirtualSnapshots = dataManager.getEIObjects(36);
		ArrayList BATsForAsync = dataManager.getEIObjects(37);

		byte[] out = new byte[120];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		BAT bat = null;
		byte[] output = null;
		int addiStatus = 0;
		long BATUid = 0;
		while (addiStatus == 0) {
			getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 1,
					18, SASUid, -1, BASUid, BATUid), out);
			output = Tool.shiftByte(out, 16);
			addiStatus = Tool.getInt(output, 6, 2);
			chkStatus(output);
			if (addiStatus != 1) {
				byte[] rawData = Tool.shiftByte(output, 8);
				bat = new BAT(rawData, this);
				 BATs.add(bat);
				if (bat.isVirtualVolume() && !VirtualVols.contains(bat))	VirtualVols.add(bat);
				if (bat.isVirtualSnapshot() && !VirtualSnapshots.contains(bat))	VirtualSnapshots.add(bat);
				if (bat.isBATForAsync()&& !BATsForAsync.contains(bat))	BATsForAsync.add(bat);
				
				BATUid = bat.getBATUid();
			}

		}
		checkBASforVirtualVolume();
		checkVirtualVolume();
		checkBASforVirtualSnapshot();
		checkVirtualSnapshots();
		checkBASforVolPairAsync();
		checkBATForVolPairAsync();

	}

	 static boolean isForNewFirmware = true;
	 public static int createCode=(isForNewFirmware?0xA1:0x21);
	 public static int deleteCode=(isForNewFirmware?0xA2:0x22);
	 public static int extendCode=(isForNewFirmware?0xA3:0x23);
	 

	
	public synchronized void deleteSAS(SAS sas) throws AgentException, EIException
	{
		byte[] out = new byte[32];

		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 34,
				1, sas.getSASUid(), -1, -1, -1), out);
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);
		dataManager.getEIObjects(20).remove(sas);
		dataManager.getEIObjects(33).remove(sas);

		ArrayList SASMElist= dataManager.getEIObjects(21);
		for (int i=0;i<SASMElist.size();i++)
		{
			SASMediaExtent ext = (SASMediaExtent)SASMElist.get(i);
			if (ext.getSASUid()==sas.getSASUid()) {
				SASMElist.remove(ext);
				i--;
			}
		}

	}
	
	public synchronized void deleteSASMediaExtent(SASMediaExtent sasMe) throws AgentException, EIException
	{
		byte[] out = new byte[40];

		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 162,
				2, sasMe.getSASUid(), sasMe.getMediaExtentUid(), -1, -1), out);
		
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);
		dataManager.getEIObjects(21).remove(sasMe);

	}
	
	public synchronized void deleteBAS(BAS bas) throws AgentException, EIException
	{
		byte[] out = new byte[40];

		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 34,
				17, bas.getSASUid(), -1, bas.getBASUid(), -1), out);
		byte[] output = Tool.shiftByte(out, 16);
		Tool.printHexBytes(output,"delete BAS o ");
		chkStatus(output);
		dataManager.getEIObjects(22).remove(bas);
		dataManager.getEIObjects(34).remove(bas);
		dataManager.getEIObjects(39).remove(bas);

	}
	
	public synchronized void deleteBAT(BAT bat) throws AgentException, EIException
	{
		byte[] out = new byte[48];

		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, deleteCode,
				18, bat.getSASUid(), -1, bat.getBASUid(), bat.getBATUid()), out);
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);
		dataManager.getEIObjects(23).remove(bat);
		dataManager.getEIObjects(35).remove(bat);
		dataManager.getEIObjects(36).remove(bat);
		dataManager.getEIObjects(37).remove(bat);

	}
	
	public synchronized SASMediaExtent setSASExtend( long SASUid, long ldID, int partIdx, long MEOffset, long MESize ) throws AgentException, EIException{

		return setSASExtend(SASUid,0L,(int)ldID,getPartitionTag(ldID,partIdx),-1,-1,MEOffset,MESize);
	}
	
	public synchronized SASMediaExtent setSASExtendRemote( long SASUid, long ldID, int partIdx, long MEOffset, long MESize ) throws AgentException, EIException{
		return setSASExtend(SASUid,0L,(int)ldID,0,-1,-1,MEOffset,MESize);	
	}
	
	public synchronized SASMediaExtent setSASExtendFromRemoteMe( long SASUid, long ldID, int partTag, long MEOffset, long MESize ) throws AgentException, EIException{
		return setSASExtend(SASUid,0L,(int)ldID,partTag,-1,-1,MEOffset,MESize);	
	}
	
	public synchronized long getSASMaxSize( int mode,long SASUid, long SASMeUid, long ldID, int partTag) throws AgentException, EIException{
		return getSASMaxSize(mode,SASUid,SASMeUid,(int)ldID,partTag,-1L,-1L,0,0);
	}

	private synchronized long getSASMaxSize( int mode,long SASUid, long SASMeUid, int ldID,
			int partTag, long SASUidForFileId, long BASUidOrSASFileId, int MEOffset,int MESize) throws AgentException, EIException {

		byte[] out = new byte[32];

		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		getControllerConfiguration(1, 2, dcmd.getSASMEMaxSize(head, 35,mode,
				SASUid, SASMeUid,ldID,partTag, SASUidForFileId, BASUidOrSASFileId, MEOffset), out);
		byte[] output = Tool.shiftByte(out, 16);
		chkStatus(output);
		Tool.printDebugMsg("Return size "+Tool.getLong(output,8,8));
		// 512-byte sectors converted to MB
		return Tool.getLong(output,8,8)*512L>>20;
	}
}
