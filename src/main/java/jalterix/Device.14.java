package jalterix;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.LunMap;
import jalterix.data.WWNLabel;
import jalterix.data.filterObject;
import jalterix.data.lunObject;
import jalterix.data.wwnObject;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
          The representation of storage system device.
          This class is the representation of one storage system. This class
          has the fundamental operations of the devices. In order to implement
          the operations, it also has many other types of information required
          to control the devices.
*/

public class Device implements java.lang.Cloneable{

  Agent agent ;

  public String name ;
  public int deviceID ;

  public DataManager dataManager = new DataManager() ;

  CreateEICmd cmd ;
  public boolean support371FW = false; // Indicates whether the firmware supports the 3.7.1 tags.
  /**
   * True once the firmware probe in getHLunValueList has run; isSupportNewFilter holds its result.
   */
  public boolean isTestSupportNewFilter = false;
  public boolean isSupportNewFilter = false;

  // Largest number of LUNs supported by a host channel.
  private int numOfiLun = 1;

  // For each iLun, the host LUN value of every page.
  public ArrayList<Integer>[] hLunList ;
  /**
   * Probes once whether the firmware supports the new filter command and fills hLunList. Returns 0
   * on success or on later calls, -1 if the firmware answers status 0xFFFF, and -2 if reading the
   * page values throws.
   */
  public synchronized int getHLunValueList(){

    if(true == this.isTestSupportNewFilter){
      return 0;
    }


    Vector rc = new Vector() ;
    byte[] output = new byte[17] ;
    try {
      if (isSupportLunMinorVersion2()){
        agent.ndPassThrough( cmd.getScsiLunDefMinor2(0xFF, 0, 0, 0, 0 , false), output, deviceID) ;
      }
      else{
        agent.ndPassThrough( cmd.getScsiLunDefNew(0xFF, 0, 0, 0, 0), output, deviceID) ;
      }
      chkStatus(output) ;
    } catch (EIException ei) {
      // Status 0xFFFF marks the probe as done with no new-filter support, so later calls do not
      // retry it.
      if(ei.status == 0xFFFF){
          isSupportNewFilter = false;
          this.isTestSupportNewFilter = true;
          return -1; // target FW doesn't support new filter CDB command.
      }
    } catch (Exception e) {
      e.printStackTrace() ;
    }

    isSupportNewFilter = true;
    this.isTestSupportNewFilter = true;

    int chCnt = getPage00().getHostChannelCount();

    int i = 0;
    boolean bIdFound = false;

    // numOfiLun only grows from 1. It takes the largest max-supported-LUN count of matching
    // channels whose mode has bit 0 set.
    for (Iterator chIt = dataManager.getEIObjects(10).iterator(); chIt.hasNext() && i< chCnt; ){
      Channel ch = (Channel)chIt.next();


      if(ch.getLogicalChannelNumber() == i){
      	if( (ch.getChannelMode() & 0x01) == 0x01) {
      		int lunCnt = ch.getMaxSupportLun();
      		if( lunCnt > numOfiLun){
        		numOfiLun = lunCnt;
      		}
      	}
      }
    }

    // One list per iLun. Every method that indexes hLunList[iLun] needs iLun below numOfiLun.
    hLunList = new ArrayList[numOfiLun];

    try{
        int numOfDescriptor = tool.Tool.getInt(output, 10, 2);
        // Room for a 16-byte header plus 2 bytes per descriptor, e.g. 40 descriptors need 96
        // bytes.
        output = new byte[16 + numOfDescriptor*2];


        for (int iLun= 0; iLun<numOfiLun; iLun++){
            hLunList[iLun] = new ArrayList<Integer>();
            if (isSupportLunMinorVersion2()){
                agent.ndPassThrough( cmd.getScsiLunDefMinor2(0xFF, 0, iLun , 0, numOfDescriptor, false), output, deviceID) ;
            }
            else{
                agent.ndPassThrough( cmd.getScsiLunDefNew(0xFF, 0, iLun , 0, numOfDescriptor), output, deviceID) ;
            }


            int pageCount = tool.Tool.getInt(output, 10, 2);

            int ActualLunValue = 0;
            for (int page=0; page<pageCount; page++){
                // Page values are 2 bytes each from offset 16, so page 3 is read at offset 22.
                ActualLunValue = tool.Tool.getInt(output, 16+page*2, 2);
                hLunList[iLun].add(ActualLunValue);

            }

        }

        this.chkStatus(output);
    }catch(Exception e){
        e.printStackTrace() ;
        return -2; //exception occured!!
    }



    return 0;

  }


  /**
   * Returns false if the LUN is simply mapped or has a wildcard filter. A specific host must keep
   * its existing page's host LUN, must not collide with a mapped host LUN, and must not take a
   * page owned by another host. A wildcard request needs no filter at all on the LUN.
   */
  public synchronized boolean isMapAvailable(int logicalChlNum, int scsiID, int iLun, int expectHLun, String hostID){

      String pageOwner;

      if (isSimpleMapped(logicalChlNum, scsiID, iLun) == 1)
        return false;

      if (isWildCardMapped(logicalChlNum, scsiID, iLun) == 1)
        return false;

      boolean isWildCard = false;

      if( (null == hostID) || hostID.equalsIgnoreCase("") ){
        isWildCard = true;
      }

      try {
        // A null or non-hex hostID throws here. The exception is printed and isWildCard keeps the
        // value set above, so "0000" counts as a wildcard.
        long x = Long.parseLong(hostID, 16);
        if(x==0){
            isWildCard = true;  // hostID is wild card
        }
      }catch(Exception e){
        e.printStackTrace();
      }


      if(!isWildCard){ // for specific host filter!!
          int pageNo = getHLunPageByHostID( logicalChlNum, scsiID, hostID);
          if(pageNo >= 0){
            int hLun = hLunList[iLun].get(pageNo);
            if( hLun != expectHLun){
              return false;
            }
          }


          if (isHLunMapped(logicalChlNum, scsiID, iLun, expectHLun) != 0) {
            return false;
          }

          for (int page=0;page<hLunList[iLun].size();page++) {
            int hLun = hLunList[iLun].get(page);
            if (hLun == expectHLun) {
              pageOwner = getHLunPageOwner(logicalChlNum, scsiID, page) ;
              if (!pageOwner.equals("") && !hostIDCompare(pageOwner,hostID)) {
                return false;
              }
            }
          }

      }
      else{
          //check if there is any Host filter in current channel
          if(isFilterMapped(logicalChlNum, scsiID, iLun) != 0){
            return false;
          }
      }



      return true;

  }



  public synchronized ArrayList<Integer> getAvailableHLunNumVecNew(int logicalChlNum,
                                                  int scsiID,
                                                  int iLun,
                                                  int isBootable,     //  0: false, 1: bootable Only
                                                  String hostID)
{

return getAvailableHLunNumsSortedArrayList(logicalChlNum, scsiID, iLun, isBootable, hostID);

}

    /**
     * Host LUNs below this value count as bootable in the availability checks.
     */
    public final int MAX_BOOTABLE_LUN = 32;


  /**
   * Returns a one-element list with a negative code on refusal: -3 simple or wildcard mapping, -5
   * the host's page LUN is already mapped, -6 bootable but LUN 32 or higher, -7 wildcard with an
   * existing filter. Otherwise it lists the free host LUNs, or for a wildcard just iLun. The list
   * is empty when no page fits.
   */
  public synchronized ArrayList<Integer> getAvailableHLunNumVec(int logicalChlNum,
                                                  int scsiID,
                                                  int iLun,
                                                  int isBootable,     //  0: false, 1: bootable Only
                                                  String hostID)
{
    // if logicalChlNum and scsi ID have simple LUN mapping then error code = -3
    // if LogicalChlNum and scsi ID have a  wild card filter then error code = -3

    String pageOwner;
    int hLun = -4;

    ArrayList<Integer> ret = new ArrayList<Integer>();


    if (isSimpleMapped(logicalChlNum, scsiID, iLun) == 1){
        ret.add(new Integer(-3));
        return ret;
    }
    if (isWildCardMapped(logicalChlNum, scsiID, iLun) == 1){
        ret.add(new Integer(-3));
        return  ret;
    }

      boolean isWildCard = false;

      if( (null == hostID) || hostID.equalsIgnoreCase("") ){
        isWildCard = true;
      }

      try {
        long x = Long.parseLong(hostID, 16);
        if(x==0){
            isWildCard = true;  // hostID is wild card
        }
      }catch(Exception e){
        e.printStackTrace();
      }



      if(!isWildCard){ // for specific host filter!!

          // First, Check if this iLun has a  specified LUN Filter
          int pageNo = getHLunPageByHostID( logicalChlNum, scsiID, hostID);

          if(pageNo >= 0){

            hLun = hLunList[iLun].get(pageNo);
            if( isHLunMapped(logicalChlNum, scsiID, iLun, hLun) != 0){
                ret.add(new Integer(-5));
                return ret;
            }
            if(isBootable == 1 ){
                if(hLun >= MAX_BOOTABLE_LUN){
                    ret.add(new Integer(-6));
                    return ret;
                }
            }
            ret.add(new Integer(hLun));
            return ret;
          }

          for (int page=0;page<hLunList[iLun].size();page++) {

            pageOwner = getHLunPageOwner(logicalChlNum, scsiID, page) ;
            hLun = hLunList[iLun].get(page);
            // Bootable requests keep only LUNs below 32, and non-bootable ones only LUNs of 32 and
            // above. Any other isBootable value filters nothing.
            if( ((isBootable == 1) && (hLun >=MAX_BOOTABLE_LUN) )  ||
                ( (isBootable == 0)  && (hLun <MAX_BOOTABLE_LUN) ) ){
                continue;
            }

            if (
              (pageOwner.equals("") || hostIDCompare(pageOwner,hostID))  ) {
              if (isHLunMapped(logicalChlNum, scsiID, iLun, hLun) == 0) {
                ret.add(new Integer(hLun));
              }
            }
          }
          return ret;
      }
      else{

          //check if there is any Host filter in current channel
          if( isFilterMapped( logicalChlNum, scsiID, iLun) == 1){
            ret.add(new Integer(-7));
            return  ret;
          }

          ret.add(new Integer(iLun));
          return ret;
      }

}

  /**
   * Same rules as getAvailableHLunNumVec but returns the first fitting LUN, or -4 when none fits.
   */
  public synchronized int getAvailableHLunNum(int logicalChlNum,
                                              int scsiID,
                                              int iLun,
                                              int isBootable,     //  0: false, 1: bootable Only
                                              String hostID)
{

// if logicalChlNum and scsi ID have simple LUN mapping then error code = -3
    // if LogicalChlNum and scsi ID have a  wild card filter then error code = -3
    // if A_Hlun Number is not available then error code = -4

    String pageOwner;
    int hLun = -4;


    if (isSimpleMapped(logicalChlNum, scsiID, iLun) == 1){
        return -3;
    }
    if (isWildCardMapped(logicalChlNum, scsiID, iLun) == 1){
        return  -3;
    }

      boolean isWildCard = false;

      if( (null == hostID) || hostID.equalsIgnoreCase("") ){
        isWildCard = true;
      }

      try {
        long x = Long.parseLong(hostID, 16);
        if(x==0){
            isWildCard = true;  // hostID is wild card
        }
      }catch(Exception e){
        e.printStackTrace();
      }



      if(!isWildCard){ // for specific host filter!!

          // First, Check if this iLun has a  specified LUN Filter
          int pageNo = getHLunPageByHostID( logicalChlNum, scsiID, hostID);

          if(pageNo >= 0){

            hLun = hLunList[iLun].get(pageNo);
            if( isHLunMapped(logicalChlNum, scsiID, iLun, hLun) != 0){
                return -5;
            }
            if(isBootable == 1 ){
                if(hLun >= MAX_BOOTABLE_LUN){
                    return -6;
                }
            }
            return hLun;
          }

          for (int page=0;page<hLunList[iLun].size();page++) {

            pageOwner = getHLunPageOwner(logicalChlNum, scsiID, page) ;
            hLun = hLunList[iLun].get(page);
            if( ((isBootable == 1) && (hLun >=MAX_BOOTABLE_LUN) )  ||
                ( (isBootable == 0)  && (hLun <MAX_BOOTABLE_LUN) ) ){
                continue;
            }

            if (
              (pageOwner.equals("") || hostIDCompare(pageOwner,hostID))  ) {
              if (isHLunMapped(logicalChlNum, scsiID, iLun, hLun) == 0) {
                return hLun;
              }
            }
          }
          return -4;
      }
      else{

          //check if there is any Host filter in current channel
          if( isFilterMapped( logicalChlNum, scsiID, iLun) == 1){
            return -7;
          }

          return iLun;
      }

}


  /**
   * Moves reserved LUNs 255 and 31 behind the others, e.g. [31, 5, 255, 2] becomes [2, 5, 255,
   * 31].
   */
  public synchronized ArrayList getAvailableHLunNumsSortedArrayList(
      int logicalChlNum,
      int scsiID,
      int iLun,
      int isBootable,     //  0: false, 1: bootable Only
      String hostID){

    int[] reservedHLuns = new int[] {255,31}; // moved to the end of the list, highest first
    ArrayList<Integer> availables;
    ArrayList<Integer> reserves = new ArrayList<Integer>();

    availables = this.getAvailableHLunNumVec(logicalChlNum, scsiID, iLun, isBootable, hostID);

    for( int r = 0; r < reservedHLuns.length; r++){
        if( availables.contains(new Integer(reservedHLuns[r]))){
            // An Integer argument selects remove(Object), so this removes by value, not by index.
            availables.remove(new Integer(reservedHLuns[r]));
            reserves.add(new Integer(reservedHLuns[r]));
        }
    }

    Collections.sort( availables );
    if( reserves.size() > 0){
        Collections.sort( reserves );
        // Walking the ascending list backwards appends the highest reserved LUN first.
        for( int r = reserves.size()-1; r>= 0; r--){
            availables.add(reserves.get(r));
        }
    }
    String strAvailables = " ";
    for(int idx=0;idx<availables.size();idx++){
        strAvailables = strAvailables + availables.get(idx) + ", ";
    }

    System.out.println("getAvailableHLunNumsSortedArrayList(" + logicalChlNum + ", " + scsiID + ", " + iLun
    + ", " + isBootable + ", " + hostID + ")=" + strAvailables);
    return availables;
  }


  /**
   * Returns the first entry after reordering, which may be a negative code. An empty list makes
   * get(0) throw IndexOutOfBoundsException.
   */
  public synchronized int getAvailableHLunMinNum(int logicalChlNum,
                                                  int scsiID,
                                                  int iLun,
                                                  int isBootable,     //  0: false, 1: bootable Only
                                                  String hostID){
    ArrayList availables = getAvailableHLunNumsSortedArrayList(logicalChlNum,scsiID,iLun, isBootable, hostID);
    System.out.println("getAvailableHLunMinNum(" + logicalChlNum + ", " + scsiID + ", " + iLun
    + ", " + isBootable + ", " + hostID + ")=" + String.valueOf(((Integer)availables.get(0)).intValue()) );

    return ((Integer)availables.get(0)).intValue();
  }


 /**
  *   Return  number of page meant 'hLunPage' .
  */
 public synchronized int getHLunPageByHostID( int logicalChlNum, int scsiID, String hostID ) {

    // Only the first filter for this channel, ID and host is used. The result is the page whose
    // value for that filter's iLun equals its actual LUN: -2 if no page matches, -1 if the host
    // has no filter.
    ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
    Iterator it = lunFilters.iterator();
    filterObject lunFilter;
    while (it.hasNext()) {
      lunFilter = (filterObject) it.next();
      if (lunFilter.getChannelNum() == logicalChlNum && lunFilter.getScsiID() == scsiID  &&  hostIDCompare(lunFilter.getHostId(),hostID)) {
        int iLun = lunFilter.getLunNum();
        int hLun = lunFilter.getActualLun();

        ArrayList<Integer> hlist =  hLunList[iLun];
        for(int page=0;page<hlist.size();page++){
          if(hlist.get(page).intValue()==hLun)
            return page;
        }

        return -2; // Invalid HLun is used!!
      }
    }
    return -1;

 }

 /**
  * IDs match if equal ignoring case, or if both parse as hex to the same int, so "00ab" matches
  * "AB". Hex values above 7fffffff fail Integer.parseInt and then match only by exact text.
  */
 public boolean hostIDCompare(String x, String y){
    if(x.equalsIgnoreCase(y)) return true;

    // ignore when one string has leading zeros!!
    try{
        int xval = Integer.parseInt(x,16);
        int yval = Integer.parseInt(y,16);
        if(xval != yval) return false;
    }catch(Exception e){
        return false;
    }

    return true;
 }

  /**
   * pageNo must be a valid index in every iLun's list, or get throws. Wildcard filters never own a
   * page, and "" means the page is unowned.
   */
  public synchronized String getHLunPageOwner(int logicalChlNum, int scsiID, int pageNo) {

    ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
    filterObject lunFilter;

    for(int iLun = 0; iLun<numOfiLun; iLun++){
        int hLun = hLunList[iLun].get(pageNo);
        Iterator it = lunFilters.iterator();

        while (it.hasNext()) {
          lunFilter = (filterObject) it.next();
          if (lunFilter.isWildCard()) continue;
          if(lunFilter.getChannelNum() == logicalChlNum &&
             lunFilter.getScsiID()     == scsiID &&
             lunFilter.getLunNum()     == iLun &&
             lunFilter.getActualLun()  == hLun) {
                return lunFilter.getHostId();
          }
        }
    }

    return "" ;
  }

  public synchronized int isHLunMapped(int logicalChlNum, int scsiID, int iLun, int hLun) {
    ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
    Iterator it = lunFilters.iterator();
    filterObject lunFilter;


    while (it.hasNext()) {
      lunFilter = (filterObject) it.next();
      if(lunFilter.getChannelNum() == logicalChlNum &&
         lunFilter.getScsiID()     == scsiID &&
         lunFilter.getLunNum()     == iLun &&
         lunFilter.getActualLun()  == hLun) {
            return 1;
      }
    }
    return 0;
  }

  public synchronized int isSimpleMapped(int logicalChlNum, int scsiID, int iLun) {
    ArrayList luns = dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
    Iterator it = luns.iterator();
    lunObject lun;


    while (it.hasNext()) {
        lun = (lunObject) it.next();
        if(lun.getChannelNum() == logicalChlNum &&
            lun.getScsiID()     == scsiID &&
            lun.getLunNum()     == iLun ) {
          return 1;
      }
    }
    return 0;
  }

  public synchronized int isWildCardMapped(int logicalChlNum, int scsiID, int iLun) {

    ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
    Iterator it = lunFilters.iterator();
    filterObject lunFilter;


    while (it.hasNext()) {
      lunFilter = (filterObject) it.next();
      if ( lunFilter.getChannelNum() == logicalChlNum &&
           lunFilter.getScsiID() == scsiID  &&
           lunFilter.getLunNum() == iLun &&
           lunFilter.isWildCard() ) {
        return 1;
      }
    }

    return 0;
   }

  /**
   * Counts any filter on this channel, ID and iLun, whatever its host or host LUN.
   */
  public synchronized int isFilterMapped(int logicalChlNum, int scsiID, int iLun) {

    ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
    Iterator it = lunFilters.iterator();
    filterObject lunFilter;


    while (it.hasNext()) {
      lunFilter = (filterObject) it.next();
      if ( lunFilter.getChannelNum() == logicalChlNum &&
           lunFilter.getScsiID() == scsiID  &&
           lunFilter.getLunNum() == iLun ) {
        return 1;
      }
    }

    return 0;
   }

  public synchronized Vector getHostLun_1(int logicalChlNum, int scsiID, int lun) throws AgentException, EIException {
    Vector rc = new Vector() ;
    byte[] output = new byte[24] ;

    // The firmware probe runs once before the first query, because the command variant below
    // depends on isSupportNewFilter.
    if(false == this.isTestSupportNewFilter){
      this.getHLunValueList();
    }

    if (isSupportLunMinorVersion2()){
        // The last argument is true only for the full query of channel 0xFF, ID 0, lun 0xFF.
        agent.ndPassThrough( cmd.getScsiLunDefMinor2(logicalChlNum,  scsiID, lun, 0, 0, (logicalChlNum == 0xFF && scsiID==0 && lun == 0xFF)) , output, deviceID) ;
    }
    else{
        if(isSupportNewFilter){
            agent.ndPassThrough( cmd.getScsiLunDefNew(logicalChlNum,  scsiID, lun, 0, 0) , output, deviceID) ;
        }
        else{
            agent.ndPassThrough( cmd.getScsiLunDef(logicalChlNum,  scsiID, lun, 0, 0)  , output, deviceID) ;
        }

    }

    chkStatus(output) ;
    // 0xFFFE in the status word at offset 6 is reported as EIException 89.
    if (tool.Tool.getInt(output, 6, 2) == 0xFFFE)
       throw new EIException(89) ;
    int liSz1 = tool.Tool.getInt(output, 8, 2) ;
    int liSz2 = tool.Tool.getInt(output, 10, 2) ;



    // With lun 0xFF the reply lists 12-byte WWN descriptors; otherwise it lists 20-byte LUN map
    // descriptors.
    int lunExtPoolSz = (( lun == 0xFF ) ? 12 : 20 ) ;
    // A zero extended count means no descriptor list. The 4-byte size at offset 12 then tells
    // whether a single plain LUN map exists; for lun 0xFF the result is empty.
    if (liSz2 == 0) {
      int lliSz = tool.Tool.getInt(output, 12, 4) ;
      if (lliSz == 0 || lun == 0xFF){
        return rc ;
      }
      else{
        rc.add(new lunObject(output,logicalChlNum,scsiID,lun, this));
      }
    }
    else {
      // Descriptors are fetched in batches of 90. The buffer is 12 header bytes plus 90
      // descriptors, e.g. 12 + 90*20 = 1812 bytes for LUN maps.
      int liSzRate = 90;
      int extHdrSize = 8 + 4;
      int total_descriptor_count = liSz2 ;
      int first_descriptor_index = 0 ;
      int read_descriptor_count = 0 ;
      while (read_descriptor_count < total_descriptor_count) {
        output = new byte[extHdrSize + liSzRate * lunExtPoolSz] ;
        if (isSupportLunMinorVersion2())
            agent.ndPassThrough(cmd.getScsiLunDefMinor2(logicalChlNum,  scsiID, lun, first_descriptor_index, liSzRate, (logicalChlNum == 0xFF && scsiID==0 && lun == 0xFF)) , output, deviceID) ;
        else
            if(isSupportNewFilter)
                agent.ndPassThrough(cmd.getScsiLunDefNew(logicalChlNum, scsiID, lun, first_descriptor_index, liSzRate) , output, deviceID) ;
            else
                agent.ndPassThrough(cmd.getScsiLunDef(logicalChlNum, scsiID, lun, first_descriptor_index, liSzRate) , output, deviceID) ;


        chkStatus(output) ;
        int cnt = 0 ;
        int entryIndex = 0 ;

        byte[] data = null ;
        int descriptorCount = 0 ;
        int tmpIndex = 0 ;

        if (lun == 0xFF) {
          descriptorCount = tool.Tool.getInt(output, 10, 2) ;
          // Drops the 12-byte header so descriptor n starts at n*12.
          output = tool.Tool.shiftByte(output, 12) ;
          first_descriptor_index+= descriptorCount ;
          for (int i = 0 ; i < descriptorCount ; i++) {
            WWNLabel wwn = null ;
            String hostId = null ;
            StringBuffer name = new StringBuffer() ;
            // One WWN entry spans several 12-byte descriptors, chained while bit 3 of byte 0 is
            // set. The first descriptor gives the 8-byte host ID and later ones add name bytes.
            do {
                data = tool.Tool.getByte(output, tmpIndex*12, 12) ;
                wwn = new WWNLabel(data, this) ;
                if (cnt == 0) {
                  hostId = Long.toHexString(tool.Tool.getLong(wwn.getHostIdBytes(), 0, 8)) ;
                }
                else {
                  name.append(new String(wwn.getNameBytes())) ;
                }

                cnt++ ;
                tmpIndex++  ;
                read_descriptor_count++ ;

            } while( ((tool.Tool.getInt(data,0 ,1) & 0x08)>>3) == 1);

            rc.add(new wwnObject(tool.Tool.getByte(output, entryIndex*12, 12), hostId, name, entryIndex++, this)) ;

            cnt = 0 ;

          }
        }
        else {
            descriptorCount = tool.Tool.getInt(output, 10, 2) ;
            first_descriptor_index+= descriptorCount ;
            output = tool.Tool.shiftByte(output, 12) ;
            for (int i = 0 ; i < descriptorCount ; i++) {
                LunMap lunmap = null ;
                int lvId = -1 ;
                long snapshotLVolId = -1 ;
                int  partNo = -1 ;
                String hostId = null ;
                String mask = null ;
                StringBuffer name = new StringBuffer() ;
                int modeVal = 0 ;
                int actual_lun = -1;
                int priority = -1; // Lun mapping priority value

                // A filter entry is a chain of descriptors that continues while mode bit 3 is set.
                // The first descriptor carries volume, actual LUN, mode, priority and host ID
                // template. Later ones carry the mask when mode bit 0 is clear, or name text when
                // it is set.
                do {
                    try{
                        data = tool.Tool.getByte(output, tmpIndex*lunExtPoolSz, lunExtPoolSz) ;
                    }catch(Exception e){
                        // Reading past the end of the buffer ends this chain instead of failing
                        // the call.
                        break;
                    }

                    lunmap = new LunMap(data, this) ;

                    if (cnt == 0) {
                      // If the upper 24 bits of the 4-byte word at offset 4 are nonzero and the
                      // map is data-service allocated, the entry names a snapshot volume.
                      // Otherwise it names a logical volume and partition.
                      if (( tool.Tool.getInt(data,4,4) & 0xFFFFFF00) != 0  && lunmap.isDataServiceAlloc() )
                          snapshotLVolId = lunmap.getSnapShotLogicalVolID();
                      else{
                        lvId = lunmap.getLogicalVolumeID() ;
                        partNo = lunmap.getPartitionIndex() ;
                      }
                      // The actual host LUN is the low byte of the flag field.
                      actual_lun =  lunmap.getFlag()& 0xFF ;
                      if ((liSz2 == 1) && lunmap.hasMoreDescriptor()) {
                          mask = "0000000000000000";
                      }
                      modeVal = lunmap.getMode();
                      // Priority is read only when the firmware supports the 3.7.1 tags. Otherwise
                      // it stays -1, which selects the constructors without priority below.
                      if(this.support371FW())
                      {
                        priority = lunmap.getPriority();
                      }
                      // Long.toHexString drops leading zeros and gives lower case, so 0x00AB
                      // becomes "ab"; hostIDCompare therefore compares host IDs numerically as
                      // well as textually.
                      hostId = Long.toHexString(tool.Tool.getLong(lunmap.getIdTemplateBytes(), 0, 8));
                    }
                    else { // cnt != 0
                      if ((lunmap.getMode() & 0x01) == 0) {
                        mask = Long.toHexString(tool.Tool.getLong(lunmap.getIDMaskBytes(), 0, 8)) ;
                      }
                      else {
                        name.append(new String(lunmap.getNameBytes()).trim()) ;
                      }
                    }

                    cnt++ ;
                    tmpIndex++  ;
                    read_descriptor_count++ ;
                } while( (lunmap.getMode() & 0x08) > 0);


                // With the new filter type the actual LUN is passed as well; the older
                // constructors do not take it.
                if(isSupportNewFilter){ // new filter type
                    if(priority != -1)// If Lun mapping priority used, send mapping priority, too.
                    {
                      rc.add(new filterObject(tool.Tool.getByte(output, entryIndex*lunExtPoolSz, lunExtPoolSz), lvId, partNo, snapshotLVolId,
                          logicalChlNum, scsiID, lun, modeVal, hostId, mask, name, entryIndex++, actual_lun, this, priority)) ;
                    }
                    else
                    {
                      rc.add(new filterObject(tool.Tool.getByte(output, entryIndex*lunExtPoolSz, lunExtPoolSz), lvId, partNo, snapshotLVolId,
                          logicalChlNum, scsiID, lun, modeVal, hostId, mask, name, entryIndex++, actual_lun, this)) ;
                    }
                }else{ // not support new filter
                    if(priority != -1)// If Lun mapping priority used, send mapping priority, too.
                    {
                      rc.add(new filterObject(tool.Tool.getByte(output, entryIndex*lunExtPoolSz, lunExtPoolSz), lvId, partNo, snapshotLVolId,
                      logicalChlNum, scsiID, lun, modeVal, hostId, mask, name, entryIndex++, this, priority)) ;
                    }
                    else
                    {
                      rc.add(new filterObject(tool.Tool.getByte(output, entryIndex*lunExtPoolSz, lunExtPoolSz), lvId, partNo, snapshotLVolId,
                          logicalChlNum, scsiID, lun, modeVal, hostId, mask, name, entryIndex++, this)) ;
                    }
                }

                cnt = 0 ;
            }
        }
      }
    }
    return rc ;

  }

  /**
  clearScheduledTask CDB
 */
  public synchronized void clearScheduledTask(int identifier) throws AgentException, EIException {
    byte[] output = new byte[16] ;
    byte[] dataBlock = new byte[12] ;
    tool.Tool.setValue(dataBlock, 0, 0, 4) ;
    tool.Tool.setValue(dataBlock, 0, 4, 4) ;
    tool.Tool.setValue(dataBlock, 0, 8, 4) ;
    agent.ndPassThrough(cmd.getScheduledTask(0, dataBlock), output, deviceID) ;
    chkStatus(output) ;
    int seqNum = tool.Tool.getInt(output, 8, 4) ;

    dataBlock = new byte[8] ;
    output = new byte[8] ;
    tool.Tool.setValue(dataBlock, seqNum, 0, 4) ;
    tool.Tool.setValue(dataBlock, identifier, 4, 4) ;
    agent.ndPassThrough(cmd.getScheduledTask(3, dataBlock), output, deviceID) ;
    chkStatus(output) ;
  }

}
