/*
 * Wraps one raw byte record, read through named field accessors, and exposes its capacity figures,
 * status bits, device-side attributes and related objects. Related objects are found by scanning
 * the device's data manager lists for entries that carry the same unique ID. A constructor fills
 * the cached figures from the record, and mapping also runs initAttribute to fetch attributes from
 * the device. Setters write to the device first and then update the cached copy. Size methods
 * combine the cached section counts with sums over related BAT and BAS objects, and canDoOp checks
 * those relationships before an operation.
 */
package jalterix.dataService;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.RemoteMediaExtent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import tool.Tool;

/**
 * Equality is by the unique ID read from the record, so relationship lists built with contains
 * treat two instances with the same ID as one object.
 */
public class SAS extends EIObject{

	public String SASId="";
	/**
	 * Copied from the device's UID by the device-based constructor; the byte-only constructor
	 * leaves it at 0.
	 */
	long DeviceID;
	
	/**
	 * Each cached figure starts at -1 and is overwritten from the record by either constructor; it
	 * is re-read only when mapping runs again.
	 */
	public int maxMECount=-1;
	public int MECount=-1;
	public long DASSize=-1;
	public long InodeTableSize=-1;
	public long DASCount=-1;
	public long DASAllocCount=-1;
	public int InodeAllocCount=-1;
	public int InodeCount=-1;
	public SpaceThresholdDes spaceThres;
	
	/**
	 * Built only when the record has a nonzero extra-information offset and the object is online;
	 * otherwise it stays null, and getOpString and getCompletePercentage then return their
	 * defaults.
	 */
	public MountStatusExtraInfor mountExtraInfor;

	/**
	 * Set by delMe before the device delete call and cleared only if that call throws, so after a
	 * successful delete it stays true.
	 */
	public boolean deleting = false;
	
	String name="", comment="";
	/**
	 * Cached copies of device-side attributes, filled by initAttribute and updated by the setters;
	 * they stay empty strings until initAttribute runs while online.
	 */
	private String virtualAttribute="", sasCreatedByVVAttribute = "", VLvIndexAttribute = "";
	/**
	 * Positions in dataServiceCode.valueOfPoolDistributeDataSection, or -1 when the attribute is
	 * empty or was never read.
	 */
	private int distributeDataSectionIdx = -1;
	private int distributeLDSectionIdx = -1;
	
	// constants for operation
	public static int OP_DELETE =				1;
	/**
	 * Operation codes accepted by canDoOp.
	 */
	public static int OP_CREATE_VV =			2;
	public static int OP_DELETE_SAS_ME =		3;
	public static int OP_ADD_SAS_ME =			4;
	
	/**
	 * Results returned by canDoOp; STATUS_OK means the operation passed every check.
	 */
	public static int STATUS_OK =							0;
	public static int STATUS_MEMBER_UNMOUNTED_OP_IN_PROGRESS =	1;
	public static int STATUS_HAS_VOLUMES = 								2;
	public static int STATUS_REACH_MAXIMUM_VOLUME_IN_A_POOL =			3;
	public static int STATUS_HAS_ONLY_ONE_ME =							4;
	public static int STATUS_DELETING_SASME =							5;
	
	/**
	 * Parses the record through the superclass with data index 300 and the definition file, then
	 * caches figures and attributes through mapping.
	 */
	public SAS(byte[] source, Device device) throws AgentException, EIException
	{
		super(source, 300,
			"dsSAS.def", device);
		DeviceID = device.getUID();
		mapping();
    }

	
	/**
	 * Sets the record fields directly instead of passing a device to the superclass, and never
	 * calls initAttribute. Name, comment and the other attributes therefore stay empty, and both
	 * distribute indexes stay -1.
	 */
	public SAS( byte[] source ) throws AgentException, EIException
	{
		this.source = source;
		defFile = "dsSAS.def";
		this.dataIndex = 300;
		
		initKeys();
		SASId=getSASIdString();
		maxMECount = getMaxMECount();
		MECount = getActualMECount();
		DASSize = getDASsize();
		InodeTableSize = getInodeTableSize();
		DASCount = getDataAreaSectionsCountMECombined();
		InodeCount = getInodesCountMECombined();
		InodeAllocCount = getInodesCountAllocated();
		DASAllocCount = getDataAreaSectionsAllocatedCount();
		
		// The extra-information block is read only when its offset is nonzero and the object is
		// online; a parse failure is printed and leaves mountExtraInfor unchanged.
		if ( getMSEIO() == 0 || !isOnline() ){
		}else{
			try {
				mountExtraInfor = new MountStatusExtraInfor( getSASMountStatusExtraInfor(), device);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Data mapping
     */
    public SAS mapping()
    	throws AgentException, EIException 
    {
		// Each figure comes from the record through its named accessor, so calling mapping again
		// refreshes them all from the current source bytes.
		SASId=getSASIdString();
		maxMECount = getMaxMECount();
		MECount = getActualMECount();
		DASSize = getDASsize();
		InodeTableSize = getInodeTableSize();
		DASCount = getDataAreaSectionsCountMECombined();
		InodeCount = getInodesCountMECombined();
		InodeAllocCount = getInodesCountAllocated();
		DASAllocCount = getDataAreaSectionsAllocatedCount();
		
		if ( getMSEIO() == 0 || !isOnline() ){
		}else{
			try {
				mountExtraInfor = new MountStatusExtraInfor( getSASMountStatusExtraInfor(), device);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Runs after the record figures, and isOnline reads the status flags to decide whether the
		// device-side attributes are fetched at all.
		initAttribute();
		

		// Returns this so a caller can chain on the refreshed object.
		return this;

	}
    
    public long getDeviceID() {
    	return DeviceID;
    }
    
    
    /**
     * Reads attributes 0 and 1 of dataServiceCode.virtualObjAttribute from the device; only
     * initAttribute calls it, after its online check.
     */
    private void initNameAndComment() 
    	throws AgentException, EIException 
    {
		name = device.getDataServiceAttribute( this,
			dataServiceCode.virtualObjAttribute[0]);
		comment = device.getDataServiceAttribute( this,
			dataServiceCode.virtualObjAttribute[1]);
    }

	
	/**
	 * When offline it returns at once and every cached attribute keeps its previous value. The
	 * distribute settings are fetched only when device.support371FW() is true; otherwise their
	 * indexes keep what they had, -1 on a fresh object.
	 */
	public void initAttribute()
    	throws AgentException, EIException 
    {
    	if (!isOnline()) return;
		
		initNameAndComment();
		virtualAttribute = device.getDataServiceAttribute( this,
			dataServiceCode.virtualObjAttribute[2]);
		sasCreatedByVVAttribute = device.getDataServiceAttribute( this, dataServiceCode.virtualObjAttribute[22]);
		VLvIndexAttribute = device.getDataServiceAttribute( this, dataServiceCode.EonstorDSAttribute.VLvIndex.getAttributeKey());
		if ( device.support371FW() ){					
			String distrubuteDataSection = device.getDataServiceAttribute( this, dataServiceCode.preDefinedObjAttribute[7]);
			// An empty value resets the index to -1. A non-empty value that matches no table entry
			// leaves the index as it was, because the loop assigns only on a match.
			if ( distrubuteDataSection.equals(""))
			{
				distributeDataSectionIdx = -1;
			}
			else{
				try{
					for ( int i = 0 ; i < dataServiceCode.valueOfPoolDistributeDataSection.length ; i++ )
					{
						// The match ignores case and the first matching entry wins, so the stored
						// index is that entry's position.
						if ( distrubuteDataSection.equalsIgnoreCase(dataServiceCode.valueOfPoolDistributeDataSection[i]))
						{
							distributeDataSectionIdx = i;
							break;
						}
					}
				}catch( NumberFormatException e ){
					distributeDataSectionIdx = -1;
				}
			}
			
			// The LD setting is looked up in the same table as the data-section setting.
			String distrubuteLDSection = device.getDataServiceAttribute( this, dataServiceCode.preDefinedObjAttribute[11]);
			if ( distrubuteLDSection.equals(""))
			{
				distributeLDSectionIdx = -1;
			}
			else{
				try{
					for ( int i = 0 ; i < dataServiceCode.valueOfPoolDistributeDataSection.length ; i++ )
					{
						if ( distrubuteLDSection.equalsIgnoreCase(dataServiceCode.valueOfPoolDistributeDataSection[i]))
						{
							distributeLDSectionIdx = i;
							break;
						}
					}
				}catch( NumberFormatException e ){
					distributeLDSectionIdx = -1;
				}
			}
		}
    }

	/**
	 * The device write comes first, and the cache changes only if the write returns without
	 * throwing, so the cache stays in step with the device.
	 */
	public void setVirtualAttribute( String val)
    	throws AgentException, EIException 
    {
    	if (!isOnline()) return;
		setAttribute( dataServiceCode.virtualObjAttribute[2], val);
		virtualAttribute = val;
    }

	/**
	 * Swallows any failure and still updates the cached value, so getVirtualAttribute may then
	 * return a value the device did not accept. Offline, nothing changes.
	 */
	public void setVirtualAttributeWhatEver( String val) {
    	if (!isOnline()) return;
    	try
    	{
    		setVirtualAttribute(val);
    	}
    	catch (Exception ex)
    	{
    		
    		virtualAttribute = val;
    	}
    }

	public void setName( String val)
    	throws AgentException, EIException 
    {
    	if (!isOnline()) return;

		setAttribute( dataServiceCode.virtualObjAttribute[0], val);
		name = val;
    }

	/**
	 * Same pattern as setVirtualAttributeWhatEver, applied to the name.
	 */
	public void setNameWhatEver( String val) {
    	if (!isOnline()) return;
    	try {
    		setName(val);
    	} catch ( Exception ex) {
		name = val;
	}
    }
	
	public void setComment( String val)
    	throws AgentException, EIException 
    {
    	if (!isOnline()) return;

		setAttribute( dataServiceCode.virtualObjAttribute[1], val);
		comment = val;
    }

	/**
	 * Same pattern for the comment: the cache takes the new value even when the device write
	 * throws.
	 */
	public void setCommentWhatEver( String val) 
	{
    	if (!isOnline()) return;
    	try {
    		setComment(val);
    	} catch ( Exception ex) {
			comment = val;
		}
    }

    
	/**
	 * index must be a valid position in valueOfPoolDistributeDataSection, because an out-of-range
	 * index throws before anything is written. The call does nothing when offline or when
	 * device.support371FW() is false.
	 */
	public void setDistributeDataSection( int index)
    	throws AgentException, EIException 
    {
    	if (!isOnline()) return;

    	if ( !device.support371FW() ) return;
    	setAttribute( dataServiceCode.preDefinedObjAttribute[7],
    			dataServiceCode.valueOfPoolDistributeDataSection[index]);
    	
		distributeDataSectionIdx = index;
    }
    
    
	/**
	 * Writes attribute 11 using the same value table as the data-section setting; the cached index
	 * changes only after the write succeeds.
	 */
	public void setDistributeLDSection( int index)
    	throws AgentException, EIException 
    {
    	if (!isOnline()) return;
    	
    	if ( !device.support371FW() ) return;
    	setAttribute( dataServiceCode.preDefinedObjAttribute[11],
    			dataServiceCode.valueOfPoolDistributeDataSection[index]);
    	
		distributeLDSectionIdx = index;
    }
    
	public String getVirtualAttribute() { return virtualAttribute; }
	public String getSasCreatedByVVAttribute() { return sasCreatedByVVAttribute; }
	public String getVLvIndexAttribute() { return VLvIndexAttribute; }
	/**
	 * A missing or non-numeric attribute yields 0, so a real index of 0 cannot be told apart from
	 * an unreadable one.
	 */
	public int getVLvIndexValue(){
		int vlvindex = 0;
		try{
			vlvindex = Integer.parseInt( getVLvIndexAttribute() );
		}catch( Exception e ){
		}
		return vlvindex;
	}
	/**
	 * Parses the text before the first slash as hexadecimal: an attribute of "1F/2" gives 31. Any
	 * parse failure gives 0.
	 */
	public long getVLvId(){
		try{
			return Long.parseLong( getVLvIdString(), 16 );
		}catch( Exception e ){
		}
		return 0;
	}
	/**
	 * Splits the attribute on the slash character and returns the part before it as text.
	 */
	public String getVLvIdString(){
		try{
			return getSasCreatedByVVAttribute().split("[/]")[0];
		}catch( Exception ex ){
		}
		return "0";
	}
	/**
	 * With "1F/2" this returns "2". An attribute without a slash has no second part, so the index
	 * error is caught and an empty string is returned.
	 */
	public String getVLvPartName(){
		try{
			return getSasCreatedByVVAttribute().split("[/]")[1];
		}catch( Exception ex ){
		}
		return "";
	}
	public String getName() { return name; }
	public String getComment() { return comment; }
	
	/**
	 * Returns the table text for the cached index, or "N/A" when device.support371FW() is false or
	 * no index was matched.
	 */
	public String getDistrubuteDataSection(){
		
		if( device.support371FW() && distributeDataSectionIdx!= -1) {
			return dataServiceCode.valueOfPoolDistributeDataSection[distributeDataSectionIdx];
		}
		
		return "N/A"; 
	}
	
	public String getDistrubuteLDSection(){
		
		if ( device.support371FW() && distributeLDSectionIdx != -1) {
			return dataServiceCode.valueOfPoolDistributeDataSection[distributeLDSectionIdx];
		}
		
		return "N/A"; 
	}
	
	/**
	 * Total sections times the per-section size, shifted right by 10. With 4096 sections and a
	 * section size of 1024, 4194304 >> 10 gives 4096.
	 */
	public long  getPoolSize(){
		return (this.DASCount * getDASsize())>>10; 
	}
	
	/**
	 * Sums getVVUsedSize over this pool's virtual volumes.
	 */
	public long  getPoolUsedSize(){
		long size = 0;
		Iterator i = getBelongVirtualVol().iterator();
		while( i.hasNext() ) {
			BAT vv = (BAT) i.next();
			size += vv.getVVUsedSize();
		}
		// Adds the data-service usage to what the volumes use, which gives the allocated-section size.
		size += getDataServiceUsedSize();
		return size;
	}
	
	/**
	 * Subtracts the same volume sum used by getPoolUsedSize. Example: 2048 allocated sections of
	 * size 1024 give 2048 after the shift, and with volumes using 1500 the result is 548.
	 */
	public long getDataServiceUsedSize() {
		long size = 0;
		Iterator i = getBelongVirtualVol().iterator();
		while( i.hasNext() ) {
			BAT vv = (BAT) i.next();
			size += vv.getVVUsedSize();
		}
		// Allocated-section size, in the >>10 unit, minus what the virtual volumes use.
		return ((DASAllocCount * getDASsize()) >> 10) - size;
	}
	
	/**
	 * Counts only non-virtual BATs of this SAS whose getActActualTime is positive. It then adds
	 * getDataServiceUsedSize of every distinct SAS reached through those BATs' getBelongSAS.
	 */
	public long getSnapshotVCVMSize() {
		long allocSize = 0;
		
		ArrayList<BAT> batList = getBelongBAT();
		for ( BAT bat : batList ) {
			if ( bat.isVirtualVolume() )
				continue;
			if ( bat.getActActualTime() > 0 )
				allocSize += bat.getBATUsedSize();	// VCVM 
		}
		ArrayList<SAS> sasList = getBelongSAS();
		for ( SAS sas : sasList ) {
			allocSize += sas.getDataServiceUsedSize();
		}
		return allocSize;
	}

	/**
	 * Adds the minimum size reported by each virtual volume's own BAS.
	 */
	public long getMinReserveSize(){
		long size = 0;
		ArrayList vvList = getBelongVirtualVol();
		Iterator i = vvList.iterator();

	    while ( i.hasNext() ) {
		    BAT vv = (BAT) i.next();
		    BAS bas = vv.getOwnBAS();
		    size += bas.getMinVirtualVolSize();
	    }
		return size;
	}
	
	/**
	 * Each volume counts at the larger of its BAS minimum and its used size, and a volume without
	 * a BAS counts at its used size. A minimum of 1000 with 400 used adds 1000.
	 */
	public long getPoolAllCreatedVVSize(){
		long size = 0;
		Iterator i = getBelongVirtualVol().iterator();
		while( i.hasNext() ) {
			BAT vvi = (BAT) i.next();
			BAS bas = null;
			if ( (bas = vvi.getOwnBAS()) != null 
					&& bas.getMinVirtualVolSize() > vvi.getVVUsedSize() )
				size += bas.getMinVirtualVolSize();
			else
				size += vvi.getVVUsedSize();
		}
		return size;
	}
	
	/**
	 * Subtracts two amounts from the pool size: the space still promised to BATs, which is the
	 * unused part of each BAS minimum, and the allocated-section size. A negative result is
	 * clamped to 0. Example: pool 4096 and one BAT with minimum 1000 and 400 used give a subtotal
	 * of 600; with 2048 allocated, 4096 - 600 - 2048 = 1448.
	 */
	public long getPoolAvailableSize() {

		long subTotal=0;
		Iterator i = getBelongBAT().iterator();
		while( i.hasNext() ) {
			BAT vvi = (BAT) i.next();
			BAS bas=null;
			// BATs without a BAS, or already using at least their minimum, add nothing to the
			// promised space.
			if ( (bas=vvi.getOwnBAS())==null 
					|| bas.getMinVirtualVolSize() <= vvi.getVVUsedSize() )
				continue;
			subTotal += bas.getMinVirtualVolSize() - vvi.getVVUsedSize();
		}
		long ret = getPoolSize()-subTotal-((DASAllocCount * getDASsize() ) >> 10);
		return 	ret < 0 ? 0 : ret;
	}
	
	/**
	 * Integer division truncates: with pool 4096 and available 1448, 2648 * 100 / 4096 gives 64.
	 */
	public int getPoolUsedPercentage() {
		return 	(int)((getPoolSize() - getPoolAvailableSize())*100/getPoolSize());
	}
	
	
	/**
	 * Returns the record array itself, not a copy.
	 */
	public byte[] getSource() {
		return source;
	}
	
    /**
     * Builds a 16-digit uppercase hex string from the first eight ID bytes, read from index 7 down
     * to 0. Each byte is written as two separate nibbles, so a byte 0x0F gives "0F" and leading
     * zeros are kept.
     */
    public String getSASIdString(){
    	StringBuffer rc = new StringBuffer();
    	byte id[] = getByteValue("SectionAllocationSystemUniqueID");
    	
    	for( int i=7; i>=0; i-- ){
    		rc.append(Integer.toHexString((id[i]&0xf0)>>4));
    		rc.append(Integer.toHexString((id[i]&0x0f)));
    	}
    	
    	return rc.toString().toUpperCase();
    }
    
    /**
     * Numeric form of the same ID field; equals and every relationship lookup compare this value.
     */
    public long getSASUid(){
    	return getLongValue("SectionAllocationSystemUniqueID");
    }
    
    
	/**
	 * Returns one two-element Vector per media extent of this SAS, holding its LD/LV id and
	 * partition index as Integers. The data manager list is wrapped by
	 * Collections.synchronizedList, not copied, before the scan.
	 */
	public ArrayList getLdLvInfo()
	{
		ArrayList id = new ArrayList();
		List SAS_MEs = Collections.synchronizedList( 
			device.dataManager.getEIObjects( 
				21));

		for( int i=0; i<SAS_MEs.size(); i++ )
		{
			SASMediaExtent ext
				= (SASMediaExtent)(SASMediaExtent)SAS_MEs.get(i);
			if ( ext.getSASUid() == getSASUid() )
			{
				Vector vec = new Vector();
				vec.add( new Integer( ext.getLdLvId() ) );
				vec.add( new Integer( ext.getPartitionIndex()));
				id.add( vec );
			}
		}
		return id;	
	}
	

    /**
     * Raw status flags; isOnline, isInconsistencies, isRecoveredButDataSuspected and getMountState
     * each test bits of this value.
     */
    public int getStatus(){
    	return getIntValue("SASStatusFlags");
    }
    
    public String getOpString(){
		if ( !isOnline() || mountExtraInfor == null ) return "";
    	// Reads the first 2 bytes of the check extra info and shifts right by 5 to get the
    	// operation code. 1 is creating, 2 is initializing, and any other code gives an empty
    	// string. When offline or when mountExtraInfor is unset this returns early.
    	int status = Tool.getInt(mountExtraInfor.checkExtraInfor.getSCEI(), 0, 2);
    	status |= 0;
    	status >>= 5;
    	String ret = "";
    	// Example: 0x40 >> 5 is 2, which gives "Initializing, ", and 0x20 >> 5 is 1, which gives
    	// "Creating, ".
    	switch ( status )
    	{
    	case 1:
    		ret = "Creating, ";
    		break;
    	case 2:
    		ret = "Initializing, ";
    		break;
    	default:
    		break;
    	}
    	return ret;
    }
    
    public int getCompletePercentage(){
		if ( !isOnline() || mountExtraInfor == null ) return 0;
    	// The low byte of the 2 bytes at offset 2 is the percentage. The guard avoids
    	// dereferencing mountExtraInfor when it was never built.
    	return Tool.getInt(mountExtraInfor.checkExtraInfor.getSCEI(), 2, 4)&0xff;
    }
    
    /**
     * Offset of the extra-information block within the record; mapping treats 0 as no block and
     * skips parsing it.
     */
    public int getMSEIO(){
    	return getIntValue("SASMountStatusExtraInforOffset");
    }
    
    /**
     * Reads two bytes at that offset through Tool.getInt.
     */
    public int getSASMSEIL(){
    	return Tool.getInt( source, getMSEIO(), 2);
    }
        
    
	public int getMaxMECount(){
		return getIntValue("MaximumMediaExtentCount");
	}

	public int getActualMECount(){
		return getIntValue("ActualMediaExtentCount");
	}

	/**
	 * Raises 2 to the section-size exponent minus 1 (plus 9, then minus 10): an exponent of 11
	 * gives 1 << 10 = 1024.
	 */
	public long getDASsize(){
		return 1<<(getDataAreaSectionSize()+9-10);
	}

	/**
	 * Also a power of two: an entry-size exponent of 5 gives 32.
	 */
	public long getInodeTableSize(){
		return (1<<(getInodeTableEntrySize()));
	}

	public int getDataAreaSectionSize(){
		return getIntValue("DataAreaSectionSize");
	}

	public int getInodeTableEntrySize(){
		return getIntValue("InodeTableEntrySize");
	}

	public int getInodesCountMECombined(){
		return getIntValue("TotalNumberOfInodes");
	}

	public int getInodesCountAllocated(){
		return getIntValue("NumberOfInodesAlreadyAllocated");
	}

	public long getDataAreaSectionsCountMECombined(){
		return getLongValue("TotalNumberOfDataAreaSections");
	}

	public long getDataAreaSectionsAllocatedCount(){
		return getLongValue("NumberOfDataAreaSectionsAlreadyAllocated");
	}
	
	/**
	 * The third argument matches the bit its status test reads: 1 here for isOnline, 0x100 in
	 * recover for isInconsistencies, and 0x200 in clearSuspectData for
	 * isRecoveredButDataSuspected.
	 */
	public void bringOnline() throws AgentException, EIException {
		device.setSAS_Online_Recover_ClearSuspectData( this, 0x08, 1, 0);
	}
	
	public void recover() throws AgentException, EIException {
		device.setSAS_Online_Recover_ClearSuspectData( this, 0x08, 0x100, 0);
	}

	public void clearSuspectData() throws AgentException, EIException {
		device.setSAS_Online_Recover_ClearSuspectData( this, 0x08, 0x200, 0);
	}

	/**
	 * deleting is true while the device call runs. On either checked exception the flag is cleared
	 * and the exception rethrown. The stderr line calls toString, which scans the data manager.
	 */
	public void delMe() throws AgentException, EIException {
		deleting = true;
		System.err.println( "Del SAS: " + this);
		try{
			device.deleteSAS( this);
		}catch(AgentException aEx){
			deleting = false;
			throw aEx;
		}catch(EIException eEx){
			deleting = false;
			throw eEx;
		}
	}
	
	
	/**
	 * Copies the type-21 list before scanning, keeps extents with this SAS's UID, and skips any
	 * extent equal to one already kept.
	 */
	public ArrayList getBelongMediaExtent(){
		ArrayList rc = new ArrayList();
		ArrayList SASMElist = new ArrayList(
			device.dataManager.getEIObjects(
				21));
		
		Iterator i = SASMElist.iterator();
		while( i.hasNext() ){
			SASMediaExtent ext = (SASMediaExtent)i.next();
			if ( ext.getSASUid() == getSASUid() && !rc.contains(ext) ){
				rc.add( ext );
			}
		}
		return rc;
	}
	
	
	/**
	 * Type-22 BAS objects whose SAS UID matches; no duplicate check is made here.
	 */
	public ArrayList getBelongBAS(){
		ArrayList rc = new ArrayList();
		ArrayList BASs = new ArrayList(
			device.dataManager.getEIObjects(
				22));
		
		Iterator i = BASs.iterator();
		while( i.hasNext() ){
			BAS bas = (BAS)i.next();
			if ( bas.getSASUid() == getSASUid() ){
				rc.add( bas );
			}
		}
		return rc;
	}
	
	
	/**
	 * Collects the SAS that each of this SAS's BATs belongs to, skipping nulls; since equals
	 * compares UIDs, each ID appears once.
	 */
	public ArrayList getBelongSAS(){
		ArrayList rc = new ArrayList();
		ArrayList BATs = getBelongBAT();
		
		Iterator i = BATs.iterator();
		while( i.hasNext() ){
			BAT bat = (BAT)i.next();
			SAS sas = null;
			if ( ( sas = bat.getBelongSAS()) != null 
					&& !rc.contains(sas) )
			{
				rc.add( sas);
			}
		}
		return rc;
	}

	
	/**
	 * Type-23 objects with this UID; getPoolAvailableSize, getSnapshotVCVMSize and getBelongSAS
	 * build on this list.
	 */
	public ArrayList getBelongBAT()
	{
		ArrayList rc = new ArrayList();
		ArrayList BATs = new ArrayList( 
			device.dataManager.getEIObjects( 
				23));
		
		Iterator i = BATs.iterator();
		while( i.hasNext() ){
			BAT bat = (BAT) i.next();
			if ( bat.getSASUid() == getSASUid() )
			{
				rc.add( bat );
			}
		}
		return rc;
	}
	
	/**
	 * Type-31 SMS objects with this UID, without repeats.
	 */
	public ArrayList getBelongSMS(){
		ArrayList rc = new ArrayList();
		ArrayList SMSs = new ArrayList(
			device.dataManager.getEIObjects(
				31));
		
		Iterator i = SMSs.iterator();
		while( i.hasNext() ){
			SMS sms = (SMS)i.next();
			if ( sms.getSASUid() == getSASUid() 
					&& !rc.contains(sms))
			{
				rc.add( sms);
			}
		}
		return rc;
	}
	
	/**
	 * Two levels deep: the SMS objects of every SAS reached through this SAS's BATs, merged
	 * without repeats.
	 */
	public ArrayList getSMSOfBelongSAS() {
		ArrayList belongSAS = getBelongSAS();
		ArrayList ret = new ArrayList();
		Iterator i = belongSAS.iterator();
		while ( i.hasNext() ) {
			SAS sas = (SAS) i.next();
			Iterator j = sas.getBelongSMS().iterator();
			while ( j.hasNext() ){
				SMS sms = (SMS) j.next();
				if ( !ret.contains(sms ))
					ret.add(sms);
			}
		}
		return ret;
	}
	
	/**
	 * Type-32 SMP objects whose SAS UID matches.
	 */
	public ArrayList getBelongSMP(){
		ArrayList rc = new ArrayList();
		ArrayList SMPs = new ArrayList(
			device.dataManager.getEIObjects(
				32));
		
		Iterator i = SMPs.iterator();
		while( i.hasNext() ){
			SMP smp = (SMP)i.next();
			if ( smp.getSASUid() == getSASUid() ){
				rc.add( smp );
			}
		}
		return rc;
	}
	
	/**
	 * BAS objects taken from the type-34 list, filtered by this SAS's UID.
	 */
	public ArrayList getBelongBASforVirtualVol(){
		ArrayList rc = new ArrayList();
		ArrayList BASs = new ArrayList(
			device.dataManager.getEIObjects(
				34));
		
		Iterator i = BASs.iterator();
		while( i.hasNext() ){
			BAS bas = (BAS)i.next();
			if ( bas.getSASUid() == getSASUid() ){
				rc.add( bas );
			}
		}
		return rc;
	}
	/**
	 * BAS objects taken from the type-39 list, filtered by this SAS's UID.
	 */
	public ArrayList getBelongBASforVirtualSnapshot(){
		ArrayList rc = new ArrayList();
		ArrayList BASs = new ArrayList(
			device.dataManager.getEIObjects(
				39));
		
		Iterator i = BASs.iterator();
		while( i.hasNext() ){
			BAS bas = (BAS)i.next();
			if ( bas.getSASUid() == getSASUid() ){
				rc.add( bas );
			}
		}
		return rc;
	}
	
	/**
	 * Type-35 objects must also report isVirtualVolume; these volumes drive the pool size figures
	 * above.
	 */
	public ArrayList getBelongVirtualVol(){
		ArrayList rc = new ArrayList();
		ArrayList VVs = new ArrayList(
			device.dataManager.getEIObjects(
				35));
		
		Iterator i = VVs.iterator();
		while( i.hasNext() ){
			BAT vv = (BAT)i.next();
			if ( vv.isVirtualVolume() && vv.getSASUid() == getSASUid() )
			{
				rc.add( vv );
			}
		}
		return rc;
	}

	/**
	 * Type-36 objects with this UID, without repeats; no virtual-volume check is made here.
	 */
	public ArrayList getBelongVirtualSnapshot(){
		ArrayList rc = new ArrayList();
		ArrayList VVs = new ArrayList(
			device.dataManager.getEIObjects(
				36));
		
		Iterator i = VVs.iterator();
		while( i.hasNext() ){
			BAT vv = (BAT)i.next();
			if ( vv.getSASUid() == getSASUid() &&
					!rc.contains(
					vv) )
			{
				rc.add( vv );
			}
		}
		return rc;
	}
	
	/**
	 * The first pass looks for an extent of this SAS with the given LD/LV id, where partIndex -1
	 * accepts any partition. The second pass runs only when the device has no LD object with that
	 * id. It checks every extent in the list, belonging to any SAS, and compares the partition tag
	 * instead of the partition index.
	 */
	public boolean containsPartition( int ldlvid, int partIndex )
	{
		boolean rc = false;
		ArrayList SAS_MEs = new ArrayList( 
			device.dataManager.getEIObjects( 
				21));



		for( int i=0; i<SAS_MEs.size(); i++ )
		{
			SASMediaExtent ext
				= (SASMediaExtent)(SASMediaExtent)SAS_MEs.get(i);
			if ( ext.getSASUid() == getSASUid() )
			{
				if ( ext.getLdLvId() == ldlvid 
						&& ( partIndex == -1 
							|| ext.getPartitionIndex() == partIndex))
				{
					return true;
				}
			}
		}
		
		if ( device.getLDObject( ldlvid) == null ){
			Iterator i = SAS_MEs.iterator();
			while( i.hasNext() ){
				SASMediaExtent ext = (SASMediaExtent)i.next();
				if ( ext.getLdLvId() == ldlvid &&
						ext.getPartitionTag() == partIndex )
				{
					return true;
				}
			}
		}
		return rc;
	}
	
    /**
     * Requests the bytes from the extra-information offset to the end of the record, so the length
     * is source.length minus that offset.
     */
    public byte[] getSASMountStatusExtraInfor(){
    	return Tool.getByte(source, getMSEIO(), source.length-getMSEIO());
    }
    
	/**
	 * Does nothing when offline; otherwise the device stores the value under key for this object.
	 */
	public void setAttribute( String key, String value)
    	throws AgentException, EIException 
    {
    	if (!isOnline()) return;
		device.setDataServiceObjectLabel( this, key, value);
    }
    
    /**
     * Any failure is printed and null is returned, so callers must handle null.
     */
    public SpaceThresholdDes getThreshold(){
    	try {
    		return device.getSpaceThreadHold(this);
    	}catch( Exception e ){
    		e.printStackTrace();
    	}
    	return null;
    }
    
    /**
     * Returns 0 on any failure, including a null threshold result, whose dereference is caught.
     */
    public int getThresholdCount(){
    	try {
    		return device.getSpaceThreadHold(this).getThresholdCount();
    	}catch( Exception e ){
    		e.printStackTrace();
    	}
    	return 0;
    }
    
    
	/**
	 * Bit 0 set means offline: status 0x31 is offline, and 0x30 is online.
	 */
	public boolean isOnline() {
		return (getStatus() & 1) != 1;
	}
	
	public boolean isInconsistencies(){
		return (getStatus() & 0x100)==0x100 ;
	}
	
	public boolean isRecoveredButDataSuspected(){
		return (getStatus() & 0x200)==0x200 ;
	}

	/**
	 * The parts are joined with commas: status 0x101 gives "Off-line, Inconsistencies in
	 * repository".
	 */
	public String getStatusString(){
		String ret = "";
		if ( isOnline() ){
			ret += "On line";
		}else{
			ret += "Off-line";
		}
		if ( isInconsistencies() ){
			ret += ", Inconsistencies in repository";
		}
		if ( isRecoveredButDataSuspected() ){
			ret += ", Inconsistencies were recovered";
		}
		return ret;
	}
    
    /**
     * Bits 4 and 5 give a value from 0 to 3: status 0x20 gives 2, which getMountStateString shows
     * as "Mount failed, ".
     */
    public int getMountState() {
    	return (getStatus() & 0x30) >> 4;
    }
    
    /**
     * Reads the same two bits as getMountState.
     */
    public int getCreateDeleteState() {
    	return (getStatus() & 0x30) >> 4;
    }

    public String getMountStateString(){
    	String ret = "";
    	switch( getMountState() ) {
    	case 0: 
    		ret += "Unmounted or Operation-in-progress, ";
    		break;
    	case 1: 
    		ret += "Mount succeeded, ";
    		break;
    	case 2: 
    		ret += "Mount failed, ";
    		break;
    	case 3:
    		ret += "Mount succeeded but data may be suspect, ";
    		break;
    	}
    	return ret;
    }
    
    
    /**
     * Scans type-12 LDs, then type-13 LVs, re-reading the media extent list for each one. No break
     * follows a match, so an LD or LV used by two extents is added twice.
     */
    public ArrayList getBelongLdLvs(){
    	ArrayList vols =  new ArrayList();
    	Iterator i = device.dataManager.getEIObjects(
    		12).iterator();
    	while( i.hasNext()){
    		LogicalDrive Ld = ( LogicalDrive)i.next();
    		Iterator j = getBelongMediaExtent().iterator();
    		while( j.hasNext() ){
    			SASMediaExtent dME = (SASMediaExtent)j.next();
    			if ( Ld.getId() == dME.getLdLvId() ){
    				vols.add(Ld);
    			}
    		}
    	}
    	
    	i = device.dataManager.getEIObjects(
    		13).iterator();
    	while( i.hasNext()){
    		LogicalVolume Lv = (LogicalVolume)i.next();
    		Iterator j = getBelongMediaExtent().iterator();
    		while( j.hasNext() ){
    			SASMediaExtent dME = (SASMediaExtent)j.next();
    			if ( Lv.getId() == dME.getLdLvId() ){
    				vols.add(Lv);
    			}
    		}
    	}
    	
    	return vols;
    }
    
    /**
     * LDs only; the break after the first matching extent adds each LD once.
     */
    public ArrayList getBelongLds(){
    	ArrayList vols =  new ArrayList();
    	for (LogicalDrive ld : 			(ArrayList<LogicalDrive>)device.dataManager.getEIObjects(
    		12)) {
    		for (SASMediaExtent sasME : (ArrayList<SASMediaExtent>)getBelongMediaExtent()){
    			if (ld.getId() == sasME.getLdLvId()){
    				vols.add(ld);
    				break;
    			}
    		}
    	}
    	
    	return vols;
    }
    
    /**
     * Two instances are equal when their record UIDs match, whatever their cached attributes.
     */
    public boolean equals(Object obj) {
    	if (obj instanceof  SAS && getSASUid() == ((SAS)obj).getSASUid()){
    		return true;
    	}else {
    	return false;
    	}
    }
    
    /**
     * Pool status rests only on a non-empty virtual attribute, which stays empty unless
     * initAttribute runs while online or a setter fills it.
     */
    public boolean isPool() {
   		return ((getVirtualAttribute() != null) && (getVirtualAttribute().length() != 0));
    }
    
    /**
     * Unlike isSASCreatedByBAT, this does not depend on device.support371FW().
     */
    public boolean isRemoteSAS(){
    	return ( getRemoteMediaExtent() != null );
    }
    
    /**
     * Returns the first type-41 remote extent whose data service volume ID equals the logical
     * media ID of one of this SAS's extents, or null.
     */
    public RemoteMediaExtent getRemoteMediaExtent() {
    	ArrayList remoteDriveList = new ArrayList( 
    			device.dataManager.getEIObjects( 41));
    	 Iterator i = getBelongMediaExtent().iterator();
    	 while ( i.hasNext() ) {
    		 SASMediaExtent me = (SASMediaExtent) i.next();
    		 Iterator j = remoteDriveList.iterator();
    		 while ( j.hasNext() ){
    			 RemoteMediaExtent rMe = (RemoteMediaExtent) j.next();
    			 if ( rMe.getDataServiceVolumeID() == me.getLogicalMediaID() )
    			 {
    				 return rMe;
    			 }
    		 }
    	 }
    	return null;
    }
    
    /**
     * False when device.support371FW() is false. Otherwise true when an extent's logical media ID
     * equals a BAT UID, or when a remote media extent is linked.
     */
    public boolean isSASCreatedByBAT() {
    	if ( !device.support371FW() )
    		return false;
    	ArrayList batList = new ArrayList( 
    			device.dataManager.getEIObjects( 23));
    	 Iterator i = getBelongMediaExtent().iterator();
    	 while ( i.hasNext() ) {
    		 SASMediaExtent me = (SASMediaExtent) i.next();
    		 Iterator j = batList.iterator();
    		 while ( j.hasNext() ){
    			 BAT bat = (BAT) j.next();
    			 if ( bat.getBATUid() == me.getLogicalMediaID() )
    			 {
    				 return true;
    			 }
    		 }
    	 }    	
		if ( getRemoteMediaExtent() != null )
			return true;
    	return false;
    }
    
    /**
     * The break leaves only the inner loop, so when several extents match, the BAT found for the
     * last matching extent is returned.
     */
    public BAT getOwnBATBySASMe(){
    	if (!device.support371FW())
    		return null;
    	BAT tmpbat = null;
    	ArrayList batList = new ArrayList( 
    			device.dataManager.getEIObjects( 23));
    	 Iterator i = getBelongMediaExtent().iterator();
    	 while ( i.hasNext() ) {
    		 SASMediaExtent me = (SASMediaExtent) i.next();
    		 Iterator j = batList.iterator();
    		 while ( j.hasNext() ){
    			 BAT bat = (BAT) j.next();
    			 if ( bat.getBATUid() == me.getLogicalMediaID() ) {
    				 tmpbat = bat;
    				 break;
    			 }
    		 }
    	 }    	
    	return tmpbat;
    }
    
    /**
     * Finds a BAT the same way as getOwnBATBySASMe, then returns the container BAT reported by
     * that BAT's own BAS; the result is null if any link is missing.
     */
    public BAT getOwnVVOfSASCreatedByVV(){
    	if ( !device.support371FW() )
    		return null;
    	
    	BAT tmpbat = null;
    	BAS tmpbas = null;
    	ArrayList batList = new ArrayList( 
    			device.dataManager.getEIObjects( 23));
    	 Iterator i = getBelongMediaExtent().iterator();
    	 while ( i.hasNext() ) {
    		 SASMediaExtent me = (SASMediaExtent) i.next();
    		 Iterator j = batList.iterator();
    		 while ( j.hasNext() ){
    			 BAT bat = (BAT) j.next();
    			 if ( bat.getBATUid() == me.getLogicalMediaID() ) {
    				 tmpbat = bat;
    				 break;
    			 }
    		 }
    	 }    	
    	if ( tmpbat != null ) {
    		tmpbas = tmpbat.getOwnBAS();
    		if ( tmpbas != null ) {
    			return tmpbas.getOwnBATOfBASForVVCreateContainer();
    		}
    	}
    	
    	return null;
    }
    
    /**
     * The LD is looked up first, and the LV lookup runs only when no LD has that id. Any fatally
     * failed drive or volume makes the result true, and the loop still visits every extent.
     */
    public boolean isLDLVFail() {
    	boolean ret = false;
    	ArrayList meList = getBelongMediaExtent();
    	Iterator i = meList.iterator();
    	while( i.hasNext() ) {
    		SASMediaExtent me = (SASMediaExtent) i.next();
    		LogicalDrive ld = null;
    		LogicalVolume lv = null;
    		if ( ( ld = ((LogicalDrive) device.getLDObject( me.getLdLvId()))) != null ) {
    			if ( ld.isFatalFail() ){ 
    				ret = true;
    			}
    		}else if ( ( lv = ((LogicalVolume) device.getLVObject( me.getLdLvId()))) != null ) {
    			if ( lv.isFatalFail() ){ 
    				ret = true;
    			}
    		}
    	}
    	return ret;
    }
    
    /**
     * Same lookup order as isLDLVFail, testing isShutdown instead.
     */
    public boolean isLDLVShutdown() {
    	boolean ret = false;
    	ArrayList meList = getBelongMediaExtent();
    	Iterator i = meList.iterator();
    	while( i.hasNext() ) {
    		SASMediaExtent me = (SASMediaExtent) i.next();
    		LogicalDrive ld = null;
    		LogicalVolume lv = null;
    		if ( ( ld = ((LogicalDrive) device.getLDObject( me.getLdLvId()))) != null && ld.isShutdown() ) {
    			ret = true;
    		}else if ( ( lv = ((LogicalVolume) device.getLVObject( me.getLdLvId()))) != null && lv.isShutdown() ) {
    			ret = true;
    		}
    	}
    	return ret;
    }
    
    /**
     * Only the LD lookup is made, so any extent of this SAS whose id has no LD object counts,
     * including one whose id names an LV.
     */
    public boolean isSASMERemote(){
		ArrayList SAS_MEs = new ArrayList( 
			device.dataManager.getEIObjects(  21));


		for( int i=0; i<SAS_MEs.size(); i++ ) {
			SASMediaExtent ext = (SASMediaExtent)(SASMediaExtent)SAS_MEs.get(i);
			if ( ext.getSASUid() == getSASUid() ) {
				if ( device.getLDObject(ext.getLdLvId()) == null ){
					return true;
				}
			}
		}
		return false;
    }
    
    /**
     * True as soon as one extent of this SAS reports isInProgress.
     */
    public boolean isDeletingSASme(){
		ArrayList SAS_MEs = new ArrayList( 
			device.dataManager.getEIObjects(  21));


		for( int i=0; i<SAS_MEs.size(); i++ ) {
			SASMediaExtent ext = (SASMediaExtent)(SASMediaExtent)SAS_MEs.get(i);
			if ( ext.getSASUid() == getSASUid() ) {
				if ( ext.isInProgress() )
					return true;
			}
		}
		return false;
    }
    
    /**
     * The checks run in order and the first failing one returns; an op with no matching check
     * returns STATUS_OK.
     */
    public int canDoOp( int op ) {
    	int ret = STATUS_OK;

    	// if has BAS belongsTo, can not delete the sas
    	if ( op == OP_DELETE) {
    		// && binds tighter than ||, so a pool fails only when it has virtual volumes, while a
    		// non-pool fails when it has any BAS or SMS.
    		if ( isPool() 
    				&& ( getBelongVirtualVol().size() != 0 )
    					|| 
    				!isPool() 
    					&& ( getBelongBAS().size() != 0 || getBelongSMS().size() != 0 ) ) {
    			return STATUS_HAS_VOLUMES;
    		}
    	}
    	// a media extent of this sas is being deleted, so no media extent can be added
    	if ( op == OP_ADD_SAS_ME ) {
    		if ( isDeletingSASme() )
    			return STATUS_DELETING_SASME;
    	}
    	
    	if ( op == OP_DELETE_SAS_ME ) {
    		// Removing the only extent is refused; the count is of this SAS's extents.
    		if ( getBelongMediaExtent().size() == 1 ) {
    			return STATUS_HAS_ONLY_ONE_ME;
    		}
    	}else if ( op == OP_CREATE_VV ) {
    		int belongVVCnt = getBelongVirtualVol().size();
    		// Example: with a device maximum of 8 and 8 volumes already present, a further create
    		// is refused.
    		if ( belongVVCnt >= device.getMaxVolumeInAPool() )
    			return STATUS_REACH_MAXIMUM_VOLUME_IN_A_POOL;
    	}
    	return ret;
    }
    
    /**
     * Builds the text from live lookups, including isSASCreatedByBAT, which scans data manager
     * lists, so every call repeats that work.
     */
    public String toString() {
    	return "SAS: " + getSASIdString() 
    			+ "(Pool: "+ getVirtualAttribute() 
    			+ ", VLvID: "+ getVLvIdString() 
    			+ ", created by vv: "+ isSASCreatedByBAT() 
    			+ ", isOnline: "+ isOnline() 
    			+ ", distrubuteLDSection: "+ getDistrubuteLDSection() +")";
    }

    
	
    /**
     * Subtracts each partition volume's full size, the data service use and reserve from the pool
     * size, clamped at 0. Example: pool 4096, volumes of 1000 and 500, data service use of 100 and
     * reserve of 200 leave 2296.
     */
    public long getPoolFreePartitionSize( long reserve ) {
    	
    	ArrayList virtualPartVV = getVirtualPartitionVV();
    	
    	long totalSize = getPoolSize();
    	Iterator iterBAT;
    	iterBAT = virtualPartVV.iterator();
    	while ( iterBAT.hasNext() ) {
			BAT bat = (BAT)iterBAT.next();
			totalSize = totalSize - bat.getSize();
		}
    	totalSize -= getDataServiceUsedSize();
    	totalSize -= reserve;
    	return totalSize > 0 ? totalSize : 0;
    }

    /**
     * Returns the volume sizes in partition order, then the VCVM size if non-zero, then the
     * remaining free size when positive. With the numbers from getPoolFreePartitionSize and no
     * VCVM size, the list is 1000, 500, 2296.
     */
    public ArrayList<Long> getVirtualPartitionSize( long reserve ) {
    	
    	ArrayList virtualPartVV = getVirtualPartitionVV();
    	ArrayList virtualPartSize = new ArrayList();
    	
    	long totalSize = getPoolSize();
    	Iterator iterBAT;
    	iterBAT = virtualPartVV.iterator();
    	while ( iterBAT.hasNext() ) {
			BAT bat = (BAT)iterBAT.next();
			virtualPartSize.add( Long.valueOf(bat.getSize() ));
			totalSize = totalSize - bat.getSize();
		}
    	if ( getSnapshotVCVMSize() != 0 ) {
    		virtualPartSize.add( Long.valueOf(getSnapshotVCVMSize() ));	// VCVM size
    	}
    	totalSize -= getDataServiceUsedSize();
    	totalSize -= reserve;
    	if ( totalSize > 0 ) {
    		virtualPartSize.add( Long.valueOf(totalSize ));
    	}
    	
    	return virtualPartSize;
    }

	/**
	 * Selects this SAS's virtual-volume BATs and sorts them by partition index value, ascending.
	 * The sort is stable, so equal indexes keep their data manager order. A volume's position in
	 * this list is the partition number used by the methods below.
	 */
	public ArrayList<BAT> getVirtualPartitionVV() {
		ArrayList allBATList = new ArrayList( 
				device.dataManager.getEIObjects( 
						23));
		ArrayList virtualPartVV = new ArrayList();
		Iterator iterBAT;
    	iterBAT = allBATList.iterator();
    	while( iterBAT.hasNext()) {
			BAT bat = (BAT) iterBAT.next();
			if ( bat.isVirtualVolume() 
					&& bat.getSASUid() == getSASUid() ) {
    			virtualPartVV.add(bat);
			}
    	}
    	Collections.sort( virtualPartVV, new Comparator<BAT>() {
			public int compare(BAT o1, BAT o2) {
				if ( o1.getVirtualLVPartitionIndexValue() 
						< o2.getVirtualLVPartitionIndexValue() )
					return -1;
				else if ( o1.getVirtualLVPartitionIndexValue() 
						> o2.getVirtualLVPartitionIndexValue() )
					return 1;
				return 0;
			}
		} );
		return virtualPartVV;
    }
	
	/**
	 * Matches by BAT UID and returns the position in the sorted list, or -1 when the volume is not
	 * among them.
	 */
	public int getVirtualPartitionNumber( BAT vv ) {
		ArrayList<BAT> virtualPartVV = getVirtualPartitionVV();
		for( int i=0; i<virtualPartVV.size(); i++ ) {
			BAT bat = virtualPartVV.get(i);
			if ( vv.getBATUid() == bat.getBATUid() )
				return i;
		}
		return -1;
	}
	
	/**
	 * Returns null for a negative index or one past the end.
	 */
	public BAT getVVByPartitionNumber( int index ) {
		ArrayList<BAT> virtualPartVV = getVirtualPartitionVV();
		if ( index >= virtualPartVV.size() || index<0 )
			return null;
		return virtualPartVV.get( index );
	}
	
	/**
	 * Parses the partition index attribute of the last volume in sorted order; an empty list gives
	 * 0. Example: attributes "0", "1" and "5" give 5, and if the last one fails to parse, the
	 * stack trace is printed and the count 3 is returned.
	 */
	public int getCurrentMaxPartitionAttribute() {
		ArrayList<BAT> virtualPartVV = getVirtualPartitionVV();
		int ret = virtualPartVV.size();
		try {
			if ( virtualPartVV.size() > 0 )
				ret = Integer.parseInt(
						virtualPartVV.get( virtualPartVV.size()-1).getVirtualLVPartitionIndexAttribute() );
		}catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
