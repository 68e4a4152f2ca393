/*
 * Wraps one raw block association table record, a byte array read through the dsBAT.def layout,
 * and answers questions about it: ids, sizes, operation progress, activation times, and its role
 * as virtual volume, virtual snapshot, async pair member or pool creator. Scalar fields come
 * straight from the record through getLongValue and getIntValue. Labels and data-service
 * attributes are fetched from the Device and cached in fields by mapping and initAttribute. Links
 * to BAS, SAS, SMS, SMP, media extent and LUN filter objects are found by scanning the
 * DataManager's object lists and matching uids, so each answer reflects the device's current set
 * of objects. getCodeOfCanDoOp combines these checks into a permission code for delete, rollback,
 * map and snapshot operations.
 */
package jalterix.dataService;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.DataManager;
import jalterix.data.EIObject;
import jalterix.data.filterObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import tool.Tool;

public class BAT extends EIObject
{
	/**
	 * Hex id strings cached at construction from the record; the id getters recompute them from
	 * the bytes rather than reading these fields.
	 */
	String SASid = "";
	String BASid = "";
	String BATid = "";
	/**
	 * Position of this table in its set, cached from IndexOfBATInSetOfBATs; canDoActive and the
	 * rollback checks call getIndexOfBAT instead.
	 */
	int IndexOfBAT;
	public ArrayList backups = new ArrayList();
	/**
	 * Name and comment cached from the device; they stay empty until initAttribute, initName or
	 * initComment runs while no operation is in progress.
	 */
	String batName = "";
	String batComment = "";

	/**
	 * Filled by mapping from the device; left empty when an operation was in progress at that
	 * moment.
	 */
	String groupLabel = "";

	/**
	 * Data-service attribute strings cached by initAttribute and reloaded after every
	 * setAttribute; they stay empty if the record was mapped during an operation.
	 */
	private String virtualVolumeAttribute = "";
	private String volPairAsyncAttribute = "";
	private String virtualLVPartitionIndexAttribute = "";
	private String flushInformation = "";

	public final static String[] platform = { 
		"Windows",
		"Solaris",
		"Linux" };

	/**
	 * Result codes of getCodeOfCanDoOp; CODE_ALLOW lets the operation proceed, and each other
	 * value names the condition that blocks it.
	 */
	public final static int CODE_ALLOW = 1;
	public final static int CODE_MAPPED = 2;
	public final static int CODE_ACTIVATED = 3;
	public final static int CODE_REACH_MAX_BAT_CNT = 4;

	public final static int CODE_HAS_ACTIVATED_BAT_MEMBER = 5;
	public final static int CODE_ROLLBACK_IN_PROGRESS = 6;
	public final static int CODE_ROLLBACK_TARGET_MAPPED = 7;
	public final static int CODE_ROLLBACK_BATS_UNMAP = 8;

	public final static int CODE_ROLLBACK_BAS_SRC_SMS = 9;
	public final static int CODE_ROLLBACK_BAS_TARGET_SMS = 16;
	public final static int CODE_SRC_VOL_OF_VIRTUAL_PAIR = 17;
	public final static int CODE_SRC_VOL_OF_SMP = 18;
	public final static int CODE_VIRTUAL_VOL_DEST_SMS_NOT_SPLIT = 19;
	public final static int CODE_VIRTUAL_VOL_ASSIGN_REMOTE = 20;
	public final static int CODE_POOL_LDLV_FATAL_FAIL = 21;
	public final static int CODE_SAS_OFFLINE = 22;
	public final static int CODE_VV_ASSIGNED_REMOTE = 23;

	public final static int CODE_REACHED_MAX_BAT_CNT_IN_A_POOL = 24; // max snapshot exceeded within the pool.

	/**
	 * These STATUS_ values are returned by getCodeOfCanDoOp alongside the CODE_ values, so callers
	 * compare results against both sets.
	 */
	public final static int STATUS_REACHED_MAX_SRC_VOL_LIMIT_IN_A_POOL = 25;
	public final static int STATUS_REACHED_MAX_PAIR_LIMIT_IN_A_POOL = 32;

	public final static int STATUS_SRC_TO_DEST_LIMIT = 33;
	public final static int STATUS_VOL_PAIR_NEED_DEL = 34;

	public final static int CODE_DENY = 255;

	/**
	 * Operation selectors passed to getCodeOfCanDoOp; OP_SI_ROLLBACK has no branch there, so it
	 * yields CODE_ALLOW.
	 */
	public final static int OP_DELETE_VIRTUAL_VOL = 0x01;
	public final static int OP_DELETE_VIRTUAL_SNAPSHOT = 0x02;
	public final static int OP_SI_ROLLBACK = 0x03;
	public final static int OP_VV_ROLLBACK = 0x04;
	public final static int OP_VV_MAP = 0x05;
	public final static int OP_VV_TAKE_SI = 0x06;

	/**
	 * Values of the identifier field of the OperationStatus word, compared by the isCreate,
	 * isDelete and isExpand checks.
	 */
	public final static int OP_TYPE_NOOPERATION = 0x00;
    public final static int OP_TYPE_CREATE = 0x01;
    public final static int OP_TYPE_DELETE = 0x02;
    public final static int OP_TYPE_EXTEND = 0x03;

    /**
     * Values of the status field of the same word; isOpInProgress also requires a non-zero
     * identifier, so status 0 with identifier 0 counts as idle.
     */
    public final static int OP_STATUS_INPROGRESS = 0x00;
    public final static int OP_STATUS_COMPLETED = 0x01;
    public final static int OP_STATUS_FAILED = 0x02;

    /**
     * Values of the current-performed field, tested by getStatus, getOpString and
     * isCreatingOrDeleting.
     */
    public final static int OP_CODE_CURRENT_CREATE_DELETE = 0x01;
    public final static int OP_CODE_CURRENT_INIT_MERGE = 0x02;
	/**
	 * Device UID recorded by the device-aware constructor; the byte-only constructor leaves it at
	 * 0.
	 */
	long DeviceID;

	/**
	 * Hands the record, layout index 303 and definition file to the superclass, then mapping()
	 * loads ids, group label and attributes from the device; any of these device calls can throw
	 * AgentException or EIException.
	 */
	public BAT( byte[] src, Device device )throws AgentException,EIException
	{
		super( src, 303, "dsBAT.def", device );
		this.DeviceID = device.getUID();

		mapping();
	}

	/**
	 * Sets the record fields directly and reads only the four ids; mapping is not called, so name,
	 * comment, group label and attributes keep their empty defaults and DeviceID stays 0.
	 */
	public BAT( byte[] src )throws AgentException,EIException
	{
		source = src;
		defFile = "dsBAT.def";
		dataIndex = 303;
		initKeys();

		SASid = getSASIdString();		
		BASid = getBASIdString();		
		BATid = getBATIdString();	
		IndexOfBAT = getIndexOfBAT();

	}

	/**
	 * Refreshes the cached ids, then the group label, then the attributes, and returns this for
	 * chaining; both label reads are skipped while an operation is in progress.
	 */
	public BAT mapping()throws AgentException,EIException
	{
		SASid = getSASIdString();		
		BASid = getBASIdString();		
		BATid = getBATIdString();	
		IndexOfBAT = getIndexOfBAT();

		groupLabel = getGroupLabel();
		initAttribute();

		return this;
	}

	public long getDeviceID()
	{
		return this.DeviceID;
	}

	/**
	 * A table is flagged bad when its BAT entry count and filled data block count differ; for
	 * example, 10 BAT entries with 9 data blocks gives true.
	 */
	public boolean isBATBadBlock()
	{
		if( ( this.getNumOfBATFilled() - this.getNumOfDataBlockFilled() ) != 0 )
			return true;
		else
			return false;

	}

	/**
	 * Scans every object of data manager type 23 (cast to BAT) and reports true when any table of
	 * the same BAS is bad, this one included, so all members of a set show the same state.
	 */
	public boolean showBADonGUI()
	{
		ArrayList batList = new ArrayList( device.dataManager.getEIObjects( 23 ) );
		BAT bat;
		for( int i = 0; i < batList.size(); i++ )
		{
			bat = ( BAT ) batList.get( i );
			//A member of segment is a bad block. ALL member is NEED to show BAD on GUI.
			if( bat.getBASUid() == getBASUid() && bat.isBATBadBlock() )
				return true;
		}
		
		return false;
	}

	public byte[] getSource()
	{
		return source;
	}

	/**
	 * Returns an empty string while an operation is in progress instead of asking the device.
	 */
	public String getGroupLabel()throws AgentException,EIException
	{
		String rc = "";
		if( isOpInProgress() == true )
			return rc;
		else
			return device.getBATGroupLabel( this );
	}

	/**
	 * Both labels come from the same device call, told apart by the boolean argument: true selects
	 * the name, false the comment.
	 */
	private void initNameAndComment()throws AgentException,EIException
	{
		if( isOpInProgress() == true )
			return;
		else
		{
			batName = device.getBASorBATLabel( this, true ); // BAT. yes name
			batComment = device.getBASorBATLabel( this, false ); // BAT. no comment
		}
	}

	/**
	 * Reloads name, comment and the four attribute strings; the whole method is skipped during an
	 * operation, so the cached values stay as last loaded.
	 */
	public void initAttribute()throws AgentException,EIException
	{
		if( isOpInProgress() == true )
			return;
		else
		{
			initNameAndComment();
			virtualVolumeAttribute = device.getDataServiceAttribute( this, dataServiceCode.virtualObjAttribute[ 6 ] );
			volPairAsyncAttribute = device.getDataServiceAttribute( this, dataServiceCode.virtualObjAttribute[ 17 ] );
			virtualLVPartitionIndexAttribute = device.getDataServiceAttribute( this, dataServiceCode.EonstorDSAttribute.VLvPartitionIndex.getAttributeKey() );
		
			flushInformation = device.getDataServiceAttribute( this, dataServiceCode.EonstorDSAttribute.flushInformation.getAttributeKey() );
		}
	}

	public void initName()throws AgentException,EIException
	{
		if( isOpInProgress() == true )
			return;
		else
		{
			batName = device.getBASorBATLabel( this, true ); // BAT. yes name
		}
	}

	public void initComment()throws AgentException,EIException
	{
		if( isOpInProgress() == true )
			return;
		else
		{
			batComment = device.getBASorBATLabel( this, false ); // BAT. no comment
		}
	}

	/**
	 * Writes the key and value through the device, then calls initAttribute so every cached
	 * attribute matches the device after the write.
	 */
	public void setAttribute( String key, String value )throws AgentException,EIException
	{
		if( isOpInProgress() == true )
			return;
		else
		{
			device.setDataServiceObjectLabel( this, key, value );
			initAttribute();
		}
	}

	/**
	 * Returns silently during an operation; otherwise writes the name and reads it back into
	 * batName.
	 */
	public void setName( String val )throws AgentException,EIException
	{
		if( isOpInProgress() == true )
			return;

		device.setBASorBATLabel( this, true, val ); // BAT. yes name
		initName();
	}

	/**
	 * After setName returns normally the field is set to val, even when setName returned early
	 * because of a running operation; any exception clears the field to an empty string instead of
	 * propagating.
	 */
	public void setNameWhatEver( String val )
	{
		try
		{
			setName( val );
			batName = val;// BAT. yes name
		}
		catch( Exception ex )
		{
			batName = "";
		}
	}

	public void setComment( String val )throws AgentException,EIException
	{
		if( isOpInProgress() == true )
			return;

		device.setBASorBATLabel( this, false, val ); // BAT. no comment
		initComment();
	}

	/**
	 * Same pattern for the comment: val on success, empty string on any exception.
	 */
	public void setCommentWhatEver( String val )
	{
		try
		{
			setComment( val );
			batComment = val;
		}
		catch( Exception ex )
		{
			batComment = "";
		}
	}

	public String getVirtualVolumeAttribute()
	{
		return virtualVolumeAttribute;
	}

	public String getVolPairAsyncAttribute()
	{
		return volPairAsyncAttribute;
	}

	public String getVirtualLVPartitionIndexAttribute()
	{
		return virtualLVPartitionIndexAttribute;
	}

	public String getFlushInformationAttribute()
	{
		return flushInformation;
	}

	/**
	 * Parses the cached partition index attribute; an empty or non-numeric value, such as the
	 * default before initAttribute has run, yields 0.
	 */
	public int getVirtualLVPartitionIndexValue()
	{
		try
		{
			return Integer.parseInt( virtualLVPartitionIndexAttribute );
		}
		catch( Exception e )
		{
			return 0;
		}
	}

	/**
	 * Splits the cached attribute on commas; an empty attribute gives a one-element array holding
	 * an empty string, and String.split drops trailing empty entries, so "a,b," gives two
	 * elements.
	 */
	public String[] getFlushInformation()
	{
		return getFlushInformationAttribute().split( "[,]" );
	}
	
	/**
	 * Joins the entries with commas, so {"1","0","5"} becomes "1,0,5", and writes only when the
	 * result differs from the cached value; an empty array gives an empty string.
	 */
	public void setFlushInformation( String[] flushData ) throws AgentException, EIException
	{
		String val = "";
		for( int i = 0; i < flushData.length; i++ )
		{
			val += flushData[ i ];
			if( ( i != (flushData.length - 1) ) )
				val += ",";
		}
		if( !val.equals( getFlushInformationAttribute() ) )
			this.setAttribute( dataServiceCode.EonstorDSAttribute.flushInformation.getAttributeKey(), val );
	}

	public String getName()
	{
		return batName;
	}

	public String getComment()
	{
		return batComment;
	}

	/**
	 * Builds a 16-digit hex id from the first eight bytes in reverse order, high nibble then low
	 * nibble per byte; for example, bytes 01 00 00 00 00 00 00 AB give "AB00000000000001". The
	 * record must hold at least eight bytes for this field.
	 */
	public String getSASIdString()
	{
		StringBuffer rc = new StringBuffer();
		byte[] id = getByteValue( "SectionAllocationSystemUniqueID" );
		for( int i = 7; i >= 0 ; i-- )
		{
			rc.append( Integer.toHexString( ( id[ i ] & 0xF0 ) >> 4 ) );
			rc.append( Integer.toHexString( id[ i ] & 0x0F ) );
		}

		return rc.toString().toUpperCase();		
	}

	/**
	 * Numeric form of the same field; this class compares these numeric uids whenever it links
	 * tables, pools and sets.
	 */
	public long getSASUid()
	{
		return getLongValue( "SectionAllocationSystemUniqueID" );
	}

	public String getBATLabel()
	{
		String ret = "bat";
		return ret;
	}

	/**
	 * Same reversed hex rendering as getSASIdString, applied to the BAS id; BAS and SMP attribute
	 * strings are matched against this text.
	 */
	public String getBASIdString()
	{
		StringBuffer rc = new StringBuffer();
		byte[] id = getByteValue( "BlockAssociationSystemUniqueID" );
		for( int i = 7; i >= 0 ; i-- )
		{
			rc.append( Integer.toHexString( ( id[ i ] & 0xF0 ) >> 4 ) );
			rc.append( Integer.toHexString( id[ i ] & 0x0F ) );
		}

		return rc.toString().toUpperCase();	
	}

	public long getBASUid()
	{
		return getLongValue( "BlockAssociationSystemUniqueID" );
	}
	
	/**
	 * Same reversed hex rendering for the table's own id; getBelongBATForCreateSAS and
	 * getBelongBASForCreateSAS compare it with attribute strings.
	 */
	public String getBATIdString()
	{
		StringBuffer rc = new StringBuffer();
		byte[] id = getByteValue( "BlockAssociationTableUniqueID" );
		for( int i = 7; i >= 0 ; i-- )
		{
			rc.append( Integer.toHexString( ( id[ i ] & 0xF0 ) >> 4 ) );
			rc.append( Integer.toHexString( id[ i ] & 0x0F ) );
		}

		return rc.toString().toUpperCase();	
	}

	public long getBATUid()
	{
		return getLongValue( "BlockAssociationTableUniqueID" );
	}

	public int getIndexOfBAT()
	{
		return getIntValue( "IndexOfBATInSetOfBATs" );
	}

	public long getTotalDataBlockEntrySize() 
	{
		return getLongValue( "TotalNumberOfDataBlockEntries" );
	}
	
	public long getNumOfDataBlockFilled()
	{
		return getLongValue( "NumberOfDataBlockEntries" );
	}

	public long getNumOfBATFilled() 
	{
		return getLongValue( "NumberOfBATEntries" );
	}	

	public long getTotalVolumeCapacity() 
	{
		return getLongValue( "TotalVolumeCapacity" ); //unit is sector.
	}

	/**
	 * Records longer than 88 bytes carry the newer layout with the OperationStatus word;
	 * getStatus, getOpString and getCompletePercentage pick their decoding from this.
	 */
	public boolean isSupportNewDataStructure()
	{
		if( source.length > 88 )
			return true;
		return false;
	}

	public long getTotalVolumeCapacityAfterOP() 
	{
		return getLongValue( "TotalVolumeCapacityAfterOP" );
	}	

	public int getOperationStatusMap() 
	{
		return getIntValue( "OperationStatus" );
	}

	/**
	 * An operation counts as running only when the identifier field is non-zero and the status
	 * field equals OP_STATUS_INPROGRESS; this gate suppresses all label and attribute reads and
	 * writes in this class.
	 */
	public boolean isOpInProgress()
	{
		return getOperationIdentifier() != 0 && getOperationStatus() == OP_STATUS_INPROGRESS ;
	}

	public boolean isOpCompleted()
	{
		return getOperationStatus() == OP_STATUS_COMPLETED ;
	}

	public boolean isOpFailed()
	{
		return getOperationStatus() == OP_STATUS_FAILED ;
	}

	/**
	 * The fields are taken from the OperationStatus word with Tool.getBitValue, using the
	 * positions each getter passes: identifier 0 to 1, status 4 to 7, percentage 8 to 15, sub code
	 * 16 to 20, current-performed code 21 to 23.
	 */
	public int getOperationIdentifier()
	{
		return Tool.getBitValue( this.getOperationStatusMap(), 0, 1 );
	}

	public int getOperationStatus()
	{
		return Tool.getBitValue( this.getOperationStatusMap(), 4, 7 );
	}

	public int getOperationCompletionPercentage()
	{
		return Tool.getBitValue( this.getOperationStatusMap(), 8, 15 );
	}

	public int getOperationSubCode()
	{
		return Tool.getBitValue( this.getOperationStatusMap(), 16, 20 );
	}

	public int getOperationCodeCurrentPerformed()
	{
		return Tool.getBitValue( this.getOperationStatusMap(), 21, 23 );
	}	

	/**
	 * Zero unless device.support371FW() and isVirtualVolume() both hold; otherwise filled data
	 * blocks times the owning BAS's dataBlockSize, shifted right by 20.
	 */
	public long getVVUsedSize()
	{
		if( device.support371FW() == true && isVirtualVolume() == true )
			return ( getNumOfDataBlockFilled() * getOwnBAS().dataBlockSize ) >> 20;
		else
			return 0;
	}

	/**
	 * Same product without the gates; for example, 3 blocks of 1048576 give 3 after the shift.
	 */
	public long getBATUsedSize()
	{
		return ( getNumOfDataBlockFilled() * getOwnBAS().dataBlockSize ) >> 20;
	}

	public long getVVSize()
	{
		if( device.support371FW() == true && isVirtualVolume() == true )
			return ( getTotalVolumeCapacity() * 512L ) >> 20;
		else
			return 0;
	}

	/**
	 * Capacity is counted in 512-byte sectors; multiplying by 512L and shifting right by 20 gives
	 * whole megabytes, so 2097152 sectors become 1024.
	 */
	public long getSize()
	{
		return ( getTotalVolumeCapacity() * 512L ) >> 20;
	}

	public long getVVSizeAfterOP()
	{
		if( device.support371FW() == true && isVirtualVolume() == true )
			return ( getTotalVolumeCapacityAfterOP() * 512L ) >> 20;
		else
			return 0;
	}

	/**
	 * Same sector-to-megabyte conversion, applied to the capacity recorded for after the
	 * operation.
	 */
	public long getSizeAfterOP()
	{
		return ( getTotalVolumeCapacityAfterOP() * 512L ) >> 20;
	}

	/**
	 * Does nothing unless device.support371FW(); otherwise passes the SAS, BAS and BAT uids and
	 * the new size in megabytes to device.expandBAT.
	 */
	public void setVirtualVolumeSize( long mb ) throws AgentException, EIException
	{
		if( device.support371FW() == false )
			return;

		device.expandBAT( getSASUid(), getBASUid(), getBATUid() , mb );	
	}

	public int getActSeqNum()
	{
		return getIntValue( "ActivationSequenceNumber" );
	}

	/**
	 * Adds Device.BASETIME to the stored creation time and multiplies by 1000 to get milliseconds
	 * for Date; a value of 0 or below gives "Not Created". Both formatting branches use
	 * device.DATE_FMT the same way.
	 */
	public String getCreateTimeString()
	{
		boolean schedule = false;
		String str = String.valueOf( getCreateTime() );
		long time;
		if( str.indexOf( "+" ) > 0 )
		{
			time = Long.parseLong( str.substring( 0, str.length() - 1 ) );
			schedule = true;
		}
		else
			time = Long.parseLong( str );

		String ret;
		if( time > 0 )
		{
			time = (time + Device.BASETIME ) * 1000L;
			Date d = new Date( time );
			if( schedule )
				ret = device.DATE_FMT.format( d );
			else
				ret = device.DATE_FMT.format( d );
		}
		else
		{
			ret = "Not Created";
		}

		return ret;
	}

	public int getCreateTime()
	{
		return getIntValue( "BATCreationTime" );
	}

	/**
	 * Newer layout: 1 for a create in progress, 3 for a delete in progress, 2 when the
	 * current-performed code is init/merge, 4 for an extend in progress, else 0, tested in that
	 * order. Older layout: when creation time is 0, bits 5 to 7 of the last modification time, so
	 * 0x40 gives 2; when creation time is -1 and those bits equal 1, the result is 3.
	 */
	public int getStatus()
	{
		if( isSupportNewDataStructure() == true )
		{
			if( isCreateInProgress() == true )
				return 1;
			else if( isDeleteInProgress() == true )
				return 3;

			if( getOperationCodeCurrentPerformed() == this.OP_CODE_CURRENT_INIT_MERGE )
				return 2;

			if( getOperationIdentifier() == this.OP_TYPE_EXTEND && getOperationStatus() == this.OP_STATUS_INPROGRESS )
				return 4;

			return 0;
		}
		else
		{
			if( getCreateTime() == 0 )
			{
				return  ( getLastModifyTime() & 0x00E0 ) >> 5 ;
			}
			else if( getCreateTime() == -1 && ( ( getLastModifyTime() & 0x00E0 ) >> 5 ) == 1 )
			{
				return 3;
			}
			else
				return 0;
		}
	}

	/**
	 * Applies only the older decoding, whatever the record length.
	 */
	public int getStatus_364()
	{
		if( getCreateTime() == 0 )
		{
			return  ( getLastModifyTime() & 0x00E0 ) >> 5 ;
		}
		else if( getCreateTime() == -1 && ( ( getLastModifyTime() & 0x00E0 ) >> 5 ) == 1 )
		{
			return 3;
		}
		else
			return 0;
	}

	/**
	 * Newer layout: the text follows the same order as getStatus, and create picks "Initializing,
	 * " over "Merging, ". Older layout, only while creation time is 0: the whole last modification
	 * value is compared, so only exactly 1 or 2 produce text, and create picks the first word of
	 * each pair.
	 */
	public String getOpString( boolean create )
	{
		String ret = "";
		long creation = getCreateTime();
		int status = 0;
		if( isSupportNewDataStructure() == true )
		{
			if( isCreateInProgress() == true )
				ret = "Creating, ";
			else if( isDeleteInProgress() == true )
				ret = "Deleting, ";

			else if( getOperationCodeCurrentPerformed() == this.OP_CODE_CURRENT_INIT_MERGE )
				ret = create == true ? "Initializing, " : "Merging, ";

			else if( getOperationIdentifier() == this.OP_TYPE_EXTEND && getOperationStatus() == this.OP_STATUS_INPROGRESS )
				ret = "Extending, ";
		}
		else
		{
			if( creation == 0 )
			{
				status = 0 | getLastModifyTime();
				switch( status )
				{
					case 1: 
						ret = create == true ? "Creating, " : "Deleting, ";	
						break;

					case 2: 
						ret = create == true ? "Initializing, " : "Merging, ";	
						break;	

					case 0: 
						break;
				}
			}
		}

		return ret;
	}

	/**
	 * True when the current-performed code is create/delete, or when the identifier and status
	 * show a create or delete in progress.
	 */
	public boolean isCreatingOrDeleting()
	{
		return getOperationCodeCurrentPerformed() == this.OP_CODE_CURRENT_CREATE_DELETE || isCreateInProgress() || isDeleteInProgress();
	}

	public boolean isCreateInProgress()
	{
		return getOperationIdentifier() == this.OP_TYPE_CREATE && getOperationStatus() == this.OP_STATUS_INPROGRESS;
	}
	
	public boolean isCreateComplete()
	{
		return getOperationIdentifier() == this.OP_TYPE_CREATE && getOperationStatus() == this.OP_STATUS_COMPLETED;
	}

	public boolean isDeleteInProgress()
	{
		return getOperationIdentifier() == this.OP_TYPE_DELETE && getOperationStatus() == this.OP_STATUS_INPROGRESS;
	}
	
	public boolean isDeleteComplete()
	{
		return getOperationIdentifier() == this.OP_TYPE_DELETE && getOperationStatus() == this.OP_STATUS_COMPLETED;
	}
	
	public boolean isExpandComplete()
	{
		return getOperationIdentifier() == this.OP_TYPE_EXTEND && getOperationStatus() == this.OP_STATUS_COMPLETED;
	}

	/**
	 * Newer layout: the percentage field, but only while an operation is in progress, else 0.
	 * Older layout: when creation time is 0 or -1, bits 16 to 23 of the last modification time, so
	 * 0x00320000 gives 50.
	 */
	public int getCompletePercentage()
	{
		int p = 0;
		long creation = getCreateTime();

		if( isSupportNewDataStructure() == true )
		{
			if( isOpInProgress() )
				p = getOperationCompletionPercentage();
		}
		else
		{
			if( creation == 0 || creation == -1 )
				p = ( getLastModifyTime() & 0xFF0000 ) >> 16;
		}

		return p;
	}

	/**
	 * Same conversion as getCreateTimeString, applied to the actual activation time; 0 or below
	 * gives "Not Actived", and the "(Scheduled)" suffix is added only on the schedule branch.
	 */
	public String getActActualTimeString()
	{
		boolean schedule = false;
		String str = String.valueOf( getActActualTime() );
		long time;
		if( str.indexOf( "+" ) > 0 )
		{
			time = Long.parseLong( str.substring( 0, str.length() - 1 ) );
			schedule = true;
		}
		else
			time = Long.parseLong( str );

		String ret;
		if( time > 0 )
		{
			time = (time + Device.BASETIME ) * 1000L;
			Date d = new Date( time );
			if( schedule )
				ret = device.DATE_FMT.format( d ) + "(Scheduled)";
			else
				ret = device.DATE_FMT.format( d );
		}
		else
		{
			ret = "Not Actived";
		}

		return ret;
	}

	public int getActActualTime()
	{
		return getIntValue( "BATActivationActualTime" );
	}

	/**
	 * Same conversion, applied to the scheduled activation time.
	 */
	public String getActScheduleTimeString()
	{
		boolean schedule = false;
		String str = String.valueOf( getActScheduleTime() );
		long time;
		if( str.indexOf( "+" ) > 0 )
		{
			time = Long.parseLong( str.substring( 0, str.length() - 1 ) );
			schedule = true;
		}
		else
			time = Long.parseLong( str );

		String ret;
		if( time > 0 )
		{
			time = (time + Device.BASETIME ) * 1000L;
			Date d = new Date( time );
			if( schedule )
				ret = device.DATE_FMT.format( d ) + "(Scheduled)";
			else
				ret = device.DATE_FMT.format( d );
		}
		else
		{
			ret = "Not Actived" ;
		}

		return ret;
	}

	public int getActScheduleTime()
	{
		return getIntValue( "BATActivationScheduleTime" );
	}

	/**
	 * Same BASETIME offset and millisecond scaling; 0 or below gives "No Modified".
	 */
	public String getLastModifyTimeString() 
	{
		long time = getLastModifyTime();
		String ret;
		
		if( time > 0 )
		{
			time = (time + Device.BASETIME ) * 1000L;
			Date d = new Date( time );
			ret = device.DATE_FMT.format( d );
		}
		else
		{
			ret = "No Modified";
		}
				
		return ret;
	}

	public int getLastModifyTime() 
	{
		return getIntValue( "BATLastModificationTime" );
	}

	/**
	 * Among the owning BAS's tables that are neither active nor ever activated, finds the smallest
	 * index below 28. This table qualifies only if it is itself unactivated, holds that index, and
	 * the BAS has fewer tables than maxActCnt. For example, unactivated indexes 5 and 7 give
	 * smallIndex 5, so only the table at index 5 can be activated next; if no candidate is below
	 * 28, only index 28 can match.
	 */
	public boolean canDoActive( int maxActCnt )
	{
		boolean rc = false;
		BAS ownBAS = getOwnBAS();
		ArrayList bats = ownBAS.getBelongBAT();
		int smallIndex = 0x1C; //28

		Iterator i = bats.iterator();
		BAT bat;
		while( i.hasNext() )
		{
			bat = (BAT)i.next();

			if( bat.isActive() == false && bat.getActActualTime() == 0 )
			{
				if( bat.getIndexOfBAT() < smallIndex )
				{
					smallIndex = bat.getIndexOfBAT();
				}
			}
		}

		if( isActive() == false 
			&& getActActualTime() == 0 
			&& getIndexOfBAT() == smallIndex )								
		{
			rc = true;
		}
		else
		{
			rc = false;
		}

		if( rc == true && bats.size() < maxActCnt  )
			rc = true;
		else
			rc = false;

		return rc;

	}

	/**
	 * Delegates to the owning BAS; getLdLvId, getPartitionTag and getPartitionIndex all depend on
	 * getOwnBAS() resolving.
	 */
	public int getLdLvId()
	{
		return getOwnBAS().getLdLvId();
	}

	public int getPartitionTag()
	{
		return getOwnBAS().getPartitionTag();
	}
	
	public int getPartitionIndex()
	{
		return getOwnBAS().getPartitionIndex();
	}

	//This SAS is created by this BAT that is virtual snapshot of VV.
	public SAS getOwnPoolOfSI()
	{
		// Only for virtual snapshots: goes from this table's SAS to the virtual volume that
		// created it, then returns that volume's own SAS; any missing step gives null.
		SAS ret = null;
		SAS tmp = null;
		BAT ownbat = null;

		if( isVirtualSnapshot() == true )
		{
			tmp = getOwnSAS();
			if( tmp != null )
			{
				ownbat = tmp.getOwnVVOfSASCreatedByVV();
				if( ownbat != null )
					ret = device.getSASObject( ownbat.getSASUid() );
			}
		}

		return ret;
	}

	//This method return SAS which BAT is created on.
	public SAS getOwnSAS()
	{
		return device.getSASObject( getSASUid() );
	}

	//This BAT belongs to SAS which is CREATED BY.
	public BAT getBelongBATForCreateSAS()
	{
		// Scans type-23 objects for a pool-creating table whose BAS names this table's id string
		// in its create-SAS attribute; the first match wins, and null means none.
		ArrayList batList = new ArrayList( device.dataManager.getEIObjects( 23 ) );
		Iterator i = batList.iterator();
		while( i.hasNext() )
		{
			BAT bat = (BAT)i.next();
			BAS bas = null;

			if( bat.isBATForVVCreateSAS() == true )
			{
				if( ( bas = bat.getOwnBAS() ) != null )
				{
					if( bas.getVVForCreateSASAttribute().equals( this.getBATIdString() ) == true )
					{
						return bat;
					}
				}
			}
		}

		return null;
	}

	public BAS getBelongBASForCreateSAS()
	{
		// Same attribute match over type-22 objects, returning the BAS itself.
		ArrayList basList = new ArrayList( device.dataManager.getEIObjects( 22 ) );
		Iterator i = basList.iterator();
		while( i.hasNext() )
		{
			BAS bas = (BAS)i.next();
			if( bas.getVVForCreateSASAttribute().equals( this.getBATIdString() ) == true )
				return bas;
		}

		return null;
	}

	public BAT getBelongBATForVolPairAsync()
	{
		// Returns the first async-pair table whose own virtual volume has this table's uid.
		ArrayList batList = new ArrayList( device.dataManager.getEIObjects( 23 ) );
		Iterator i = batList.iterator();
		while( i.hasNext() )
		{
			BAT bat = (BAT)i.next();
			if( bat.isBATForAsync() == true )
			{
				if( bat.getOwnVirtualVol().getBATUid() == this.getBATUid() )
					return bat;
			}
		}

		return null;
	}

	//belong SAS Object.
	public SAS getBelongSAS()
	{
		// Checked in order: virtual volume first, then pool-creating table, then virtual snapshot,
		// which resolves through its virtual volume; any other table gives null.
		if( isVirtualVolume() == true )
			return this.getBelongSASOfVV();
		else if( isBATForVVCreateSAS() == true )
			return getBelongSASOfBATForCreateSAS();
		else if( isVirtualSnapshot() == true )
			return this.getOwnVirtualVol().getBelongSASOfVV();

		return null;
	}

	public SAS getBelongSASOfBATForCreateSAS()
	{
		// Returns the SAS whose getOwnBATBySASMe() is this table, matched by uid.
		ArrayList sasList = new ArrayList( device.dataManager.getEIObjects( 20 ) );
		Iterator i = sasList.iterator();
		while( i.hasNext() )
		{
			SAS sas = (SAS)i.next();
			BAT vv = null;
			if( ( vv = sas.getOwnBATBySASMe() ) != null )
			{
				if( vv.getBATUid() == this.getBATUid() )
				{
					return sas; 
				}
			}
		}

		return null;
	}

	//Virtual volume only: returns the SAS whose media extent is the BAT created for this volume.
	private SAS getBelongSASOfVV()
	{
		// Two hops: first the table created for this volume's pool, then the media extent whose
		// logical media id is that table's uid; the extent's SAS uid names the result.
		BAT belongBAT = getBelongBATForCreateSAS();
		if( belongBAT == null )
			return null;

		ArrayList meList = new ArrayList( device.dataManager.getEIObjects( 21 ) );
		Iterator i = meList.iterator();
		while( i.hasNext() )
		{
			SASMediaExtent me = (SASMediaExtent)i.next();
			if( me.getLogicalMediaID() == belongBAT.getBATUid() )
			{
				return device.getSASObject( me.getSASUid() );
			}
		}

		return null;
	}

	//Does this BAT belong to BAS which PreAllocated segment was designated.
	public boolean isPreallocate()
	{		
		return getOwnBAS().isPreallocate(); //belong BAS is designated PreAlloc. or not. 
	}

	//belong BAS object.
	public BAS getOwnBAS()
	{
		// Looks the BAS up by uid on every call; callers such as isVirtualVolumeByBASMediaId test
		// the result for null, and isActive catches any exception.
		return device.getBASObject( this.getBASUid() );
	}

	public BAS getOwnBASForVirtualSnapshot()
	{
		ArrayList BASs = null;
		// Searches objects of type 39 for the BAS carrying this table's BAS uid.
		BASs = device.dataManager.getEIObjects( 39 );

		Iterator iBASs = BASs.iterator();			
		while( iBASs.hasNext() )
		{
			BAS bas = (BAS)iBASs.next();
			if( bas.getBASUid() == getBASUid() )
			{
				return bas;
			}
		}	
		return null;
	}

	public BAS getOwnBASForVirtualVol()
	{
		ArrayList BASs = null;
		// Over type-34 objects, accepts either this table's own BAS or its virtual volume's BAS,
		// whichever appears first in the list.
		BASs = device.dataManager.getEIObjects( 34 );

		Iterator iBASs = BASs.iterator();			
		while( iBASs.hasNext() )
		{
			BAS bas = (BAS)iBASs.next();
			if( bas.getBASUid() == getBASUid() )
			{
				return bas;
			}
			else if( bas.getBASUid() == getOwnVirtualVol().getOwnBAS().getBASUid() ) 
			{
				return bas;
			}			
		}	
		return null;
	}

	public BAT getOwnVirtualVol()
	{
		ArrayList BATs = null;
		// A virtual volume is the type-35 object whose uid equals the affiliated logical media id
		// of this table's BAS.
		BATs = new ArrayList( device.dataManager.getEIObjects( 35 ) );

		Iterator iBATs = BATs.iterator();			
		while( iBATs.hasNext() )
		{
			BAT vv = (BAT)iBATs.next();
			if( vv.getBATUid() == getOwnBAS().getAffLogicalMediaId() )
			{
				return vv;
			}
		}	
		return null;
	}

	public boolean isActive()
	{
		//Treated as not active when the owning BAS cannot be resolved.
		try
		{
			return getOwnBAS().getCurrentlyActiveBATUid() == getBATUid();
		}
		catch( Exception e )
		{
			return false;
		}
	}

	/**
	 * Searches a caller-supplied BAS list instead of asking the device; isVirtualVolume(ArrayList)
	 * uses it.
	 */
	public boolean isActive( ArrayList BASs )
	{	
		Iterator i = BASs.iterator();
		while( i.hasNext() )
		{
			BAS bas = (BAS)i.next();
			if( bas.getBASUid() == getBASUid() )
			{
				if( bas.getCurrentlyActiveBATUid() == getBATUid() )
					return true;
			}
		}

		return false;
	}

	public boolean isValidActive()
	{	
		// Both activation and creation time must be positive, so a table that was created but
		// never activated fails.
		if( getActActualTime() > 0 &&
				getCreateTime() > 0  ) 
				return true;
		else 			
				return false;
	}


	public void delMe()throws AgentException,EIException
	{
		// Logs the table to standard error before asking the device to delete it.
		System.err.println( "Del BAT: " + this );
		device.deleteBAT( this );
	}

	@Override
	public boolean equals( Object obj )
	{		
		if( obj instanceof BAT )
		{	
			// Equality is by BAT uid alone, so two records of the same table compare equal; the
			// contains checks in getBelongBATs rely on this.
			if( this.getBATUid()  == ( ( BAT )obj ).getBATUid() )

				return true;
		}
		return false;	
	}

	public boolean isMapped()
	{
		// A table is mapped when any LUN filter refers to its uid as the snapshot logical volume
		// id.
		ArrayList filters = device.dataManager.getEIObjects( DataManager.LUN_FILTER );
		for( int i = 0; i < filters.size(); i++ )
		{			
			if( ( ( filterObject ) filters.get( i ) ).getSnapshotLVolId() == this.getBATUid() )
			{				
				return true;
			}
		}
		return false;
	}

	public ArrayList getMapInfo()
	{
		// Collects every such filter, so a table mapped to several host LUNs yields several
		// entries; an unmapped table gives an empty list.
		ArrayList filterArray = new ArrayList();
		ArrayList filters = device.dataManager.getEIObjects( DataManager.LUN_FILTER );
		for( int i = 0; i < filters.size(); i++ )
		{
			filterObject filter = ( filterObject ) filters.get( i );
			if( filter.getSnapshotLVolId() == this.getBATUid() )
				filterArray.add( filter );
		}
		return filterArray;
	}

	public boolean isVVAssignedRemote()
	{
		// Only virtual volumes are checked for remote assignment; any other table answers false
		// without asking the device.
		if( this.isVirtualVolume() == false )
			return false;
		else
			return device.isVVAssignedRemote( this.getBATUid() );
	}

	public void setAllUnmap()
	{		
		// Deletes the host LUN of every filter that refers to this table, by channel, SCSI id and
		// LUN; a failure on one filter is ignored and the loop moves on to the next.
		ArrayList filters = device.dataManager.getEIObjects( DataManager.LUN_FILTER );
		for( int i = 0; i < filters.size(); i++ )
		{
			filterObject filterobj = ( ( filterObject ) filters.get( i ) );
			if( filterobj.getSnapshotLVolId() == this.getBATUid() )
			{
				try 
				{
					device.deleteHostLun( filterobj.getChannelNum(), filterobj.getScsiID(), filterobj.getLunNum() );				
                } 
				catch( Exception ex ) 
				{
                }
			}
		}
	}

	/**
	 * True when the owning BAS resolves and its affiliated logical media id is 0.
	 */
	public boolean isVirtualVolumeByBASMediaId()
	{
		BAS bas = null;
		if( ( bas = getOwnBAS() ) != null )
		{
			if( bas.getAffLogicalMediaId() == 0 )
			{
				return true;
			}
		}

		return false;
	}

	public boolean isVirtualVolume()
	{
		// True at once when the table is active or activated, has a positive creation time, and
		// its BAS resolves with affiliated media id 0 and a non-empty virtual volume attribute.
		// Otherwise the same activation and creation tests are repeated with this table's own
		// cached attribute, which must be non-empty. A table that is unactivated or has creation
		// time 0 or below is therefore never a virtual volume.
		BAS ownbas = getOwnBAS();

		if( ( ( isActive() == false && getActActualTime() <= 0 ) ||
					( getCreateTime() <= 0 ) ) 
					|| 
					( ownbas == null || 
					ownbas.getAffLogicalMediaId() != 0 || 
					ownbas.getVirtualVolumeAttribute() == null || 
					ownbas.getVirtualVolumeAttribute().length() == 0 ) 
				)
			if( ( ( isActive() == false && getActActualTime() <= 0 ) ||
					( getCreateTime() <= 0 ) ) 
					|| 
					( getVirtualVolumeAttribute() == null || 
					getVirtualVolumeAttribute().length() == 0 ) 
				)
				return false;
			else
				return true;
		else
			return true;	
	}

	public boolean isBATForVVCreateSAS()
	{
		// A pool-creating table has a BAS with affiliated media id 0 and a non-empty create-SAS
		// attribute.
		BAS ownbas = getOwnBAS();

		if( ownbas!= null && ownbas.getAffLogicalMediaId() == 0 &&
				ownbas.getVVForCreateSASAttribute() != null && 
				ownbas.getVVForCreateSASAttribute().length() != 0 )
				return true;
		else
			return false;			
	}

	/**
	 * Uses the supplied BAS list for the activity test and only this table's cached attribute,
	 * never the BAS attribute.
	 */
	public boolean isVirtualVolume( ArrayList BASs )
	{
		if( ( ( isActive( BASs ) == false && getActActualTime() <= 0 ) ||
			( getCreateTime() <= 0 ) )  || 
			( getVirtualVolumeAttribute() == null || 
			getVirtualVolumeAttribute().length() == 0 ) )

			return false;
		else
			return true;
	}

	public boolean isBATForAsync()
	{
		// True when the cached async attribute is non-empty; it stays empty when mapping ran
		// during an operation.
		if( getVolPairAsyncAttribute() != null && getVolPairAsyncAttribute().length() != 0 )
				return true;
		else
			return false;
	}

	public boolean isVirtualSnapshot()
	{
		BAS bas = null;
		boolean sourceSide = false;
		SMP smp;

		// First marks the table as source side when any SMP's source-BAS-for-async attribute
		// equals this BAS id string; a source-side table is never reported as a virtual snapshot.
		ArrayList smps = new ArrayList( device.dataManager.getEIObjects( 32 ) );
		Iterator i = smps.iterator();
		while( i.hasNext() )
		{
			smp = ( SMP )i.next();
			if( smp.getSourceBASForAsyncAttribute().equals( this.getBASIdString() ) == true )
			{
				sourceSide = true;
				break;
			}
		}		

		// Also false when the table is not activated or not created, or when its BAS is missing or
		// is neither a virtual snapshot BAS nor an async pair BAS.
		if( ( ( isActive() == false && getActActualTime() <= 0 ) ||
					( getCreateTime() <= 0 ) ) ||
					device == null || 
					( bas = device.getBASObject( this.getBASUid() ) ) == null || 
					( bas.isBASForVirtualSnapshot() == false && bas.isBASForVolPairAsync() == false  ) ||
					sourceSide )
			return false;
		else
			return true;
	}

	@Override
	public String toString()
	{
		// Each part here runs its own lookups over the device's object lists, getBelongSAS
		// included, so building the string costs several scans.
		return "BAT: " + this.getBATIdString() + 
					"(SAS: " + this.getSASIdString() + 
					", BAS: " + this.getBASIdString() +
					", isVV: " + this.isVirtualVolume() +
					", isVirtualSI: " + this.isVirtualSnapshot() +
					", isBATForVVCreateSAS: " + this.isBATForVVCreateSAS() +
					", isBATForAsync: " + this.isBATForAsync() +
					", OpStatus: " + this.getOperationStatusMap() +
					", size: " + this.getSize() +
					", Act: " + ( isActive() || this.getActActualTime() > 0 ) +
					", belongSASObj: " + this.getBelongSAS() + ")" ;
					
	}

	/**
	 * Sets the cached group label only; nothing is written to the device.
	 */
	public void setGroupLableWhatEver( String val )
	{
		groupLabel = val;
	}

	public void setVirtualVolumeAttributeWhatEver( String value )throws AgentException,EIException
	{		
		// Writes through setAttribute, which reloads all attributes, then stores the given value
		// in the cache directly.
		if( isOpInProgress() == true )
			return;
		else
		{
			setAttribute( dataServiceCode.virtualObjAttribute[ 6 ], value );
			
			virtualVolumeAttribute = value;
		}
	}

	public boolean isSrcVolumeOfVP()
	{
		SMP smp;
		SMS srcSMS;
		// True when any pair's source SMS is affiliated with this table's uid.
		ArrayList smpList = new ArrayList( device.dataManager.getEIObjects( 32 ) );
		Iterator i = smpList.iterator();
		while( i.hasNext() )
		{
			smp = ( SMP )i.next();
			srcSMS = smp.getSrcSMS();

			if( srcSMS != null && srcSMS.getAffLogicalMediaId() == this.getBATUid() )
			{
				return true;
			}						
		}

		return false;
	}

	public boolean isSrcVolumeOfVirtualPair()
	{
		SMP smp;
		SMS srcSMS;
		// Like isSrcVolumeOfVP, but only pairs for which isVirtualSMP() holds are counted.
		ArrayList smpList = new ArrayList( device.dataManager.getEIObjects( 32 ) );
		Iterator i = smpList.iterator();
		while( i.hasNext() )
		{
			smp = ( SMP )i.next();
			if( smp.isVirtualSMP() == true )
			{
				if( ( srcSMS = smp.getSrcSMS() ) != null )
				{
					if( srcSMS.getAffLogicalMediaId() == this.getBATUid() )
					{
						return true;
					}						
				}
			}
		}

		return false;
	}

	public boolean isTargetVolumeOfVP()
	{
		SMP smp;
		SMS dstSMS;		

		// True when any pair's destination SMS is affiliated with this table's uid.
		ArrayList smpList = new ArrayList( device.dataManager.getEIObjects( 32 ) );
		Iterator i = smpList.iterator();
		while( i.hasNext() )
		{
			smp = ( SMP )i.next();

			dstSMS = smp.getDestSMS();

			if( dstSMS != null && dstSMS.getAffLogicalMediaId() == this.getBATUid() )
			{
				return true;
			}						
		}

		return false;
	}

	public ArrayList getBelongSMSs()
	{
		ArrayList rc = new ArrayList();
		ArrayList SMSs = null;
		SMS sms;

		// Type-31 SMS objects whose affiliated media id equals this uid; the contains check drops
		// duplicates.
		SMSs = new ArrayList( device.dataManager.getEIObjects( 31 ) );

		if( SMSs.size() == 0 )
			return rc;
		else
		{					
			Iterator iSMSs = SMSs.iterator();
			while( iSMSs.hasNext() )
			{
				sms = (SMS)iSMSs.next();
				if( sms.getAffLogicalMediaId() == this.getBATUid() )
				{
					if( rc.contains( sms ) == false )
						rc.add( sms );
				}
			}
		}

		return rc;
	}

	/**
	 * Same collection as getBelongSMSs, but empty for any table that isVirtualVolume() rejects.
	 */
	public ArrayList getBelongSMSsForVV()
	{
		ArrayList rc = new ArrayList();
		SMS sms;

		if( isVirtualVolume() == false )
			return rc;
		else
		{
			ArrayList SMSs = null;

			SMSs = new ArrayList( device.dataManager.getEIObjects( 31 ) );

			if( SMSs.size() == 0 )
				return rc;
			else
			{					
				Iterator iSMSs = SMSs.iterator();
				while( iSMSs.hasNext() )
				{
					sms = (SMS)iSMSs.next();
					if( sms.getAffLogicalMediaId() == this.getBATUid() )
					{
						if( rc.contains( sms ) == false )
							rc.add( sms );
					}	
				}
			}
		}

		return rc;
	}

	public ArrayList getBelongBASs()
	{
		ArrayList rc = new ArrayList();
		ArrayList BASs = null;
		BAS bas;
		
		// Type-22 BAS objects whose affiliated media id equals this uid, without duplicates.
		BASs = new ArrayList( device.dataManager.getEIObjects( 22 ) );

		if( BASs.size() == 0 )
			return rc;
		else
		{				
			Iterator iBASs = BASs.iterator();
			while( iBASs.hasNext() )
			{
				bas = (BAS)iBASs.next();
				if( bas.getAffLogicalMediaId() == this.getBATUid() )
				{
					if( rc.contains( bas ) == false )
						rc.add( bas );
				}	
			}
		}

		return rc;
	}

	/**
	 * Variant of getBelongBASs that is gated on isVirtualVolume().
	 */
	public ArrayList getBelongBASsForVV()
	{
		ArrayList rc = new ArrayList();
		BAS bas;

		if( isVirtualVolume() == false )
			return rc;
		else
		{
			ArrayList BASs = null;
			
			BASs = new ArrayList( device.dataManager.getEIObjects( 22 ) );
	
			if( BASs.size() == 0 )
				return rc;
			else
			{				
				Iterator iBASs = BASs.iterator();
				while( iBASs.hasNext() )
				{
					bas = (BAS)iBASs.next();
					if( bas.getAffLogicalMediaId() == this.getBATUid() )
					{
						if( rc.contains( bas ) == false )
							rc.add( bas );
					}	
				}
			}
		}

		return rc;
	}

	//Returns the id of the virtual volume this snapshot belongs to, or "0" if there is none.
	public String getOwnVirtualVolumeUID()
	{
		// Walks every type-35 volume and each of its virtual snapshots, and returns the volume's
		// hex id on the first uid match.
		ArrayList tmpVVs = new ArrayList( device.dataManager.getEIObjects( 35 ) );
		BAT vv;
		BAT si;

		for( int i = 0; i < tmpVVs.size(); i++ ) 
		{
			vv = ( BAT )tmpVVs.get( i );

			for( int j = 0; j < vv.getBelongVirtualSnapshot().size(); j++ )
			{
				si = ( BAT )vv.getBelongVirtualSnapshot().get( j );
				if( si.getBATUid() == this.getBATUid() )
				{
					return vv.getBATIdString();
				}
			}
		}

		return "0";
	}


	/**
	 * Only BAS objects marked for virtual snapshots and affiliated with this volume; empty for
	 * anything that is not a virtual volume.
	 */
	public ArrayList getBelongBASForVirtualSnapshot()
	{
		ArrayList rc = new ArrayList();
		BAS bas;
		
		if( isVirtualVolume() == false )
			return rc;
		else
		{			
			ArrayList BASs = null;
			
			BASs = new ArrayList( device.dataManager.getEIObjects( 22 ) );
	
			if( BASs == null || BASs.size() == 0 )
				return rc;
			else
			{					
				Iterator iBASs = BASs.iterator();
				while( iBASs.hasNext() )
				{
					bas = ( BAS )iBASs.next();
	
					if( bas.isBASForVirtualSnapshot() == true && bas.getAffLogicalMediaId() == this.getBATUid() )
					{
						if( rc.contains( bas ) == false )
							rc.add( bas );
					}
				}
			}
		}

		return rc;
	}

	public ArrayList getBelongBATs()
	{
		ArrayList rc = new ArrayList();
		ArrayList BATs = null;
		BAT bat;
		BAS bas;

		// Tables whose own BAS is affiliated with this uid; a table whose BAS cannot be resolved
		// is skipped.
		BATs = new ArrayList( device.dataManager.getEIObjects( 23 ) );

		if( BATs == null || BATs.size() == 0 )
		{
			return rc;
		}
		else
		{
			Iterator ibat = BATs.iterator();
			while( ibat.hasNext() )
			{
				bat = (BAT)ibat.next();
				bas = null;
				//belong BATs are found through the affiliated logical media id of their BAS.
				if( ( bas = bat.getOwnBAS() ) != null )
				{
					if( ( bas.getAffLogicalMediaId() == this.getBATUid() ) )
					{
						if( rc.contains( bat ) == false )											
							rc.add( bat );
					}	
				}
			}
		}

		return rc;
	}

	/**
	 * Same as getBelongBATs, gated on isVirtualVolume().
	 */
	public ArrayList getBelongBATsForVV()
	{
		ArrayList rc = new ArrayList();
		ArrayList BATs = null;
		BAT bat;
		BAS bas;
		
		if( isVirtualVolume() == false )
			return rc;
		else
		{
			BATs = new ArrayList( device.dataManager.getEIObjects( 23 ) );

			if( BATs == null || BATs.size() == 0 )
			{
				return rc;
			}
			else
			{
				Iterator ibat = BATs.iterator();
				while( ibat.hasNext() )
				{
					bat = (BAT)ibat.next();
					bas = null;
					//belong BATs are found through the affiliated logical media id of their BAS.
					if( ( bas = bat.getOwnBAS() ) != null )
					{
						if( ( bas.getAffLogicalMediaId() == this.getBATUid() ) )
						{
							if( rc.contains( bat ) == false )											
								rc.add( bat );
						}	
					}
				}
			}
		}

		return rc;
	}

	/**
	 * Gives the same result as getBelongSMSs: affiliated SMS objects, without duplicates.
	 */
	public ArrayList getSMSList()
	{
		ArrayList rc = new ArrayList();
		ArrayList SMSs = null;
		SMS sms;
		
		SMSs = new ArrayList( device.dataManager.getEIObjects( 31 ) );

		if( SMSs == null || SMSs.size() == 0 )
		{
			return rc;
		}
		else
		{
			Iterator isms = SMSs.iterator();
			while( isms.hasNext() )
			{
				sms = (SMS)isms.next();
				if( sms.getAffLogicalMediaId() == this.getBATUid() )
				{
					if( rc.contains( sms ) == false )											
						rc.add( sms );
				}
			}
		}

		return rc;
	}

	/**
	 * For a virtual volume, asks the device for its snapshots by uid; any other table gets an
	 * empty list.
	 */
	public ArrayList getBelongVirtualSnapshot()
	{
		ArrayList rc = new ArrayList();
		
		if( isVirtualVolume() == false )
			return rc;
		else
		{
			return device.getVirtualSnapshotsByVVUid( this.getBATUid() );
		}
	}

	/**
	 * Counts this volume's snapshots that are active now or have an activation time; the
	 * OP_VV_TAKE_SI check compares the count with the BAS's global maximum.
	 */
	public int getActivedBATCount()
	{
		int cnt = 0;
		BAT bat;
		ArrayList belongBATs = getBelongVirtualSnapshot();
		
		for( int i = 0; i < belongBATs.size(); i++ )
		{
			bat = (BAT)belongBATs.get( i );
			if( bat.isActive() == true || bat.getActActualTime() > 0 )
			{
				cnt++;
			}
		}

		return cnt;
	}

	/**
	 * Collects each pair whose source or destination SMS is affiliated with this uid.
	 */
	public ArrayList getVolPairs()
	{
		ArrayList ret = new ArrayList();
		SMP smp;
		SMS srcSMS;
		SMS dstSMS;

		ArrayList smpList = new ArrayList( device.dataManager.getEIObjects( 32 ) );
		Iterator i = smpList.iterator();
		while( i.hasNext() )
		{
			smp = ( SMP )i.next();
			srcSMS = smp.getSrcSMS();
			dstSMS = smp.getDestSMS();

			if( ( srcSMS != null && srcSMS.getAffLogicalMediaId() == this.getBATUid() ) ||
					( dstSMS != null && dstSMS.getAffLogicalMediaId() == this.getBATUid() && ret.contains( smp ) == false ) )
					{
						ret.add( smp );
					}
		}

		return ret;
	}

	/**
	 * A virtual volume looks for a rollback pair in which it is the destination, and a virtual
	 * snapshot for one in which it is the source. The first rollback pair found decides: rollback
	 * is in progress only if that pair is split, is a volume copy and is syncing. Any other table
	 * gives false.
	 */
	public boolean vvRollbackInProgress()
	{
		SMP smp = null;
		SMP pair;
		SMS dstSMS;
		SMS srcSMS;
		ArrayList smpList = new ArrayList( device.dataManager.getEIObjects( 32 ) );
		Iterator i;

		if( this.isVirtualVolume() == true )
		{
			i = smpList.iterator();
			while( i.hasNext() )
			{
				pair = ( SMP )i.next();
				dstSMS = pair.getDestSMS();

				if( dstSMS != null && dstSMS.getAffLogicalMediaId() == this.getBATUid() )
				{
					if( pair.isRollBack() == true )
					{
						smp = pair;
						break; //found.
					}
				}
			}
		}
		else if( this.isVirtualSnapshot() == true )
		{
			i = smpList.iterator();
			while( i.hasNext() )
			{
				pair = ( SMP )i.next();
				srcSMS = pair.getSrcSMS();

				if( srcSMS != null && srcSMS.getAffLogicalMediaId() == this.getBATUid() )
				{
					if( pair.isRollBack() == true )
					{
						smp = pair;
						break; //found.
					}
				}
			}
		}
		
		return smp != null && smp.isVolSplit() == true && smp.isVolumeCopy() == true && smp.syncIsInProgress() == true;
	}

	/**
	 * Starts from CODE_ALLOW and runs the checks of the selected op in a fixed order; in most
	 * branches the first blocking check decides the result.
	 */
	public int getCodeOfCanDoOp( int op )
	{
		int code = CODE_ALLOW;

		if( op == OP_DELETE_VIRTUAL_SNAPSHOT )
		{
			// Deleting a snapshot: being mapped takes precedence over a rollback in progress,
			// which takes precedence over existing volume pairs; the second test needs
			// getOwnVirtualVol() to resolve.
			if( this.isMapped() == true )
			{
				code = CODE_MAPPED;
			}			
			else if( this.getOwnVirtualVol().vvRollbackInProgress() == true )
			{
				code = CODE_ROLLBACK_IN_PROGRESS;
			}
			else if( getVolPairs().size() > 0 )
			{
				code = STATUS_VOL_PAIR_NEED_DEL;
			}
		}
		else if( op == OP_DELETE_VIRTUAL_VOL )
		{					
			// Deleting a volume returns at the first blocker, in this order: remote assignment of
			// the volume or its logical drive partition, mapping, rollback, activated snapshots,
			// then being the source of a virtual pair.
			if( ( device.isVVAssignedRemote( this.getBATUid() ) == true ) || ( this.device.isLDAssignedRemote( this.getLdLvId(), this.getPartitionTag() ) == true ) )
			{
				return CODE_VV_ASSIGNED_REMOTE;
			}
			else if( this.isMapped() == true )
			{
				return CODE_MAPPED;				
			}
			else if( this.vvRollbackInProgress() == true )
			{
				return CODE_ROLLBACK_IN_PROGRESS;
			}
			else if( getBelongVirtualSnapshot().size() != 0 )
			{
				int cnt = 0;
				Iterator i = getBelongVirtualSnapshot().iterator();
				BAT bat;
				while( i.hasNext() )
				{
					bat = (BAT)i.next();

					//activated snapshots count, except those of a BAS for async pairs.
					if( bat.getOwnBAS().isBASForVolPairAsync() == false && ( bat.isActive() == true || bat.getActActualTime() != 0 ) )
					{
						cnt++;						
					}					
				}
				if( cnt > 0 )
				{
					code = CODE_HAS_ACTIVATED_BAT_MEMBER;
					return code;
				}
			}
			
			if( this.isSrcVolumeOfVirtualPair() == true )
			{
				return CODE_SRC_VOL_OF_VIRTUAL_PAIR;
			}
			
			// Each snapshot is then checked with the delete-snapshot rule; only CODE_MAPPED is
			// passed up, and any other code from that call is ignored here.
			for( int i = 0; i < getBelongVirtualSnapshot().size(); i++ )
			{	
				BAT dBAT = ( BAT )getBelongVirtualSnapshot().get( i );				

				//the last snapshot is skipped once it has an activation time.
				if( i == getBelongVirtualSnapshot().size() - 1 &&  dBAT.getActActualTime() != 0 )
					break;

				int ret = dBAT.getCodeOfCanDoOp( OP_DELETE_VIRTUAL_SNAPSHOT ); //Use existing operation.
				if( ret == CODE_MAPPED )
				{
					code = CODE_MAPPED;
					return code;
				}
			}
		}
		else if( op == OP_VV_ROLLBACK )
		{
			BAT vv = null;			

			//vv is unmapped.
			if( ( vv = getOwnVirtualVol() ) != null )
			{
				if( vv.isMapped() == true )
				{
					code = CODE_ROLLBACK_TARGET_MAPPED;
					return code;
				}
			}
			
			//VV-RB is allowed only to the lastly created SI.
			ArrayList batList = device.getBATObjectsByBASUid( this.getBASUid() ); 

			// A mapped table with a higher index in the same BAS sets CODE_ROLLBACK_BATS_UNMAP;
			// the checks below can still return another code or replace it with a limit status.
			Iterator i = batList.iterator();
			BAT bat;
			while( i.hasNext() )
			{
				bat = (BAT)i.next();
				if( bat.getIndexOfBAT() > this.getIndexOfBAT() )
				{					
					if( bat.isMapped() == true )
					{
						code = CODE_ROLLBACK_BATS_UNMAP;
						break;
					}
				}
			}


			//check BAS is created on pool for source side.
			SMS dSMS = null;
			// Rollback is refused when the volume's SMS takes part in replication; the source role
			// is tested before the destination role.
			if( vv != null && ( dSMS = device.getSMSByBATUid( vv.getBATUid() ) ) != null )
			{				
				if( dSMS.isSrcSMS() == true )
				{				
					return CODE_ROLLBACK_BAS_SRC_SMS;
				}

				if( dSMS.isDestSMS() == true )
				{
					return CODE_ROLLBACK_BAS_TARGET_SMS;
				}
			}			

			BAT ownVV = null;
			// check SI member is created on Remote Pool
			if( this.isVirtualSnapshot() == true )
			{				
				if( (ownVV = this.getOwnVirtualVol() ) != null )
				{
					if( device.isVVAssignedRemote( ownVV.getBATUid() ) == true )
					{
						return CODE_ROLLBACK_BAS_TARGET_SMS;
					}
				}
			}

			if( vv != null && vv.vvRollbackInProgress() == true )
			{
				return CODE_ROLLBACK_IN_PROGRESS;
			}

			// One pass over all SMP objects counts the pairs whose source is this table's SMS and
			// the pairs in this table's pool.
			ArrayList srcsmps = new ArrayList();
			ArrayList smplist = new ArrayList( device.dataManager.getEIObjects( 32 ) );
			
			SMS srcSMS = device.getSMSByBATUid( this.getBATUid() );

			int pairCntInAPool = 0;

			Iterator i1 = smplist.iterator();
			while( i1.hasNext() )
			{
				SMP dSMP = ( SMP )i1.next();
				if( srcSMS != null )
				{
					if( dSMP.getSrcSMSUid() == srcSMS.getSMSUid() )
						srcsmps.add( dSMP );
				}

				if( dSMP.getSASUid() == this.getSASUid() )
				{
					pairCntInAPool++;
				}
			}

			// Counts the source SMS objects in the same pool.
			int srcSMSCnt = 0;

			//check this smp source vol is already used or not.
			ArrayList smsList = new ArrayList( device.dataManager.getEIObjects( 31 ) );
			Iterator i2 = smsList.iterator();
			while( i2.hasNext() )
			{
				SMS sms = ( SMS )i2.next();
				if( sms.isSrcSMS() == true && sms.getSASUid() == this.getSASUid() )
				{
					srcSMSCnt++;
				}
			}

			// Pool limits are checked in this order: source volumes in the pool, then concurrent
			// pairs of this source volume, then pairs in the pool. Each limit has its own status
			// code.
			if( srcSMSCnt >= device.getMaxSourceVolumeInAPoolForReplication() )
			{
				code = STATUS_REACHED_MAX_SRC_VOL_LIMIT_IN_A_POOL;
			}
			else if( srcsmps.size() >= device.getMaxConcurrentPairOfASourceVolume() )
			{
				code = STATUS_SRC_TO_DEST_LIMIT;
			}
			else if( pairCntInAPool >= device.getMaxConcurrentPairOfAPool() )
			{
				code = STATUS_REACHED_MAX_PAIR_LIMIT_IN_A_POOL;	
			}
		}
		else if( op == OP_VV_MAP )
		{
			// The map checks apply only to virtual volumes; any other table gets CODE_ALLOW.
			SMS sms = null;
			int status = CODE_ALLOW;

			code = CODE_ALLOW;
			// BAT mapped ?
			if( this.isVirtualVolume() == true )
			{
				if( device.isBATMapped( this.getBATUid() ) == true )
				{			
					code = CODE_MAPPED;
					return code;
				}
				else
				{
					if( ( sms = device.getSMSByBATUid( this.getBATUid() ) ) != null )
					{
						status = sms.canDoOp( 1 );
						if( status == 4 )
						{
							code = CODE_VIRTUAL_VOL_DEST_SMS_NOT_SPLIT;
							return code;
						}
					}
					
					//check assigned or not.
					if( ( device.isVVAssignedRemote( this.getBATUid() ) == true ) )
					{
						return CODE_VIRTUAL_VOL_ASSIGN_REMOTE;
					}
				}
			}
		}
		else if( op == OP_VV_TAKE_SI )
		{
			// Taking a snapshot is checked in this order: rollback in progress, failure of the
			// pool's logical drive, the BAS's global activation limit against getActivedBATCount,
			// then the pool's snapshot image limit. For example, with a limit of 32 and 32
			// activated snapshots, the result is CODE_REACH_MAX_BAT_CNT.
			if( vvRollbackInProgress() == true )
			{
				code = CODE_ROLLBACK_IN_PROGRESS;
				return code;
			}

			SAS sas = device.getSASObject( this.getSASUid() );
			if( sas.isLDLVFail() == true )
			{
				code = CODE_POOL_LDLV_FATAL_FAIL;
				return code;
			}

			int canActiveCount = this.getOwnBAS().getGlobalMaxActBATCount();
			int belongActivatedBATCnt = this.getActivedBATCount();
			if( belongActivatedBATCnt >= canActiveCount )
			{
				code = CODE_REACH_MAX_BAT_CNT;
				return code;
			}
			else if( sas.getBelongBASforVirtualSnapshot().size() >= device.getMaxSnapshotImagesInAPool())
			{
				code = CODE_REACHED_MAX_BAT_CNT_IN_A_POOL;
			}
		}

		return code;
	}
}
