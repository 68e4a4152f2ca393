/*
 * Wraps one disk record, a raw byte array handed to EIObject, and turns its named fields into
 * channel, SCSI address, slot, status, size, speed and identity values for display. Alternate path
 * data is decoded from a list of 20-byte entries. Slot and enclosure lookups combine those decoded
 * channels with the owning Device's channel objects, slot lookups and enclosure map. Actions such
 * as spares, media scans, reserved space, cloning and copy-and-replace are handed to Device with
 * this disk's channel, SCSI ID and LUN. The alternate channel numbers, deleted logical drives and
 * reserve space list are kept in fields beside the record.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.SAFTE.Slot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import tool.Tool;

public class Disk extends EIObject {

    /**
     * Both stay -1 until a setter runs. getDiskLocationStr and getDiskAbsoluteLocStr compare an
     * enclosure slot's channel against altLogicalChl as a second match after the primary logical
     * channel.
     */
    public int altLogicalChl = -1, altPhyChl = -1;
    /**
     * Only its values are used: getDelLD casts each one to LogicalDrive and matches on logical
     * drive ID, so the keys play no part in lookup.
     */
    public HashMap deleteLDs = new HashMap();
    /**
     * Filled once by getReserveSpaceList and kept for later calls.
     */
    private byte[] reserveSpaceList;
    public static final int STATE_MEDIA_SCANING = 1;
    /**
     * Same bit that isOffline tests in DriveState.
     */
    public static final int STATE_OFF_LINE        = 0x80;


    /**
     * The type number 11 passed here is the one getUnitSn_temp uses to fetch every Disk from the
     * data manager.
     */
    public Disk( byte[] source, Device device ) {
        super( source, 11, "disk.def", device );
    }

    public int getLogicalChannelNumber() {
        return getIntValue( "LogicalChannelNumber" );
    }
    public int getPhysicalChannelNumber() {
        return getIntValue( "PhysicalChannelNumber" );
    }

    public void setAltLogicalChannelNum( int ch) {
    	altLogicalChl = ch;
    }
    
    public void setAltPhyChannelNum( int ch) {
    	altPhyChl = ch;
    }    
    
    public int getAltPhyChannelNum() {
    	return altPhyChl;
    }
    
    public int getAltLogicalChannelNum() {
    	return altLogicalChl;
    }
    
    public int getScsiID() {
        return getIntValue( "SCSIID" );
    }

    public int getScsiLun() {
        return getIntValue( "SCSILUN" );
    }

    public int getLogicalDriveID() {
        return getIntValue( "LogicalDriveID" );
    }

    /**
     * Hex in upper case, so logical drive ID 26 gives "1A"; an ID of 0 shows as "None".
     */
    public String getLogicalDriveIdString() {
        String id = Integer.toHexString(getLogicalDriveID()).toUpperCase();
        if(id.equals("0"))
            id = "None";
        return id;
    }

    public Vector getSlotOfEnclosure(){
    	return device.getSlotOfEnclosureByDisk( this );
    }

    /**
     * Linear scan over the stored deleted drives; returns the first one whose ID matches, or null
     * when none does.
     */
    public LogicalDrive getDelLD( int ldlvId ){
    	LogicalDrive rc = null;
        for(Iterator i=deleteLDs.values().iterator();i.hasNext();){
        	LogicalDrive delld = (LogicalDrive)i.next();
        	if(delld.getLogicalDriveID() == ldlvId){
        		rc = delld;
        		break;
        	}
        }
        return rc;
    }

    /**
     * Returns 0 when no slot is found. The primary physical channel and SCSI ID are tried first;
     * if that gives 0, each alternate path entry whose flag is 0 is tried in order, and the slot
     * == 0 guard keeps the first non-zero hit.
     */
    public int getSlotNumber() {
  	  int slot = 0;

  	  if( slot==0 ) {
  		  slot = device.getSlotByScsiID( getPhysicalChannelNumber(), getScsiID() );
  	  }
  	  if( slot == 0 ) {
  		  // Alternate entries are mapped to physical channel numbers, as the primary lookup
  		  // uses.
  		  int altPhyChlNo[][] = getAltPathPhyChlNo();
  		  // No alternate path list means only the primary lookup counts.
  		  if( altPhyChlNo==null ) return slot;

  		  for( int k=0; k<altPhyChlNo.length; k++ ) {
  			  if( slot==0 && altPhyChlNo[k][0]==0 )
  				  slot = device.getSlotByScsiID( altPhyChlNo[k][1], getScsiID() );
  		  }
  	  }

  	  return slot;
    }

    /**
     * The slot number stored in the record wins when non-zero. Otherwise Device's NoCumu lookup is
     * tried, and only then the alternate paths, which go through the plain getSlotByScsiID.
     */
    public int getSlotNumberNoCumu() {
  	  int slot = getSlotNumberPerRawData();

  	  if( slot==0 ) {
  		  slot = device.getSlotByScsiIDNoCumu( getPhysicalChannelNumber(), getScsiID() );
  	  }

  	  if( slot == 0 ) {
  		  int altPhyChlNo[][] = getAltPathPhyChlNo();
  		  if( altPhyChlNo==null ) return slot;

  		  for( int k=0; k<altPhyChlNo.length; k++ ) {
  			  if( slot==0 && altPhyChlNo[k][0]==0 )
  				  slot = device.getSlotByScsiID( altPhyChlNo[k][1], getScsiID() );
  		  }
  	  }

  	  return slot;
    }

    public int getSlotNumberPerRawData() {
        return getIntValue( "SlotNumber" );
    }

    /**
     * Only status 0x8D returns true, while getDriveStatusString labels that same value "SCSI
     * Device".
     */
    public boolean isSESDevice() {
  	  boolean rc = false;
  	  int status = getDriveStatus();
  	  if( status >= 0x80 && status <= 0x8F )
  		  if( status == 0x8D )
  			  rc=true;//SES device
  	  return rc;
    }

    public int getDriveStatus() {
        return getIntValue( "DriveStatus" );
    }

    /**
     * Status 9 is the value getDriveStatusString shows as a spare. For it the low byte of the
     * logical drive ID is returned, e.g. 0x0103 gives 3; every other status gives -1.
     */
    public int getSparePoolId() {
    	int spareIdx = 0;
    	if( getDriveStatus()==9 ) {
    		spareIdx = getIntValue( "LogicalDriveID" )&0xff;
    		return spareIdx;
    	}
    	return -1;
    }
    /**
     * Any status of 0x3f or above counts as not good. That includes absent (0x3f), the 0x80 to
     * 0x8e SCSI device range and the 0xfc to 0xff missing and failed codes.
     */
    public boolean isGood() {
    	if(getDriveStatus()>=0x3f )
    		return false;
    	return true;
    }
    public String getDriveStatusString() {
        int status = getIntValue( "DriveStatus" );
        String strStatus = "";
        switch ( status ) {
            case 0:
                // A status-0 drive that already carries reserved space is shown as formatted
                // rather than new.
                if(getReservedSpaceSize() > 0)
                    strStatus = "Frmt";
                else
                    strStatus = "New Drive";
                break;

            case 1:
                strStatus = "On-Line Drive";
                break;

            case 2:
                // On firmware flagged support371FW, a used drive that still names a logical drive
                // is shown as exiled.
                if(device.support371FW && getLogicalDriveID() != 0) {
                    strStatus = "Exiled Drive";
                }
                else{
                    strStatus = "Used Drive";
                }

                break;

            case 3:
                strStatus = "Spare Drive";
                break;

            case 4:
                strStatus = "Drive Initialization in Progress";
                break;

            case 5:
                strStatus = "Drive Rebuild in Progress";
                break;

            case 6:
                strStatus = "Add Drive to Logical Drive in Progress";
                break;

            case 7:
                strStatus = "Drive in Progress of Being Migrated (Ceded) Out of Logical Drive";
                break;

            case 9:
            	// Without enclosure spare support, any non-zero logical drive ID means local. With
            	// it, ID 1 means enclosure spare, which is the ID setEnclosureSpare sends, and 0
            	// still means global.
            	if(!device.isEISupport( "support_Enclosure_Spare","")){
            		if(getLogicalDriveID() != 0)
            			strStatus = "Local Spare Drive";
            		else
            			strStatus = "Global Spare Drive";
            	}
            	else{
            		if(getLogicalDriveID() == 1)
            			strStatus = "Enclosure Spare Drive";
            		else if(getLogicalDriveID() == 0)
            			strStatus = "Global Spare Drive";
            		else
            			strStatus = "Local Spare Drive";
            	}

                break;


            case 0x11:
                strStatus = "Drive is in process of Cloning another Drive";
                break;
            case 0x12:
                strStatus = "Drive is a valid Clone of another Drive";
                break;
            case 0x13:
                strStatus = "Drive is in process of Copying from another Drive";
                break;

            case 0x19:
                int[] additionalStatus = new int[2];
                try{
                  // Status 0x19 alone needs a second query to Device. The pair returned is matched
                  // on its second value to pick the kind of test or format that is running.
                  additionalStatus = device.getFormatReadWriteStatus(getLogicalChannelNumber(),getScsiID(),getScsiLun(),9,0);
                  if(additionalStatus[0] == 1 && additionalStatus[1] == 0x14) {
                    strStatus = "Read-Only Testing";
                  }
                  else if(additionalStatus[0] == 1 && additionalStatus[1] == 0x17) {
                      strStatus = "Write/ Read Testing";
                  }

                  else if(additionalStatus[0] == 1 && additionalStatus[1] == 0x11) {
                      strStatus = "Low-Level Formatting";
                  }
                  else{
                    strStatus = "Unknow status (" + status + ")";
                  }
                }
                catch(Exception ex){
                  strStatus = "Unknow status (" + status + ")";
                  Tool.printDebugMsg( ex );
                  ex.printStackTrace();
                }

                break;

            case 0x3f:
                strStatus = "Drive Absent";
                break;

            case 0xfc:
                strStatus = "Missing Global Spare Drive";
                break;

            case 0xfd:
                strStatus = "Missing Spare Drive";
                break;

            case 0xfe:
                strStatus = "Missing Drive";
                break;

            case 0xff:
                strStatus = "Failed Drive";
                break;

            default:
                // 0x80 to 0x8e are grouped as SCSI devices; 0x8f and other unlisted values show
                // their raw number.
                if ( status >= 0x80 && status <= 0x8e )
                    strStatus = "SCSI Device";

                else
                    strStatus = "Unknow status (" + status + ")";
                break;
        }
        return strStatus;
    }

	public int getDriveState() {
		return getIntValue( "DriveState" );
	}

	/**
	 * Gives megabytes: the block count times 2^BlockSizeIndex bytes, divided by 2^20, done as one
	 * shift. For example 2,097,152 blocks with index 9 (512-byte blocks) shifts right by 11 and
	 * gives 1024.
	 */
	public long getDiskSize() {
		long size = 0;
		size = (getLongValue( "DriveSize" ) >> (20 - getIntValue( "BlockSizeIndex" )));
		return size;
	}

	/**
	 * 1 shifted by the index, so index 9 gives 512 bytes.
	 */
	public long getBlockSize() {
		return (1 << getIntValue( "BlockSizeIndex" ));
	}


	public long getNumberOfBlock() {
		return getLongValue( "DriveSize" );
	}

	public int getCurSpeed() {
		return getIntValue( "CurrentDriveSpeed" );
	}

	public int getCurOffset() {
		return getIntValue( "CurrentDriveOffset" );
	}
	
	public int getCurDataWidth() {
		return getIntValue( "CurrentDriveDataWidth" );
	}

	public int getLdChannelNumOfCloned() {
		return getIntValue( "LogicalDriveChannelnumberofdrivebeingcloned" );
	}

	public int getScsiLunOfCloned() {
		return getIntValue( "SCSILUNofdrivebeingcloned" );
	}

	public int getScsiIDOfCloned() {
		return getIntValue( "SCSIIDofdrivebeingcloned" );
	}

	/**
	 * The raw speed value is treated as a divisor. Fiber, SATA and SAS use 3200/value, with SATA
	 * and SAS values 0x15 and 0xa fixed at 150 and 300. PATA and parallel SCSI map known values to
	 * fixed labels and otherwise divide 3200 or 250 by the value. The result is then turned into a
	 * "MB" rate string.
	 */
	public String getSpeedString() {
		String rc = null;
		int value = getIntValue( "CurrentDriveSpeed" );
		float v = 3200f/(float)value;
		int type = getChannelType();
		// type-64 == FIBER lets a fiber type offset by 64 be handled as fiber too.
		if( type-64 == Channel.FIBER || type == Channel.FIBER ||
			type == Channel.SATA || type == Channel.SAS ) {
			if((type == Channel.SATA || type == Channel.SAS)  &&  value == 0x15) {
				v = 150f;
			}
			else if( (type == Channel.SATA || type == Channel.SAS ) && value == 0xa) {
				v = 300f;
			}
			else {
  			    // A zero speed on these channels yields an empty string, which also avoids
  			    // dividing by zero.
  			    if( value==0 ) return "";
				v = 3200f/(float)value;
			}
		}
		else if( type == Channel.PATA ) {
			switch( value ) {
				case 0:
					rc = new String( "Auto" );
					break;
				case 0x15:
					rc = new String( "150 Mhz" );
					break;
				case 0x18:
					rc = new String( "133 Mhz" );
					break;
				case 0x20:
					rc = new String( "100 Mhz" );
					break;
				case 0x30:
					rc = new String( "66 Mhz" );
					break;
				case 0x48:
					rc = new String( "44 Mhz" );
					break;
				case 0x60:
					rc = new String( "33 Mhz" );
					break;
				default:
					v=3200f / (float)value;
			}
		}
		else {
			switch( value ) {
				case 0:
					rc = new String( "Async" );
					break;
				case 8:
					rc = new String( "160 Mhz" );
					break;
				case 9:
					rc = new String( "80 Mhz" );
					break;
				case 10:
					rc = new String( "40 Mhz" );
					break;
				case 11:
					rc = new String( "33 Mhz" );
					break;
				case 12:
					rc = new String( "20 Mhz" );
					break;
				case 250:
					rc = new String( "1 Mhz" );
					break;
				default:
					v=250f / (float)value;
			}
		}
  		// Keeps one decimal place by truncation: 3200/30 = 106.666 becomes 1066 tenths and then
  		// 106.6, giving "106.6 Mhz".
  		if( rc==null ) {
			v*=10f;
			v=(int)v/10f;
  			rc = new Float( v ).toString()+" Mhz";
		}

  		// Labels with no space, such as "Auto" or "Async", are returned as they are. Otherwise the
  		// number before the space is cut to an int and joined to the unit's first letter plus "B",
  		// so "106.6 Mhz" becomes "106MB".
  		int index = rc.indexOf( " " );
  		if( index!=-1 ) {
  			float vv = new Float( rc.substring(0,index) ).floatValue();
  			// Parallel SCSI rates are scaled by 2 to the power of the data width; "40 Mhz" at
  			// width 1 becomes "80MB".
  			if( type== Channel.SCSI )
  				vv*=(float)( 1<<getCurDataWidth() );
  			rc = Integer.toString( (int) vv ) + rc.substring( index+1, index+2 ) + "B";
  		}

		return rc;
	}

	public Channel getChannel() {
		return device.getChannelObject( getLogicalChannelNumber(), 0 );
	}

	public int getChannelType() {
		Channel ch = null;
		// Returns 0 when Device has no channel object for this logical channel, so every
		// is...Channel test below is then false.
		if((ch = device.getChannelObject( getLogicalChannelNumber(), 0 )) == null) {
			return 0;
		}
	    else
	    	return ch.getChannelType();
	}

	/**
	 * Returns the whole model field, not only its vendor part. Within the first 8 bytes,
	 * everything from the first NUL onward is blanked. The text is then cut at the first NUL left,
	 * so "ABC\0\0\0\0\0MODEL\0" gives "ABC     MODEL".
	 */
	public String getVendor() {
		String tmp1 = "";
		String tmp2 = "";
		int offset = getIntValue( "DriveModelStringStartingOffset" );
		int len = getIntValue( "DriveModelStringLength" );
		if( len==0 )
			return "";

		String ret = "";
		byte[] tmp = new byte[len];
		boolean space = false;
		// blank the vendor field (first 8 bytes) from its first NUL onwards
		for (int i = 0; i < len; i++) {
		    if(i<8 && (source[offset + i] == 0 || space)) {
		    	tmp[i] = ' ';
		    	space = true;
      		}
      		else
		    {
		      tmp[i] = source[offset + i];
		    }
		}
		
		ret = new String (tmp);
        if( ret==null || ret.equalsIgnoreCase("") )
	        return "";
        int zeroindex = -1;
        if((zeroindex = ret.indexOf(0)) != -1)
            ret = ret.substring(0, zeroindex);	
		return ret;
	}

	/**
	 * First 8 characters of the model field, with each '0' character turned into a space; a field
	 * too short or unreadable gives an empty string.
	 */
	public String getDiskVendor(){
		int offset = getIntValue( "DriveModelStringStartingOffset" );
		int len = getIntValue( "DriveModelStringLength" );
		String ret = getStringValue(offset, len);
		try{
			return ret.substring(0, 8).replace('0', ' ');
		}
		catch( Exception e ){
			return "";
		}
	}
	
	/**
	 * Characters 8 to 23 of the model field, or an empty string when the field is shorter than 24.
	 */
	public String getDiskModel(){
		int offset = getIntValue( "DriveModelStringStartingOffset" );
		int len = getIntValue( "DriveModelStringLength" );
		String ret = getStringValue(offset, len);
		try{
			return ret.substring(8, 24);
		}
		catch( Exception e ){
			return "";
		}
	}	
	
	/**
	 * 0, 1 and 2 match the "FIBER", "SAS" and "SATA" labels of getTypeString. A model field that
	 * isSASMixedSATA2 flags forces SATA even on a fiber or SAS channel.
	 */
	public int  getType() {
		if(isFIBERChannel() && !isSASMixedSATA2())
			return 0;
		else if(isSASChannel() && !isSASMixedSATA2())
			return 1;
		else
			return 2;//SATA
	}

	public String getTypeString() {
		if(isFIBERChannel() && !isSASMixedSATA2())
			return "FIBER";
		else if(isSASChannel() && !isSASMixedSATA2())
			return "SAS";
		else
			return "SATA";//SATA
	}

	/**
	 * Counts the leading non-NUL bytes of the model field, reading the record byte by byte. No
	 * such bytes, or no NUL at all, gives false. Otherwise temp already differs from len, so the
	 * result is true whenever a NUL follows at least one non-NUL byte.
	 */
	public boolean isSASMixedSATA2() {
		boolean rc = false;
		String tmp1 = "";
		String tmp2 = "";
		int offset = getIntValue( "DriveModelStringStartingOffset" );
		int len = getIntValue( "DriveModelStringLength" );

		String ret = getStringValue( offset, len );

		int temp=0;
		for( int i=1; i<=len && Tool.getInt( source, offset++, 1 )!=0 ; i++ )
			temp = i;

        if(  temp==0 ||  temp==len ){
        	return rc;
        }else{
        	 tmp1 = ret.substring( 0, temp );
        	 tmp2 = ret.substring( temp+1, ret.length() );
             if (tmp2.equalsIgnoreCase("SATA")) {
                    rc = true;
             } else if (len != temp) {
                    rc = true;
             }
        }
        return rc;
	}


	
	public String getSerialNumber() {
        int offset = getIntValue( "SerialNumberStringStartingOffset" );
        int length = getIntValue( "SerialNumberStringLength" );

        return getStringValue( offset, length );
    }

    public String getFWString() {
        int offset = getIntValue( "FWRevStringStartingOffset" );
        int length = getIntValue( "FWRevStringLength" );

        return getStringValue( offset, length );
    }

    /**
     * Reads the WWN bytes as one big-endian long and prints it in upper-case hex, so leading zero
     * bytes do not appear.
     */
    public String getWWNName() {
        int offset = getIntValue( "DeviceNodeNameWWNOffset" );
        int length = getIntValue( "DeviceNodeNameWWNLength" );

        return Long.toHexString(Tool.getLongInBig( source,offset, length)).toUpperCase();
    }
    /**
     * Returns null when alternate paths are off. Otherwise one pass counts the entries whose flag
     * is 0 and a second pass copies their logical channels in list order, so the array is sized
     * exactly.
     */
    public int[] getActiveAltLogicalChl(){
    	if( !altPathEnabled() )
    		return null;
    	int altPath[][] = getAltPathLogicalChlNo();
    	int cnt=0;
    	for( int i=0; i<altPath.length; i++ ){
    		if( altPath[i][0]==0 )
    			cnt++;
    	}

		int rc[] = new int[cnt];
		int n = 0;
		for( int i=0; i<altPath.length; i++ ) {
			int act = altPath[i][0],
			    logicalChl = altPath[i][1];
			if( act==0 )
			  rc[ n++ ] = logicalChl;
		}

    	return rc;
    }
    /**
     * Same two-pass count-then-fill as getActiveAltLogicalChl, but on physical channel numbers. An
     * entry whose logical channel matched no drive channel contributes 0.
     */
    public int[] getActiveAltPhysicalChl(){
    	if( !altPathEnabled() ) return null;
    	int altPath[][] = getAltPathPhyChlNo();
    	int cnt=0;
    	for( int i=0; i<altPath.length; i++ ){
    		if( altPath[i][0]==0 )
    			cnt++;
    	}

		int rc[] = new int[cnt];
		int n = 0;
		for( int i=0; i<altPath.length; i++ ) {
			int act = altPath[i][0],
			    phyChl = altPath[i][1];

			if( act==0  )
				rc[ n++ ] = phyChl;
		}

    	return rc;
    }

    /**
     * With several active paths, the primary physical channel is followed by each other active
     * channel in brackets, e.g. primary 2 with active [2, 5] gives "2(5)". With exactly one active
     * path, that channel number replaces the primary.
     */
    public String getAltPhysicalChlString(){
    	  String rc = String.valueOf(getPhysicalChannelNumber());
    	  int chls[] = getActiveAltPhysicalChl();
    	  if( chls==null || chls.length==0 )
    		  return rc;
    	  if( chls.length>1 ) {
	    	  for( int i=0; i<chls.length; i++ ) {
	    		  if( chls[i] != getPhysicalChannelNumber() )
	    			  rc+="("+chls[i]+")";
	    	  }
    	  }
    	  else
    		  rc = String.valueOf(chls[0]);
    	return rc;
    }

    // Each 20-byte path entry: byte 4 holds the inactive flag (bit 7) and the logical channel (low 6 bits).
    public int[][] getAltPathLogicalChlNo( ){
    	int chlNo[][]=null;
    	int offset = getIntValue("AlternatePathListOffset");
    	int length = getIntValue("AlternatePathListLength");
    	byte[] altBytes = null;
    	altBytes = Tool.getByte( source, offset, length );
    	if(altBytes==null || altBytes.length==0)
    		return chlNo;
    	// Trailing bytes short of a full 20-byte entry are ignored. With 40 bytes where byte 4 is
    	// 0x83 and byte 24 is 0x05, the result is {1, 3} and {0, 5}.
    	chlNo = new int[altBytes.length/20][2];
    	int idx=4;
    	for( int i=0; i<chlNo.length; i++ ){
    	    chlNo[i][0] = (Tool.getInt( altBytes, idx, 1 )&0x80)>>7;
    	    chlNo[i][1] = Tool.getInt( altBytes, idx, 1 )&0x3f;
    		idx += 20;
    	}
    	return chlNo;
    }

    /**
     * Decodes the same entries as getAltPathLogicalChlNo, then swaps each logical channel for the
     * physical number of the first drive or drive-RCC channel object (type 10) with that logical
     * number. The entry stays 0 when none matches.
     */
    public int[][] getAltPathPhyChlNo( ){
    	int chlNo[][]=null;
    	int offset = getIntValue("AlternatePathListOffset");
    	int length = getIntValue("AlternatePathListLength");
    	ArrayList chls = device.dataManager.getEIObjects(10);
    	byte[] altBytes = null;
    	altBytes = Tool.getByte( source, offset, length );
    	if(altBytes==null || altBytes.length==0)
    		return chlNo;
    	chlNo = new int[altBytes.length/20][2];
    	int idx=4;
    	for( int i=0; i<chlNo.length; i++ ){
    	    chlNo[i][0] = (Tool.getInt( altBytes, idx, 1 )&0x80)>>7;
    	    for( int j=0; j<chls.size(); j++ ) {
    	    	Channel ch = (Channel)chls.get(j);
    	    	if( (ch.isDrive() || ch.isDriveRCC()) && ch.getLogicalChannelNumber()==(Tool.getInt(altBytes,idx,1)&0x3f ) ) {
    	    		chlNo[i][1] = ch.getPhysicalChannelNumber();
    	    		break;
    	    	}
    	    }
    	    idx += 20;
    	}
    	return chlNo;
    }

    /**
     * Needs support348FW firmware and a list longer than one 20-byte entry.
     */
    public boolean altPathEnabled(){
    	if( !device.support348FW )
    		return false;
    	int offset = getIntValue("AlternatePathListOffset");
    	int length = getIntValue("AlternatePathListLength");
    	byte[] altBytes = null;
    	altBytes = Tool.getByte( source, offset, length );
    	if(altBytes.length>20)
    		return true;
    	return false;
    }

    /**
     * Looks only at the second entry's flag; a 0 there counts as active.
     */
    public boolean altPathActived(){
    	boolean ret = false;
    	int altPath[][] = null;
    	if(altPathEnabled()){
    		altPath=getAltPathLogicalChlNo();
    		if(altPath[1][0] == 0)
    			ret = true;
    	}
    	return ret;
    }

	public long getUnformattedCap() {
		return getLongValue("UnformattedCapacityofDrive");
	}

	
    /**
     * Asks Device only while the cache is null. A failure is printed and leaves it null, so a
     * later call asks again.
     */
    public void getReserveSpaceList() {
    	if( reserveSpaceList==null )
    		try {
    			reserveSpaceList = device.getDiskReserveSpaceValueList( getLogicalChannelNumber(), getScsiID(), getScsiLun() );
    		} catch( Exception ex ) { ex.printStackTrace(); }
    }

    public int getReservedSpaceSize() {
    	return getIntValue("DriveReservedSpaceSize");
    }
    
    public boolean isOffline(){
    	// Tests bit 7 of DriveState, the bit STATE_OFF_LINE names.
    	return (getDriveState()&0x80)==0x80?true:false;
    }
    
    public boolean isSCSIChannel(){
    	if( getChannelType() == Channel.SCSI )
          return true;
        else
          return false;
    }

    public boolean isPCIChannel(){
    	if( getChannelType() == Channel.PCI )
          return true;
        else
          return false;
    }

    public boolean isFIBERChannel(){
    	if( getChannelType() == Channel.FIBER )
          return true;
        else
          return false;
    }

    public boolean isPATAChannel(){
    	if( getChannelType() == Channel.PATA )
          return true;
        else
          return false;
    }

    public boolean isSATAChannel(){
    	if( getChannelType() == Channel.SATA )
          return true;
        else
          return false;
    }

    public boolean isSASChannel(){
    	if( getChannelType() == Channel.SAS )
          return true;
        else
          return false;
    }
    
    public boolean isNetworkChannel(){
    	if( getChannelType() == Channel.Network )
          return true;
        else
          return false;
    }    

    public boolean isISCSIChannel(){
    	if( getChannelType() == Channel.iSCSI )
          return true;
        else
          return false;
    }

    public void setMediaScan( int mode, int priority )throws AgentException, EIException {
    	device.setDiskMediaScan( this, mode, priority );
    }

    public void setMediaScanAbort( )throws AgentException, EIException {
    	device.setDiskMediaScanAbort( this );
    }

    public void setLocalSpareDrive( int logicalDriveId ) throws AgentException, EIException {
    	device.addSpareDisk( 1, logicalDriveId, this );
    }

    public void setGlobalSpare() throws AgentException, EIException {
    	device.addSpareDisk( 1, 0, this );
    }

    public void setEnclosureSpare() throws AgentException, EIException {
    	device.addSpareDisk( 3, 1, this );
    }

	/**
	 * The -1, -1 and 0, 0 flag pairs of these two methods are passed to Device unchanged; this
	 * class gives them no further meaning.
	 */
	public void deleteSpare() throws AgentException, EIException {
		device.addSpareDisk( -1, -1, this );
	}

	public void deleteGlobalSpare() throws AgentException, EIException {
		device.addSpareDisk( 0, 0, this );
	}

	public void deleteSpareEnclosure() throws AgentException, EIException {
		setSpareDrive( 2, 1 );
	}

	public void setSpareDrive(int modeFlag, int logicalDriveId) throws AgentException, EIException {
    	device.addSpareDisk( modeFlag, logicalDriveId, this );
    }
    
    /**
     * Removal sends 0xff and adding sends 2 for this disk's logical channel, SCSI ID and LUN.
     */
    public void setReservedSpace( boolean remove )throws AgentException, EIException {
    	int reserveSpace = 0xff;
    	if(!remove)
    		reserveSpace = 2;
    	Tool.printDebugMsg("LchannelNum="+this.getLogicalChannelNumber()+" scsiID="+getScsiID()+"scsiLUN="+getScsiLun()+" reserSpace="+reserveSpace);
    	device.setDiskReserveSpace( this.getLogicalChannelNumber(), getScsiID(), getScsiLun(), reserveSpace );
    }

    /**
     * The clone source is taken from this disk's own "being cloned" fields and this disk is the
     * target. getChannel must find a channel object, or the call fails before reaching Device.
     */
    public void deleteClone()throws AgentException,EIException{
    	device.setDiskCopyAndReplaceAbort(getLdChannelNumOfCloned(), getScsiIDOfCloned(), getScsiLunOfCloned(),getChannel().getLogicalChannelNumber(), getScsiID(), getScsiLun());
    }

    /**
     * The caller names the drive to copy from and this disk is always the target, addressed
     * through its channel object's logical number.
     */
    public void setCopyAndReplace(int beCopiedLogicalChannelNumber,int beCopiedScsiId,int beCopiedScsiLun)throws AgentException,EIException{
    	device.setDiskCopyAndReplace(beCopiedLogicalChannelNumber,beCopiedScsiId,beCopiedScsiLun,getChannel().getLogicalChannelNumber(),getScsiID(), getScsiLun());
    }
    
	public void setCopyAndReplaceAbort(int beCopiedLogicalChannelNumber,int beCopiedScsiId,int beCopiedScsiLun)throws AgentException,EIException{
		device.setDiskCopyAndReplaceAbort(beCopiedLogicalChannelNumber,beCopiedScsiId,beCopiedScsiLun,getChannel().getLogicalChannelNumber(),getScsiID(), getScsiLun());
	}
	
    public void setClone(boolean replace,int beCopiedLogicalChannelNumber,int beCopiedScsiId,int beCopiedScsiLun)throws AgentException,EIException{
    	device.setDiskClone(replace,beCopiedLogicalChannelNumber,beCopiedScsiId,beCopiedScsiLun,getChannel().getLogicalChannelNumber(),getScsiID(), getScsiLun());
    }

    public void setReplaceClone()throws AgentException,EIException{
    	device.setReplaceClone(getLdChannelNumOfCloned(), getScsiIDOfCloned(), getScsiLunOfCloned(), getChannel().getLogicalChannelNumber(), getScsiID(),getScsiLun());
    }
    /**
     * Needs capacity, no logical drive, a status below 3 (new, on-line or used in
     * getDriveStatusString) and a DriveState of 0.
     */
    public boolean canCreateLd(){
    	if( getDiskSize() > 0 && getLogicalDriveID() == 0 && getDriveStatus() < 3 && getDriveState() == 0 )
    		return true;
    	return false;
    }

    /**
     * Only a new drive without reserved space qualifies, and only on SCSI, fiber or a SAS channel
     * whose model field isSASMixedSATA2 does not flag.
     */
    public boolean canDiskFormat(){
    	boolean rc=false;
    	if( getDriveStatus()==0 && getReservedSpaceSize()==0 )
    		if( isSCSIChannel() || isFIBERChannel() || ( isSASChannel() && !isSASMixedSATA2() )  )
    			rc=true;
    	return rc;
    }
    
    public boolean canDiskReadWriteTest(){
    	boolean rc=false;
    	if( getDriveStatus()==0 && getReservedSpaceSize()==0 )
    			rc=true;
    	return rc;
    }
    
    /**
     * Walks every enclosure unit with a non-empty logical unit ID and each typeCode 17 entry it
     * lists, which is cast to Slot. A match needs the slot's device ID to equal this SCSI ID and
     * its channel, converted to logical, to equal the primary or alternate logical channel.
     * Returns null when nothing matches.
     */
    public String getDiskLocationStr(){
    	String rc = null;
    	for(Iterator i=device.SAFTEDevices.entrySet().iterator();i.hasNext();){
    		Map.Entry entry = (Map.Entry)i.next();
    		SAFTEUnit unit = (SAFTEUnit)entry.getKey();
    		if(unit.logicalUnitIDString.length()>0)
	    		for(Iterator j=((List)entry.getValue()).iterator();j.hasNext();){
					SAFTEDevice safte = (SAFTEDevice) j.next();
					if(safte.typeCode == 17) {
	    				Slot slot = (Slot)safte;
	    				int slotchl = device.transferPhysicalChannelToLogical( slot.channelNum );
	    				if( slot.deviceID==getScsiID() &&
	    					(  slotchl==getLogicalChannelNumber() || slotchl==getAltLogicalChannelNum() ) ){
	    					// Takes the text from five characters after "Slot", so "Slot 3" gives
	    					// 3. Text that is not a number there makes parseInt throw.
	    					int slotnum = Integer.parseInt(slot.deviceString.substring( slot.deviceString.indexOf("Slot")+5 ));
	    					// Device ID 35 with slot 3 gives "t2d3", since 35/16 is 2.
	    					return "t"+(slot.deviceID/16)+"d"+slotnum;
	    				}
	        		}
				}
    	}
    	return rc;
    }

    /**
     * Same slot search as getDiskLocationStr, but the result is the unit's serial number, an
     * underscore and the slot number, e.g. "SN_3".
     */
    public String getDiskAbsoluteLocStr(){
    	String rc = null;
    	for(Iterator i=device.SAFTEDevices.entrySet().iterator();i.hasNext();){
    		Map.Entry entry = (Map.Entry)i.next();
    		SAFTEUnit unit = (SAFTEUnit)entry.getKey();
    		if(unit.logicalUnitIDString.length()>0)
	    		for(Iterator j=((List)entry.getValue()).iterator();j.hasNext();){
					SAFTEDevice safte = (SAFTEDevice) j.next();
					if(safte.typeCode == 17) {
	    				Slot slot = (Slot)safte;
	    				int slotchl = device.transferPhysicalChannelToLogical( slot.channelNum );
	    				if( slot.deviceID==getScsiID() &&
	    					(  slotchl==getLogicalChannelNumber() || slotchl==getAltLogicalChannelNum() ) ){
	    					if( unit.SN==null || unit.SN.length()==0 ){
	    						// A unit with no serial gets one written onto it from
	    						// getUnitSn_temp, so later calls on any disk reuse the stored
	    						// value.
	    						unit.SN=getUnitSn_temp(unit.channelNum, unit.deviceID);
	    					}
	    					int slotnum = Integer.parseInt(slot.deviceString.substring( slot.deviceString.indexOf("Slot")+5 ));
  	    					return unit.SN+"_"+slotnum;
	    				}
	        		}
				}
    	}
    	return rc;
    }

    /**
     * Searches all Disk objects for one whose status high nibble is 0x8 (the 0x80 to 0x8f device
     * range) at the given physical channel and SCSI ID. Returns its first 8 serial characters, or
     * an empty string if none matches.
     */
    public String getUnitSn_temp(int physicalChl,int scsiid){
    	for(Iterator i=device.dataManager.getEIObjects(11).iterator();i.hasNext();){
    		Disk disk = (Disk)i.next();
    		if((disk.getDriveStatus() & 0xf0)== 0x80  && disk.getPhysicalChannelNumber()==physicalChl &&
					disk.getScsiID()==scsiid ){
    			return disk.getSerialNumber().substring(0, 8);
    		}
    	}
    	return "";
    }
    
    /**
     * Builds the text with getSlotNumber, so each call runs Device's slot lookup.
     */
    public String toString(){
        return "Disk(L:"+getLogicalChannelNumber()+",P:"+getPhysicalChannelNumber()+",id:"+getScsiID()
                        +",Slot:"+getSlotNumber()+", status:"+getDriveStatus()+", diskState:"+getDriveState()+",LD:"+getLogicalDriveID()+")";
    }
}
