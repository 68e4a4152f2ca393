/*
 * Exposes controller system functions, such as beeper muting, cache flush, reset or shutdown,
 * factory restore, raw data reads, firmware download and config data transfer, as methods on one
 * device. Nearly every method forwards its arguments to the matching misc method of the Device
 * given at construction and returns its result unchanged. Exceptions from the device reach the
 * caller. The one exception is the subsequent firmware record download, which repeats the same
 * call while the device reports status 355.
 */
package jalterix.message;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

public class SystemFunction
{
    /**
     * The device receives every call; it is set once in the constructor.
     */
    Device     device;
    public SystemFunction(Device device)
    {
        this.device = device;
    }

    /*
    	SystemFunction<Mute beeper>
    */
    public void MuteBeeper()
    throws AgentException, EIException
    {
    	device.miscMuteBeeper();
    }

    /*
    	SystemFunction<FlushCache> 
    */
    public void FlushCache( int op )
    throws AgentException, EIException
    {
    	device.miscFlushCache( op );
    }

    /*
     * 	SystemFunction<Reset Shutdown Engage Controller>
     */
    public int ResetShutDownEngageController( int operation )
    throws AgentException, EIException
    {
    	return device.miscResetShutdownController( operation );
    }

    /*
     * 	SystemFunction<Restore Factory Default>
     */
    public void RestoreFactoryDefault( int mode )
    throws AgentException, EIException
    {
    	device.miscRestoreFactoryDefault( mode );
    }

    /*
    	SystemFunction<Get Controller Raw Data Length>
    */
    public int GetControllerRawDataLength( int len  )
    throws AgentException, EIException
    {
    	return device.miscGetControllerRawDataLength( len );
    }

    /*
     * SystemFunction<Get Controller Raw Data>
     */
    public byte[] GetControllerRawData( int dataLength )
    throws AgentException, EIException
    {
    	return device.miscGetControllerRawData( dataLength );
    }

    /*
     * SystemFunction<Download Firmware Boot Record - 1st record>
     */
    public int[] DownloadFirmwareBootRecordFirstRecord(int brLen,  int fwLen, int biosLen )
    throws AgentException, EIException
    {
    	return device.miscDownloadFirmwareFirstRecord( brLen, fwLen, biosLen );
    }

    /*
     * SystemFunction<Download Firmware Boot Record - Subsequent record>
     */
    public int[] DownloadFirmwareBootRecordSubsequentRecord(byte[] data, int dlOffset, int length )
    throws AgentException, EIException
    {
       // The loop has no retry limit or delay and stops only when the call returns or throws. An
       // AgentException with any other status is rethrown, and an EIException is never caught
       // here.
       while(true)
	   {  		 
    		 try
    		 {
    			 return device.miscDownloadFirmwareSubsequentRecord(data, dlOffset, length);
    		 }
    		 catch(AgentException aEx)
    		 {
    			 // status 355: resend the same record
    			 if( aEx.status == 355 )
    				 continue;
    			 else
    				 throw aEx;
    		 }
	   }
    	
    }

    /*
     * SystemFunction<Init Download Config Data>
     */
    public void InitDownloadCfgData(int length)
    throws AgentException, EIException
    {
    	device.miscInitDownloadCfgData( length );
    }

    /*
     * SystemFunction<Download Config Data Record>
     */
    public int[] DownloadCfgDataRecord(byte[] dataBlock, int offset, int length )
    throws AgentException, EIException
    {
    	return device.miscDownloadCfgDataRecord( dataBlock, offset, length );
    }

    /*
     * SystemFunction<Init Upload Config Data>
     */
    public int InitUploadCfgData()
    throws AgentException, EIException
    {
    	int rc = device.miscInitUploadCfgData();
    	return rc;
    }

    /*
     * SystemFunction<Get Upload Config Data>
     */
    public byte[] GetUploadCfgDataRecord(int maxRecordLength, int offset)
    throws AgentException, EIException
    {
    	byte[] rc = null;
    	// The record returned by the device is passed through unchanged, including null.
    	rc = device.miscGetUploadCfgDataRecord( maxRecordLength , offset);
    	return rc;
    }

    /*
     * SystemFunction<Save Restore Config Data>
     */
    public int[] SaveRestoreCfgData(int operation, boolean supportRestorePSWD, int opModifier)
    throws AgentException, EIException
    {
    	int[] rc = null;
    	// The int array from the device is returned as is, without checking its length.
    	rc = device.miscSaveRestoreCfgData(operation,supportRestorePSWD,opModifier);
    	return rc;
    }




}
