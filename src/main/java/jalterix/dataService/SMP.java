/*
 * Wraps one raw mirror-pair record read from a storage device and derives sync, split, shutdown
 * and progress state from its fields and its operation-dependent bytes. Extra settings such as
 * name, priority, schedule type and async BAS/BAT ids are kept as device labels, cached in fields
 * by initAttribute and written back through setAttribute or setLabel. The constructor calls
 * mapping, which loads those caches and resolves the local source and target SMS objects. canDoOp
 * checks whether an operation is allowed before it runs, and setOp runs it: it locks host LUNs,
 * issues device commands, switches BAS/BAT for async modes and unlocks again. Most actions pass
 * the SAS, source SMS and SMP uids to the Device.
 */
package jalterix.dataService;

import jalterix.Agent;
import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.snapshot.DBFlushException;
import jalterix.snapshot.SnapshotCmd;
import jalterix.snapshot.SnapshotException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tool.Tool;

public class SMP extends EIObject
{

	
	/**
	 * Local source and target SMS, looked up by uid in mapSMS; either is null when the device has
	 * no such object.
	 */
	public SMS sourceSMS, destinationSMS;
	/**
	 * Never assigned in this class; getSrcSMS and getDestSMS fall back to them when the local
	 * object is null.
	 */
	public SMS remoteSrcSMS, remoteDstSMS;
	
	/**
	 * Hex-string forms of the three ids, cached once in the constructor from the raw record.
	 */
	String sourceSMSUid, destinationSMSUid, SMPUid;
	/**
	 * Index into dataServiceCode.priority; stays -1 when no stored priority label matches any
	 * entry.
	 */
	int priority = -1;
	String name = "", comment = "", SMPType = "";
	
	/**
	 * Label values cached by initAttribute and refreshed after every setAttribute; a lookup that
	 * returns null leaves the field null.
	 */
	private String virtualPairAttribute = "";
	private String sourceBASUidForAsync = "", sourceBATUidForAsync = "";
	private String targetBASUidForAsync = "", targetBATUidForAsync = "";
	private String targetBASUidForTakeSI = "";
	private String scheduleType = "";
	/**
	 * Starts at "0", which getDstSMSSubsytemUid treats as a local target.
	 */
	private String dstSMSSubsystemUid = "0";
	private String roleSwitchSyncTimes = "";
	
	/**
	 * Results of canDoOp; zero means the operation may go ahead and every other value names the
	 * first blocking reason found.
	 */
	public static final int STATUS_OK           =       0;
    public static final int STATUS_VOL_SPLIT    =       1;
    public static final int STATUS_SYNC_IN_PROGRESS  =  2;
    public static final int STATUS_SYNC_NOT_PAUSED   =  3;
    public static final int STATUS_SRC_SHUTDOWN      =  4;
    public static final int STATUS_DEST_SHUTDOWN     =  5;
    public static final int STATUS_SRC_LARGER_DEST    = 6;
    public static final int STATUS_VOL_COPY     =       7;
    public static final int STATUS_DEST_MAPPED  =       8;
    public static final int STATUS_SYNC_NOT_COMPLETE =  9;
    public static final int STATUS_SRC_MAPPED        =  10;
    public static final int STATUS_NOT_VOL_SPLIT   =    11;
    public static final int STATUS_SCHEDULED_SYNC  =    12;
    public static final int STATUS_SCHEDULED_ASYNC =    13;
    public static final int STATUS_SIZE_DIFFERENT    =  14;
    public static final int STATUS_VOL_NOT_SPLIT    = 15;
    public static final int STATUS_ROLLBACK_IN_PROGRESS =  16;
    public static final int STATUS_ROLESWITCH_SYNC_ONCE  = 18;
	
	/**
	 * Operation kinds accepted by setOp, which picks its lock, BAS/BAT and command steps from
	 * them.
	 */
	public static final int TYPE_OP_SPLIT_OFF = 1, TYPE_OP_SYNC_SPLIT_OFF = 2,
					 TYPE_OP_START_ASYNC = 4, TYPE_OP_RE_ASYNC = 5, TYPE_OP_RE_SYNC = 6,
					 TYPE_OP_SYNC_SPLIT_OFF_ENABLED_INITCOPY = 7, 
					 TYPE_OP_SYNC_SPLIT_OFF_DISABLED_INITCOPY = 8;
	/**
	 * Values compared with the cached schedule type label; canDoOp blocks reAsync when it equals
	 * the sync mirror value.
	 */
	public static final String TYPE_SCHEDULE_VOL_COPY = "VolCopy",
							   TYPE_SCHEDULE_VOL_MIRROR_SYNC = "VolMirror_Sync",
							   TYPE_SCHEDULE_VOL_MIRROR_ASYNC = "VolMirror_Async";
	public static final String TYPE_SMP_LOCAL = "Volume_Pair_Local", 
	                           TYPE_SMP_REMOTE = "Volume_Pair_Remote";
	
	/**Operation status is "in progress"*/
	public static final int OP_STATUS_INPROGRESS = 0x00;
	/**Operation status is "completed"*/
	public static final int OP_STATUS_COMPLETED = 0x01;
	/**Operation status is "failed"*/
	public static final int OP_STATUS_FAILED	   = 0x02;
	/**Operation code is none*/
	public static final int OP_CODE_NONE = 0x00;
	/**Operation code type is "create"*/
	public static final int OP_CODE_TYPE_CREATE = 0x01;
	/**Operation code type is "delete"*/
	public static final int OP_CODE_TYPE_DELETE = 0x02;
	
	/**
	 * The superclass parses the raw bytes, so the getters it backs must be usable before the id
	 * strings are cached and mapping runs.
	 */
	public SMP(byte data[], Device device) throws AgentException, EIException
	{
		   super(data, 307, "dsSMP.def", device);
		   
		   SMPUid = getSMPIdString();

		   sourceSMSUid = getSrcSMSIdString();
		   destinationSMSUid = getDstSMSIdString();

		   // Loads the label caches and resolves the SMS objects; getters for name, priority and
		   // async ids return defaults until this completes.
		   mapping();
    }
	
	/**
	 * Creates the async BAS and BAT that the flags ask for, stores their hex ids as SMP labels and
	 * returns the new source BAT uid, or -1 if none was created. Positions 0, 1, 4 and 5 of
	 * newBasBat are read, so the array needs at least six elements.
	 */
	public long createBasBatForAsync(boolean[] newBasBat)
	                            throws AgentException, EIException
	{
		boolean srcBASAsync = newBasBat[0], srcBATAsync = newBasBat[1];
		
		boolean dstBASAsync = false, dstBATAsync = false;       //not used now.
		
		boolean dstBASTakeSI = newBasBat[4], dstActBAT = newBasBat[5];
		
		BAS srcBAS_Async = null, dstBAS_Async = null, dstBAS_TakeSI = null;
		BAT srcBAT_Async = null, dstBAT_Async = null;
		String srcBASIdForAsync = null, dstBASIdForAsync = null, dstBASIdForTakeSI = null;
		String srcBATIdForAsync = null, dstBATIdForAsync = null;
		
		SMS srcSMS = getSrcSMS(), dstSMS = getDestSMS();
		
		if(srcBASAsync)
		{
			  srcBAS_Async = device.createAndGetBASForAsync(srcSMS, 
				                                          9, 1024, false, false);
			  srcBASIdForAsync = srcBAS_Async.getBASIdString();
			  Tool.printDebugMsg("srcBAS_Async complete "+srcBASIdForAsync);
		}
		// Without a new BAS, the one already named in the label cache is used, so a BAT can be
		// created under an existing source BAS.
		if(srcBAS_Async == null)
			 srcBAS_Async = getSrcBASForAsync();
		if(srcBATAsync)
		{
			  srcBAT_Async = device.createAndGetBATForAsync(srcSMS, srcBAS_Async, false);
			  srcBATIdForAsync = srcBAT_Async.getBATIdString();
			  Tool.printDebugMsg("srcBAT_Async complete "+srcBATIdForAsync);
		}
		
		if(dstBATAsync)
		{
		  if(dstBAS_Async == null)
			  dstBAS_Async = getTargetBASForAsync();
		  dstBAT_Async = device.createAndGetBATForAsync(dstSMS, dstBAS_Async, true);
		  dstBATIdForAsync = dstBAT_Async.getBATIdString();
		  Tool.printDebugMsg("dstBAT_Async complete "+dstBATIdForAsync);
		}
		if(dstBASTakeSI)
		{
		  // The take-SI BAS is handled only for a target on this subsystem (uid 0 or unparsable)
		  // whose SMS was found locally.
		  if(getDstSMSSubsytemUid() == 0 && destinationSMS != null)
		  {
		    try
		    {
			  // An existing snapshot BAS for the target's affiliated media is reused; only if none
			  // exists is a new one created.
			  dstBAS_TakeSI = device.getBASForSnapshotByVVUid(destinationSMS.getAffLogicalMediaId());
			  
			  if(dstBAS_TakeSI == null)
			      dstBAS_TakeSI = device.createAndGetBASForAsyncTakeSI(getDestSMS(), 
			                                          9, 1024, dstActBAT);
			}
			catch(SnapshotException e)
			{
			  e.printStackTrace();
			}
			catch(IOException e)
			{
			  e.printStackTrace();
			}
			// If both lookups threw, dstBAS_TakeSI is still null here and no TakeSI id is stored.
			if(dstBAS_TakeSI != null)
			{
			  dstBASIdForTakeSI = dstBAS_TakeSI.getBASIdString();
			  Tool.printDebugMsg("dstBAS_TakeSI complete "+dstBASIdForTakeSI);
			}
		  }
		}
		
		// Only ids that were actually produced are stored, so labels for skipped parts keep their
		// old values.
		if(srcBASIdForAsync != null && srcBASIdForAsync.length() != 0)
		    setAttribute(dataServiceCode.virtualObjAttribute[11], srcBASIdForAsync);
		if(srcBATIdForAsync != null && srcBATIdForAsync.length() != 0)
			setAttribute(dataServiceCode.virtualObjAttribute[18], srcBATIdForAsync);
		if(dstBASIdForAsync != null && dstBASIdForAsync.length() != 0)
		    setAttribute(dataServiceCode.virtualObjAttribute[15], dstBASIdForAsync);
		if(dstBATIdForAsync != null && dstBATIdForAsync.length() != 0)
			setAttribute(dataServiceCode.virtualObjAttribute[19], dstBATIdForAsync);
		if(dstBASIdForTakeSI != null && dstBASIdForTakeSI.length() != 0)
		    setAttribute(dataServiceCode.virtualObjAttribute[16], dstBASIdForTakeSI);
		
		// setAttribute already reloads the caches after each write, so this call only matters when
		// none of the writes above ran.
		initAttribute();
		
		if(srcBAT_Async != null)
		    return srcBAT_Async.getBATUid();
		else
		    return -1;
	}
	
	public void delOldBasBatForAsync()
	                             throws AgentException, EIException
	{
		device.deleteOldBasBatForAsync(this);
	}
	
	public void delAllBasBatForAsync()
	                             throws AgentException, EIException
	{
		device.delAllBasBatForAsync(this);
	}
	
	/**
	 * Label caches are loaded only when the creation time field is not -1; the SMS lookup always
	 * runs. Returns this so calls can be chained.
	 */
	public SMP mapping() throws AgentException, EIException
	{
	    if(getCreateTime() != -1)
	    {
		  initPriority();
		  initAttribute();
		}
		
		mapSMS();
		
		return this;
	}	  

	public byte[] getSource()
	{
		  return source;
	}

	/**
	 * Bytes 7 down to 0 become two hex digits each, so the stored low byte comes last; bytes
	 * {0x34, 0x12, 0, 0, 0, 0, 0, 0} give "0000000000001234".
	 */
	public String getSrcSMSIdString()
	{
		  StringBuffer rc = new StringBuffer();

		  byte id[] = getByteValue("SourceSMSUniqueID");

		  for (int i = 7; i >= 0; i--)
		  {
		     // Each nibble is masked separately so a negative byte still yields exactly two
		     // digits.
		     rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
		     rc.append(Integer.toHexString(id[i] & 0xf));
		  }

		  return rc.toString().toUpperCase();
	}
	
	public String getDstSMSIdString()
	{
		  StringBuffer rc = new StringBuffer();

		  byte id[] = getByteValue("DestinationSMSUniqueID");

		  for (int i = 7; i >= 0; i--)
		  {
		     rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
		     rc.append(Integer.toHexString(id[i] & 0xf));
		  }

		  return rc.toString().toUpperCase();
	}	  
	
	public long getSrcSMSUid()
	{
		  return getLongValue("SourceSMSUniqueID");
	}	

	public long getDstSMSUid()
	{
		  return getLongValue("DestinationSMSUniqueID");
	}

	public String getSMPIdString()
	{
		  StringBuffer rc = new StringBuffer();

		  byte id[] = getByteValue("SMPUniqueID");

		  for (int i = 7; i >= 0; i--)
		  {
		     rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
		     rc.append(Integer.toHexString(id[i] & 0xf));
		  }

		  return rc.toString().toUpperCase();
	}
	
	public long getSMPUid()
	{
		  return getLongValue("SMPUniqueID");
	}
	
	public String getSASIdString()
	{
		  StringBuffer rc = new StringBuffer();

		  byte id[] = getByteValue("SASUniqueID");

		  for (int i = 7; i >= 0; i--)
		  {
		     rc.append(Integer.toHexString((id[i] & 0xf0) >> 4));
		     rc.append(Integer.toHexString(id[i] & 0xf));
		  }

		  return rc.toString().toUpperCase();
	}
	
	public long getSASUid()
	{
		  return getLongValue("SASUniqueID");
	}	
	
	/**
	 * Time fields count seconds from Device.BASETIME; the string forms treat 0 as unset.
	 */
	public int getCreateTime()
	{
		  return getIntValue("SMPCreationTime");
    }

	public int getSplitTime()
	{
		  return getIntValue("SMPSplitTime");
	}

	public int getSyncCommenceTime()
	{
		  return getIntValue("SMPSyncCommenceTime");
	}

	public int getSyncCompleteTime()
	{
		  return getIntValue("SMPSyncCompletionTime");
	}
	
	public String getCreateTimeString()
	{
		 SimpleDateFormat DATE_FMT = new SimpleDateFormat("MM/dd/yyyy HH:mm aa"
				                                              , Locale.ENGLISH);
		 if(getCreateTime() != 0)
		     return DATE_FMT.format(new Date((long)(getCreateTime()+Device.BASETIME)*1000));
		 else 
			 return "";
    }

	public String getSplitTimeString()
	{
		  SimpleDateFormat DATE_FMT = new SimpleDateFormat("MM/dd/yyyy HH:mm aa"
					 				                         , Locale.ENGLISH);
		  if(getSplitTime() != 0)
		      return DATE_FMT.format(new Date((long)(getSplitTime()+Device.BASETIME)*1000));
		  else
			  return "";
	}

	public String getSyncCommenceTimeString()
	{
		  SimpleDateFormat DATE_FMT = new SimpleDateFormat("MM/dd/yyyy HH:mm aa"
						 				                     , Locale.ENGLISH);
		  if(getSyncCommenceTime() != 0)
		      return DATE_FMT.format(new Date((long)(getSyncCommenceTime()+Device.BASETIME)*1000));
		  else
			  return "";
    }

	public String getSyncCompleteTimeString()
	{
		  SimpleDateFormat DATE_FMT = new SimpleDateFormat("MM/dd/yyyy HH:mm aa"
						 				                  , Locale.ENGLISH);
		  if(getSyncCompleteTime() != 0)
		      return DATE_FMT.format(new Date((long)(getSyncCompleteTime()+Device.BASETIME)*1000));
		  else
			  return "";
	}
	
	/**
	 * Builds the status text shown for the pair; a copy pair reports one word, while a mirror pair
	 * lists every state flag that applies.
	 */
	public String getActionStatus()
	{
		StringBuffer status = new StringBuffer();
		
		// Same test as notInit: no completion, no progress, no pause and no split.
		if(!syncComplete() && !syncIsInProgress() && !syncIsPaused()
		   && !isVolSplit())
		   status.append("Not initialized");
		else
		{
			if(!isVolumeMirror())
			{
			    if(syncComplete())
			   	    return "Complete";
			    else if(syncIsInProgress())
			        return "Syncing";
			    else 
			    	return "";
			}
			else
			{
				// In this branch at least one of the four states holds, and each holds one
				// matching append, so the buffer has at least two characters when the delete below
				// runs.
				if(syncComplete())
				    status.append("Mirror, ");
				if(syncIsInProgress())
					status.append("Syncing, ");
				if(syncIsPaused())
					status.append("Pause, ");
				if(isVolSplit())
					status.append("Split, ");
			    status.delete(status.length()-2, status.length()-1);
			}
		}	
	   
		return status.toString();
	}
		
	public int getTotalNumberBlksToSync()
	{
	   return getIntValue("Totalnumberofdatablockstosync");	
	}
	
	public int getNumberBlksAlreadySync()
	{
	   return getIntValue("Numberofdatablocksalreadysync");	
	}
	
	public int getModFlagsValue()
	{
		return getIntValue("ModeFlags");
	}
	
	public int getStateValue()
	{
		return getIntValue("OperationalStateFlags");
	}

	/**
	 * ODIL and ODIO give the length and byte offset of the operation-dependent information inside
	 * the raw record.
	 */
	public int getODIL()
	{
		return getIntValue("ODIL");
	}
    
	public int getODIO()
	{
		return getIntValue("ODIO");
	}
	
	public long getOperationDependentInformation() {
		return Tool.getLong(this.source, getODIO(), getODIL());
	}
	
	public boolean isAsyncVolPair()
	{
		// A pair counts as async once a source BAS id label resolves to a BAS object on the
		// device.
		return getSrcBASForAsync() != null;
	}
	
	/**
	 * Reads the operation-dependent bytes and renders their first eight, highest index first, as a
	 * 16-digit hex id, in the same way as the other id strings.
	 */
	public String getDestBATIdString()
	{
        StringBuffer id = new StringBuffer();
        
        byte[] idTemp = getByteValue(getODIO(), getODIL());
        
        for(int i=7; i>=0; i--)
           {
            id.append(Integer.toHexString((idTemp[i] & 0xf0) >> 4));
            id.append(Integer.toHexString(idTemp[i] & 0xf));
       	   }
       
        return id.toString().toUpperCase();
	}
	
	public int getOpStatus()
	{
		// Reads four bytes at ODIO and takes bits 4 to 7, which are compared with the OP_STATUS
		// constants.
		int bitValue = Tool.getInt(source, getODIO(),4);
		
		return Tool.getBitValue(bitValue, 4, 7);
	}
	
	//In progress when the state flags are zero and ODIO is not zero
	public boolean isOpInProgress()
	{
		if(getStateValue() == 0x00 && getODIO() != 0)
		   return true;
		else
		   return false;
	}
	
	public int getIdentifierOfOP()
	{
		int bitValue = Tool.getInt(source, getODIO(),4);
		
		// Bits 0 to 1 hold the operation code, 1 for create and 2 for delete as in
		// OP_CODE_TYPE_CREATE and OP_CODE_TYPE_DELETE.
		return Tool.getBitValue(bitValue, 0, 1);
	}
	
	/**
	 * True only while an operation is pending (state flags zero, ODIO set), its status is in
	 * progress and its code is create.
	 */
	public boolean isCreating()
	{
		if(getStateValue() == 0x00 && getODIO() != 0)
		   if(getOpStatus() == 0x00)
		      return Tool.getBitValue(Tool.getInt(source, getODIO(),4), 0, 1) == 0x01;
		else
		   return false;
		return false;	
	}
	
	public int getCompletePercentage()
	{
		// Bits 8 to 15 of the operation word hold the percentage; with no pending operation the
		// result is 0.
		if(getStateValue() == 0x00 && getODIO() != 0)
		   return Tool.getBitValue(Tool.getInt(source, getODIO(),4), 8, 15);
		else
		   return 0;	
	}
	
	/**
	 * Same test as isCreating but for operation code 2.
	 */
	public boolean isDeleting()
	{
		if(getStateValue() == 0x00 && getODIO() != 0)
		   if(getOpStatus() == 0x00)
		      return Tool.getBitValue(Tool.getInt(source, getODIO(),4), 0, 1) == 0x02;
		   else
			  return false;
		else
		   return false;	
	}
	
	public long getDestBATId()
	{
		// Parses the 16-digit hex id from getDestBATIdString back into a number.
		return Long.valueOf(getDestBATIdString(),16).longValue();
	}
	
	public int getSyncCompletePercentage()
	{
		if(getTotalNumberBlksToSync() == 0)
			return 0;
		
		// The multiply happens before the divide to keep precision, for example 250*100/1000 = 25.
		// It is done in long, so large block counts do not overflow.
		return (int)((long)getNumberBlksAlreadySync() * 100 / getTotalNumberBlksToSync());
	}
	
	/**
	 * Deletes the pair on the device by its SAS, source SMS and SMP uids; the local object is not
	 * changed.
	 */
	public void delMe() throws AgentException, EIException
	{
		System.err.println("Device "+device.uid+"Del SMP: "+this);
		
		device.deleteSMP(getSASUid(), getSrcSMSUid(), getSMPUid());
	}

	private void initPriority() throws AgentException, EIException
	{
		String priVal = null;
		
		// The label is read first with the flag true and, if empty or missing, with the flag
		// false, the pattern every label read in this class follows.
		priVal = device.getSMPLabel(this, "SplitMirrorPairVolumeSyncPriority", true);
        if (priVal == null || priVal.length() == 0)
        {
        	priVal = device.getSMPLabel(this, "SplitMirrorPairVolumeSyncPriority", false);
        }
        
        if (priVal != null)
        {
		    // A label such as the third entry of dataServiceCode.priority sets priority to 2; a
		    // label that matches no entry leaves the current value.
		    for (int i=0; i<dataServiceCode.priority.length; i++) {
		        if (priVal.equals(dataServiceCode.priority[i]))
		        {
		             priority = i;
		             break;
		        }
		    }
        }
	}
	
	/**Inits self defined attributes on SMP
	 */
	public void initAttribute() throws AgentException, EIException
	{
		// Every cached attribute is reread here, so a call after any label write brings all fields
		// up to date.
		virtualPairAttribute = device.getSMPLabel(this, 
				                        dataServiceCode.virtualObjAttribute[9], true);
		if (virtualPairAttribute == null || virtualPairAttribute.length() == 0)
        {
		      virtualPairAttribute = device.getSMPLabel(this, 
		    		                       dataServiceCode.virtualObjAttribute[9], false);
        }
		
		sourceBASUidForAsync = device.getSMPLabel(this, 
                 dataServiceCode.virtualObjAttribute[11], true);
		if (sourceBASUidForAsync == null || 
			sourceBASUidForAsync.length() == 0)
		{
			  sourceBASUidForAsync = device.getSMPLabel(this, 
	                                     dataServiceCode.virtualObjAttribute[11], false);
		}

		sourceBATUidForAsync = device.getSMPLabel(SMP.this, 
			  dataServiceCode.virtualObjAttribute[18], true);

		if (sourceBATUidForAsync == null || 
			sourceBATUidForAsync.length() == 0)
		{
			sourceBATUidForAsync = device.getSMPLabel(SMP.this, 
					dataServiceCode.virtualObjAttribute[18], false);
		}
		
		targetBASUidForAsync = device.getSMPLabel(SMP.this, 
				     dataServiceCode.virtualObjAttribute[15], true);
		if (targetBASUidForAsync == null || 
			targetBASUidForAsync.length() == 0)
		{
			targetBASUidForAsync = device.getSMPLabel(SMP.this, 
					dataServiceCode.virtualObjAttribute[15], false);
		}

		targetBATUidForAsync = device.getSMPLabel(SMP.this, 
			  dataServiceCode.virtualObjAttribute[19], true);

		if (targetBATUidForAsync == null || 
			targetBATUidForAsync.length() == 0)
		{
			targetBATUidForAsync = device.getSMPLabel(SMP.this, 
					dataServiceCode.virtualObjAttribute[19], false);
		}
		
		targetBASUidForTakeSI = device.getSMPLabel(SMP.this, 
			       dataServiceCode.virtualObjAttribute[16], true);
		if (targetBASUidForTakeSI == null || 
			targetBASUidForTakeSI.length() == 0)
		{
			targetBASUidForTakeSI = device.getSMPLabel(SMP.this, 
					 dataServiceCode.virtualObjAttribute[16], false);
		}
		
		scheduleType = device.getSMPLabel(SMP.this, 
			      dataServiceCode.virtualObjAttribute[20], true);
		if (scheduleType == null || scheduleType.length() == 0)
		{
			scheduleType = device.getSMPLabel(SMP.this, 
					              dataServiceCode.virtualObjAttribute[20], false);
		}
		
		dstSMSSubsystemUid = device.getSMPLabel(this, 
                   dataServiceCode.virtualObjAttribute[21], true);
		// Unlike the others, this fallback is taken when the first read returns "0", not when it
		// is empty.
		if (dstSMSSubsystemUid == null || dstSMSSubsystemUid.equals("0"))
		{
			dstSMSSubsystemUid = device.getSMPLabel(this, 
                                        dataServiceCode.virtualObjAttribute[21], false);
		}
		
		name = device.getSMPLabel(this, dataServiceCode.virtualObjAttribute[12], true);
		if (name == null || name.length() == 0)
        {
			name = device.getSMPLabel(this, dataServiceCode.virtualObjAttribute[12], false);
        }
		
		comment = device.getSMPLabel(this, dataServiceCode.virtualObjAttribute[13], true);
		if (comment == null || comment.length() == 0)
        {
			comment = device.getSMPLabel(this, dataServiceCode.virtualObjAttribute[13], false);
        }
		
		SMPType = device.getSMPLabel(this, 
				   dataServiceCode.SMPObjCommonAttribute[0], true);
		if(SMPType == null || SMPType.length() == 0)
		{
		   SMPType = device.getSMPLabel(this, 
                           dataServiceCode.SMPObjCommonAttribute[0], false);
		}
		
		roleSwitchSyncTimes = device.getSMPLabel(this, 
		       dataServiceCode.EonstorDSAttribute.roleSwitchSyncTimes.getAttributeKey(), true);
		if(roleSwitchSyncTimes == null || roleSwitchSyncTimes.length() == 0)
		{
			roleSwitchSyncTimes = device.getSMPLabel(this, 
				       dataServiceCode.EonstorDSAttribute.roleSwitchSyncTimes.getAttributeKey(), false);
		}
	}
	
	public String getVirtualPairAttribute()
	{
		 return this.virtualPairAttribute;
	}
    
	public String getSourceBASForAsyncAttribute()
	{
		return this.sourceBASUidForAsync;
	}
	
	public String getSourceBATForAsyncAttribute()
	{
		return this.sourceBATUidForAsync;
	}
	
    public String getTargetBASForAsyncAttribute()
    {
    	return this.targetBASUidForAsync;
    }
    
    public String getTargetBATForAsyncAttribute()
    {
    	return this.targetBATUidForAsync;
    }
    
	public String getTargetBASForTakeSIAttribute()
	{
		return this.targetBASUidForTakeSI;
	}
	
	public String getScheduleTypeAttribute()
	{
		return this.scheduleType;
	}
	
	public String getDstSMSSubsystemUidAttribute()
	{
		return this.dstSMSSubsystemUid;
	}
	
	/**
	 * Null, empty or non-numeric values all give 0, the value createBasBatForAsync needs before it
	 * handles a take-SI BAS.
	 */
	public int getDstSMSSubsytemUid()
	{
		try
		{
	       return Integer.parseInt(getDstSMSSubsystemUidAttribute());
		}catch(Exception ex){return 0;}
	}
	
	public String getRoleSwitchSyncTimesAttribute()
	{
		return roleSwitchSyncTimes;
	}
	
	/**
	 * Returns -1 when the label is missing or not a number; canDoOp blocks reSync and reAsync only
	 * when the count is above 0.
	 */
	public int getRoleSwitchSyncTimes()
	{
		try
		{
		   return Integer.parseInt(getRoleSwitchSyncTimesAttribute());
		}
		catch(Exception e){return -1;}
	}
	
    public String getSMPType()
    {
       if(SMPType == null)
    	   return "";
       
       return SMPType;
    }
	
	/**
	 * Writes the label under both flag values, then reloads all cached attributes and remaps the
	 * SMS objects so getters reflect the change at once.
	 */
	public void setAttribute(String key, String value)
	                                  throws AgentException, EIException
	{
		device.setSMPLabel(this, key, value, true);
		device.setSMPLabel(this, key, value, false);

		initAttribute();
		mapSMS();
	}
	
	/**
	 * Only the local references are replaced; remote references are left as they are.
	 */
	private void mapSMS()
	{
		sourceSMS = null;
		destinationSMS = null;

	    sourceSMS = device.getSMSObject(getSrcSMSUid());
	    destinationSMS = device.getSMSObject(getDstSMSUid());
	}
	
	/**
	 * val indexes dataServiceCode.priority, so it must lie within that array; the cache changes
	 * only after both writes succeed.
	 */
	public void setPriority(int val) throws AgentException, EIException
	{
		 device.setSMPLabel(this, "SplitMirrorPairVolumeSyncPriority",
				            dataServiceCode.priority[val], true);
		 device.setSMPLabel(this, "SplitMirrorPairVolumeSyncPriority",
	                        dataServiceCode.priority[val], false);
		 priority = val;
	}
	
	public void setName(String key, String value)
	                    throws AgentException, EIException
	{
		setName(value);
		name = value;
	}
	
	/**
	 * setLabel writes the label but does not refresh the caches, so the field is updated here by
	 * hand.
	 */
	public void setName(String value) throws AgentException, EIException
	{
		setLabel(dataServiceCode.virtualObjAttribute[12], value);
		name = value;
	}
	
	public void setComment(String key, String value)
                     throws AgentException, EIException
	{
		setLabel(key, value);
		comment = value;
	}
	
	public void setComment(String value) throws AgentException, EIException
	{
		setLabel(dataServiceCode.virtualObjAttribute[13], value);
		comment = value;
	}

	public int getPriority()
	{
		return priority;
	}
	
	/**
	 * Indexed by priority. The default of -1, left when no priority label matched, gives "".
	 */
	public String getPriorityString()
	{
		String priority[] = {"Very-Low", "Low", "Normal-Low", "Normal", 
				          "Normal-High", "High", "Very-High"};
		
		if(getPriority() < 0)
			return "";
		return priority[getPriority()];
	}

	public String getName()
	{
		return name;
	}
	
	public String getComment()
	{
		return comment;
	}
	
	/**
	 * Writes under both flag values without reloading the caches, unlike setAttribute.
	 */
	public void setLabel(String key, String value) throws AgentException, EIException
	{
		device.setSMPLabel(this, key, value, true);
		device.setSMPLabel(this, key, value, false);
	}
	
	/**
	 * Returns 0 when the target SMS is not on this device; the string form returns "0".
	 */
	public int getDestSMSLdLvUid()
	{
		SMS destSMS = device.getSMSObject(getDstSMSUid());
		
		if(destSMS == null)
			return 0;
		
		return destSMS.getLdLvId();
	}
	
	public String getDestSMSLdLvUidString()
	{
		SMS destSMS = device.getSMSObject(getDstSMSUid());
		
		if(destSMS == null)
			return "0";
		
		return destSMS.getLdLvIdString();
	}
	
	/**
	 * Prefers the local SMS and falls back to the remote one, so either may answer; the result is
	 * null when neither is set.
	 */
	public SMS getSrcSMS()
	{
		return sourceSMS == null ? remoteSrcSMS : sourceSMS;
	}
	
	public SMS getDestSMS()
	{
		return destinationSMS == null ? remoteDstSMS : destinationSMS;
	}
	
	public BAS getSrcBASForAsync()
	{
		BAS rc = null;
		
		if(sourceBASUidForAsync != null && !sourceBASUidForAsync.equals(""))
		{
			// Labels hold ids as hex text, so "1A" resolves the BAS with uid 26.
			rc = device.getBASObject(Long.parseLong(sourceBASUidForAsync,16));
		}
		
		return rc;
	}
	
	public BAT getSrcBATForAsync()
	{
		BAT rc = null;
		
		if(sourceBATUidForAsync != null && !sourceBATUidForAsync.equals(""))
		{
			rc = device.getBATObject(Long.parseLong(sourceBATUidForAsync,16));
		}
		
		return rc;
	}
	
	public BAS getTargetBASForTakeSI()
	{
		BAS rc = null;
		
		if(targetBASUidForTakeSI != null && !targetBASUidForTakeSI.equals(""))
		{
			rc = device.getBASObject(Long.parseLong(targetBASUidForTakeSI,16));
		}
		
		return rc;
	}
	
	public BAS getTargetBASForAsync()
	{
		BAS rc = null;
		
		if(targetBASUidForAsync != null && !targetBASUidForAsync.equals(""))
		{
			rc = device.getBASObject(Long.parseLong(targetBASUidForAsync,16));
		}
		
		return rc;
	}
	
	public BAT getTargetBATForAsync()
	{
		BAT rc = null;
		
		if(targetBATUidForAsync != null && !targetBATUidForAsync.equals(""))
		{
			rc = device.getBATObject(Long.parseLong(targetBATUidForAsync,16));
		}
		
		return rc;
	}
	
	public int getSrcSMSLdLvUid()
	{
		SMS srcSMS = device.getSMSObject(getSrcSMSUid());
		
		if(srcSMS == null)
			return 0;
		
		return srcSMS.getLdLvId();
	}
	
	public String getSrcSMSLdLvUidString()
	{
		SMS srcSMS = device.getSMSObject(getSrcSMSUid());
		
		if(srcSMS == null)
			return "0";
		
		return srcSMS.getLdLvIdString();
	}
	
	/**
	 * Unlike the LdLv getters above, these four have no null check on the looked-up SMS.
	 */
	public int getSrcSMSLDLVPartTag()
	{
		SMS srcSMS = device.getSMSObject(getSrcSMSUid());
		
		return srcSMS.getPartitionTag();
	}
	
	public int getSrcSMSLDLVPartIdx()
	{
		SMS srcSMS = device.getSMSObject(getSrcSMSUid());
		
		return srcSMS.getPartitionIndex();
	}
	
	public int getDestSMSLDLVPartIdx()
	{
		SMS destSMS = device.getSMSObject(getDstSMSUid());
		
		return destSMS.getPartitionIndex();
	}

	public int getDestSMSLDLVPartTag()
	{
		SMS destSMS = device.getSMSObject(getDstSMSUid());
		
		return destSMS.getPartitionTag();
	}
	
	public boolean isSrcMapped()
	{
		return getSrcSMS().isSrcMapped();
	}
	
	/**
	 * Reports shutdown if the source's logical drive, its logical volume, or the SAS that owns the
	 * BAT for its affiliated media is shut down.
	 */
	public boolean isSrcShutdown()
	{
		SMS srcSMS = device.getSMSObject(getSrcSMSUid());
		LogicalDrive ld = null;
		LogicalVolume lv = null;
		BAT bat = null;
		
		if( ( ld = device.getLDObject(srcSMS.getLdLvId())) != null )
		{
		    if(ld.isShutdown())
			   return true;
		}
		if( (lv = device.getLogicalVolumeObject(srcSMS.getLdLvId())) != null )
		{
			if(lv.isShutdown())
				return true;
		}
		if( (bat = device.getBATObject(srcSMS.getAffLogicalMediaId())) != null )
		{
			if(bat.getOwnSAS().isLDLVShutdown())
				return true;
		}
		
		return false;
	}
	
	/**
	 * Uses the target's own device, which may differ from this one for a remote target; with no
	 * target at all it reports false.
	 */
	public boolean isDestShutdown()
	{
		SMS destSMS = destinationSMS==null ? remoteDstSMS : destinationSMS;
		LogicalDrive ld = null;
		LogicalVolume lv = null;
		
		if(destSMS != null)
		{
			if( ( ld = destSMS.device.getLDObject(destSMS.getLdLvId())) != null )
			{
				if(ld.isShutdown())
				   return true;
			}
			if( (lv = destSMS.device.getLogicalVolumeObject(destSMS.getLdLvId())) != null )
			{
				if(lv.isShutdown())
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Mapped means the BAT for the target's affiliated media is mapped; with no target or no BAT
	 * it is false.
	 */
	public boolean isDestSMSMapped()
	{
		SMS destSMS = destinationSMS==null ? remoteDstSMS : destinationSMS;
		
		if(destSMS != null)
		{
			BAT vv = destSMS.device.getBATObject(destSMS.getAffLogicalMediaId());
			
			if(vv != null)
				    return vv.isMapped();
		}
		
		return false;
	}
	
	/**
	 * Completion needs a completion time and no pause; state 0x6 (bits 1 and 2) with a completion
	 * time is paused, not complete.
	 */
	public boolean syncComplete()
	{
		if(getSyncCompleteTime() != 0 && !syncIsPaused())
			return true;
		else
		    return false;
	}
	
	/**
	 * Bit 0 of the state flags or a recorded split time marks the pair as split.
	 */
	public boolean isVolSplit()
	{
		if(((getStateValue() & 1) == 1) || getSplitTime() != 0)
			 return true;
			 
		return false;
	}
	
	public boolean syncIsInProgress()
	{
		if(((getStateValue() & 2) == 2) && !syncIsPaused())
            return true;
		else
			return false;
	}
	
	/**
	 * A completed sync is counted as failed when the synced block count differs from the total,
	 * for example 900 of 1000.
	 */
	public boolean syncFail()
	{
		if(syncComplete())
		{
			return getNumberBlksAlreadySync()!=getTotalNumberBlksToSync();
		}
		
		return false;
	}
	
	public boolean syncIsPaused()
	{
		// Bit 2 of the state flags; both syncComplete and syncIsInProgress return false while it
		// is set.
		return ((getStateValue() & 4) == 4);
	}
	
	public boolean isVolumeCopy()
	{
		return disableUpdateTracking();
	}
	
	public boolean isVolumeMirror()
	{
		return !disableUpdateTracking();
	}
	
	public boolean isVirtualSMP()
	{
		if(getVirtualPairAttribute() != null && getVirtualPairAttribute().length() != 0)
			return true;
		else
			return false;
	}
	
	public boolean virtualSIRollbackInProgress()
	{
		boolean rc = false;
		
		if(isRollBack() && syncIsInProgress())
		{
			rc = true;
		}
		
		return rc;
	}
	
	/**
	 * Remote is lost when exactly one local side is known and neither remote reference is set.
	 */
	public boolean isRemoteLost()
	{
		return ((sourceSMS != null && remoteSrcSMS == null && destinationSMS == null && remoteDstSMS == null)
			     || (sourceSMS == null && remoteSrcSMS == null && destinationSMS != null && remoteDstSMS == null));
	}
	
	public boolean isCompletedRemoteSMS()
	{
		return (remoteSrcSMS != null && remoteDstSMS != null);
	}
	
	public boolean isRollBack()
	{
		if(virtualPairAttribute != null && 
		   virtualPairAttribute.startsWith("Rollback"))
			return true;
		
		return false;
	}
	
	public boolean notInit()
	{
		return (!syncComplete() && !syncIsInProgress() 
				&& !syncIsPaused() && !isVolSplit());
	}
	
	/**
	 * Bit 3 of the state flags marks a volume copy; without it the pair is a mirror.
	 */
	public boolean disableUpdateTracking()
	{
		return ((getStateValue() & 8) == 8);
	}
	
	/**
	 * Checks run in order and the first one that fails decides the result; an unknown operation
	 * name gives STATUS_OK.
	 */
	public int canDoOp(String op)
	{
		int ret = STATUS_OK;
		
		if(op.equalsIgnoreCase("resumeSync"))
		{
			if(!syncIsPaused())
				return STATUS_SYNC_NOT_PAUSED;
			
			if(isSrcShutdown())
				   return STATUS_SRC_SHUTDOWN;
			if(isDestShutdown())
				   return STATUS_DEST_SHUTDOWN;
		}
		else if(op.equalsIgnoreCase("reSync"))
		{
			// With a local target (uid not 0) the local block sizes are compared; with uid 0 the
			// remote target is used, and a missing remote skips the check.
			if((getDstSMSUid() != 0 && device.getSMSObject(getDstSMSUid()).getDataBlockSize() <
				device.getSMSObject(getSrcSMSUid()).getDataBlockSize())
			   || (getDstSMSUid() == 0 && remoteDstSMS != null 
				   && remoteDstSMS.getDataBlockSize() < device.getSMSObject(getSrcSMSUid()).getDataBlockSize()))
			{
				    return STATUS_SRC_LARGER_DEST;
			}
			
			if(disableUpdateTracking())
				return STATUS_VOL_COPY;
			if(isDestSMSMapped())
			{
				return STATUS_DEST_MAPPED;
			}
			
			if(isSrcShutdown())
			   return STATUS_SRC_SHUTDOWN;
			if(isDestShutdown())
			   return STATUS_DEST_SHUTDOWN;
			
			if(getRoleSwitchSyncTimes() > 0)
				return STATUS_ROLESWITCH_SYNC_ONCE;
		}
		else if(op.equalsIgnoreCase("reAsync"))
		{
			if(getScheduleTypeAttribute().equals(SMP.TYPE_SCHEDULE_VOL_MIRROR_SYNC))
			   return STATUS_SCHEDULED_SYNC;
			
			if(!isVolSplit())
			   return STATUS_VOL_NOT_SPLIT;
			
			if(isSrcShutdown())
			   return STATUS_SRC_SHUTDOWN;
			if(isDestShutdown())
			   return STATUS_DEST_SHUTDOWN;
			
			if((getDstSMSUid() != 0 && device.getSMSObject(getDstSMSUid()).getDataBlockSize() <
					device.getSMSObject(getSrcSMSUid()).getDataBlockSize())
				   || (getDstSMSUid() == 0 && remoteDstSMS != null 
					   && remoteDstSMS.getDataBlockSize() < device.getSMSObject(getSrcSMSUid()).getDataBlockSize()))
			{
				    return STATUS_SRC_LARGER_DEST;
			}
			
			if(isDestSMSMapped())
				return STATUS_DEST_MAPPED;
			
			if(getRoleSwitchSyncTimes() > 0)
				return STATUS_ROLESWITCH_SYNC_ONCE;
		}
		else if(op.equalsIgnoreCase("splitOff"))
		{
			if(isVolSplit())
				return STATUS_VOL_SPLIT;
		}
		else if(op.equalsIgnoreCase("switch"))
		{
			// Both assignments may run and the later one wins; the sync and size checks below can
			// still return a different status.
			if(isSrcMapped())
				ret = STATUS_SRC_MAPPED;
			if(!isVolSplit())
				ret = STATUS_NOT_VOL_SPLIT;
			
			if(getSrcSMSUid() != 0 && getDstSMSUid() != 0 && !syncComplete())
				return STATUS_SYNC_NOT_COMPLETE;

			if(getSrcSMS() != null && getDestSMS() != null 
			   && (getSrcSMS().getSize() != getDestSMS().getSize()))
			{
				return STATUS_SIZE_DIFFERENT;
			}
		}
		
		return ret;
	}
	
	/**
	 * Optional commands supplied before setOp; setOp uses them in place of its own and clears them
	 * in finally, so they apply to one call only.
	 */
	SnapshotCmd snapCmd[] = null;
	public void setSnapshotCmd(SnapshotCmd cmd[])
	{
		this.snapCmd = cmd;
	}
	
	/**
	 * Runs one TYPE_OP operation: for split and async kinds it locks the source host LUN, prepares
	 * async BAS/BAT, issues the device command, then unlocks. Errors during lock or unlock abort
	 * at once for split kinds, but for async kinds they are stored and thrown after unlocking.
	 */
	public void setOp(int type) throws AgentException,EIException,SnapshotException,DBFlushException
	{
		String srcBAS_Async = getSourceBASForAsyncAttribute();
		String srcBAT_Async = getSourceBATForAsyncAttribute();
		String dstBAS_Async = getTargetBASForAsyncAttribute();
		String dstBAT_Async = getTargetBATForAsyncAttribute();

		int status1 = 0, status2 = 0;
		int opCode1 = OP_CODE_NONE, opCode2 = OP_CODE_NONE;
		
		Tool.printDebugMsg("srcBAS_Async "+srcBAS_Async+", srcBAT_Async "+srcBAT_Async
				              +", dstBAS_Async "+dstBAS_Async+", dstBAT_Async "+dstBAT_Async);
		
		Agent agent = device.getAgent();
		// Without inband access the single slot stays null, which is never used because both lock
		// loops run only inband.
		SnapshotCmd snap_cmd[] = new SnapshotCmd[1];
		if(device.getAgent().inband)
    		snap_cmd[0] = new SnapshotCmd(agent);
		
		if(this.snapCmd != null)
			snap_cmd = snapCmd;
		// One saved lock result per command, handed back to the matching unlock call.
		byte retVol[][] = new byte[snap_cmd.length][];
		
		SMS srcSMS = getSrcSMS();
		
		boolean syncToAsync = false;
		long srcActBATID = -1;
		if(type == TYPE_OP_SPLIT_OFF || type == TYPE_OP_SYNC_SPLIT_OFF
				|| type == TYPE_OP_SYNC_SPLIT_OFF_ENABLED_INITCOPY
				|| type == TYPE_OP_SYNC_SPLIT_OFF_DISABLED_INITCOPY
				|| type == TYPE_OP_START_ASYNC || type == TYPE_OP_RE_ASYNC)
		{
		  if(type == TYPE_OP_RE_ASYNC)
		  {
			  Tool.printDebugMsg("Set pause...");
			  pauseSync();
			  
			  // The assignment records whether the pair had no source BAS yet; that flag later
			  // decides whether old BAS/BAT are deleted after unlocking.
			  if(syncToAsync = getSrcBASForAsync() == null)//sync mode to async mode
			  {
			     srcActBATID = createBasBatForAsync(new boolean[]{true, true, false, false, false, false});
			  }
			  else
			  {
				 srcActBATID = createBasBatForAsync(new boolean[]{true, true, false, false, false, false});
			  }
		  }
		  
		  if(device.getAgent().inband)
		  {
          for ( int i = 0 ; i < snap_cmd.length ; i++ )
          {
            try {
            	Tool.printDebugMsg("Lock volume ..."+i);
            	retVol[i] = snap_cmd[i].lockHostLunByBAS(getSrcSMSUid(), srcSMS.getLdLvId(), 
            		                                  srcSMS.getPartitionTag(), 3);
            }catch(Exception ex){
            	Tool.printDebugMsg("Flush", ex);
            	
            	if(ex instanceof SnapshotException)
            	{
            	    if(type == TYPE_OP_SPLIT_OFF || type == TYPE_OP_SYNC_SPLIT_OFF
            	    		|| type == TYPE_OP_SYNC_SPLIT_OFF_ENABLED_INITCOPY 
            	    		|| type == TYPE_OP_SYNC_SPLIT_OFF_DISABLED_INITCOPY
            		    )
            	    	throw (SnapshotException)ex;
            	    else
            	    {
            	        // Only the last stored status and code are kept; they are thrown in
            	        // finally once unlocking has been tried.
            	        status1 = ((SnapshotException)ex).status;
            	    	opCode1 = ((SnapshotException)ex).opCode;
            	    }
            	}
            	else if(ex instanceof DBFlushException)
            	{
            		if(type == TYPE_OP_SPLIT_OFF || type == TYPE_OP_SYNC_SPLIT_OFF
            				|| type == TYPE_OP_SYNC_SPLIT_OFF_ENABLED_INITCOPY
            				|| type == TYPE_OP_SYNC_SPLIT_OFF_DISABLED_INITCOPY)
            	    	throw (DBFlushException)ex;
            	    else
            	    {
            	        status2 = ((DBFlushException)ex).status;
            	    	opCode2 = ((DBFlushException)ex).opCode;
            	    }
            	}
            	else if(ex instanceof IOException)
            	{
            		// IO failures during locking are logged above and otherwise ignored.
            		;
            	}
            }
          }
		  }
		  
		  if(type == TYPE_OP_RE_ASYNC || type == TYPE_OP_START_ASYNC)
		  {
			 BAS bas = getSrcBASForAsync();

			 // Making the source BAS active returns a BAT uid, which replaces any value from
			 // createBasBatForAsync and is stored as the source BAT label.
			 srcActBATID = device.setBASActive(bas.getSASUid(), 
					            bas.getBASUid(), 0, 0);
			
			 BAT batForAsync = device.getBATObject(srcActBATID);
			
			 if(batForAsync != null)
				 setAttribute(dataServiceCode.virtualObjAttribute[18], batForAsync.getBATIdString());
			
			 initAttribute();
		  }
		}
		else if(type == TYPE_OP_RE_SYNC)
		{
		  // An async pair is paused, resynced with resume, and its async BAS/BAT are all removed,
		  // turning it back into a sync pair.
		  if(isAsyncVolPair())
		  {
			  pauseSync();
			  reSync(true);
			  delAllBasBatForAsync();
		  }
		  else
		  {
			  reSync();
		  }
		}
		
		if(type == TYPE_OP_SPLIT_OFF)
		{
		  splitOff();
		}
		else if(type == TYPE_OP_SYNC_SPLIT_OFF)
		{
		  startCopy();
		}
		else if (type == TYPE_OP_SYNC_SPLIT_OFF_ENABLED_INITCOPY)
		{
		  startSyncThenSplit(true);
		}
		else if (type == TYPE_OP_SYNC_SPLIT_OFF_DISABLED_INITCOPY)
		{
		  startSyncThenSplit(false);
		}
		
		if(type == TYPE_OP_RE_ASYNC || type == TYPE_OP_START_ASYNC)
	    {
		  int purgeId = 0;
		  BAS srcBAS = getSrcBASForAsync();
		  BAT srcBAT = getSrcBATForAsync();

		  Tool.printDebugMsg("srcBAS "+srcBAS+",targetBAS "+srcBAT);
		  
		  Tool.printDebugMsg("Activate src BAT: "+Long.toHexString(srcActBATID).toUpperCase());
		  
		  if(type == TYPE_OP_RE_ASYNC)
		  {
		     // reAsync runs only when activating the BAS returned a BAT uid other than -1.
		     if(srcActBATID != -1)
		        reAsync(srcBAT, null, true);
		  }
		  else if(type == TYPE_OP_START_ASYNC)
		  {
		     startAsync(srcBAT, null);
		  }
		}
		
		try {
		
		if(device.getAgent().inband)
		{
		for ( int i = 0 ; i < snap_cmd.length ; i++ )
        {
        	  
          try {
        	Tool.printDebugMsg("Unlock volume ..."+i);
            snap_cmd[i].unLockHostLunByBAS(getSrcSMSUid(), srcSMS.getLdLvId(), 
            		                      srcSMS.getPartitionTag(), retVol[i]);
          }catch(Exception ex){
			Tool.printDebugMsg("Unlock ", ex);
			
			if(ex instanceof SnapshotException)
        	{
           	  if(type == TYPE_OP_SPLIT_OFF || type == TYPE_OP_SYNC_SPLIT_OFF
           			 || type == TYPE_OP_SYNC_SPLIT_OFF_ENABLED_INITCOPY
           			 || type == TYPE_OP_SYNC_SPLIT_OFF_DISABLED_INITCOPY)
           	    	throw (SnapshotException)ex;
           	  else
           	  {
           	      status1 = ((SnapshotException)ex).status;
           	      opCode1 = ((SnapshotException)ex).opCode;
           	  }
        	}
        	else if(ex instanceof DBFlushException)
        	{
           	  if(type == TYPE_OP_SPLIT_OFF || type == TYPE_OP_SYNC_SPLIT_OFF
           		 || type == TYPE_OP_SYNC_SPLIT_OFF_ENABLED_INITCOPY
           		 || type == TYPE_OP_SYNC_SPLIT_OFF_DISABLED_INITCOPY)
           	    	throw (DBFlushException)ex;
           	   else
           	   {
           	      status2 = ((DBFlushException)ex).status;
           	      opCode2 = ((DBFlushException)ex).opCode;
           	   }
        	}
        	else if(ex instanceof IOException)
        	{
        		;
        	}
          }
        }
		}
		
		// When a source BAS already existed, the previous BAS/BAT are deleted after the switch to
		// the newly activated ones.
		if(type == TYPE_OP_RE_ASYNC && !syncToAsync)
		{
		  delOldBasBatForAsync();
		}
		}catch(Exception ex){
			Tool.printDebugMsg("Unlock volume failed ", ex);
			if(ex instanceof SnapshotException)
				throw (SnapshotException)ex;
			if(ex instanceof DBFlushException)
				throw (DBFlushException)ex;
		}finally{
			// Clears the one-shot commands, then raises any stored lock or unlock error; a throw
			// here replaces any exception already leaving the method.
			snapCmd = null;
			if(status1 != 0 && opCode1 != OP_CODE_NONE)
				throw new SnapshotException(opCode1, status1);
			
			if(status2 != 0 && opCode2 != OP_CODE_NONE)
				throw new DBFlushException(opCode2, status2);
		}
	}
	
	public void startSync(boolean enableInitCopy)
	                       throws AgentException, EIException
	{
		device.startSyncSMP(getSASUid(), getSrcSMSUid(), getSMPUid(), enableInitCopy);
		
		Tool.printDebugMsg("startSync roleSwitch "+getRoleSwitchSyncTimesAttribute());
	}
	
	public void reSync(boolean resume)throws AgentException, EIException
	{
		if(!resume)
	       reSync();
		else
		   device.syncAndContinueExistingSMP(getSASUid(), getSrcSMSUid(), getSMPUid());
	}
	
	public void reSync() throws AgentException, EIException
	{
		device.syncExistingSMP(getSASUid(), getSrcSMSUid(), getSMPUid());
	}
	
	/**
	 * Starts async mirroring from srcBAT and tells the agent; with no target BAT, -1 is sent for
	 * both target uids. srcBAT must not be null.
	 */
	public void startAsync(BAT srcBAT, BAT targetBAT)
	                       throws AgentException, EIException
	{
		long targetBASUid = -1, targetBATUid = -1;
		
		if(targetBAT != null)
		{
	        targetBASUid = targetBAT.getBASUid();
	        targetBATUid = targetBAT.getBATUid();
		}
		
		Tool.printDebugMsg("re-Async srcBAT "+srcBAT.getBATIdString());
		
		device.startAsyncSMP(getSASUid(), getSrcSMSUid(), getSMPUid(), srcBAT.getBATUid());
		
		device.getAgent().syncSMP(0, getSMPUid(), srcBAT.getBASUid(),
				srcBAT.getBATUid(), targetBASUid, targetBATUid, device.deviceID);
		
		Tool.printDebugMsg("startAsync roleSwitch "+getRoleSwitchSyncTimesAttribute());
	}
	
	/**
	 * With resume false this is the plain reAsync; with resume true it uses the continue variant
	 * of the device call and sends the same agent message.
	 */
	public void reAsync(BAT srcBAT, BAT targetBAT, boolean resume)
	           throws AgentException, EIException
    {
		if(!resume)
		   reAsync(srcBAT, targetBAT);
		else
		{
		   long targetBASUid = -1, targetBATUid = -1;
		
		   if(targetBAT != null)
		   {
	          targetBASUid = targetBAT.getBASUid();
	          targetBATUid = targetBAT.getBATUid();
		   }
		
		   Tool.printDebugMsg("re-Async srcBAT "+srcBAT.getBATIdString());
		
		   device.asyncAndContinueExistingSMP(getSASUid(), getSrcSMSUid(), getSMPUid(), srcBAT.getBATUid());
		
		   device.getAgent().syncSMP(0, getSMPUid(), srcBAT.getBASUid(),
                 srcBAT.getBATUid(), targetBASUid, targetBATUid, device.deviceID);
		}
    }
	
    public void reAsync(BAT srcBAT, BAT targetBAT) throws AgentException, EIException
	{
		long targetBASUid = -1, targetBATUid = -1;
		
		if(targetBAT != null)
		{
	        targetBASUid = targetBAT.getBASUid();
	        targetBATUid = targetBAT.getBATUid();
		}
		
		Tool.printDebugMsg("re-Async srcBAT "+srcBAT.getBATIdString());
		
		device.asyncExistingSMP(getSASUid(), getSrcSMSUid(), getSMPUid(), srcBAT.getBATUid());
		
		device.getAgent().syncSMP(0, getSMPUid(), srcBAT.getBASUid(),
				srcBAT.getBATUid(), targetBASUid, targetBATUid, device.deviceID);
	}
	
	public void startCopy() throws AgentException, EIException
	{
		device.startCopySMP(getSASUid(), getSrcSMSUid(), getSMPUid());
	}
	
	public void startSyncThenSplit() throws AgentException, EIException
	{
		device.startMirrorThenSplitSMP(getSASUid(), getSrcSMSUid(), getSMPUid());
	}
	
	public void startSyncThenSplit(boolean enableInitCopy)
                      throws AgentException, EIException
	{
		device.startMirrorThenSplitSMP(getSASUid(), getSrcSMSUid(), getSMPUid(), enableInitCopy);
	}
	
	/**
	 * Passes the target SMS uid when targetSMS is true, otherwise the source uid.
	 */
	public void splitOff(boolean targetSMS) throws AgentException, EIException
	{
		device.splitOffSMP(getSASUid(),
				targetSMS ? getDstSMSUid() : getSrcSMSUid() , getSMPUid());
	}
	
	public void splitOff() throws AgentException, EIException
	{
		device.splitOffSMP(getSASUid(), getSrcSMSUid(), getSMPUid());
	}
	
	public void pauseSync() throws AgentException, EIException
	{
		device.pauseSyncSMP(getSASUid(), getSrcSMSUid(), getSMPUid());
	}
	
	public void continueSync() throws AgentException, EIException
	{
		device.continueSyncSMP(getSASUid(), getSrcSMSUid(), getSMPUid());
	}
	
	public void switchSrcTarget() throws AgentException, EIException
	{
		device.switchSMP(getSASUid(), getSrcSMSUid(), getSMPUid(), getDstSMSUid());
	}
	
	/**
	 * Two pairs are equal when their SMP uids match; other fields are not compared.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof SMP)
		{
		   if(this.getSMPUid() == ((SMP)obj).getSMPUid() )
			 return true;
		    else
			 return false;
		}
		
		return false;
  }

  @Override
  public String toString()
  {
	    // Builds the text from the raw ids and cached labels; empty strings stand for absent
	    // remote SMS objects.
	    return "SMP: "+getSMPIdString()+" (SrcSMS: "+getSrcSMSIdString()
	                  +", TargetSMS: "+getDstSMSIdString()
	                  +", RemoteSrcSMS: "+(remoteSrcSMS==null ? "" : remoteSrcSMS.getSMSIdString())
	                  +", RemoteTargetSMS: "+(remoteDstSMS==null ? "" : remoteDstSMS.getSMSIdString())
	                  +", TargetDeviceUid "+this.getDstSMSSubsytemUid()
	                  +", Virtual Attri: "+getVirtualPairAttribute()
	                  +", Src BAS for Async: "+sourceBASUidForAsync
	                  +", Dst BAS for Async: "+targetBASUidForAsync
	                  +", BAS for TakeSI: "+this.getTargetBASForTakeSIAttribute()
	                  +", OpDepInfor:"+getOperationDependentInformation()
	                  +", RoleSwitch:"+this.getRoleSwitchSyncTimesAttribute()+")";
  }
  	
}
