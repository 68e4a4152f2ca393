package jalterix;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;
import jalterix.dataService.SASMediaExtent;
import jalterix.message.CreateDataServiceCmd;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import tool.Tool;

public class Device implements Cloneable {
    CreateDataServiceCmd dcmd;
    public int uid;
    public DataManager dataManager = new DataManager();
    public boolean support371FW = false;
    public int objInterfaceIdCode = -1;
    /**
     * Fixed once at class initialisation; a later change to isForNewFirmware does not update it.
     */
    public static int extendCode = Device.isForNewFirmware ? 163 : 35;

    public synchronized void initVolCopySupport() throws AgentException, EIException {
        byte[] head = dcmd.getObjIdentifierKnow( objInterfaceIdCode );
        int idlen = "ActivatableFeatures".length();
        int type = 0;
        byte[] paramArray = null;
        paramArray = new byte[ 40 + idlen + "VolumeCopySplitMirrorSupportLevel".length() + 1024 ];
        getControllerConfiguration( 1, 2,
                dcmd.getObjAttribute(head,type,-1L,-1L,-1L,-1L,"VolumeCopySplitMirrorSupportLevel"), paramArray );
        paramArray=Tool.shiftByte(paramArray,16);
        chkStatus(paramArray);
        Tool.getInt(paramArray,20,2);
        // The reply gives the attribute's length and offset. The value read there is stored under
        // the attribute name in map 24.
        int attriLen = Tool.getInt(paramArray,16,2);
        int attriOff = Tool.getInt(paramArray,18,2);
        dataManager.getEIObjectsInMap( 24 )
                .put("VolumeCopySplitMirrorSupportLevel", new Integer( Tool.getInt(paramArray,attriOff,attriLen) ));
    }

    public void setSAS_Online_Recover_ClearSuspectData(Object obj,int para,int first_value,int second_value)throws AgentException, EIException {
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        byte[] paramArray;
        int type = 1;
        paramArray=new byte[24];
        if(obj instanceof SAS){
            getControllerConfiguration( 1 , 2 ,
            dcmd.setObjParameter(head,type,((SAS)obj).getSASUid(),-1,-1,-1,para,first_value,second_value,null), paramArray);   
        }else if(obj instanceof SASMediaExtent){
            getControllerConfiguration( 1 , 2 ,
            dcmd.setObjParameter(head,type,((SASMediaExtent)obj).getSASUid(),((SASMediaExtent)obj).getMediaExtentUid()
            ,-1,-1,para,first_value,second_value,null), paramArray);   
        }else if(obj instanceof BAS){
            getControllerConfiguration( 1 , 2 ,
            dcmd.setObjParameter(head,type,((BAS)obj).getSASUid(), -1 ,((BAS)obj).getBASUid(),-1,para,first_value,second_value,null), paramArray);   
        }
        paramArray=Tool.shiftByte(paramArray,16);
        chkStatus(paramArray);


    }

    public synchronized long setBASActive(long SASUid,long BASUid,long batID,int purge_prune_Id)throws AgentException,EIException {
        
        byte[] head = dcmd.getObjIdentifierKnow( objInterfaceIdCode );
        // 216 - 160 = 56 bytes for the reply.
        byte[] paramArray = new byte[ 216 - 160 ];
        getControllerConfiguration( 1, 2,
                dcmd.setBATActive(head,BASUid,batID,purge_prune_Id) ,paramArray );
        byte[] output=Tool.shiftByte(paramArray,16);
        Tool.printHexBytes(output," setBASActive o ");
        // A zero id is raised with the status code at 2, before chkStatus runs.
        if( Tool.getLong(output,24,8) == 0 )
            throw new EIException( Tool.getInt(output,2,2),"Activate BAT return id is zero" );
        chkStatus(output);
        return Tool.getLong( paramArray,40,8 );
    }
    
    public synchronized void expandBAT(long SASUid,long BASUid,long BATUid,long size)
    throws AgentException,EIException {
        // Without 371 firmware support, this returns without sending anything.
        if( ! support371FW() )
            return;
        byte[] head = dcmd.getObjIdentifierKnow( objInterfaceIdCode );
        byte[] paramArray = new byte[ 192 - 160 ];
        getControllerConfiguration( 1, 2,
                dcmd.extendBAT(head,extendCode,BASUid,BATUid,size<<11) ,paramArray );
        paramArray=Tool.shiftByte(paramArray,16);
        Tool.printHexBytes(paramArray,"expandBAT o");
        chkStatus(paramArray);
    }
    public synchronized void checkBASforVirtualVolume(){
        ArrayList BASs = dataManager.getEIObjects( 22 );
        ArrayList BASsForVolumes = dataManager.getEIObjects( 34 );
        Iterator iBASs = BASs.iterator();
        while( iBASs.hasNext() ){
            BAS bas = (BAS)iBASs.next();
            if( bas.isBASForVirtualVolume() && !BASsForVolumes.contains(bas) ) {
                BASsForVolumes.add(bas);
                // Stops after the first new match, so each call adds at most one BAS.
                break;
            }
        }
    }
    public synchronized void checkVirtualVolume(){
        // Reads list 34, which checkBASforVirtualVolume fills, so that method must run first.
        ArrayList BASsForVolumes = dataManager.getEIObjects( 34 );
        ArrayList BATs = dataManager.getEIObjects( 23 );
        ArrayList VirtualVols = dataManager.getEIObjects( 35 );
        Iterator iBATs = BATs.iterator();
        while( iBATs.hasNext() ){
            BAT bat = (BAT)iBATs.next();
            String basIdA = bat.getBASIdString();
            Iterator iBASs = BASsForVolumes.iterator();
            while( iBASs.hasNext() ) {
                BAS bas = (BAS) iBASs.next();
                String basIdB = bas.getBASIdString();
                if( basIdA.equals(basIdB) && !VirtualVols.contains(bat) ){
                    VirtualVols.add(bat);
                    break;
                }
            }
        }
    }
    public synchronized void checkBASforVirtualSnapshot(){
        ArrayList BASs = dataManager.getEIObjects( 22 );
        // Reads list 35, which checkVirtualVolume fills.
        ArrayList VirtualVols = dataManager.getEIObjects( 35 );
        ArrayList BASsForSnapshots = dataManager.getEIObjects( 39 );
        Iterator iBASs = BASs.iterator();
        while( iBASs.hasNext() ){
            BAS bas = (BAS)iBASs.next();
            String logMediaId = bas.getAffLogicalMediaIdString();
            Iterator iBATs = VirtualVols.iterator();
            while( iBATs.hasNext() ) {
                BAT bat = (BAT) iBATs.next();
                String batId = bat.getBATIdString();
                if( logMediaId.equals(batId) && !BASsForSnapshots.contains(bas) ){
                    BASsForSnapshots.add(bas);
                    break;
                }
            }
        }
    }
    public synchronized void checkVirtualSnapshots(){
        ArrayList BATs = dataManager.getEIObjects( 23 );
        ArrayList VirtualSnapshots = dataManager.getEIObjects( 36 );
        ArrayList BASsForSnapshots = dataManager.getEIObjects( 39 );
        ArrayList BASsForAsync = dataManager.getEIObjects( 40 );
        Iterator iBATs = BATs.iterator();
        while( iBATs.hasNext() ){
            BAT bat = (BAT)iBATs.next();
            String basIdA = bat.getBASIdString();
            Iterator iBASs = BASsForSnapshots.iterator();
            while( iBASs.hasNext() ) {
                BAS bas = (BAS) iBASs.next();
                String basIdB = bas.getBASIdString();
                if( basIdA.equals(basIdB) && !VirtualSnapshots.contains(bat) ){
                    VirtualSnapshots.add(bat);
                    break;
                }
            }
            // A BAT joins list 36 if its BAS id matches a BAS in list 39 or in list 40; the
            // contains checks keep it from being added twice.
            iBASs = BASsForAsync.iterator();
            while( iBASs.hasNext() ) {
                BAS bas = (BAS) iBASs.next();
                String basIdB = bas.getBASIdString();
                if( basIdA.equals(basIdB) && !VirtualSnapshots.contains(bat) ){
                    VirtualSnapshots.add(bat);
                    break;
                }
            }
        }
    }
    public synchronized void checkBATForVolPairAsync(){
        ArrayList BATs = dataManager.getEIObjects( 23 );
        ArrayList BATsForAsync = dataManager.getEIObjects( 37 );
        Iterator iBATs = BATs.iterator();
        while( iBATs.hasNext() ){
            BAT bat = (BAT)iBATs.next();
            // A null or empty async attribute leaves the BAT out.
            if( bat.getVolPairAsyncAttribute()!=null && bat.getVolPairAsyncAttribute().length()!=0 && !BATsForAsync.contains(bat) ){
                BATsForAsync.add( bat );
            }
        }
    }
    public synchronized void checkBASforVolPairAsync(){
        ArrayList BASs = dataManager.getEIObjects( 22 );
        ArrayList BASsForAsync = dataManager.getEIObjects( 40 );
        Iterator iBASs = BASs.iterator();
        while( iBASs.hasNext() ){
            BAS bas = (BAS)iBASs.next();
            if( bas.getVolPairAsyncAttribute()!=null && bas.getVolPairAsyncAttribute().length()!=0 && !BASsForAsync.contains(bas) ){
                BASsForAsync.add( bas );
            }
        }
    } 



    public synchronized int SendCommandtoTarget(int type,int logChlNo, int deviceId, int deviceLun,
            byte[] cdb, byte[] inputbuf,int offset) {  
        int options = 0x91;
        long commandtag = -1;
        int timeout = 0x020;
        int Dataoffset = 0;
        int[] offsetAndCopiedLen={offset,0};
        
        try {
        if (type == 1) // Writes
        {
            while (true) {
                try {
                    commandtag = issueSimpleCmd(logChlNo, deviceId, deviceLun, options,
                            timeout, inputbuf.length, 0, cdb);
                    break;

                } catch (IssueScsiCmdException ex) {
                    // Status 1 retries with no limit; any other failure returns -1.
                    if (ex.status == 1) {
                        continue;
                    } else {
                        return -1;
                    }
                }
            }
            
            // On a status-1 failure, continue jumps to the while test with Dataoffset unchanged,
            // so the same chunk is retried.
            do {
                try {
                    offsetAndCopiedLen = issueScsiCmdSend(commandtag, offsetAndCopiedLen[0], inputbuf.length
                            - Dataoffset, inputbuf, Dataoffset);
                } catch (IssueScsiCmdException ex) {
                    if (ex.status == 1) {
                        continue;
                    } else {
                        return -1;
                    }
                }
                // The device offset and the buffer offset both advance by the copied length. A
                // 128-byte buffer copied 64 bytes at a time takes two passes; a copied length of 0
                // would loop forever.
                offsetAndCopiedLen[0] += offsetAndCopiedLen[1];
                Dataoffset += offsetAndCopiedLen[1];

            }while (Dataoffset< inputbuf.length);
                
            
            while (true) {
                try {
                    // The zero-length send after the data loop must come before the response is
                    // fetched.
                    issueScsiCmdSend(commandtag, offsetAndCopiedLen[0], 0, null, 0); 
                    break;
                    
                } catch (IssueScsiCmdException ex) {
                    if (ex.status == 1) {
                        continue;
                    } else {
                        return -1;
                    }
                }
            }

            while (true) {
                try {
                    issueScsiCmdGetResp(commandtag, 0, 0x20);
                    break;

                } catch (IssueScsiCmdException ex) {

                    // Target status 2 returns -2, distinct from -1. It is checked before the retry
                    // conditions, so it is never retried.
                    if (ex.targetStatus == 2) {
                        return -2;
                    } else if (ex.status == 1
                            || ex.ioOpStatus == 0xffff) {
                        continue;
                    } else {
                        return -1;
                    }

                }
            }

        } else {
            return -1;
        }
        // Returns the final device offset: the starting offset plus every byte sent.
        return offsetAndCopiedLen[0];
        } catch (Exception e) {
            return -1;
        }
    }
    // 16-bit checksum over the buffer, XORed with a mask that rotates right each word
    public short sdp_checksum( byte[] pBuffer,int nBuffer)
    {
       int bits = 0x0000b956;
       // Rounds up to whole 16-bit words: 128 bytes give 64 words, 5 bytes give 3. pBuffer must
       // therefore hold at least cnt*2 bytes.
       int cnt = (nBuffer+1)>>1;
       int i = 0;
       int sum = 0;
       int j = 0;
       
       while( i<cnt )
       {
          int pcurr = Tool.getShort( pBuffer, j);
          sum += (pcurr^bits) & 0x0000ffff;
          // The sum is kept to 16 bits, so carries out of bit 15 are dropped.
          sum &= 0x0000ffff;
          // Rotates the 16-bit mask right by one, moving bit 0 into bit 15: 0xb956 becomes 0x5cab,
          // and then 0xae55.
          bits = ((( (bits&0x0000ffff)&1)==1)?(0x00008000):(0x00000000))|(((bits&0x0000ffff)>>1)&0x00007fff);
          i++;
          j+=2;
       }
       return (short)(sum) ;
    }
   public boolean resetJBOD( int logChlNo , int scsiid , int lunid,boolean includeRed ){
      final int classicFormat = 0x80;
      boolean rc = true;
      int retry;
      byte[] cdb = new byte[10];
      cdb[0] = (byte)0x3b;
      cdb[1] = (byte)0x81;
      Tool.setValue( cdb , 0 , 2 , 2 );
      Tool.setValue( cdb , classicFormat , 4 , 2 );;
      byte[] buffer1 = new byte[128];
      Tool.setValue( buffer1 , 0xface  , 0 , 2 );
      Tool.setValue( buffer1 , 0x0101  , 2 , 2 );
      Tool.setValue( buffer1 , 0x0080  , 4 , 2 );
      Tool.setValue( buffer1 ,  0x008b , 6 , 2 );
      Tool.setValue( buffer1 ,  0 , 12 , 4 );
      Tool.setValue( buffer1 ,  0x0bad2bad , 16 , 4 );
      // Computed after every other field is set and while bytes 8-9 are still zero; a field
      // written after this would not be covered.
      Tool.setValue( buffer1 , sdp_checksum( buffer1 , buffer1.length ) , 8 , 2 );
        
        int[] chls = { logChlNo };
        if( includeRed ){ //get RED disk info 
            Disk disk = getDiskObject( logChlNo , scsiid );
            // With includeRed, the command goes to each of the disk's active alternate channels
            // instead of logChlNo.
            chls = disk.getActiveAltLogicalChl();
        }
        // Each channel gets up to 3 attempts. rc reflects only the outcome of the last channel.
        for( int i = 0 ; i < chls.length ; i++ ) {
            retry = 3;
            while( retry > 0 ) {
                int result = SendCommandtoTarget( 1,chls[i],
                                     scsiid,
                                     lunid,
                                     cdb,
                                     buffer1,0);  

                // SendCommandtoTarget returns the final offset on success and a negative code on
                // failure, so 0 also counts as failure.
                if( result > 0 ) {
                    rc = true;
                    break;
                }
                else {
                    retry--;
                    rc = false;
                }
            }
        }
        return rc;
   }              
   
    static String DISCOVERY_ADDRESS_FILE = "pro_address.cfg";
    public void unRegisterDiscovery( String hostip ) {
        HashSet ips = new HashSet();
        byte[] prov_data = null;
        boolean needsave = false;
        try {
            
            prov_data = getAgent().readFileExt3( DISCOVERY_ADDRESS_FILE );
            if( prov_data != null && prov_data.length > 0 ) {
                // The file is a flat run of 4-byte address records.
                for( int i = 0 ; i < prov_data.length ; i = i + 4 ) {
                    String ip = Tool.getIPString( prov_data,i );
                    if( ip. equals( hostip ) ) {
                        needsave = true;
                    }
                    else {
                        ips.add(ip);
                    }
                }
            }
        }
        catch( Exception e ) {
            // a file that cannot be read is treated as an empty list
        }
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The file is rewritten only when hostip was present. The HashSet also drops duplicate
            // addresses and does not keep their order.
            if( needsave ) {
                Iterator i = ips.iterator();
                while( i.hasNext() ) {
                    bout.write( Tool.getIpByte(i.next().toString()) );
                }
                bout.close();
                // When every address has been removed, the other write call is used instead of
                // writing zero bytes.
                if( bout.size() > 0 )
                    getAgent().writeFileExt3( DISCOVERY_ADDRESS_FILE , bout.toByteArray() );
                else
                    getAgent().writeFileExt2( DISCOVERY_ADDRESS_FILE , bout.toByteArray() , 0 ,1 );
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    public void registerDiscovery( String hostip ) {
        byte[] prov_data = null;
        boolean needadd = true;
        try {
            prov_data = getAgent().readFileExt3( DISCOVERY_ADDRESS_FILE );
            if( prov_data != null && prov_data.length > 0 ) {
                for( int i = 0 ; i < prov_data.length ; i = i + 4 ) {
                    String ip = Tool.getIPString( prov_data,i );
                    if( ip. equals( hostip ) ) {
                        needadd = false;
                        break;
                    }
                }
            }
        }
        catch( Exception e ) {
            // a file that cannot be read is treated as an empty list
        }
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            if( needadd ) {
                // Existing records are kept and hostip is appended. If the read failed, prov_data
                // is null and the file ends up holding only hostip.
                if( prov_data != null )
                    bout.write( prov_data );
                bout.write( Tool.getIpByte( hostip ) );
                
                bout.close();
                getAgent().writeFileExt3( DISCOVERY_ADDRESS_FILE , bout.toByteArray() );
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }
    public synchronized int deleteAllBATs( long SASUid , long BASUid , long BATUid ) throws AgentException,EIException {
        byte[] paramArray = new byte[208 - 160];
        byte[] head = dcmd.getObjIdentifierKnow( objInterfaceIdCode );
        getControllerConfiguration( 1,2,
                                    dcmd.get_or_delObj( head,170,18,SASUid,-1,BASUid,BATUid  ),paramArray );
        paramArray=Tool.shiftByte(paramArray,16);
        int sts = Tool.getInt( paramArray , 4 , 2 );
        // Status 2 returns the progress byte at 6. Callers poll until the 100 returned on
        // completion.
        if( sts == 2 ) // still in progress
            return Tool.getInt( paramArray , 6 , 1 );
       chkStatus(paramArray);
       return 100;
    }
    class DataServiceComparator implements Comparator{
        String physical;

        public DataServiceComparator(){

        }

        /**
        * @return Ascending sort.
        */

        public int compare(Object o1, Object o2){
            // Orders BATs by index and extents by their index in the SAS; objects of mixed types
            // compare as equal.
            if( o1 instanceof BAT && o2 instanceof  BAT ) {
              return ((BAT)o1).getIndexOfBAT()-((BAT)o2).getIndexOfBAT();
            }
            else if( o1 instanceof SASMediaExtent && o2 instanceof  SASMediaExtent ) {
              return ((SASMediaExtent)o1).getMediaExtentIndexInSAS()-((SASMediaExtent)o2).getMediaExtentIndexInSAS();
            }
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
           throw new UnsupportedOperationException("Method equals() not yet implemented.");
        }
    }    

    private int deleteMultiplePercentComplete = 0;
    public synchronized void deleteMultipleObjects(long SASUid,long BASUid,int type, ArrayList belongObjects, ArrayList delObjects,boolean forceCancel ) throws AgentException,EIException {
        Tool.printDebugMsg( "belongObjects " + belongObjects );
        Tool.printDebugMsg( "delObjects " + delObjects );
        // Reset first, because the loop exits as soon as this reads 100, which a previous call
        // leaves behind.
        deleteMultiplePercentComplete=0;
        byte[] paramArray = new byte[208 - 156];
        byte[] head = dcmd.getObjIdentifierKnow( objInterfaceIdCode );
        DataServiceComparator c = new DataServiceComparator();
        ArrayList listForSort = new ArrayList();
        long[] tmp = new long[belongObjects.size()+1];
        long[] uid = new long[belongObjects.size()+1];
        for ( int i=0;i< (belongObjects.size()+1);i++){
           tmp[i] = 0;
           uid[i] = 0;
        }
        ArrayList idx = new ArrayList();
        switch (type){
            case 2:
                for ( int i=0;i< delObjects.size();i++){
                   listForSort.add((SASMediaExtent) delObjects.get(i));
                }
                Collections.sort( listForSort,c );
                for ( int i=0;i< belongObjects.size();i++){
                    SASMediaExtent belong = (SASMediaExtent) belongObjects.get(i);
                    for ( int j=0;j<listForSort.size();j++){
                        SASMediaExtent del = (SASMediaExtent) listForSort.get(j);
                        if ( ( belong.getMediaExtentIndexInSAS() == del.getMediaExtentIndexInSAS() )
                          && ( belong.getMediaExtentIndexInSAS() <= tmp.length+1 )) {
                            tmp[ belong.getMediaExtentIndexInSAS() ] =  del.getMediaExtentUid();
                        }
                    }
                }
                break;
            case 18:
                for ( int i=0;i < delObjects.size();i++){
                   listForSort.add((BAT) delObjects.get(i));
                }
                Collections.sort( listForSort,c );
                for ( int i=0;i< belongObjects.size();i++){
                    BAT belong = (BAT) belongObjects.get(i);
                    for ( int j=0;j<listForSort.size();j++){
                        BAT del = (BAT) listForSort.get(j);
                        if ( ( belong.getIndexOfBAT() == del.getIndexOfBAT() )
                          && ( belong.getIndexOfBAT() <= tmp.length+1 ) ) {
                            tmp[ belong.getIndexOfBAT() ] =  del.getBATUid();
                        }
                    }
                    // uid holds each belonging BAT's own uid at its index, the fallback when no
                    // deleted BAT shares that index.
                    uid[ belong.getIndexOfBAT() ] = belong.getBATUid();
                }
                break;
           default:
                break;
        }
        Tool.printDebugMsg( "listForSort " + listForSort );
        for ( int i=0;i< tmp.length;i++){
           Tool.printDebugMsg( tmp[i] );
        }
        int id=0;
        if(listForSort.size()>0 && type == 18 ) {
            id=( (BAT)listForSort.get(0)).getIndexOfBAT();
        }
        // Requests go out as idx in order: the first BAT index minus one, then -1, then 0. For
        // type 18 with a smallest BAT index of 3 this is 2, -1, 0; for type 2, id stays 0, so the
        // first request uses -1.
        idx.add( id-1 );
        idx.add( -1 );
        idx.add( 0 );        

        
        int opHandle = 0;
        long tmpSASUid = -1;
        long tmpSASMeUid = -1;
        long tmpBASUid = -1;
        long tmpBATUid = -1;
        boolean busy =false;
        boolean polling =false;
        // While polling, the loop runs past the end of idx; line 533 pins i to the last entry
        // (index 0), so every polling pass re-sends the index-0 request with the current opHandle.
        for ( int i = 0 ; i < idx.size() || polling ; i++ ) {
            if(polling){
                i=idx.size()-1;
            }
            int index = (Integer)idx.get(i);
            Tool.printDebugMsg( "index " + index );            
            // Uids taken from a busy reply replace the arguments for the next request only; lines
            // 550-553 reset them to -1 after every send.
            tmpSASUid  = ( tmpSASUid == -1 ) ? SASUid : tmpSASUid;
            tmpBASUid  = ( tmpBASUid == -1 ) ? BASUid : tmpBASUid;
            if ( type == 2 ){
                // Index 0 or -1 is sent as the uid itself. Any other index uses the matching
                // deleted object's uid from tmp, falling back to uid when tmp holds 0.
                tmpSASMeUid  = ( tmpSASMeUid == -1 ) ? ((  index == 0 ) || ( index == -1 )) ? index : (( tmp[ index ]==0)? uid[ index ]:tmp[ index ] )   : tmpSASMeUid;
                tmpBATUid    = -1;
                tmpBASUid    = -1;
                getControllerConfiguration( 1, 2, dcmd.delMultipleObj( head,opHandle,index,type,tmpSASUid,tmpSASMeUid,tmpBASUid ,tmpBATUid) ,paramArray );
            }
            else if( type == 18 ) {
                tmpBATUid    = ( tmpBATUid == -1 ) ? ((  index == 0 ) || ( index == -1 )) ? index : (( tmp[ index ]==0)? uid[ index ]:tmp[ index ] )   : tmpBATUid;
                tmpSASMeUid  = -1;
                getControllerConfiguration( 1, 2, dcmd.delMultipleObj( head,opHandle,index,type,tmpSASUid,tmpSASMeUid,tmpBASUid ,tmpBATUid) ,paramArray );
            }
            tmpSASUid         = -1;
            tmpBASUid         = -1;
            tmpSASMeUid       = -1; 
            tmpBATUid         = -1; 
            byte[] output=Tool.shiftByte(paramArray,16);
            Tool.printHexBytes( output , "deleteMultipleBATs " );
            int sts = Tool.getInt( output , 4 , 2 );
            int allStatus = Tool.getInt( output , 6 , 2 );
            // A status-2 (polling) reply keeps the previous opHandle; any other reply supplies a
            // new one.
            if( sts != 2 ){
                opHandle = Tool.getInt( output , 8 , 2 );
            }
            allStatus = Tool.getInt( output , 6 , 2 );
            Tool.printDebugMsg( "sts" + sts );
            if(sts == 1) //busy
            {
                busy=true;
                opHandle=0;
                // Only a busy reply to the first request with forceCancel retargets. The
                // controller-reported uids are loaded, and i is reset to 0 so the loop's i++ sends
                // idx[1] (index -1) next with those uids.
                if ( i==0 && forceCancel){
                   index = -1;
                   if ( type == 2 ){
                      tmpSASUid         = Tool.getInt(output,12,8); //current SAS uid
                      tmpSASMeUid       = Tool.getInt(output,20,8); //current SASMediaExtent uid  
                   }else if ( type == 18 ) {
                      tmpSASUid         = Tool.getInt(output,12,8); //current SAS uid
                      tmpBASUid         = Tool.getInt(output,20,8); //current BAS uid
                      tmpBATUid         = Tool.getInt(output,28,8); //current BAT uid  
                   }   
                   i=0;
                }else{
                   chkStatus(output);
                }   
            }
            else if(sts == 2) { //polling
                if(polling){
                    deleteMultiplePercentComplete = Tool.getInt( output , 6 , 2 );
                }
                Tool.printDebugMsg( "deleteMultiplePercentComplete " + deleteMultiplePercentComplete );
            }
            else 
                chkStatus(output);
            // The loop ends on status 0 while polling, or when the reported progress reaches 100.
            if(( sts == 0 &&  polling ) || deleteMultiplePercentComplete == 100 )
                break;
            // Polling starts only after the index-0 request has been sent.
            if( index == 0 )
                polling=true;
        }       
        // A normal exit always reports 100; an exception from chkStatus leaves the last polled
        // value.
        deleteMultiplePercentComplete=100;
    }
    public void setDelMultiplePercentComplete(int p){
        deleteMultiplePercentComplete=p;
    }       
}
