package jalterix;
import jalterix.data.DataManager;
import jalterix.data.EIObject;
import jalterix.data.PAGE21;
import jalterix.data.PAGE24;
import jalterix.event.Event;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import jalterix.message.CreateGeneralTargetCmd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Properties;
import tool.Tool;

/**
 * Each Device pairs an Agent with a deviceID. Most methods forward to the agent with that ID, and
 * the synchronized methods let only one request from this Device run at a time.
 */
public class Device implements Cloneable
{
    Agent agent;
    CreateEICmd cmd;
    CreateGeneralTargetCmd tcmd;
    CreateDataServiceCmd dcmd;
    
    // define the page numbers: {page, subpage, page size}
    public static final int CFG_PAGES[][] = {
	     {0,0,96}
	    ,{1,8,256}
	    ,{1,9,16}
	    ,{1,10,24}
	    ,{2,1,24}
	    ,{2,4,450}
	    ,{3,1,24}
	    ,{4,1,20}
	    ,{5,1,24}
	    ,{5,2,64}
	    ,{6,1,24}
	    ,{6,2,56}
	    ,{6,9,256}
	};        
    
    public int uid;
    public int deviceID;
    public DataManager dataManager=new DataManager();
    String eiSpecVer = "";  // EI Spec Version    
    public boolean support361FW = false;
    Properties sntpCfg=new Properties();
    
    /**
     * -1 means no redundant controller serial number has been read.
     */
    public int redundantSerialNumber = -1;

    public boolean isSupportSMARTSafeFail()
    {
    	// eiSpecVer must hold a decimal number, or Double.valueOf throws NumberFormatException.
    	// The check is numeric, so "3.2" counts as at least 3.14.
    	double EISpecVer = Double.valueOf(eiSpecVer).doubleValue();

    	if (EISpecVer >= 3.14) 
            return true;
    	else
            return false;
    }    
    
    //-------------------------------------------------------------------------
    boolean isSupportNewDrvStructure(String curFw) 
    {
    	// Versions are compared as strings, character by character. "02.40" passes, and "2.30"
    	// also passes because '2' sorts after '0'.
    	String fwSupportNewDrvStr = "02.31"; // 新版驅動器的韌體版本 
        boolean rc = false;
        if( curFw.compareToIgnoreCase(fwSupportNewDrvStr) >= 0 )
            rc = true;
        return rc;
    }

    /**
     * setAgent must run before any method that uses agent or the command builders, since they
     * start out null.
     */
    public void setAgent(Agent agent)
    {
        this.agent = agent;
        this.cmd = new CreateEICmd();
        this.tcmd = new CreateGeneralTargetCmd();
        this.dcmd = new CreateDataServiceCmd();
    }

    public Agent getAgent()
    {
        return agent;
    }

    public void setNotifyHandler(NotifyHandler handler)
    {
        agent.handler = handler;
    }

    /**
    * get page size from CFG_PAGES
    * @param Page number,SubPage number
    * @returns Page Size
    */
    public int getPageSize(int page,int subpage)
    {
        // A page/subpage pair not in CFG_PAGES yields 0x78 (120). For example, (2,4) returns 450
        // and (7,1) returns 120.
        int rc = 0x78;   // start value with 0x78
        for(int i = 0 ;i < CFG_PAGES.length; i++)
        {
            if( ( CFG_PAGES[i][0] == page) && ( CFG_PAGES[i][1] == subpage) )
            {
                rc = CFG_PAGES[i][2];
                break;
            }
        }
        return rc;
    }
  
    /**
    * @get Agent Configure Properties Type_cfg
    * @return String
    * */
    public String getAgentCfgProperties(int Type_cfg,String prop)
    {
        // Only type 3 is served, from sntpCfg. Other types return "not-defined", and a key missing
        // from sntpCfg returns null.
        String rc = "not-defined";
        switch(Type_cfg)
        {
            case 0:
                break;

            case 1:
                break;

            case 2:
                break;
            case 3:
                rc = sntpCfg.getProperty(prop);
                break;
        }
        return rc;
    }

    /**
    * set Agent Cfg Properties Type_cfg
    */
    public void setAgentCfgProperties(int Type_cfg,String key,String value) throws AgentException
    {
        Properties p;
        switch(Type_cfg)
        {
            case 0:
                break;

            case 1:
                break;

            case 2:
                break;
            case 3:
                p = sntpCfg;
                // Only a key already present, with a value other than "not-defined", is updated.
                // The whole sntpCfg is then written back as key=value lines in Properties
                // iteration order, which is not insertion order.
                if((p.getProperty(key)).equalsIgnoreCase("not-defined") == false)
                {
                    p.setProperty(key,value);
                    String tmp="";
                    Iterator sntpKey=p.keySet().iterator();
                    while(sntpKey.hasNext())
                    {
                        String K = (String)sntpKey.next();
                        tmp+= K;
                        tmp+="=";
                        tmp+= p.getProperty(K);
                        tmp+="\n";
                    }
                    this.agent.writeFileExt("/cfg/sntp.cfg",tmp,0,1);
                }
                break;
        }
    }

    /**
    *
    * @throws AgentException
    * */
    public synchronized void lock(String pw,int pwIndex) throws AgentException
    {
        this.agent.lock(pw,pwIndex,this.deviceID);
    }

    public synchronized void forceLock(String pw,int pwIndex) throws AgentException
    {
        this.agent.forceLock(pw,pwIndex,this.deviceID);
    }

    public synchronized void forceLockOnPrimaryAgent(String pw,int pwIndex) throws AgentException
    {
        this.agent.forceLockOnPrimaryAgent(pw,pwIndex,this.deviceID);
    }


    /**
    * unLock() the Voyager Controller.
    *
    * @param  none.
    * @return none
    * @exception throw a AgentException when occurs error.
    */
    public synchronized void unLock()
        throws AgentException
    {
        this.agent.unLock(this.deviceID);
    }

    /**
    * register() to voyager controller for listing notify
    *
    */
    public synchronized void register() throws AgentException
    {
        try
        {
            // A failed registration on the primary is ignored, so registration through this agent
            // still takes place.
            registerOnPrimary();
        }
        catch (Exception e)
        {
            // ignored; registration on the agent follows
        }
        
        this.agent.register(this.deviceID);
    }

    /**
    * registerOnPrimary() to voyager controller for listing notify
    *
    */
    public synchronized void registerOnPrimary() throws AgentException
    {
        this.agent.registerOnPrimary(this.deviceID);
    }
  
    /**
    * unRegister() to voyager controller for listing notify
    *
    */
    public synchronized void unRegister()
        throws AgentException
    {
        this.agent.unRegister(this.deviceID);
    }

    /**
    * addEvtListener
    *
    */
    public synchronized void addEvtListener(Observer observer)
    {
        this.agent.addEvtListener(observer);
    }

    /**
    * removeEvtListener
    *
    */
    public synchronized void removeEvtListener(Observer observer)
    {
        this.agent.removeEvtListener(observer);
    }


    /**
    * removeAllEvtListener
    *
    */
    public synchronized void removeAllEvtListener()
    {
        this.agent.removeAllEvtListener();
    }


    /**
    * getting all event message from Agent class EventList
    *
    * @param  none
    * @return LinkedList object that contains all event message.
    * @exception throw a AgentException when occurs error.
    */
    public synchronized List getAllEvents()
        throws AgentException
    {
        LinkedList evtList=new LinkedList();
	long getIndex=this.agent.earliestEvtIndex;
	int addSize=0;
	// When the earliest and current indices are equal, no request is sent and an empty list is
	// returned.
	if( getIndex == this.agent.curEvtIndex ) {
    	    // no events
	    return evtList;
	}
	try {
	    while( getIndex < this.agent.curEvtIndex ) {
		while( true ) {
		    try {
			// getEvent returns the next index to read. That index is then moved on by the number
			// of events this pass added, counted against the list size after the previous pass.
			getIndex = this.agent.getEvent(getIndex,920,evtList,this.deviceID);
		    } catch (AgentException aEx) {
			// Status 0x163 is retried every 5 seconds with no limit, and this Device's monitor
			// stays held the whole time.
			if( aEx.status == 0x163 ) {
			    // retry
			    try {
				Thread.sleep(5000);
			    } catch (Exception Ex) {
			    }
			    continue;
			}
			throw aEx;
		    }
		    break;
		}
		getIndex += evtList.size() - addSize;
		addSize = evtList.size();
	    }
	} catch ( AgentException agE ) {
	    // Status 0x166 ends the read and returns the events collected so far; any other failure
	    // discards them.
	    if ( agE.status != 0x166 )
	    {
	        throw agE;
            }
	}
        return evtList;
    }


    /**
    * polling all event message from Agent class EventList
    *
    * @param  none
    * @return LinkedList object that contains all event message.
    * @exception throw a AgentException when occurs error.
    */
    public synchronized Event getAnEvent(long index)
        throws AgentException
    {
        // Returns the first event read at index, or null when none came back. Any further events
        // read by the call are dropped.
        ArrayList evtList=new ArrayList();
        this.agent.getEvent(index,200,evtList,this.deviceID);
        if(evtList.size()>0)
           return(Event)evtList.get(0);
        else
           return null;
    }

    /**
    * clearAgentEventLog() clear the agent event log from sIndex.
    *
    * @exception throw a AgentException when occurs error.
    */
    public synchronized long clearAgentEventLog(long sIndex) throws AgentException
    {
        return this.agent.clearLog(sIndex,this.deviceID);
    }

    public synchronized void authenticateAgentByControllerPwd(String pwd) throws AgentException
    {
        this.agent.authenticate(pwd,this.deviceID);
    }

    public synchronized void authenticatePrimaryControllerByPwd(String pwd) throws AgentException
    {
        this.agent.authenticateOnPrimaryAgent(pwd,this.deviceID);
    }

    /**
    * alive() check what Voyager Controller if alive.
    *
    * @param  none.
    * @return none
    * @exception throw a AgentException when occurs error.
    */
    public synchronized void isAlive()
        throws AgentException
    {
        this.agent.alive();
    }

    /**
    * miscRequest() send a misc request with opCode to the agent.
    *
    * @return none
    * @exception throw a AgentException when occurs error.
    */
    public synchronized void miscRequest(int opCode)
        throws AgentException
    {
        this.agent.miscRequest(opCode);
    }



    /**
    * initPage00() get system information
    *               
    * @param  none
    * @return none  
    * @exception throw a EIException when failed. Reference EI Spec.
    */
    public synchronized void initPage00()  throws AgentException,EIException
    {
        int i,size;
        String page,pageclass;
        EIObject o=null;
        // get every page data ptr
        for(i = 0;i < CFG_PAGES.length;i++)
        {
            // put page data to list
            page="PAGE"+CFG_PAGES[i][0]+CFG_PAGES[i][1];
            // Class and field names join the page and subpage digits, e.g. {2,4} gives PAGE24. The
            // EIObject field of that name supplies the dataManager key.
            pageclass ="jalterix.data.PAGE"+CFG_PAGES[i][0]+CFG_PAGES[i][1];
            size=CFG_PAGES[i][2];
            // Every read buffer is the page size plus a 12-byte header, which
            // Tool.shiftByte(data,12) removes before the page object gets it.
            byte data[] = new byte[size + 12];
            // Only page 0/0 is loaded. The return inside the retry loop ends the method after the
            // first successful read.
            if((CFG_PAGES[i][0]==0)&&(CFG_PAGES[i][1]==0))
            {
	         // retry is tested before it is decremented, so five failures are retried and the
	         // sixth AgentException or EIException is thrown.
	         int retry=5;
                 while (true) {
	             try {
	                 getControllerConfiguration(CFG_PAGES[i][0],CFG_PAGES[i][1],data);
	                 // get class _data
	                 Class cl=this.getClass().getClassLoader().loadClass(pageclass);
	                 o=( EIObject )cl.newInstance();
	                 // remove header
	                 o.source=Tool.shiftByte(data,12);
	                 o.setDevice(this);
	                 dataManager.addData(EIObject.class.getField(page).getInt(null),o);
	                 return;
	             } catch(Exception ex) {
			 if (ex instanceof AgentException) {
	                     if( retry-- <= 0 ) {
				throw (AgentException)ex;
			     }
			 }	
			 if (ex instanceof EIException) {
	                     if( retry-- <= 0 ) {
				throw (EIException)ex;
			     }
			 }	
	             }	
                 }
            }
        }
    }

    /**
    * initRedundantContrllerSerialNumber() get redundant controller serialnumber
    *               
    * @param  none
    * @return none  
    * @exception throw a EIException when failed. Reference EI Spec.
    */
    public synchronized void initRedundantContrllerSerialNumber()  throws AgentException,EIException
    {
        int i,size;
        String page,pageclass;
        EIObject o=null;
    	if( this.isRedundantEnabled() ) {
    	    int rStatus = this.getPeripheralDeviceStatus().getRedundantStatus();
    	    // Only redundant status 0x11 or 0x12 leads to a read. Any other status resets the
    	    // serial number to -1; with redundancy disabled the field is left untouched.
    	    if( rStatus == 0x11 || rStatus == 0x12 ) {
    	        // Redundant On
                // get every page data ptr
                for(i = 0;i < CFG_PAGES.length;i++)
                {
                    // put page data to list
                    page="PAGE"+CFG_PAGES[i][0]+CFG_PAGES[i][1];
                    pageclass ="jalterix.data.PAGE"+CFG_PAGES[i][0]+CFG_PAGES[i][1];
                    size=CFG_PAGES[i][2];
                    byte data[] = new byte[size + 12];
                    if((CFG_PAGES[i][0]==0)&&(CFG_PAGES[i][1]==0))
                    {
	                 // Four attempts in all. After the last failure the method returns, and
	                 // redundantSerialNumber keeps its previous value.
	                 int retry=3;
                         while (true) {
	                     try {
	                         getRedundantControllerConfiguration(CFG_PAGES[i][0],CFG_PAGES[i][1],data);
	                         // Offset 28 counts from the start of the raw buffer, which still
	                         // begins with the 12-byte header.
	                         redundantSerialNumber = Tool.getInt(data,28,4);
	                         return;
	                     } catch(Exception ex) {
	                         if( retry-- <= 0 ) {
					// don't get the serialnumber
					return;
				 }
	                     }
                         }
                    }
                }
    	    } else {
    	        // don't get the serialnumber
    	        redundantSerialNumber = -1;
    	    }
    	}
    }
    
    /**   
    * get all controller configuration pages data
    * @param none
    * @return none
    */
    public synchronized void initControllerPagesData()
        throws AgentException,EIException
    {
        int i,size;
        String page,pageclass;
        EIObject o=null;
        // get every page data ptr
        if(this.isSupportBatchEICmd()){
            // Page 2/1 is fetched twice, with inBlock[0] set to 0 and then 1, so it takes two
            // commands; every other page takes one. The thirteen CFG_PAGES entries therefore need
            // 14 commands.
            int RequireCmdCount = 0;
            for(i = 0;i < CFG_PAGES.length;i++)
            {
                // check if enable multi_pages_cfg_info
                if ((support361FW)&&(CFG_PAGES[i][0] == 2)&&(CFG_PAGES[i][1] == 4)){
                    RequireCmdCount += 1;
                }else if((CFG_PAGES[i][0] == 2)&&(CFG_PAGES[i][1] == 1))
                    RequireCmdCount += 2;
                else
                    RequireCmdCount += 1;
            }
            byte[][] EICmds = new byte[RequireCmdCount][];
            int RequireCmdIndex = 0;
            for(i = 0;i < CFG_PAGES.length;i++)
            {
                // check if enable multi_pages_cfg_info
                if ((support361FW)&&(CFG_PAGES[i][0] == 2)&&(CFG_PAGES[i][1] == 4)){
                    byte inBlock[] = new byte[4];
                    inBlock[0] = 0;
                    EICmds[RequireCmdIndex] = cmd.getControllerConfig(CFG_PAGES[i][0],CFG_PAGES[i][1],inBlock);
                    RequireCmdIndex++;
                }else if((CFG_PAGES[i][0] == 2)&&(CFG_PAGES[i][1] == 1))
                    for(int c = 0;c < 2;c++){
                        byte inBlock[] = new byte[4];
                        inBlock[0] = (byte)c;
                        EICmds[RequireCmdIndex] = cmd.getControllerConfig(CFG_PAGES[i][0],CFG_PAGES[i][1],inBlock);
                        RequireCmdIndex++;
                    }
                else{
                    EICmds[RequireCmdIndex] = cmd.getControllerConfig(CFG_PAGES[i][0],CFG_PAGES[i][1]);
                    RequireCmdIndex++;
                }
            }
            byte[][] ResultEICmds = executeBatchEICmd(EICmds);
            RequireCmdIndex = 0;
            // This loop must visit CFG_PAGES in the same order, with the same number of commands
            // per page, as the loops that built EICmds. Results are matched to pages by position
            // only.
            for(i = 0;i < CFG_PAGES.length;i++)
            {
                // put page data to list
                page="PAGE"+CFG_PAGES[i][0]+CFG_PAGES[i][1];
                pageclass ="jalterix.data.PAGE"+CFG_PAGES[i][0]+CFG_PAGES[i][1];
                // check if enable multi_pages_cfg_info
                if ((support361FW)&&(CFG_PAGES[i][0] == 2)&&(CFG_PAGES[i][1] == 4)){
                    try {
                        PAGE24 p24=new PAGE24(Tool.shiftByte(ResultEICmds[RequireCmdIndex],12),this) ;
                        dataManager.addData(EIObject.class.getField(page).getInt(null),p24);
                        
                    }catch(Exception ee){
                    }
                    RequireCmdIndex++;
                }else if((CFG_PAGES[i][0] == 2)&&(CFG_PAGES[i][1] == 1)){
                    int c = 0;
                    int oldRequireCmdIndex = RequireCmdIndex;
                    try{
                        for(c = 0;c < 2;c++){
                            if(c == 0){
                                PAGE21 p21=new PAGE21(Tool.shiftByte(ResultEICmds[RequireCmdIndex],12),this) ;
                                dataManager.addData(3,p21);
                            }else{
                                // Only a failure on the first half is logged; a failure on the
                                // second half is ignored.
                                PAGE21 p21=(PAGE21)dataManager.getEIObject(3);
                                p21.setSource2(Tool.shiftByte(ResultEICmds[RequireCmdIndex],12));
                            }
                            RequireCmdIndex++;
                        }
                    }catch(Exception ex){
                        if(c == 0){
                            System.err.println("cannot get page21:"+c);
                            ex.printStackTrace();
                        }
                    }
                    // If a PAGE21 step throws, fewer than two results were used. Forcing the index
                    // to the pair's start plus two keeps every later page reading its own entry in
                    // ResultEICmds.
                    if(oldRequireCmdIndex != RequireCmdIndex-2){
                        RequireCmdIndex = oldRequireCmdIndex + 2;
                    }
                }else{
                    try {
                        Class cl=this.getClass().getClassLoader().loadClass(pageclass);
                        o=( EIObject )cl.newInstance();
                        o.source = Tool.shiftByte(ResultEICmds[RequireCmdIndex],12);
                        o.setDevice(this);
                        dataManager.addData(EIObject.class.getField(page).getInt(null),o);
                    }catch(Exception ee){
                        System.err.println("error page no("+Integer.toHexString(this.uid).toUpperCase()+"): "+CFG_PAGES[i][0]+CFG_PAGES[i][1]);
                    }
                    // The index advances even when the page fails to build, so one bad page does
                    // not shift the results of the pages after it.
                    RequireCmdIndex++;
                }
                    
            }
        }else
            for(i = 0;i < CFG_PAGES.length;i++)
            {
                // put page data to list
                page="PAGE"+CFG_PAGES[i][0]+CFG_PAGES[i][1];
                pageclass ="jalterix.data.PAGE"+CFG_PAGES[i][0]+CFG_PAGES[i][1];
                size=CFG_PAGES[i][2];
                byte data[] = new byte[size + 12];
                if ((support361FW)&&(CFG_PAGES[i][0] == 2)&&(CFG_PAGES[i][1] == 4)){
                    try{
                        // With support361FW, page 2/4 gets a buffer 8 bytes larger than its listed
                        // size plus header.
                        data=new byte[20+CFG_PAGES[i][2]];
                        byte inBlock[] = new byte[4];
                        inBlock[0] = 0;
                        getControllerConfiguration(CFG_PAGES[i][0],CFG_PAGES[i][1],inBlock,data);
                        PAGE24 p24=new PAGE24(Tool.shiftByte(data,12),this) ;
                        dataManager.addData(EIObject.class.getField(page).getInt(null),p24);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }else if((CFG_PAGES[i][0] == 2)&&(CFG_PAGES[i][1] == 1)){
                    int c = 0;
                    try{
                        for(c = 0;c < 2;c++){
                            byte inBlock[] = new byte[4];
                            inBlock[0] = (byte)c;
                            // Page 2/1 is read twice into the same buffer, with inBlock[0]
                            // choosing the half. The first read creates the PAGE21 under key 3,
                            // and the second is attached to it with setSource2.
                            getControllerConfiguration(CFG_PAGES[i][0],CFG_PAGES[i][1],inBlock,data);
                            if(c == 0){
                                PAGE21 p21=new PAGE21(Tool.shiftByte(data,12),this) ;
                                dataManager.addData(3,p21);
                            }else{
                                PAGE21 p21=(PAGE21)dataManager.getEIObject(3);
                                p21.setSource2(Tool.shiftByte(data,12));
                            }
    			}
                    }catch(Exception ex){
                        if(c == 0){
    		            System.err.println("cannot get page21:"+c);
                            ex.printStackTrace();
                        }
                    }
                }else{
                    try {
                        getControllerConfiguration(CFG_PAGES[i][0],CFG_PAGES[i][1],data);
                        Class cl=this.getClass().getClassLoader().loadClass(pageclass);
                        o=( EIObject )cl.newInstance();
                        o.source = Tool.shiftByte(data,12);
                        o.setDevice(this);
                        dataManager.addData(EIObject.class.getField(page).getInt(null),o);
                    }catch(Exception ee){
                        System.err.println("error page no(" + Integer.toHexString(this.uid).toUpperCase() + "): "+CFG_PAGES[i][0]+CFG_PAGES[i][1]);
                    }
                }
                    
            }
    }
    
    /***
    * Get the given configuration pages data
    */
    public synchronized void initControllerPagesData(int cfgPages[][])
        throws AgentException,EIException
    {
        String page,pageclass;
        EIObject o;
        for(int i = 0;i < cfgPages.length;i++)
        {
            // put page data to list
            page="PAGE"+cfgPages[i][0]+cfgPages[i][1];
            pageclass ="jalterix.data.PAGE"+cfgPages[i][0]+cfgPages[i][1];
            int size=cfgPages[i][2];
            byte data[] = new byte[size + 12];
            if ((support361FW)&&(cfgPages[i][0] == 2)&&(cfgPages[i][1] == 4)){
                try{
                    byte inBlock[] = new byte[4];
                    inBlock[0] = 0;  // default status
                    Tool.setValue(inBlock,0,1,3);  // multi pages
                    getControllerConfiguration(cfgPages[i][0],cfgPages[i][1],inBlock,data);
                    PAGE24 p24=new PAGE24(Tool.shiftByte(data,12),this) ;
                    dataManager.addData(EIObject.class.getField(page).getInt(null),p24);
                }catch(Exception ex){
                    System.err.println("error page no(" + Integer.toHexString(this.uid).toUpperCase() + "): "+cfgPages[i][0]+cfgPages[i][1]);
                }
            }else if((cfgPages[i][0] == 2)&&(cfgPages[i][1] == 1)){
                int c = 0;
                try{
                    for(c = 0;c < 2;c++){
                        byte inBlock[] = new byte[4];
                        inBlock[0] = (byte)c;
                        getControllerConfiguration(cfgPages[i][0],cfgPages[i][1],inBlock,data);
                        if(c == 0){
                            PAGE21 p21=new PAGE21(Tool.shiftByte(data,12),this) ;
                            dataManager.addData(3,p21);
                        }else{
                            PAGE21 p21=(PAGE21)dataManager.getEIObject(3);
                            p21.setSource2(Tool.shiftByte(data,12));
			}
                    }
                }catch(Exception ex){
                    System.err.println("cannot get page21:"+c);
                }
            }else{
                try {
                    getControllerConfiguration(cfgPages[i][0],cfgPages[i][1],data);
                    Class cl=this.getClass().getClassLoader().loadClass(pageclass);
                    o=( EIObject )cl.newInstance();
                    o.source = Tool.shiftByte(data,12);
                    o.setDevice(this);
                    dataManager.addData(EIObject.class.getField(page).getInt(null),o);
                }catch(Exception ex){
                    System.err.println("error page no(" + Integer.toHexString(this.uid).toUpperCase() + "): "+cfgPages[i][0]+cfgPages[i][1]);
                }
            }
                    
        }    
    
    }

    /***
    * Get the given configuration pages data, keyed by page*10+subpage
    */
    public synchronized HashMap getControllerPagesData(int cfgPages[][])
        throws AgentException,EIException
    {
    	// An AgentException or EIException from any page other than 2/4 propagates and discards
    	// the pages gathered so far. Reflection failures only skip that page.
    	HashMap pages = new HashMap();
        for(int i = 0;i < cfgPages.length;i++)
        {
            // put page data to list
            String page="PAGE"+cfgPages[i][0]+cfgPages[i][1];
            String pageclass ="jalterix.data.PAGE"+cfgPages[i][0]+cfgPages[i][1];
            int size=cfgPages[i][2];
            byte data[] = new byte[size + 12];
            // The key is page*10+subpage, e.g. {2,4} gives 24 and {6,9} gives 69. A two-digit
            // subpage breaks the scheme: {1,10} gives 20, the same key as page 2 subpage 0.
            Integer key = new Integer(cfgPages[i][0]*10+cfgPages[i][1]) ;
            try{ 
            // Here page 2/4 always takes the multi-page request, whether or not support361FW is
            // set, and its errors are printed and skipped.
            if((cfgPages[i][0] == 2)&&(cfgPages[i][1] == 4)){
                try{
                    byte inBlock[] = new byte[4];
                    inBlock[0] = 0;  // default status
                    Tool.setValue(inBlock,0,1,3);  // multi pages
                    getControllerConfiguration(cfgPages[i][0],cfgPages[i][1],inBlock,data);
                    PAGE24 p24=new PAGE24(Tool.shiftByte(data,12),this) ;
                    pages.put(key,p24);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }else{
                    
         	getControllerConfiguration(cfgPages[i][0],cfgPages[i][1],data);
                Class cl=this.getClass().getClassLoader().loadClass(pageclass);
                EIObject o=( EIObject )cl.newInstance();
                o.source = Tool.shiftByte(data,12);
                o.setDevice(this);
                pages.put(key,o);
                // For page 2/1 the returned map holds the object built from the first read. Both
                // halves from the two extra reads go into dataManager under key 3, not into the
                // map.
                if((cfgPages[i][0] == 2)&&(cfgPages[i][1] == 1)){
                    int c = 0;
                    try{
                        for(c = 0;c < 2;c++){
                            byte inBlock[] = new byte[4];
                            inBlock[0] = (byte)c;
                            getControllerConfiguration(cfgPages[i][0],cfgPages[i][1],inBlock,data);
                            if(c == 0){
                                PAGE21 p21=new PAGE21(Tool.shiftByte(data,12),this) ;
                                dataManager.addData(3,p21);
                            }else{
                                PAGE21 p21=(PAGE21)dataManager.getEIObject(3);
                                p21.setSource2(Tool.shiftByte(data,12));
                                dataManager.addData(3,p21);
			    }
                        }
                    }catch(Exception ex){
                        if(c == 0){
                            ex.printStackTrace();
                        }
                    }
                }
            }
            }catch(ClassNotFoundException e){
                e.printStackTrace();
            }catch(InstantiationException eEI){
                eEI.printStackTrace();
            }catch(IllegalAccessException eI){
                eI.printStackTrace();
            }
                    
        }    
        return pages;
    }
    
}
