package jalterix;

import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.SAFTE.Slot;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.AgentConfig;
import jalterix.data.AvOptimizationDescriptor;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.HostDriveStatisticsPage_RWCount;
import jalterix.data.HostSideValidValueList;
import jalterix.data.IscsiIQN;
import jalterix.data.LdOpSetting;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalDrive342;
import jalterix.data.LogicalDrive347;
import jalterix.data.LogicalVolume;
import jalterix.data.LogicalVolume347;
import jalterix.data.LogicalVolume349;
import jalterix.data.LunMap;
import jalterix.data.LunPackage;
import jalterix.data.PAGE00;
import jalterix.data.PAGE110;
import jalterix.data.PAGE18;
import jalterix.data.PAGE19;
import jalterix.data.PAGE21;
import jalterix.data.PAGE24;
import jalterix.data.PAGE31;
import jalterix.data.PAGE41;
import jalterix.data.PAGE51;
import jalterix.data.PAGE52;
import jalterix.data.PAGE61;
import jalterix.data.PAGE62;
import jalterix.data.PAGE69;
import jalterix.data.PeripheralDevice;
import jalterix.data.RemoteMediaExtent;
import jalterix.data.SafteFruId;
import jalterix.data.ScheduleDescriptor;
import jalterix.data.ValidValueList;
import jalterix.data.WWNLabel;
import jalterix.data.filterObject;
import jalterix.data.lunObject;
import jalterix.data.wwnObject;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.BackupSchedule;
import jalterix.dataService.ExtendedHostInfo;
import jalterix.dataService.MediaExtentId;
import jalterix.dataService.SAS;
import jalterix.dataService.SASMediaExtent;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;
import jalterix.dataService.SpaceThresholdDes;
import jalterix.dataService.dataServiceCode;
import jalterix.event.Event;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import jalterix.message.CreateGeneralTargetCmd;
import jalterix.message.SetPageData;
import jalterix.message.SystemFunction;
import jalterix.snapshot.DBFlushException;
import jalterix.snapshot.SnapshotCmd;
import jalterix.snapshot.SnapshotException;
import jalterix.view.model.ParseDef;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import tool.CaseInsensitiveProperties;
import tool.Tool;
import tool.UnicodeProperties;

@SuppressWarnings({"unchecked", "rawtypes"})
public class Device implements Cloneable {

   /**
    * One cell of a view grid. chl is -1 when the channel is unknown. id is -1 when the cell is
    * empty or its slot could not be resolved. Only cells with id >= 0 are counted as slots.
    */
    public class SlotInfor {

        public int chl;
        public int id;

        public SlotInfor(int chl, int id) {
            this.chl = chl;
            this.id = id;
        }
    };
    /**The <CODE>Agent </CODE>belonging to this <CODE>Device </CODE>*/
	// Agent instance used to launch AGENT command
    Agent agent;
    /**The command tool */
    /**
     * Every query here goes through cmd or tcmd, so both must be set before any method is called.
     */
    CreateEICmd cmd;
    CreateGeneralTargetCmd tcmd;
    CreateDataServiceCmd dcmd;
    /**
     * creater: creater component
     */
    public Component creater;
    /***
     * model definition file path constant.
     */
    public static String modelDefinePath = "modelDefines/";
    /**
     * block send package constant
     */
    public static final int BLOCK_SIZE = 9;
    /**
     * agent version get from agent
     */
    public String agentVer = "";

    /**
     * New Page define here easy to add new page.
     */
    // define the page numbers: {page, subpage, page size}
    public static final int CFG_PAGES[][] = {
        {0x00, 0x00, 0x60},
        {0x01, 0x08, 0x100},
        {0x01, 0x09, 0x10},
        {0x01, 0x0A, 0x18},
        {0x02, 0x01, 0x18},
        {0x02, 0x04, 0x1C2},
        {0x03, 0x01, 0x18},
        {0x04, 0x01, 0x14},
        {0x05, 0x01, 0x18},
        {0x05, 0x02, 0x40},
        {0x06, 0x01, 0x18},
        {0x06, 0x02, 0x38},
        {0x06, 0x09, 0x100}};
    /**
     * define cfg pages for data area
     */
    public static final int[][] PageDataValidValueListIndex = {
        {0x06, 0x02, 0x04}, // cache settings
        {0x06, 0x02, 0x05}, // host sectro size
        {0x06, 0x02, 0x06}, // drive id
        {0x06, 0x02, 0x07}, // pd cache
        {0x06, 0x02, 0x08}}; // idle power save time     
    /**
     * define cfg pages for host side
     */
    public static final int[][] HostSideValidValueListIndex = {
        {0x06, 0x01, 0x04}, // interface 
        {0x06, 0x01, 0x05}, // link speed 
        {0x06, 0x01, 0x07}, // topology
        {0x06, 0x01, 0x08}};   // enclosure polling 

    /**
     * device model's properties
     */
	// uid labels this device in debug output. deviceID is passed to the agent with every
	// pass-through command.
    // Unique ID
    public int uid;
    /**
     * Device number passed with every pass-through command.
     */
    public int deviceID;
    public String modelName;
    public String name;
    public int path;
    /**
     * Passed to the unit and device configuration commands. Several methods declare a local named
     * type that hides this field.
     */
    public int type;

    public int numOfTab = 3;
    public int[] numOfRow = {4, 4, 4};
    public int[] numOfCol = {4, 4, 4};
    public ParseDef[] modelDef;
    public int[] rotate_angel = new int[3];

    /**
     * synchronized map for multithread access
     */
    // key(int) = channel  value = Vector[SAFTEDevice,SAFTEDevice,...]
    /**
     * The casts in this class expect SAFTEUnit keys and CopyOnWriteArrayList values holding
     * SAFTEDevice elements.
     */
    //1st List initialize as SAFTEUnit, 2nd List initialize as SAFTEDevice.
    public ConcurrentHashMap SAFTEDevices = new ConcurrentHashMap(
            new HashMap());
    /*
     * new data manager
     */
    /**
     * List 13 holds the logical volumes added and removed here.
     */
	//raid's data manage
    public DataManager dataManager = new DataManager();
    /*
     * system function
     */
    public SystemFunction systemFunction = new SystemFunction(this);
    /**
     * code base path
     */
    public static String codeBase = "";
    /* private flag for seting firmware support date time */
    private boolean supportDateTime = false;

    /**
     * Starts empty and is used as the firmware version when isEISupport gets an empty one.
     */
    // EI Spec Version
	// EI spec version
    String eiSpecVer = "";
	// These flags choose which command and data layout is used for LDs, LVs and channels.
    public boolean support347FW = false;
    public boolean support348FW = false;
    /**
     * When true, volume changes use logical-drive commands instead of logical-volume commands;
     * false by default.
     */
    public boolean support349FW = false;
    //是否支持单RAID级别
    public boolean support351FW = false;
    public boolean support361FW = false;
    // Indicates whether the firmware supports the 3.7.1 tags.
    public boolean support371FW = false;
    public boolean support377FW = false;
    public boolean support381FW = false;
    /**
     * Starts true and is cleared when a FRU request for a typeCode 11 device fails. Nothing in
     * this class sets it back.
     */
    public boolean supportFruId = true;
    public boolean supportSnapshot = false;
    public boolean assignByControllerSlot = false;
    public boolean supportMediaExtentAccess = false;
    public boolean supportIscsiIQN = true;
	// Some new EI object need to initial a object identifier code using set obj identifier cmd.
    /**
     * Starts at -1. Every request header in this class is built from this value.
     */
    public int objInterfaceIdCode = -1;
    /**
     * Stays -1 until assigned. Every media extent access command builds its header from it.
     */
    public int objInterfaceIdCode_mediaExtentAccess = -1;
    /**
     * Base time for each device
     */
    public static long BASETIME = 946598400;
    public static Properties setsDef = new Properties();
    /**
     * Shared by all Device instances. initGlobalAttribute copies it into a new map on every call.
     */
    private static UnicodeProperties specDef = new UnicodeProperties();
    
    /**
     * model defined file
     */
    public static CaseInsensitiveProperties boardIdDef = new CaseInsensitiveProperties();
    static UnicodeProperties fwDef = new UnicodeProperties();
    static UnicodeProperties EIDef = new UnicodeProperties();

    public LdOpSetting chkLdOp = null;

    //////////////////////////////////////////////////////////////////////////
    /***
     * agent config related table
     */
    public int CFG_TYPE_AGENT = 0x01;
    public int CFG_TYPE_EMAIL = 0x02;
    public int CFG_TYPE_SNTP = 0x03;
    public int CFG_TYPE_MSNNOTIFY = 0x04;
    /**
     * Set only by issueScsiCmdRecv and read back through getIssueRecvData.
     */
    protected byte[] issuerecvData = null;
   
    ///////////////////////////////////////////////////////
    Properties sntpCfg = new Properties();

    public Vector enclosure = new Vector();
    public SlotInfor idMap[][][];
    SlotOfEnclosure slotOfEnclosureMap[][][];
    
    public int driveCount = 0;
    public String backplaneSN = "";

    /**
     * set date format
     */
    public SimpleDateFormat DATE_FMT = new SimpleDateFormat(
            "EEE, MMM dd HH:mm:ss yyyy", Locale.ENGLISH);

    /***
     * power saving global setting
     */
    public int powerSavingGlobalIdleTimeIndex = 0;
    public int powerSavingGlobalSleepTimeIndex = 0;
    /**
     * Stays -1 until a global power-saving task with the matching state is found; the index fields
     * keep 0 until then. Nothing here sets them back afterwards.
     */
    public int powerSavingGlobalIdleIdentifier = -1;
    public int powerSavingGlobalSleepIdentifier = -1;

  /**
   * True once the firmware probe in getHLunValueList has run; isSupportNewFilter holds its result.
   */
    public boolean isTestSupportNewFilter = false;
    public boolean isSupportNewFilter = false;

  // Largest number of LUNs supported by a host channel.
    private int numOfiLun = 1;
    public AgentConfig agentConfig = new AgentConfig();
    /**
     * -1 means no redundant controller serial number has been read.
     */
    public int redundantSerialNumber = -1;
	//flag to denote whether one of the controllers has been shut down
    public boolean isControllerShutdown = false;
	// Dummy key license, 0 : dummy key is not supported.
    public int dummyKeyType = 0;
    /**
     * Parallel to dataAreaSectionSize: a MaxSectionCount equal to maxSectionCount[i] selects
     * dataAreaSectionSize[i] as the size exponent.
     */
    public static final long[] maxSectionCount = {0x80000000L, 0x20000000L, 0x08000000L};
    public static final int[] dataAreaSectionSize = {14, 13, 12};
	// Scale-Out support. -1 : Scale-Out not supported.
    public int scaleOut = -1;
    
    public class SlotOfEnclosure{
       public int enclosureId;
       public int deviceId;
       public int slotNum;
       
       public SlotOfEnclosure(int enclosureId, int deviceId, int slotNum){
          this.enclosureId = enclosureId;
          this.deviceId = deviceId;
          this.slotNum = slotNum;
       }
    }

    public Device(int uid, int deviceID, Agent agent) {
        this.uid = uid;
        this.deviceID = deviceID;
        this.agent = agent;
    }

    public Device(Component creater, String ip, int port, int uid, int deviceID, byte clientType, boolean ssl)
            throws AgentException, EIException, IOException {
        agent = new Agent(ip, port, clientType, ssl, this);
        agent.login();
        cmd = new CreateEICmd();
        tcmd = new CreateGeneralTargetCmd();
        dcmd = new CreateDataServiceCmd();
        this.uid = uid;
        this.deviceID = deviceID;
        this.creater = creater;
        checkSupportBatchEICmd();
        initProperties();
        initPage00();
        eiSpecVer = getEISpecVersion();
        chkEIVersion(eiSpecVer);
        initDateFmt();
        try {
            // slot reassignment only applies to out-of-band connections
            if (!getAgent().inband) {
                initReassignControllerSlot();
            }
        } catch (AgentException ae) {
            // statuses 348 and 357 are tolerated
            if (ae.status != 348 && ae.status != 357) {
                throw ae;
            }
        }
    }

    public Device(Component creater, String ip, int port, int uid, int deviceID, byte clientType, boolean ssl,
            boolean simple) throws AgentException, EIException, IOException {
        agent = new Agent(ip, port, clientType, ssl, this, simple);
        agent.login();
        cmd = new CreateEICmd();
        tcmd = new CreateGeneralTargetCmd();
        dcmd = new CreateDataServiceCmd();
        this.uid = uid;
        this.deviceID = deviceID;
        this.creater = creater;
        checkSupportBatchEICmd();
        initProperties();
        initPage00();
        eiSpecVer = getEISpecVersion();
        chkEIVersion(eiSpecVer);
        initDateFmt();
        try {
            if (!getAgent().inband) {
                initReassignControllerSlot();
            }
        } catch (AgentException ae) {
            if (ae.status != 348 && ae.status != 357) {
                throw ae;
            }
        }
    }

    public Device(Component creater, String ip, int port, int uid, int deviceID, byte clientType, boolean ssl,
            boolean ses, boolean notify, boolean retryLock, String password) throws AgentException, EIException,
            IOException {
        agent = new Agent(ip, port, clientType, ssl, this, ses, notify, retryLock, password);
        agent.login();
        cmd = new CreateEICmd();
        tcmd = new CreateGeneralTargetCmd();
        dcmd = new CreateDataServiceCmd();
        this.uid = uid;
        this.deviceID = deviceID;
        this.creater = creater;
        checkSupportBatchEICmd();
        initProperties();
        initPage00();
        eiSpecVer = getEISpecVersion();
        chkEIVersion(eiSpecVer);
        initDateFmt();
        try {
            if (!getAgent().inband) {
                initReassignControllerSlot();
            }
        } catch (AgentException ae) {
            if (ae.status != 348 && ae.status != 357) {
                throw ae;
            }
        }
    }

    public Device(String ip, int port, int uid, int deviceID, byte clientType, boolean ssl) throws AgentException,
            EIException, IOException {
        agent = new Agent(ip, port, clientType, ssl, this);
        cmd = new CreateEICmd();
        tcmd = new CreateGeneralTargetCmd();
        dcmd = new CreateDataServiceCmd();
        this.uid = uid;
        this.deviceID = deviceID;
        agent.login();
        checkSupportBatchEICmd();
        initProperties();
        initPage00();
        eiSpecVer = getEISpecVersion();
        chkEIVersion(eiSpecVer);
        initDateFmt();
        try {
            if (!getAgent().inband) {
                initReassignControllerSlot();
            }
        } catch (AgentException ae) {
            if (ae.status != 348 && ae.status != 357) {
                throw ae;
            }
        }
    }

    public Device(String ip, int port, int uid, int deviceID, byte clientType, boolean ssl, boolean ses, boolean notify)
            throws AgentException, EIException, IOException {
        agent = new Agent(ip, port, clientType, ssl, this, ses, notify);
        cmd = new CreateEICmd();
        tcmd = new CreateGeneralTargetCmd();
        dcmd = new CreateDataServiceCmd();
        this.uid = uid;
        this.deviceID = deviceID;
        agent.login();
        checkSupportBatchEICmd();
        initProperties();
        initPage00();
        eiSpecVer = getEISpecVersion();
        chkEIVersion(eiSpecVer);
        initDateFmt();
        try {
            if (!getAgent().inband) {
                initReassignControllerSlot();
            }
        } catch (AgentException ae) {
            if (ae.status != 348 && ae.status != 357) {
                throw ae;
            }
        }
    }

    public Device(String ip, int port, int uid, int deviceID, byte clientType, boolean ssl, String password)
            throws AgentException, EIException, IOException {
        agent = new Agent(ip, port, clientType, ssl, this, false, true, true, password);
        cmd = new CreateEICmd();
        tcmd = new CreateGeneralTargetCmd();
        dcmd = new CreateDataServiceCmd();
        this.uid = uid;
        this.deviceID = deviceID;
        agent.login();
        checkSupportBatchEICmd();
        initProperties();
        initPage00();
        eiSpecVer = getEISpecVersion();
        chkEIVersion(eiSpecVer);
        initDateFmt();
        try {
            if (!getAgent().inband) {
                initReassignControllerSlot();
            }
        } catch (AgentException ae) {
            if (ae.status != 348 && ae.status != 357) {
                throw ae;
            }
        }
    }

    public Device(String ip, int port, int uid, int deviceID, byte clientType, boolean ssl, boolean simple)
            throws AgentException, EIException, IOException {
        agent = new Agent(ip, port, clientType, ssl, this, simple);
        cmd = new CreateEICmd();
        tcmd = new CreateGeneralTargetCmd();
        dcmd = new CreateDataServiceCmd();
        this.uid = uid;
        this.deviceID = deviceID;
        agent.login();
        checkSupportBatchEICmd();
        initProperties();
        initPage00();
        eiSpecVer = getEISpecVersion();
        chkEIVersion(eiSpecVer);
        initDateFmt();
        try {
            if (!getAgent().inband) {
                initReassignControllerSlot();
            }
        } catch (AgentException ae) {
            if (ae.status != 348 && ae.status != 357) {
                throw ae;
            }
        }
    }

    public Device(Component creater, String ip, int port, byte clientType, boolean ssl) throws AgentException,
            EIException, IOException {
        agent = new Agent(ip, port, clientType, ssl, this);
        agent.login();
        agentVer = agent.getVersion();
        agent.getAllComm();
        cmd = new CreateEICmd();
        tcmd = new CreateGeneralTargetCmd();
        dcmd = new CreateDataServiceCmd();
        // take the identity of the first device reported by the agent
        uid = ((Device) agent.devices.get(0)).uid;
        deviceID = ((Device) agent.devices.get(0)).deviceID;
        this.creater = creater;
        checkSupportBatchEICmd();
        initProperties();
        initPage00();
        eiSpecVer = getEISpecVersion();
        chkEIVersion(eiSpecVer);
        initDateFmt();
        try {
            if (!getAgent().inband) {
                initReassignControllerSlot();
            }
        } catch (AgentException ae) {
            if (ae.status != 348 && ae.status != 357) {
                throw ae;
            }
        }
    }
    
    @Override
    public Object clone() {
        try {
            return (super.clone());
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
    
    public void initDateFmt() {
        TimeZone Ctlr_TIME_ZONE = TimeZone.getTimeZone("GMT+0");
        DATE_FMT.setTimeZone(Ctlr_TIME_ZONE);
    }

    public static void initProperties() {
        try {
            String file;
            boolean found = false;

            /* read the model require properties file, boardId.sets, default.sets*/
            file = "default.sets";
            if (new File(modelDefinePath + file).exists()) {
                file = modelDefinePath + file;
                found = true;
            } else if (new File("../" + modelDefinePath + file).exists()) {
                file = "../" + modelDefinePath + file;
                found = true;
            } else if (new File("../../" + modelDefinePath + file).exists()) {
                file = "../../" + modelDefinePath + file;
                found = true;
            }

            if (found) {
                setsDef.load(new FileInputStream(file));
            } else {
                setsDef.load(Device.class.getResourceAsStream(modelDefinePath + "default.sets"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String file1;
            boolean found = false;
            file1 = "boardId.sets";
            if (new File(modelDefinePath + file1).exists()) {
                file1 = modelDefinePath + file1;
                found = true;
            } else if (new File("../" + modelDefinePath + file1).exists()) {
                file1 = "../" + modelDefinePath + file1;
                found = true;
            } else if (new File("../../" + modelDefinePath + file1).exists()) {
                file1 = "../../" + modelDefinePath + file1;
                found = true;
            }
            if (found) {
                boardIdDef.load(new FileInputStream(file1));
            } else {
                boardIdDef.load(Device.class.getResourceAsStream(modelDefinePath + "boardId.sets"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            fwDef.clear();
            fwDef.load(Device.class.getResourceAsStream("firmware.support.def"),
                    "UTF-16");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            EIDef.clear();
            EIDef.load(Device.class.getResourceAsStream("EI.support.def"),
                    "UTF-16");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        InputStream inputStream = null;
        String spec = "limitSpc.ini";
        try {
            inputStream = new FileInputStream(spec);
        } catch (Exception e) {
            inputStream = Device.class.getResourceAsStream(spec);
        }
        try {
            specDef.clear();
            specDef.load(inputStream, "UTF-16");
            inputStream.close();           
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        
    }

    public static void read2Buffer(InputStream in, byte[] b) {
        int readlen = 0, offset = 0, length = 0;
        try {
            length = in.available();
            while (true) {
                readlen = in.read(b, offset, length);
                if (readlen == 0 || readlen == -1) {
                    break;
                } else {
                    offset += readlen;
                    length -= readlen;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        Tool.printDebugMsg("", e);
                    }
                }
            }
        } catch (IOException e) {
            Tool.printDebugMsg("Reading InputStream error!");
            System.exit(-1);
        }
    }

    public static String getModelDefByBoardID(String propName) {
        return boardIdDef.getProperty(propName, "not-defined");
    }
    
    public static String getSets(String propName) {
        return setsDef.getProperty(propName, "not-defined");
    }

    public synchronized void listAllFiles(String path, String prefix, int rec_level) {
        try {
            String[][] files = agent.getFileList(deviceID, path);
            for (int i = 0; i < files.length; i++) {
                if (files[i].length != 2) {
                    System.out.println("file length only " + files[i].length);
                    return;
                }
                boolean isDir = files[i][0].startsWith("D");
                String filename = files[i][1];
                System.out.println(prefix + filename);
                if (isDir && rec_level > 0) {
                    this.listAllFiles(filename, prefix + prefix,
                            rec_level - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized boolean setSNMPCfg(String com) {
        if (isControllerShutdown == true) {
            return false;
        }
        try {
            byte out[] = new byte[640];
            for (int i = 0; i < out.length; i++) {
                out[i] = 0;
            }
            for (int i = 0; i < Math.min(20, com.length()); i++) {
                out[i + 512] = (byte) com.charAt(i);
            }
            agent.writeFileExt2("/snmpmib2.cfg", out, 0, 1, deviceID);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public synchronized boolean setSNTPCfg(String ip[], int pollTime) {
        if (isControllerShutdown == true) {
            return false;
        }
        boolean ret = true;
        try {
            String out = "Server=";

            for (int i = 0; i < ip.length; i++) {
                if (i != 0) {
                    out += ",";
                }
                out += ip[i];
            }
            out += "\n";
            if (pollTime != -1) {
                out += ("PollTime=");
                out += (pollTime);
            }
            agent.writeFileExt("/cfg/sntp.cfg", out, 0, 1, deviceID);

            agent.miscRequest(0x03, deviceID);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public synchronized void readWriteTest(String test) {
        byte toTest[] = test.getBytes();
        byte out[] = new byte[4];
        for (int i = 0; i < toTest.length; i++) {
            out[i % 4] = toTest[i];
            if (i % 4 == 3 || i == toTest.length - 1) {
                try {

                    Tool.printHexBytes(out, "WriteOut <" + i + ">");
                   
                    if (i == 3) {
                        agent.writeFileExt2("/test.txt", out, 0, 1, deviceID);
                    } else {
                        agent.writeFileExt2("/test.txt", out, i - 3, 0, deviceID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ArrayList<byte[]> get = new ArrayList<byte[]>();
        byte retrive[] = new byte[toTest.length];
        for (int i = 0; i < toTest.length; i++) {
            if (i % 4 == 3 || i == toTest.length - 1) {
                try {
                    byte chunck[] = agent.readFileExt2(0x10, "/test.txt", i - 3, 4, deviceID);
                    Tool.printHexBytes(chunck, "ReadIn <" + i + ">");
                    get.add(chunck);
                    for (int j = 4; j < chunck.length; j++) {
                        retrive[i - 3 + j - 4] = chunck[j];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        String tmp = new String(retrive);
        System.out.println("Original String: " + test + ", Retrieve String: " + tmp);
        System.out.println("Compare Result: " + test.equals(tmp));
    }

    public synchronized void initSNMPConfig() {
        if (isControllerShutdown == true) {
            return;
        }
        boolean retry = true;
        int retryCount = 5;
        while (retry && retryCount > 0) {
            retry = false;
            try {
                byte out[] = agent.readFileExt2(0x028C, "/snmpmib2.cfg",
                        0, 0x0280, deviceID);
                // out [516] aka 0x204 ~ out[535] aka 0x217
                StringBuilder comString = new StringBuilder("");
                for (int i = 516; i < 536 && out[i] != 0x0; i++) {
                    comString.append((char) out[i]);
                }
                agentConfig.setSNMPCommunity(comString.toString());

            } catch (AgentException ae) {
                if (ae.status == 0x163) {
                    retry = true;
                    retryCount--;
                } else if (ae.status == 0x166) {
                    // no retry
                } else {
                    ae.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public synchronized void initSNTPConfig() {
        if (isControllerShutdown == true) {
            return;
        }
        boolean retry = true;
        int retryCount = 5;
        while (retry && retryCount > 0) {
            retry = false;
            try {
                sntpCfg.clear();
                sntpCfg = agent.readFileExt(0x010a, "/cfg/sntp.cfg",
                        0, 0xfe, deviceID);
                agentConfig.clearSNTPIP();
                agentConfig.setSNTPPollTime(-1);

                Enumeration keys = sntpCfg.keys();
                while (keys.hasMoreElements()) {
                    String currentKey = (String) keys.nextElement();
                    String data = (String) sntpCfg.get(currentKey);
                    if (currentKey.equalsIgnoreCase("server")) {
                        StringTokenizer st =
                                new StringTokenizer(data, ",");
                        while (st.hasMoreTokens()) {
                            String curIP = st.nextToken();
                            agentConfig.addSNTPIP(curIP);
                        }
                    } else if (currentKey.equalsIgnoreCase("polltime")) {
                        agentConfig.setSNTPPollTime(Integer.parseInt(data));
                    }
                }

            } catch (AgentException ae) {
                if (ae.status == 0x163) {
                    retry = true;
                    retryCount--;
                } else if (ae.status == 0x166) {
                    // no retry
                } else {
                    ae.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    
    public void initAgentCfg() {
        try {
            sntpCfg.clear();
            sntpCfg = agent.readFileExt(0x00fe, "/cfg/sntp.cfg", 0, 0x00fe);
            Tool.printDebugMsg("Size of \"sntp.cfg\" " +
                    sntpCfg.keySet().size());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isFwSupport(String propName, String curFW) {
        boolean fwSupport = true;
        String supportFW = fwDef.getProperty(propName, "not-defined");

        if (supportFW == "not-defined") {
            fwSupport = true;
            return fwSupport;
        } else if (supportFW.length() == 6) {
            String supportFWtmp = supportFW.substring(0, 5);
            String curFWtmp = "";
            curFWtmp = curFW.substring(0, 5);

            if (supportFWtmp.equalsIgnoreCase(curFWtmp)) {
                fwSupport = true;
                return fwSupport;
            }
        }
        //greater than, check fw version higher than base
        if (supportFW.endsWith("+")) {
            if (curFW.compareToIgnoreCase(supportFW) < 0) {
                fwSupport = false;
            } else {
                if (curFW.compareToIgnoreCase(supportFW) > 0) {
                    fwSupport = true;
                }
            }

        } else if (supportFW.endsWith("-")) { //smaller than, check fw version lower than base
            if (curFW.compareToIgnoreCase(supportFW) < 0) {
                fwSupport = true;
            } else {
                if (curFW.compareToIgnoreCase(supportFW) > 0) {
                    fwSupport = false;
                }
            }
        }
        return fwSupport;
    }

/*
 * Queries that check drives, channels, LUN mappings, partitions and remote
 * media on a device, and helpers that unmap LUNs.
 */

    public boolean isEISupport(String propName, String curFW)
    {
        boolean EISupport = true;
        String strSupportEI = EIDef.getProperty(propName, "not-defined");
        // An empty firmware string falls back to eiSpecVer, so the checks below run against the
        // spec version.
        if (curFW.equals("") || curFW.length() == 0)
        {
            curFW = eiSpecVer;
        }

        // A property absent from EIDef comes back as the default string itself, and that counts as
        // supported.
        if(strSupportEI == "not-defined")
            {return EISupport=true;}

        // A six-character spec is its first five characters plus a suffix; if curFW starts with
        // the same five, ignoring case, support is granted at once. For "ABCDE+" and curFW
        // "abcdeZ" the result is true. curFW needs at least five characters here, or substring
        // throws.
        if(strSupportEI.length()==6)
        {
            String supportFWtmp = strSupportEI.substring(0,5);
            String curFWtmp = curFW.substring(0,5);
            if(supportFWtmp.equalsIgnoreCase(curFWtmp))
                {
                    return EISupport=true;
                }
            }
        if (strSupportEI.endsWith("+"))
        {
            // The comparison covers the whole spec string, suffix included, so for "ABCDE+" a
            // firmware string that equals it leaves the default true, one below it gives false and
            // one above it gives true.
            if (curFW.compareToIgnoreCase(strSupportEI) < 0)
            {
                EISupport = false;
            }
            else
                if (curFW.compareToIgnoreCase(strSupportEI) > 0)
                {
                    EISupport = true;
                }
        }
        else if (strSupportEI.endsWith("-"))
        {
            // With a "-" suffix the rule is reversed: firmware below the spec string is supported,
            // firmware above it is not, and an equal string stays true.
            if (curFW.compareToIgnoreCase(strSupportEI) < 0)
            {
                EISupport = true;
            }
            else if (curFW.compareToIgnoreCase(strSupportEI) > 0)
            {
                EISupport = false;
            }
        }
        return EISupport;
    }

    public boolean isAssignByLocation()
    {
        boolean rc = false;
        // The null check on page 110 comes first so it can short-circuit; page 52 is then read
        // without a check. Slots decide assignment only when page 110 supports slot-based
        // assignment and page 52 does not assign by controller role.
        if (getPage110() != null && getPage110().isSupportSlotBasesResourceAssignment()
            && !getPage52().isAssignByCtlrRole())
        {
            rc = true;
        }
        return rc;
    }

    public boolean isRedundantEnabled()
    {
        boolean ret = false;
        // EI object 7 is cast to PAGE52, and redundant config values 1 and 2 count as enabled.
        PAGE52 p52 = (PAGE52)dataManager.getEIObject(7);
        if (p52.getCurrentRedundantConCfg() == 1 || p52.getCurrentRedundantConCfg() == 2)
        {
            ret = true;
        }
        return ret;
    }

    /**
     * This check compares against deviceID, while getRemoteMeByAffId and getRemoteMeByLd compare
     * against uid.
     */
    public boolean isBATRemote(long logicalMediaId)
    {
        ArrayList remoteParts = dataManager.getEIObjects(41);
        for (int i = 0; i < remoteParts.size(); i++)
        {
            RemoteMediaExtent mediaID = (RemoteMediaExtent)remoteParts.get(i);
            if (logicalMediaId == mediaID.getDataServiceVolumeID())
            {
                if (deviceID != mediaID.getDeviceUid())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when an extent matches both the LD ID and the partition index and belongs to
     * another device.
     */
    public boolean isLDRemote(int ldid, int partidx)
    {
        ArrayList remoteParts = dataManager.getEIObjects(41);
        for (int i = 0; i < remoteParts.size(); i++)
        {
            RemoteMediaExtent mediaID = (RemoteMediaExtent)remoteParts.get(i);
            if (ldid == mediaID.getLogicalVolumeID())
            {
                if(partidx == mediaID.getPartIdx())
                    if (deviceID != mediaID.getDeviceUid())
                    {
                        return true;
                    }
            }
        }
        return false;
    }

    public synchronized ArrayList getRemoteMeOnlyOnePart()
    {
        // Keeps only the non-BAT extents whose logical volume ID occurs exactly once. For IDs 5,
        // 7, 5 the first pass puts the second 5 into tmp and the second pass drops key 5, which
        // leaves only the extent for 7.
        HashMap ret = new HashMap();
        ArrayList tmp = new ArrayList();
        ArrayList remoteParts = dataManager.getEIObjects(41);

        for (Iterator i = remoteParts.iterator(); i.hasNext(); )
        {
            RemoteMediaExtent mediaID = (RemoteMediaExtent) i.next();

            if (mediaID.isBAT() == false)
            {
                if (ret.containsKey(mediaID.getLogicalVolumeID()))
                {
                    tmp.add(mediaID);
                }
                ret.put(mediaID.getLogicalVolumeID(), mediaID);
            }
        }
        for (int i=0; i<tmp.size(); i++)
        {
            RemoteMediaExtent mediaID = (RemoteMediaExtent)tmp.get(i);
            if (ret.containsKey(mediaID.getLogicalVolumeID()))
            {
                // The key is removed as a Long, so it matches the keys put above only when
                // getLogicalVolumeID yields a long.
                ret.remove(Long.valueOf(mediaID.getLogicalVolumeID()));
            }
        }
        return new ArrayList(ret.values());
    }

    public boolean isISCSI()
    {
        boolean ret = false;
        ArrayList channels = dataManager.getEIObjects(10);
        Channel ch;
        for (Iterator i = channels.iterator(); i.hasNext(); )
        {
            ch = (Channel)i.next();
            if (ch.isNetHost())
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public boolean isHCSAS()
    {
        boolean ret = false;
        ArrayList channels = dataManager.getEIObjects(10);
        Channel ch;
        for (Iterator i = channels.iterator(); i.hasNext(); )
        {
            ch = (Channel)i.next();
            if (ch.isSASHost())
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public boolean isHCFibre()
    {
        boolean ret = false;
        DataManager dataManager = this.dataManager;
        int id = 10;
        ArrayList channels = dataManager.getEIObjects(id);
        HashMap HCs = new HashMap();
        Iterator i = channels.iterator();
        while (i.hasNext())
        {
            Channel ch = (Channel) i.next();
            // skip network channels that are not in host mode
            if (ch.getChannelType() == Channel.Network && (ch.getChannelMode() & 0x01) == 0)
                continue;
            int mode = ch.getChannelMode();
            // A host channel has bit 0x01 set and bit 0x200 clear.
            if ((mode & 0x01) == 0x01 &&
                (mode & 0x200) == 0)
                HCs.put(new Integer(ch.getPhysicalChannelNumber()), ch);
        }

        // HCs holds one channel per physical channel number. The answer comes from whichever value
        // the HashMap yields first, not from the first channel listed, so with mixed host channel
        // types it depends on hash order.
        ArrayList chls = new ArrayList(HCs.values());
        if(chls.size()>0)
        {
            Channel chl = (Channel) chls.get(0);

            if(chl.getChannelType() == Channel.FIBER)
                {
                    ret = true;
                }
            }

        return ret;
    }

    public boolean isDrvChlSATA()
    {
        boolean ret = false;
        DataManager dataManager = this.dataManager;
        int id = 10;
        ArrayList channels = dataManager.getEIObjects(id);
        HashMap DCs = new HashMap();
        Iterator i = channels.iterator();
        while (i.hasNext())
        {
            Channel ch = (Channel) i.next();
            if (ch.getChannelType() == Channel.Network)
                continue;
            int mode = ch.getChannelMode();
            // A drive channel has bits 0x01 and 0x200 both clear; network channels are never
            // counted. As in isHCFibre, only the first map value decides the result.
            if ((mode & 0x01) == 0 &&
                (mode & 0x200) == 0)
                DCs.put(new Integer(ch.getPhysicalChannelNumber()), ch);
        }

        ArrayList chls = new ArrayList(DCs.values());
        if(chls.size()>0)
        {
            Channel chl = (Channel) chls.get(0);

            if(chl.getChannelType() == Channel.SATA)
                {
                    ret = true;
                }
            }
        return ret;
    }

    public boolean isCustomizedActive(String prop)
    {
        boolean rc = false;
        PAGE110 page = getPage110();
        // Property names are matched ignoring case. With page 110 present its flags answer the
        // listed names; without it, only supportNewSCSIDrvStructure is special-cased. Every other
        // name goes to isFwSupport with the current firmware.
        if (page != null)
        {
            if (prop.equalsIgnoreCase("supportLunFilter"))
            {
                rc = page.isSupportExtendLun();
            }
            else if (prop.equalsIgnoreCase("Adaptive_Write_Policy"))
            {
                rc = page.isSupportAdaptiveWritePolicy();
            }
            else if (prop.equalsIgnoreCase("Support_RAID6"))
            {
                rc = page.isSupportRAID6();
            }
            else if (prop.equalsIgnoreCase("Support_LDMigration"))
            {
                rc = page.isSupportLDMigration();
            }
            else if (prop.equalsIgnoreCase("Support_RAID1_LV"))
            {
                rc = page.isSupportRaid1LV();
            }
            else if (prop.equalsIgnoreCase("Rolling_FW_Upgrade"))
            {
                rc = page.isSupportRollingFirmawreUpgrade();
            }
            else
            {
                rc = isFwSupport(prop, getFWVersion());
            }
        }

        else
        {
            if (prop.equalsIgnoreCase("supportNewSCSIDrvStructure"))
            {
                rc = isSupportNewDrvStructure(eiSpecVer);
            }
            else
            {
                rc = isFwSupport(prop, getFWVersion());
            }
        }

        return rc;
    }

    public boolean isLvMember(int ldId)
    {
        ArrayList LVs = dataManager.getEIObjects(13);
        for (Iterator i = LVs.iterator(); i.hasNext(); )
        {
            LogicalVolume lv = (LogicalVolume)i.next();
            int[] lds = lv.getLdsId();
            for (int j = 0; j < lds.length; j++)
            {
                if(ldId == lds[j])
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false when the SAS list is null. A SAS that holds the partition but is being deleted
     * does not count.
     */
    public synchronized boolean isSASPartition(int ldlvid, int partIndex)
    {
        ArrayList SASs = dataManager.getEIObjects(20);
        if(SASs == null){
            return false;
        }

        Iterator i = SASs.iterator();
        SAS sas;
        while (i.hasNext())
        {
            sas = (SAS)i.next();
            if (sas.containsPartition(ldlvid, partIndex))
            {
                if(!sas.deleting)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Like isSASPartition, but the SAS must also be a pool.
     */
    public synchronized boolean isPoolPartition(int ldlvid, int partIndex)
    {
        ArrayList SASs = dataManager.getEIObjects(20);
        if(SASs == null){
            return false;
        }

        Iterator i = SASs.iterator();
        SAS sas;
        while (i.hasNext())
        {
            sas = (SAS)i.next();
            if (sas.containsPartition(ldlvid, partIndex))
            {
                if(sas.isPool() && !sas.deleting)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A BAS that is being deleted does not count, even when the partition is its source.
     */
    public synchronized boolean isBASSourcePartition(int ldlvid, int partIndex)
    {
        ArrayList BASs = dataManager.getEIObjects(22);
        if(BASs == null){
            return false;
        }

        Iterator i = BASs.iterator();
        BAS bas;
        while (i.hasNext())
        {
            bas = (BAS)i.next();
            if(bas.isSourcePartition(ldlvid, partIndex)){
                if(!bas.deleting)
                  return true;
            }
        }
        return false;
    }

    public long getSizeByLdLvId(int ldlvId, int partId)
    {
        Object ldlvObj = null;
                ldlvObj = getLDObject(ldlvId);
        // A null LD means the ID is taken as a logical volume. Column 1 of the partition row is
        // returned for either kind, and partId must be a valid row index.
        if(ldlvObj == null)// it's a lv
        {
            ldlvObj = getLogicalVolumeObject(ldlvId);
            LogicalVolume lv = (LogicalVolume) ldlvObj;
            return lv.partitionData[partId][1];
        }
        else
        {
            ldlvObj = getLDObject(ldlvId);
            LogicalDrive ld = (LogicalDrive) ldlvObj;
            return ld.partitionData[partId][1];
        }
    }

    public void unMapLD(int id, int partIdx)
    {
        // Both plain LUN mappings and LUN filters for the given ID and partition are removed
        // through deleteHostLun, using each entry's channel, SCSI ID and LUN. Failures are ignored
        // and not reported.
        ArrayList luns = dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
        ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        for (Iterator k = luns.iterator(); k.hasNext(); )
        {
            lunObject lun = (lunObject)k.next();
            if(lun.getLogicalVolumeId() == id)
            {
                if(lun.getPartitionNo() == partIdx)
                try
                {
                    deleteHostLun(lun.getChannelNum(), lun.getScsiID(),
                            lun.getLunNum());
                }
                catch (Exception ex)
                {
                }
            }
        }
        for (Iterator k = lunFilters.iterator(); k.hasNext(); )
        {
            filterObject lunFilter = (filterObject) k.next();
            if (lunFilter.getLogicalVolumeId() == id)
            {
                if (lunFilter.getPartitionNo() == partIdx)
                {
                    try
                    {
                        deleteHostLun(lunFilter.getChannelNum(), lunFilter.
                                      getScsiID(),
                                      lunFilter.getLunNum());
                    }
                    catch (Exception ex)
                    {
                   }
                }
            }
        }
    }
    /**
     * Removes every LUN mapping and LUN filter, whatever it points to. A failed delete is printed
     * and the loop carries on.
     */
    public void unMapAllLD()
    {
        ArrayList luns = dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
        ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        for (Iterator k = luns.iterator(); k.hasNext(); )
        {
            lunObject lun = (lunObject)k.next();
            try
            {
                deleteHostLun(lun.getChannelNum(), lun.getScsiID(),
                              lun.getLunNum());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        for (Iterator k = lunFilters.iterator(); k.hasNext(); )
        {
            filterObject lunFilter = (filterObject) k.next();
            try
            {
                deleteHostLun(lunFilter.getChannelNum(), lunFilter.
                              getScsiID(),
                              lunFilter.getLunNum());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public void unMapAll()
    {
        ArrayList luns = dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
        ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        for (Iterator k = luns.iterator(); k.hasNext(); )
        {
            lunObject lun = (lunObject)k.next();
            try
            {
                deleteHostLun(lun.getChannelNum(), lun.getScsiID(),
                              lun.getLunNum());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        for (Iterator k = lunFilters.iterator(); k.hasNext(); )
        {
            filterObject lunFilter = (filterObject)k.next();
            try
            {
                deleteHostLun(lunFilter.getChannelNum(), lunFilter.getScsiID(),
                              lunFilter.getLunNum());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public void unMapAll(BAT bat)
    {
        ArrayList filters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        // Matching filters are collected first, so the deletes do not run while the filter list is
        // being iterated.
        ArrayList<filterObject> candiFilters = new ArrayList<filterObject>();
        for(Iterator it = filters.iterator(); it.hasNext(); )
        {
            filterObject filter = (filterObject)it.next();
            if(filter.getSnapshotLVolId() == bat.getBATUid())
            {
                try
                {
                    candiFilters.add(filter);
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        }

        // Deletion runs from the highest entry index down to the lowest.
        Collections.sort(candiFilters, new Comparator<filterObject>(){
            public int compare(filterObject o1, filterObject o2){
                if(o1.getEntryIndex()>o2.getEntryIndex())
                    return -1;
                else if(o1.getEntryIndex()<o2.getEntryIndex())
                    return 1;
                else
                    return 0;
            }
        });
        for(Iterator it = candiFilters.iterator(); it.hasNext(); )
        {
            filterObject filter = (filterObject)it.next();
            try
            {
                // A failed delete is only printed and the remaining filters are still deleted.
                filter.delMe();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }
    }

    /**
     * True when either a LUN mapping or a LUN filter points at this ID and partition.
     */
    public boolean IsLdLvMapped(long id, int partId)
    {
        boolean ret = false;
        ArrayList luns = dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
        ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        for (Iterator k = luns.iterator(); k.hasNext(); )
        {
            lunObject lun = (lunObject)k.next();
            if(lun.getLogicalVolumeId() == id)
            {
                if(lun.getPartitionNo() == partId)
                    return true;
            }
        }
        for (Iterator k = lunFilters.iterator(); k.hasNext(); )
        {
            filterObject lunFilter = (filterObject)k.next();
            if (lunFilter.getLogicalVolumeId() == id)
            {
                if (lunFilter.getPartitionNo() == partId)
                    return true;
            }
        }
        return ret;
    }

    /**
     * Matches the ID on any partition.
     */
    public boolean IsLdLvMapped(long id)
    {
        boolean ret = false;
        ArrayList luns = dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
        ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        for (Iterator k = luns.iterator(); k.hasNext(); )
        {
            lunObject lun = (lunObject)k.next();
            if(lun.getLogicalVolumeId() == id)
            {
                return true;
            }
        }
        for (Iterator k = lunFilters.iterator(); k.hasNext(); )
        {
            filterObject lunFilter = (filterObject)k.next();
            if (lunFilter.getLogicalVolumeId() == id)
            {
                return true;
            }
        }
        return ret;
    }

    /**
     * An LD counts as remote when any host info entry for it names a subsystem other than this
     * device's uid.
     */
    public boolean isLDAssignedRemote(int ldId)
    {
        ArrayList hostInfos = dataManager.getEIObjects(43);
        for (Iterator i = hostInfos.iterator(); i.hasNext(); )
        {
            ExtendedHostInfo extHostInfo = (ExtendedHostInfo)i.next();
            if (extHostInfo.getLdLvId() == ldId &&
                extHostInfo.getHI_subsystemUid() != uid)
            {
                return true;
            }
        }
        return false;
    }
    public boolean isLDAssignedRemote(int ldId, int partIdx)
    {
        ArrayList hostInfos = dataManager.getEIObjects(43);
        for (Iterator i = hostInfos.iterator(); i.hasNext(); )
        {
            ExtendedHostInfo extHostInfo = (ExtendedHostInfo)i.next();
            if (extHostInfo.getLdLvId() == ldId &&
                extHostInfo.getPartitionTag() == partIdx &&
                extHostInfo.getHI_subsystemUid() != uid)
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the first nonzero subsystem UID for this LD partition, which may be this device's
     * own UID; 0 means no entry was found.
     */
    public int getLDAssignedCtlrUid(int ldId, int partIdx)
    {
        ArrayList hostInfos = dataManager.getEIObjects(43);
        for (Iterator i = hostInfos.iterator(); i.hasNext(); )
        {
            ExtendedHostInfo extHostInfo = (ExtendedHostInfo)i.next();
            if (extHostInfo.getLdLvId() == ldId &&
                extHostInfo.getPartitionTag() == partIdx &&
                extHostInfo.getHI_subsystemUid() != 0)
            {
                return extHostInfo.getHI_subsystemUid();
            }
        }
        return 0;
    }

    public boolean isVVAssignedRemote(long BATUid)
    {
        ArrayList hostInfos = dataManager.getEIObjects(43);
        for (Iterator i = hostInfos.iterator(); i.hasNext(); )
        {
            ExtendedHostInfo extHostInfo = (ExtendedHostInfo)i.next();
            if (extHostInfo.getMediaExtentVolumeId() == BATUid &&
                extHostInfo.getHI_subsystemUid() != uid)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first extent with this data service volume ID that belongs to another device, or
     * null if there is none.
     */
    public RemoteMediaExtent getRemoteMeByAffId(long affId)
    {
        ArrayList remoteMes = dataManager.getEIObjects(41);
        for (Iterator i = remoteMes.iterator(); i.hasNext(); )
        {
            RemoteMediaExtent remoteMe = (RemoteMediaExtent)i.next();
            if (remoteMe.getDataServiceVolumeID() == affId &&
                remoteMe.getDeviceUid() != uid)
            {
                return remoteMe;
            }
        }
        return null;
    }

    public RemoteMediaExtent getRemoteMeByLd(int ldId, int partTag)
    {
        ArrayList remoteMes = dataManager.getEIObjects(41);
        for (Iterator i = remoteMes.iterator(); i.hasNext(); )
        {
            RemoteMediaExtent remoteMe = (RemoteMediaExtent) i.next();
            if (remoteMe.getLogicalVolumeID() == ldId &&
                remoteMe.getPartIdx() == partTag &&
                remoteMe.getDeviceUid() != uid)
            {
                return remoteMe;
            }
        }
        return null;
    }

    /**
     * Only LUN filters are checked, matched by snapshot volume ID.
     */
    public boolean isBATMapped(long batUid)
    {
        ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        for (Iterator k = lunFilters.iterator(); k.hasNext(); )
        {
            filterObject lunFilter = (filterObject)k.next();
            if (lunFilter.getSnapshotLVolId() == batUid)
            {
                return true;
            }
        }
        return false;
    }


    public boolean isBATMapped(BAT bat)
    {
        boolean ret = false;
        ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
        for (Iterator k = lunFilters.iterator(); k.hasNext(); )
        {
            filterObject lunFilter = (filterObject)k.next();
            if (lunFilter.getSnapshotLVolId() == bat.getBATUid())
            {
                return true;
            }
        }
        return ret;
    }


    public boolean isSupportMixDrive()
    {
        PAGE110 page = getPage110();
        return !page.disallowMixedDriveTypeLD();
    }

    /**
     * This always returns false.
     */
    public boolean isPartNoAsPartTagInLun()
    {
        return false;
    }

    public boolean isAnyMixedDrive()
    {
        DataManager dataManager = this.dataManager;
        int id = 11;
        ArrayList disks = (ArrayList)
            dataManager.getEIObjects(id);
        // An empty disk list, or a single disk, reports no mix.
        if (disks.size() == 0)
        {
            return false;
        }

        Disk disk_tmp = (Disk) disks.get(0); //take the first disk as default one.
        int type_tmp = disk_tmp.getType();
        for (int i = 1; i < disks.size(); i++) //since we have take the first disk as default, so we start with pos 1
        {
            Disk disk = (Disk) disks.get(i);
            //if type != first disks type, means mixed
            if (disk.getType() != type_tmp)
                return true;
        }
        return false;
    }

    /**
     * Returns each distinct type string once, in the order the types are first seen.
     */
    public ArrayList getExistDriveTypes()
    {
        ArrayList contr = new ArrayList();
        DataManager dataManager = this.dataManager;
        int id = 11;
        ArrayList disks = (ArrayList) dataManager.getEIObjects(
            id);
        for (int i = 0; i < disks.size(); i++)
        {
            Disk disk = (Disk) disks.get(i);
            if (!contr.contains(disk.getTypeString()))
                contr.add(disk.getTypeString());
        }
        return contr;
    }

    public int getDriveTypeCount(String type)
    {
        return (getDriveByType(type)).size();
    }

    public int getDriveTypeCount(int type)
    {
        return (getDriveByType(type)).size();
    }

    public ArrayList getDriveByType(int type)
    {
        DataManager dataManager = this.dataManager;
        int id = 11;
        ArrayList disks = (ArrayList) dataManager.getEIObjects(
            id);
        ArrayList ret = new ArrayList();
        for (int i = 0; i < disks.size(); i++)
        {
            Disk disk = (Disk) disks.get(i);
            if (disk.getType() == type)
                ret.add(disk);
        }
        return ret;
    }

    /**
     * Type names are compared ignoring case.
     */
    public ArrayList getDriveByType(String type)
    {
        DataManager dataManager = this.dataManager;
        int id = 11;
        ArrayList disks = (ArrayList) dataManager.getEIObjects(
            id);
        ArrayList ret = new ArrayList();
        for (int i = 0; i < disks.size(); i++)
        {
            Disk disk = (Disk) disks.get(i);
            if (disk.getTypeString().equalsIgnoreCase(type))
                ret.add(disk);
        }
        return ret;
    }

    public boolean supportIscsiIQN()
    {
        // Setting the field to false turns the check off whatever the channels report.
        if (supportIscsiIQN == false)
        {
            return false;
        }
        boolean rc = false;
        DataManager dataManager = this.dataManager;
        int id = 10;
        ArrayList channels = (ArrayList) dataManager.getEIObjects(
            id);
        for (int i = 0; i < channels.size(); i++)
        {
            Channel chl = (Channel) channels.get(i);
            // Only the low six bits of the type are compared with Network here; isHCFibre and
            // isDrvChlSATA compare the unmasked type.
            int channelType = chl.getChannelType() & 0x3f;
            if (chl.isHost() && channelType == Channel.Network)
            {
                rc = true;
                break;
            }
        }
        return rc;
    }

/*
 * Each Device pairs an Agent with a deviceID. Most methods forward to the agent with that ID, and
 * the synchronized methods let only one request from this Device run at a time.
 */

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

	/**
	 * Reads host, drive and then all channels, passing 2, 1 and 0 as the second argument. A
	 * channel whose read or status check fails is skipped, not fatal. The local driveCount below
	 * holds the drive channel count and hides the field of the same name.
	 */
	public synchronized void initAllChannels() throws AgentException, EIException {
		int ChlOption0 = 0;
		int ChlOption1 = 2;
		if (support348FW) {
			// The new IP layout check comes later, so it wins and option 4 replaces 3.
			ChlOption1 = 3;
		}
		if (supportNewIPStruc()) {
			ChlOption1 = 4;
		}
		PAGE00 p00 = getPage00();
		int tolCount = p00.getIntValue("totalchannelcount");
		int hostCount = p00.getIntValue("hostchannelcount");
		int driveCount = p00.getIntValue("drivechannelcount");

		ArrayList channels = new ArrayList();
		byte[] data = new byte[292];
		boolean supportISCSI = false;

		// host channels
		if (isSupportBatchEICmd()) {
			byte[][] EICmds = new byte[hostCount][];
			for (int i = 0; i < EICmds.length; i++) {
				EICmds[i] = cmd.getChannelData(i, 2, ChlOption0, ChlOption1);
			}
			byte[][] ResultEICmds = executeBatchEICmd(EICmds);
			for (int i = 0; i < hostCount; i++) {
				try {
					chkStatus(ResultEICmds[i]);
				} catch (EIException e) {
					continue;
				}

				Channel chl = new Channel(Tool.shiftByte(ResultEICmds[i], 8), this);
				// 513 masks bits 0 and 9, so a network channel is kept only when bit 0 is set and
				// bit 9 is clear; mode 0x201 is dropped, mode 1 is kept.
				if (chl.getChannelType() == Channel.Network && (chl.getChannelMode() & 513) == 1) {
					channels.add(chl);
					supportISCSI = true;
				}
			}
		} else {
			for (int i = 0; i < hostCount; i++) {
				try {
					getChannelData(i, 2, ChlOption0, ChlOption1, data);
				} catch (EIException e) {
					continue;
				}
				Channel chl = new Channel(Tool.shiftByte(data, 8), this);

				if (chl.getChannelType() == Channel.Network && (chl.getChannelMode() & 513) == 1) {
					channels.add(chl);
					supportISCSI = true;
				}
			}
		}

		// drive channels
		if (isSupportBatchEICmd()) {
			byte[][] EICmds = new byte[driveCount][];
			for (int i = 0; i < EICmds.length; i++) {
				EICmds[i] = cmd.getChannelData(i, 1, ChlOption0, ChlOption1);
			}
			byte[][] ResultEICmds = executeBatchEICmd(EICmds);
			for (int i = 0; i < driveCount; i++) {
				try {
					chkStatus(ResultEICmds[i]);
				} catch (EIException e) {
					continue;
				}

				Channel chl = new Channel(Tool.shiftByte(ResultEICmds[i], 8), this);

				if (chl.isDrive()) {
					channels.add(chl);
				}
			}
		} else {
			for (int i = 0; i < driveCount; i++) {
				try {
					getChannelData(i, 1, ChlOption0, ChlOption1, data);
				} catch (EIException e) {
					continue;
				}
				Channel chl = new Channel(Tool.shiftByte(data, 8), this);

				if (chl.isDrive()) {
					channels.add(chl);
				}
			}
		}

		// all channels
		if (isSupportBatchEICmd()) {
			byte[][] EICmds = new byte[tolCount][];
			for (int i = 0; i < EICmds.length; i++) {
				EICmds[i] = cmd.getChannelData(i, 0, ChlOption0, ChlOption1);
			}
			byte[][] ResultEICmds = executeBatchEICmd(EICmds);
			for (int i = 0; i < tolCount; i++) {
				try {
					chkStatus(ResultEICmds[i]);
				} catch (EIException e) {
					continue;
				}

				Channel chl = new Channel(Tool.shiftByte(ResultEICmds[i], 8), this);

				int ipType = -1;
				int V6IpType = -1;
				if (supportNewIPStruc()) {
					ipType = chl.getV6ChannelType()[0];
					V6IpType = chl.getV6ChannelType()[1];
				} else {
					ipType = chl.getLANType();
				}

				// The merge runs only when a host channel passed the iSCSI test above, so the host
				// pass must stay before this one; it also needs the new IP layout, redundancy and
				// an IPv4 or IPv6 type of 1 to 3 on a channel whose logical number is not 255.
				if (supportISCSI && supportNewIPStruc() && isRedundantEnabled()
						&& (((ipType > 0) && (ipType <= 3)) || ((V6IpType > 0) && (V6IpType <= 3)))
						&& (chl.getLogicalChannelNumber() != 255)) {
					// append the IP entries read with flag 2 to this channel's data
					try {
						getChannelData(i, 0, ChlOption0, ChlOption1, data, (byte) 2);
						Channel rchl = new Channel(Tool.shiftByte(data, 8), this);

						// The IP block has its length at byte 48 and offset at byte 50, two bytes
						// each. With no block yet, the flag-2 block is copied to its own offset
						// and both fields are taken from it. Otherwise it is appended after the
						// current block: AO 100, AL 40 and a 20-byte flag-2 block write bytes 140
						// to 159 and set the length to 60.
						if ((chl.getAL() == 0) || (chl.getAO() == 0)) {
							Tool.setValue(chl.source, Tool.getByte(rchl.source, rchl.getAO(), rchl.getAL()), rchl
									.getAO(), rchl.getAL());
							Tool.setValue(chl.source, rchl.getAL(), 48, 2);
							Tool.setValue(chl.source, rchl.getAO(), 50, 2);
						} else {
							Tool.setValue(chl.source, Tool.getByte(rchl.source, rchl.getAO(), rchl.getAL()), chl
									.getAO()
									+ chl.getAL(), rchl.getAL());
							Tool.setValue(chl.source, chl.getAL() + rchl.getAL(), 48, 2);
						}
						// Rebuilt from the patched bytes so the getters see the merged IP block; a
						// failed flag-2 read leaves the channel as first read.
						chl = new Channel(chl.source, this);
					} catch (EIException e) {
					}
				}

				if (((chl.getDriveHostMode() != Channel.DRIVE) && (chl.getChannelType() != Channel.DrvRCC))
						|| ((chl.getDriveHostMode() != Channel.HOST) && (chl.getChannelType() == Channel.Network))) {
					channels.add(chl);
				}
			}
		} else {
			for (int i = 0; i < tolCount; i++) {
				try {
					getChannelData(i, 0, ChlOption0, ChlOption1, data);
				} catch (EIException e) {
					continue;
				}
				Channel chl = new Channel(Tool.shiftByte(data, 8), this);

				int ipType = -1;
				int V6IpType = -1;
				if (supportNewIPStruc()) {
					ipType = chl.getV6ChannelType()[0];
					V6IpType = chl.getV6ChannelType()[1];
				} else {
					ipType = chl.getLANType();
				}

				if (supportISCSI && supportNewIPStruc() && isRedundantEnabled()
						&& (((ipType > 0) && (ipType <= 3)) || ((V6IpType > 0) && (V6IpType <= 3)))
						&& (chl.getLogicalChannelNumber() != 255)) {
					// append the IP entries read with flag 2 to this channel's data
					try {
						getChannelData(i, 0, ChlOption0, ChlOption1, data, (byte) 2);
						Channel rchl = new Channel(Tool.shiftByte(data, 8), this);

						if ((chl.getAL() == 0) || (chl.getAO() == 0)) {
							Tool.setValue(chl.source, Tool.getByte(rchl.source, rchl.getAO(), rchl.getAL()), rchl
									.getAO(), rchl.getAL());
							Tool.setValue(chl.source, rchl.getAL(), 48, 2);
							Tool.setValue(chl.source, rchl.getAO(), 50, 2);
						} else {
							Tool.setValue(chl.source, Tool.getByte(rchl.source, rchl.getAO(), rchl.getAL()), chl
									.getAO()
									+ chl.getAL(), rchl.getAL());
							Tool.setValue(chl.source, chl.getAL() + rchl.getAL(), 48, 2);
						}
						chl = new Channel(chl.source, this);
					} catch (EIException e) {
					}
				}

				if (((chl.getDriveHostMode() != Channel.DRIVE) && (chl.getChannelType() != Channel.DrvRCC))
						|| ((chl.getDriveHostMode() != Channel.HOST) && (chl.getChannelType() == Channel.Network))) {
					channels.add(chl);
				}
			}
		}

		// Channels are stored under 10 before identifiers are set, and identifiers are set on the
		// stored list, not on the local one.
		dataManager.addData(10, channels);
		Iterator i = dataManager.getEIObjects(10).iterator();
		while (i.hasNext()) {
			Channel chl = (Channel) i.next();
			chl.initChannelIdentifier();
		}
	}

	/**
	 * Returns null unless iSCSI and 371 firmware are supported; otherwise an array that may be
	 * empty, listing per port the IPv4 addresses and then the IPv6 ones.
	 */
	public byte[][] getHostChlIpAddress() {
		if (isISCSI() && support371FW()) {
			Channel[] lans = getNetworkChannel();
			ArrayList tmp = new ArrayList();
			int idx = 0;
			for (int i = 0; i < lans.length; i++) {
				// Management ports are skipped.
				if (!lans[i].isManagementPort()) {
				} else {
					continue;
				}
				ArrayList mechList = new ArrayList();
				byte[] dynamicIPEntry = null;
				byte[] staticIPEntry = null;
				int iptype = 0;
				int v6iptype = 0;
				int[] type = lans[i].getV6ChannelType();
				byte[][] IPEntry = lans[i].getV6IPEntry(mechList);
				iptype = type[0];
				v6iptype = type[1];
				dynamicIPEntry = IPEntry[0];
				staticIPEntry = IPEntry[1];
				try {
					// The dynamic entry is used when its type is set and it exists, otherwise the
					// static entry.
					byte[][] ipAddr = lans[i].getIPAddressByte((iptype > 0) && (dynamicIPEntry != null) ? dynamicIPEntry
							: staticIPEntry, 0);
					byte[][] ipAddrV6 = lans[i].getIPAddressByte(
							(v6iptype > 0) && (dynamicIPEntry != null) ? dynamicIPEntry : staticIPEntry, 0);
					if (ipAddr != null) {
						for (int j = 0; j < ipAddr.length; j++) {
							// Only 4-byte IPv4 and 16-byte IPv6 addresses are kept.
							if (ipAddr[j].length == 4) {
								tmp.add(idx++, ipAddr[j]);
							}
						}
					}
					if (ipAddrV6 != null) {
						for (int j = 0; j < ipAddrV6.length; j++) {
							if (ipAddrV6[j].length == 16) {
								tmp.add(idx++, ipAddrV6[j]);
							}
						}
					}
				} catch (Exception ex) {
					// A failing port is logged and skipped. Addresses it already added stay in the
					// result.
					ex.printStackTrace();
				}
			}
			byte[][] ret = new byte[tmp.size()][];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = (byte[]) tmp.get(i);
			}
			return ret;
		}
		return null;
	}

	public void setJBODAndEnclosure() {
		ArrayList JBODs = new ArrayList();

		int i2cTotal = 0;
		int sesTotal = 0;
		enclosure.clear();
		HashMap DCs = new HashMap();
		HashMap DRCs = new HashMap();

		ArrayList chls = dataManager.getEIObjects(10);
		Iterator i = chls.iterator();
		while (i.hasNext()) {
			Channel ch = (Channel) i.next();
			if (ch.isDrive()) {
				DCs.put(new Integer(ch.getPhysicalChannelNumber()), ch);
			}
			if (ch.isDriveRCC()) {
				DRCs.put(new Integer(ch.getPhysicalChannelNumber()), ch);
			}
		}

		Set units = SAFTEDevices.keySet();
		Iterator unitIterator = units.iterator();
		while (unitIterator.hasNext()) {
			SAFTEUnit unit = (SAFTEUnit) unitIterator.next();
			if (unit.typeCode == 3) {
				i2cTotal++;
			} else if (unit.typeCode == 4) {
				if ((unit.logicalUnitIDString != null) && (unit.logicalUnitIDString.length() > 0))
					sesTotal++;
			}
		}

		unitIterator = units.iterator();
		while (unitIterator.hasNext()) {
			int serviceledlu = -1;
			SAFTEUnit unit = (SAFTEUnit) unitIterator.next();

			if ((unit.typeCode == 2) && (unit.I2CIndex == 0)) {

				CopyOnWriteArrayList devices = new CopyOnWriteArrayList();
				devices.addAll((CopyOnWriteArrayList) SAFTEDevices.get(unit));
				Iterator j = devices.iterator();
				while (j.hasNext()) {
					SAFTEDevice dev = (SAFTEDevice) j.next();

					if ((dev.typeCode == 12)
							&& (dev.deviceString.indexOf("Service LED") >= 0)) {
						serviceledlu = dev.descriptor;
					}
				}
			}
			// An SES unit counts as the controller enclosure only when no I2C unit was found and
			// its SES index is 0. Each matching unit appends another block to enclosure, and
			// backplaneSN keeps the last one.
			if (((unit.typeCode == 3) && (unit.I2CIndex == 0))
					|| ((i2cTotal == 0)
					&& (unit.typeCode == 4)
					&& (unit.logicalUnitIDString != null) // Logical ID exists
					&& (unit.logicalUnitIDString.length() > 0) && (unit.SESIndex == 0))) {
				// Layout of the controller enclosure entry: [0] "0", [1] "0" as device id, [2]
				// logical ID, [3] slots, [4] Integer enclosure id, then service LED descriptors as
				// strings. setUpSlotOfEnclosure reads indexes 1 and 4.
				enclosure.add("0");

				enclosure.add("0");
				enclosure.add(unit.logicalUnitIDString.trim());

				CopyOnWriteArrayList devices = new CopyOnWriteArrayList();
				devices.addAll((CopyOnWriteArrayList) SAFTEDevices.get(unit));

				ArrayList slots = new ArrayList();
				int enclosureId = -1;
				Iterator j = devices.iterator();
				while (j.hasNext()) {
					SAFTEDevice dev = (SAFTEDevice) j.next();

					if (dev instanceof Slot) {
						Slot s = (Slot) dev;
						if (enclosureId == -1) {
							// The id comes from the first slot only: device ID 37 gives enclosure
							// 2.
							enclosureId = (s.deviceID / 16);
						}
						// Only slots on a known drive or drive-RCC channel are kept here; the JBOD
						// branch keeps every slot.
						if ((DCs.get(new Integer(s.channelNum)) != null)
								|| (DRCs.get(new Integer(s.channelNum)) != null)) {
							slots.add(s);
						}
					}
				}
				enclosure.add(slots);
				enclosure.add(new Integer(enclosureId));
				Iterator j1 = devices.iterator();
				while (j1.hasNext()) {
					SAFTEDevice dev = (SAFTEDevice) j1.next();

					if (dev.typeCode == 12 && dev.deviceString.indexOf("Service LED") >= 0) {
						if (serviceledlu == -1) {
							enclosure.add(new String(Integer.toString(dev.descriptor)));
						} else {
							enclosure.add(new String(Integer.toString(serviceledlu)));
						}
					}

				}

				backplaneSN = unit.SN;
			} else if (((unit.typeCode == 4) && (unit.logicalUnitIDString != null) && (unit.logicalUnitIDString
					.length() > 0))
					|| ((unit.typeCode == 3) && (unit.I2CIndex > 0))) { // JBOD
				// JBOD entry layout: [0] channel, [1] device ID, [2] logical ID, [3] slots, [4]
				// enclosure ID, then service LED descriptors. getJBODIdByDisk reads 3 and 4;
				// setUpSlotOfEnclosure reads 2.
				Vector v = new Vector();
				v.add(new Integer(unit.channelNum));
				v.add(new Integer(unit.deviceID));
				v.add(unit.logicalUnitIDString.trim());

				CopyOnWriteArrayList devices = new CopyOnWriteArrayList();
				devices.addAll((CopyOnWriteArrayList) SAFTEDevices.get(unit));

				ArrayList slots = new ArrayList();
				Iterator j = devices.iterator();
				while (j.hasNext()) {
					SAFTEDevice dev = (SAFTEDevice) j.next();
					if (dev instanceof Slot) {
						Slot s = (Slot) dev;
						slots.add(s);
					}
				}
				v.add(slots);
				v.add(new Integer(unit.enclosureID));
				Iterator j1 = devices.iterator();
				while (j1.hasNext()) {
					SAFTEDevice dev = (SAFTEDevice) j1.next();
					if (dev.typeCode == 12 && dev.deviceString.indexOf("Service LED") >= 0) {
						v.add(new String(Integer.toString(dev.descriptor)));
					}
				}
				JBODs.add(v);
			}
		}

		dataManager.addData(DataManager.JBOD, JBODs);
	}

	public int getJBODCount() {
		return dataManager.getEIObjects(DataManager.JBOD).size();
	}

	/**
	 * Returns the enclosure ID of the first JBOD with a slot matching the disk's channel and SCSI
	 * ID, or -1 when none matches.
	 */
	public int getJBODIdByDisk(Disk disk) {
		ArrayList jbods = dataManager.getEIObjects(DataManager.JBOD);
		ArrayList t = null;
		int encId = -1;
		for (int i = 0; i < jbods.size(); i++) {
			t = (ArrayList) ((Vector) jbods.get(i)).get(3);
			for (int j = 0; j < t.size(); j++) {
				if ((((Slot) t.get(j)).channelNum == disk.getPhysicalChannelNumber())
						&& (((Slot) t.get(j)).deviceID == disk.getScsiID())) {
					encId = (Integer) ((Vector) jbods.get(i)).get(4);
					return encId;
				}
			}
		}
		return encId;
	}

	/**
	 * Returns enclosure ID, device ID and slot number as strings, or an empty vector when nothing
	 * matches. The non-SES path needs slotOfEnclosureMap from setUpSlotOfEnclosure.
	 */
	public Vector getSlotOfEnclosureByDisk(Disk disk) {
		Vector rc = new Vector();

		if (disk.isSESDevice()) {
			Iterator units = SAFTEDevices.keySet().iterator();
			while (units.hasNext()) {
				SAFTEUnit unit = (SAFTEUnit) units.next();
				if ((disk.getPhysicalChannelNumber() == unit.channelNum) && (disk.getScsiID() == unit.deviceID)) {
					rc.add(new String(String.valueOf(unit.enclosureID)));
					rc.add(new String(String.valueOf(unit.deviceID)));
					rc.add(new String(String.valueOf(disk.getSlotNumber())));
					break;
				}
			}
			return rc;
		} else {

			int slotNum = disk.getSlotNumber();
			for (int i = 0; i < slotOfEnclosureMap.length; i++) {
				for (int j = 0; j < slotOfEnclosureMap[i].length; j++) {
					for (int k = 0; k < slotOfEnclosureMap[i][j].length; k++) {
						if (slotOfEnclosureMap[i][j][k] != null && slotOfEnclosureMap[i][j][k].slotNum == slotNum) {
							// The break leaves only the innermost loop, so scanning goes on;
							// clearing first keeps the last match only.
							rc.clear();
							rc.add(new String(String.valueOf(slotOfEnclosureMap[i][j][k].enclosureId)));
							rc.add(new String(String.valueOf(slotOfEnclosureMap[i][j][k].deviceId)));
							rc.add(new String(String.valueOf(slotNum)));
							break;
						}
					}
				}
			}
		}

		return rc;
	}

	public Vector getSlotOfEnclosure(int logicalChlNum, int scsiId) {
		return getSlotOfEnclosureByDisk(getDiskObject(logicalChlNum, scsiId));
	}

	/**
	 * Tab 0 is the controller and tabs 1..n follow the JBOD list order. It needs
	 * setJBODAndEnclosure to have filled enclosure and the JBOD list first.
	 */
	public void setUpSlotOfEnclosure() {
		ArrayList JBODs = dataManager.getEIObjects(DataManager.JBOD);
		ArrayList disks = dataManager.getEIObjects(11);
		numOfTab = JBODs.size() + 1;
		numOfRow = new int[numOfTab];
		numOfCol = new int[numOfTab];
		String def;
		slotOfEnclosureMap = new SlotOfEnclosure[numOfTab][][];
		modelDef = new ParseDef[numOfTab];
		for (int i = 0; i <= JBODs.size(); i++) {
			modelDef[i] = new ParseDef(new HashMap(), "");

			if (i == 0) {
				String modelName = getModelName().trim();

				// Lookup falls back from the model name with spaces as underscores, to the board
				// ID, to "defaultModel"; "not-defined" marks a miss.
				def = getSets(modelName.replaceAll(" ", "_"));

				if (def.equals("not-defined")) {
					def = getModelDefByBoardID(getBoardID().trim());
				}

				if (def.equals("not-defined")) {
					def = getSets("defaultModel");
				}

				modelDef[i].parseCtlrDef(def);
				numOfRow[i] = modelDef[i].getNumOfRow();
				numOfCol[i] = modelDef[i].getNumOfCol();
				slotOfEnclosureMap[i] = new SlotOfEnclosure[numOfRow[i]][numOfCol[i]];
				int[][] map = modelDef[i].getMap();

				int enclosureId = -1;
				int deviceId = -1;
				if ((enclosure.size() != 0) && (enclosure != null)) {
					enclosureId = Integer.parseInt(enclosure.get(4).toString());
					deviceId = Integer.parseInt((String) enclosure.get(1));
				}
				if (map != null) {
					for (int j = 0; j < map.length; j++) {
						for (int jj = 0; jj < map[j].length; jj++) {
							for (int jjj = 0; jjj < disks.size(); jjj++) {
								int slotNum = ((Disk) disks.get(jjj)).getSlotNumber();
								// A cell gets an entry only when some disk has the slot number in
								// that map position; other cells stay null.
								if (map[j][jj] == slotNum) {
									slotOfEnclosureMap[i][j][jj] = new SlotOfEnclosure(enclosureId, deviceId, slotNum);
								}
							}
						}
					}
				}
			} else {

				String modelName = ((Vector) JBODs.get(i - 1)).get(2).toString().trim();

				def = getSets("JBOD-" + modelName.replaceAll(" ", "_"));

				if (def.equals("not-defined")) {
					def = getSets("defaultJbod");
				}

				modelDef[i].parseJBODDef(def);
				numOfRow[i] = modelDef[i].getNumOfRow();
				numOfCol[i] = modelDef[i].getNumOfCol();
				int[][] map = modelDef[i].getMap();
				slotOfEnclosureMap[i] = new SlotOfEnclosure[numOfRow[i]][numOfCol[i]];
				// JBOD tabs take the enclosure and device IDs of the controller enclosure, so
				// enclosure must not be empty here.
				int enclosureId = Integer.parseInt(enclosure.get(4).toString());
				int deviceId = Integer.parseInt((String) enclosure.get(1));
				for (int j = 0; j < map.length; j++) {
					for (int jj = 0; jj < map[j].length; jj++) {
						for (int jjj = 0; jjj < disks.size(); jjj++) {
							int slotNum = ((Disk) disks.get(jjj)).getSlotNumber();
							if (map[j][jj] == slotNum) {
								slotOfEnclosureMap[i][j][jj] = new SlotOfEnclosure(enclosureId, deviceId, slotNum);
							}
						}
					}
				}
			}
			// Adds to the field without resetting it. A 4x4 controller and one 3x4 JBOD add 28.
			driveCount = driveCount + (numOfRow[i] * numOfCol[i]);
		}
	}

/*
 *  Class Device use to manager a GuiData collection .
 *  it can parse raw data to show up GUI data structure .
 * */

   /**
    * Builds idMap with one tab per enclosure view. Tab 0 is the controller and tabs 1..n follow
    * the JBOD list in order, so idMap.length is always JBODs.size()+1.
    */
   public void setUpViewByModelName() {


      int numOfTab     = 3;
      int driveCount   = 0;
      int[] numOfRow   = {4,4,4};
      int[] numOfCol   = {4,4,4};

      ArrayList JBODs = dataManager.getEIObjects(DataManager.JBOD);
      numOfTab = JBODs.size()+1;

      numOfRow   = new int[numOfTab];
      numOfCol   = new int[numOfTab];
      idMap      = new SlotInfor[numOfTab][][];

      ParseDef[] modelDef  = new ParseDef[numOfTab];

      for (int i = 0 ; i <= JBODs.size() ; i++) {
         modelDef[i]  = new ParseDef(new HashMap(),"");

         if ( i == 0 ) {

            // Controller layout lookup order: the model name with spaces replaced by underscores,
            // then the board ID, then "defaultModel". Each getSets miss returns "not-defined".
            String modelName = getModelName().trim();
            String def = getSets(modelName.replaceAll(" ","_"));
            if (def.equals("not-defined")) {
               def = getModelDefByBoardID(getBoardID().trim());
            }
            if (def.equals("not-defined")) {
               def = getSets("defaultModel");
            }
            modelDef[i].parseCtlrDef(def);

            numOfRow[i] = modelDef[i].getNumOfRow();
            numOfCol[i] = modelDef[i].getNumOfCol();

            idMap[i]    = new SlotInfor[numOfRow[i]][numOfCol[i]];
            int[][] map = modelDef[i].getMap();

            // With 3 or fewer enclosure entries there is no slot list, so each cell holds the map
            // value as a SCSI ID with an unknown channel.
            if ( enclosure.size() <= 3  ) {
               if (map == null) {
               } else {

                  for (int j = 0 ; j < map.length; j++) {
                     for (int jj = 0 ; jj < map[j].length; jj++) {
                        idMap[i][j][jj] = new SlotInfor(-1,map[j][jj]);
                     }
                  }
               }

            } else {

               // Enclosure entry 3 is the controller's slot list. Map values are indexes into it,
               // not SCSI IDs.
               ArrayList slots = (ArrayList) enclosure.get(3);

               if (map == null) {
               } else {

                  for (int j = 0 ; j < map.length; j++) {
                     for (int jj = 0 ; jj < map[j].length; jj++) {
                           try {
                              Slot slot = (Slot)slots.get(map[j][jj]);
                              idMap[i][j][jj] = new SlotInfor(slot.channelNum,slot.deviceID);
                           } catch (Exception e) {
                              idMap[i][j][jj] = new SlotInfor(-1,-1);
                           }
                     }
                  }
               }

            }

         } else {
            // Each JBOD entry is a Vector whose element 2 is the model name and element 3 is its
            // slot list.
            String modelName = ((Vector)JBODs.get(i-1)).get(2).toString().trim();
            // JBOD layouts are keyed "JBOD-" plus the model name with spaces replaced by
            // underscores, falling back to "defaultJbod".
            String def = getSets("JBOD-" + modelName.replaceAll(" ","_"));
            if (def.equals("not-defined")) {
               def = getSets("defaultJbod");
            }
            modelDef[i].parseJBODDef(def);

            numOfRow[i] = modelDef[i].getNumOfRow();
            numOfCol[i] = modelDef[i].getNumOfCol();

            int[][] map = modelDef[i].getMap();
            idMap[i]    = new SlotInfor[numOfRow[i]][numOfCol[i]];

            ArrayList slots = (ArrayList) ((Vector)JBODs.get(i-1)).get(3);

            for (int j = 0; j < map.length; j++) {
               for (int jj = 0 ; jj < map[j].length; jj++) {
                  try {
                     Slot slot = (Slot)slots.get(map[j][jj]);
                     idMap[i][j][jj] = new SlotInfor(slot.channelNum,slot.deviceID);
                  } catch (Exception ex) {
                     idMap[i][j][jj] = new SlotInfor(-1,-1);
                  }
               }
            }
         }

         driveCount = driveCount + (numOfRow[i] * numOfCol[i]);
      }
   }

   /**
    * Returns a 1-based slot number counted across all tabs, or 0 when no cell matches. Requires
    * setUpViewByModelName to have filled idMap.
    */
   public int getSlotByScsiID(int chl , int scsiid) {
      int slot = 0;

      // First pass: count the occupied cells (id >= 0) in each tab. These counts become the
      // offsets of the later tabs.
      int[] total = new int[idMap.length];
      for (int i = 0 ; i < idMap.length; i++) {
         int count = 0;
         for (int j = 0 ; j < idMap[i].length; j++) {
            for (int k = 0 ; k < idMap[i][j].length; k++) {
               if ( (idMap[i][j][k].id >= 0)) {
                  count++;
               }
            }
         }

         total[i] = count;
      }

      // Tabs are searched from the last JBOD back to the controller, so a JBOD cell wins when the
      // same ID appears in several tabs.
      for (int i = idMap.length-1 ; i >= 0 ; i--) {
         int count = 0;
         for (int j = 0 ; j < idMap[i].length; j++) {
            for (int k = 0 ; k < idMap[i][j].length; k++) {

               boolean found = false;
               // The channel is compared only when both the caller and the cell know it. If either
               // is -1, the ID alone decides the match.
               if ( chl != -1 && idMap[i][j][k].chl != -1 ) {
                  if ((idMap[i][j][k].chl == chl) && ( idMap[i][j][k].id == scsiid )) {
                     found = true;
                  }
               } else {
                  if ( idMap[i][j][k].id == scsiid ) {
                     found = true;
                  }
               }

               // count is raised before the match is checked, so the found cell's own position is
               // included. Example: tab 0 holds 12 occupied cells and the match is the 3rd
               // occupied cell of tab 1, giving 12 + 3 = 15.
               if ( (idMap[i][j][k].id >= 0)) {
                  count++;
               }

               if (found) {
                  for (int c = 0 ; c < i ; c++)
                    slot = slot + total[c];
                  slot = slot + count;

                  return slot;
               }
            }
         }
      }

      return slot;
   }

   /**
    * Same matching as getSlotByScsiID, but the result is the 1-based position within the matching
    * tab only, with no offset for earlier tabs. Returns 0 when nothing matches.
    */
   public int getSlotByScsiIDNoCumu(int chl , int scsiid) {
      int slot = 0;

      int[] total = new int[idMap.length];
      for (int i = idMap.length-1 ; i >= 0 ; i--) {
         int count = 0;
         for (int j = 0 ; j < idMap[i].length; j++) {
            for (int k = 0 ; k < idMap[i][j].length; k++) {

               boolean found = false;
               if ( chl != -1 && idMap[i][j][k].chl != -1 ) {
                  if ((idMap[i][j][k].chl == chl) && ( idMap[i][j][k].id == scsiid )) {
                     found = true;
                  }
               } else {
                  if ( idMap[i][j][k].id == scsiid ) {
                     found = true;
                  }
               }

               if( (idMap[i][j][k].id >= 0)) {
                  count++;
               }

               if(found) {

                  slot = count;

                  return slot;
               }
            }
         }
      }

      return slot;
   }

   public synchronized void initAllDisks() throws
                                           AgentException,
                                           EIException {

      // The JBOD and enclosure lists must be built before they are read here and before the view
      // grid is laid out.
      setJBODAndEnclosure();

      ArrayList JBODs = dataManager.getEIObjects(DataManager.JBOD);
      // One rotation entry per tab: the controller plus each JBOD.
      rotate_angel = new int[JBODs.size()+1];
      setUpViewByModelName();

      ArrayList disks         = new ArrayList();
      // Maps a logical channel number to its alternate logical channel. Only channels with an
      // alternate (>= 0) are entered.
      HashMap altChlMap       = new HashMap();

      ArrayList channels = dataManager.getEIObjects(10);
      if (channels != null) {
         for (int i = 0 ; i < (channels.size()) ; i++) {
            Channel chl = (Channel)channels.get(i);
            if (chl.getAltLogicalChannelNumber() >= 0) {
               altChlMap.put(new Integer(chl.getLogicalChannelNumber()),new Integer(chl.getAltLogicalChannelNumber()));
            }
         }
      }

      int[][] list = getSCSIDriveDeviceList(255,255,0);

      if (isSupportBatchEICmd()) {

         byte[][] batchEIResult =  getSCSIDriveDevice_batch(list);

         for (int i = 0 ; i < batchEIResult.length ; i++) {

            EIObject dsk = new Disk(Tool.shiftByte(batchEIResult[i],8),this);

            // For a disk on a channel that has an alternate, record the physical number of the
            // alternate channel, but only if that channel is in DRIVE mode.
            Iterator altCh = altChlMap.keySet().iterator();
            while (altCh.hasNext()) {
               Integer altLogiCh = (Integer)altCh.next();
               if (((Disk)dsk).getLogicalChannelNumber() == altLogiCh.intValue()) {
                  for (int j = 0 ; j < channels.size() ; j++) {
                     Channel chl = (Channel)channels.get(j);
                     if ((chl.getLogicalChannelNumber() == ((Integer)altChlMap.get(altLogiCh)).intValue()) && (chl.getChannelMode() == chl.DRIVE)) {
                        ((Disk)dsk).setAltPhyChannelNum(chl.getPhysicalChannelNumber());
                     }
                  }
               }
            }

            disks.add(dsk);
         }
      } else {

         long totalcost = 0L;
         // One buffer is shared by every device read in this loop. A device whose read throws
         // EIException is skipped and produces no Disk.
         byte[] data = new byte[0x98];
         for (int i = 0 ; i < list.length ; i++ ) {
            try {

            long time1 = System.currentTimeMillis() ;
            getSCSIDriveDevice(list[i][0],list[i][1],list[i][2],data);
            long time2 = System.currentTimeMillis() ;
            totalcost += (time2 - time1);

            } catch (EIException e) {
               continue;
            }

            EIObject dsk = new Disk(Tool.shiftByte(data,8),this);

            Iterator altCh = altChlMap.keySet().iterator();
            while (altCh.hasNext()) {
               Integer altLogiCh = (Integer)altCh.next();
               if (((Disk)dsk).getLogicalChannelNumber() == altLogiCh.intValue()) {
                  for (int j = 0 ; j < channels.size() ; j++) {
                     Channel chl = (Channel)channels.get(j);
                     if ((chl.getLogicalChannelNumber() == ((Integer)altChlMap.get(altLogiCh)).intValue()) && (chl.getChannelMode() == chl.DRIVE)) {
                        ((Disk)dsk).setAltPhyChannelNum(chl.getPhysicalChannelNumber());
                     }
                  }
               }
            }

            disks.add(dsk);

         }
      
      }

      // Slot assignment in setUpSlotOfEnclosure runs after the disk list is stored.
      dataManager.addData(11,disks);

      setUpSlotOfEnclosure();

   }

   public synchronized void initRemoteMediaExtents() throws
                                                            AgentException,
                                                            EIException {

      // Remote media extents are read only on 371 firmware. Otherwise list 41 is left untouched.
      if (!support371FW()) return;

      ArrayList mediaExtents = new ArrayList();
      int[][] list           = getSCSIDriveDeviceList(255,63,0);

      byte[] data = new byte[0x98];
      for (int i = 0 ; i < list.length ; i++ ) {
         try {
            getSCSIDriveDevice(false,list[i][0],list[i][1],list[i][2],data);
         } catch (EIException e) {
            continue;
         }

         EIObject me = new RemoteMediaExtent(Tool.shiftByte(data,8),this);
         mediaExtents.add(me);
      }

      dataManager.addData(41,mediaExtents);

   }

   /**
    * Refreshes the deleted-LD member list (16) for one deleted LD. Disks already tied to ldId are
    * removed, then the current members are added again.
    */
   public synchronized void initDeletedLdMember(int ldId) {

      if (!supportLGHostOnlining())
         return;

      List memDisks = dataManager.getEIObjects(16);
      LogicalDrive delLd = getDeletedLDObject(ldId);

      if (delLd != null) {

        Iterator i = memDisks.iterator();
        while (i.hasNext()) {
          Disk drv = (Disk)i.next();
          Iterator j = drv.deleteLDs.values().iterator();
          while (j.hasNext()) {
            LogicalDrive realLd = (LogicalDrive)j.next();
            if (realLd.getId() == ldId) {
              i.remove();
              // Once the disk is removed, its other deleted LDs need not be checked.
              break;
            }
          }
        }

        // Any exception, such as a member with no matching Disk, stops adding the remaining
        // members. Members already added stay in the list.
        try {
          int[][] dd = getSCSIDriveDeviceList(255,0,delLd.getId());
          for (int j = 0; j < dd.length; j++) {

            Disk drv = getDiskObject(dd[j][0],dd[j][1]);

            drv.deleteLDs.put(new Integer(delLd.getId()),delLd);
            memDisks.add(drv);
          }
        }catch (Exception e) {
          e.printStackTrace();
        }

      }

   }

   /**
    * Returns a map from disk slot number to column 3 of the member list entry. Members with no
    * Disk are skipped, and on an exception the map holds whatever was collected before it.
    */
   public synchronized HashMap getLdMember(int ldId) {
      HashMap retDisks = new HashMap();

      try {
          int[][] dd = getSCSIDriveDeviceList(255,0,ldId);
          for (int i = 0; i < dd.length; i++) {
            Disk disk = getDiskObject( dd[i][0],dd[i][1]);
            if( disk != null) {
                 retDisks.put(new Integer(disk.getSlotNumber()), new Integer(dd[i][3]));   
            }
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
      return retDisks;
      
   }
   
   public synchronized void initDeletedLdMember() {

      if (!supportLGHostOnlining())
          return;

      // The existing member list is emptied first, so a rebuild never keeps entries for LDs that
      // no longer exist. The first load finds none yet.
      if (dataManager.getEIObjects(16) == null) dataManager.addData(16, new ArrayList());
      dataManager.getEIObjects(16).clear();

      ArrayList delLds = dataManager.getEIObjects(15);
      ArrayList member = new ArrayList();

      if (delLds != null) {

          Iterator i = delLds.iterator();

          while (i.hasNext()) {

            LogicalDrive ld = (LogicalDrive)i.next();

            try {

              int[][] dd = getSCSIDriveDeviceList(255,0,ld.getId());

              for (int j = 0; j < dd.length; j++) {

                Disk drv = getDiskObject(dd[j][0],dd[j][1]);

                drv.deleteLDs.put(new Integer(ld.getId()),ld);

                // The member entry is a new Disk built from a copy of the source. Byte 16 is
                // rewritten per LD without changing the live disk's data. The live disk still gets
                // the LD in its deleteLDs.
                byte[] src = (byte[]) drv.source.clone();
                Tool.setValue(src,dd[j][3],16,1);

                Disk tmp = new Disk(src,this);

                member.add(tmp);
              }

            } catch (Exception e) {
              e.printStackTrace();
            }

          }
      }

      dataManager.addData(16, member);

   }

   public synchronized byte[] initNetworkProtocal(int protocalIdx) throws
                                                             AgentException,
                                                             EIException {


      byte[] outputData = new byte[0x100];
      byte[] inBlock    = new byte[4];
      inBlock[0]        = (byte)protocalIdx;

      Tool.setValue(inBlock,0,1,3);

      getControllerConfiguration(2,4,inBlock,outputData);

      return Tool.shiftByte(outputData,12);
   }

   public synchronized Disk getAndSetNewDisk(int logicalChlNum,
                                             int scsiid,
                                             int lun) throws
                                                                AgentException,
                                                                EIException {
      byte[] data = new byte[132];
      Disk dsk;
      
      getSCSIDriveDevice(logicalChlNum,scsiid,lun,data);

      dsk = new Disk(Tool.shiftByte(data,8),this);
      dataManager.getEIObjects(11).add(dsk);

      return dsk;
   }

   public synchronized LogicalDrive getAndSetNewLogicalDrive(int logicalID) throws
                                                                                  AgentException,
                                                                                  EIException {
      byte[] data = new byte[256];
      LogicalDrive ld;

      // Choose the reply layout for the firmware: the 347 read and parser when support347FW is
      // set, otherwise the 342 pair.
      if (support347FW) {
        getLogicalDrive347(logicalID,data);
        ld = new LogicalDrive347(Tool.shiftByte(data,8),this);
      } else {
        getLogicalDrive342(logicalID,data);
        ld = new LogicalDrive342(Tool.shiftByte(data,8),this);
      }

      dataManager.getEIObjects(12).add(ld);

      return ld;
   }

   public synchronized LogicalVolume getAndSetNewLogicalVolume(int logicalID) throws
                                                                                  AgentException,
                                                                                  EIException {
      byte[] data = null;
      LogicalVolume lv;

      if (!support349FW) {
         data = new byte[256];
         getLogicalVolume(logicalID,data);
         lv = new LogicalVolume347(Tool.shiftByte(data,8),this);
      } else {

        // On 349 firmware a volume is fetched with the logical-drive read. The high bit of byte 3
        // marks a volume, so without it the entry is rejected before it is added to list 13.
        data = new byte[256];
        getLogicalDrive347(logicalID,data);
        lv = new LogicalVolume349(Tool.shiftByte(data,8),this);

        if ((Tool.getInt(lv.source,3,1) & 0x80) != 0x80 ) {
          throw new EIException(0x62,"Get Logical Volume 349, the return entry is LD !");
        }
      }

      dataManager.getEIObjects(13).add(lv);

      return lv;
   }

   public synchronized void refreshAllSAFTEDevices() {

      Iterator i = SAFTEDevices.values().iterator();
      while (i.hasNext()) {
        List devs = (List)i.next();
        Iterator j = devs.iterator();
        while (j.hasNext()) {
          SAFTEDevice sde = (SAFTEDevice)j.next();

          // A new buffer for each device, because rawData keeps this array. Sharing one buffer
          // would make every device see the last reply.
          byte[] data = new byte[512];

          try {

            // rawData must be set before parseFields. A failure on one device is logged and the
            // others are still refreshed.
            getDeviceConfiguration(sde.descriptor,data);

            sde.rawData = data;
            sde.parseFields();
            getDeviceStatus(sde);

          } catch (Exception e) {

            Tool.printDebugMsg("refreshAllSAFTEDevices exception:" + e);
          }

        }

      }

   }

   public synchronized EIObject refreshEIObjectData(EIObject old) throws
                                                                         AgentException,
                                                                         EIException {


      EIObject newOne = null;
      // Each dataIndex maps to its configuration page/subpage or to a typed update. Indexes 12/15
      // are both logical drives and 13/28 both logical volumes. Most updates refresh the given
      // object in place.
      switch (old.dataIndex) {
         case 1 :
            newOne = updatePageData(old,0x00,0x00);
            break;
         case 2 :
            newOne = updatePageData(old,0x01,0x08);
            break;
         case 3 :
            newOne = updatePageData(old,0x02,0x01);
            break;
         case 17 :
            newOne = updatePageData(old,0x02,0x04);
            break;
         case 4 :
            newOne = updatePageData(old,0x03,0x01);
            break;
         case 5 :
            newOne = updatePageData(old,0x04,0x01);
            break;
         case 6 :
            newOne = updatePageData(old,0x05,0x01);
            break;
         case 7 :
            newOne = updatePageData(old,0x05,0x02);
            break;
         case 8 :
            newOne = updatePageData(old,0x06,0x01);
            break;
         case 9 :
            newOne = updatePageData(old,0x06,0x02);
            break;
         case 11 :
            newOne = updateDiskData((Disk)old);
            break;
         case 12 :
            newOne = updateLogicalDriveData((LogicalDrive)old);
            break;
         case 15 :
            newOne = updateLogicalDriveData((LogicalDrive)old);
            break;
         case 13 :
            newOne = updateLogicalVolumeData((LogicalVolume)old);
            break;
         case 28 :
            newOne = updateLogicalVolumeData((LogicalVolume)old);
            break;
         case 14 :
            newOne = updatePeripheralDeviceData((PeripheralDevice)old);
            break;
         case 10 :
            newOne = updateChannelData((Channel)old);
            break;
         case 19 :
            newOne = updatePageData(old,0x06,0x09);
            break;
         case 410 :
            newOne = updateIscsiIQN((IscsiIQN)old);
            break;
         case 306 :
            newOne = updateSMS((SMS)old);
            break;
         case 302 :
            newOne = updateBAS((BAS)old);
            break;
         case 303 :
            newOne = updateBAT((BAT)old);
            break;
         case 300 :
            newOne = updateSAS((SAS)old);
            break;
         case 301 :
            newOne = updateSASMediaExtent((SASMediaExtent)old);
            break;
         case 307 :
           newOne = updateSMP((SMP)old);
            break;
        
        // Unknown indexes return null, and the caller gets no refreshed object.
        default:
         ;
      }

      return newOne;

   }

   private synchronized EIObject updatePageData(EIObject old,
                                                int page,
                                                int subpage) throws
                                                                     AgentException,
                                                                     EIException {
      // The reply buffer is the page size plus 12. The same 12 is passed to shiftByte below.
      byte[] data = new byte[getPageSize(page,subpage)+12];

      // Page 2 subpage 1 is read twice, with selector 0 and then 1. The object must be a PAGE21 so
      // the second reply can go into source2.
      if (page == 0x02 && subpage == 0x01) {

         for (int c = 0 ; c < 2 ; c++) {
            byte[] inBlock = new byte[4];
            inBlock[0]     = (byte)c;
            getControllerConfiguration(page,subpage,inBlock,data);

            if ( c == 0 ) {
               ((PAGE21)old).source = Tool.shiftByte(data,12);
            } else {
               ((PAGE21)old).setSource2(Tool.shiftByte(data,12));
            }
         }

         return old;

      }

      getControllerConfiguration(page,subpage,data);
      old.source = Tool.shiftByte(data,12);

      return old;
   }

   /**
    * Re-reads the disk in place by channel, ID and LUN. With LG host onlining, it also rebuilds
    * the disk's deleted-LD links.
    */
   private synchronized Disk updateDiskData(Disk olddisk) throws
                                                                 AgentException,
                                                                 EIException {
      byte[] data = new byte[0x98];
      getSCSIDriveDevice(olddisk.getLogicalChannelNumber(),
                         olddisk.getScsiID(),
                         olddisk.getScsiLun(),
                         data);

     olddisk.source = Tool.shiftByte(data,8);

     if (supportLGHostOnlining()) {

       olddisk.deleteLDs.clear();

       ArrayList delLDs = dataManager.getEIObjects(15);
       ArrayList delLdMems = dataManager.getEIObjects(16);
       // The disk is taken out of the member list and re-added once for each deleted LD that has a
       // member in the same slot. A disk in two deleted LDs therefore appears twice.
       if (delLdMems.contains(olddisk))
          delLdMems.remove(olddisk);

       Iterator i = delLDs.iterator();
       while (i.hasNext()) {   // Start find needed disk

         LogicalDrive ld = (LogicalDrive)i.next();

         try {
           int[][] dd = getSCSIDriveDeviceList(255,0,ld.getId());
           for (int j = 0; j < dd.length; j++) {
              Disk drv = getDiskObject(dd[j][0],dd[j][1]);
              // Membership is matched by slot number, not by channel and ID.
              if (drv.getSlotNumber() == olddisk.getSlotNumber()) {
                olddisk.deleteLDs.put(new Integer(ld.getId()),ld);
                delLdMems.add(olddisk);
              }
           }
         }catch (Exception e) {
           e.printStackTrace();
         }

       }
     }

      return  olddisk;
   }

	/**
	 * get channel data from the device, and rebuild channel object.
	 * @throws AgentException,EIException
	 */
	private synchronized Channel updateChannelData(Channel oldchannel)
			throws AgentException, EIException {

		// The data page version is chosen from the firmware flags: minor 2 by default, 3 for 348
		// firmware, and 4 whenever the new IP layout is supported, which overrides 3.
		int verMain = 0;
		int verMinor = 2;
		if (support348FW) {
			verMinor = 3;
		}
		if (supportNewIPStruc()) {
			verMinor = 4;
		}
		byte[] data = new byte[252];
		
		// Only the low six bits hold the channel type, so the upper two bits are masked off before
		// comparing with Channel.Network.
		if ((oldchannel.getChannelType() & 0x3F) == Channel.Network) {
			if(oldchannel.isHost()){
				// A host network channel is read by logical channel number with type 2. Other
				// network channels are read by physical channel number with type 0.
				getChannelData(oldchannel.getLogicalChannelNumber(), 2, verMain, verMinor, data);
			}
			else{
				// first get the data of primary IP on this network connection
				getChannelData(oldchannel.getPhysicalChannelNumber(), 0, verMain, verMinor, data);
				Channel chl = new Channel(Tool.shiftByte(data, 8), this);
				int ipType = -1, V6IpType = -1;
				if (supportNewIPStruc()) {
					ipType = chl.getV6ChannelType()[0];
					V6IpType = chl.getV6ChannelType()[1];

				} else
					ipType = chl.getLANType();
				// patch the source bytes of the network channel data page with the redundant entry
				if (!chl.isNetHost() && isISCSI() && supportNewIPStruc() && isRedundantEnabled()) 
					if ((ipType > 0 && ipType <= 3) || (V6IpType > 0 && V6IpType <= 3)) {
						try {
							byte[] data2 = new byte[252];
							getChannelData(oldchannel.getPhysicalChannelNumber(), 0, verMain, verMinor, data2, (byte) 2);
							Channel rchl = new Channel(Tool.shiftByte(data2, 8), this);
							// Offsets read from a Channel are relative to its source, which is the
							// reply without its first 8 bytes, so 8 is added when writing into the
							// raw data buffer. For example, with primary AO=100, AL=40 and
							// redundant AL=40, the redundant entry goes to data[148..187] and the
							// length field at data[56] becomes 80.
							int shift = 8;
							if (chl.getAL() != 0 && chl.getAO() != 0) {
								// append the entry behind the existing primary entry
								Tool.setValue(data, Tool.getByte(rchl.source,
												rchl.getAO(), rchl.getAL()), chl
												.getAO()
												+ chl.getAL() + shift, rchl.getAL());
								// set the new total entry length
								Tool.setValue(data, chl.getAL() + rchl.getAL(),48 + shift, 2);
							} else {
								// copy the entry to its own offset
								Tool.setValue(data, Tool.getByte(rchl.source,
												rchl.getAO(), rchl.getAL()),
												rchl.getAO()
												+ shift, rchl.getAL());
								// set entry length and offset
								Tool.setValue(data, rchl.getAL(), 48 + shift, 2);
								Tool.setValue(data, rchl.getAO(), 50 + shift, 2);
							}
						} catch (EIException e) {
							// If the redundant entry cannot be read, only the primary entry is
							// kept in data and the refresh still completes.
							e.printStackTrace();
						}
					}
			}
		} else if (oldchannel.isDrive() || oldchannel.isDriveRCC())
			getChannelData(oldchannel.getLogicalChannelNumber(), 1, verMain, verMinor, data);
		else
			getChannelData(oldchannel.getPhysicalChannelNumber(), 0, verMain, verMinor, data);

		// The channel object is refreshed in place and returned. Its identifier is rebuilt after
		// the new source is set, so it reflects the fresh bytes.
		oldchannel.source = Tool.shiftByte(data, 8);
		oldchannel.initChannelIdentifier();
		return oldchannel;
	}

	/**
	 * get LD data from the device, and rebuild LD object, set the object's source
	 * @throws AgentException,EIException
	 */
	public synchronized LogicalDrive updateLogicalDriveData(
			LogicalDrive oldLd) throws AgentException, EIException {
		byte[] data = new byte[256];
		if (support347FW)
			getLogicalDrive347(oldLd.getId(), data);
		else
			getLogicalDrive342(oldLd.getId(), data);
		oldLd.source = Tool.shiftByte(data, 8);					
		updatePartitionData(oldLd, oldLd.getId());
		return oldLd;
	}
	/**
	 * get LV data from the device, and rebuild LV object, set the object's source
	 * @throws AgentException,EIException
	 */
	private synchronized LogicalVolume updateLogicalVolumeData(LogicalVolume oldLv)
											throws AgentException, EIException {
		byte[] data = null;
		// With 349 firmware a logical volume is read with the logical drive 347 command.
		if (!support349FW) {
			data = new byte[256];
			getLogicalVolume(oldLv.getId(), data);
		} else {
			data = new byte[256];
			getLogicalDrive347(oldLv.getId(), data);				
		}
		oldLv.source = Tool.shiftByte(data, 8);
		updatePartitionData(oldLv, oldLv.getId());
		return oldLv;
	}

	/**
	 * get the peripheral status structure and refresh the object's source
	 * @throws AgentException,EIException
	 */
	private synchronized PeripheralDevice updatePeripheralDeviceData(PeripheralDevice oldPeri) throws AgentException, EIException {
		byte[] outputData = new byte[28];
		getPeripheralStatusStructure(outputData);
		oldPeri.source = Tool.shiftByte(outputData, 8);
		return oldPeri;
	}

	/**
	 * get the iscsi iqn name and refresh the object's source
	 * @throws AgentException,EIException
	 */
	private synchronized IscsiIQN updateIscsiIQN(IscsiIQN oldIQN) throws AgentException, EIException {
		byte outputData[] = new byte[512];
		getISCSIHostAttribute(oldIQN.getId(),1,outputData);
		// The IQN reply carries a 28 byte header instead of the usual 8.
		oldIQN.source = Tool.shiftByte(outputData,28);
		return oldIQN;
	}

	/**
	 * peripheral structure
	 * @throws AgentException,EIException
	 */
	public synchronized void initPeripheralDevice() throws AgentException,
			EIException {
		byte[] outputData = new byte[28];
		getPeripheralStatusStructure(outputData);
		PeripheralDevice peri = new PeripheralDevice(Tool.shiftByte(outputData, 8), this);
		dataManager.addData(14, peri);
}

	/**
	 * get wwn data from the device and build data array, then store it in the data manager
	 * @throws AgentException,EIException
	 */
	public synchronized void initWWNs() throws AgentException, EIException {
		// Every returned element is cast to wwnObject, so any other element type throws
		// ClassCastException.
		Vector wwns = getHostLun_1(255,0,255);
		ArrayList WWNs = new ArrayList();
		wwnObject entry;
		for(Iterator i = wwns.iterator(); i.hasNext();){
			entry = (wwnObject)i.next();
			WWNs.add(entry);
		}
		dataManager.addData(DataManager.WWN, WWNs);
	}

	// The list is refreshed first. If that fails, the stored list is used as it is.
	public synchronized void deleteAllWWN() {
		try {
			initWWNs();
		} catch (AgentException e1) {
			e1.printStackTrace();
		} catch (EIException e1) {
			e1.printStackTrace();
		}

		ArrayList<wwnObject> wwns = dataManager.getEIObjects(DataManager.WWN);
		for (Iterator iterator = wwns.iterator(); iterator.hasNext();) {
			wwnObject wwnObject = (wwnObject) iterator.next();
			try {
				// One deleteWwn(0) is issued per stored entry. A failed call is logged and the
				// loop goes on.
				deleteWwn(0);
			} catch (AgentException e) {
				e.printStackTrace();
			} catch (EIException e) {
				e.printStackTrace();
			}
		}
	}

	// Queries every host id and LUN slot of one host channel. LUN entries are added to luns and
	// filter entries to filters, with the partition size taken from partitionData[partition][1] of
	// the LD or, if none matches, the LV.
	private synchronized void setParamOnLunObjs(int logicalChlNum, int[] ids, int lunCnt, boolean primary, ArrayList luns, ArrayList filters)
			throws AgentException, EIException {
		for (int j = 0; j < ids.length; j++) {
			for (int k = 0; k < lunCnt; k++) {
				Vector v = getHostLun_1(logicalChlNum, ids[j], k);
				for (int s = 0; s < v.size(); s++) {
					if (v.elementAt(s) instanceof lunObject) {
						lunObject lunObj = (lunObject) v.elementAt(s);
						LogicalDrive ld = getLogicalDriveObject(lunObj.getLogicalVolumeId());
						long size = -1;
						if (ld != null) {
							size = ld.partitionData[lunObj.getPartitionNo()][1];
							lunObj.setParams(primary,true, size);
						} else {
							LogicalVolume lv = getLogicalVolumeObject(lunObj.getLogicalVolumeId());
							size = lv.partitionData[lunObj.getPartitionNo()][1];
							lunObj.setParams(primary,false, size);
						}
						luns.add(lunObj);
					} else if (v.elementAt(s) instanceof filterObject) {
						
						int ldlvid = -1;
						int partIdx = -1;
						int partTag = -1;
						filterObject filterObj = (filterObject) v.elementAt(s);
						ldlvid = filterObj.getLogicalVolumeId();
						
						partIdx = filterObj.getPartitionNo();

						// if no logical drive/volume is given, try to find corresponding BAT and BAS to find out
						if ((ldlvid == 0 || ldlvid  == -1) && (filterObj.getSnapshotLVolId() != 0 && filterObj.getSnapshotLVolId() != -1)) {
							long bat_id = filterObj.getSnapshotLVolId();
							// The labelled break ends both loops at the first matching BAS.
							batLoop:
							for (Iterator ii = dataManager.getEIObjects(23).iterator(); ii.hasNext();) {
								BAT bat = (BAT) ii.next();
								if(bat.getBATUid() == bat_id)
								{
									for (Iterator i2 = dataManager.getEIObjects(22).iterator(); i2.hasNext();) {
										BAS bas = (BAS) i2.next();
										if(bas.getBASUid() == bat.getBASUid()){
											ldlvid = bas.getLdLvId();
											partTag = bas.getPartitionTag();
											break batLoop;
										}
									}
								}
							}
							// A snapshot filter is kept even when no BAS resolves it.
							if(!filters.contains(filterObj))filters.add(filterObj);
						}

						if( ldlvid !=-1 && ldlvid != 0 ){
							LogicalDrive ld = getLogicalDriveObject(ldlvid);
							long size = -1;
							if (ld != null) {
								// A partition index of -1 is taken from the partition tag found
								// through the BAS. An index past the partition table gives size 0.
								if(partIdx == -1)
									partIdx = ld.partTag2partIdx(partTag);// partIdx found out from BAS info.
								if(partIdx < ld.partitionData.length)
									size = ld.partitionData[partIdx][1];
								else
									size = 0;
								filterObj.setParams(primary, true, size);
							} else {
								LogicalVolume lv = getLogicalVolumeObject(ldlvid);
								// A filter whose id matches neither an LD nor an LV is dropped.
								if(lv == null)continue;
								if(partIdx == -1)
									partIdx = lv.partTag2partIdx(partTag);// partIdx found out from BAS info.
								if(partIdx < lv.partitionData.length)
									size = lv.partitionData[partIdx][1];
								else
									size = 0;
								filterObj.setParams(primary, false, size);
							}
							// The same filter can be returned for several id and LUN queries. The
							// contains check keeps one copy.
							if(!filters.contains(filterObj))filters.add(filterObj);
						}
						
					}
				}
			}
		}
	}

	/**
	 * Get all host LUNs and LUN filters of the host channels.
	 * @throws AgentException,EIException
	 */
	public synchronized void initAllHostLuns() throws AgentException,EIException {

		int[] iaId = null;// physical channel id
		ArrayList luns = new ArrayList();
		ArrayList filters = new ArrayList();

		// A failure to load the value list is ignored and the LUN scan still runs.
		try{getHLunValueList();}catch (Exception e) {}

		try {
			int chCnt = getPage00().getHostChannelCount();
			int i = 0;
			boolean bIdFound;
			// i is the logical host channel number searched for next. It advances only on a
			// channel whose logical number equals i and whose mode bit 0 is set, and the scan
			// stops after chCnt such channels.
			for (Iterator kk=dataManager.getEIObjects(10).iterator();kk.hasNext() &&( i < chCnt); ) {
				Channel ch = (Channel) kk.next();
				if (ch.getLogicalChannelNumber() == i){
					if ((ch.getChannelMode() & 1) == 1) {
						if (iaId != null) {
							bIdFound = false;
							for (int id = 0; id < iaId.length; id++) {
								if (ch.getPhysicalChannelNumber() == iaId[id]) {
									bIdFound = true;
									break;
								}
							}
							if (!bIdFound)
								continue;
						}
						int lunCnt = ch.getMaxSupportLun();
						int[] pids = ch.getHostIdList(true);
						int[] sids = ch.getHostIdList(false);
						setParamOnLunObjs(i,pids,lunCnt,true,luns,filters);
						setParamOnLunObjs(i,sids,lunCnt,false,luns,filters);
						i++;
					}
				}
			}
		} catch (Exception E) {
			E.printStackTrace();
		}
		dataManager.addData(DataManager.HOST_LUN_MAP,luns);
		dataManager.addData(DataManager.LUN_FILTER, filters);
	}
	private boolean isRefresh = false;
	public void setRefresh(boolean b){
		isRefresh = b;
	}
	public boolean isRefresh(){
		return isRefresh;
	}
	/**
	 * load all device data into memory
	 */
	public void initAllData() throws AgentException, EIException{
		// Order matters: LDs and LVs, then BAS/BAT, must be loaded before host LUNs, because LUN
		// sizes are looked up from them. The steps up to register() propagate errors and abort the
		// load. Later steps are each wrapped so that one failure does not stop the rest.
		initControllerPagesData();
		initLDOpProperty(false);
		
		initAllChannels();
		// peripheral structure
		initPeripheralDevice();
		//Get All SAFTE Device
		initAllSAFTEDevices();
		//Get All Disks
		initAllDisks();
		initAllLogicalDrives();
		if(supportLGHostOnlining())
			initAllDeletedLDs();
		
		initAllLogicalVolumes();
 
		register();

		try{
			initObjInterfaceIdentifierCode();
		} catch (Exception ex) {				
			ex.printStackTrace();
		}

		try {
			initAllSASAndBASAndBAT();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(isVolCopySupported_EI())
			initAllSMSAndSMP();

		try{
			preLoadPageDataValueList();
			preLoadHostSideValueList();
		}catch (Exception ee) {
			ee.printStackTrace();
		}
		//load Host luns
		try{
			initAllHostLuns();
			initWWNs();
			getAllISCSIHostAttribute();
		}catch (Exception ex) 				{
			ex.printStackTrace();
		}

		try {
			initAllMediaExtentId();
			initRemoteMediaExtents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Tool.printDebugMsg("Device: "+ uid+ ",LDs: "+ new ArrayList(dataManager.getEIObjects(12)));
		Tool.printDebugMsg("Device: "+ uid+ ",SASs: "+ new ArrayList(dataManager.getEIObjects(20)));
		Tool.printDebugMsg("Device: "+ uid+ ",SAS_MEs: "+ new ArrayList(dataManager.getEIObjects(21)));
		Tool.printDebugMsg("Device: "+ uid+ ",BASs: "+new ArrayList(dataManager.getEIObjects(22)));
		Tool.printDebugMsg("Device: "+ uid+ ",BATs: "+new ArrayList(dataManager.getEIObjects(23)));
		Tool.printDebugMsg("Device: "+ uid+ ",SMS: "+new ArrayList(dataManager.getEIObjects(31)));
		Tool.printDebugMsg("Device: "+ uid+ ",SMP: "+new ArrayList(dataManager.getEIObjects(32)));
	}
	/**
	 *  initialize deleted LD list and member in it	
	 */
	public synchronized void initAllDeletedLDs() throws AgentException,
			EIException {
		if (!supportLGHostOnlining())
			return;
		ArrayList deletedLDs = new ArrayList();

		// send message to get device entry list
		long[] list = getLogicalDriveList(-1);
		
		byte[] data = new byte[256];
		byte[][] EICmds;
		byte[][] ResultEICmds;

		if(isSupportBatchEICmd()) {

			EICmds = new byte[list.length][];
			for ( int i=0 ; i< EICmds.length ; i++) {
				EICmds[i] = cmd.getLogicalDrive347(list[i]);
			}
			ResultEICmds = this.executeBatchEICmd(EICmds);
			
			for ( int i=0 ; i<ResultEICmds.length ; i++ ) {
				try {
					// Each batch result carries its own status. An entry with an error status is
					// skipped and the others are still parsed.
					chkStatus(ResultEICmds[i]);
				} catch (EIException e) {
					 continue;
				}
				EIObject logicaldrive = new LogicalDrive347(Tool.shiftByte(ResultEICmds[i],8), this);
				deletedLDs.add(logicaldrive);
			}
		}else {
			for (int i = 0; i < list.length; i++) {
				try {
					getLogicalDrive347(list[i], data);
				} 
				catch (EIException e) { 
					 continue;
				}
				EIObject logicaldrive = new LogicalDrive347(Tool.shiftByte(data,8), this);
				deletedLDs.add(logicaldrive);
			}
			
		}
		
		dataManager.addData(15,deletedLDs);
		initDeletedLdMember();
	}

	/**
	 *  initialize LD list and member in it	
	 */
	public synchronized void initAllLogicalDrives() throws AgentException,
			EIException {
		ArrayList logicalDrives = new ArrayList();

		// send message to get device entry list
		long[] list = getLogicalDriveList(0);
		
		byte[] data = new byte[256];
		byte[][] EICmds = new byte[list.length][];
		byte[][] ResultEICmds;
		
		if(isSupportBatchEICmd()) {
			if(support347FW) {
				//GET LD 347
				int cmdindex = 0;
				// Zero ids in the list are skipped and the commands are packed from index 0. The
				// per-command path below does not skip them.
				for ( int i=0 ; i< EICmds.length ; i++) {
					if(list[i]!=0){
						EICmds[cmdindex++] = cmd.getLogicalDrive347(list[i]);
						
					}
				}
			}else {
				int cmdindex = 0;
				for ( int i=0 ; i< EICmds.length ; i++) {
					if(list[i]!=0){
						EICmds[cmdindex++] = cmd.getLogicalDrive342(list[i]);
					}
					
				}
			}
			
			ResultEICmds = this.executeBatchEICmd(EICmds);
			
			for ( int i=0 ; i<ResultEICmds.length ; i++ ) {
				try {
					chkStatus(ResultEICmds[i]);
				} catch (EIException e) {
					 continue;
				}
				EIObject logicaldrive;
				if(support347FW) logicaldrive = new LogicalDrive347(Tool.shiftByte(ResultEICmds[i],8), this);
				else logicaldrive = new LogicalDrive342(Tool.shiftByte(ResultEICmds[i],8), this);
				
				// get partitionData
				try {
					// A partition read failure is logged and the LD is still stored without
					// partition data.
					updatePartitionData(logicaldrive, ((LogicalDrive)logicaldrive).getId());
				}catch (Exception ex) {
						ex.printStackTrace();
						Tool.printDebugMsg(ex);
				}
				logicalDrives.add(logicaldrive);
			}
		}
		else {
			for (int i = 0; i < list.length; i++) {
				try {
					if(support347FW) 
					{
						getLogicalDrive347(list[i], data);
					}else{
						getLogicalDrive342(list[i], data);
					}
				} catch (EIException e) {
					 continue;
				}
					EIObject logicaldrive;
					if(support347FW) logicaldrive = new LogicalDrive347(Tool.shiftByte(data,8), this);
					else logicaldrive = new LogicalDrive342(Tool.shiftByte(data,8), this);
					
					// get partitionData
				try {
					updatePartitionData(logicaldrive, ((LogicalDrive) logicaldrive).getId());
				}catch (Exception ex) {
						ex.printStackTrace();
						Tool.printDebugMsg(ex);
				}
				logicalDrives.add(logicaldrive);
			}
		}
		dataManager.addData(12,logicalDrives);
		// Also runs from initAllData. With no logical group host onlining support it returns at
		// once.
		initAllDeletedLDs();
	}

	/**
	 *  initialize LV list and member in it	
	 */
	public synchronized void initAllLogicalVolumes()throws AgentException,EIException {
		ArrayList logicalVolumes = new ArrayList();

		long[] list = getLogicalVolumeList();
		EIObject lv;
		byte[][] EICmds = new byte[list.length][];
		byte[][] ResultEICmds;
		
		if(isSupportBatchEICmd()) {
			if (!support349FW)
			{
				for (int i=0; i<EICmds.length; i++) {
					
					EICmds[i] = cmd.getLogicalVolume(list[i]);
				}	
			}
			else { 
				for (int i=0 ; i<EICmds.length; i++)
					EICmds[i] = cmd.getLogicalDrive347(list[i]);
			}
			
			ResultEICmds = this.executeBatchEICmd(EICmds);
			
			for ( int i=0 ; i<ResultEICmds.length ; i++ ) {
				try {
					chkStatus(ResultEICmds[i]);
				} catch (EIException e) {
					 continue;
				}
				
				if (! support349FW)
					lv = new LogicalVolume347(Tool.shiftByte(ResultEICmds[i],8), this);
				else  {
					lv = new LogicalVolume349(Tool.shiftByte(ResultEICmds[i],8), this);
					// Bit 0x80 of byte 3 marks a logical volume. An LD entry here throws and
					// aborts the whole load, unlike a failed status, which only skips that entry.
					if ((Tool.getInt(lv.source,3,1) & 0x80) != 0x80) // check if LV
						throw new EIException(98,"Get Logical Volume 349, the return entry is LD !");
				}				
				try {
					updatePartitionData(lv, ((LogicalVolume)lv).getId());					
				} catch (Exception ex) {
					ex.printStackTrace();
					Tool.printDebugMsg(ex);
				}
				logicalVolumes.add(lv);
			}
		}
		else {
		
		for (int i = 0; i < list.length; i++) {
			byte[] data = null;
			try {
			if (! support349FW)
			{
				// The buffer size differs by layout: 108 bytes for the LV command, 132 bytes for
				// the LD 347 command.
				data = new byte[108];
				getLogicalVolume(list[i], data);
			}
			else {
				data = new byte[132];
				getLogicalDrive347(list[i], data);
			}
			} catch (EIException e) {
				 continue;
			}
					if (! support349FW)
						lv = new LogicalVolume347(Tool.shiftByte(data,8), this);
					else  {
						lv = new LogicalVolume349(Tool.shiftByte(data,8), this);
						// Same LV check as the batch path. An LD entry aborts the load.
						if ((Tool.getInt(lv.source,3,1) & 0x80) != 0x80) // check if LV
							throw new EIException(98,"Get Logical Volume 349, the return entry is LD !");
					}
			
					try {					
						updatePartitionData(lv, ((LogicalVolume)lv).getId());
					} catch (Exception ex) {
						ex.printStackTrace();
						Tool.printDebugMsg(ex);
					}
						logicalVolumes.add(lv);
			}	
		}
		dataManager.addData(13,logicalVolumes);
	}
	 

	/**
	 * Get the disk reserve space structure as raw output data.
	 */
	public synchronized byte[] getDiskReserveSpaceValueList(int chlLogicalNumber,int scsiId, int scsiLun) throws AgentException, EIException {
		
		byte[] outputData = new byte[512];
		byte[] dataBlock = {(byte) 0x12, 0, 0, 0};
		agent.ndPassThrough(cmd.setDisk(chlLogicalNumber,scsiId, scsiLun, dataBlock),
								outputData, deviceID);
		// chkStatus throws on an error status. The returned buffer still includes the 8 byte
		// header.
		chkStatus(outputData);
		return outputData;
	}

	/**
	 *  set statistics for device/sub system
	 */
	public synchronized void setStatistics(boolean enable) throws AgentException,
			EIException {
		// Bit 0x80 enables statistics, so enabling sends 0xC2 and disabling sends 0x42.
		int mode = 0x42;
		if (enable)
			mode |= 0x80;

		setResetStatistics(0,mode);
	}
	/**
	 *  set statistics for device, primary or secondary
	 */
	public synchronized void setStatistics(boolean enable,byte PrimaryorSecondary) throws AgentException,
			EIException {
		int mode = 0x42;
		if (enable)
			mode |= 0x80;

		setResetStatistics(0,mode,PrimaryorSecondary);
	}
	
	/**
	 * 	get read/write count statistics page of host or drive side
	 */
	public synchronized HostDriveStatisticsPage_RWCount getHostDriveStatisticPages_RWCount(boolean isHost) throws AgentException, EIException{
		byte[] outputData = new byte[276];

		byte[] parameterTargetQualifier = new byte[8];
		byte pageNum;
		byte[] dataQualifier;

		// Host statistics use page 2 and drive statistics page 3. The two halves of the target
		// qualifier are swapped between them.
		if (isHost) {
			pageNum = 2;
			parameterTargetQualifier = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
					                      (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
			dataQualifier = new byte[]{(byte) 0xE0, (byte) 0x01, (byte) 0x00, (byte) 0x00,
					               (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
		}
		else {
			pageNum = 3;
			parameterTargetQualifier = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
										  (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
			dataQualifier = new byte[]{(byte) 0xF0, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
									(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
		}

		getStatistics(pageNum,(byte)8, (byte)1,
				parameterTargetQualifier, dataQualifier, outputData);

		// The statistics reply has a 20 byte header, which is dropped before parsing.
		HostDriveStatisticsPage_RWCount count = new HostDriveStatisticsPage_RWCount(Tool.shiftByte(outputData, 20), isHost);
		return count;
	}

/*
 * Every command method is synchronized on this Device, so only one request and reply exchange runs
 * at a time per instance. Each call allocates its own reply buffer, sized for that command.
 */

	/**
	 * 取得Statistics Data(Page2,3)
	 */
	public synchronized HostDriveStatisticsPage_RWCount getHostDriveStatisticPages_RWCount(boolean isHost,
			boolean toPrimary) throws AgentException, EIException
	 {
		byte[] outputData = new byte[276];
		int pageNum;
		byte[] dataQualifier;
		byte[] parameterTargetQualifier = new byte[8];
		// Host statistics use page 2 with the first four qualifier bytes set to 0xFF. Drive
		// statistics use page 3 with the last four set.
		if (isHost) {
			pageNum = 0x02;
			parameterTargetQualifier = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00,
					0x00, 0x00 };
			dataQualifier = new byte[] { (byte) 0xe0, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		} else {
			pageNum = 0x03;
			parameterTargetQualifier = new byte[] { 0x00, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff,
					(byte) 0xff };
			dataQualifier = new byte[] { (byte) 0xf0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		}
		// The only difference between the primary and the other controller is the final argument,
		// 0x00 versus 0x02.
		if (toPrimary) {
			getStatistics(pageNum, 8, 1, parameterTargetQualifier, dataQualifier, outputData, (byte) 0x00);
		} else {
			getStatistics(pageNum, 8, 1, parameterTargetQualifier, dataQualifier, outputData, (byte) 0x02);
		}
		// The page object is built from the reply after its first 20 bytes, out of a 276-byte
		// buffer.
		HostDriveStatisticsPage_RWCount TMP = new HostDriveStatisticsPage_RWCount(Tool.shiftByte(outputData, 20),
				isHost);
		return TMP;
	}

	public synchronized int getDirtyCacheBlock() throws AgentException, EIException {
		byte[] outputData = new byte[32];
		this.getControllerConfiguration(0x03, 1, outputData);
		// The page is parsed from the reply after its first 12 bytes. The object also receives
		// this Device.
		PAGE31 DT = new PAGE31(Tool.shiftByte(outputData, 12), this);
		int rc = DT.getDirtyCacheBlock();
		return rc;
	}

// ///// -- Logicaldrive Operation

	public synchronized long[] getLogicalVolumeList() throws AgentException, EIException {
		byte[] outputData = new byte[1024];
		agent.ndPassThrough(cmd.getLogicalVolumeList(), outputData, deviceID);
		chkStatus(outputData);
		// The count is a single byte. The ids follow as 4-byte values from 0x0c, so count 3 reads
		// them at 0x0c, 0x10 and 0x14.
		int count = Tool.getInt(outputData, 0x08, 1);
		long[] lv_id = new long[count];
		for (int i = 0; i < count; i++) {
			lv_id[i] = Tool.getLong(outputData, 0x0c + i * 4, 4);
		}
		return lv_id;
	}

	/**
	 * 取得LogicalVolume所有info
	 */
	public synchronized void getLogicalVolume(long logicalVolumeId, byte[] outputData)
			throws AgentException, EIException {
			
		// Id 0 is rejected with EIException 98 before any command is sent.
		if (logicalVolumeId == 0x00) throw new EIException(98);
		
		agent.ndPassThrough(cmd.getLogicalVolume(logicalVolumeId), outputData, deviceID);
		chkStatus(outputData);

	}

	/**
	 * Fn 設定Logical Device Name
	 * 
	 * @param ld_lv
	 *            LogicalDrive/LogicalVolume
	 */
	public synchronized void setLogicalDriveName(Object ld_lv, String logicalDriveName) throws AgentException,
			EIException {
		boolean isLd = false;
		int maxLen = -1;
		if (ld_lv instanceof LogicalDrive) {
			maxLen = ((LogicalDrive) ld_lv).getIntValue("LogicalDriveNameMaximumLength");
			isLd = true;
		} else
			maxLen = ((LogicalVolume) ld_lv).getIntValue("LogicalDriveNameMaximumLength");
		// A name exactly maxLen characters long is accepted. Only longer names are rejected, and
		// that happens before anything is sent.
		if (logicalDriveName.length() > maxLen) throw new AgentException(51, "Size of LogicalDrive Name has exceeds "+ maxLen +" characters.");
		// The block is a 12-byte header (three 4-byte fields) followed by the name. A 5-character
		// name gives a 17-byte block.
		byte[] dataBlock = new byte[12+logicalDriveName.length()]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
		
		Tool.setValue(dataBlock,0x08,0,4);
		Tool.setValue(dataBlock,0x0,4,4);
		Tool.setValue(dataBlock,logicalDriveName.length(),8,4);
		Tool.setValue(dataBlock,logicalDriveName.getBytes(),12,logicalDriveName.length());
		// support348FW selects argument 2 instead of 1 in every setLogicalDrive call in this
		// class.
		agent.ndPassThrough(cmd.setLogicalDrive(0, support348FW ? 2 : 1 , 
						isLd ? 
								((LogicalDrive) ld_lv).getLogicalDriveID():
								((LogicalVolume) ld_lv).getId(),
						dataBlock),
						outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * Fn: 設定Logical Drive Write Policy
	 */
	public synchronized void setLogicalDriveWritePolicy(Object ld_lv, int writePolicy) throws AgentException,
			EIException {
		boolean isLd = false;
		if (ld_lv instanceof LogicalDrive)
			isLd = true;
		byte[] dataBlock = new byte[12]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
		
		if (!support348FW) {
			Tool.setValue(dataBlock,0x04,0,4);
			Tool.setValue(dataBlock,0x8020,4,4);
			// Older firmware takes the policy shifted left by 5, so writePolicy 1 is sent as 0x20.
			// On 348 firmware the value is sent unshifted.
			Tool.setValue(dataBlock,writePolicy << 5,8,4);		
		}else {
			Tool.setValue(dataBlock,0x0B,0,4);
			Tool.setValue(dataBlock,0x03,4,4);
			Tool.setValue(dataBlock,writePolicy,8,4);
		}
		agent.ndPassThrough(
				cmd.setLogicalDrive(0, support348FW ? 2 : 1,
						isLd ? 
								((LogicalDrive) ld_lv).getLogicalDriveID():
								((LogicalVolume) ld_lv).getId(),						dataBlock),
						outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * Fn: LogicalDrive Undelete
	 * 
	 * @return LogicalDriveStatus / LogicalDrive State
	 */
	public synchronized int undeleteLogicalDrive(LogicalDrive ld) throws AgentException, EIException {
		byte[] dataBlock = new byte[12]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
		
		Tool.setValue(dataBlock,0x11,0,4);
		Tool.setValue(dataBlock,0x04,4,4);
		Tool.setValue(dataBlock,0x00,8,4);
		agent.ndPassThrough(cmd.setLogicalDrive(0, support348FW ? 2 : 1 , ld.getId(), dataBlock), outputData,
				deviceID);
		// The cache under key 0xf is updated without chkStatus. The caller receives the two-byte
		// state at offset 4 and must judge the outcome from it.
		dataManager.getEIObjects(0xf).remove(ld);
		return Tool.getInt(outputData, 4, 2);
	}

	/**
	 * LogicalDrive SetOffline
	 * 
	 * @return LogicalDriveStatus / LogicalDrive State
	 */
	public synchronized int setLogicalDriveOffline(int id) throws AgentException, EIException {
		byte[] dataBlock = new byte[12]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
		Tool.setValue(dataBlock,0x11,0,4);
		Tool.setValue(dataBlock,0x02,4,4);
		Tool.setValue(dataBlock,0x02,8,4);
		agent.ndPassThrough(cmd.setLogicalDrive(0, support348FW ? 2 : 1 , id, dataBlock), outputData, deviceID);
		// No chkStatus here: the two-byte state at offset 4 is returned for the caller to judge.
		return Tool.getInt(outputData, 4, 2);
	}

	/**
	 * LogicalDrive SetOnline
	 * 
	 * @return LogicalDriveStatus / LogicalDrive State
	 */
	public synchronized int setLogicalDriveOnline(int id) throws AgentException, EIException {
		byte[] dataBlock = new byte[12]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
	
		Tool.setValue(dataBlock,0x0011,0,4);
		Tool.setValue(dataBlock,0x0003,4,4);
		Tool.setValue(dataBlock,0x0000,8,4);
	
		agent.ndPassThrough(cmd.setLogicalDrive(0, support348FW ? 2 : 1 , id, dataBlock), outputData, deviceID);
		return Tool.getInt(outputData, 4, 2);
	}

	/**
	 * LogicalDrive Clear State
	 * 
	 * @return LogicalDriveStatus / LogicalDrive State
	 */
	public synchronized int clearLogicalDriveState(int id) throws AgentException, EIException {
		byte[] dataBlock = new byte[12]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
		Tool.setValue(dataBlock,0x11,0,4);
		Tool.setValue(dataBlock,0x03,4,4);
		Tool.setValue(dataBlock,0x03,8,4);
		agent.ndPassThrough(cmd.setLogicalDrive(0, support348FW ? 2 : 1 , id, dataBlock), outputData, deviceID);
		return Tool.getInt(outputData, 4, 2);
	}

	/**
	 * 刪除Logical Drive
	 */
	public synchronized void deleteLogicalDrive(LogicalDrive LD) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.deleteLogicalDrive(LD.getLogicalDriveID()), outputData, deviceID);
		chkStatus(outputData);
		
		// DataManagerProcess
		Iterator ite = dataManager.getEIObjects(0xc).iterator();
		while (ite.hasNext()){
			LogicalDrive tmpRealLD = (LogicalDrive) ite.next();
			if (tmpRealLD.getId() == LD.getId()){
				ite.remove();
				break;
			}
			
		}

	}

	public synchronized void deleteLogicalDrive(int LDID) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.deleteLogicalDrive(LDID), outputData, deviceID);
		chkStatus(outputData);
		
		// DataManagerProcess
		Iterator ite = dataManager.getEIObjects(0xc).iterator();
		while (ite.hasNext()){
			LogicalDrive tmpRealLD = (LogicalDrive) ite.next();
			if (tmpRealLD.getId() == LDID){
				ite.remove();
				break;
			}
		}
	}

	/**
	 * 中斷/取消在進行中的Logical Drive
	 */
	public synchronized void abortLogicalDrive(LogicalDrive LD) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.abortLogicalDrive(LD.getLogicalDriveID()), outputData, deviceID);
		chkStatus(outputData);
		// DataManagerProcess
		dataManager.getEIObjects(0xc).remove(LD);
	}

	/**
	 * Fn: Shutdown Logical Drive
	 */
	public synchronized void shutdownLogicalDrive(int logicalDriveId) throws AgentException, EIException {
		byte[] dataBlock = new byte[12]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
		
		Tool.setValue(dataBlock,0x05,0,4);
		Tool.setValue(dataBlock,0x80,4,4);
		Tool.setValue(dataBlock,0x80,8,4);
		agent
				.ndPassThrough(cmd.shutdownLogicalDrive(logicalDriveId, dataBlock), outputData,
						deviceID);
		chkStatus(outputData);
	}

	public synchronized void setDiskMediaScanAbort(int logicalDriveId) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.deleteLogicalDrive(logicalDriveId), outputData, deviceID);
		chkStatus(outputData);
	}


	/**
	 * 指定LogicaDrive/logicalVolume之Assign Controller
	 * 
	 * 
	 * 
	 * @param ld_lv
	 *            LogicalDrive/LogicalVolume
	 * @param assign
	 *            0:Primary 1:Secondary
	 */
	public synchronized void setLogicalDriveAssignController(Object ld_lv, int assign) throws AgentException, EIException {
		boolean isLd = false;
		if (ld_lv instanceof LogicalDrive) isLd = true;
		byte[] dataBlock = new byte[12]; // 0xc Length of request parameter
		byte[] outputData = new byte[8]; // 0x8 Length of return data
		if (!support348FW) {
			Tool.setValue(dataBlock,0x04,0,4);
			Tool.setValue(dataBlock,0x0080,4,4);
			// On older firmware assign goes to bit 7: 0 stays 0 and 1 becomes 0x80, matching the
			// 0x0080 written at offset 4.
			Tool.setValue(dataBlock,assign << 7,8,4);
		}else {
			Tool.setValue(dataBlock,0x0B,0,4);
			Tool.setValue(dataBlock,0x0C,4,4);
			// On 348 firmware the field holds 8 for assign 0 and 12 for any other value, not the
			// shifted form used above.
			Tool.setValue(dataBlock, (assign == 0 ) ? 8 : 12,8,4);
		}
		agent
			.ndPassThrough(
				cmd.setLogicalDrive(0, support348FW ? 2 : 1,
						isLd ? 
								((LogicalDrive) ld_lv).getLogicalDriveID():
								((LogicalVolume) ld_lv).getId(),
						dataBlock),
				outputData, deviceID);
		chkStatus(outputData);
		
	}

	/**
	 * Fn: 設定Logical Drive 之Expand
	 * 
	 * @param expand
	 *            new size, shifted left by 11 before it is sent
	 */
	public synchronized void setLogicalDriveExpand(LogicalDrive ld, long expand,
			boolean online) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		int id = -1;
		long size = -1;
		id = ld.getId();
		// The size sent is expand * 2048, for example expand 3 becomes 6144. A long is used so the
		// shift does not wrap at 32 bits.
		size = (expand << 11);
		agent.ndPassThrough(cmd.expandLogicalDrive(true, id, size, online),
				outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * Fn: 設定Logical Drive 之Expand Abort
	 * 
	 */
	public synchronized void setLogicalDriveExpandAbort(Object ld_lv) throws AgentException, EIException {
		boolean isLd = false;
		if (ld_lv instanceof LogicalDrive)
			isLd = true;
		byte[] outputData = new byte[8];
		agent.ndPassThrough(
				cmd.LogicalDriveExpandAbort(isLd ? 
						((LogicalDrive) ld_lv).getLogicalDriveID():
						((LogicalVolume) ld_lv).getId()),
						outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized int getLogicalDriveExpandCompletedStatus(LogicalDrive ld) throws AgentException, EIException {
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()),
				outputData, deviceID);
		// A state value of 1 returns -1 before chkStatus runs, so callers polling progress get -1
		// instead of an exception while the drive is not ready.
		if (Tool.getInt(outputData, 4, 2) == 1) // State != ready
			return -1;
		chkStatus(outputData);
		int offset = 8;
		// Bit 0x01 of byte 7 inserts an 8-byte block first, moving total from offset 8 to 16 and
		// completed from 12 to 20.
		if ((Tool.getInt(outputData, 7, 1) & 0x01) > 0)
			offset += 8; // Task Flags有Initialize flag
		int total = Tool.getInt(outputData, offset, 4);
		// A zero total is replaced by 1. Float division by zero would give Infinity, and the int
		// cast would turn that into Integer.MAX_VALUE instead of a percentage.
		total = total == 0 ? 1 : total;
		int completed = Tool.getInt(outputData, offset + 4, 4);
		// Worked example: completed 250 and total 1000 give floor(100 * 0.25) = 25. The float
		// division keeps the fraction, so 999 of 1000 yields 99 rather than 0.
		int percentage = (int) Math.floor(100 * ((float) completed / total));
		return percentage;
	}

	/**
	 * 將指定的設備加入LogicalDrive中
	 */
	public synchronized void setLogicalDriveAddDisks(LogicalDrive ld, ArrayList disks) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveAddDisks(ld.getLogicalDriveID(), disks), outputData, 
				deviceID);
		// The reply is dumped in hex before the status check, so it is printed even when chkStatus
		// then throws.
		Tool.printHexBytes(outputData,"setLogicalDriveAddDisks o");
		chkStatus(outputData);
	}

	/**
	 * 設定Logical Volume Migrate
	 */
	public synchronized void setLogicalVolumeMigrate(LogicalVolume lv, int variation, int raidNLevel, ArrayList LDs) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd
				.LogicalVolumeMigrate(lv.getId(), lv.getStripeIndex(), lv
						.getLvRaidLev(), variation, raidNLevel, lv.getSize(), LDs),
						outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * 設定LogicalDrive Migrate continue
	 */
	public synchronized void setLogicalDriveMigrateConti(LogicalDrive ld) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRebuildMigrateConti(ld
				.getLogicalDriveID()), outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * 設定Logical Drive Migrate
	 */
	public synchronized void setLogicalDriveMigrate(LogicalDrive ld, int stripIdx, int raidLev, int variation, int raidNLevel, long drvSize, ArrayList disks) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd
				.LogicalDriveMigrate(ld.getLogicalDriveID(), stripIdx, raidLev,
						variation, raidNLevel, drvSize, disks), outputData,
				deviceID);
		chkStatus(outputData);
	}

	public synchronized int getLogicalDriveAddDisksCompletedStatus(LogicalDrive ld) throws AgentException, EIException {
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()),
				outputData, deviceID);
		if (Tool.getInt(outputData, 4, 2) == 1) // State != ready
			return -1;
		chkStatus(outputData);
		int offset = 8;
		// Bit 0x01 of byte 7 adds one 8-byte block and bit 0x02 adds another. With both set, total
		// sits at bytes 24..27 and completed at 28..31, which exactly fills the 32-byte reply.
		if ((Tool.getInt(outputData, 7, 1) & 0x01) > 0)
			offset = offset + 8; // Task Flags有Initialize flag
		if ((Tool.getInt(outputData, 7, 1) & 0x02) > 0)
			offset = offset + 8; // Task Flags有Regenerate Parity flag
		int total = Tool.getInt(outputData, offset, 4);
		// The same guard appears in the other progress readers below. With two flags set, the
		// offsets used here reach byte 31 of the 32-byte reply.
		total = total == 0 ? 1 : total; // 如果Reserved Data欄位裡的值錯誤會造成無限大的錯誤,且無法經Exception抓到
		int completed = Tool.getInt(outputData, offset + 4, 4);
		int percentage = (int) Math.floor(100 * ((float) completed / total));
		return percentage;

	}

	public synchronized int getLogicalVolumeAddLDCompletedStatus(LogicalVolume lv) throws AgentException, EIException {
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(lv.getId()),
				outputData, deviceID);
		if (Tool.getInt(outputData, 4, 2) == 1) // State != ready
			return -1;
		chkStatus(outputData);
		int offset = 8;
		if ((Tool.getInt(outputData, 7, 1) & 0x01) > 0) offset = offset + 8; // Task Flags有Initialize flag
		if ((Tool.getInt(outputData, 7, 1) & 0x02) > 0)	offset = offset + 8; // Task Flags有Regenerate Parity flag
		int total = Tool.getInt(outputData, offset, 4);
		total = total == 0 ? 1 : total; // 如果Reserved Data欄位裡的值錯誤會造成無限大的錯誤,且無法經Exception抓到
		int completed = Tool.getInt(outputData, offset + 4, 4);
		int percentage = (int) Math.floor(100 * ((float) completed / total));
		return percentage;

	}

	public synchronized int getLogicalDriveInitializationCompletedStatus(LogicalDrive ld) throws AgentException, EIException {
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()),
				outputData, deviceID);
		if (Tool.getInt(outputData, 4, 2) == 1) // State != ready
			return -1;
		chkStatus(outputData);
		int offset = 8;
		if ((Tool.getInt(outputData, 7, 1) & 0x01) > 0)
			offset += 8; // Task Flags有Initialize flag
		int total = Tool.getInt(outputData, offset, 4);
		total = total == 0 ? 1 : total;
		int completed = Tool.getInt(outputData, offset + 4, 4);
		int percentage = (int) Math.floor(100 * ((float) completed / total));
		return percentage;

	}

	/**
	 * 取得LogicalVolume Initialization Completed Status
	 */
	public synchronized int getLogicalVolumeInitializationCompletedStatus(LogicalVolume lv) throws AgentException, EIException {
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(lv.getId()),
				outputData, deviceID);
		if (Tool.getInt(outputData, 4, 2) == 1) // State != ready
			return -1;
		chkStatus(outputData);
		int offset = 8;
		if ((Tool.getInt(outputData, 7, 1) & 0x01) > 0)
			offset += 8; // Task Flags有Initialize flag
		int total = Tool.getInt(outputData, offset, 4);
		total = total == 0 ? 1 : total;
		int completed = Tool.getInt(outputData, offset + 4, 4);
		int percentage = (int) Math.floor(100 * ((float) completed / total));
		return percentage;
	}

	/**
	 * 設定Logical Drive Regenerate Parity
	 */
	public synchronized void setLogicalDriveRegenerateParity(LogicalDrive ld, int flag) throws AgentException, EIException {
		boolean isLd = false;
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParity(true, ld.getLogicalDriveID(),flag),
				outputData, deviceID);
		chkStatus(outputData);
	}
	public synchronized void setLogicalVolumeRegenerateParity(LogicalVolume lv, int flag) throws AgentException, EIException {
		boolean isLd = false;
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParity(false, lv.getId(),flag),
				outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * 設定Logical Drive Regenerate Parity Abort
	 */
	public synchronized void setLogicalDriveRegenerateParityAbort(LogicalDrive ld) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParityAbort(ld
				.getLogicalDriveID()), outputData, deviceID);
		chkStatus(outputData);
	}
	public synchronized void setLogicalVolumeRegenerateParityAbort(LogicalVolume lv) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.LogicalDriveRegenerateParityAbort(
				lv.getId()), outputData, deviceID);
		chkStatus(outputData);
	}
	/**
	 * 設定Logical Drive Rebuild
	 * 
	 * 
	 * @param ld_lv
	 *            LogicalDrive/ LogicalVolume
	 */
	public synchronized void setLogicalDriveRebuild(Object ld_lv) throws AgentException, EIException {
		boolean isLd = false;
		if (ld_lv instanceof LogicalDrive)
			isLd = true;
		byte[] outputData = new byte[8];
		// A LogicalDrive contributes getLogicalDriveID, while any other object is cast to
		// LogicalVolume and contributes getId.
		agent.ndPassThrough(cmd.LogicalDriveRebuild(isLd ? ((LogicalDrive) ld_lv)
				.getLogicalDriveID() : ((LogicalVolume) ld_lv).getId()),
				outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * 設定Logical Drive Rebuild Abort
	 * 
	 * 
	 * @param ld_lv
	 *            LogicalDrive/ LogicalVolume
	 */
	public synchronized void setLogicalDriveRebuildAbort(Object ld_lv) throws AgentException, EIException {
		boolean isLd = false;
		if (ld_lv instanceof LogicalDrive)
			isLd = true;
		byte[] outputData = new byte[8];
		// The same command builder as setLogicalDriveRegenerateParityAbort is used, with either a
		// drive id or a volume id.
		agent.ndPassThrough(cmd
				.LogicalDriveRegenerateParityAbort(isLd ? ((LogicalDrive) ld_lv)
						.getLogicalDriveID()
						: ((LogicalVolume) ld_lv).getId()), outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * 設定Logical Drive Rebuild/Migrate Continue status
	 * 
	 * 
	 * @param ld_lv
	 *            LogicalDrive/ LogicalVolume
	 */
	public synchronized void setRebuildAddConti(Object ld_lv) throws AgentException, EIException {
		boolean isLd = false;
		if (ld_lv instanceof LogicalDrive)
			isLd = true;
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd
				.LogicalDriveRebuildAddConti(isLd ? ((LogicalDrive) ld_lv)
						.getLogicalDriveID() : ((LogicalVolume) ld_lv).getId()),
				outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * 設定Logical Drive Rebuild/Migrate Continue status
	 */
	public synchronized void setRebuildMigrationConti(LogicalDrive ld) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent
				.ndPassThrough(cmd.LogicalDriveRebuildAddConti(ld
						.getLogicalDriveID()), outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * 取得LD Regenerate Parity Complete Status
	 */
	public synchronized int getLogicalDriveRegenerateParityCompletedStatus(LogicalDrive ld) throws AgentException, EIException {
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()),
				outputData, deviceID);
		if (Tool.getInt(outputData, 4, 2) == 1) // State != ready
			return -1;
		chkStatus(outputData);

		// This reply has no optional blocks, so total and completed are always read at the fixed
		// offsets 8 and 12 whatever byte 7 holds.
		int total = Tool.getInt(outputData, 8, 4);
		total = total == 0 ? 1 : total;
		int completed = Tool.getInt(outputData, 12, 4);
		int percentage = (int) Math.floor(100 * ((float) completed / total));
		return percentage;

	}

	/**
	 * 取得LV Regenerate Parity Complete Status
	 */
	public synchronized int getLogicalVolumeRegenerateParityCompletedStatus(LogicalVolume lv) throws AgentException, EIException {
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(lv.getId()),
				outputData, deviceID);
		if (Tool.getInt(outputData, 4, 2) == 1) // State != ready
			return -1;
		chkStatus(outputData);

		int total = Tool.getInt(outputData, 8, 4);
		total = total == 0 ? 1 : total;
		int completed = Tool.getInt(outputData, 12, 4);
		int percentage = (int) Math.floor(100 * ((float) completed / total));
		return percentage;

	}

/*
 * Each device call sends one command through agent.ndPassThrough for this deviceID and passes the
 * reply to chkStatus before reading any data. The synchronized methods run one at a time on an
 * instance.
 */

	public synchronized int
	getLogicalDriveRebuildingCompletedStatus(LogicalDrive ld)
	throws AgentException,EIException{
		int ret=-1;
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()),
		outputData,deviceID);
		// A value of 1 in reply bytes 4-5 returns -1 before chkStatus runs, so callers must treat
		// -1 as "no progress available".
		if(Tool.getInt(outputData,4,2)==1)
		return ret;
		chkStatus(outputData);
		int total=Tool.getInt(outputData,8,4);
		// A zero total becomes 1 so the division below cannot divide by zero.
		total=total==0?1:total;
		int completed=Tool.getInt(outputData,12,4);
		// Float division, then floor. For example, 150 of 400 gives 37.5, returned as 37.
		ret=(int)Math.floor( 100*((float)completed/(float)total) );
		return ret;
	}

	public synchronized int
	getLogicalDriveAddSpareCompletedStatus(LogicalDrive ld)
	throws AgentException,EIException{
		int ret=-1;
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedLogicalDrive(ld.getLogicalDriveID()),
		outputData,deviceID);
		chkStatus(outputData);
		int offset=8;
		// Bits 0 and 1 of byte 7 each push the counters 8 bytes further on. With both set, total
		// is read from bytes 24-27 and completed from bytes 28-31, which is still inside the
		// 32-byte buffer.
		if(( Tool.getInt(outputData,7,1) & 0x01)>0)
		offset += 8 ;
		if(( Tool.getInt(outputData,7,1) & 0x02)>0)
		offset += 8 ;
		int total=Tool.getInt(outputData,offset,4);
		total=total==0?1:total;
		int completed=Tool.getInt(outputData,offset+4,4);
		ret=(int)Math.floor( 100*((float)completed/(float)total) );
		return ret;
	}

  public synchronized void
	addSpareDisk(int modeFlag,int logicalDriveId, Disk disk)
	throws AgentException,EIException{
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.AddSpareDisk(support347FW,logicalDriveId,disk.getLogicalChannelNumber(),
					   disk.getScsiID(),disk.getIntValue("SCSILUN"),modeFlag),
					   outputData,deviceID);
		chkStatus(outputData);
		return;
	}

	public synchronized void
	setDiskMediaScan(Disk disk,int mode,int priority)
	throws AgentException,EIException{
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.DiskMediaScan(mode,priority,disk.getLogicalChannelNumber(), disk.getScsiID(),disk.getIntValue("SCSILUN")),
					   outputData,deviceID);
		chkStatus(outputData);
		return;
	}

	public synchronized void
	setDiskMediaScanAbort(Disk disk)
	throws AgentException,EIException{
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.DiskMediaScanAbort( disk.getLogicalChannelNumber(), disk.getScsiID(),disk.getIntValue("SCSILUN")),
					   outputData,deviceID);
		chkStatus(outputData);
		return;
	}

	public synchronized int[]
	getLogicalMediaScanCompletedStatus(int logicalChannelId,int scsiId,int scsiLun)
	throws AgentException,EIException{
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedDiskMediaScan(logicalChannelId,scsiId,scsiLun),
					   outputData,deviceID);
		// Bytes 4-5 equal to 1 yields {-1, -1} without calling chkStatus.
		if(Tool.getInt(outputData,4,2)==1){
			int[] ret2=new int[2];
			ret2[0]=-1 ;
			ret2[1]=-1 ;
			return ret2;
		}
		chkStatus(outputData);
		int offset=8;
		// A value of 0x11 in byte 6 moves the block 8 bytes on. At offset 16, ret2[0] reads bytes
		// 24-27, which is still inside the 32-byte reply.
		if(Tool.getInt(outputData,6,1)==0x11)
			offset+=8 ;
		int[] ret2=new int[2];
		int total=Tool.getInt(outputData,offset,4);
		total=total==0?1:total;
		int completed=Tool.getInt(outputData,offset+4,4);
		ret2[0]=Tool.getInt(outputData,offset+8,4);
		// This is integer arithmetic, so the percentage truncates. For example, 7 of 9 gives 77.
		ret2[1]=(int)Math.floor( 100*completed/total );
		return ret2;
	}

	public synchronized int
	getLogicalDriveCloneCompletedStatus(int logicalChannelId,int scsiId,int scsiLun)
	throws AgentException,EIException{
		int ret=-1;
		byte[] outputData = new byte[32];
		agent.ndPassThrough(cmd.completedDiskMediaScan(logicalChannelId,scsiId,scsiLun),
					   outputData,deviceID);
		if(Tool.getInt(outputData,4,2)==1)
			return ret;
		chkStatus(outputData);
		int total=Tool.getInt(outputData,8,4);
		total=total==0?1:total;
		int completed=Tool.getInt(outputData,12,4);
		ret=(int)Math.floor( 100*completed/total );
		return ret;
	}

	public synchronized ArrayList
	getFreeDiskList(){
		ArrayList retDisks=new ArrayList();
		ArrayList disks=dataManager.getEIObjects(11);
		for(int i=0;i<disks.size();i++){
			Disk disk=(Disk)disks.get(i);
			// Only disks with logical drive ID 0 and drive status 0 or 2 are returned.
			if(disk.getLogicalDriveID()!=0)
				continue;
			if((disk.getDriveStatus()==0)||(disk.getDriveStatus()==2)){
				retDisks.add(disk);
			}
		}
		return retDisks;
	}

	public synchronized ArrayList
	getFreeLogicalDriveList()
	throws AgentException,EIException{
		ArrayList retLds=new ArrayList();
		ArrayList lds=dataManager.getEIObjects(12);
		int j=0;
		for(int i=0;i<lds.size();i++){
			LogicalDrive ld=(LogicalDrive)lds.get(i);
			// This sends one partition query per logical drive. Each result must hold a Vector at
			// index 1 with at least two elements.
			ArrayList partList = getPartitionAllList(ld.getLogicalDriveID());
			Vector part = (Vector)( partList.get(1) );
			String size =(String)part.elementAt(1);
			if(size.equals("")){
				retLds.add(j++,ld);
			}
		}
		return retLds;
	}

	public ValidValueList[]
  getLogicalDriveStripeValueList()
	throws AgentException,EIException{
		// The six lists come from stripe indexes 2 to 7. Both branches fill rc in that order.
		ValidValueList[] rc=new ValidValueList[6];

		if (this.isSupportBatchEICmd()) {
			byte[][] EICmds = new byte[rc.length][];
			for(int i=0;i<EICmds.length;i++){
				EICmds[i] = cmd.getLogicalDriveStripValueList(i+2);
			}

			// Replies are matched to requests by position.
			byte[][] ResultEICmds = executeBatchEICmd(EICmds);
			for(int i=0;i<6;i++){
				chkStatus(ResultEICmds[i]);
				// The first 8 reply bytes are the header checked by chkStatus. The list starts
				// after them.
				ValidValueList value=new ValidValueList( Tool.shiftByte(ResultEICmds[i],8),this);
				rc[i] = value;
			}
		}else {
			for(int i=0;i<6;i++){
				byte[] outputData=new byte[52];
				agent.ndPassThrough(cmd.getLogicalDriveStripValueList(i+2),
					   outputData,deviceID);
				chkStatus(outputData);
				ValidValueList value=new ValidValueList( Tool.shiftByte(outputData,8),this);
				rc[i] = value;
			}
		}
		return rc;
  }
  HashMap HostSideValidValueListCache = new HashMap();
  public void preLoadHostSideValueList() throws AgentException, EIException {
    if(this.isSupportBatchEICmd()){
    }
    // A failed entry is printed and skipped, so the remaining entries still load. A skipped key
    // stays uncached, and later lookups query the device again.
    for(int i=0;i<HostSideValidValueListIndex.length;i++){
      int page = HostSideValidValueListIndex[i][0];
      int subpage = HostSideValidValueListIndex[i][1];
      int dataindex = HostSideValidValueListIndex[i][2];
      // Keys are decimal, so {0x06,0x01,0x04} becomes "6_1_4". getHostSideValidValueList must
      // build the same format.
      String hashkey=page+"_"+subpage+"_"+dataindex;
      try{
        HostSideValidValueList rc = getHostSideValidValueList(page, subpage, dataindex);
        HostSideValidValueListCache.put(hashkey, rc);
      }catch(Exception e){
        e.printStackTrace();
      }
    }
  }

	public HostSideValidValueList
	getHostSideValidValueList(int page,int subpage,int index)
	throws AgentException,EIException{
    String hashkey=page+"_"+subpage+"_"+index;
    // A cache hit returns the stored instance. A miss queries the device but does not store the
    // result, so only preLoadHostSideValueList fills this cache.
    if(HostSideValidValueListCache.get(hashkey)!=null){
      HostSideValidValueList rc= (HostSideValidValueList)HostSideValidValueListCache.get(hashkey);
      return rc;
    }
		byte[] outputData=new byte[216];
		agent.ndPassThrough(cmd.getPageValidValueList(page,subpage,index),
					   outputData,deviceID);
		chkStatus(outputData);
		HostSideValidValueList rc=new HostSideValidValueList( Tool.shiftByte(outputData,16),this );
		return rc;
	}

  HashMap PageDataValidValueListCache = new HashMap();

  public void preLoadPageDataValueList() throws AgentException, EIException {
    if(this.isSupportBatchEICmd()){
      byte[][] EICmds = new byte[PageDataValidValueListIndex.length][];
      for(int i=0;i<EICmds.length;i++){
        int page = PageDataValidValueListIndex[i][0];
        int subpage = PageDataValidValueListIndex[i][1];
        int dataindex = PageDataValidValueListIndex[i][2];
        EICmds[i] = cmd.getPageValidValueList(page, subpage, dataindex);
      }
      // Reply i is decoded with PageDataValidValueListIndex[i], so the reply order must match the
      // command order.
      byte[][] ReturnEICmds = executeBatchEICmd(EICmds);
      for(int i=0;i<ReturnEICmds.length;i++){
        int page = PageDataValidValueListIndex[i][0];
        int subpage = PageDataValidValueListIndex[i][1];
        int dataindex = PageDataValidValueListIndex[i][2];
        String hashkey=page+"_"+subpage+"_"+dataindex;
        try{
          // Each entry has its own try, so one bad status drops only that key.
          chkStatus( ReturnEICmds[i] );
          // Page replies have a 16-byte header, not the 8 bytes used for stripe lists.
          ValidValueList rc=new ValidValueList( Tool.shiftByte(ReturnEICmds[i],16),this );
          PageDataValidValueListCache.put(hashkey, rc);
        }catch(Exception ee){
          ee.printStackTrace();
        }
      }

    }else{
      for(int i=0;i<PageDataValidValueListIndex.length;i++){
        int page = PageDataValidValueListIndex[i][0];
        int subpage = PageDataValidValueListIndex[i][1];
        int dataindex = PageDataValidValueListIndex[i][2];
        String hashkey=page+"_"+subpage+"_"+dataindex;
        try{
          ValidValueList value =  getPageDataValueList(page, subpage, dataindex);
          PageDataValidValueListCache.put(hashkey, value);
        }catch(Exception e){
          e.printStackTrace();
        }
      }
    }
  }

	public ValidValueList
	getPageDataValueList(int page,int subpage,int index)
	throws AgentException,EIException{
    String hashkey=page+"_"+subpage+"_"+index;
    // This reads the cache that preLoadPageDataValueList fills. A miss is fetched but not stored.
    if(PageDataValidValueListCache.get(hashkey)!=null){
      ValidValueList rc= (ValidValueList)PageDataValidValueListCache.get(hashkey);
      return rc;
    }
		byte[] outputData=new byte[104];
		agent.ndPassThrough(cmd.getPageValidValueList(page,
								subpage,
								index),
						outputData, deviceID);
		chkStatus(outputData);
		ValidValueList rc=new ValidValueList( Tool.shiftByte(outputData,16), this );
		return rc;
	}

	public AvOptimizationDescriptor
	getAvOptDescriptor(int page,int subpage,int index)
	throws AgentException,EIException{
		// This method has no cache and uses a larger reply buffer than getPageDataValueList.
		byte[] outputData=new byte[136];
		agent.ndPassThrough(cmd.getPageValidValueList(page,
								subpage,
								index),
						outputData, deviceID);
		chkStatus(outputData);
		AvOptimizationDescriptor rc=new AvOptimizationDescriptor( Tool.shiftByte(outputData,16), this );
		return rc;
	}

	public ValidValueList
	getPageDataValueList(int page,int subpage,byte[] spec,int index,int bit)
	throws AgentException,EIException{
		int specLength=0;
		// A null spec counts as length 0. The spec length is added both to the buffer size and to
		// the header skipped before parsing.
		if(spec!=null)
			specLength=spec.length;
		byte[] outputData=new byte[104+specLength];
		agent.ndPassThrough(cmd.getPageValidValueList(page,
								subpage,
								spec,
								index,
								bit),
						outputData, deviceID);
		chkStatus(outputData);
		ValidValueList rc=new ValidValueList( Tool.shiftByte(outputData,16+specLength), this );
		return rc;
	}


	public synchronized LogicalDrive342
	createAndGetLogicalDrive342(int raidLev,int stripeIdx,
		boolean mapLun,boolean mapSpare,boolean mapVolume,boolean initOnLine,int writePolicy,
		int assignCtlr,long drvSize,ArrayList disks,int spareCount,int reserve)
	throws AgentException,EIException{
		byte[] outputData=new byte[12];
		// The block is a 16-byte header plus one 4-byte entry per disk, so 3 disks take 28 bytes.
		byte[] dataBlock=new byte[16+4*disks.size()];

		// logicalDriveID=00
		Tool.setValue(dataBlock,0,0,4);

		Tool.setValue(dataBlock,raidLev,4,1);
		Tool.setValue(dataBlock,(byte)stripeIdx,5,1);
		int flg=0;
		if(mapLun)	flg |= 1;
		int onlineDrvCount=disks.size();
		if(mapSpare)	flg |= 2;
		if(mapVolume)	flg |= 4;
		if(initOnLine)
			flg |= 0x10;
		// Flag layout: mapLun is bit 0, mapSpare bit 1, mapVolume bit 2, initOnLine bit 4,
		// writePolicy from bit 5 and assignCtlr from bit 7. For example, mapLun with writePolicy 1
		// and assignCtlr 1 gives 0xA1.
		flg |= (writePolicy<<5);
		flg |= (assignCtlr<<7);
		Tool.setValue(dataBlock,flg,6,2);
		// Shifting by 11 multiplies by 2048, so a drvSize of 3 is sent as 6144.
		Tool.setValue(dataBlock,drvSize<<11,8,4);
		// This counts every disk in the list. The 347 layout subtracts spareCount instead.
		Tool.setValue(dataBlock,onlineDrvCount,12,1);
		Tool.setValue(dataBlock,spareCount,13,1);
		Tool.setValue(dataBlock,0,14,1);
		Tool.setValue(dataBlock,reserve,15,1);

		// one 4-byte entry per member disk: channel, SCSI id, LUN, 0
		int offset=16;
		for(int i=0;i<disks.size();i++){
			Disk disk=(Disk)disks.get(i);
			Tool.setValue(dataBlock,disk.getLogicalChannelNumber(),offset+i*4,1);
			Tool.setValue(dataBlock,disk.getScsiID(),offset+1+i*4,1);
			Tool.setValue(dataBlock,disk.getByteValue("SCSILUN"),offset+2+i*4,1);
			Tool.setValue(dataBlock,0,offset+3+i*4,1);
		}

		agent.ndPassThrough(cmd.setNewLogicalDrive(dataBlock),outputData, deviceID);
		chkStatus(outputData);
		// The new drive ID is in reply bytes 8-11. The drive is then re-read and appended to the
		// cached logical drive list, so that list includes it without a refresh.
		long ldID=Tool.getLong(outputData,8,4);

		// The drive query needs a larger reply than the 12-byte create reply.
		outputData=new byte[132];
		getLogicalDrive342(ldID,outputData);
		chkStatus(outputData);
		LogicalDrive342 logicaldrive=new LogicalDrive342( Tool.shiftByte(outputData,8), this );
		ArrayList logicalDrives=dataManager.getEIObjects(12);
		logicalDrives.add(logicaldrive);

		return logicaldrive;
	}


	public synchronized LogicalDrive347
	createAndGetLogicalDrive347(int raidLev,int raidVariation,int raidNLev,int stripeIdx,
		boolean mapLun,boolean mapSpare,boolean mapVolume,boolean initOnLine,int writePolicy,
		int assignCtlr,long drvSize,ArrayList disks,int spareCount,int reserve,int index)
	throws AgentException,EIException{
		byte[] outputData=new byte[12];
		// The block is a 60-byte header plus 4 bytes per disk.
		byte[] dataBlock=new byte[60+4*disks.size()];

		Tool.setValue(dataBlock,0,0,1);
		Tool.setValue(dataBlock,1,1,1);
		Tool.setValue(dataBlock,0,2,2);
		Tool.setValue(dataBlock,0,4,4);

		Tool.setValue(dataBlock,(byte)stripeIdx,8,1);
		Tool.setValue(dataBlock,0,9,1);

		int tolMemberDrvCount=disks.size();
		// This is the member count minus spares. For example, 5 disks with 1 spare writes 4.
		Tool.setValue(dataBlock,tolMemberDrvCount-spareCount,10,2);
		Tool.setValue(dataBlock,raidLev,12,1);
		Tool.setValue(dataBlock,raidVariation,13,1);
		Tool.setValue(dataBlock,raidNLev,14,2);
		Tool.setValue(dataBlock,drvSize<<11,16,8);

		int flg=0;
		int addflg=0;
		int initLdflg=0;
		if(initOnLine)	flg |= 0x01;

		Tool.setValue(dataBlock,flg,24,2);//flg

		if(mapLun)	addflg |= 0x01;
		if(mapSpare)	addflg |= 0x02;
		if(mapVolume)	addflg |= 0x04;

		Tool.setValue(dataBlock,addflg,26,2);//addflag

		initLdflg |= writePolicy;
		// writePolicy fills the low bits. Controller 0 adds 0x08, and any other value adds 0x0c.
		initLdflg |= ( (assignCtlr==0)?0x08:0x0c );

		Tool.setValue(dataBlock,initLdflg,28,4);

		Tool.setValue(dataBlock,index,32,2);
		Tool.setValue(dataBlock,0,34,2);

		Tool.setValue(dataBlock,spareCount,36,2);
		Tool.setValue(dataBlock,0,38,1);
		Tool.setValue(dataBlock,reserve,39,1);

		Tool.setValue(dataBlock,0,40,16);


		// number of member disks and offset of the disk list
		Tool.setValue(dataBlock,tolMemberDrvCount,56,2);
		// This must equal the list offset used below. Resizing the header means changing both.
		Tool.setValue(dataBlock,60,58,2);

		// one 4-byte entry per member disk: channel, SCSI id, LUN, 0
		int offset=60;
		for(int i=0;i<disks.size();i++){
			Disk disk=(Disk)disks.get(i);
			Tool.setValue(dataBlock,disk.getLogicalChannelNumber(),offset+i*4,1);
			Tool.setValue(dataBlock,disk.getScsiID(),offset+1+i*4,1);
			Tool.setValue(dataBlock,disk.getByteValue("SCSILUN"),offset+2+i*4,1);
			Tool.setValue(dataBlock,0,offset+3+i*4,1);
		}


		agent.ndPassThrough(cmd.setNewLogicalDrive347(dataBlock),outputData, deviceID);
		chkStatus(outputData);
		long ldID=Tool.getLong(outputData,8,4);
		System.err.println("ldID: " + ldID);
		outputData=new byte[256];
		getLogicalDrive347(ldID,outputData);
		chkStatus(outputData);
		LogicalDrive347 logicaldrive=new LogicalDrive347( Tool.shiftByte(outputData,8), this );
		ArrayList logicalDrives=dataManager.getEIObjects(12);
		logicalDrives.add(logicaldrive);

		return logicaldrive;
	}


	public synchronized void
  setAssociateSingleDrive(int logicalDriveId,int writePolicy,int assignCtlr,Disk disk)
	throws AgentException,EIException{
    // This uses the same layout as the 342 create: the 12-byte header, a disk count of 1 at byte
    // 12, and one disk entry at bytes 16-19.
    byte[] dataBlock=new byte[20];
		byte[] outputData=new byte[12];
		Tool.setValue(dataBlock,logicalDriveId,0,4);
		Tool.setValue(dataBlock,0,4,1);
		Tool.setValue(dataBlock,0,5,1);
		int flg=0;
        flg |= (writePolicy<<5);
        flg |= (assignCtlr<<7);
		Tool.setValue(dataBlock,flg,6,2);
		Tool.setValue(dataBlock,0,8,4);
		dataBlock[12]=0x1;
		dataBlock[13]=0x0;
		dataBlock[14]=0x0;
		dataBlock[15]=0x0;
		dataBlock[16]=(byte)disk.getLogicalChannelNumber();
		dataBlock[17]=(byte)disk.getScsiID();
		dataBlock[18]=(byte)disk.getScsiLun();
		dataBlock[19]=0x0;

		agent.ndPassThrough(cmd.setNewLogicalDrive(dataBlock),outputData, deviceID);
    chkStatus(outputData);
  }

	public synchronized void
  setDisassociateSingleDrive(LogicalDrive LD)
	throws AgentException,EIException{
    // This keeps the same header with a disk count of 0 at byte 12 and no disk entries.
    byte[] dataBlock=new byte[16];
		byte[] outputData=new byte[12];
		Tool.setValue(dataBlock,LD.getId(),0,4);
		Tool.setValue(dataBlock,0,4,1);
		Tool.setValue(dataBlock,0,5,1);
		Tool.setValue(dataBlock,0,6,2);
		Tool.setValue(dataBlock,0,8,4);
		dataBlock[12]=0x0;
		dataBlock[13]=0x0;
		dataBlock[14]=0x0;
		dataBlock[15]=0x0;

		agent.ndPassThrough(cmd.setNewLogicalDrive(dataBlock),outputData, deviceID);
    chkStatus(outputData);
  }

/*
 * This object represents a device.
 * (it is a reflection of physical device)
 *
 * Hence, any changes to this object are going to affect 
 * the remote.
 */
    
    /**
     * Returns one Vector per partition holding start and size, plus the name when partition names
     * are supported. The request form and the position of the partition table both depend on
     * supportPartitionName.
     */
    public synchronized ArrayList getPartitionAllList(long logicalVolumeId) throws AgentException, EIException
    {
        ArrayList partitionList = new ArrayList();
        
        if(supportPartitionName() == false)
        {
            
            PAGE00 page = (PAGE00)dataManager.getEIObject(1);
            int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");
            
            // A 24-byte header followed by 16 bytes per partition: an 8-byte start and an 8-byte
            // size. For example, a maximum of 8 partitions gives a 152-byte buffer.
            byte outputData[] = new byte[24+16*maxPartCount];
            agent.ndPassThrough(cmd.getPartitionAllData(logicalVolumeId), outputData,deviceID);
            
            chkStatus(outputData);
            
            int totalPartCount = Tool.getInt(outputData, 8, 1);
            int PartCount = Tool.getInt(outputData, 10, 1);
            
            // In the form without names, the table begins right after a 16-byte header.
            int offset = 16;
            
            // start and size of each partition, shifted right by 11 bits
            for(int i = 0; i < totalPartCount; i++)
            {
                Vector rowData = new Vector();
                // Start and size come back from the device scaled up by 2048. Shifting right by 11
                // divides by 2048, so 4096 reads as 2 and the low 11 bits are dropped.
                // setPartition applies the matching left shift when writing.
                rowData.add(new Long(Tool.getLong(outputData, offset+i*16, 8)>>11));
                rowData.add(new Long(Tool.getLong(outputData, offset+8+i*16, 8)>>11));
                partitionList.add(rowData);
            }
        }
        else
        {
            PAGE00 page = (PAGE00)dataManager.getEIObject(1);
            int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");
            
            byte outputData[] = new byte[24+16*maxPartCount];
            
            agent.ndPassThrough(cmd.getPartitionAllData(0, 2, logicalVolumeId), outputData,deviceID);
            
            chkStatus(outputData);
            
            int totalPartCount = Tool.getInt(outputData, 8, 1);
            int PartCount = Tool.getInt(outputData, 10, 1);
            
            int unknow = Tool.getInt(outputData, 16, 2);
            // In the form with names, the header at bytes 16-23 gives the table offset, the name
            // length and the name offset, so the layout is not fixed.
            int partDataOffset = Tool.getInt(outputData, 18, 2);
            int partNameLen = Tool.getInt(outputData, 20, 2);
            int partNameOffset = Tool.getInt(outputData, 22, 2);
                                    
            for(int i = 0; i < totalPartCount; i++)
            {
                Vector rowData = new Vector();
                rowData.add(new Long(Tool.getLong(outputData, partDataOffset+i*16, 8)>>11));
                rowData.add(new Long(Tool.getLong(outputData, partDataOffset+8+i*16, 8)>>11));
                // The name is read from partNameOffset with partNameLen bytes, using the platform
                // default charset.
                rowData.add(new String(Tool.getByte(outputData, partNameOffset, partNameLen)));
                partitionList.add(rowData);
            }            
        }
        
        return partitionList;
    }
    
    public synchronized Vector getPartitionData(long logicalVolumeId, int partId) throws AgentException, EIException
    {

        PAGE00 page = (PAGE00)dataManager.getEIObject(1);
        int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");
        
        // The retry loop reuses this buffer. Each pass overwrites it, so the header fields read
        // after the loop come from the last response received.
        byte outputData[] = new byte[16+16*maxPartCount];
        int status = 0;
        int PartCount = 1;
        // retry while the device reports busy (status 1)
        do
        {
            // Repeats the request once a second for as long as the status word at bytes 4-5 reads
            // 1. Any other status ends the loop.
            agent.ndPassThrough(cmd.getPartitionData(0, 2, logicalVolumeId, partId), outputData,deviceID);  
            
            PartCount = Tool.getInt(outputData, 8, 1);  
            
            try
            {   
                chkStatus(outputData);
                if(PartCount==0)
                {                    
                    throw new EIException(65, "While getting Partition Data");
                }
            }
            catch(Exception e)
            {
                Tool.printDebugMsg("lvid="+logicalVolumeId);
                Tool.printDebugMsg("partid="+partId);
                e.printStackTrace();
                break;
            }
            
            status = Tool.getInt(outputData, 4, 2);
            if(status==1)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch(InterruptedException tie)
                {
                    tie.printStackTrace();
                }
            }
            
        }
        while(status==1);
        
        Tool.getInt(outputData, 10, 1);
       
        int unknow = Tool.getInt(outputData, 16, 2);
        int partDataOffset = Tool.getInt(outputData, 18, 2);
        int partNameLen = Tool.getInt(outputData, 20, 2);
        int partNameOffset = Tool.getInt(outputData, 22, 2);
        
        Vector rowData = new Vector();
        rowData.add(new Long(Tool.getLong(outputData, partDataOffset, 8)>>11));
        rowData.add(new Long(Tool.getLong(outputData, partDataOffset+8, 8)>>11));
        rowData.add(new String(Tool.getByte(outputData, partNameOffset, partNameLen)));
        
        return rowData;
    }
    
    /**
     * Fills partitionData with one row per partition: [0] start, [1] size, [2] tag, [3] attribute
     * flags. partitionName is replaced only when names are supported. Otherwise the object keeps
     * its previous names.
     */
    public synchronized void updatePartitionData(Object ldlv, long ldlvid) throws AgentException, EIException
    {
        long [][] partitionData = null;
        String [] partitionName = null;
        
        if(ldlv instanceof LogicalDrive)
        {
            LogicalDrive ld = (LogicalDrive)ldlv; 
            // Drives that are offline for initialisation or shut down are never queried. They
            // receive a single placeholder partition starting at 0 and spanning getSizeToBeSize(),
            // with tag 0, flags 0 and an empty name.
            if(ld.isInitOffline())
            {
                partitionData = new long[1][4];
                partitionName = new String[1];
                
                partitionData[0][0] = 0;
                
                partitionData[0][1] = ld.getSizeToBeSize();
                partitionData[0][2] = 0;
                partitionData[0][3] = 0;
                
                partitionName[0] = "";
                                
                ld.partitionData = partitionData;
                ld.partitionName = partitionName;
                
                return;
            }
            else if(ld.isShutdown())
            {
                partitionData = new long[1][4];
                partitionName = new String[1];
                
                partitionData[0][0] = 0;
                
                partitionData[0][1] = ld.getSizeToBeSize();
                partitionData[0][2] = 0;
                partitionData[0][3] = 0;
                
                partitionName[0] = "";
                                
                ld.partitionData = partitionData;
                ld.partitionName = partitionName;
                
                return;
            }
        }
        else if(ldlv instanceof LogicalVolume)
        {
            LogicalVolume lv = (LogicalVolume)ldlv;
            if(lv.isShutdown())
            {
                partitionData = new long[1][4];
                partitionName = new String[1];
                
                partitionData[0][0] = 0;
                
                // A shut-down volume gets a fixed placeholder size of 1000 rather than a size read
                // from the device.
                partitionData[0][1] = 1000;
                partitionData[0][2] = 0;
                partitionData[0][3] = 0;
                
                partitionName[0] = "";
                                
                lv.partitionData = partitionData;
                lv.partitionName = partitionName;
                
                return;
            }
        }
        
        PAGE00 page = (PAGE00)dataManager.getEIObject(1);
        int maxPartCount = page.getIntValue("MaxSupportedPartitionCountPerLogicalVolume");
        
        byte outputData[] = new byte[24+16*maxPartCount];
        
        if(supportPartitionName())
            agent.ndPassThrough(cmd.getPartitionAllData(0, 2,ldlvid), outputData,deviceID);
        else
            agent.ndPassThrough(cmd.getPartitionAllData(ldlvid), outputData,deviceID);
        
        try
        {   
            chkStatus(outputData);
        }
        catch(Exception e)
        {
            if(ldlv instanceof LogicalDrive)
            {
                LogicalDrive ld = (LogicalDrive)ldlv;
                partitionData = new long[1][4];
                partitionName = new String[1];
                
                partitionData[0][0] = 0;
                
                partitionData[0][1] = ld.getSizeToBeSize();
                partitionData[0][2] = 0;
                partitionData[0][3] = 0;
                
                partitionName[0] = "";
                                
                ld.partitionData = partitionData;
                ld.partitionName = partitionName;
                
                return;
            }
            else if(ldlv instanceof LogicalVolume)
            {
                LogicalVolume lv = (LogicalVolume)ldlv;
                partitionData = new long[1][4];
                partitionName = new String[1];
                
                partitionData[0][0] = 0;
                
                partitionData[0][1] = 1000;
                partitionData[0][2] = 0;
                partitionData[0][3] = 0;
                
                partitionName[0] = "";
                                
                lv.partitionData = partitionData;
                lv.partitionName = partitionName;
                
                return;
            }
            
            e.printStackTrace();
        }
        
        // The partition count is a single byte, so it is at most 255.
        int totalPartCount = Tool.getInt(outputData, 8, 1);
        
        int[] attrs = null;
        
        try
        {
            attrs = getPartitionAttributeFlags(ldlvid, totalPartCount);
        }
        catch(Exception e)
        {            
            attrs = new int[totalPartCount];
            for(int k=0; k < totalPartCount; k++)
            {
                attrs[k] = 0;
            }
        }         
        
        if(supportPartitionName())
        {             
            partitionData = new long[totalPartCount][4];
            partitionName = new String[totalPartCount];
       
            // The table offset comes from the response header, unlike the fixed offset 16 used in
            // the form without names.
            int partDataOffset = Tool.getInt(outputData, 18, 2);
            
            if(isSupportBatchEICmd())
            {               
                for(int i = 0; i < totalPartCount; i++)
                {                    
                    partitionData[i][0] = Tool.getLong(outputData, partDataOffset+i*16, 8)>>11;
                    partitionData[i][1] = Tool.getLong(outputData, partDataOffset+8+i*16, 8)>>11;
                }
                
                byte [][] EICmds = new byte[totalPartCount][];
                
                for(int i = 0; i < EICmds.length; i++)
                {
                    EICmds[i] = cmd.getDataServicePartitionIdx(ldlvid, i);
                }
                
                byte [][] ResultEICmds = executeBatchEICmd(EICmds);
                
                for(int i = 0; i < ResultEICmds.length; i++)
                {                    
                    try
                    {
                        chkStatus(ResultEICmds[i]);
                        partitionData[i][2] = Tool.getInt(ResultEICmds[i], 14, 1);
                    }
                    catch(EIException e)
                    {
                        //the service didn't return the partition tag  
                        partitionData[i][2] = i;
                    }
                    
                    partitionData[i][3] = attrs[i];
                    if(ldlv instanceof LogicalDrive)
                    {
                        LogicalDrive ld = (LogicalDrive)ldlv;
                        
                        if(!ld.isShutdown() && !ld.isFatalFail())
                            partitionName[i] = (String)getPartitionData(ldlvid, i).get(2);
                    }
                    else if(ldlv instanceof LogicalVolume)
                    {
                        LogicalVolume lv = (LogicalVolume)ldlv;
                        
                        if(!lv.isShutdown() && !lv.isFatalFail())
                            partitionName[i] = (String)getPartitionData(ldlvid, i).get(2);
                    }
                } 
            }
            else
            {
                for(int i = 0; i < totalPartCount; i++)
                {                    
                    partitionData[i][0] = Tool.getLong(outputData, partDataOffset+i*16, 8)>>11;
                    partitionData[i][1] = Tool.getLong(outputData, partDataOffset+8+i*16, 8)>>11;
                    
                    try
                    {
                        partitionData[i][2] = getPartitionTag(ldlvid, i);
                    }
                    catch(EIException e)
                    {
                        //the service didn't return the partition tag  
                        partitionData[i][2] = i;
                    }
                    
                    partitionData[i][3] = attrs[i];
                    if(ldlv instanceof LogicalDrive)
                    {
                        LogicalDrive ld = (LogicalDrive)ldlv;
                        
                        if(!ld.isShutdown() && !ld.isFatalFail())
                            partitionName[i] = (String)getPartitionData(ldlvid, i).get(2);
                    }
                    else if(ldlv instanceof LogicalVolume)
                    {
                        LogicalVolume lv = (LogicalVolume)ldlv;
                        
                        if(!lv.isShutdown() && !lv.isFatalFail())
                            partitionName[i] = (String)getPartitionData(ldlvid, i).get(2);
                    }
                }
            }
        }
        else
        {           
            partitionData = new long[totalPartCount][4];
            int offset = 16;
            
            for(int i = 0; i < totalPartCount; i++)
            {
                partitionData[i][0] = Tool.getLong(outputData, offset+i*16, 8)>>11;
                partitionData[i][1] = Tool.getLong(outputData, offset+8+i*16, 8)>>11;
                try
                {
                    partitionData[i][2] = getPartitionTag(ldlvid, i);
                }
                catch(EIException e)
                {
                    //the service didn't return the partition tag  
                    partitionData[i][2] = i;
                }
                partitionData[i][3] = attrs[i];
            }
        }
        
        if(ldlv instanceof LogicalDrive)
        {
            ((LogicalDrive)ldlv).partitionData = partitionData;
            
            if(supportPartitionName())
                ((LogicalDrive)ldlv).partitionName = partitionName;
        }
        else if(ldlv instanceof LogicalVolume)
        {
            ((LogicalVolume)ldlv).partitionData = partitionData;
            
            if(supportPartitionName())
                ((LogicalVolume)ldlv).partitionName = partitionName;
        }
    }
    
    /**
     * Sends the same query as the no-name partition list but keeps only the 16-byte header. Byte
     * 12 is returned as the flag value.
     */
    public synchronized int getPartitionAttributeFlags(long logicalVolumeId) throws AgentException, EIException
    {
        byte outputData[] = new byte[16];
        
        agent.ndPassThrough(cmd.getPartitionAllData(logicalVolumeId), outputData,deviceID);        
        chkStatus(outputData);
                        
        int modeFlag = Tool.getInt(outputData, 12, 1);
            
        return modeFlag;
    }
    
    /**
     * Returns 1 for a partition whose byte 12 has bit 0x20 set, and 0 otherwise. For example, 0x24
     * gives 1 and 0x04 gives 0. A failure on any one partition aborts the whole call.
     */
    public synchronized int[] getPartitionAttributeIdx(long logicalVolumeId, int partCount) throws AgentException, EIException
    {
        byte outputData[] = new byte[16];
        
        int [] ret = new int[partCount];
        
        for(int i = 0; i < partCount; i++)
        {     
            agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId, i), outputData,deviceID);
            
            chkStatus(outputData);
            
            ret[i] = (Tool.getInt(outputData, 12, 1)&0x20)==0x20?1:0;
        }        
               
        return ret;
    }
    
    /**
     * Sends one request per partition and returns the raw byte 12 of each reply. The first failing
     * partition throws, and no partial result is returned.
     */
    public synchronized int[] getPartitionAttributeFlags(long logicalVolumeId, int partCount) throws AgentException, EIException
    {
        byte outputData[] = new byte[16];
        
        int [] ret = new int[partCount];
        
        for(int i = 0; i < partCount; i++)
        {     
            agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId, i), outputData,deviceID);
            
            chkStatus(outputData);
            
            ret[i] = Tool.getInt(outputData, 12, 1);
        }
        
        return ret;
    }
    
    /**
     * The tag is byte 14 of the per-partition reply.
     */
    public synchronized int getPartitionTag(long logicalVolumeId, int partIndex) throws AgentException, EIException
    {
        byte outputData[] = new byte[16];
        
        agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId, partIndex), outputData,deviceID);
        
        chkStatus(outputData);
        
        return Tool.getInt(outputData, 14, 1);
    }
    
    /**
     * Same loop as getPartitionAttributeFlags but collects byte 14, the tag. It throws on the
     * first failing partition.
     */
    public synchronized int[] getPartitionTags(long logicalVolumeId, int partCount) throws AgentException, EIException
    {
        byte outputData[] = new byte[16];
        
        int [] ret = new int[partCount];
        
        for(int i = 0; i < partCount; i++)
        {     
            agent.ndPassThrough(cmd.getDataServicePartitionIdx(logicalVolumeId, i), outputData,deviceID);
            
            chkStatus(outputData);
            
            ret[i] = Tool.getInt(outputData, 14, 1);
        }
        
        return ret;
    }
        
    /**
     * Each list entry must be a Vector whose first two elements are Longs: start and size in the
     * unshifted units returned by getPartitionAllList. An empty list sends a zero-length block.
     */
    public synchronized void setPartition(long logicalVolumeId, ArrayList partList) throws AgentException, EIException
    {
        byte outputData[] = new byte[8];
        byte dataBlock[] = new byte[16*partList.size()];
        Iterator i = null;

        Vector v;
        int offset = 0;
        Long [] part;
        int k=0;

        for(i = partList.iterator(); i.hasNext();)
        {
            v = (Vector)i.next();

            part = new Long[v.size()];
            part[0] = (Long)v.get(0);
            part[1] = (Long)v.get(1);

            // Shifting left by 11 multiplies by 2048, so 5 is written as 10240. Values of 2^52 or
            // more overflow the long.
            Tool.setValue(dataBlock, (part[0].longValue())<<11, offset+16*k, 8);
            Tool.setValue(dataBlock, (part[1].longValue())<<11, offset+8+16*k, 8);
            k++;
        }

        agent.ndPassThrough(cmd.setPartitionData(logicalVolumeId, dataBlock),outputData,deviceID);

        chkStatus(outputData); 
    }
    
    public synchronized void setPartition(long logicalVolumeId, int partId, String name) throws AgentException, EIException
    {
        byte outputData[] = new byte[8];
                  
        agent.ndPassThrough(cmd.setPartitionData(logicalVolumeId, partId, name),outputData,deviceID);

        chkStatus(outputData); 
    }
    
    public synchronized void setDiskReserveSpace(int logicalChannelNumber, int scsiId, int scsiLun, int reserveSpace) throws AgentException, EIException
    {
        byte outputData[] = new byte[8];
        byte dataBlock[] = new byte[12];
        
        // The 12-byte block holds three 4-byte fields: 18, then 0, then the reserve space value.
        Tool.setValue(dataBlock, 18, 0, 4);
        Tool.setValue(dataBlock, 0, 4, 4);
        Tool.setValue(dataBlock, reserveSpace, 8, 4);

        agent.ndPassThrough(cmd.setDisk(logicalChannelNumber, scsiId, scsiLun, dataBlock),outputData,deviceID);

        chkStatus(outputData);
    }
    
    public synchronized void setDiskCopyAndReplace(int beCopiedLogicalChannelNumber, int beCopiedScsiId, int beCopiedScsiLun, int freeDiskLogicalChannelNumber, int freeDiskScsiId, int freeDiskScsiLun) throws AgentException, EIException
    {
        byte outputData[] = new byte[8];
        byte dataBlock[] = new byte[12]; 
        
        // Layout shared by the rebuild-style commands. Byte 0 is the operation code and bytes 1-3
        // are zero. Bytes 4-7 hold the source channel, id, lun and partition index, bytes 8-10 the
        // target channel, id and lun, and byte 11 the recover mode.
        Tool.setValue(dataBlock, 3, 0, 1); //Message -- Operation Commands --> 3        
        Tool.setValue(dataBlock, 0, 1, 3);
        
        Tool.setValue(dataBlock, beCopiedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beCopiedScsiId, 5, 1);
        Tool.setValue(dataBlock, beCopiedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0, 7, 1); //partition index - unused
        
        Tool.setValue(dataBlock, freeDiskLogicalChannelNumber, 8, 1);
        Tool.setValue(dataBlock, freeDiskScsiId, 9, 1);
        Tool.setValue(dataBlock, freeDiskScsiLun, 10, 1);
        Tool.setValue(dataBlock, 0, 11, 1); //0 don't recover mode 1 recover
        
        agent.ndPassThrough(cmd.setLogicalDiskRebuild(0, dataBlock),outputData,deviceID);  
        
        chkStatus(outputData);           
    }
    
    public synchronized void setDiskCopyAndReplaceAbort(int beCopiedLogicalChannelNumber, int beCopiedScsiId, int beCopiedScsiLun, int freeDiskLogicalChannelNumber, int freeDiskScsiId, int freeDiskScsiLun) throws AgentException, EIException
    {
        byte outputData[] = new byte[8];
        byte dataBlock[] = new byte[12]; 
        
        // Same layout as setDiskCopyAndReplace, with operation code 129 withdrawing the operation.
        Tool.setValue(dataBlock, 129, 0, 1); //withdraw operation command of Message -- Operation Commands --> 129        
        Tool.setValue(dataBlock, 0, 1, 3);
        
        Tool.setValue(dataBlock, beCopiedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beCopiedScsiId, 5, 1);
        Tool.setValue(dataBlock, beCopiedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0, 7, 1); //partition index - unused
        
        Tool.setValue(dataBlock, freeDiskLogicalChannelNumber, 8, 1);
        Tool.setValue(dataBlock, freeDiskScsiId, 9, 1);
        Tool.setValue(dataBlock, freeDiskScsiLun, 10, 1);
        Tool.setValue(dataBlock, 0, 11, 1); //0 don't recover mode 1 recover
        
        agent.ndPassThrough(cmd.setLogicalDiskRebuild(0, dataBlock),outputData,deviceID);  
        
        chkStatus(outputData);           
    }
    
    public synchronized void setDiskClone(boolean replace, int beClonedLogicalChannelNumber, int beClonedScsiId, int beClonedScsiLun, int freeDiskLogicalChannelNumber, int freeDiskScsiId, int freeDiskScsiLun) throws AgentException, EIException
    {
        byte outputData[] = new byte[8];
        // This block is 15 bytes, unlike the 12 used by the other rebuild commands. Bytes 12-14
        // stay zero.
        byte dataBlock[] = new byte[15];
        
        if(replace)
            Tool.setValue(dataBlock, 1, 0, 1); //Message -- Operation Commands --> 0x01        
        else
            Tool.setValue(dataBlock, 0, 0, 1); //Message -- Operation Commands --> 0x00        
        
        Tool.setValue(dataBlock, 0, 1, 3);
        
        Tool.setValue(dataBlock, beClonedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beClonedScsiId, 5, 1);
        Tool.setValue(dataBlock, beClonedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0, 7, 1); //partition index - unused
        
        // The target bytes get -1 in the channel field and zeros after it, not the free-disk
        // arguments.
        Tool.setValue(dataBlock, -1, 8, 1); //freeDiskLogicalChannelNumber
        Tool.setValue(dataBlock, 0, 9, 3);
        
        agent.ndPassThrough(cmd.setLogicalDiskRebuild(0, dataBlock),outputData,deviceID);  
        
        chkStatus(outputData);           
    }
    
    public synchronized void setReplaceClone(int beClonedLogicalChannelNumber, int beClonedScsiId, int beClonedScsiLun, int freeDiskLogicalChannelNumber, int freeDiskScsiId, int freeDiskScsiLun) throws AgentException, EIException
    {
        byte outputData[] = new byte[8];
        byte dataBlock[] = new byte[12];
        
        // Same 12-byte layout as copy-and-replace, with operation code 0x80.
        Tool.setValue(dataBlock, 128, 0, 1); //Message -- Operation Commands --> 0x80       
        Tool.setValue(dataBlock, 0, 1, 3);
        
        Tool.setValue(dataBlock, beClonedLogicalChannelNumber, 4, 1);
        Tool.setValue(dataBlock, beClonedScsiId, 5, 1);
        Tool.setValue(dataBlock, beClonedScsiLun, 6, 1);
        Tool.setValue(dataBlock, 0, 7, 1); //partition index - unused
        
        Tool.setValue(dataBlock, freeDiskLogicalChannelNumber, 8, 1);
        Tool.setValue(dataBlock, freeDiskScsiId, 9, 1);
        Tool.setValue(dataBlock, freeDiskScsiLun, 10, 1);        
        Tool.setValue(dataBlock, 0, 11, 1); //0 don't recover mode 1 recover
        
        agent.ndPassThrough(cmd.setLogicalDiskRebuild(0, dataBlock),outputData,deviceID);  
        
        chkStatus(outputData);           
    }
    
    /**
     * Returns time, zone and boot in that order, which is not the order of their offsets in the
     * reply. Unlike the other device calls, this method is not synchronized.
     */
    public Vector getTime() throws AgentException, EIException
    {
        Vector rc = new Vector();
              
        byte outputData[] = new byte[28];
        
        agent.ndPassThrough(cmd.getDateTime(), outputData,deviceID);
        
        chkStatus(outputData);
        
        Long time = new Long(Tool.getLong(outputData, 16, 4));
        Long boot = new Long(Tool.getLong(outputData, 8, 4));
        // The zone is a Java byte, so it is signed and ranges from -128 to 127.
        Integer zone = new Integer(outputData[20]);
        
        rc.add(time);
        rc.add(zone);
        rc.add(boot);
        
        // The flag is set only after a successful reply. A failing status leaves isSupportDateTime
        // unchanged.
        supportDateTime = true;
        
        return rc;
    }
    
    public boolean isSupportDateTime()
    {
        return supportDateTime;
    }
    
    public void checkSupportBatchEICmd()
    {
        bSupportBatchEICmd = false;
    }
    
    boolean bSupportBatchEICmd = false;
    
    // batch EI commands are not used; always reports no support
    public boolean isSupportBatchEICmd()
    {
        if(bSupportBatchEICmd)
        {
        }
        return false;
    }
    
    /**
     * True only when the 377 flag is set and the 381 flag is not.
     */
    public boolean isSupportLunMinorVersion2()
    {
        return support377FW && !support381FW;
    }
    
    public synchronized void setDateTime(byte[] dataBlock) throws AgentException, EIException
    {        
        byte outputData[] = new byte[8];        
                  
        agent.ndPassThrough(cmd.setDateTime(dataBlock),outputData,deviceID);

        chkStatus(outputData); 
    }
    
    public synchronized void miscMuteBeeper() throws AgentException, EIException
    {        
        byte outputData[] = new byte[8];   
                  
        agent.ndPassThrough(cmd.miscMuteBeeper(),outputData,deviceID);

        chkStatus(outputData);
    }

/*
 * Sends controller commands through agent for the controller numbered deviceID and reads cached
 * controller pages from dataManager. Every command reply carries a header of 2-byte fields: opcode
 * at offset 2, status at 4, additional status at 6. That is why 8 bytes is the smallest reply
 * buffer.
 */


    public synchronized void miscFlushCache(int op)
        throws AgentException, EIException {
                byte[] outputData = new byte[8];
	
		agent.ndPassThrough(cmd.miscFlushCache(op),outputData,deviceID);
        	//parse the result
       	 chkStatus(outputData);
        

}


/**
 * Operations 3 and 2 first query the state with command 4 and then poll until it settles. All
 * other operations are sent once, and their raw status is returned without any check. The method
 * is synchronized, so the lock is held for the whole polling loop.
 */
public synchronized int miscResetShutdownController(int operation)
        throws AgentException, EIException {
        byte[] outputData = new byte[8];
	int status;
	
		// For operation 3, a state of 3 already means done, so it returns 3 without sending the
		// operation. States 1 and 2 throw.
		if(operation == 3)
		{
			//first query the controller state (command 4)
			agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),outputData,deviceID);
        	//parse the result
		int opCode = Tool.getInt(outputData,2,2);
		status = Tool.getInt(outputData,4,2);
		int adStatus = Tool.getInt(outputData,6,2);
		
		// state 1 or 2 is an error; state 3 needs nothing more
			if(status==1||status==2) throw new EIException(status,adStatus,opCode);
		else if(status==3) return status;
		
		else {			
					//perform the requested operation
		agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(operation),outputData,deviceID);
        	//parse the result
		opCode = Tool.getInt(outputData,2,2);
		status = Tool.getInt(outputData,4,2);
		adStatus = Tool.getInt(outputData,6,2);
		
		// A nonzero reply to the operation itself throws before any polling starts.
		if(status!=0)
			throw new EIException(status,adStatus,opCode);
		//Query the state while it is 1 or 2
		do
		{
			// Polls with command 4 while the state is 1 or 2, with no retry limit. Any final state
			// other than 3 throws.
			agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),outputData,deviceID);
			//parse the result
			opCode = Tool.getInt(outputData,2,2);
			status = Tool.getInt(outputData,4,2);
			adStatus = Tool.getInt(outputData,6,2);	
		}
		while(status==1||status==2);
		
			if(status!=3)
			throw new EIException(status,adStatus,opCode);
			}
		}
		else if(operation==2)
		{
			//first query the controller state (command 4)
			agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),outputData,deviceID);
        	//parse the result
		int opCode = Tool.getInt(outputData,2,2);
		status = Tool.getInt(outputData,4,2);
		int adStatus = Tool.getInt(outputData,6,2);
		// For operation 2, the operation is sent only from state 0. Any other state except 1 and 2
		// is returned unchanged without sending anything.
		if(status==1||status==2) throw new EIException(status,adStatus,opCode);
		else if(status!=0) return status;
		
			//perform the requested operation
		agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(operation),outputData,deviceID);
        	//parse the result
		opCode = Tool.getInt(outputData,2,2);
		status = Tool.getInt(outputData,4,2);
		adStatus = Tool.getInt(outputData,6,2);
		
		if(status!=0)
			throw new EIException(status,adStatus,opCode);
		//Query the state while it is 1 or 2
		do
		{
	
			agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(4),outputData,deviceID);
			//parse the result
			opCode = Tool.getInt(outputData,2,2);
			status = Tool.getInt(outputData,4,2);
			adStatus = Tool.getInt(outputData,6,2);	
		}
		while(status==1||status==2);
		
			if(status!=3)
			throw new EIException(status,adStatus,opCode);
		
		
		}
		else
		{
			//issue the requested operation directly
			agent.ndPassThrough(cmd.miscResetCtlrOrEngageFirmware(operation),outputData,deviceID);
        	//parse the result
			status = Tool.getInt(outputData,4,2);

		}
    return status;
}


public synchronized void miscRestoreFactoryDefault(int mode)
        throws AgentException, EIException 
{
        	//Send the cmd
        	byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.miscRestoreFactoryDefault(mode),outputData,deviceID);
        	//parse the result
       		chkStatus(outputData);
        
}


public synchronized int miscGetControllerRawDataLength(int len)
        throws AgentException, EIException {
        	//issue the get controller cmd	
	 byte[] outputData = new byte[20+len];
	 int totalLen = 0;
	 agent.ndPassThrough(cmd.miscGetControllerRawData(len),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		// The controller's full data length is at offset 16 (4 bytes). The data itself starts at
		// offset 20, so the buffer is 20 + len.
		totalLen = Tool.getInt(outputData, 16, 4);

	return totalLen;	
}


public synchronized byte[] miscGetControllerRawData(int dataLength)
        throws AgentException, EIException {
        	//issue the get controller cmd	
	 byte[] outputData = new byte[20+dataLength];
	 
	 agent.ndPassThrough(cmd.miscGetControllerRawData(dataLength),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		// The length copied comes from the reply, not from dataLength.
		int len = Tool.getInt(outputData, 16, 4);

	//Set the Return Byte Array
	byte[] rc = new byte[len];
	rc = Tool.getByte(outputData,20,len);	
	return rc;	
}


public synchronized int[] miscGetDataServiceLicenseRemainingDays()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(17),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}


public synchronized int[] miscGetMPIOLicenseRemainingDays()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(18),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}


public synchronized int[] miscGetVolCopyLicenseRemainingDays()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(19),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}


public synchronized int[] miscGetMPIOLicenseInfo_1()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[20];
		int[] info = new int[3];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(18),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
        	info[0] = Tool.getInt(outputData,4,2);
		info[1] = Tool.getInt(outputData,6,2);
		// info[2] is a single byte at offset 16.
		info[2] = Tool.getInt(outputData,16,1);
		
		return info;
}


public synchronized int[] miscGetMPIOLicenseInfo()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[32];
		int[] info = new int[2];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(18),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
        	info[0] = Tool.getInt(outputData,12,4);
		// Only the lowest bit of the 4-byte field at offset 16 is kept.
		info[1] = Tool.getInt(outputData,16,4)&0x01;
		return info;


}


public synchronized int[] miscGetDummyKeyLicenseInfo()
        throws AgentException, EIException {
        	byte[] outputData = new byte[20];
		int[] info = new int[2];
		
		info = miscGetLicenseInfo(0x1109);
		// Only the low byte of the 4-byte field is kept. For example, 0x00000102 becomes 2.
		info[1]=info[1]&0xff;
		return info;


}


public synchronized int[] miscGetScaleOutLicenseInfo()
        throws AgentException, EIException {
        	byte[] outputData = new byte[20];
		int[] info = new int[2];
		
		info = miscGetLicenseInfo(0x110A);
		info[1]=info[1]&0xff;
		return info;


}


public synchronized int[] miscGetLicenseInfo(int licenseNumber)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[20];
		int[] info = new int[2];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(licenseNumber),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
Tool.printHexBytes(outputData);		
        	// info[0] is the additional status word, and info[1] is the 4-byte field at offset 16.
        	info[0] = Tool.getInt(outputData,6,2);
		info[1] = Tool.getInt(outputData,16,4);
		
		return info;


}


public synchronized int[] miscGetOfficialLicenseInfo()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[32];
		int[] info = new int[5];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(0),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		// The flag word at offset 20 holds two bits. For example, 0x0003 gives info[1] = 1 and
		// info[2] = 1.
		info[0] = Tool.getInt(outputData,16,2);
		info[1] = Tool.getInt(outputData,20,2)&0x0001;
		info[2] = (Tool.getInt(outputData,20,2)&0x0002 )>>1;
		info[3] = Tool.getInt(outputData,22,2);
		info[4] = Tool.getInt(outputData,24,2);
		
		return info;


}


public synchronized int[] miscGetTrialLicenseInfo()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[32];
		int[] info = new int[4];
		
		agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(1),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		info[0] = Tool.getInt(outputData,16,2);
		info[1] = Tool.getInt(outputData,20,2)&0x0001;
		info[2] = (Tool.getInt(outputData,20,2)&0x0002 )>>1;
		info[3] = Tool.getInt(outputData,22,2);
		
		return info;


}


/**
 * Sends the total length before the record calls that follow it.
 */
public synchronized int[] miscDownloadLicense(int totalLen)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscDownloadLicenseKey(totalLen),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}


public synchronized int[] miscDownloadLicense(byte[] dataBlock, int offset)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscDownloadLicenseKeyRecord(dataBlock, offset),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}


public synchronized int[] miscActivateLicense()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscActivateLicenseKey(),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}


public synchronized int[] miscActivateLTrail()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscActivateTrialKey(),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}


public synchronized int[] miscRemoveTrail()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscRemoveTrialKey(),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}


/**
 * The first record carries the three lengths. Later records go through
 * miscDownloadFirmwareSubsequentRecord.
 */
public synchronized int[] miscDownloadFirmwareFirstRecord(int bootLength, int firmwareLength,int biosLength)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscDownloadFirmwareFirstRecord(bootLength, firmwareLength,biosLength),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}


public synchronized int[] miscDownloadFirmwareSubsequentRecord(byte[] dataBlock, int offset, int length)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		int[] status=new int[2];
		
		agent.ndPassThrough(cmd.miscDownloadFirmwareSubsequentRecord(dataBlock, offset,length),outputData,deviceID);
        	//parse the result
        	status[0] = Tool.getInt(outputData,4,2);
		status[1] = Tool.getInt(outputData,6,2);
		
		return status;
}


public synchronized void miscInitDownloadCfgData(int length)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		
		agent.ndPassThrough(cmd.miscInitDownloadCfgData(length),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
}


public synchronized int[] miscDownloadCfgDataRecord(byte[] dataBlock, int offset, int length)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.miscDownloadCfgDataRecord(dataBlock, offset,length),outputData,deviceID);
int[] status=new int[2];
status[0] = Tool.getInt(outputData,4,2);
status[1] = Tool.getInt(outputData,6,2);

        	//parse the result
		
        	if(status[1]==1)
			miscResetShutdownController(1);
		else if(status[1]!=1)
        		chkStatus(outputData);
		
		return status;
		
}


public synchronized int miscInitUploadCfgData()
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[16];
		agent.ndPassThrough(cmd.miscInitUploadCfgData(),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		// The total upload length is 4 bytes at offset 12.
		return Tool.getInt(outputData,12,4);
}


public synchronized byte[] miscGetUploadCfgDataRecord( int maxRecordLength, int offset)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[maxRecordLength+16];
		
		agent.ndPassThrough(cmd.miscGetUploadCfgDataRecord(maxRecordLength,offset),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		// The record length is 2 bytes at offset 10. Record data starts at offset 16.
		int len = Tool.getInt(outputData,10,2);
		byte[] rc = new byte[len];
		rc = Tool.getByte(outputData,16,len);
		
		return rc;
		
}


public synchronized int[] miscSaveRestoreCfgData(int operation, boolean supportRestorePSWD, int opModifier)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[16];
		agent.ndPassThrough(cmd.miscSaveRestoreCfgData(operation,supportRestorePSWD,opModifier),outputData,deviceID);
        	//parse the result
		int[] rc = new int[2];
		int status = Tool.getInt(outputData,4,2);
		int adStatus = Tool.getInt(outputData,6,2);
		rc[0] =status;
		rc[1] =adStatus;
		// Polling starts only when the first reply has status 0 and additional status other than
		// 1. The loop keeps going while a poll returns status 0 with additional status 1. The
		// array then holds the last poll's pair.
		if(status==0&&(status!=0||adStatus!=1))
		{
			do
			{
				agent.ndPassThrough(cmd.miscSaveRestoreCfgDataPollStatus(),outputData,deviceID);
				status = Tool.getInt(outputData,4,2);
				adStatus = Tool.getInt(outputData,6,2);
				
			}while(status==0&& adStatus==1);
			
			rc[0] =status;
			rc[1] =adStatus;

		}
		return rc;

		
}

public synchronized int miscGetSnOrMcOrFruId(int recordType, int operation)
        throws AgentException, EIException {
	//Send the cmd...
	 byte[] outputData = new byte[16];
	 int totalLength = 0;
	 agent.ndPassThrough(cmd.miscGetSnOrMcOrFruId(recordType,operation),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		totalLength = Tool.getInt(outputData, 12, 4);
	return totalLength;
}

public synchronized HashMap miscUploadSnOrMcOrFruId(int recordType,int operation,int maxRecordLength, int offset, int totalLength)
        throws AgentException, EIException {
	//Send the cmd...
	int Sn = 0;
	byte[] Mc = null; 
	byte[] FruId = null;
	// The buffer is sized from totalLength, not maxRecordLength, so it must be large enough for
	// the whole reply.
	byte[] outputData = new byte[16+totalLength];
agent.ndPassThrough(cmd.miscUploadSnOrMcOrFruId(recordType,operation,maxRecordLength,offset),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		// The record type works as bit flags: 1 is SN, 2 is MC and 4 is FRU ID, combined in 3, 5,
		// 6 and 7. SN is 4 bytes. MC has a 1-byte length prefix and FRU ID a 4-byte one, and the
		// parts follow one another from offset 16.
		switch(recordType)
		{
			case 1: // SN
			Sn =Tool.getInt(outputData,16,4);
			break;
			
			case 2: // MC
			Mc = new byte[Tool.getInt(outputData,16,1)];
			Mc = Tool.getByte(outputData,17,Tool.getInt(outputData,16,1));
			break;

			case 4: // FRU ID
			FruId = new byte[Tool.getInt(outputData,16,4)];
			FruId = Tool.getByte(outputData,20,Tool.getInt(outputData,16,4));
			break;
			
			case 3: // SN + MC
			Sn =Tool.getInt(outputData,16,4);
			Mc = new byte[Tool.getInt(outputData,20,1)];
			Mc = Tool.getByte(outputData,21,Tool.getInt(outputData,20,1));
			break;
			
		case 5: // SN + FRU ID
			Sn =Tool.getInt(outputData,16,4);
			FruId = new byte[Tool.getInt(outputData,20,4)];
			FruId = Tool.getByte(outputData,24,Tool.getInt(outputData,20,4));
			break;

		case 6: // MC + FRU ID
			Mc = new byte[Tool.getInt(outputData,16,1)];
			Mc = Tool.getByte(outputData,17,Tool.getInt(outputData,16,1));
			FruId = new byte[Tool.getInt(outputData,17+Tool.getInt(outputData,16,1),4)];
			FruId = Tool.getByte(outputData,17+Tool.getInt(outputData,16,1)+4,Tool.getInt(outputData,17+Tool.getInt(outputData,16,1),4));
			break;
			
		// Example: if the MC length byte at offset 20 is 10, the MC bytes are 21..30, the FRU ID
		// length is at 31 and the FRU ID data starts at 35.
		case 7: // SN + MC + FRU ID
			Sn =Tool.getInt(outputData,16,4);
			Mc = new byte[Tool.getInt(outputData,20,1)];
			Mc = Tool.getByte(outputData,21,Tool.getInt(outputData,20,1));
			FruId = new byte[Tool.getInt(outputData,21+Tool.getInt(outputData,20,1),4)];
			FruId = Tool.getByte(outputData,21+Tool.getInt(outputData,20,1)+4,Tool.getInt(outputData,21+Tool.getInt(outputData,20,1),4));
			break;

		}
		// Keys 0, 1 and 2 are SN, MC and FRU ID. A part not in the record type stays 0 or null. An
		// unlisted record type leaves all three at their defaults.
		HashMap dataList = new HashMap();
		dataList.put(new Integer(0),new Integer(Sn));
		dataList.put(new Integer(1),Mc);
		dataList.put(new Integer(2),FruId);
	return dataList;
}

public synchronized byte[] miscUploadSimpleCoreDumpData(int objTypeCode, int maxRecordLength, int offset)
        throws AgentException, EIException {
	//Send the cmd
	byte[] outputData = new byte[20+maxRecordLength]; 
agent.ndPassThrough(cmd.miscUploadSimpleCoreDumpData(objTypeCode,maxRecordLength,offset),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
		// Always copies maxRecordLength bytes from offset 20, whatever the controller actually
		// filled.
		return Tool.getByte(outputData,20,maxRecordLength);

}

public synchronized void miscDownloadSnOrMcOrFruId(int totalDataLength, int recordType)
        throws AgentException, EIException {
        	//Send the cmd
        	byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.miscDownloadSnOrMcOrFruId(totalDataLength,recordType),outputData,deviceID);
        	//parse the result
        	chkStatus(outputData);
}


public synchronized void miscDownloadSnOrMcOrFruId(int recordType, int recordOffset, int recordLength,
                                               int controllerSn, byte[] ManufacturingCode, byte[] FruId)
        throws AgentException, EIException {
	//Send the cmd...
	byte[] outputData = new byte[8];
	agent.ndPassThrough(cmd.miscDownloadSnOrMcOrFruId(recordType,recordOffset,recordLength,controllerSn,ManufacturingCode,FruId),outputData,deviceID); 
	chkStatus(outputData);
}


public String getModelName() {
        // Page object 2 is read as PAGE18, 1 as PAGE00 and 18 as PAGE19. When the page is absent,
        // this getter returns "" instead of failing.
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(2);
	if(p18!=null)
		return p18.getModelName();
	else
		return "";		
}

public String getBoardID() {
	
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
	// Returns "-1" when page object 1 is absent.
	if (p00!=null)
		return p00.getBoardID();
	else 
		return "-1";
}

public String getControllerName() {
	
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(2);
	if(p18!=null)
		return p18.getControllerName();
	else
		return "";
}

/**
 * Unlike getModelName, this getter and those below dereference the page directly. They throw
 * NullPointerException if it has not been loaded.
 */
public String getLogoName() {
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(2);
	return p18.getLogoName();
}
public String getUIDName() {
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(2);
	return p18.getUIDName();
}
public long getUID() {
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(2);
	return p18.getUID();
}
public String getVendorName() {
        PAGE18 p18 = (PAGE18) dataManager.getEIObject(2);
	return p18.getVendorName();
}

public String getFWVersion() {
        PAGE19 p19 = (PAGE19) dataManager.getEIObject(18);
	return p19.getExFwVersion();
}


public boolean getPOSTSupport() {
	boolean rc = false;
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
	rc=p00.getPOST();
	return rc;
}
public String getEISpecVersion() {
	String rc = null;
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
	// When page object 1 is absent, it loads pages once and reads again. Any exception, including
	// a page still absent after loading, makes the method return null.
	if(p00==null)
	{
		int[][] cfgPages = {{0,0,96}};
		// if PagesData are not updated then update it.
		try
			{
		this.initControllerPagesData(cfgPages);
		p00 = (PAGE00)dataManager.getEIObject(1);
		rc=p00.getEISpecVersion();
			}
		catch(Exception e){return null;}
		
	}

	else
		rc=p00.getEISpecVersion();
	return rc;
}

public String getBRVersion() {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
	return p00.getBRVersion();
}
public int getCachesize() {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
	return p00.getCacheSize();
}

public int getSerialNum() {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
	return p00.getSerialNum();
}

/*
 * A device holds its id, its SAFTE units each mapped to a list of SAFTE devices, and a data
 * manager. Lookups return null or -1 when nothing matches.
 */

    public String getCPUType() {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
        return p00.getCPUType();
    }

    public int getMemoryType() {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject(1);
        return p00.getMemoryType();
    }

    /**
     * Each page getter casts whatever the data manager holds under its key. An object of another
     * type there throws ClassCastException.
     */
    public PAGE00 getPage00() {
        return (PAGE00) dataManager.getEIObject(1);
    }

    public PAGE18 getPage18() {
        return (PAGE18) dataManager.getEIObject(2);
    }

    public PAGE19 getPage19() {
        return (PAGE19) dataManager.getEIObject(18);
    }

    public PAGE110 getPage110() {
        return (PAGE110) dataManager.getEIObject(220);
    }

    public PAGE21 getPage21() {
        return (PAGE21) dataManager.getEIObject(3);
    }

    public PAGE24 getPage24() {
        return (PAGE24) dataManager.getEIObject(17);
    }

    public PAGE31 getPage31() {
        return (PAGE31) dataManager.getEIObject(4);
    }

    public PAGE41 getPage41() {
        return (PAGE41) dataManager.getEIObject(5);
    }

    public PAGE51 getPage51() {
        return (PAGE51) dataManager.getEIObject(6);
    }

    public PAGE52 getPage52() {
        return (PAGE52) dataManager.getEIObject(7);
    }

    public PAGE61 getPage61() {
        return (PAGE61) dataManager.getEIObject(8);
    }

    public PAGE62 getPage62() {
        return (PAGE62) dataManager.getEIObject(9);
    }

    public PAGE69 getPage69() {
        return (PAGE69) dataManager.getEIObject(19);
    }

    public Channel[] getNetworkChannel() {
        Vector chs = new Vector();
        Channel ch[] = null;
        Iterator i;
        // new ArrayList copies the element references, so the loop runs over a snapshot of the
        // data manager's collection. The other lookups in this class copy the same way.
        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel tt;

        for (i = chls.iterator(); i.hasNext();) {
            tt = (Channel) i.next();
            // 513 masks bits 0 and 9 of the mode. A network channel is dropped only when bit 0 is
            // set and bit 9 is clear. For example, mode 1 gives 1 and is dropped, mode 513 gives
            // 513 and is kept, and mode 0 is kept.
            if (tt.getChannelType() == Channel.Network
                    && (tt.getChannelMode() & 513) != 1) {
                chs.addElement(tt);
            }
        }

        ch = new Channel[chs.size()];
        chs.toArray(ch);

        return ch;
    }

    public Channel[] getDriveChannel() {
        Vector chs = new Vector();
        Channel ch[] = null;
        Iterator i;

        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel tt;

        for (i = chls.iterator(); i.hasNext();) {
            tt = (Channel) i.next();
            // Only bit 0 of the mode takes part, so other mode bits never affect whether a channel
            // counts as a drive channel.
            if ((tt.getChannelMode() & 1) == Channel.DRIVE) {
                chs.addElement(tt);
            }
        }

        ch = new Channel[chs.size()];
        chs.toArray(ch);

        return ch;
    }

    public Channel[] getHostChannel() {
        Vector chs = new Vector();
        Channel ch[] = null;
        Iterator i;

        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel tt;

        for (i = chls.iterator(); i.hasNext();) {
            tt = (Channel) i.next();
            // Host selection uses the drive/host mode, not bit 0 of the channel mode used by
            // getDriveChannel.
            if (tt.getDriveHostMode() == Channel.HOST) {
                chs.addElement(tt);
            }
        }

        ch = new Channel[chs.size()];
        chs.toArray(ch);

        return ch;
    }

    /**
     * get the specified SAFTE Device by SAFTE unit type, device type and index,
     * with pri set to true.
     * <br> If the index parameter is -1, a device with any index matches.
     *
     * @param unitType unit type
     * @param type SAFTE device type
     * @param index HDD index
     *
     * @return The SAFTE Device defined by the three parameters, or null
     */
    public SAFTEDevice getSAFTEDevice(int unitType, int type, int index) {
        return getSAFTEDevice(unitType, type, index, true);
    }

    /**
     * get the specified SAFTE Device by SAFTE unit type, device type, index and pri.
     * <br> pri true matches devices whose unit has bit 1 of its controller state clear,
     * pri false those whose unit has it set.
     * <br> If the index parameter is -1, a device with any index matches.
     *
     * @param unitType unit type
     * @param type SAFTE device type
     * @param index HDD index
     * @param pri controller state selector
     *
     * @return The first SAFTE Device defined by the parameters, or null
     */
    public SAFTEDevice getSAFTEDevice(int unitType, int type, int index, boolean pri) {
        SAFTEDevice dev = null;
        // Unlike the per-unit methods, this iterates the live map's keys without copying. The
        // "first" device therefore follows the map's key order.
        Iterator units = SAFTEDevices.keySet().iterator();
        while (units.hasNext()) {
            SAFTEUnit unit = (SAFTEUnit) units.next();
            if (unit.typeCode == unitType) {
                Iterator devs = ((CopyOnWriteArrayList) SAFTEDevices.get(unit)).iterator();
                while (devs.hasNext()) {
                    SAFTEDevice temp = (SAFTEDevice) devs.next();
                    if (index == -1){
                        // The shift binds tighter than the mask, so this tests bit 1 of the unit's
                        // controller state. With pri true, only units with that bit clear match;
                        // with pri false, only units with it set match. For example, a state of 2
                        // matches pri false, and a state of 5 matches pri true.
                        if (temp.typeCode == type && ((temp.safteUnit.controllerState >> 1 & 1) == 1) == (!pri) ) {
                            dev = temp;
                            return dev;
                        }                         
                    }
                    else {
                        if (temp.typeCode == type && temp.index == index && ((temp.safteUnit.controllerState >> 1 & 1) == 1) == (!pri)) {
                            dev = temp;
                            return dev;
                        }
                    }
                }
            }
        }
        return dev;
    }

    public String getRedundantStatusString() {
        return ((PeripheralDevice) dataManager.getEIObject(14)).getRedundantStatusString();
    }

    public int getRedundantStatus() {
        return ((PeripheralDevice) dataManager.getEIObject(14)).getRedundantStatus();
    }

    public PeripheralDevice getPeripheralDeviceStatus() {
        return (PeripheralDevice) dataManager.getEIObject(14);
    }

    public int getControllerSlot() {
        return ((PeripheralDevice) dataManager.getEIObject(14)).getControllerSlot();
    }

    public void initReassignControllerSlot() throws AgentException {
        // The flag becomes true only when the call returns exactly 1. If it throws AgentException,
        // the flag keeps its previous value.
        assignByControllerSlot = this.getAgent().misInfor(1, 0, deviceID) == 1;
    }

    public int getRedundantCfg() {
        PAGE51 p51 = (PAGE51) dataManager.getEIObject(6);
        return p51.getRControllerConfig();
    }

    public int transferLogicalChannelToPhysical(int logicalID, int driveOrhostMode) {
        Channel chl;
        int rc = -1;

        // -1 means no non-network channel with that logical id and mode bit, and no network
        // fallback either.
        if ((chl = getChannelObject(logicalID, driveOrhostMode)) != null) {
            rc = chl.getPhysicalChannelNumber();
        }

        return rc;
    }

    public int transferPhysicalChannelToLogical(int physicalID) {
        int rc = -1;
        Iterator i;

        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel tt;

        for (i = chls.iterator(); i.hasNext();) {
            tt = (Channel) i.next();
            // The first channel with this physical number wins. -1 is returned when none has it.
            if (tt.getPhysicalChannelNumber() == physicalID) {
                rc = tt.getLogicalChannelNumber();
                break;
            }
        }

        return rc;
    }

    public int transferLogicalChannelToPhysical(int logicalID) {
        int rc = -1;
        Iterator i;

        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel tt;

        for (i = chls.iterator(); i.hasNext();) {
            tt = (Channel) i.next();
            // The first channel with this logical number wins, whatever its type or mode. -1 is
            // returned when none matches.
            if (tt.getLogicalChannelNumber() == logicalID) {
                rc = tt.getPhysicalChannelNumber();
                break;
            }
        }

        return rc;
    }

    public Channel getChannelObject(int logicalID, int driveOrhostMode) {
        Iterator i;
        Channel chl = null;

        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel tt;

        for (i = chls.iterator(); i.hasNext();) {
            tt = (Channel) i.next();

            // Network channels are skipped here, so they can be reached only through the fallback
            // below.
            if (tt.getLogicalChannelNumber() == logicalID
                    && tt.getChannelType() != Channel.Network
                    && (tt.getChannelMode() & 1) == driveOrhostMode) {
                chl = tt;
                break;
            }
        }

        // fall back to a network channel with a valid logical number
        if (chl == null && driveOrhostMode == 1) {
            // This fallback ignores logicalID. It returns the first network channel whose logical
            // number is not 255 and whose mode bit 0 is set.
            for (i = chls.iterator(); i.hasNext();) {
                tt = (Channel) i.next();
                if (tt.getLogicalChannelNumber() != 255
                        && tt.getChannelType() == Channel.Network
                        && (tt.getChannelMode() & 1) == driveOrhostMode) {
                    chl = tt;
                    break;
                }
            }
        }

        return chl;
    }

    public Channel getChannelObject(int physicalID) {
        Iterator i;

        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel tt;

        for (i = chls.iterator(); i.hasNext();) {
            tt = (Channel) i.next();
            if (tt.getPhysicalChannelNumber() == physicalID) {
                return tt;
            }
        }

        return null;
    }

    public int getDiskSlotNum(int logicalChlID, int scsiID) {
        int rc = -1;
        Disk dsk = getDiskObject(logicalChlID, scsiID);

        // -1 is returned when no disk sits at that logical channel and SCSI id.
        if (dsk != null) {
            rc = dsk.getSlotNumber();
        }

        return rc;
    }

    public LogicalVolume getLVObject(int ID) {
        LogicalVolume rc = null;
        Iterator i;

        ArrayList LVs = new ArrayList(dataManager.getEIObjects(13));
        LogicalVolume lv;

        for (i = LVs.iterator(); i.hasNext();) {
            lv = (LogicalVolume) i.next();
            if (lv.getId() == ID) {
                rc = lv;
                break;
            }
        }

        return rc;
    }

    public LogicalDrive getLDObject(int ID) {
        LogicalDrive rc = null;
        Iterator i;

        ArrayList LDs = new ArrayList(dataManager.getEIObjects(12));
        LogicalDrive ld;

        for (i = LDs.iterator(); i.hasNext();) {
            ld = (LogicalDrive) i.next();
            if (ld.getLogicalDriveID() == ID) {
                rc = ld;
                break;
            }
        }

        return rc;
    }

    public LogicalDrive getDeletedLDObject(int ID) {
        LogicalDrive rc = null;
        Iterator i;

        ArrayList delLDs = new ArrayList(dataManager.getEIObjects(15));
        LogicalDrive delld;

        for (i = delLDs.iterator(); i.hasNext();) {
            delld = (LogicalDrive) i.next();
            if (delld.getLogicalDriveID() == ID) {
                rc = delld;
                break;
            }
        }

        return rc;
    }

    public int getSmallestChNumByGroupId(int iscsiID) {
        // 29 is both the starting bound and the result when no host channel belongs to the group.
        // Only physical numbers below 29 can replace it.
        int small = 29;
        Iterator i;
        ArrayList chls = new ArrayList(dataManager.getEIObjects(10));
        Channel ch;

        for (i = chls.iterator(); i.hasNext();) {
            ch = (Channel) i.next();
            if (ch.isHost() && ch.getIscsiGroupIdx() == iscsiID && ch.getPhysicalChannelNumber() < small) {
                small = ch.getPhysicalChannelNumber();
            }
        }

        return small;
    }

    public Disk getDiskObject(int logicalChlID, int scsiID) {
        Disk rc = null;
        Iterator i;

        ArrayList disks = new ArrayList(dataManager.getEIObjects(11));
        Disk dsk;

        for (i = disks.iterator(); i.hasNext();) {
            dsk = (Disk) i.next();
            if (dsk.getLogicalChannelNumber() == logicalChlID && dsk.getScsiID() == scsiID) {
                rc = dsk;
                break;
            }
        }

        return rc;
    }

    public ArrayList getChsByGroupId(int groupIdx) {
        ArrayList rc = new ArrayList();
        Iterator i;
        ArrayList chs = new ArrayList(dataManager.getEIObjects(10));
        Channel ch;

        for (i = chs.iterator(); i.hasNext();) {
            ch = (Channel) i.next();
            // When iSCSI groups are unsupported, nothing is added and an empty list is returned.
            // The type is masked to its low six bits, so the top two bits of the channel type do
            // not affect the match.
            if (this.supportIscsiGroup() && (ch.getChannelType() & 0x3f) == Channel.iSCSI && ch.getIscsiGroupIdx() == groupIdx) {
                rc.add(ch);
            }
        }

        return rc;
    }

    public Disk getDelDriveBySlot(int slotNum) {
        Disk dsk;
        Iterator i;
        Disk ret = null;
        ArrayList delDisks = new ArrayList(dataManager.getEIObjects(16));

        for (i = delDisks.iterator(); i.hasNext();) {
            dsk = (Disk) i.next();
            if (dsk.getSlotNumber() == slotNum) {
                ret = dsk;
                break;
            }
        }

        return ret;
    }

    public Disk getDriveBySlot(int slotNum) {
        Disk dsk;
        Iterator i;
        Disk ret = null;
        ArrayList disks = new ArrayList(dataManager.getEIObjects(11));

        for (i = disks.iterator(); i.hasNext();) {
            dsk = (Disk) i.next();
            if (dsk.getSlotNumber() == slotNum) {
                ret = dsk;
                break;
            }
        }

        return ret;
    }

    public LogicalDrive getLogicalDriveBySlotInfo(Slot slot) {
        // Only slots with type code 17 can map to a logical drive. Any other slot yields null.
        if (slot.typeCode != 17) return null;
        ArrayList lds = new ArrayList(dataManager.getEIObjects(12));
        for (int d = 0 ; d < lds.size() ; d++) {
            LogicalDrive ld = (LogicalDrive) lds.get(d);
            // The first logical drive that contains the slot's channel and device id wins.
            if (ld.containsDisk(slot.channelNum, slot.deviceID)) {
                return ld;
            }
        }
        return null;
    }

    public Disk getDriveBySlotInfo(Slot slot) {
        if (slot.typeCode != 17) return null;
        ArrayList disks = new ArrayList(dataManager.getEIObjects(11));
        for (int d = 0 ; d < disks.size() ; d++) {
            Disk disk = (Disk) disks.get(d);
            // A disk matches on either its physical or its alternate physical channel, provided
            // the SCSI id also matches.
            if ((slot.channelNum == disk.getPhysicalChannelNumber() ||  slot.channelNum == disk.getAltPhyChannelNum()) && slot.deviceID == disk.getScsiID()) {
                return disk;
            }
        }
        return null;
    }

    public ArrayList<Disk> getDrivesBySafteUnit(SAFTEUnit unit) {

        ArrayList<Disk> disks = new ArrayList<Disk>();
        // The loop reads a HashMap copy of the map rather than the shared map itself.
        HashMap vals = new HashMap(SAFTEDevices);
        // The unit must be a key of SAFTEDevices. Otherwise devs is null and devs.size() throws
        // NullPointerException. The same applies to the other per-unit methods below.
        CopyOnWriteArrayList devs = (CopyOnWriteArrayList)vals.get(unit);
        for (int d = 0 ; d < devs.size() ; d++) {
            SAFTEDevice dev = (SAFTEDevice) devs.get(d);
            if (dev.typeCode == 17) {
                // Devices with type code 17 are cast to Slot, so any such device that is not a
                // Slot throws ClassCastException.
                Disk disk = getDriveBySlotInfo((Slot) dev);
                if (disk != null) {
                    disks.add(disk);
                }
            }
        }

        return disks;
    }    
    
    public ArrayList<Disk> getEncloseSpareDrivesBySafteUnit(SAFTEUnit unit) {

        ArrayList<Disk> disks = new ArrayList<Disk>();
        // Without enclosure spare support, this returns an empty list and never reads the map, so
        // an unknown unit does not throw here.
        if (!isEISupport("support_Enclosure_Spare", "")){
            return disks;
        }        
        
        HashMap vals = new HashMap(SAFTEDevices);
        
        CopyOnWriteArrayList devs = (CopyOnWriteArrayList)vals.get(unit);
        for (int d = 0 ; d < devs.size() ; d++) {
            SAFTEDevice dev = (SAFTEDevice) devs.get(d);
            if (dev.typeCode == 17) {
                Disk disk = getDriveBySlotInfo((Slot) dev);
                // Only disks in spare pool 1 are collected.
                if (disk != null && disk.getSparePoolId() == 1) {
                    disks.add(disk);
                }
            }
        }

        return disks;
    }
    
    public ArrayList<Disk> getDrivesForCreateLdBySafteUnit(SAFTEUnit unit) {

        ArrayList<Disk> disks = new ArrayList<Disk>();
        HashMap vals = new HashMap(SAFTEDevices);
        
        CopyOnWriteArrayList devs = (CopyOnWriteArrayList)vals.get(unit);
        for (int d = 0 ; d < devs.size() ; d++) {
            SAFTEDevice dev = (SAFTEDevice) devs.get(d);
            if (dev.typeCode == 17) {
                Disk disk = getDriveBySlotInfo((Slot) dev); 
                if (disk != null && disk.canCreateLd()) {
                    disks.add(disk);
                }
            }
        }

        return disks;
    }    

    public ArrayList<LogicalDrive> getLogicalDrivesBySafteUnit(SAFTEUnit unit) {

        ArrayList<LogicalDrive> lds = new ArrayList<LogicalDrive>();
        HashMap vals = new HashMap(SAFTEDevices);
        CopyOnWriteArrayList devs = (CopyOnWriteArrayList)vals.get(unit);
        
        for (int d = 0 ; d < devs.size() ; d++) {
            SAFTEDevice dev = (SAFTEDevice) devs.get(d);
            if (dev.typeCode == 17) {
                LogicalDrive ld = getLogicalDriveBySlotInfo((Slot) dev); 
                // Several slots can belong to the same logical drive. The contains check keeps
                // each drive only once, with equality decided by LogicalDrive.equals.
                if (ld != null && !lds.contains(ld)) {
                    lds.add(ld);
                }
            }
        }

        return lds;
    }

    public SAFTEUnit getSAFTEUnitByLogicalDrive(LogicalDrive ld) {
        HashMap vals = new HashMap(SAFTEDevices);
        Iterator i = vals.keySet().iterator();
        while (i.hasNext()) {
            SAFTEUnit unit = (SAFTEUnit) i.next();
            // Only units with type code 3 or 4 are searched. A logical drive whose slots all sit
            // under other unit types yields null.
            if (unit.typeCode == 3 
                    || unit.typeCode == 4) {
                CopyOnWriteArrayList devs = (CopyOnWriteArrayList) vals.get(unit);
                for (int d = 0; d < devs.size(); d++) {
                    SAFTEDevice dev = (SAFTEDevice) devs.get(d);
                    if (dev.typeCode == 17) {
                        Slot s = (Slot) dev;
                        if (ld.containsDisk(s.channelNum, s.deviceID)) {
                            return unit;
                        }
                    }
                }
            }
        }
        return null;
    }

    public int getDrivePhyChByLogiCh(int logicalChlID) {
        Disk dsk;
        Iterator i;
        int phy = -1;
        ArrayList disks = new ArrayList(dataManager.getEIObjects(11));

        for (i = disks.iterator(); i.hasNext();) {
            dsk = (Disk) i.next();
            // The physical channel comes from the first disk on the logical channel. A logical
            // channel with no disks gives -1.
            if (dsk.getLogicalChannelNumber() == logicalChlID) {
                phy = dsk.getPhysicalChannelNumber();
                break;
            }
        }

        return phy;
    }

    public LogicalDrive getLDObjectByBATUid(long BATUid) {

        LogicalDrive rc = null;
        // -1 marks "no BAT found". An unknown BATUid therefore skips the BAS scan and returns
        // null.
        long BASUid = -1;
        Iterator aBATs = new ArrayList(dataManager.getEIObjects(23)).iterator();

        while (aBATs.hasNext()) {
            BAT bat = (BAT) aBATs.next();
            if (bat.getBATUid() == BATUid) {
                BASUid = bat.getBASUid();
                break;
            }
        }

        if (BASUid != -1) {
            Iterator aBASs = new ArrayList(dataManager.getEIObjects(22)).iterator();
            while (aBASs.hasNext()) {
                BAS bas = (BAS) aBASs.next();
                if (bas.getBASUid() == BASUid) {
                    // The loop has no break, so when several BAS entries share the uid, the last
                    // one decides rc. That includes a null if its id finds no logical drive.
                    rc = this.getLogicalDriveObject(bas.getLdLvId());
                }
            }
        }

        return rc;
    }

    public LogicalDrive getLogicalDriveObject(int id) {
        LogicalDrive rc = null;
        Iterator lds = new ArrayList(dataManager.getEIObjects(12)).iterator();

        while (lds.hasNext()) {
            LogicalDrive ld = (LogicalDrive) lds.next();
            // This matches on getId(), not on getLogicalDriveID() as getLDObject does, so the two
            // lookups are not interchangeable.
            if (ld.getId() == id) {
                rc = ld;
                break;
            }
        }

        return rc;
    }

    public LogicalVolume getLogicalVolumeObject(int id) {
        LogicalVolume rc = null;
        Iterator lvs = new ArrayList(dataManager.getEIObjects(13)).iterator();

        while (lvs.hasNext()) {
            LogicalVolume lv = (LogicalVolume) lvs.next();
            if (lv.getId() == id) {
                rc = lv;
                break;
            }
        }

        return rc;
    }

    public SAS getSASObject(long uid) {
        SAS sas = null;
        Iterator i;
        ArrayList SASList = new ArrayList(dataManager.getEIObjects(20));
        for (i = SASList.iterator(); i.hasNext();) {
            SAS tmp = (SAS) i.next();
            if (tmp.getSASUid() == uid) {
                sas = tmp;
                break;
            }
        }
        return sas;
    }

    public SAS getSASObject(int ldlvID, int idx) {
        SAS sas = null;
        Iterator i;
        ArrayList SASList = new ArrayList(dataManager.getEIObjects(20));
        for (i = SASList.iterator(); i.hasNext();) {
            SAS tmp = (SAS) i.next();
            if (tmp.containsPartition(ldlvID, idx)) {
                sas = tmp;
                break;
            }
        }
        return sas;
    }

    public SAS getPoolObject(long uid) {
        SAS sas = null;
        Iterator i;
        // Pools are looked up in their own collection, not among the SAS objects searched by
        // getSASObject.
        ArrayList SASList = new ArrayList(dataManager.getEIObjects(33));
        for (i = SASList.iterator(); i.hasNext();) {
            SAS tmp = (SAS) i.next();
            if (tmp.getSASUid() == uid) {
                sas = tmp;
                break;
            }
        }
        return sas;
    }

/*
 * Each command goes to the controller given by deviceID through agent, and its status is checked
 * with chkStatus. The synchronized command methods therefore run one at a time per Device. The
 * lookup methods return the first match from the cached data, or null.
 */

	/**
	 * Returns each pool at most once, in list order. A pool qualifies when any of its extents
	 * belongs to ldId with a partition index below the drive's partition count. An unknown ldId
	 * gives an empty list, not null.
	 */
	public ArrayList<SAS> getPoolsByLdId(int ldId) {

		final ArrayList<SAS> rets = new ArrayList<SAS>();

		final LogicalDrive ld = getLogicalDriveObject(ldId);
		if (ld == null)
			return rets;
		final int partCnt = ld.getPartitionCount();

		final ArrayList pools = new ArrayList(
				dataManager.getEIObjects(33));

		for (int p = 0; p < pools.size(); p++) {
			final SAS pool = (SAS) pools.get(p);
			final ArrayList mes = pool.getBelongMediaExtent();

			for (int m = 0; m < mes.size(); m++) {
				final SASMediaExtent me = (SASMediaExtent) mes.get(m);

				if ((me.getLdLvId() == ldId)
						&& (me.getPartitionIndex() < partCnt)
						&& !rets.contains(pool)) {
					rets.add(pool);
					// One matching extent is enough to include the pool, so the rest of its
					// extents are not examined.
					break;
				}
			}
		}

		return rets;
	}

	public SASMediaExtent getSASMeObjectByMedaID(long mediaID) {
		SASMediaExtent rc = null;
		final ArrayList SASMEList = new ArrayList(
				dataManager.getEIObjects(21));

		for (final Iterator i = SASMEList.iterator(); i.hasNext();) {
			final SASMediaExtent tmp = (SASMediaExtent) i.next();

			if (tmp.getLogicalMediaID() == mediaID) {
				rc = tmp;
				break;
			}
		}

		return rc;
	}

	public SASMediaExtent getSASMeObjectByLDID(long LdID) {
		SASMediaExtent rc = null;
		final ArrayList SASMEList = new ArrayList(
				dataManager.getEIObjects(21));

		// Matches on the drive id only, so with several partitions this returns whichever extent
		// comes first in the list.
		for (final Iterator i = SASMEList.iterator(); i.hasNext();) {
			final SASMediaExtent tmp = (SASMediaExtent) i.next();

			if (tmp.getLdLvId() == LdID) {
				rc = tmp;
				break;
			}
		}

		return rc;
	}

	public SASMediaExtent getSASMeObjectByLdPart(int LdID, int partTag) {
		SASMediaExtent rc = null;
		final ArrayList SASMEList = new ArrayList(
				dataManager.getEIObjects(21));

		for (final Iterator i = SASMEList.iterator(); i.hasNext();) {
			final SASMediaExtent tmp = (SASMediaExtent) i.next();

			if ((tmp.getLdLvId() == LdID) && (tmp.getPartitionTag() == partTag)) {
				rc = tmp;
				break;
			}
		}

		return rc;
	}

	public SASMediaExtent getSASMeObject(final long uid) {
		SASMediaExtent rc = null;
		final ArrayList SASMEList = new ArrayList(
				dataManager.getEIObjects(21));

		for (final Iterator i = SASMEList.iterator(); i.hasNext();) {
			final SASMediaExtent tmp = (SASMediaExtent) i.next();

			if (tmp.getMediaExtentUid() == uid) {
				rc = tmp;
				break;
			}
		}

		return rc;
	}

	public BAS getBASObject(final long id) {
		BAS rc = null;
		// The loop walks a copy, so changes to the cached collection after the copy is made do not
		// disturb it. The same pattern is used by every lookup in this class.
		final Iterator BASs = new ArrayList(
				dataManager.getEIObjects(22)).iterator();

		while (BASs.hasNext()) {
			final BAS bas = (BAS) BASs.next();

			if (bas.getBASUid() == id) {
				rc = bas;
				break;
			}
		}

		return rc;
	}

	/**
	 * This is the same uid match as getBASObject(long), but over list 39 instead of list 22.
	 */
	public BAS getBASObjectForVirtualSnapshot(final long BASUid) {
		BAS rc = null;
		final Iterator BASs = new ArrayList(
				dataManager.getEIObjects(39)).iterator();

		while (BASs.hasNext()) {
			final BAS bas = (BAS) BASs.next();

			if (bas.getBASUid() == BASUid) {
				rc = bas;
				break;
			}
		}

		return rc;
	}

	/**
	 * This is the same uid match as getBASObject(long), but over list 34 instead of list 22.
	 */
	public BAS getBASObjectForVirtualVolume(final long BASUid) {
		BAS rc = null;
		final Iterator BASs = new ArrayList(
				dataManager.getEIObjects(34)).iterator();

		while (BASs.hasNext()) {
			final BAS bas = (BAS) BASs.next();

			if (bas.getBASUid() == BASUid) {
				rc = bas;
				break;
			}
		}

		return rc;
	}

	public BAS getBASForAsyncByBATUid(final long BATUid) {
		BAS ret = null;
		for (final Iterator i = new ArrayList(
				dataManager.getEIObjects(40)).iterator(); i
				.hasNext();) {
			final BAS bas = (BAS) i.next();

			if (bas.getAffLogicalMediaId() == BATUid) {
				ret = bas;
				break;
			}
		}

		return ret;
	}

	public BAS getBASForAsyncTakeSI(final long BATUid) {
		BAS ret = null;
		for (final Iterator i = new ArrayList(
				dataManager.getEIObjects(22)).iterator(); i
				.hasNext();) {
			final BAS bas = (BAS) i.next();

			// Both conditions must hold, so a BAS for the same BAT without the async-take-SI flag
			// is passed over.
			if (bas.isBASForAsyncTakeSI()
					&& (bas.getAffLogicalMediaId() == BATUid)) {
				ret = bas;
				break;
			}
		}

		return ret;
	}

	public BAS getBASForSnapshotByVVUid(final long BATUid) {
		Tool.printDebugMsg("BATUid " + BATUid);
		BAS ret = null;

		final ArrayList basList = new ArrayList(
				dataManager.getEIObjects(39));
		Tool.printDebugMsg("basList " + basList);
		for (final Iterator i = basList.iterator(); i.hasNext();) {
			final BAS bas = (BAS) i.next();

			if (bas.getAffLogicalMediaId() == BATUid) {
				ret = bas;
				break;
			}
		}

		return ret;
	}

	public BAS getBASByBATUid(final long BATUid) {
		BAS ret = null;
		for (final Iterator i = new ArrayList(
				dataManager.getEIObjects(22)).iterator(); i
				.hasNext();) {
			final BAS bas = (BAS) i.next();

			if (bas.getAffLogicalMediaId() == BATUid) {
				ret = bas;
				break;
			}

		}
		return ret;
	}

	/**
	 * @param ldlvId
	 *            The idx of LD/LV
	 * @param part
	 *            the partition index
	 * @return the matching BAS, or null if there is none
	 */
	public BAS getBASObject(final int ldlvId, final int part) {
		BAS ret = null;
		final Iterator BASs = new ArrayList(
				dataManager.getEIObjects(22)).iterator();

		while (BASs.hasNext()) {
			final BAS bas = (BAS) BASs.next();

			if (bas.getLdLvId() == ldlvId && bas.getPartitionIndex() == part) {
				ret = bas;
				break;
			}
		}

		return ret;
	}

	public BAT getBATObject(final long batUid) {
		BAT rc = null;
		final Iterator BATs = new ArrayList(
				dataManager.getEIObjects(23)).iterator();

		while (BATs.hasNext()) {
			final BAT bat = (BAT) BATs.next();

			if (bat.getBATUid() == batUid) {
				rc = bat;
				break;
			}
		}

		return rc;
	}

	public RemoteMediaExtent getRemoteMe(final int ldlvId, final int partIdx) {

		RemoteMediaExtent rc = null;
		final Iterator meList = new ArrayList(
				dataManager.getEIObjects(41)).iterator();

		while (meList.hasNext()) {
			final RemoteMediaExtent me = (RemoteMediaExtent) meList.next();

			if (me.getLogicalVolumeID() == ldlvId && me.getPartIdx() == partIdx) {
				rc = me;
				break;
			}
		}

		return rc;
	}

	public MediaExtentId getMeId(final int ldlvId, final int partIdx) {

		MediaExtentId rc = null;
		final Iterator meIds = new ArrayList(
				dataManager.getEIObjects(42))
				.iterator();

		while (meIds.hasNext()) {
			final MediaExtentId meId = (MediaExtentId) meIds.next();

			if (meId.getLdLvId() == ldlvId && meId.getPartitionTag() == partIdx) {
				rc = meId;
				break;
			}
		}

		return rc;
	}

	public ExtendedHostInfo getMeHostInfo(final long affUid) {
		ExtendedHostInfo rc = null;
		final Iterator meHostInfos = new ArrayList(
				dataManager.getEIObjects(43))
				.iterator();

		while (meHostInfos.hasNext()) {
			final ExtendedHostInfo meHostInfo = (ExtendedHostInfo) meHostInfos
					.next();

			// Entries whose subsystem uid equals this device's uid are skipped, so only host info
			// from another subsystem is returned.
			if (meHostInfo.getMediaExtentVolumeId() == affUid
					&& meHostInfo.getHI_subsystemUid() != uid) {
				rc = meHostInfo;
				break;
			}
		}

		return rc;
	}

	public ArrayList getBATObjectsByBASUid(final long id) {
		final ArrayList rc = new ArrayList();
		final Iterator BATs = new ArrayList(
				dataManager.getEIObjects(23)).iterator();

		while (BATs.hasNext()) {
			final BAT bat = (BAT) BATs.next();

			// Collects every BAT of the given BAS, not just the first, without duplicates.
			if ((bat.getBASUid() == id) && !rc.contains(bat)) {
				rc.add(bat);
			}
		}

		return rc;
	}

	public BAT getVirtualVolObject(final long id) {
		BAT rc = null;
		final Iterator BATs = new ArrayList(
				dataManager.getEIObjects(35)).iterator();

		while (BATs.hasNext()) {
			final BAT bat = (BAT) BATs.next();

			if (bat.getBATUid() == id) {
				rc = bat;
				break;
			}
		}

		return rc;
	}

	public ArrayList getVirtualSnapshotsByVVUid(final long id) {
		final ArrayList rc = new ArrayList();
		final Iterator BATs = new ArrayList(
				dataManager.getEIObjects(23)).iterator();

		while (BATs.hasNext()) {
			final BAT bat = (BAT) BATs.next();
			BAS bas = null;

			// The BAS is looked up by the BAT's BAS uid and must point back to id. The contains
			// check keeps each BAT once.
			if (((bas = getBASObject(bat.getBASUid())) != null)
					&& (bas.getAffLogicalMediaId() == id)) {
				if ((bas.isBASForVirtualSnapshot())
						|| (bas.isBASForVirtualSnapshot())) {
					if (!rc.contains(bat)) {
						rc.add(bat);
					}
				}
			}
		}

		return rc;
	}

	public BAT getVirtualSnapshotObject(final long id) {
		BAT rc = null;
		final ArrayList tmp = new ArrayList(
				dataManager.getEIObjects(36));
		final Iterator BATs = tmp.iterator();

		while (BATs.hasNext()) {
			final BAT bat = (BAT) BATs.next();

			if (bat.getBATUid() == id) {
				rc = bat;
				break;
			}
		}

		return rc;
	}

	public SMS getSMSObject(final int ldlvId, final int part) {
		SMS ret = null;
		final Iterator SMSs = new ArrayList(
				dataManager.getEIObjects(31)).iterator();

		while (SMSs.hasNext()) {
			final SMS sms = (SMS) SMSs.next();
			// A partition index of -1 makes the match use the partition tag instead. Either way
			// the first matching SMS is returned, or null if there is none.
			if (sms.getPartitionIndex() != -1) {
				if ((sms.getLdLvId() == ldlvId)
						&& (sms.getPartitionIndex() == part)) {
					ret = sms;
				} else {
					continue;
				}
			} else {
				if ((sms.getLdLvId() == ldlvId)
						&& (sms.getPartitionTag() == part)) {
					ret = sms;
				} else {
					continue;
				}
			}

			break;
		}

		return ret;
	}

	public SMS getSMSByBATUid(final long BATUid) {
		SMS ret = null;

		for (final Iterator i = new ArrayList(
				dataManager.getEIObjects(31)).iterator(); i
				.hasNext();) {
			final SMS sms = (SMS) i.next();

			if (sms.getAffLogicalMediaId() == BATUid) {
				ret = sms;
				break;
			}
		}

		return ret;
	}

	public SMS getSMSObject(final long id) {
		SMS rc = null;
		final Iterator SMSs = new ArrayList(
				dataManager.getEIObjects(31)).iterator();

		while (SMSs.hasNext()) {
			final SMS sms = (SMS) SMSs.next();

			if (sms.getSMSUid() == id) {
				rc = sms;
				break;
			}
		}

		return rc;
	}

	public boolean isSrcSMSObject(final long SMSUid) {
		final Iterator SMPs = new ArrayList(
				dataManager.getEIObjects(32)).iterator();

		while (SMPs.hasNext()) {
			final SMP smp = (SMP) SMPs.next();

			// Returns true as soon as any SMP names this SMS as its source, and false for an empty
			// list.
			if (smp.getSrcSMSUid() == SMSUid) {
				return true;
			}
		}

		return false;
	}

	public SMP getSMPObject(final long id) {
		SMP rc = null;
		final Iterator SMPs = new ArrayList(
				dataManager.getEIObjects(32)).iterator();

		while (SMPs.hasNext()) {
			final SMP smp = (SMP) SMPs.next();

			if (smp.getSMPUid() == id) {
				rc = smp;
				break;
			}
		}

		return rc;
	}

	public synchronized void setPassword(final int idx, final String password)
			throws AgentException, EIException {
		final byte[] outputData = new byte[16];
		// bit 0 selects "set", the password index starts at bit 4
		final int operation = 1 | (idx << 4);
		// The cache refresh below runs only after chkStatus returns. If chkStatus throws, cached
		// pages 00 and 18 are left as they were.
		agent.ndPassThrough(cmd.miscCheckOrSetPassword(operation, password),
				outputData, deviceID);
		chkStatus(outputData);

		// force update cache : page00 , page 18
		refreshEIObjectData(getPage00());
		refreshEIObjectData(getPage18());

	}

	public synchronized void chkPassword(final int idx, final String password)
			throws AgentException, EIException {
		final byte[] outputData = new byte[16];
		// Bit 0 is left clear here, which selects check rather than set. The index sits at bit 4
		// as in setPassword.
		final int operation = idx << 4;
		agent.ndPassThrough(cmd.miscCheckOrSetPassword(operation, password),
				outputData, deviceID);
		chkStatus(outputData);

	}

	/**
	 * 
	 * @param page
	 *            the configuration page
	 * @param subpage
	 *            the SubPage whose data is to be transferred
	 * @param inputData
	 *            the data to be transferred to the controller with the
	 *            command
	 * @param outputData
	 *            The controller configuration structure
	 * @throws AgentException
	 * @throws EIException
	 *             The status returned from the controller
	 */
	synchronized public void getControllerConfiguration(final int page,
			final int subpage, final byte[] inputData, final byte[] outputData)
			throws AgentException, EIException {
		agent.ndPassThrough(cmd.getControllerConfig(page, subpage, inputData),
				outputData, deviceID);
		chkStatus(outputData);

	}

	public synchronized void getRedundantControllerConfiguration(
			final int page, final int subpage, final byte[] outputData)
			throws AgentException, EIException {
		// This is the same pass-through as the plain overload, but with the selector byte fixed at
		// 2, where the other overloads take it from priOrSec.
		agent.ndPassThrough(cmd.getControllerConfig(page, subpage), outputData,
				deviceID, (byte) 2);
		chkStatus(outputData);

	}

	synchronized public void getControllerConfiguration(final int page,
			final int subpage, final byte[] inputData, final byte[] outputData,
			final byte priOrSec) throws AgentException, EIException {
		agent.ndPassThrough(cmd.getControllerConfig(page, subpage, inputData),
				outputData, deviceID, priOrSec);
		chkStatus(outputData);

	}

	synchronized public void getControllerConfiguration(final int page,
			final int subpage, final byte[] outputData) throws AgentException,
			EIException {
		agent.ndPassThrough(cmd.getControllerConfig(page, subpage), outputData,
				deviceID);
		chkStatus(outputData);
	}

	synchronized public void getChannelData(final int logicalChannelNum,
			final int type, final int proMajVer, final int proMinVer,
			final byte[] outputData) throws AgentException, EIException {
		agent.ndPassThrough(cmd.getChannelData(logicalChannelNum, type,
				proMajVer, proMinVer), outputData, deviceID);
		chkStatus(outputData);

	}

	synchronized public void getChannelData(final int logicalChannelNum,
			final int type, final int proMajVer, final int proMinVer,
			final byte[] outputData, final byte modFlag)
			throws AgentException, EIException {
		agent.ndPassThrough(cmd.getChannelData(logicalChannelNum, type,
				proMajVer, proMinVer), outputData, deviceID, modFlag);
		chkStatus(outputData);

	}

	synchronized public byte[] getChannelData_raw(final int logicalChlNo,
			final int type) throws AgentException, EIException {
		// The minor version starts at 2 and is raised to 3 for 348 firmware. The new-IP-structure
		// check comes last, so it wins with 4 even when support348FW is also set.
		final int verMaj = 0;
		int verMin = 2;

		if (support348FW) {
			verMin = 3;
		}

		if (this.supportNewIPStruc()) {
			verMin = 4;
		}

		final byte[] data = new byte[132];

		getChannelData(logicalChlNo, type, verMaj, verMin, data);
		return Tool.shiftByte(data, 8);
	}

	synchronized public void setResetStatistics(final int pageNum,
			final int mode) throws AgentException, EIException {
		final byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.setResetStatistic(pageNum, mode), outputData,
				deviceID);
		chkStatus(outputData);

	}

	synchronized public void setResetStatistics(final int pageNum,
			final int mode, final byte PrimaryorSecondary)
			throws AgentException, EIException {
		final byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.setResetStatistic(pageNum, mode), outputData,
				deviceID, PrimaryorSecondary);
		chkStatus(outputData);

	}

	synchronized public void getStatistics(final int pageNum, final int mode,
			final int pageQualifier, final byte[] parameterTargetQualifier,
			final byte[] dataQualifier, final byte[] outputData)
			throws AgentException, EIException {
		agent.ndPassThrough(cmd.getStatistic(pageNum, mode, pageQualifier,
				parameterTargetQualifier, dataQualifier), outputData, deviceID);
		chkStatus(outputData);
	}

	synchronized public void getStatistics(final int pageNum, final int mode,
			final int pageQualifier, final byte[] parameterTargetQualifier,
			final byte[] dataQualifier, final byte[] outputData,
			final byte primaryOrSecondary) throws AgentException, EIException {
		agent.ndPassThrough(cmd.getStatistic(pageNum, mode, pageQualifier,
				parameterTargetQualifier, dataQualifier), outputData, deviceID,
				primaryOrSecondary);
		chkStatus(outputData);

	}

	synchronized public void getPeripheralStatusStructure(final byte[] outputData)
			throws AgentException, EIException {
		agent.ndPassThrough(cmd.getPeripheralDevice(), outputData, deviceID);
		chkStatus(outputData);

	}

	/**
	 * @return 2D array, and each element contain 4 int value: 1, CHL ID 2.
	 *         SCSI ID 3.LUN 4. DeviceIsOffline
	 * @throws AgentException
	 * @throws EIException
	 */
	synchronized public int[][] getSCSIDriveDeviceList(final int logicalChl,
			final int type, final int logicalDriveID) throws AgentException,
			EIException {
		final byte[] outputData = new byte[1024];

		agent.ndPassThrough(
				cmd.getSCSIDriveDeviceList(logicalChl, type, logicalDriveID),
				outputData, deviceID);
		chkStatus(outputData);

		// The count at bytes 8-9 is clamped to what the 1024-byte buffer can hold: (1024 - 12) / 4
		// = 253 entries of 4 bytes starting at byte 12.
		final int count = Math.max(0, Math.min(Tool.getInt(outputData, 8, 2),
				(outputData.length - 12) / 4));
		final int[][] rc = new int[count][4];

		for (int i = 0; i < count; i++) {
			// The first three fields are copied as signed bytes, so a value of 0x80 or more
			// becomes negative. Only the fourth is masked to 0-255.
			rc[i][0] = outputData[(i * 4) + 12];
			rc[i][1] = outputData[(i * 4) + 13];
			rc[i][2] = outputData[(i * 4) + 14];
			rc[i][3] = 0xFF & outputData[(i * 4) + 15];
		}

		return rc;
	}

	/**
	 * @param outputData
	 *            the command basic response format and SCSI device params.
	 * @throws AgentException
	 * @throws EIException
	 */
	synchronized public void getSCSIDriveDevice(final int logicalChl,
			final int scsiID, final int lun, final byte[] outputData)
			throws AgentException, EIException {
		agent.ndPassThrough(cmd.getSCSIDriveDevice(logicalChl, scsiID, lun),
				outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * @param isLogicalChl
	 *            True if the ID is logical Channel ID, false if the ID is
	 *            Physical Channel ID
	 * @param chl
	 *            the Channel ID
	 * @param outputData
	 *            the command basic response format and SCSI device params.
	 * @throws AgentException
	 * @throws EIException
	 */
	synchronized public void getSCSIDriveDevice(final boolean isLogicalChl,
			final int chl, final int scsiID, final int lun,
			final byte[] outputData) throws AgentException, EIException {
		// Without 371 firmware support this returns at once and leaves outputData untouched.
		if (!support371FW())
			return;

		// The channel is cut to its low 5 bits (0-31), and bit 7 is set for a physical channel.
		// For example, physical channel 3 is sent as 0x83 and logical channel 3 as 0x03.
		agent
				.ndPassThrough(cmd.getSCSIDriveDevice(((chl & 0x1F) | ((isLogicalChl) ? 0
						: 0x80)), scsiID, lun), outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * @param list
	 *            rows of { chl ID, scsiID, LUN } triplets.
	 * @return The responses of the batched EI commands, one per row
	 * @throws AgentException
	 * @throws EIException
	 */
	synchronized public byte[][] getSCSIDriveDevice_batch(final int[][] list)
			throws AgentException, EIException {
		final byte[][] EICmds = new byte[list.length][];

		for (int i = 0; i < EICmds.length; i++) {
			EICmds[i] = cmd.getSCSIDriveDevice(list[i % list.length][0],
					list[i % list.length][1], list[i % list.length][2]);
		}

		final byte[][] ResultEICmds = executeBatchEICmd(EICmds);

		return ResultEICmds;
	}

	/**
	 * @param ObjectType
	 *            The Object Type need to get information
	 * @return the raw data of each returned object
	 */
	synchronized public byte[][] executeBatchEIObj(final int ObjectType)
			throws AgentException, EIException {
		// Objects are fetched in pages. Each request carries the 2-byte index of the first object
		// wanted, and the loop advances that index by the number of objects actually stored.
		final byte[] outputData = new byte[2048];
		final byte[] data = new byte[2];
		int totalObjectCount = 0, ObjectOffset = 0, resultoffset = 0, byteoffset = 0;
		byte[][] ResultEIObj = null;

		do {
			Tool.setValue(data, ObjectOffset, 0, 2);

			agent.BatchEIObj(ObjectType, data, outputData, deviceID);

			// Response header: total count at bytes 4-5, two skipped bytes, returned count at 8-9,
			// per-object size at 10-11, two single bytes read and discarded, and object data from
			// byte 14.
			byteoffset = 4;

			totalObjectCount = Tool.getInt(outputData, byteoffset, 2);
			byteoffset += 2;

			// The result array is sized from the first response's total only. With a total of 0
			// nothing is stored and the loop ends on the storedObjCount check.
			if (ResultEIObj == null)
				ResultEIObj = new byte[totalObjectCount][];

			if (ResultEIObj.length < totalObjectCount) {
			}

			byteoffset += 2;

			final int ReturnObjCount = Tool.getInt(outputData, byteoffset, 2);
			byteoffset += 2;

			final int ObjSize = Tool.getInt(outputData, byteoffset, 2);
			byteoffset += 2;

			Tool.getInt(outputData, byteoffset, 1);
			byteoffset += 1;

			Tool.getInt(outputData, byteoffset, 1);
			byteoffset += 1;

			int storedObjCount = 0;
			for (int i = 0; i < ReturnObjCount; i++) {
				// Each object is stored only if it fits the result array and the buffer. With
				// 100-byte objects at most (2048 - 14) / 100 = 20 fit in one response.
				if ((ObjectOffset + i >= ResultEIObj.length) || (ObjSize < 0)
						|| (byteoffset + ObjSize > outputData.length)) {
					break;
				}
				ResultEIObj[ObjectOffset + i] = Tool.getByte(outputData,
						byteoffset, ObjSize);
				byteoffset += ObjSize;
				storedObjCount++;
			}

			// A page that yields nothing ends the loop, so a controller that keeps returning zero
			// objects cannot cause an endless loop.
			if (storedObjCount == 0)
				break;

			ObjectOffset += storedObjCount;

		} while (ObjectOffset < totalObjectCount);

		return ResultEIObj;

	}

	/**
	 * @param EICmds
	 *            the EI commands to send; each is packed as Length(2 bytes) +
	 *            EICmd.
	 * @return the response of each EI command
	 * @throws EIException
	 * @throws AgentException
	 */
	synchronized public byte[][] executeBatchEICmd(final byte[][] EICmds)
			throws AgentException, EIException {
		final int MAX_BUFFER = 1900;
		int cmdcount = 0, requirepacketlength = 2, i = 0;
		int EICmdsOffset = 0;
		final byte[][] ReturnEICmds = new byte[EICmds.length][];
		long totalcost = 0;

		/** * Issue command loop ** */
		while (EICmdsOffset < EICmds.length) {

			requirepacketlength = 2;
			cmdcount = 0;

			// Packing stops at the first command that does not fit. The rest wait for the next
			// pass of the outer loop, so the order of the commands is kept across packets.
			for (i = EICmdsOffset; i < EICmds.length; i++) {

				if (EICmds[i] != null) {
					// Each command takes its own length plus a 2-byte length prefix, on top of the
					// 2-byte count. With 10-byte commands a packet holds 158 of them (2 + 158 × 12
					// = 1898), and a 159th would reach 1910, past 1900. Null entries are skipped
					// and take no space.
					if ((requirepacketlength + EICmds[i].length + 2) > MAX_BUFFER) {
						break;
					}

					requirepacketlength += (EICmds[i].length + 2);
					cmdcount++;
				}
			}

			// Packet layout: 2-byte command count, then for each command a 2-byte length followed
			// by its bytes.
			final byte[] data = new byte[requirepacketlength];
			int offset = 0;
			Tool.setValue(data, cmdcount, offset, 2);
			offset += 2;
			int currentCmdCount = 0;

			// This loop writes the same non-null commands the sizing loop counted, stopping after
			// cmdcount of them, so the buffer is filled exactly.
			for (i = EICmdsOffset; i < EICmds.length; i++) {

				if (EICmds[i] != null) {
					Tool.setValue(data, EICmds[i].length, offset, 2);
					offset += 2;
					Tool.setValue(data, EICmds[i], offset, EICmds[i].length);
					offset += EICmds[i].length;

					currentCmdCount++;

					if (currentCmdCount == cmdcount) {
						break;
					}
				}
			}

			final byte[] outputData = new byte[2048];

			agent.BatchEICmd(data, outputData, deviceID);

			// Response layout: 2-byte response count, then for each response 2 bytes that are read
			// and discarded, a 2-byte length and that many bytes of data.
			final int ReturnCount = Tool.getInt(outputData, 0, 2);
			offset = 2;

			int storedCount = 0;
			for (i = 0; i < ReturnCount; i++) {
				// Parsing stops at the result array's end or when a header or body would run past
				// the 2048-byte buffer, so a malformed count or length cannot index out of bounds.
				if ((EICmdsOffset + i >= ReturnEICmds.length)
						|| (offset + 4 > outputData.length)) {
					break;
				}

				Tool.getInt(outputData, offset, 2);

				offset += 2;

				final int length = Tool.getInt(outputData, offset, 2);

				offset += 2;
				if ((length < 0) || (offset + length > outputData.length)) {
					break;
				}
				ReturnEICmds[EICmdsOffset + i] = Tool.getByte(outputData,
						offset, length);

				offset += length;
				storedCount++;
			}

			// If a round stores nothing, the loop ends instead of resending the same commands
			// forever. Slots that were never filled stay null.
			if (storedCount == 0)
				break;

			EICmdsOffset += storedCount;

			if (EICmdsOffset >= EICmds.length)
				break;

		}

		return ReturnEICmds;
	}

	private HashMap LogicalDriveListCacheBuffer;
	private boolean UseLogicalDriveListCache = false;
  // For each iLun, the host LUN value of every page.
	public ArrayList<Integer>[] hLunList;

	/**
	 * Enabling replaces the buffer, dropping anything cached before.
	 */
	public synchronized void EnableLogicalDriveListCache() {
		LogicalDriveListCacheBuffer = new HashMap();
		UseLogicalDriveListCache = true;
	}

	public synchronized void DisableLogicalDriveListCache() {
		UseLogicalDriveListCache = false;
		LogicalDriveListCacheBuffer.clear();
	}

	public synchronized long[] getLogicalDriveList(int LogicalVolumeId) throws AgentException, EIException {
		if (UseLogicalDriveListCache) {
			// A hit builds a new array from the cached Longs, so callers cannot change the cached
			// list.
			Vector cachedata = (Vector) LogicalDriveListCacheBuffer.get(new Integer(LogicalVolumeId));
			if (cachedata != null) {
				long rc[] = new long[cachedata.size()];
				Iterator ite = cachedata.iterator();
				int index = 0;
				while (ite.hasNext()) {
					Long value = (Long) ite.next();
					rc[index] = value.longValue();
					index++;
				}
				return rc;
			}
		}
		byte[] output = new byte[1024];
		agent.ndPassThrough(cmd.getLogicalDriveList(LogicalVolumeId), output, deviceID);
		chkStatus(output);
		// The count is in byte 8 and ids are 4 bytes each from byte 12, so the 1024-byte buffer
		// has room for 253 ids.
		int count = Tool.getInt(output, 8, 1);
		long[] rc = new long[count];
		for (int i = 0; i < count; i++)
			rc[i] = Tool.getInt(output, 12 + i * 4, 4);

		// Only replies that passed chkStatus reach the cache.
		if (UseLogicalDriveListCache) {
			Vector cachedata = new Vector();
			for (int i = 0; i < count; i++)
				cachedata.add(new Long(rc[i]));
			LogicalDriveListCacheBuffer.put(new Integer(LogicalVolumeId), cachedata);
		}
		return rc;
	}

	public synchronized void getLogicalDrive342(long logicalDriveId, byte[] outputData) throws AgentException, EIException {
		// Id 0 is rejected before any request is sent.
		if (logicalDriveId == 0L)
			throw new EIException(50);
		agent.ndPassThrough(cmd.getLogicalDrive342(logicalDriveId), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized void getLogicalDrive347(long logicalDriveId, byte[] outputData) throws AgentException, EIException {
		if (logicalDriveId == 0L)
			throw new EIException(50);
		agent.ndPassThrough(cmd.getLogicalDrive347(logicalDriveId), outputData, deviceID);
		chkStatus(outputData);
	}

	/**
	 * get Host indentifier list.
	 *
	 * @param logicalChlNum
	 *            logical channel number
	 *
	 * @param nodeType
	 *            0:Own Node;1:Partner Node
	 */
	public synchronized String[][] getHostIdentifier(int logicalChlNum, int nodeType) throws AgentException, EIException {
		byte[] output = new byte[20];
		agent.ndPassThrough(cmd.getHostIdList(logicalChlNum, nodeType, 0, 0, 0), output, deviceID);
		chkStatus(output);
		if (Tool.getInt(output, 6, 2) == 0xFFFE)
			throw new EIException(89);
		int seq = Tool.getInt(output, 8, 4);
		// Capped at 32 entries; the reply holds a 20-byte header plus 20 bytes per entry, so a
		// reported 40 becomes 32 and a 660-byte buffer.
		int count = Tool.getInt(output, 12, 4) > 32 ? 32 : Tool.getInt(output, 12, 4);
		output = new byte[20 + 20 * count];
		agent.ndPassThrough(cmd.getHostIdList(logicalChlNum, nodeType, seq, count, 0), output, deviceID);
		chkStatus(output);

		// The loop below uses the count reported in the second reply, not the capped request.
		count = Tool.getInt(output, 12, 4);

		// also collect the partner controller's host identifiers when redundancy is active
		byte[] output2 = new byte[20];
		int count2 = 0;
		if (isRedundantEnabled() && nodeType == 0) {
			if (getPeripheralDeviceStatus() == null) {
				initPeripheralDevice();
			}
			int rStatus = 0;
			if (getPeripheralDeviceStatus() != null) {
				rStatus = getPeripheralDeviceStatus().getRedundantStatus();
			}
			// The partner list is read only when redundancy status is 0x11 or 0x12; any failure
			// there is printed and drops only the partner rows, so the own-node list is still
			// returned.
			if (rStatus == 0x11 || rStatus == 0x12) {
				try {
					agent.ndPassThrough(cmd.getHostIdList(logicalChlNum, nodeType, 0, 0, 0), output2, deviceID, (byte) 2);
					chkStatus(output2);
					if (Tool.getInt(output2, 6, 2) == 0xFFFE)
						throw new EIException(89);
					seq = Tool.getInt(output2, 8, 4);
					count2 = Tool.getInt(output2, 12, 4) > 32 ? 32 : Tool.getInt(output2, 12, 4);
					output2 = new byte[20 + 20 * count2];
					agent.ndPassThrough(cmd.getHostIdList(logicalChlNum, nodeType, seq, count2, 0), output2, deviceID, (byte) 2);
					chkStatus(output2);
				} catch (Exception e) {
					e.printStackTrace();
					count2 = 0;
				}
			}
		}

		// Own-node rows come first, then partner rows.
		String[][] rc = new String[count + count2][3];
		for (int i = 0; i < count; i++) {
			// Entries start after the 20-byte header: type is 3 bytes at +1, value 8 bytes at +4,
			// second value 8 bytes at +12, all big-endian; entry 2 starts at byte 60.
			rc[i][0] = String.valueOf(Tool.getIntInBig(output, i * 20 + 20 + 1, 3)).toUpperCase(); // Type
			rc[i][1] = Long.toHexString(Tool.getLongInBig(output, i * 20 + 20 + 4, 8)).toUpperCase(); // IdentifierValue
			rc[i][2] = Long.toHexString(Tool.getLongInBig(output, i * 20 + 20 + 12, 8)).toUpperCase(); // IdentifierSecondValue
		}
		for (int i = 0; i < count2; i++) {
			rc[count + i][0] = String.valueOf(Tool.getIntInBig(output2, i * 20 + 20 + 1, 3)).toUpperCase();
			rc[count + i][1] = Long.toHexString(Tool.getLongInBig(output2, i * 20 + 20 + 4, 8)).toUpperCase();
			rc[count + i][2] = Long.toHexString(Tool.getLongInBig(output2, i * 20 + 20 + 12, 8)).toUpperCase();
		}

		return rc;
	}

	public synchronized void getAllISCSIHostAttribute() throws AgentException, EIException {
		byte[] output = null;
		int lenOfOnePass = 512;
		ArrayList IQNs = new ArrayList();
		int status = 0x00;
		int attriIdNo = 0x00;

		output = new byte[24];
		agent.ndPassThrough(cmd.getHostIdList_OverallAttributeCnt(), output, deviceID);
		// sorting State
		Tool.getInt(output, 4, 2);

		try {
			chkISCSIAddiStatus(output);
		} catch (EIException ex) {
			// Status 0xFFFF marks the device as lacking IQN support; the exception is still
			// rethrown.
			if (ex.status == 0xFFFF) {
				supportIscsiIQN = false;
			}
			throw ex;
		}

		if (Tool.getInt(output, 6, 2) == 0xFFFE)
			throw new EIException(89);

		int tolNoOfSet = Tool.getInt(output, 12, 4);
		int tolNoOfAttri = Tool.getInt(output, 16, 4);
		// sorting Result
		Tool.getInt(output, 20, 4);

		// Paging: each pass asks for the attribute set after attriIdNo; bytes 12-15 of the reply
		// give the id to resume from, and the loop goes on while bytes 6-7 are 0. A failed pass
		// ends the loop, keeping the IQNs already read.
		do {
			output = new byte[lenOfOnePass];
			boolean hasException = false;
			try {
				agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(0x01, attriIdNo, 0x00, 0x01, 0x00, lenOfOnePass, new byte[0]), output, deviceID);
				chkISCSIAddiStatus(output);
			} catch (Exception ex) {
				hasException = true;
			}
			if (hasException)
				break;
			attriIdNo = Tool.getInt(output, 12, 4);
			status = Tool.getInt(output, 6, 2);

			if (tolNoOfAttri == 0 && tolNoOfSet == 0)
				throw new EIException(89, "Not support iSCSI IQN");

			// IQN data starts after a 28-byte header; attributes per set are the total divided by
			// the set count, e.g. 12 / 3 = 4.
			IscsiIQN iqn = new IscsiIQN(Tool.shiftByte(output, 28), this, tolNoOfAttri / tolNoOfSet);
			IQNs.add(iqn);
		} while (status == 0x00);
		// Slot 30 holds the IQN list that deleteIscsiIQN removes from.
		dataManager.addData(30, IQNs);
	}

	public synchronized Vector getCurrentDiscoveryList() throws AgentException, EIException {
		Vector ret = new Vector();
		byte[] output = null;
		int lenOfOnePass = 512;
		int status = 0x00;
		int attriIdNo = 0x00;
		output = new byte[24];
		agent.ndPassThrough(cmd.getHostIdList_OverallAttributeCnt(), output, deviceID);
		// sorting State
		Tool.getInt(output, 4, 2);
		chkISCSIAddiStatus(output);

		if (Tool.getInt(output, 6, 2) == 0xFFFE)
			throw new EIException(89);

		// tolNoOfSet
		Tool.getInt(output, 12, 4);
		// tolNoOfAttri
		Tool.getInt(output, 16, 4);
		// sorting Result
		Tool.getInt(output, 20, 4);
		do {
			output = new byte[lenOfOnePass];
			boolean hasException = false;
			try {
				agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(0x81, attriIdNo, 0x00, 0x01, 0x00, lenOfOnePass, new byte[0]), output, deviceID);
				chkISCSIAddiStatus(output);
			} catch (Exception ex) {
				hasException = true;
			}
			if (hasException)
				break;

			attriIdNo = Tool.getInt(output, 12, 4);
			status = Tool.getInt(output, 6, 2);

			attriIdNo = Tool.getInt(output, 12, 4);
			int code = 0;
			int attriDataLength = 0;
			byte[] data = null;
			int offset = 0;
			// Only the first two attributes of each reply are examined; each has a 4-byte header
			// (code byte, one reserved byte, 2-byte length) before its data, so a 10-byte value
			// moves the offset by 14.
			for (int i = 0; i < 2; i++) {
				code = Tool.getInt(Tool.shiftByte(output, 28), offset, 1);
				attriDataLength = Tool.getInt(Tool.shiftByte(output, 28), 2 + offset, 2);

				if (code == 0x02) {
					data = Tool.getByte(Tool.shiftByte(output, 28), 4 + offset, attriDataLength);
					String curDiscoveryVal = new String(Tool.getByte(data, 0, data.length));
					ret.add(curDiscoveryVal);
					offset += (4 + attriDataLength);

				} else {
					offset += (4 + attriDataLength);
				}
			}
		} while (status == 0x00);

		return ret;
	}

	public synchronized void getISCSIHostAttribute(int id, int attriCode, byte[] output) throws AgentException, EIException {
		if (id == 0)
			throw new EIException(89);

		agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(0x01, id, attriCode, 0x01, 0x00, 512, new byte[0]), output, deviceID);
		chkISCSIAddiStatus(output);
	}

	public synchronized byte[] createOrEditISCSIHostAttribute(int id, LinkedHashMap attriMap) throws AgentException, EIException {

		int dataLength = 0;
		int offset = 0;
		byte[] output = new byte[512];

		Iterator iter = attriMap.keySet().iterator();
		while (iter.hasNext()) {
			Integer attriCode = (Integer) iter.next();
			String attriData = (String) attriMap.get(attriCode);

			// This sizing pass must match the writes below: codes 3 and 4 take 4 bytes, code 1
			// takes as many bytes as its hex digits, e.g. "255" to "ff" is 2.
			if (attriCode.intValue() == 0x04 || attriCode.intValue() == 0x03) {
				dataLength += 4;
			} else if (attriCode.intValue() == 0x01) {
				String data = Integer.toHexString(Integer.valueOf(attriData));
				dataLength += data.getBytes().length; // value is sent as hex
			} else {
				dataLength += ((String) attriMap.get(attriCode)).getBytes().length;
			}
		}

		// Each attribute adds a 4-byte header to its data.
		byte[] attri = new byte[4 * attriMap.size() + dataLength];

		Iterator iter1 = attriMap.keySet().iterator();
		while (iter1.hasNext()) {
			Integer attriCode = (Integer) iter1.next();
			String attriData = (String) attriMap.get(attriCode);
			// check the data content is empty or not
			// true when: attriData.length()=0 or ""

			boolean na = attriData.length() == 0 || attriData.equals("") ? true : false;

			switch (attriCode) {
			case 0x01:
				String data = Integer.toHexString(Integer.valueOf(attriData)).toUpperCase();
				Tool.setValue(attri, (int) attriCode, 0 + offset, 1); // code
				attri[1 + offset] = 0;
				Tool.setValue(attri, data.getBytes().length, 2 + offset, 2); // length
				// The number is written in binary using as many bytes as its hex digit count; 4096
				// is "1000", so 4 bytes.
				Tool.setValue(attri, Integer.valueOf(attriData).intValue(), 4 + offset, data.getBytes().length); // data
				offset += (4 + data.getBytes().length);
				break;
			case 0x04:
			case 0x03:
				Tool.setValue(attri, (int) attriCode, 0 + offset, 1);// code
				attri[1 + offset] = 0;
				Tool.setValue(attri, na ? 0 : 4, 2 + offset, 2); // length
				if (!na)
					Tool.setValue(attri, Tool.getIpByte(attriData), 4 + offset, 4); // data
				offset += (4 + (na ? 0 : 4));
				break;

			case 0x02:
			case 0x05:
			case 0x14:
			case 0x13:
			case 0x12:
			case 0x11:
				Tool.setValue(attri, (int) attriCode, 0 + offset, 1);// code
				attri[1 + offset] = 0;
				Tool.setValue(attri, na ? 0 : attriData.length(), 2 + offset, 2); // length
				if (!na)
					Tool.setValue(attri, attriData.getBytes(), 4 + offset, attriData.getBytes().length); // data
				offset += (4 + (na ? 0 : attriData.getBytes().length));
				break;

			}
		}

		agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(0x02, id, 0x00, 0x00, 0x00, attri.length, attri), output, deviceID);
		chkISCSIAddiStatus(output);

		// The first 12 bytes of the reply are dropped.
		return Tool.shiftByte(output, 12);
	}

	public void deleteIscsiIQN(IscsiIQN iqn) throws AgentException, EIException {

		byte[] output = new byte[20];

		// Deletion sends op 0x02 with no attribute data; the local copy is removed only after the
		// status check passes.
		agent.ndPassThrough(cmd.getHostIdList_iscsiHostAttribute(0x02, iqn.getId(), 0x00, 0x00, 0x00, 0x00, new byte[0]), output, deviceID);
		chkISCSIAddiStatus(output);

		// modify in DataManager
		dataManager.getEIObjects(30).remove(iqn);
	}

	// Host LUN Cache

	private boolean HostLunUseCache = false;
	private HashMap HostLunCache = new HashMap();

	public void EnableHostLunCache() {
		HostLunUseCache = true;
	}

	public void DisableHostLunCache() {
		HostLunUseCache = false;
		HostLunCache.clear();
	}

	public synchronized Vector getHostLun(int logicalChlNum, int ScsiID, int Lun) throws AgentException, EIException {
		if (HostLunUseCache) {
			// Keys join channel, SCSI id and LUN; a hit returns the cached Vector itself, so
			// changes to it show in later calls.
			String key = logicalChlNum + "_" + ScsiID + "_" + Lun;
			Vector cacherc = (Vector) HostLunCache.get(key);
			if (cacherc != null)
				return cacherc;
		}
		Vector rc = new Vector();
		byte[] output = new byte[24];

		// Until isTestSupportNewFilter is true, every call first runs getHLunValueList.
		if (isTestSupportNewFilter == false) {
			getHLunValueList();
		}

		// Command choice runs minor version 2, then new filter, then the original; the final flag
		// is true only for channel 0xFF, SCSI id 0 and LUN 0xFF.
		if (isSupportLunMinorVersion2()) {
			agent.ndPassThrough(cmd.getScsiLunDefMinor2(logicalChlNum, ScsiID, Lun, 0, 0, logicalChlNum == 0xFF && ScsiID == 0 && Lun == 0xFF), output, deviceID);
		} else if (isSupportNewFilter) {
			agent.ndPassThrough(cmd.getScsiLunDefNew(logicalChlNum, ScsiID, Lun, 0, 0), output, deviceID);
		} else {
			agent.ndPassThrough(cmd.getScsiLunDef(logicalChlNum, ScsiID, Lun, 0, 0), output, deviceID);
		}
		chkStatus(output);

		if (Tool.getInt(output, 6, 2) == 0xFFFE)
			throw new EIException(89);

		// return map number
		Tool.getInt(output, 8, 2);
		int totalNumber = Tool.getInt(output, 10, 2);
		// LUN 0xFF lists host-type mappings in 12-byte descriptors; others use 20-byte LUN map
		// descriptors.
		int extendSize = (Lun == 0xFF) ? 12 : 20;
		if (totalNumber == 0) {

			// With no listed entries, a single mapping sits at bytes 12-15 with its partition in
			// byte 16; id 0 or LUN 0xFF yields an empty result, which is cached too.
			int id = Tool.getInt(output, 12, 4);// Logical Volume ID
			if (id == 0 || (Lun == 0xFF)) {
				// there is no lun defined
				if (HostLunUseCache) {
					String key = logicalChlNum + "_" + ScsiID + "_" + Lun;
					HostLunCache.put(key, rc);
				}
				return rc;
			}
			int partNo = Tool.getInt(output, 16, 1);
			rc.add(new LunPackage(id, partNo, logicalChlNum, ScsiID, Lun, 0));
		} else {
			int totalCnt = 0;
			int startIdx = 0;
			int endIdx = totalNumber;// loop till geting all data
			// Pages of 90 descriptors: 12 + 90 * 20 = 1812 bytes, or 1092 for 12-byte descriptors.
			int gap = 90; // interval index
			int entryIndex = 0;
			// totalCnt counts descriptors, not entries, since one entry can span several; startIdx
			// advances by entries.
			while (totalCnt < endIdx) {
				// reset the output length
				output = new byte[12 + gap * extendSize];
				if (isSupportLunMinorVersion2()) {
					agent.ndPassThrough(cmd.getScsiLunDefMinor2(logicalChlNum, ScsiID, Lun, startIdx, gap, logicalChlNum == 0xFF && ScsiID == 0 && Lun == 0xFF), output, deviceID);
				} else if (isSupportNewFilter) {
					agent.ndPassThrough(cmd.getScsiLunDefNew(logicalChlNum, ScsiID, Lun, startIdx, gap), output, deviceID);
				} else {
					agent.ndPassThrough(cmd.getScsiLunDef(logicalChlNum, ScsiID, Lun, startIdx, gap), output, deviceID);
				}
				chkStatus(output);
				entryIndex = 0;

				if (Lun == 0xFF) { // check for the Host Type mapping status

					int idNumberTmp = Tool.getInt(output, 10, 2);
					output = Tool.shiftByte(output, 12);

					startIdx += idNumberTmp;

					for (int i = 0, j = 0; i < idNumberTmp; i++) {

						WWNLabel wwn = null;
						String hostId = null;
						StringBuffer name = new StringBuffer();
						int block = 0;
						do {
							byte[] wwnBytes = Tool.getByte(output, j * 12, 12);
							wwn = new WWNLabel(wwnBytes, this);
							// The first descriptor gives the host id; later ones append name bytes
							// until hasMoreDescriptor is false.
							if (block == 0) {
								hostId = Long.toHexString(Tool.getLong(wwn.getHostIdBytes(), 0, 8));
							} else {
								name.append(new String(wwn.getNameBytes()));
							}
							block++;
							j++;
							totalCnt++;
						} while (wwn.hasMoreDescriptor());

						rc.add(new LunPackage(hostId, name, entryIndex++));
					}

				} else { // check for the LUN mapping status

					int idNumberTmp = Tool.getInt(output, 10, 2);

					startIdx += idNumberTmp;

					output = Tool.shiftByte(output, 12);

					for (int i = 0, j = 0; i < idNumberTmp; i++) {
						LunMap lunmap = null;
						int lvId = 0;
						int partNo = 0;
						int mode = 0;
						int actualLun = -1;
						int priority = -1;
						long snapshotLVolId = 0;
						String hostId = null;
						String mask = null;
						StringBuffer name = new StringBuffer();

						int block = 0;
						do {
							byte[] lunBytes = null;
							try {
								lunBytes = Tool.getByte(output, j * 20, 20);
							} catch (Exception ex) {
								// A descriptor running past the buffer ends the entry with what
								// was gathered.
								break;
							}
							lunmap = new LunMap(lunBytes, this);
							if (block == 0) {
								// For data-service maps, volume and partition come from the
								// snapshot's own BAS when one exists, else from the map.
								if (!lunmap.isDataServiceAlloc()) {
									lvId = lunmap.getLogicalVolumeID();
									partNo = lunmap.getPartitionIndex();
								} else {
									snapshotLVolId = lunmap.getSnapShotLogicalVolID();
									BAT bat = getBATObject(snapshotLVolId);
									BAS bas = null;
									if (bat != null && (bas = bat.getOwnBAS()) != null) {
										lvId = bas.getLdLvId();
										partNo = bas.getPartitionIndex();
									} else {
										lvId = lunmap.getLogicalVolumeID();
										partNo = lunmap.getPartitionIndex();
									}
								}
								actualLun = lunmap.getFlag() & 0xff;
								priority = lunmap.getPriority();

								// A single mapping with more descriptors starts with an all-zero
								// mask, which a later mask descriptor replaces.
								if (totalNumber == 1 && lunmap.hasMoreDescriptor()) {
									mask = "0000000000000000";
								}

								mode = lunmap.getMode();

								hostId = Long.toHexString(Tool.getLong(lunmap.getIdTemplateBytes(), 0, 8));
							} else {
								// Continuation descriptors carry a mask when mode bit 0 is clear
								// and name text when set; bit 0x08 means another descriptor
								// follows.
								if ((lunmap.getMode() & 0x01) == 0) {
									mask = Long.toHexString(Tool.getLong(lunmap.getIDMaskBytes(), 0, 8));
								} else {
									name.append(new String(lunmap.getNameBytes()).trim());
								}
							}
							block++;
							j++;
							totalCnt++;
						} while ((lunmap.getMode() & 0x08) > 0);

						// Actual LUN and priority are passed on only with the new filter.
						if (isSupportNewFilter) {
							rc.add(new LunPackage(lvId, partNo, snapshotLVolId, logicalChlNum, ScsiID, Lun, mode, hostId, mask, name, entryIndex++, actualLun, lunmap.isDataServiceAlloc(), priority));
						} else {
							rc.add(new LunPackage(lvId, partNo, snapshotLVolId, logicalChlNum, ScsiID, Lun, mode, hostId, mask, name, entryIndex++, lunmap.isDataServiceAlloc()));
						}
					}
				}

			}
		}
		if (HostLunUseCache) {
			String key = logicalChlNum + "_" + ScsiID + "_" + Lun;
			HostLunCache.put(key, rc);
		}
		return rc;
	}

/*
          The representation of storage system device.
          This class is the representation of one storage system. This class
          has the fundamental operations of the devices. In order to implement
          the operations, it also has many other types of information required
          to control the devices.
*/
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

/*
 * Handles scheduled-task, power-saving and logical-volume commands for the controller addressed by
 * deviceID, all sent through agent.ndPassThrough. The methods that talk to the device are
 * synchronized, so multi-step sequences on one Device (header read, paged reads, read-then-write)
 * don't interleave.
 */
     
   


    /**
     *清除无效的节能调度任务
     */
    public synchronized boolean clearInvalidPowerSavingScheduledTask() throws AgentException,EIException {
        // Looks for DrivePowerSave tasks bound to a logical drive that getLogicalDriveObject can't
        // find, and deletes one of them. Global tasks and other task types are left alone.
        int seqNum;
        byte msgCmdData[];
        byte msgCmd[];
        byte msgData[];
        int count;
        int offset, length;

        msgData = new byte[0x10];
        msgCmdData = new byte[3 * 4];
        Tool.setValue(msgCmdData, 0, 0, 4);
        Tool.setValue(msgCmdData, 0, 4, 4);
        Tool.setValue(msgCmdData, 0, 8, 4);

        msgCmd = cmd.getScheduledTask(0, msgCmdData);
        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);

        // An all-zero request returns only the table header: the sequence number in bytes 8-11 and
        // the task count in bytes 12-15.
        seqNum = Tool.getInt(msgData, 8, 4);
        count = Tool.getInt(msgData, 12, 4);

        // Pages through the task table at most 32 (0x20) entries per request. For a count of 70,
        // the requests ask for 32 at position 0, then 32 at position 32, then 6 at position 64.
        // The loop ends when countNeedGet reaches 0, so a count of 0 sends no page request at all.
        for (int countNeedGet = count; countNeedGet > 0; countNeedGet -= countNeedGet > 0x20 ? 0x20 : countNeedGet) {
            msgData = new byte[0x800];
            msgCmdData = new byte[3 * 4];
            Tool.setValue(msgCmdData, seqNum, 0, 4);
            if (countNeedGet > 0x20) {
                Tool.setValue(msgCmdData, 0x20, 4, 4);
            } else {
                Tool.setValue(msgCmdData, countNeedGet, 4, 4);
            }
            // Position of this page's first entry, counted from the start of the table.
            Tool.setValue(msgCmdData, count - countNeedGet, 8, 4);
            msgCmd = cmd.getScheduledTask(0, msgCmdData);
            agent.ndPassThrough(msgCmd, msgData, deviceID);
            chkStatus(msgData);

            offset = 4 * 5;

            // Records in a page are packed back to back from byte 20. Each record's length is the
            // single byte at +2, and adding it to offset is the only way to reach the next record.
            for (int i = 0; i < (countNeedGet > 0x20 ? 0x20 : countNeedGet); i++) {
                length = Tool.getInt(msgData, offset + 2, 1);
                // TISL and TISO are the length and the record-relative offset of the schedule type
                // name, so the name is read at offset + TISO rather than at a fixed place.
                int TISL = Tool.getInt(msgData, offset + 4 * 5 + 2, 2);
              
                int TISO = Tool.getInt(msgData, offset + 4 * 6, 2);

                String scheduleType = new String(Tool.getByte(msgData, offset + TISO, TISL));
                if (scheduleType.equalsIgnoreCase("DrivePowerSave")) {
                    Tool.getInt(msgData, offset + 4 * 6 + 2, 2);
                    // TPDO is the record-relative offset of the power-saving block. The module
                    // state is at TPDO + 7 and the logical drive ID is at TPDO + 8.
                    int TPDO = Tool.getInt(msgData, offset + 4 * 7, 2);

                    int moduleState = Tool.getInt(msgData, offset + TPDO + 7, 1);
                    if(moduleState ==17){ //17表示某个逻辑盘..18表示全局
                    	
                    	  int ldID = Tool.getInt(msgData, offset + TPDO + 8, 4);
                    	  LogicalDrive selectedLD=getLogicalDriveObject(ldID);
                    	  // Only the first task whose logical drive no longer exists is deleted,
                    	  // and false is returned at once. A caller that wants every such task
                    	  // gone has to call again until true comes back.
                    	  if(selectedLD==null){
                    		  //调度任务对应的逻辑盘不存在，则将当前任务删除
                    		  
                    		  byte msgCmdData1[] = new byte[3 * 4];
                              byte msgData1[] = new byte[0x10];
                              Tool.setValue(msgCmdData1, 0, 0, 4);
                              Tool.setValue(msgCmdData1, 0, 4, 4);
                              Tool.setValue(msgCmdData1, 0, 8, 4);
                              msgCmd = cmd.getScheduledTask(0, msgCmdData1);
                              agent.ndPassThrough(msgCmd, msgData1, deviceID);
                              chkStatus(msgData1);
                              Tool.getInt(msgData1, 8, 4);
                              
                              byte msgCmdData2[] = new byte[0x8];
                              byte msgData2[] = new byte[8];
                              // The task identifier is the 4-byte value at byte 4 of the record.
                              // It is sent with the sequence number read by the header request at
                              // the start of this method.
                              int identifier = Tool.getInt(msgData, offset + 4, 4);

                              Tool.setValue(msgCmdData2, seqNum, 0, 4);
                              Tool.setValue(msgCmdData2, identifier, 4, 4);
                              
                              msgCmd = cmd.getScheduledTask(3, msgCmdData2);
                              agent.ndPassThrough(msgCmd, msgData2, deviceID);
                              chkStatus(msgData2);
                              return false;
                    		  
                    	  }	  
                    }                
                }
                offset += length;
            }
        }
        // True means no task for a missing logical drive was seen, which also covers an empty
        // table.
        return true;
    }

    /**
     * Queries a MediaScan schedule setting chosen by field and unpacks the reply. Any field other
     * than 0, 12 and 20 is still sent to the device, but the method then returns null.
     */
    public synchronized int[] getScheduleValueList(int field) throws AgentException,EIException {
        byte msgCmdData[] = new byte[0x400];
        byte msgData[];
        int offset;
        int count, bytes;
        int length;
        int retValue[] = null;

        switch (field) {
            case 0:

              
                length = "MediaScan".length();
                offset = 4 * 5;

                msgData = new byte[8 + length];
                // The name is stored at buffer position offset - 12, which is 8 here. So the
                // offset written at bytes 2-3 counts from 12 bytes before the start of this
                // buffer.
                Tool.setValue(msgData, "MediaScan".getBytes(), offset - (4 * 3), length);
                Tool.setValue(msgData, length, 0, 2);
                Tool.setValue(msgData, offset, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);

                retValue = new int[1];

                // Field 0 yields a single value: the byte at offset 12 of the reply.
                retValue[0] = Tool.getInt(msgCmdData, 12, 1);
                break;
            

            case 12:

      
                length = "MediaScan".length();
                offset = 4 * 5;

                msgData = new byte[8 + length];
                Tool.setValue(msgData, "MediaScan".getBytes(), offset - (4 * 3), length);
                Tool.setValue(msgData, length, 0, 2);
                Tool.setValue(msgData, offset, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);

              
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);

                count = Tool.getInt(msgCmdData, 12, 2);
                bytes = Tool.getInt(msgCmdData, 14, 1);

                // Result layout: [0] count, [1] entry width, [2] the byte at 16, then the entries
                // from index 3.
                retValue = new int[3+count];
                for (int i = 0; i < count; i++) {
                    // Entries start at reply byte 20 and are bytes wide each. For example, count 3
                    // with bytes 2 reads offsets 20, 22 and 24. count * bytes has to fit in the
                    // 1024-byte reply buffer.
                    retValue[3+i] = Tool.getInt(msgCmdData, (4 * 5) + i * bytes, bytes);
                }

                retValue[0] = count;
                retValue[1] = bytes;
                retValue[2] = Tool.getInt(msgCmdData, 4 * 4, 1);

               
                break;

            case 20:
                
                // Field 20 carries no name: length and offset are both 0, and the request is only
                // the 8-byte header.
                msgData = new byte[8];
                Tool.setValue(msgData, 0, 0, 2);
                Tool.setValue(msgData, 0, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);

         
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);

               
                count = Tool.getInt(msgCmdData, 12, 2);
                bytes = Tool.getInt(msgCmdData, 14, 1);

                // Result layout: [0] count, [1] width, [2] and [3] the 2-byte values at 16 and 18,
                // [4] the 4-byte value at 20, then the entries from index 5. Here the entries
                // start at byte 24.
                retValue = new int[5+count];
                for (int i = 0; i < count; i++) {
                    retValue[5+i] = Tool.getInt(msgCmdData, (4 * 6) + i * bytes, bytes);
                }

              

                retValue[0] = count;
                retValue[1] = bytes;
                retValue[2] = Tool.getInt(msgCmdData, 4 * 4, 2);
                retValue[3] = Tool.getInt(msgCmdData, (4 * 4) + 2, 2);
                retValue[4] = Tool.getInt(msgCmdData, 4 * 5, 4);
               
                break;

            default:
                msgData = new byte[8];
                Tool.setValue(msgData, 0, 0, 2);
                Tool.setValue(msgData, 0, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);
                break;
        }
        return retValue;
    }

    /**
     * Element 0 is the sequence number as an Integer, and every later element is a
     * ScheduleDescriptor for a MediaScan task. Other task types are stepped over by their length
     * and left out.
     */
    public synchronized Vector getScheduledTaskList() throws AgentException,EIException {
        Vector retValue = new Vector();
        byte msgCmdData[] = new byte[3 * 4];
        byte msgData[] = new byte[0x10];

        Tool.setValue(msgCmdData, 0, 0, 4);
        Tool.setValue(msgCmdData, 0, 4, 4);
        Tool.setValue(msgCmdData, 0, 8, 4);
        
     
        byte msgCmd[] = cmd.getScheduledTask(0, msgCmdData);
        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);

        int seqNum = Tool.getInt(msgData, 8, 4);
        retValue.add(new Integer(seqNum));
        
        int count = Tool.getInt(msgData, 12, 4);
        
        
       
        for (int countNeedGet = count; countNeedGet > 0; countNeedGet -= countNeedGet > 0x20 ? 0x20 : countNeedGet) {
            msgData = new byte[0x800];
   


            msgCmdData = new byte[3 * 4];
            
              
            
            Tool.setValue(msgCmdData, seqNum, 0, 4);
            if (countNeedGet > 0x20) {
                Tool.setValue(msgCmdData, 0x20, 4, 4);
            } else {
                Tool.setValue(msgCmdData, countNeedGet, 4, 4);
            }
            Tool.setValue(msgCmdData, count - countNeedGet, 8, 4);
            
         

            msgCmd = cmd.getScheduledTask(0, msgCmdData);

            agent.ndPassThrough(msgCmd, msgData, deviceID);
            chkStatus(msgData);
     
            int offset = 4 * 5;

            for (int i = 0; i < (countNeedGet > 0x20 ? 0x20 : countNeedGet); i++) {
                int length = Tool.getInt(msgData, offset + 2, 1);
                int TISL = Tool.getInt(msgData, offset + 4 * 5 + 2, 2);
                int TISO = Tool.getInt(msgData, offset + 4 * 6, 2);
                String scheduleType = new String(Tool.getByte(msgData, offset + TISO, TISL));
                if (scheduleType.equalsIgnoreCase("MediaScan")) {
                    
                    // The descriptor is built from this record's bytes only, starting at offset
                    // for length bytes.
                    retValue.add(new ScheduleDescriptor(Tool.getByte(msgData, offset, length), this));
                }

                
                
        
                offset += length;
            }
        }
        
        
        
       

        return retValue;
    }

    /**
     * Reads only the table header; the task count in bytes 12-15 is read and discarded.
     */
    public synchronized int getScheduledTaskSeqNumber() throws AgentException,EIException {
        byte msgCmdData[] = new byte[3 * 4];
        byte msgData[] = new byte[0x10];

       
        Tool.setValue(msgCmdData, 0, 0, 4);
        Tool.setValue(msgCmdData, 0, 4, 4);
        Tool.setValue(msgCmdData, 0, 8, 4);
        byte msgCmd[] = cmd.getScheduledTask(0, msgCmdData);

        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);
       
        int seqNum = Tool.getInt(msgData, 8, 4);
        Tool.getInt(msgData, 12, 4);
      

        return seqNum;
    }
     /**
      * Probes by requesting DrivePowerSave field 15 in mode 2. Any exception from that request is
      * taken to mean no support.
      */
     public boolean isSupportPowerSaving(){
        
     try {
         int moduleState = 15;
         int value = 2;
         getPowerSavingValueList(moduleState, value);
         return true;
       } catch (Exception Ex) {
        return false;
     }

    
    
    }

    /**
     * Same request layout as getScheduleValueList, but for "DrivePowerSave" and with mode as an
     * extra byte at 8. That extra byte pushes the name to byte 12 and the stated offset to 24.
     */
    public synchronized int[] getPowerSavingValueList(int field, int mode) throws AgentException,EIException {
        byte msgCmdData[] = new byte[0x400];
        byte msgData[];
        int offset;
        int count, bytes;
        int length;
        int retValue[] = null;
    

        switch (field) {
            case 0:
               
                length = "DrivePowerSave".length();
                offset = 4 * 6;

                // 24 + 14 = 38 bytes: a 12-byte header, the 14-byte name at 12..25, and 12
                // trailing zero bytes.
                msgData = new byte[offset + length];
                Tool.setValue(msgData, "DrivePowerSave".getBytes(), offset - (4 * 3), length);
                Tool.setValue(msgData, length, 0, 2);
                Tool.setValue(msgData, offset, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);
                Tool.setValue(msgData, mode, 4 * 2 , 1);
                Tool.setValue(msgData, 0, 4 * 2 + 1, 3);
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);

                retValue = new int[1];

                retValue[0] = Tool.getInt(msgCmdData, 12, 1);
                break;

            case 15:
               
                length = "DrivePowerSave".length();
                offset = 4 * 6;

                msgData = new byte[offset + length];
                Tool.setValue(msgData, "DrivePowerSave".getBytes(), offset - (4 * 3), length);
                Tool.setValue(msgData, length, 0, 2);
                Tool.setValue(msgData, offset, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);
                Tool.setValue(msgData, mode, 4 * 2 , 1);
                Tool.setValue(msgData, 0, 4 * 2 + 1, 3);

             
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);

                count = Tool.getInt(msgCmdData, 12, 2);
                bytes = Tool.getInt(msgCmdData, 14, 1);

        
                retValue = new int[3+count];
                for (int i = 0; i < count; i++) {
                    retValue[3+i] = Tool.getInt(msgCmdData, (4 * 5) + i * bytes, bytes);
                }

         

                retValue[0] = count;
                retValue[1] = bytes;
                retValue[2] = Tool.getInt(msgCmdData, 4 * 4, 1);

              
                break;


            case 20:
                msgData = new byte[8];
                
                Tool.setValue(msgData, 0, 0, 2);
                Tool.setValue(msgData, 0, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);
                Tool.setValue(msgData, mode, 4 * 2 , 1);
                Tool.setValue(msgData, 0, 4 * 2 + 1, 3);

            
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);

            
                count = Tool.getInt(msgCmdData, 12, 2);
                bytes = Tool.getInt(msgCmdData, 14, 1);

                retValue = new int[5+count];
                for (int i = 0; i < count; i++) {
                    retValue[5+i] = Tool.getInt(msgCmdData, (4 * 6) + i * bytes, bytes);
                }

               
                retValue[0] = count;
                retValue[1] = bytes;
                retValue[2] = Tool.getInt(msgCmdData, 4 * 4, 2);
                retValue[3] = Tool.getInt(msgCmdData, (4 * 4) + 2, 2);
                retValue[4] = Tool.getInt(msgCmdData, 4 * 5, 4);
               
                break;

            default:
                msgData = new byte[8];
                Tool.setValue(msgData, 0, 0, 2);
                Tool.setValue(msgData, 0, 2, 2);
                Tool.setValue(msgData, field, 4 * 1, 1);
                Tool.setValue(msgData, 0, 4 * 1 + 1, 3);
                Tool.setValue(msgData, mode, 4 * 2 , 1);
                Tool.setValue(msgData, 0, 4 * 2 + 1, 3);
                agent.ndPassThrough(cmd.getScheduledTask(2, msgData), msgCmdData, deviceID);
                chkStatus(msgCmdData);
                break;
        }
        return retValue;
    }

    public int getPowerSavingGlobalIdleTimeIdx(){
        return powerSavingGlobalIdleTimeIndex;   
    }
    public int getPowerSavingGlobalSleepIdx(){
        return powerSavingGlobalSleepTimeIndex;   
    }
    /**
     * Reads all tasks and copies power-saving identifiers and time indexes out of them. With ldId
     * 0, the global fields are filled from module state 18 tasks; otherwise selectedLD is filled
     * from state 17 tasks whose drive ID equals ldId. Nothing is reset first, so values stay as
     * they were when no matching task exists. The returned Vector holds only the sequence number.
     */
    public synchronized Vector getPowerSavingTaskParameter(int ldId, LogicalDrive selectedLD) throws AgentException,EIException {
       
        Vector retValue = new Vector();
        byte msgCmdData[] = new byte[3 * 4];
        byte msgData[] = new byte[0x10];

        // getScheduledTaskSeqNumber
     
        Tool.setValue(msgCmdData, 0, 0, 4);
        Tool.setValue(msgCmdData, 0, 4, 4);
        Tool.setValue(msgCmdData, 0, 8, 4);
       
        byte msgCmd[] = cmd.getScheduledTask(0, msgCmdData);
        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);

        int seqNum = Tool.getInt(msgData, 8, 4);
        retValue.add(new Integer(seqNum));
       
        int count = Tool.getInt(msgData, 12, 4);
         
        if(count>0){
           
        // All count records are requested at position 0 in a single request, so the whole reply
        // must fit in the 2048-byte buffer.
        msgData = new byte[0x800];
        msgCmdData = new byte[3 * 4];
        Tool.setValue(msgCmdData, seqNum, 0, 4);
        Tool.setValue(msgCmdData, count, 4, 4);
        Tool.setValue(msgCmdData, 0, 8, 4);
         
        msgCmd = cmd.getScheduledTask(0, msgCmdData);

        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);

        int offset = 4 * 5;

        for (int i = 0; i < count; i++) {
            int length = Tool.getInt(msgData, offset + 2, 1);
            int TISL = Tool.getInt(msgData, offset + 4 * 5 + 2, 2);
            int TISO = Tool.getInt(msgData, offset + 4 * 6, 2);
            String scheduleType = new String(Tool.getByte(msgData, offset + TISO, TISL));
            if (scheduleType.equalsIgnoreCase("DrivePowerSave")) {
                Tool.getInt(msgData, offset + 4 * 6 + 2, 2);
                int TPDO = Tool.getInt(msgData, offset + 4 * 7, 2);

                int moduleState = Tool.getInt(msgData, offset + TPDO + 7, 1);
                if(moduleState ==18 &&ldId==0){ //ldId 0全局 ,>0 索引为逻辑盘
                
                    int state = Tool.getInt(msgData, offset + TPDO + 5, 1);
                    // State 2 fills the sleep pair and state 3 fills the idle pair; any other
                    // state changes nothing. Both read the identifier from record byte 4 and the
                    // time index from TPDO + 6.
                    if (state == 2)  
                    {
                  
                               
                        powerSavingGlobalSleepIdentifier = Tool.getInt(msgData, offset + 4, 4);
                        powerSavingGlobalSleepTimeIndex = Tool.getInt(msgData, offset + TPDO + 6, 1);
                      
                    
                    			
                    }
                    else  if (state == 3)  
                    {
                    
                                       
                            powerSavingGlobalIdleIdentifier = Tool.getInt(msgData, offset + 4, 4);
                            powerSavingGlobalIdleTimeIndex = Tool.getInt(msgData, offset + TPDO + 6, 1);
          
                    }
                }
                
                else if(moduleState ==17 && selectedLD!=null){ //17逻辑盘 非全局
                	
                    int logicDrive = Tool.getInt(msgData, offset + TPDO + 8, 4);
                    if(ldId==logicDrive){  //调度任务属于当前选定的逻辑盘
          
                    
                        int state = Tool.getInt(msgData, offset + TPDO + 5, 1);  //逻辑盘节能状态
                        if (state ==2)  
                        {
                     
                                

                                    selectedLD.setPowerSavingSleepIdentifier(Tool.getInt(msgData, offset + 4, 4));
                                    selectedLD.setPowerSavingSleepTimeIndex(Tool.getInt(msgData, offset + TPDO + 6, 1));
                             
                        }
                        else if (state ==3)  
                        {
                                

                             
                                
                                selectedLD.setPowerSavingIdleIdentifier(Tool.getInt(msgData, offset + 4, 4));  
                                selectedLD.setPowerSavingIdleTimeIndex(Tool.getInt(msgData, offset + TPDO + 6, 1)); //idleTimeIndex

                        }
                
                    
                    }
                }
                 
                 
            }
            offset += length;
        }
        } 
         
         
       

        return retValue;
    }
    // 设置节能初始化
    public synchronized void initPowerSavingTaskParameter() throws AgentException,EIException {
        // getScheduledTaskSeqNumber
        byte msgCmdData[] = new byte[3 * 4];
        // Loads the power-saving settings for the global task and for every logical drive that
        // getLogicalDriveObject finds. Tasks for drives it doesn't find are skipped here;
        // clearInvalidPowerSavingScheduledTask deletes those one per call.
        byte msgData[] = new byte[0x10];
        Tool.setValue(msgCmdData, 0, 0, 4);
        Tool.setValue(msgCmdData, 0, 4, 4);
        Tool.setValue(msgCmdData, 0, 8, 4);
       
        byte msgCmd[] = cmd.getScheduledTask(0, msgCmdData);
        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);

        int seqNum = Tool.getInt(msgData, 8, 4);    //seqnum
        
        int count = Tool.getInt(msgData, 12, 4);    //count个数
   
        for (int countNeedGet = count; countNeedGet > 0; countNeedGet -= countNeedGet > 0x20 ? 0x20 : countNeedGet) {
            msgData = new byte[0x800];
              
            msgCmdData = new byte[3 * 4];
               
            Tool.setValue(msgCmdData, seqNum, 0, 4);    //seqnum
            if (countNeedGet > 0x20) {
                Tool.setValue(msgCmdData, 0x20, 4, 4);  //每一次获取的数量   item_count
            } else {
                Tool.setValue(msgCmdData, countNeedGet, 4, 4);  //最后一次获取的数量 item_count
            }
            Tool.setValue(msgCmdData, count - countNeedGet, 8, 4);  //pos
             
         

            msgCmd = cmd.getScheduledTask(0, msgCmdData);

            agent.ndPassThrough(msgCmd, msgData, deviceID);
            chkStatus(msgData);
    
            int offset = 4 * 5;

            for (int i = 0; i < (countNeedGet > 0x20 ? 0x20 : countNeedGet); i++) {
                int length = Tool.getInt(msgData, offset + 2, 1);    //RSLT的长度
                int TISL = Tool.getInt(msgData, offset + 4 * 5 + 2, 2);  //TISL
                int TISO = Tool.getInt(msgData, offset + 4 * 6, 2);      //TISO

                String scheduleType = new String(Tool.getByte(msgData, offset + TISO, TISL));

                if (scheduleType.equalsIgnoreCase("DrivePowerSave")) {
                    Tool.getInt(msgData, offset + 4 * 6 + 2, 2);
                    int TPDO = Tool.getInt(msgData, offset + 4 * 7, 2);

                    int moduleState = Tool.getInt(msgData, offset + TPDO + 7, 1);
                    // A global task updates the Device fields; a state 17 task updates the
                    // matching LogicalDrive.
                    if(moduleState ==18){ //17表示某个逻辑盘..18表示全局
                            
                    
                         
                        int state = Tool.getInt(msgData, offset + TPDO + 5, 1);
                        if (state ==2)  
                        {
                       
                               
                            powerSavingGlobalSleepIdentifier = Tool.getInt(msgData, offset + 4, 4);
                            powerSavingGlobalSleepTimeIndex = Tool.getInt(msgData, offset + TPDO + 6, 1);
                           
                      
                            
                        }else if (state ==3)  
                        {
                            
                                   
                            powerSavingGlobalIdleIdentifier = Tool.getInt(msgData, offset + 4, 4);
                            powerSavingGlobalIdleTimeIndex = Tool.getInt(msgData, offset + TPDO + 6, 1);
          
                        }
                     
                        
                
                    }else if(moduleState ==17){ //17逻辑盘 非全局
                        int logicDrive = Tool.getInt(msgData, offset + TPDO + 8, 4);
          
                        LogicalDrive selectedLD=getLogicalDriveObject(logicDrive);
                        if(selectedLD!=null){
                         
                            int state = Tool.getInt(msgData, offset + TPDO + 5, 1);  //逻辑盘节能状态
                            if (state ==2)  
                            {
                     
                                selectedLD.setPowerSavingSleepIdentifier(Tool.getInt(msgData, offset + 4, 4));
                                selectedLD.setPowerSavingSleepTimeIndex(Tool.getInt(msgData, offset + TPDO + 6, 1));
                            
                            }else if (state ==3)  
                            {
                             
                                selectedLD.setPowerSavingIdleIdentifier(Tool.getInt(msgData, offset + 4, 4));
                                selectedLD.setPowerSavingIdleTimeIndex(Tool.getInt(msgData, offset + TPDO + 6, 1)); //idleTimeIndex
                           
                            }
                        }
                    }
                }
                offset += length;
            }
            
        }
    }

    /**
     * seqNum comes from the caller, for example from getScheduledTaskSeqNumber or element 0 of
     * getScheduledTaskList; nothing here refreshes it.
     */
    public synchronized void setMediaScanSchedule(int seqNum, int id, boolean isExeOnCtlrInit, long startDate, int period,
        
        boolean isExeConcurrent, int priority, int idType, int[] argv) throws AgentException,EIException {
        byte msgCmdData[] = cmd.setMediaScanSchedule(priority, idType, isExeConcurrent, argv);
        byte msgData2[] = new byte[8];
        byte msgCmd[] =  cmd.setScheduledTask(seqNum, id, isExeOnCtlrInit, startDate, period, msgCmdData);
        agent.ndPassThrough(msgCmd, msgData2, deviceID);
        chkStatus(msgData2);
    }
    public synchronized void setPowerSaving(int id, int powerSavingModeIndex, int time, int idType, int[] argv) throws AgentException,EIException {
        

        byte msgCmdData[] = new byte[3 * 4];
        byte msgData[] = new byte[0x10];
        Tool.setValue(msgCmdData, 0, 0, 4);
        Tool.setValue(msgCmdData, 0, 4, 4);
        Tool.setValue(msgCmdData, 0, 8, 4);
       
        byte msgCmd[] = cmd.getScheduledTask(0, msgCmdData);
        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);

        // The sequence number is read right before the write. Because this method is synchronized,
        // no other call on this Device runs between that read and the write.
        int seqNum = Tool.getInt(msgData, 8, 4);
     

        byte msgCmdData2[] = cmd.setPowerSaving(powerSavingModeIndex, time, idType, argv);
        byte msgData2[] = new byte[8];
        byte msgCmd2[] =  cmd.setPowerSavingTask(seqNum, id, msgCmdData2);
        agent.ndPassThrough(msgCmd2, msgData2, deviceID);
        chkStatus(msgData2);
    }
    /**
     * Creates a logical volume from the drives in lds, reads back its details, and adds it to
     * dataManager before returning it.
     */
    public synchronized LogicalVolume createAndGetLogicalVolume347(ArrayList lds, int writePolicy, int assign, int raidLev, int index) throws AgentException,EIException {
        byte msgCmdData[] = new byte[2 * 4 + lds.size() * 4];

        byte msgData[] = new byte[3 * 4];
        Tool.setValue(msgCmdData, 0, 0, 4);
        // The drive count is written into a single byte.
        Tool.setValue(msgCmdData, lds.size(), 4, 1);
        // Without support351FW the RAID level byte is always 0 and raidLev is not sent.
        if(!support351FW){
        Tool.setValue(msgCmdData,  0 , 5, 1);
      
        }else{
            Tool.setValue(msgCmdData, raidLev, 5, 1);
        }
        // Write policy goes in bits 5-6 and assign in bit 7. For example, writePolicy 1 with
        // assign 1 gives 0x20 | 0x80 = 0xA0. A writePolicy of 4 or more would shift into bit 7 and
        // overlap assign.
        Tool.setValue(msgCmdData, writePolicy << 5 | assign << 7, 6, 1);
        Tool.setValue(msgCmdData, 0, 7, 1);

        for (int i = 0; i < lds.size(); i++) {
            LogicalDrive logicalDrive = (LogicalDrive) lds.get(i);
            // Drive IDs follow the 8-byte header at 4 bytes each, which is why the buffer is 8 + 4
            // * lds.size() bytes.
            Tool.setValue(msgCmdData, logicalDrive.getLogicalDriveID(), 8 + (i * 4), 4);
        }

        byte msgCmd[] = cmd.setLogicalVolume(msgCmdData);
        agent.ndPassThrough(msgCmd, msgData, deviceID);
        chkStatus(msgData);

        // The new volume's ID is in reply bytes 8-11 and is read into a long before being passed
        // to getLogicalVolume.
        long lvID = Tool.getLong(msgData, 8, 4);

        // 0x6c is a 108-byte buffer for the volume details.
        byte data[] = new byte[0x6c];
        getLogicalVolume(lvID, data);

        LogicalVolume lv = new LogicalVolume347(Tool.shiftByte(data, 8), this);
        dataManager.getEIObjects(13).add(lv);
        return lv;
    }

/*
 * Sends pass-through commands to one device through its agent and keeps the DataManager lists in
 * step with what the device accepted.
 */
    
    /**Create a new logical volume and add it to the data manager
     * @exception AgentException, EIException
     */      
    public synchronized LogicalVolume createAndGetLogicalVolume349(int raidLev,int raidVariation,int raidNLev,
            int stripeIdx,boolean mapLun,boolean mapSpare,boolean mapVolume,
            boolean initOnLine, int writePolicy,int assignCtlr,long drvSize,
            ArrayList LDs,int spareCount,int reserve,int index) throws AgentException,EIException{

        byte[] outputData= new byte[12];
        // A 60-byte fixed header, then one 4-byte logical drive ID per member from offset 60. For
        // example, 3 members give 72 bytes.
        byte[] dataBlock=new byte[60+4*LDs.size()];
        // entry header
        int maj=0;
        int min=1;
        Tool.setValue(dataBlock,maj,0,1);
        Tool.setValue(dataBlock,min,1,1);
        Tool.setValue(dataBlock,0,2,1); //Entry id

        int entry=0;
        entry=entry|0x80; //bit 7 0:json string 1:binary
        Tool.setValue(dataBlock,entry,3,1); //Entry header
        Tool.setValue(dataBlock,0,4,4); //Reserved


        Tool.setValue(dataBlock,(byte)stripeIdx,8,1); //Stripe Idx value

        Tool.setValue(dataBlock,0,9,1); // Reserved
        int tolMemberDrvCount=LDs.size();
        Tool.setValue(dataBlock,tolMemberDrvCount,10,2); //MemberDriveCount

        Tool.setValue(dataBlock,raidLev,12,1);
        Tool.setValue(dataBlock,raidVariation,13,1);
        Tool.setValue(dataBlock,raidNLev,14,2);

        // Size is scaled by 2048 and written as 8 bytes, e.g. 10 becomes 20480.
        Tool.setValue(dataBlock,drvSize<<11,16,8);

        int flg=0;
        int addflg=0;
        int initLdflg=0;

        if(initOnLine)
            flg |= (1);

        Tool.setValue(dataBlock,flg,24,2);

        if(mapLun)
            addflg |=(1);
        if(mapSpare )
            addflg |=(2);
        if(mapVolume)
            addflg |=(4);          
        Tool.setValue(dataBlock,addflg,26,2);

        initLdflg |=writePolicy;

        // Bit 3 is always set and bit 2 is added for any controller other than 0; writePolicy
        // shares this same 4-byte field.
        initLdflg |=assignCtlr==0?8:12;

        Tool.setValue(dataBlock,initLdflg,28,4);

        Tool.setValue(dataBlock,index,32,2);

        Tool.setValue(dataBlock,0,34,2); //Reserved2

        Tool.setValue(dataBlock,spareCount,36,2);

        Tool.setValue(dataBlock,0,38,1); //Event type
        Tool.setValue(dataBlock,reserve,39,1);

        Tool.setValue(dataBlock,0,40,16); //Reserved3

        Tool.setValue(dataBlock,tolMemberDrvCount+spareCount,56,2);

        Tool.setValue(dataBlock,60,58,2); //Stripe details list offset

        int offset=60;

        for(int i=0;i<LDs.size() ;i++){
            // LDs must hold only LogicalDrive objects or this cast throws ClassCastException.
            LogicalDrive ld=(LogicalDrive)LDs.get(i);
            Tool.setValue(dataBlock,ld.getLogicalDriveID(),offset+i*4,4);
        }


        agent.ndPassThrough(cmd.setNewLogicalDrive347(dataBlock),outputData,deviceID);
        chkStatus(outputData);

        // The new ID comes back in bytes 8 to 11 and is used to read the full 132-byte entry.
        long ldID=Tool.getLong(outputData,8,4);

        outputData= new byte[132];
        getLogicalDrive347(ldID,outputData);
        chkStatus(outputData);
        LogicalVolume349 logicalVolume=new LogicalVolume349(Tool.shiftByte(outputData,8),this);

        // Bit 7 of byte 3 of the returned entry must be set, as it was in the request header.
        // Otherwise error 98 is thrown and the volume is not added to list 13, although the create
        // command already passed its status check.
        if((Tool.getInt(logicalVolume.source,3,1) & 0x80)!=0x80)
            throw new EIException(98,"Get Logical Volume 349, the return entry is LD !");

        DataManager dataManager = this.dataManager;
        ArrayList logicalVolumes = dataManager.getEIObjects(13);
        logicalVolumes.add(logicalVolume);

        return logicalVolume;

    }

    /**Set parameters of one logical volume
     *@param ld_lv The selected volume
     *@param writePolicy
     *@exception AgentException, EIException
     */
    public synchronized void setLogicalVolumeWritePolicy(Object ld_lv , int writePolicy)
    throws AgentException, EIException {
        // With 349 firmware the change goes through the logical-drive call. Otherwise ld_lv must
        // be a LogicalVolume or the cast throws ClassCastException.
        if(!support349FW)
        {

            byte[] dataBlock = new byte[12];

            byte[] outputData = new byte[8];
            Tool.setValue(dataBlock, 8, 0, 4 ); //Reserved1
            // 96 covers bits 5 and 6, where writePolicy << 5 lands for values 0 to 3. For example,
            // writePolicy 2 is sent as 64.
            Tool.setValue(dataBlock, 96,4, 4 ); //Set Write Policy
            Tool.setValue(dataBlock, writePolicy << 5, 8, 4 );

            agent.ndPassThrough(cmd.setLogicalVolume( ((LogicalVolume)ld_lv).getId(), dataBlock),outputData,deviceID);
            chkStatus(outputData);
        }
        else
        {
            setLogicalDriveWritePolicy(ld_lv,writePolicy);
        }

    }
    /**Set parameters of one logical volume
     *@param ld_lv The selected volume
     *@param assign
     *@exception AgentException, EIException
     */
    public synchronized void setLogicalVolumeAssignController(Object ld_lv, int assign)
    throws AgentException,
    EIException {
        // Same split as the write policy: a volume command without 349 firmware, a logical-drive
        // call with it.
        if(!support349FW )
        {

            byte[] dataBlock = new byte[12];

            byte[] outputData = new byte[8];
            Tool.setValue(dataBlock, 8, 0, 4 ); //Reserved1
            // 128 is bit 7, where assign << 7 lands for assign 0 or 1.
            Tool.setValue(dataBlock, 128,4, 4 ); //Set Assigned Controller
            Tool.setValue(dataBlock, assign << 7, 8, 4 );

            agent.ndPassThrough(cmd.setLogicalVolume( ((LogicalVolume)ld_lv).getId(), dataBlock),outputData,deviceID);
            chkStatus(outputData);
        }
        else
        {
            setLogicalDriveAssignController(ld_lv,assign);
        }

    }
    /**Set the parameters, extending the size of one logical volume
     * @param lv The selected volume
     * @param index The unit of the new size
     * @param size
     * @param online
     * @exception AgentException,EIException
     */
    public synchronized void setLogicalVolumeExpandSize(LogicalVolume lv,int index,
            long size,boolean online)
    throws AgentException,EIException {
        byte[] outputData=new byte[8];
        if(!support349FW ){
            // size << (20 - index) scales by 2 to the power 20 - index. Index 0 multiplies by
            // 1048576, and index 10 turns size 5 into 5120. index must not exceed 20.
            agent.ndPassThrough(cmd.setLogicalVolume(lv.getId(),size<<(20-index)),
                    outputData,deviceID);
        }
        else
        {
            int id = -1;
            id=lv.getId();

            agent.ndPassThrough(cmd.expandLogicalDrive(false, id,size << (20-index),
                    online),
                    outputData, deviceID);
        }
        chkStatus(outputData);
    }
    /**
     *delete this volume
     *@param LV The volume to be deleted
     *@exception AgentException,EIException
     */
    public synchronized void deleteLogicalVolume(LogicalVolume LV)
    throws AgentException,EIException {

        byte[] outputData=new byte[8];
        if(!support349FW ){
             agent.ndPassThrough(cmd.deleteLogicalVolume(LV.getId()),outputData,deviceID);
        }
        else
        {
            agent.ndPassThrough(cmd.deleteLogicalDrive(LV.getId()),outputData,deviceID);
        }

        chkStatus(outputData);


        // The local list changes only after the device reports success. Only the first volume with
        // the same ID is removed, and an ID not in the list leaves it unchanged.
        Iterator ite=dataManager.getEIObjects(13).iterator();
        while(ite.hasNext()){
            LogicalVolume tmpRealLV=(LogicalVolume )ite.next();
            if(tmpRealLV.getId()==LV.getId()){
                ite.remove();
                break;
            }

        }

    }
    /**
     *@param portIndex The index of the port
     *@param baudrateIndex The index of the baudrate
     *@exception AgentException,EIException
     */
    public synchronized void setRs232Baudrate(int portIndex, int baudrateIndex)
    throws AgentException, EIException
    {
        byte[] outputData = new byte[12];
        agent.ndPassThrough( cmd.setRs232Baudrate(portIndex, baudrateIndex) , outputData , deviceID );
        chkStatus( outputData );
    }
    /**To setting the TerminationEnable or TerminationDisable of the COM port
     *@param portIndex The index of the port
     *@param enable Enable or disable the RS232 port termination
     *@exception AgentException,EIException
     */
    public synchronized void setRs232Termination(int portIndex, int enable)
    throws AgentException, EIException
    {
        byte[] outputData = new byte[12];
        agent.ndPassThrough( cmd.setRs232Termination( portIndex,enable) , outputData , deviceID );
        chkStatus( outputData );

    }
    /**Set page data
     *@param page Need to update page data
     *@exception AgentException,EIException
     */
    public synchronized void setPageData(SetPageData page)
    throws AgentException, EIException
    {
        // The reply buffer is 12 bytes plus the page's specific block. The page is updated only
        // after the status check passes.
        byte[] outputData = new byte[12+page.getSpecificBlockLength()];
        agent.ndPassThrough( page.getDataBlock() , outputData , deviceID );
        chkStatus( outputData );
        page.updatePageData(this);
    }
    /**Newly created scsi lun
     *@param chlLogicalNum the index of Logical Channel
     *@param scsiId scsi
     *@param lunNum number of lun
     *@param startIdx Start Block
     *@param desCount Descriptor Count
     *@param LdLvId LD entry>0:LDId,LV entry>0x80=LVId
     *@param partNum partition number
     *@exception AgentException,EIException
     */
    public synchronized void setHostLun(int chlLogicalNum,int scsiId,int lunNum,
            int startIdx,int desCount, int LdLvId,int partNum)
    throws AgentException, EIException
    {
        long partNo=partNum;

        byte[] dataBlock = new byte[8];
        byte[] outputData = new byte[8];
        Tool.setValue(dataBlock, LdLvId, 0, 4);
        // The partition number takes a single byte.
        Tool.setValue(dataBlock, partNo, 4,1);
        Tool.setValue(dataBlock, 0, 5, 3);

        // Minor version 2 when the device supports it, otherwise 1.
        agent.ndPassThrough( cmd.setScsiLunDef( chlLogicalNum,scsiId,lunNum,startIdx,desCount,
                isSupportLunMinorVersion2()?2:1,dataBlock ) , outputData , deviceID );

        chkStatus( outputData );
    }

    /**Delete the lun
     * @param chlLogicalNum the index of Logical Channel
     * @param scsiId scsi
     * @param lunNum number of lun
     * @exception AgentException,EIException
     */
    public synchronized void deleteHostLun(int chlLogicalNum, int scsiId, int lunNum)
            throws AgentException, EIException {
        byte[] outputData = new byte[8];
        // Devices with LUN minor version 2 get the matching delete command; setHostLun uses
        // version 2 for them too.
        if (isSupportLunMinorVersion2()) {
            agent.ndPassThrough(cmd.deleteScsiLunMinor2(chlLogicalNum, scsiId, lunNum),
                    outputData, deviceID);
        } else {
            agent.ndPassThrough( cmd.deleteScsiLun(chlLogicalNum,scsiId,lunNum) , outputData ,
                    deviceID);
        }

        chkStatus( outputData  );

    }
     /**
     *Newly created scsi lun map
     *@param chlLogicalNum the index of Logical Channel
     *@param scsiId scsi
     *@param lun lun
     *@param actualLun ACTUAL LUN
     *@param filterType filter type
     *@param writeMode write mode
     *@param LdLvId logical device id
     *@param partitionNo  partition number
     *@param strMask MASK
     *@param strId If IQN is not supported, 8 hex bytes; otherwise a hex number
     *@param strName Device name
     *@exception AgentException,EIException
     */
    public synchronized void addHostLunFilterNew(int chlLogicalNum, int scsiId, int lun,
            int actualLun, int filterType,int writeMode,int LdLvId,int partitionNo,
            String strMask, String strId, String strName)
            throws AgentException, EIException
    {
        // Filter type, write mode and mask are always replaced by fixed defaults
        filterType = 0;
        writeMode = 0;
        strMask = "FFFFFFFFFFFFFFFF";
        byte[] mask = new byte[8];
        // Hex pairs are stored in reverse, so the last pair of the string lands in mask[0].
        for (int i = 7; i >= 0; i--) {
            mask[7 - i] = (byte) Integer.parseInt(strMask.substring(2 * i, 2 * (i + 1)), 16);
        }

        long partitionNo1 = partitionNo;
        // With the mask fixed to all F, this is always 0, so no mask descriptor is written and the
        // mask block below is skipped.
        int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
        int startDescriptor = descriptor;
        // One descriptor per 8 characters of name, rounded up. A 20-character name gives 3, so the
        // block below is 20 * (3 + 1) = 80 bytes.
        if (strName != null && strName.length() > 0) {
            descriptor += (int) Math.floor((strName.length() / 8));
            if (strName.length() % 8 != 0)
                descriptor++;
        }
        byte[] dataBlock = new byte[20 * (descriptor + 1)];
        byte[] outputData = new byte[8];

        Tool.setValue(dataBlock, (filterType << 1 | writeMode << 2 |
                (descriptor == 0 ? 0 : 0x08)), 0, 1);
        // Bytes 1 to 3 are zeroed before actualLun is written into bytes 2 and 3. Swapping these
        // two calls would wipe the LUN.
        Tool.setValue(dataBlock, 0, 1, 3);
        Tool.setValue(dataBlock, actualLun, 2, 2);
        Tool.setValue(dataBlock, LdLvId, 4, 4);
        Tool.setValue(dataBlock, partitionNo, 8, 1);
        Tool.setValue(dataBlock, 0, 9, 3);

        if (!supportIscsiIQN()) {
            byte[] id = new byte[8];

            // strId must hold at least 16 hex digits or substring throws
            // StringIndexOutOfBoundsException; pairs are stored in reverse like the mask.
            for (int i = 7; i >= 0; i--) {
                id[7 - i] = (byte) Integer.parseInt(strId.substring(2 * i, 2 * (i + 1)), 16);
            }

            Tool.setValue(dataBlock, id, 12, 8);
        } else {
            // With IQN support strId is one hex number that must fit an int; larger or non-hex
            // text throws NumberFormatException.
            Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
        }

        if (!strMask.toLowerCase().equals("ffffffffffffffff")) {
            Tool.setValue(dataBlock, (strName != null && strName.length() > 0 ? 8 : 0), 20, 1);
            Tool.setValue(dataBlock, 0, 21, 11);
            Tool.setValue(dataBlock, mask, 32, mask.length);
        }

        // Each name descriptor takes the next 8 characters of strName into byte 12 onward of its
        // own 20-byte slot. Its flag byte is 9 on every descriptor but the last and 1 on the last,
        // so bit 0x08 is set exactly when another descriptor follows, as in the header byte.
        for (int i = (startDescriptor + 1), j = 0; i <= descriptor; i++, j++) {
            if (i == descriptor) {
                Tool.setValue(dataBlock, 1, 20 * i, 1);
            } else {
                Tool.setValue(dataBlock, 9, 20 * i, 1);
            }

            Tool.setValue(dataBlock, 0, 20 * i + 1, 11);
            int startIdx = j * 8;
            int endIdx = startIdx + 8;
            if (strName.length() <= endIdx)
                endIdx = strName.length();
            byte[] nameBlock = strName.substring(startIdx, endIdx).getBytes();
            Tool.setValue(dataBlock, nameBlock, 20 * i + 12, endIdx - startIdx);
        }

        // Start index 0xFFFF and a count of header plus name descriptors.
        agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lun, 0xFFFF,
                descriptor + 1, isSupportLunMinorVersion2()?2:1, dataBlock), outputData, deviceID);
        // Printed before the status check, so failed replies are logged too.
        Tool.printHexBytes( outputData , "addHostLunFilter o ");
        chkStatus( outputData  );
    }

    /**Configuring the network parameters of the channel, including IP address,subnet
     *mask and gateway address.
     *@param ip IP address
     *@param mask
     *@param gateway
     *@param V6ip IPv6 address
     *@param V6mask
     *@param V6gateway
     *@param phyChNo 物理通道号
     *@param ipType 0为静态
     *@exception AgentException,EIException, UnknownHostException
     */
    public synchronized void setNetworkChannel(String ip, String mask, String gateway,
            String V6ip, String V6mask, String V6gateway,
            String ip_R, String mask_R, String gateway_R,
            String V6ip_R, String V6mask_R, String V6gateway_R,
            int phyChNo,int ipType,int V6ipType)
    throws AgentException, EIException, UnknownHostException
    {
        // One reply buffer is reused, so each status check reads the latest reply.
        byte[] outputData = new byte[12];

        // 获得网口信息
        Channel[] lan = getNetworkChannel();
        int curIpType = -1;
        int curV6IpType = -1;

        // If no channel matches phyChNo, both current types stay -1 and are sent that way.
        for(int i=0;i<lan.length;i++)
        {
            if(lan[i].getPhysicalChannelNumber()==phyChNo)
            {
                // 去当前状态
                ArrayList mechList = new ArrayList();
                if(supportNewIPStruc())
                {
                      int type[] = lan[i].getV6ChannelType();
                      curIpType = type[0];
                      curV6IpType = type[1];
                }
                else
                {
                    if(mechList.size()>1)
                      curIpType = 0;
                    else if(mechList.size()==1)
                    {
                        int type = ((Integer)mechList.get(0)).
                                   intValue();
                        if(type==1)
                            curIpType = 1;
                        else if(type==2)
                            curIpType = 2;
                        else if(type==3)
                            curIpType = 3;
                    }
                }

                break;
            }
        }

        int clear = 0;
        if(supportNewIPStruc()) {
            int maj=0;
            int min=4;

            // IPv6 type 2 is handled as static with every IPv6 value dropped, so no IPv6 address
            // is written.
            if(V6ipType==2)
            {
               V6ipType = 0;
               V6ip = null;
               V6mask = null;
               V6gateway = null;
            }

            // Either family being non-static clears the channel and sets the mode. clear records
            // this so the static branch does not clear a second time.
            if(ipType>0||V6ipType>0)
            {
                agent.ndPassThrough(cmd.clearIP(maj,  min, phyChNo), outputData, deviceID);
                 chkStatus(outputData);
                 clear++;

                 agent.ndPassThrough(cmd.setNetChannelMode(maj,  min, phyChNo,
                         ipType,curIpType,V6ipType,curV6IpType), outputData, deviceID);
                 chkStatus(outputData);
            }

            if(ipType==0||V6ipType==0)  // 静态
            {
                if(clear==0)
                {
                    // The clear goes out before any address is resolved, so an
                    // UnknownHostException leaves the channel already cleared.
                    agent.ndPassThrough(cmd.clearIP(maj,  min, phyChNo), outputData, deviceID);
                    chkStatus(outputData);
                }

                // Addresses of a non-static family are dropped so only the static family is
                // written.
                if(ipType>0)
                {
                  ip = null;
                  mask = null;
                  gateway = null;
                }

                if(V6ipType>0)
                {
                   V6ip = null;
                   V6mask = null;
                   V6gateway = null;
                }

                // IPv4 is written only when address, mask and gateway are all given; the _R values
                // are optional.
                if(ip!=null&&mask!=null&&gateway!=null)
                {
                   agent.ndPassThrough(cmd.setIPV4(maj,  min, InetAddress.getByName(ip).getAddress(),
                                                   InetAddress.getByName(mask).getAddress(),
                                                   InetAddress.getByName(gateway).getAddress(),
                                                   ip_R==null?null:InetAddress.getByName(ip_R).getAddress(),
                                                   mask_R==null?null:InetAddress.getByName(mask_R).getAddress(),
                                                   gateway_R==null?null:InetAddress.getByName(gateway_R).getAddress(),
                                                   phyChNo), outputData, deviceID);
                    chkStatus(outputData);
                }


                if(V6ip!=null&&V6mask!=null&&V6gateway!=null)
                {
                    // V6mask and V6mask_R hold a prefix length that getNetMask turns into colon
                    // form. Non-numeric text throws NumberFormatException.
                    agent.ndPassThrough(cmd.setIPV6(maj,  min, InetAddress.getByName(V6ip).getAddress(),
                                                    InetAddress.getByName(getNetMask(Integer.parseInt(V6mask))).getAddress(),
                                                    InetAddress.getByName(V6gateway).getAddress(),
                                                    V6ip_R==null?null:InetAddress.getByName(V6ip_R).getAddress(),
                                                    V6mask_R==null?null:InetAddress.getByName(getNetMask(Integer.parseInt(V6mask_R))).getAddress(),
                                                    V6gateway_R==null?null:InetAddress.getByName(V6gateway_R).getAddress(),
                                                    phyChNo), outputData, deviceID);
                    chkStatus(outputData);
                }


            }

        } else {
            // IPV4

            agent.ndPassThrough(cmd.setNetChannel(Tool.getIpByte(ip),Tool.getIpByte(mask),Tool.
                                             getIpByte(gateway), phyChNo ,ipType,curIpType),
                            outputData, deviceID);

            chkStatus(outputData);
        }
    }

    /**
     * Same steps as setNetworkChannel, but both families go in one setIPV4V6 call and the _R
     * values of a non-static family are dropped as well. Returns true when any reply carries a
     * nonzero value in bytes 6 and 7.
     */
    public synchronized boolean setNetworkChannelOnce(String ip, String mask, String gateway,
                                              String V6ip, String V6mask, String V6gateway,
                                              String ip_R, String mask_R, String gateway_R,
                                              String V6ip_R, String V6mask_R, String V6gateway_R,
                                              int phyChNo,int ipType,int V6ipType)
     throws AgentException, EIException, UnknownHostException
     {
         int addstatus=0;
         byte[] outputData = new byte[12];

         // 获得网口信息
         Channel[] lan = getNetworkChannel();
         int curIpType = -1;
         int curV6IpType = -1;

         for(int i=0;i<lan.length;i++)
         {
             if(lan[i].getPhysicalChannelNumber()==phyChNo)
             {
                 // 去当前状态
                 ArrayList mechList = new ArrayList();
                 if(supportNewIPStruc())
                 {
                       int type[] = lan[i].getV6ChannelType();
                       curIpType = type[0];
                       curV6IpType = type[1];
                 }
                 else
                 {
                     if(mechList.size()>1)
                       curIpType = 0;
                     else if(mechList.size()==1)
                     {
                         int type = ((Integer)mechList.get(0)).
                                    intValue();
                         if(type==1)
                             curIpType = 1;
                         else if(type==2)
                             curIpType = 2;
                         else if(type==3)
                             curIpType = 3;
                     }
                 }

                 break;
             }
         }
         int clear = 0;
         if(supportNewIPStruc())
         {
             int maj=0;
             int min=4;

             if(V6ipType==2)
             {
                 V6ipType = 0;
                 V6ip = null;
                 V6mask = null;
                 V6gateway = null;
             }

             if(ipType>0||V6ipType>0)
             {
                 agent.ndPassThrough(cmd.clearIP(maj,  min, phyChNo), outputData, deviceID);
                  chkStatus(outputData);
                  clear++;
                 agent.ndPassThrough(cmd.setNetChannelMode(maj,  min, phyChNo,
                         ipType,curIpType,V6ipType,curV6IpType), outputData, deviceID);
                 chkStatus(outputData);
                 // Values from each reply are OR-ed, so any nonzero bytes 6 and 7 make the result
                 // true.
                 addstatus |= Tool.getInt(outputData,  6,2);
             }
             if(ipType==0||V6ipType==0)  // 静态
             {
                 if(clear==0)
                 {
                  agent.ndPassThrough(cmd.clearIP(maj,  min, phyChNo), outputData, deviceID);
                  chkStatus(outputData);
                 }
                 if(ipType>0)
                 {
                    ip = null;
                    mask = null;
                    gateway = null;
                    ip_R = null;
                    mask_R = null;
                    gateway_R = null;
                 }
                 if(V6ipType>0)
                 {
                    V6ip = null;
                    V6mask = null;
                    V6gateway = null;
                    V6ip_R = null;
                    V6mask_R = null;
                    V6gateway_R = null;
                 }

                 // Sent whenever one family is static, even if all its addresses are null.
                 agent.ndPassThrough(cmd.setIPV4V6(maj,  min, ip==null?null:InetAddress.getByName(ip).getAddress(),
                                                 mask==null?null:InetAddress.getByName(mask).getAddress(),
                                                 gateway==null?null:InetAddress.getByName(gateway).getAddress(),
                                                 ip_R==null?null:InetAddress.getByName(ip_R).getAddress(),
                                                 mask_R==null?null:InetAddress.getByName(mask_R).getAddress(),
                                                 gateway_R==null?null:InetAddress.getByName(gateway_R).getAddress(),
                                                 V6ip==null?null:InetAddress.getByName(V6ip).getAddress(),
                                                 V6mask==null?null:InetAddress.getByName(getNetMask(Integer.parseInt(V6mask))).getAddress(),
                                                 V6gateway==null?null:InetAddress.getByName(V6gateway).getAddress(),
                                                 V6ip_R==null?null:InetAddress.getByName(V6ip_R).getAddress(),
                                                 V6mask_R==null?null:InetAddress.getByName(getNetMask(Integer.parseInt(V6mask_R))).getAddress(),
                                                 V6gateway_R==null?null:InetAddress.getByName(V6gateway_R).getAddress(),
                                                 phyChNo), outputData, deviceID);
                 chkStatus(outputData);
               addstatus |= Tool.getInt(outputData,  6,2);
             }

         }
         else
         {
             // IPV4
             agent.ndPassThrough(cmd.setNetChannel(Tool.getIpByte(ip),Tool.getIpByte(mask),Tool.
                                              getIpByte(gateway), phyChNo ,ipType,curIpType),
                             outputData, deviceID);
             chkStatus(outputData);
             addstatus |= Tool.getInt(outputData,  6,2);
         }

       return addstatus>0?true:false;
     }

    /** Builds an IPv6 netmask string from a prefix length */
    public String getNetMask(int len)
    {
        // Entry k has the top k bits of a 16-bit group set, e.g. entry 4 is f000. len must be 0 to
        // 128.
        String tmp[] = {"","8000","c000","e000","f000","f800","fc00","fe00","ff00",
                        "ff80","ffc0","ffe0","fff0","fff8","fffc","fffe"};

        // For example, len 68 gives 4 full groups and remainder 4, which yields
        // FFFF:FFFF:FFFF:FFFF:F000:0:0:0.
        int one = len/16; // 完整段
        int rem = len%16;  // 0x10下
        StringBuffer buf = new StringBuffer();
        int cnt = 0;
        for(int i=0;i<one;i++)
        {
            buf.append("ffff");
            cnt++;
            if(cnt<8)
                buf.append(":");
        }

        // len 128 fills all 8 groups and returns here. len 0 gives eight 0 groups.
        if(cnt==8)
            return buf.toString().toUpperCase();

        for(int i=0;i<8-one;i++)
        {
            if(i==0&&rem!=0)
                buf.append(tmp[rem]);
            else
                buf.append("0");

            cnt++;
             if(cnt<8)
                 buf.append(":");
        }


       return buf.toString().toUpperCase();
    }

	public synchronized void addHostLunFilter(int chlLogicalNum, int scsiId, int lun ,int filterType,int writeMode,int LdLvId,int partitionNo,String strMask,String strId, String strName) throws AgentException, EIException{

		byte[] mask = new byte[8];
		// Hex pairs are stored in reverse, so "0102030405060708" gives mask[0]=0x08 …
		// mask[7]=0x01. strMask must hold at least 16 hex digits, or substring or parseInt throws.
		for (int i=7  ; i>=0 ; i--)
			mask[7-i] = (byte) Integer.parseInt(strMask.substring(2*i, 2*(i+1)),16);
		long partNo = partitionNo;
		// An all-f mask, in any case, adds no mask descriptor. Any other mask takes the first
		// 20-byte descriptor after the header.
		int descriptor =strMask.toLowerCase().equals("ffffffffffffffff") ?0:1 ;
		int startDescriptor=descriptor;
		if(strName!=null && strName.length()>0) {
			// One descriptor per 8 name characters, rounded up. For a 10-character name and a
			// non-f mask, descriptor = 1 + 1 + 1 = 3.
			descriptor+=(int)Math.floor(strName.length()/8);
			if ( strName.length()%8 != 0)
				descriptor++;
		}
		// Room for the 20-byte header plus 20 bytes per descriptor: 80 bytes for descriptor = 3.
		byte[] dataBlock  = new byte[20*(descriptor+1)];
		byte[] outputData = new byte[8];

		// Header byte 0 holds filterType in bit 1 and writeMode in bit 2. Bit 3 (8) is set when
		// any descriptor follows the header.
		Tool.setValue(dataBlock,filterType<<1|writeMode<<2|(( descriptor ==0)?0:8),0,1);
		Tool.setValue(dataBlock,0, 1,3);
		Tool.setValue(dataBlock,LdLvId, 4,4);// LDLVID
		Tool.setValue(dataBlock,partitionNo, 8,1);//partition no
		Tool.setValue(dataBlock,0, 9,3);
		if(!supportIscsiIQN()){
			byte[] id = new byte[8];
			for (int i=7  ; i>=0 ; i--)
				id[7-i] = (byte) Integer.parseInt(strId.substring(2*i, 2*(i+1)),16);
			Tool.setValue(dataBlock,id,12,8);//host id
		}else
			Tool.setValue(dataBlock,Integer.parseInt(strId,16),12,8);//iqn name
		if(!strMask.toLowerCase().equals("ffffffffffffffff")) {
			// The value 8 marks that name descriptors follow the mask descriptor. This matches the
			// 9 used on every name descriptor except the last.
			Tool.setValue(dataBlock,(strName!=null && strName.length()>0)?8:0,20,1);
			Tool.setValue(dataBlock, 0, 21,11);
			Tool.setValue(dataBlock,mask, 32, mask.length);
		}
		
		// one 20-byte descriptor per 8 characters of the name; the last one is flagged with 1
		for (int i = startDescriptor+1,j=0; i <=  descriptor; i++,j++) {
			
			if(i==descriptor) Tool.setValue(dataBlock, 1,  20*i, 1);
			else  Tool.setValue(dataBlock, 9,  20*i, 1);
			
			Tool.setValue(dataBlock, 0,  20*i+1, 11);

			// j numbers the 8-character name chunks from 0, while i may start after the mask
			// descriptor.
			int startIdx = 0+j*8;
			int endIdx = startIdx +8;
			// The last chunk may be shorter than 8; the rest of its bytes stay zero.
			if (strName.length()<=endIdx) endIdx = strName.length();

			byte nameBlock[] = strName.substring(0+j*8, endIdx).getBytes();
			Tool.setValue(dataBlock, nameBlock, 20*i+12, (endIdx-startIdx));
		}
		// The count passed includes the header, so it is descriptor+1. Minor version 2 is used
		// only when the device supports it.
		agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId,lun, 0xffff,descriptor+1,(isSupportLunMinorVersion2()?2:1) ,dataBlock),outputData,deviceID);
		// Logged before chkStatus, so a failing reply is printed too.
		Tool.printHexBytes(outputData, "addHostLunFilter o ");
		chkStatus(outputData);
	}

	public synchronized void setChannelParameter(Channel chl,int index ,int mask,int value) throws AgentException, EIException {
		byte[] dataBlock  = new byte[12];
		byte[] outputData = new byte[8];
		
		Tool.setValue(dataBlock, index,0,4);
		Tool.setValue(dataBlock, mask,4,4);
		Tool.setValue(dataBlock, value,8,4);
		
		agent.ndPassThrough(cmd.setChannelData((chl.getPhysicalChannelNumber()), 0,0, 1 ,dataBlock),outputData,deviceID);
		chkStatus(outputData);
	}

	public synchronized void setChannelIscsiGroup(Channel chl,int index ,int mask,int value) throws AgentException, EIException {
		int maj = 0,min = 2;
		byte[] dataBlock  = new byte[12];
		byte[] outputData = new byte[8];

		Tool.setValue(dataBlock, index,0,4);
		Tool.setValue(dataBlock, mask,4,4);
		Tool.setValue(dataBlock, value,8,4);
		
		agent.ndPassThrough(cmd.setChannelData((chl.getPhysicalChannelNumber()), 0,maj,min,dataBlock),outputData,deviceID);
		final int op = Tool.getInt(outputData, 2, 2);
		final int status = Tool.getInt(outputData, 4, 2);
		final int addstatus = Tool.getInt(outputData, 6, 2);
		// Status 0 with additional status 1 is raised here as an error rather than passed to
		// chkStatus.
		if(status == 0 && addstatus == 1)
			throw new EIException(status,addstatus,op);
		else
		chkStatus(outputData);
	}
	public synchronized void setChannelScsiIds(Channel chl,int[] pids,int[] sids) throws AgentException, EIException {
		int pidMap=0,sidMap=0,base=0;
		byte[] dataBlock  = null;
		byte[] outputData = new byte[8];
		
		// With mode bit 0 clear, only pids[0] and sids[0] are sent, each as a 12-byte
		// index/mask/value record. The secondary (5) goes first when present, then the primary
		// (4). pids must be non-empty here.
		if((chl.getChannelMode()&1)==0) {
			int offset =0;
			if(sids!=null && sids.length>0) {
				dataBlock  = new byte[24];
				Tool.setValue(dataBlock, 5,0,4);
				Tool.setValue(dataBlock, 0,4,4);
				Tool.setValue(dataBlock, sids[0],8,4);
				offset = 12;
			}else 
				dataBlock  = new byte[12];
 
			Tool.setValue(dataBlock, 4,offset,4);
			Tool.setValue(dataBlock, 0,offset+4,4);
			Tool.setValue(dataBlock, pids[0],offset+8,4);
		}
		else {
			for(int i=0;pids!=null && i<pids.length;i++){
				// Integer division makes ceil a no-op: base = id/16 and the bit is id%16. Id 18
				// gives base 1 and bit 0x0004. The two 16-bit maps hold one group of 16 only, and
				// base keeps the value from the last id processed.
				base = (int)Math.ceil(pids[i]/16);
				pidMap|=(1<<(pids[i]-base*16));
			}
			for(int i=0;sids!=null && i<sids.length;i++){
				base = (int)Math.ceil(sids[i]/16);
				sidMap|=(1<<(sids[i]-base*16));
			}
			if(chl.getChannelType()==Channel.FIBER)
				dataBlock  = new byte[24];
			else
				dataBlock  = new byte[12];
			
			Tool.setValue(dataBlock, 4,0,4);
			Tool.setValue(dataBlock, 0,4,4);
			Tool.setValue(dataBlock, pidMap,8,2);
			Tool.setValue(dataBlock, sidMap,10,2);
			if(chl.getChannelType()==Channel.FIBER) {
				Tool.setValue(dataBlock, 3,12,4);
				Tool.setValue(dataBlock, 0,16,4);
				// Fibre channels also send the group as base<<5: base 1 gives 32.
				Tool.setValue(dataBlock, base<<5,20,4);
			}
		}
		// Type is 1 or 2 from mode bit 0. Channels that are neither drive nor host use type 0 and
		// are addressed by physical number.
		int type = (chl.getChannelMode()&1) + 1;
		int chlNum =  chl.getLogicalChannelNumber();
		if(!chl.isDrive() && !chl.isHost()) {
			type = 0;
			chlNum =  chl.getPhysicalChannelNumber();
		}
		agent.ndPassThrough(cmd.setChannelData(chlNum, type, 1, 1, dataBlock),outputData,deviceID);
		chkStatus(outputData);
	}
	
	public void setChannelScsiIdInMap(Channel chl,byte[] idMap) throws AgentException, EIException {
		byte[] dataBlock  = null;
		byte[] outputData = new byte[8];
		if((chl.getChannelMode()&1)==0) {
			int offset =0;
			// A 2-byte idMap carries the secondary id in idMap[1] and the primary in idMap[0].
			if(idMap.length==2) {
				dataBlock  = new byte[24];
				Tool.setValue(dataBlock, 5,0,4);
				Tool.setValue(dataBlock, 0,4,4);
				Tool.setValue(dataBlock, idMap[1],8,4);
				offset = 12;
			}else 
				dataBlock  = new byte[12];
			Tool.setValue(dataBlock, 4,offset,4);
			Tool.setValue(dataBlock, 0,offset+4,4);
			Tool.setValue(dataBlock, idMap[0],offset+8,4);
		}
		else {
			dataBlock  = new byte[12];
			Tool.setValue(dataBlock, 4,0,4);
			Tool.setValue(dataBlock, 0,4,4);
			// The raw map bytes go after offset 8 of a 12-byte block, so only 4 bytes fit.
			Tool.setValue(dataBlock, idMap,8,idMap.length);
		}
		int type = (chl.getChannelMode()&1) + 1;
		agent.ndPassThrough(cmd.setChannelData(chl.getLogicalChannelNumber(), type, 1, 1, dataBlock),outputData,deviceID);
		chkStatus(outputData);
	}

	
	public synchronized void addWwn(String strId, String strName) throws AgentException, EIException{

		byte[] id = new byte[8];
		// Same reversed hex-pair parsing as addHostLunFilter; strId needs at least 16 hex digits.
		for(int i=7; i >= 0 ; i--)
			id[7-i] = (byte) Integer.parseInt(strId.substring(2*i, 2*(i+1)),16);
		// An empty name gives no descriptors and a 12-byte block that is only the header.
		int descriptor =(int)Math.floor(strName.length()/8);
		if ( strName.length()%8 != 0)
			descriptor++;
		// The header and each name descriptor take 12 bytes each. A 20-character name needs 3
		// descriptors and 48 bytes.
		byte[] dataBlock  = new byte[12*(descriptor+1)];
		byte[] outputData = new byte[8];

		Tool.setValue(dataBlock,8,0,1);
		Tool.setValue(dataBlock,0,1,1);
		Tool.setValue(dataBlock,0xff,2,1);
		Tool.setValue(dataBlock,0,3,1);
		Tool.setValue(dataBlock,id,4,8);// WWN
		
		for (int i = 1; i <=descriptor; i++) {
			
			if(i==descriptor) Tool.setValue(dataBlock, 1, 12*i, 1);
			else Tool.setValue(dataBlock, 9, 12*i, 1);
			
			Tool.setValue(dataBlock, 0, 12*i+1, 3);

			int startIdx = 0+(i-1)*8;
			int endIdx = startIdx +8;
			if (strName.length()<=endIdx) endIdx = strName.length();

			byte nameBlock[] = strName.substring(0+(i-1)*8, endIdx).getBytes();
			Tool.setValue(dataBlock, nameBlock, 12*i+4, (endIdx-startIdx));
		}
		agent.ndPassThrough(cmd.addWwn(descriptor+1,(isSupportLunMinorVersion2()?2:1),dataBlock),outputData,deviceID);
		chkStatus(outputData);
	}

	public synchronized void deleteWwn(int entryIndex) throws AgentException, EIException{
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.deleteWwn(entryIndex,(isSupportLunMinorVersion2()?2:1)),outputData,deviceID);
 
		chkStatus(outputData);
	}
	
	public synchronized void scanScsiDevice(int logicalChannelNumber, int scsiId,
			int scisLun, int operation, int action) throws AgentException,
			EIException {
		byte[] outputData = new byte[8];

		agent.ndPassThrough(cmd.identifyScsiDevice(logicalChannelNumber,
				scsiId, scisLun, operation, action), outputData, deviceID);

		chkStatus(outputData);
	}
	
	public synchronized void scanScsiDevice(int logicalChannelNumber, int scsiId,
			int scisLun, int operation) throws AgentException, EIException {
		byte[] outputData = new byte[8];
		agent.ndPassThrough(cmd.scanScsiDevice(logicalChannelNumber, scsiId,
				scisLun, operation), outputData, deviceID);

		chkStatus(outputData);
	}

	public synchronized void addClearScsiDevice(int logicalChannelNumber, int scsiId,
			int scisLun, int operation, int action) throws AgentException,
			EIException {
		byte[] outputData = new byte[8];

		agent.ndPassThrough(cmd.addClearScsiDevice(logicalChannelNumber,
				scsiId, scisLun, operation, action), outputData, deviceID);

		chkStatus(outputData);
	}

	public synchronized void lowLevelFormatDrive(int logicalChannelNumber, int scsiId,
			int scisLun, int operation, int action) throws AgentException,
			EIException {
		byte[] outputData = new byte[8];

		agent.ndPassThrough(cmd.lowLevelFormatDrive(logicalChannelNumber,
				scsiId, scisLun, operation, action), outputData, deviceID);

		chkStatus(outputData);
	}

	public synchronized int[] getFormatReadWriteStatus(int logicalChannelNumber,
			int scsiId, int scisLun, int operation, int action)
			throws AgentException, EIException {
		byte[] outputData = new byte[16];

		agent.ndPassThrough(cmd.getFormatReadWriteTestStatus(
				logicalChannelNumber, scsiId, scisLun, operation, action),
				outputData, deviceID);
		chkStatus(outputData);
		int ret[] = new int[2];
		ret[0] = Tool.getInt(outputData, 6, 2);
		ret[1] = Tool.getInt(outputData, 8, 1);

		return ret;
	}

	public synchronized void  readWriteTestDrive(int logicalChannelNumber, int scsiId,int scisLun, int operation, int action, int modeFlag) throws AgentException,EIException {
		byte[] outputData = new byte[8];

		agent.ndPassThrough(cmd.readWriteTestDrive(logicalChannelNumber, scsiId, scisLun, operation, action, modeFlag), outputData, deviceID);

		chkStatus(outputData);
	}

	public synchronized void driveFormatReadWriteOp(int logicalChannelNumber, int scsiId,int scisLun, int operation, int action) throws AgentException, EIException {
		byte[] outputData = new byte[16];

		agent.ndPassThrough(cmd.getFormatReadWriteTestStatus(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized int[] getFormatReadWriteProgress(int logicalChannelNumber, int scsiId,int scisLun, int operation, int action) throws AgentException,EIException {
		byte[] outputData = new byte[16];

		agent.ndPassThrough(cmd.getFormatReadWriteTestStatus(logicalChannelNumber, scsiId, scisLun, operation, action), outputData, deviceID);
		// Check whether the process is running
		if (Tool.getInt(outputData, 6, 2) != 1) {
			int ret[] = new int[2];
			ret[0] = -1;
			ret[1] = -1;
			return ret;
		}

		// chkStatus runs only after the running check, so an idle drive returns {-1,-1} without
		// raising.
		chkStatus(outputData);

		int ret[] = new int[2];
		// Only the low 12 bits of bytes 14–15 are kept.
		ret[0] = Tool.getInt(outputData, 14, 2) & 0xFFF;
		ret[1] = Tool.getInt(outputData, 9, 1);

		return ret;
	}

	public synchronized void readEvent(int source, int severity, int index) throws AgentException,EIException {
		byte[] outputData = new byte[256];

		agent.ndPassThrough(cmd.readEvent(source, severity, index), outputData, deviceID);
		chkStatus(outputData);
	}

	public synchronized int getServiceStatus() throws AgentException, EIException {
		byte[] outputData = new byte[8];

		agent.ndPassThrough(cmd.miscGetService(0),outputData, deviceID);
		chkStatus(outputData);
		return Tool.getInt(outputData, 6, 2);
	}

	public synchronized void setServiceStatus() throws AgentException, EIException {
		byte[] outputData = new byte[8];

		agent.ndPassThrough(cmd.miscGetService(1), outputData, deviceID);
		chkStatus(outputData);
	}

	public void initAllSAFTEDevices() throws AgentException, EIException{
		// Uses this device's own SAFTEDevices map.
		initAllSAFTEDevices(SAFTEDevices);
	}
	
	public synchronized void initAllSAFTEDevices(ConcurrentHashMap SAFTEDevices) throws AgentException, EIException {
		initAllSAFTEDevices(SAFTEDevices, false);
	}

    /**
     * The parameter hides the field of the same name. Results go only into the map that is passed
     * in, while isRaidSafteUnit and getRaidSafteUnit read the field. Callers that want those
     * lookups must pass the field.
     */
    public synchronized void initAllSAFTEDevices(jalterix.concurrent.ConcurrentHashMap SAFTEDevices, boolean update) throws AgentException, EIException { //if update is false, do not sleep in initialization.
        int I2CIndex = 0;
        int SESIndex = 0;
        // Cleared first so that a rerun rebuilds the map instead of appending to lists from the
        // last scan.
        SAFTEDevices.clear();
        if (isSupportBatchEICmd()) {
            int unitDescriptor[];
            // Nothing is discovered unless bit 0 of target capability type 0 is set. If it is
            // clear, the map is left empty.
            if ((getTargetCapabilities(0) & 0x01) == 0x01 && (unitDescriptor = getLogicalUnitDescriptor()) != null) { //Test logical unit descriptor
                byte[][] EICmds = new byte[unitDescriptor.length][];
                for (int i = 0; i < EICmds.length; ++i)
                    EICmds[i] = cmd.getControllerConfig(1, 1, tcmd.getLogicalUnitConfiguration(type, unitDescriptor[i]));
                byte[][] ResultEICmds = executeBatchEICmd(EICmds);
                for (int i = 0; i < ResultEICmds.length; ++i) {
                    // shiftByte(..., 12) drops the 12-byte reply header. This is the same header
                    // that the +12 buffer sizes below allow for.
                    SAFTEUnit unit = new SAFTEUnit(this, Tool.shiftByte(ResultEICmds[i], 12), unitDescriptor[i]);
                    if (unit.typeCode == 3) {
                        unit.I2CIndex = I2CIndex;
                        ++I2CIndex;
                    } else if (unit.typeCode == 4) {
                        // With no channel list, or no matching channel, the unit keeps the next
                        // SES index in order.
                        boolean isEnclosure = false;
                        java.util.ArrayList chls = dataManager.getEIObjects(10);
                        for (int c = 0; chls != null && c < chls.size(); ++c) {
                            Channel chl = (Channel) chls.get(c);
                            if (chl.getPhysicalChannelNumber() == unit.channelNum) {
                                int chlType = chl.getChannelType();
                                if (chlType == Channel.SATA ||
                                    chlType == Channel.SAS ||
                                    chlType == Channel.PATA) {
                                    isEnclosure = true;
                                    break;
                                }
                            }
                        }
                        unit.SESIndex = SESIndex;
                        // A type-4 unit on a SATA, SAS or PATA channel takes SES index 0 unless it
                        // is the first type-4 unit. Every type-4 unit already in the map then
                        // moves up by one. Example: A=0 and B=1 are present, enclosure C arrives,
                        // so C=0, A=1, B=2, and the next unit gets 3. A unit is only in the map
                        // once it has a device, so earlier units with no devices are not shifted.
                        if (isEnclosure &&  SESIndex > 0) {
                            unit.SESIndex = 0;
                            Iterator units = SAFTEDevices.keySet().iterator();
                            while (units.hasNext()) {
                                SAFTEUnit myUnit = (SAFTEUnit) units.next();
                                if (myUnit.typeCode == 4) ++myUnit.SESIndex;
                            }
                        }
                        ++SESIndex;
                    }

                    int[] deviceDescriptor;
                    // Only units with typeCode 4 or less get their devices read and added to the
                    // map.
                    if (unit.typeCode <= 4 &&
                        (deviceDescriptor = getDeviceDescriptor(unitDescriptor[i])) != null) {
                        byte[][] EICmds2 = new byte[deviceDescriptor.length][];
                        for (int j = 0; j < EICmds2.length; ++j)
                            EICmds2[j] = cmd.getControllerConfig(1, 1, tcmd.getDeviceConfiguration(type, deviceDescriptor[j]));
                        byte[][] ResultEICmds2 = executeBatchEICmd(EICmds2);
                        // Three batch rounds, in this order. Config is read first because the
                        // status command needs dataFormatRevMaj and dataFormatRevMin parsed from
                        // it. FRU ID is read last.
                        SAFTEDevice[] tmpdevices = new SAFTEDevice[ResultEICmds2.length];
                        byte[][] EICmds3 = new byte[ResultEICmds2.length][];
                        for (int j = 0; j < ResultEICmds2.length; ++j) {
                            tmpdevices[j] = (new SAFTEDevice(this, Tool.shiftByte(ResultEICmds2[j], 12), deviceDescriptor[j], unit)).getDevice();
                            EICmds3[j] = cmd.getControllerConfig(1, 1, tcmd.getDeviceStatus(tmpdevices[j].descriptor, tmpdevices[j].dataFormatRevMaj, tmpdevices[j].dataFormatRevMin));
                        }
                        byte[][] ResultEICmds3 = executeBatchEICmd(EICmds3);
                        for (int j = 0; j < ResultEICmds3.length; ++j) {
                            SAFTEDevice device = tmpdevices[j];
                            device.parseStatus(Tool.shiftByte(ResultEICmds3[j], 12));
                        }
                        //start get fru id
                        getDeviceConfigurationFruId_batch(tmpdevices);
                        //over get fru id
                        for (int j = 0; j < tmpdevices.length; ++j) {
                            try {
                                jalterix.concurrent.CopyOnWriteArrayList values;
                                // A unit becomes a key only when its first device is added, so
                                // units with no devices never appear in the map.
                                if ((values = (jalterix.concurrent.CopyOnWriteArrayList) SAFTEDevices.get(unit)) == null) {
                                    values = new jalterix.concurrent.CopyOnWriteArrayList();
                                    SAFTEDevices.put(unit, values);
                                }
                                values.add(tmpdevices[j]);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Each added device costs 25 ms while this object's lock is held. For
                            // example, 40 devices take about 1 s.
                            if (update) {
                                try {
                                    Thread.sleep(25);
                                } catch (Exception ee) {
                                }

                            }
                        }
                    }
                }
            }
        } else {
            int unitDescriptor[];
            if ((getTargetCapabilities(0) & 0x01) == 0x01 && (unitDescriptor = getLogicalUnitDescriptor()) != null) { //Test logical unit descriptor
                for (int i = 0; i < unitDescriptor.length; ++i) {
                    byte[] unitConfig = new byte[512];
                    getLogicalUnitConfiguration(unitDescriptor[i], unitConfig);
                    SAFTEUnit unit = new SAFTEUnit(this, unitConfig, unitDescriptor[i]);
                    if (unit.typeCode == 3) {
                        unit.I2CIndex = I2CIndex;
                        ++I2CIndex;
                    } else if (unit.typeCode == 4) {
                        boolean isEnclosure = false;
                        java.util.ArrayList chls = dataManager.getEIObjects(10);
                        for (int c = 0; chls != null && c < chls.size(); ++c) {
                            Channel chl = (Channel) chls.get(c);
                            if (chl.getPhysicalChannelNumber() == unit.channelNum) {
                                int chlType = chl.getChannelType();
                                if (chlType == Channel.SATA ||
                                    chlType == Channel.SAS ||
                                    chlType == Channel.PATA) {
                                    isEnclosure = true;
                                    break;
                                }
                            }
                        }
                        unit.SESIndex = SESIndex;
                        if (isEnclosure && SESIndex > 0) {
                            unit.SESIndex = 0;
                            Iterator units = SAFTEDevices.keySet().iterator();
                            while (units.hasNext()) {
                                SAFTEUnit myUnit = (SAFTEUnit) units.next();
                                if (myUnit.typeCode == 4) ++myUnit.SESIndex;
                            }
                        }
                        ++SESIndex;
                    }
                    int[] deviceDescriptor;
                    if (unit.typeCode <= 4 &&
                        (deviceDescriptor = getDeviceDescriptor(unitDescriptor[i])) != null) {
                        for (int j = 0; j < deviceDescriptor.length; ++j) {
                            byte[] deviceConfig = new byte[512];
                            getDeviceConfiguration(deviceDescriptor[j], deviceConfig);
                            SAFTEDevice device = (new SAFTEDevice(this, deviceConfig, deviceDescriptor[j], unit)).getDevice();
                            getDeviceStatus(device);
                            // typeCode 11 devices use FRU type 34, and a failure there clears
                            // supportFruId. Other devices use type 50, and failures are ignored,
                            // so the scan goes on.
                            if (device.typeCode == 11) {
                                try {
                                    getDeviceConfigurationFruId(device, 34);
                                } catch (EIException ee) {
                                    supportFruId = false;
                                }
                            } else {
                                try {
                                    getDeviceConfigurationFruId(device, 50);
                                } catch (EIException ee) {}
                            }
                            try {
                                jalterix.concurrent.CopyOnWriteArrayList values;
                                if ((values = (jalterix.concurrent.CopyOnWriteArrayList) SAFTEDevices.get(unit)) == null) {
                                    values = new jalterix.concurrent.CopyOnWriteArrayList();
                                    SAFTEDevices.put(unit, values);
                                }
                                values.add(device);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (update) {
                                try {
                                    Thread.sleep(25);
                                } catch (Exception ee) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A unit counts as RAID if it is the first I2C unit (type 3). If no I2C unit exists in the
     * field map, the SES unit with index 0 counts instead.
     */
    public boolean isRaidSafteUnit(SAFTEUnit unit) {
        //the first I2C unit is the raid unit
        if (unit.typeCode == 3 && unit.I2CIndex == 0) {
            return true;
        }
        if (unit.typeCode == 4  //otherwise the first SES unit, if there is no I2C unit
           ) {
            int i2c_count = 0;
            // Works on a copied key list, so iterating does not go through the live map.
            HashMap devs = new HashMap(SAFTEDevices);
            jalterix.concurrent.CopyOnWriteArrayList units = new jalterix.concurrent.CopyOnWriteArrayList(devs.keySet());
            for (int u = 0; u < units.size(); ++u) {
                SAFTEUnit unit2 = (SAFTEUnit) units.get(u);
                if (unit2.typeCode == 3)
                    return false;
            }
            if (unit.SESIndex == 0) {
                return true;
            }
        }
        return false;
    }

    //return raid SAFTEUnit
    public SAFTEUnit getRaidSafteUnit() {
        HashMap devs = new HashMap(SAFTEDevices);
        jalterix.concurrent.CopyOnWriteArrayList units = new jalterix.concurrent.CopyOnWriteArrayList(devs.keySet());
        for (int u = 0; u < units.size(); ++u) {
            if (isRaidSafteUnit((SAFTEUnit) units.get(u))) {
                return (SAFTEUnit) units.get(u);
            }
        }
        return null;
    }


    public synchronized int getTargetCapabilities(int type) throws AgentException, EIException {
        int rc = 0;
        byte[] output = new byte[44]; //32 + 12;
        getControllerConfiguration(1, 1, tcmd.getTargetConfiguration(type), output);
        // Reads 2 bytes at offset 32, which is 12 + 8 + 12.
        rc = Tool.getInt(output, 12 + 8 + 12, 2);
        return rc;
    }

    public synchronized int[] getLogicalUnitDescriptor() throws AgentException, EIException {
        int[] rc = null;
        int type = 1;
        int classQualifier = 0;
        byte[] output = new byte[268]; //256 + 12;
        getControllerConfiguration(1, 1, tcmd.getLogicalUnitDescriptor(type, classQualifier), output);
        // Count is at offset 30, and each 4-byte descriptor is at 32 + 8*i. The 268-byte buffer
        // holds at most 30 entries (32 + 8*29 + 4 = 268). A count of 0 gives an empty array, not
        // null.
        int count = Tool.getInt(output, 10 + 8 + 12, 2);
        rc = new int[count];
        for (int i = 0; i < count; ++i) {
            rc[i] = Tool.getInt(output, 12 + 8 * i + 8 + 12, 4);
        }
        return rc;
    }

    public synchronized int[] getDeviceDescriptor(int unitDescriptor) throws AgentException, EIException {
        int[] rc = null;
        int type = 1;
        byte[] output = new byte[524]; //512 + 12;
        getControllerConfiguration(1, 1, tcmd.getDeviceDescriptor(type, unitDescriptor), output);
        // Count is at offset 34, and entries are at 36 + 8*i. The 524-byte buffer holds at most 61
        // entries (36 + 8*60 + 4 = 520).
        int count = Tool.getInt(output, 14 + 8 + 12, 2);
        rc = new int[count];
        for (int i = 0; i < count; ++i)
            rc[i] = Tool.getInt(output, 16 + 8 * i + 8 + 12, 4);
        return rc;
    }

    public synchronized void getGeneralUpdateSeqNum(byte[] outputData) throws AgentException, EIException {
        // The length of the caller's buffer sets how much reply is requested; the 12-byte header
        // is skipped when copying.
        byte[] out = new byte[outputData.length + 12];
        getControllerConfiguration(1, 1, tcmd.getGeneralUpdateSeqNum(), out);
        System.arraycopy(out, 12, outputData, 0, outputData.length);
    }

    public synchronized void getLogicalUnitConfiguration(int descriptor, byte[] outputData) throws AgentException, EIException {
        byte[] out = new byte[outputData.length + 12];
        getControllerConfiguration(1, 1, tcmd.getLogicalUnitConfiguration(type, descriptor), out);
        System.arraycopy(out, 12, outputData, 0, outputData.length);
    }

    public synchronized void getDeviceConfiguration(int descriptor, byte[] outputData) throws AgentException, EIException {
        byte[] out = new byte[outputData.length + 12];
        getControllerConfiguration(1, 1, tcmd.getDeviceConfiguration(type, descriptor), out);
        System.arraycopy(out, 12, outputData, 0, outputData.length);
    }


    /**
     * First asks for the length with a fetch size of 0, then fetches min(length, 256) in a single
     * request. Status is at offset 16 of the raw reply, and the payload starts at 20. The result
     * holds at most 128 bytes. A length of 0 gives an empty array.
     */
    public synchronized byte[] getDevicePlaneID(int descriptor) throws AgentException, EIException {
        int blkSize = 256;
        int remain = 0;
        byte[] out = new byte[160];
        getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationOEM(34, descriptor, 0, 0), out);
        byte[] data, data2;
        int status = Tool.getInt(out, 16, 2);
        if (status != 0)
            throw new EIException(1, "General Targent Get FRU-ID Length Cmd Error");
        data = Tool.shiftByte(out, 20);
        Tool.getInt(data, 4, 4);
        int len = Tool.getInt(data, 8, 4);
        byte[] result = new byte[128];
        int returnLen = 0;
        if (len != 0) {
            remain = len;
            int fetchSize = 0;
            if (remain < blkSize) {
                fetchSize = remain;
            } else {
                fetchSize = blkSize;
            }
            getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationOEM(34, descriptor, fetchSize, 0), out);
            status = Tool.getInt(out, 16, 2);
            if (status != 0)
                throw new EIException(1, "General Targent Get FRU-ID Data Cmd Error");
            data2 = Tool.shiftByte(out, 20);
            returnLen = Tool.getInt(data2, 12, 4); //Fetch data, here is plane id
            Tool.setValue(result, Tool.shiftByte(data2, 20), 0, returnLen);
        }
        return Tool.getByte(result, 0, returnLen);
    }

    /**
     * First a batch with length 0 asks each device for its total FRU length. Then 512-byte batches
     * are sent only to devices with bytes left, and idx maps each reply back to its device.
     * Example: 1200 bytes are read at offsets 0, 512 and 1024. After the third read the count is
     * -336, which ends that device.
     */
    public synchronized void getDeviceConfigurationFruId_batch(SAFTEDevice[] devices) throws AgentException, EIException {
        byte[][] EICmds = new byte[devices.length][];
        int[] totallength = new int[devices.length];
        for (int i = 0; i < EICmds.length; ++i) {
            int type = 0;
            if (devices[i].typeCode == 11) type = 34; else
                type = 50;
            EICmds[i] = cmd.getControllerConfig(1, 1, tcmd.getDeviceConfigurationFruId(type, devices[i].descriptor, 0, 0));
        }
        byte[][] ResultEICmds = executeBatchEICmd(EICmds);
        boolean continueLoop = false;
        for (int i = 0; i < devices.length; ++i) {
            byte[] output = Tool.shiftByte(ResultEICmds[i], 12);
            // Status is read from the raw reply at offset 16, before the header is stripped.
            int status = Tool.getInt(ResultEICmds[i], 16, 2);
            if (status != 0) {
                totallength[i] = 0;
                if (devices[i].typeCode == 11)
                    supportFruId = false;
            } else {
                totallength[i] = devices[i].getFruIdTotalLength(output);
                if (totallength[i] > 0)
                    continueLoop = true;
            }
        }

        int len = 512;
        int[] offset = new int[devices.length]; //record all the devices' offset
        while (continueLoop) { //check there is someone greaterthan 0

            int needsendcount = 0;
            for (int i = 0; i < devices.length; i++)
                if (totallength[i] > 0)
                    needsendcount++;
            byte[][] EICmds2 = new byte[needsendcount][];
            int idx[] = new int[needsendcount];
            int mappedindex = 0;
            for (int i = 0; i < devices.length; i++) {
                if (totallength[i] > 0) {
                    int type = 0;
                    if (devices[i].typeCode == 11) type = 34; else
                        type = 50;
                    EICmds2[mappedindex] = cmd.getControllerConfig(1, 1, tcmd.getDeviceConfigurationFruId(type, devices[i].descriptor, len, offset[i]));
                    idx[mappedindex] = i;
                    mappedindex++;
                }
            }

            byte[][] ResultEICmds2 = executeBatchEICmd(EICmds2);
            for (int i = 0; i < ResultEICmds2.length; ++i) {
                byte[] output = Tool.shiftByte(ResultEICmds2[i], 12);
                int status = Tool.getInt(ResultEICmds2[i], 16, 2);
                // A failed chunk stops only that device; the others continue in later rounds.
                if (status != 0) {
                    totallength[idx[i]] = 0;
                    if (devices[idx[i]].typeCode == 11)
                        supportFruId = false;
                } else {
                    devices[idx[i]].parseFruId(output, offset[idx[i]]);
                    offset[idx[i]] += len;
                    totallength[idx[i]] -= len;
                    // Drops the reply once it has been parsed.
                    ResultEICmds2[i] = null;
                }
            }
            //refresh continueLoop condition
            continueLoop = false;
            for (int i = 0; i < devices.length; i++)
                if (totallength[i] > 0)
                    continueLoop = true;

        }


        // SafteFruId is built for every typeCode 11 device, including those whose reads failed or
        // returned length 0.
        for (int i = 0; i < devices.length; ++i) {
            int type = 0;
            if (devices[i].typeCode == 11) type = 34; else
                type = 50;
            if (type == 34) {
                devices[i].safteFruId = new SafteFruId(devices[i].getFruIdByteArray(), this);
            }
        }
    }

    /**
     * Same two steps as the batch version, for one device. A non-zero status throws, and chunks
     * already parsed stay on the device.
     */
    public synchronized void getDeviceConfigurationFruId(SAFTEDevice device, int type) throws AgentException, EIException {
        byte[] out = new byte[268]; //256 + 12;
        int status, offset = 0, totalLength = 0, len;
        int blkSize = 512;

        getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId(type, device.descriptor, 0, offset), out);
        byte[] output = Tool.shiftByte(out, 12);
        status = Tool.getInt(out, 16, 2);
        if (status != 0)
            throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status).toUpperCase());

        totalLength = device.getFruIdTotalLength(output);
        len = blkSize;
        while (totalLength > 0) {
            byte[] out1 = new byte[552]; //512 + 40
            getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId(type, device.descriptor, len, offset), out1);
            byte[] output1 = Tool.shiftByte(out1, 12);
            int status1 = Tool.getInt(out1, 16, 2);
            if (status1 != 0)
                throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status1).toUpperCase());
            device.parseFruId(output1, offset);
            offset += len;
            totalLength -= len;
            // Each chunk gets a fresh buffer.
            out1 = null;
        }
        if (type == 34) {
            device.safteFruId = new SafteFruId(device.getFruIdByteArray(), this);
        }
    }

    /**
     * fruIdType goes only into the length query. Each data request passes 1 in that position.
     */
    public synchronized void getDeviceConfigurationFruId_OEM(SAFTEDevice device, int fruIdType) throws AgentException, EIException {
        byte[] out = new byte[268]; //256 + 12;
        int offset = 0, totalLength = 0;
        int blkSize = 512;
        getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId_OEM(34, device.descriptor, 0, fruIdType, offset), out);
        byte[] output = Tool.shiftByte(out, 12);
        int status = Tool.getInt(out, 16, 2);
        if (status != 0)
            throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status).toUpperCase());

        totalLength = device.getFruIdTotalLength_OEM(output);
        int len = blkSize; //fru id len
        while (totalLength > 0) {
            byte[] out1 = new byte[552]; //512 + 40
            getControllerConfiguration(1, 1, tcmd.getDeviceConfigurationFruId_OEM(34, device.descriptor, len, 1, offset), out1);
            byte[] output1 = Tool.shiftByte(out1, 12);
            int status1 = Tool.getInt(out1, 16, 2);
            if (status1 != 0)
                throw new EIException(1, "General Targent Get FRU-ID Cmd Error:" + Integer.toHexString(status1).toUpperCase());
            device.parseFruId_OEM(output1, offset);
            offset += len;
            totalLength = device.getFruIdTotalLength_OEM(output);
            out1 = null;
        }
        device.safteFruId = new SafteFruId(device.getFruIdByteArray(), this);
    }

    public synchronized void getDeviceStatus(SAFTEDevice device) throws AgentException, EIException {
        byte[] out = new byte[268]; //256 + 12;

        getControllerConfiguration(1, 1, tcmd.getDeviceStatus(device.descriptor, device.dataFormatRevMaj, device.dataFormatRevMin), out);
        byte[] output = Tool.shiftByte(out, 12);
        device.parseStatus(output);
    }

    /**
     * Batch when supported, otherwise one request per device. In both cases each device parses its
     * own status.
     */
    public synchronized void getAllDeviceStatus(SAFTEDevice[] devices) throws AgentException, EIException {
        if (isSupportBatchEICmd()) {
            byte[][] EICmds = new byte[devices.length][];
            for (int i = 0; i < devices.length; ++i)
                EICmds[i] = cmd.getControllerConfig(1, 1, tcmd.getDeviceStatus(devices[i].descriptor, devices[i].dataFormatRevMaj, devices[i].dataFormatRevMin));
            byte[][] ReturnEICmds = executeBatchEICmd(EICmds);
            for (int i = 0; i < devices.length; ++i)
                devices[i].parseStatus(Tool.shiftByte(ReturnEICmds[i], 12));
        } else {
            for (int i = 0; i < devices.length; ++i)
                getDeviceStatus(devices[i]);
        }
    }

    public synchronized void setDeviceConfiguration(int type, int descriptor, int index, long value) throws AgentException, EIException {
        byte[] out = new byte[24]; //12 + 12;
        int status;
        getControllerConfiguration(1, 1, tcmd.setDeviceConfiguration(type, descriptor, index, value), out);

        status = Tool.getInt(out, 16, 2);
        // A status equal to index is also treated as success.
        if (status != 0 && status != index)
            throw new EIException(1, "General Targent Set Cmd Error");
    }

    public synchronized void setDeviceConfigurationModeValue(int type, int descriptor, int index, int mask, long value) throws AgentException,
            EIException {

        byte[] out = new byte[24]; //12 + 12;
        int status;
        getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationModeValue(type, descriptor, index, mask, value), out);

        status = Tool.getInt(out, 16, 2);
        if (status != 0 && status != index)
            throw new EIException(1, "General Targent Set Cmd Mod Val Error");
    }

    /**
     * An empty array returns without sending anything. The first request carries no data and puts
     * the total length where chunks put their offset. Chunks follow at 512 bytes each. Example:
     * 1100 bytes go as 512 at 0, 512 at 512 and 76 at 1024.
     */
    public synchronized void setDevicePlaneId(int descriptor, byte[] FruId) throws AgentException, EIException {
        int offset, remain;

        byte[] out = new byte[24]; //12 + 12;
        int status, blkSize = 512;
        if (FruId.length == 0)
            return;
        getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationOEM(34, descriptor, 0, FruId.length, new byte[0]), out);

        status = Tool.getInt(out, 16, 2);
        if (status != 0)
            throw new EIException(1, "General Targent Set FRU-ID First Cmd Error");

        offset = 0;
        remain = FruId.length;
        do {
            if (remain <= blkSize) {
                blkSize = remain;
                remain = 0;
            }
            getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationOEM(34, descriptor, blkSize, offset, FruId), out);

            offset += blkSize;
            if (remain == 0)
                break;
            remain -= blkSize;

            // Status is read only after a chunk that leaves data remaining. A non-zero status ends
            // the loop, and remain is still above 0 at that point, which triggers the throw below.
            status = Tool.getInt(out, 16, 2);
        } while (status == 0);

        if (remain != 0 && status != 0)
            throw new EIException(1, "General Targent Set FRU-ID Second Cmd Error");
    }

/*
 * Wraps one agent connection. The synchronized methods run one controller request at a time per
 * Device, so a multi-step exchange such as send, receive and get-response cannot interleave with
 * another thread's request on the same object.
 */

    /**
     * Three requests in a fixed order: the FRU-ID length, then the bytes, then 0 to finish. Each
     * reply's status is read from bytes 16-17 of out, and a nonzero status throws before the next
     * step is sent.
     */
    public synchronized void setDeviceConfigurationFruId(int descriptor, byte[] FruId) throws AgentException, EIException {
        byte[] out = new byte[24];
        getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationFruId(34, descriptor, FruId.length), out);
        int status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Set FRU-ID First Cmd Error");
        }


        getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationFruId(34, descriptor, FruId), out);
        status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Set FRU-ID Subsequent Cmd Error");
        }


        getControllerConfiguration(1, 1, tcmd.setDeviceConfigurationFruId(34, descriptor, 0), out);
        status = Tool.getInt(out, 16, 2);
        if (status != 0) {
            throw new EIException(1, "General Targent Set FRU-ID finish Cmd Error");
        }
    }

    public void setPollSafteDevicesStatus(long magicNo, boolean canDoPollSafteDevs) {
        agent.io.setSESPollThreadUpdateSafteDeviceStatus(magicNo, canDoPollSafteDevs);
    }

    /**
     * Builds a 27-byte block. The data length is split into a low byte at 9 and a high byte at 11,
     * so only 16 bits are kept: 512 gives b[9]=0x00 and b[11]=0x02, and 65536 gives zeros in both.
     */
    public byte[] fillATA_PassthroughCmdCDB(int dataLength) {
        byte[] b = new byte[27];
        Arrays.fill(b, (byte) 0);
        b[2] = 0x02;
        b[4] = 0x07;
        b[5] = 0x07;
        b[7] = 0x07;
        b[9] = (byte) (dataLength & 0xFF);
        b[11] = (byte) (dataLength >> 8 & 0xFF);
        b[19] = (byte) 0x92;

        // Writes 1..7 into the even bytes 6..18 and into bytes 20..26. This leaves the odd bytes
        // 9, 11 and 19 set above.
        for (int i = 0; i < 7; i++) {
            b[6 + i * 2] = (byte) (i + 1);
            b[20 + i] = (byte) (i + 1);
        }

        return b;
    }

    public synchronized long issueSimpleCmd(int logChlNo, int deviceId, int deviceLUN, int Options, int senseDataLen, int dataTransferLen, int cmdTomeout, byte[] CDB_data) throws AgentException, IssueScsiCmdException {
        return issueSimpleCmd(logChlNo, deviceId, deviceLUN, Options, senseDataLen, dataTransferLen, cmdTomeout, CDB_data, (byte) -1);
    }

    /**
     * Fields are bytes 8-10 for channel, id and LUN, 12 for options, 14 for CDB length, 15 for
     * sense length, 16-19 for transfer length, 20-23 for timeout, and the CDB from 24. Single-byte
     * fields keep only the low 8 bits, so a CDB longer than 255 bytes gets a wrong length byte.
     * The returned tag, read from reply bytes 12-19, identifies the command to the send, receive,
     * response and free requests.
     */
    public synchronized long issueSimpleCmd(int logChlNo, int deviceId, int deviceLUN, int Options, int senseDataLen, int dataTransferLen, int cmdTomeout, byte[] CDB_data, byte PorS) throws AgentException, IssueScsiCmdException {
        byte[] dataBlock = new byte[24 + CDB_data.length];
        byte[] outputData = new byte[20];
        Arrays.fill(dataBlock, (byte) 0);
        dataBlock[8] = (byte) logChlNo;
        dataBlock[9] = (byte) deviceId;
        dataBlock[10] = (byte) deviceLUN;
        dataBlock[12] = (byte) Options;
        dataBlock[14] = (byte) CDB_data.length;
        dataBlock[15] = (byte) senseDataLen;
        Tool.setValue(dataBlock, dataTransferLen, 16, 4);
        Tool.setValue(dataBlock, cmdTomeout, 20, 4);
        System.arraycopy(CDB_data, 0, dataBlock, 24, CDB_data.length);
        // -1 in PorS selects the agent call without a PorS argument. Every overload without PorS
        // passes -1.
        if (PorS == -1) {
            agent.ndPassThrough(cmd.setIssueSCSICmd(1, dataBlock), outputData, this.deviceID);
        } else {
            agent.ndPassThrough(cmd.setIssueSCSICmd(1, dataBlock), outputData, this.deviceID, PorS);
        }
        chkIssueScsiCmdStatus(outputData);
        long cmdTag = Tool.getLong(outputData, 12, 8);

        return cmdTag;
    }


    public synchronized int[] issueScsiCmdSend(long cmdTag, int offset, int dataLen, byte[] data, int dataOffset) throws AgentException, IssueScsiCmdException {
        return issueScsiCmdSend(cmdTag, offset, dataLen, data, dataOffset, (byte) -1);
    }


    /**
     * With data null or dataLen 0, the payload area stays zero-filled. Otherwise data must hold
     * dataLen bytes from dataOffset. Returns {offset, copied length} from reply bytes 20 and 24.
     */
    public synchronized int[] issueScsiCmdSend(long cmdTag, int offset, int dataLen, byte[] data, int dataOffset, byte PorS) throws AgentException, IssueScsiCmdException {
        byte[] dataBlock = new byte[24 + dataLen];
        byte[] outputData = new byte[28];
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, offset, 16, 4);
        Tool.setValue(dataBlock, dataLen, 20, 4);
        if (dataLen != 0 && data != null) {
            System.arraycopy(data, dataOffset, dataBlock, 24, dataLen);
        }
        if (PorS == -1) {
            agent.ndPassThrough(cmd.setIssueSCSICmd(2, dataBlock), outputData, this.deviceID);
        } else {
            agent.ndPassThrough(cmd.setIssueSCSICmd(2, dataBlock), outputData, this.deviceID, PorS);
        }
        chkIssueScsiCmdStatus(outputData);
        int offsetAndCopiedLen[] = new int[2];
        offsetAndCopiedLen[0] = Tool.getInt(outputData, 20, 4);
        offsetAndCopiedLen[1] = Tool.getInt(outputData, 24, 4);
        return offsetAndCopiedLen;
    }


    public synchronized int[] issueScsiCmdRecv(long cmdTag, int offset, int maxLength) throws AgentException, IssueScsiCmdException {
        return issueScsiCmdRecv(cmdTag, offset, maxLength, (byte) -1);
    }

    /**
     * The reply buffer has 28 header bytes followed by maxLength data bytes. All maxLength bytes
     * are kept, whatever copied length the reply reports.
     */
    public synchronized int[] issueScsiCmdRecv(long cmdTag, int offset, int maxLength, byte PorS) throws AgentException, IssueScsiCmdException {
        byte[] dataBlock = new byte[24];
        byte[] outputData = new byte[28 + maxLength];
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, offset, 16, 4);
        Tool.setValue(dataBlock, maxLength, 20, 4);
        if (PorS == -1) {
            agent.ndPassThrough(cmd.setIssueSCSICmd(3, dataBlock), outputData, this.deviceID);
        } else {
            agent.ndPassThrough(cmd.setIssueSCSICmd(3, dataBlock), outputData, this.deviceID, PorS);
        }
        chkIssueScsiCmdStatus(outputData);
        int offsetAndCopiedLen[] = new int[2];
        offsetAndCopiedLen[0] = Tool.getInt(outputData, 20, 4);
        offsetAndCopiedLen[1] = Tool.getInt(outputData, 24, 4);

        // With maxLength 0, issuerecvData keeps the data from the previous receive.
        if (maxLength != 0) {
            issuerecvData = new byte[maxLength];
            System.arraycopy(outputData, 28, issuerecvData, 0, maxLength);
        }

        return offsetAndCopiedLen;
    }

    public synchronized byte[] getIssueRecvData() {
        return issuerecvData;
    }

    public synchronized byte[] issueScsiCmdGetResp(long cmdTag, int timeout, int senseLen) throws AgentException, IssueScsiCmdException {
        return issueScsiCmdGetResp(cmdTag, timeout, senseLen, (byte) -1);
    }

    /**
     * Sense data starts at reply byte 24. With senseLen 0, an empty array is returned.
     */
    public synchronized byte[] issueScsiCmdGetResp(long cmdTag, int timeout, int senseLen, byte PorS) throws AgentException, IssueScsiCmdException {
        byte[] senseData = new byte[senseLen];
        byte[] dataBlock = new byte[20];
        byte[] outputData = new byte[24 + senseLen];
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, timeout, 16, 4);
        if (PorS == -1) {
            agent.ndPassThrough(cmd.setIssueSCSICmd(4, dataBlock), outputData, this.deviceID);
        } else {
            agent.ndPassThrough(cmd.setIssueSCSICmd(4, dataBlock), outputData, this.deviceID, PorS);
        }
        chkIssueScsiCmdStatus(outputData);
        if (senseLen != 0) {
            System.arraycopy(outputData, 24, senseData, 0, senseLen);
        }
        return senseData;
    }

    public synchronized long issueScsiCmdPost(long postDataLength) throws AgentException, IssueScsiCmdException {
        byte[] dataBlock = new byte[12];
        byte[] outputData = new byte[20];
        Tool.setValue(dataBlock, postDataLength, 8, 4);
        agent.ndPassThrough(cmd.setIssueSCSICmd(9, dataBlock), outputData, this.deviceID);
        chkIssueScsiCmdStatus(outputData);
        long cmdTag = Tool.getLong(outputData, 12, 8);

        return cmdTag;
    }

    /**
     * Same fields as issueSimpleCmd, shifted 12 bytes to make room for the tag at 8-15 and the
     * offset at 16-19. Sub-op codes used in this class: 1 simple, 2 send, 3 receive, 4 response, 9
     * post, 10 issue, 11 free.
     */
    public synchronized void issueScsiCmdIssueCmd(long cmdTag, int offset, int logChlNo, int deviceId, int deviceLUN, int Options, int senseDataLen, int dataTransferLen, int cmdTomeout, byte[] CDB_data) throws AgentException, IssueScsiCmdException {
        byte[] dataBlock = new byte[36 + CDB_data.length];
        byte[] outputData = new byte[20];
        Arrays.fill(dataBlock, (byte) 0);
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        Tool.setValue(dataBlock, offset, 16, 4);
        dataBlock[20] = (byte) logChlNo;
        dataBlock[21] = (byte) deviceId;
        dataBlock[22] = (byte) deviceLUN;
        dataBlock[24] = (byte) Options;
        dataBlock[26] = (byte) CDB_data.length;
        dataBlock[27] = (byte) senseDataLen;
        Tool.setValue(dataBlock, dataTransferLen, 28, 4);
        Tool.setValue(dataBlock, cmdTomeout, 32, 4);
        System.arraycopy(CDB_data, 0, dataBlock, 36, CDB_data.length);
        agent.ndPassThrough(cmd.setIssueSCSICmd(10, dataBlock), outputData, this.deviceID);
        chkIssueScsiCmdStatus(outputData);
    }

    public synchronized void issueScsiCmdFreeResource(long cmdTag) throws AgentException, IssueScsiCmdException {
        byte[] dataBlock = new byte[16];
        byte[] outputData = new byte[20];
        Tool.setValue(dataBlock, cmdTag, 8, 8);
        agent.ndPassThrough(cmd.setIssueSCSICmd(11, dataBlock), outputData, this.deviceID);
        chkIssueScsiCmdStatus(outputData);
    }

    //IO Channel Diagnostics
    public synchronized void ioChannelDiagnostics(int diagOpCode, int diagType, int channelNo, int targetDeviceId,
                                                  int loopbackType, int multiple, int compareData, int stopOnError, long iterationCount,
                                                  int payloadSize, long payloadData, byte[] outputData) throws AgentException, EIException {
        int modes = 0;
        // Sent before the diagnostic block. If it throws, no diagnostic request goes out.
        miscResetShutdownController(3);

        byte[] dataBlock;
        // Opcode 0x01 carries parameters in bytes 12..35 and needs 36 bytes. Other opcodes send
        // only the 12-byte header.
        if (diagOpCode == 0x01) {
            dataBlock = new byte[36];
        } else {
            dataBlock = new byte[12];
        }
        Arrays.fill(dataBlock, (byte) 0);
        dataBlock[1] = 0x01;
        dataBlock[2] = 0x18;
        dataBlock[4] = 0x41;

        Tool.setValue(dataBlock, diagOpCode, 5, 1);
        Tool.setValue(dataBlock, diagType, 6, 1);
        Tool.setValue(dataBlock, channelNo, 8, 1);
        Tool.setValue(dataBlock, targetDeviceId, 9, 1);

        // Mode bits: 0x01 for loopback (type 0x01) or multiple (type 0x09), 0x10 for compare, 0x20
        // for stop-on-error. For example, type 0x09 with multiple=1, compareData=1 and
        // stopOnError=0 gives 0x11.
        if (diagOpCode == 0x01) {
            if (diagType == 0x01 && loopbackType > 0)
                modes += 0x01;
            if (diagType == 0x09 && multiple > 0)
                modes += 0x01;
            if (compareData > 0)
                modes += 0x10;
            if (stopOnError > 0)
                modes += 0x20;

            Tool.setValue(dataBlock, modes, 12, 1);

            // In multiple mode the count is written as two 4-byte fields. Otherwise it is one
            // 8-byte field at the same offset.
            if (multiple > 0 && diagType == 0x09) {
                Tool.setValue(dataBlock, iterationCount, 16, 4);
                Tool.setValue(dataBlock, iterationCount, 20, 4);
            } else {
                Tool.setValue(dataBlock, iterationCount, 16, 8);
            }
            Tool.setValue(dataBlock, payloadSize, 24, 4);
            Tool.setValue(dataBlock, payloadData, 28, 8);
        }
        // This block goes straight to the agent rather than through cmd, which is why the header
        // bytes are set here.
        agent.ndPassThrough(dataBlock, outputData, this.deviceID);
        chkStatus(outputData);
    }

    /**
     * Logs out first, because forceClose drops the agent. After either method, agent is null and
     * every call that uses it throws NullPointerException, including a second close.
     */
    public void close() throws AgentException {
        agent.logout();
        forceClose();
    }

    public void forceClose() {
        this.creater = null;
        this.agent.handler = null;
        agent.close();
        agent = null;
    }


    private void chkStatus(byte[] source) throws EIException {
        int op = Tool.getInt(source, 2, 2);
        int status = Tool.getInt(source, 4, 2);
        int addstatus = Tool.getInt(source, 6, 2);
        if (status != 0) {
            throw new EIException(status, addstatus, op);
        }
    }


    private void chkISCSIAddiStatus(byte[] source) throws EIException {
        int op = Tool.getInt(source, 2, 2);
        int status = Tool.getInt(source, 4, 2);
        int addStatus = Tool.getInt(source, 6, 2);
        if (status != 0) {
            throw new EIException(status, addStatus, op);
        }
    }


    /**
     * Reads status at bytes 4-5, additional status at 6-7 and the opcode at byte 8. The method
     * returns only when status is 0 and, for opcode 4, I/O status is also 0. For opcode 4 the I/O
     * status at 20-21 replaces the message. For example, status 0 with I/O status 17 throws
     * "Command Timeout".
     */
    private void chkIssueScsiCmdStatus(byte[] source) throws IssueScsiCmdException {
        int status = Tool.getInt(source, 4, 2);
        int addStatusCode = Tool.getInt(source, 6, 2);
        int ioOpStatus = 0;
        int targetStatus = 0;
        int opCode = source[8];
        String strStatus = "";
        if (status == 0) {
            strStatus = "Command/Operation completed successfully.";
        } else if (status == 0x01) {
            // Status 0x01 means in-progress on a receive and busy elsewhere, but it always throws.
            if (opCode == 3) {
                strStatus = "Command-in-progress.";
            } else {
                strStatus = "Busy";
            }
        } else if (status == 0xFFFF) {
            switch (addStatusCode) {
                case 0:
                    strStatus = "General invalid parameter.";
                    break;
                case 1:
                    strStatus = "Command tag not found (may hava timed out).";
                    break;
                case 2:
                    strStatus = "Invalid Operation. Command tag was found but current command inconsistent with operation corresponding to command tag.";
                    break;
                case 3:
                    strStatus = "Command parameter error.";
                    break;
                default:
                    strStatus = "Not defined, status: " + status + " additional status: " + addStatusCode;
            }
        } else if (status == 0xFFFD) {
            if (addStatusCode == 0) {
                strStatus = "General insufficient resources.";
            } else if (addStatusCode == 1) {
                strStatus = "Maximum number of concurrent operations exceeded.";
            } else if (addStatusCode == 2) {
                strStatus = "For \"Issue Simple Command\" or \"Post Data\" Set data length exceeds maximum supported length.";
            }
        } else if (status == 0xFFFC) {
            strStatus = "Not ready.";
        } else {
            strStatus = "Unknown issue";
        }
        if (opCode == 4) {
            ioOpStatus = Tool.getInt(source, 20, 2);
            targetStatus = (int) source[22] & 0xFF;
            switch (ioOpStatus) {
                case 0:
                    strStatus = "OK";
                    // A target status of 255 is left out of the message.
                    if (targetStatus != 255) {
                        strStatus += ", and Target Status is " + targetStatus;
                    }
                    if (targetStatus == 2) {
                        IssueScsiCmdException excp = new IssueScsiCmdException(strStatus);
                        excp.status = status;
                        excp.addStatus = addStatusCode;
                        excp.ioOpStatus = ioOpStatus;
                        excp.targetStatus = targetStatus;
                        throw excp;
                    }
                    break;
                case 1:
                    strStatus = "Select timeout";
                    break;
                case 2:
                    strStatus = "Gross Target Error";
                    break;
                case 3:
                    strStatus = "Unexpected Disconnet";
                    break;
                case 9:
                    strStatus = "Parity Error";
                    break;
                case 17:
                    strStatus = "Command Timeout";
                    break;
                case 18:
                    strStatus = "Command Abort";
                    break;
                case 24:
                    strStatus = "Command Should be retried";
                    break;
                case 31:
                    strStatus = "Command was cleared from queue (e.q., due to other command failure). Can be retried.";
                    break;
                case 33:
                    strStatus = "Data Underrun encountered";
                    break;
                case 34:
                    strStatus = "Data Overrun encountered";
                    break;
                case 35:
                    strStatus = "Data Under/Overrun encountered";
                    break;
                case 127:
                    strStatus = "Undefined error";
                    break;
                case 65535:
                    strStatus = "Command in progress.";
                    break;
                default:
                    break;
            }
        }
        if (status == 0 && ioOpStatus == 0) {
            return;
        }
        IssueScsiCmdException excp = new IssueScsiCmdException(strStatus);
        excp.status = status;
        excp.addStatus = addStatusCode;
        if (opCode == 4) {
            excp.ioOpStatus = ioOpStatus;
            excp.targetStatus = targetStatus;
        }
        throw excp;
    }

    public boolean supportCrossCtlrMap() {
        boolean rc = false;
        if (getPage110() != null && getPage110().isSupportCrossCtlrLdMapLun())
            rc = true;

        return rc;
    }

    public boolean supportFilter() {
        if (!hasPortNameList() && !hasAliasName())
            return false;
        else
            return true;
    }

    /**
     * Requires page 110 extended-LUN support, support348FW and iSCSI.
     */
    public boolean hasAliasName() {
        PAGE110 page = getPage110();

        if (page != null && page.isSupportExtendLun() && support348FW) {
            if (isISCSI()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fibre needs only extended-LUN support. SAS also needs EI spec version "03.04" or later. That
     * check compares strings, so both sides must share the zero-padded "NN.NN" form.
     */
    public boolean hasPortNameList() {
        PAGE110 page = getPage110();
        if (page == null) {
            return false;
        }

        if (page.isSupportExtendLun()) {
            if (isHCFibre())
                return true;
            if (isHCSAS()) {
                String fwSupportHCSAS_Filter = "03.04";
                return getEISpecVersion().compareToIgnoreCase(fwSupportHCSAS_Filter) >= 0;
            }
        }
        return false;
    }

    /**
     * eiSpecVer must hold a number such as "03.16", or parseFloat throws NumberFormatException.
     * The compare is numeric: "03.16" gives 3.16 >= 3.15, but "03.100" gives 3.1 and fails.
     */
    public boolean supportISNS() {
        String fw = "03.15";
        float curEIvalue = Float.parseFloat(this.eiSpecVer);
        return curEIvalue >= Float.parseFloat(fw);
    }

    public boolean supportNewIPStruc() {
        String fw = "03.17";
        float curEIvalue = Float.parseFloat(this.eiSpecVer);
        return curEIvalue >= Float.parseFloat(fw);
    }

    public boolean supportIPV6() {
        String fw = "03.18";
        float curEIvalue = Float.parseFloat(this.eiSpecVer);
        return curEIvalue >= Float.parseFloat(fw);
    }

    public boolean supportRedundantStatistics() {
        String fw = "03.16";
        float curEIvalue = Float.parseFloat(this.eiSpecVer);
        return curEIvalue >= Float.parseFloat(fw);
    }

    public boolean supportIscsiGroup() {
        String fw = "03.15";
        float curEIvalue = Float.parseFloat(this.eiSpecVer);
        return curEIvalue >= Float.parseFloat(fw);
    }

    public boolean supportLGHostOnlining() {
        String fw = "03.21";
        float curEIvalue = Float.parseFloat(this.eiSpecVer);
        return curEIvalue >= Float.parseFloat(fw);
    }

    public boolean isVolCopySupported_EI() {
        return supportLGHostOnlining();
    }

    /**
     * Uses the 03.21 threshold and does not read the support371FW field.
     */
    public boolean support371FW() {
        return supportLGHostOnlining();
    }

    /**
     * Newer license handling is detected by both keys being present in map 24. Any exception while
     * reading the map gives false.
     */
    public boolean isSupportNewLicenseType() {
        boolean supported = false;
        HashMap globalAttributeMap = this.dataManager.getEIObjectsInMap(24);
        try {
            if ((globalAttributeMap.get("RemoteReplicationSupport") != null) && (globalAttributeMap.get("VirtualVolumeSupportLevel") != null)) {
                supported = true;
            } else {
                supported = false;
            }
        } catch (Exception e) {
            supported = false;
        }

        return supported;
    }

    /**
     * Returns {support level, remaining days}.
     */
    public int[] getDataServiceStatusByLicenseType(String key) {
        int[] status = new int[2];

        status[0] = getDataServiceSupportLevelByLicenceType(key);
        status[1] = getDataServiceExpiredDayByLicenceType(key);

        return status;
    }

    public int getDataServiceSupportLevelByLicenceType(String key) {
        int value = 0;
        HashMap globalAttributeMap = this.dataManager.getEIObjectsInMap(24);

        // A missing key becomes the string "null", which parseInt rejects, so the result is 0.
        try {
            value = Integer.parseInt(String.valueOf(globalAttributeMap.get(key)));
        } catch (Exception e) {
            value = 0;
        }

        return value;
    }

    public int getDataServiceExpiredDayByLicenceType(String key) {
        int value = 0;
        int type = 0;
        // An unlisted key leaves type 0 and is still queried. In the older path only two keys are
        // recognised and others give 0. Errors are printed and give 0.
        if (isSupportNewLicenseType()) {
            if (key.equalsIgnoreCase("DataServicesSupportLevel"))
                type = 0x1105;
            else if (key.equalsIgnoreCase("VolumeCopySplitMirrorSupportLevel"))
                type = 0x1106;
            else if (key.equalsIgnoreCase("RemoteReplicationSupport"))
                type = 0x1107;
            else if (key.equalsIgnoreCase("VirtualVolumeSupportLevel"))
                type = 0x1108;
            try {
                value = this.miscGetLicenseRemainingDays(type)[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // old versions
        else {
            try {

                if (key.equalsIgnoreCase("DataServicesSupportLevel")) {
                    value = this.miscGetDataServiceLicenseRemainingDays()[1];
                } else if (key.equalsIgnoreCase("VolumeCopySplitMirrorSupportLevel")) {
                    value = miscGetVolCopyLicenseRemainingDays()[1];
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Returns reply bytes 4-5 and 6-7. Callers use index 1 as the remaining days.
     */
    public synchronized int[] miscGetLicenseRemainingDays(int type) throws AgentException, EIException {
        byte[] outputData = new byte[8];
        int[] status = new int[2];
        agent.ndPassThrough(cmd.miscGetLicenseKeyInfo(type), outputData, this.deviceID);

        status[0] = Tool.getInt(outputData, 4, 2);
        status[1] = Tool.getInt(outputData, 6, 2);

        return status;
    }

    public boolean isVolCopySupported_GlobalAttribute() {
        HashMap globalAttributeMap = this.dataManager.getEIObjectsInMap(24);
        boolean rc = false;
        try {
            // String.valueOf accepts either a String or an Integer value. Only 1 counts as
            // supported.
            rc = Integer.parseInt(String.valueOf(globalAttributeMap.get("VolumeCopySplitMirrorSupportLevel"))) == 1;
        } catch (Exception e) {
            rc = false;
        }

        return rc;
    }

    public boolean isSnapshotSchedulingSupported() {
        HashMap globalAttributeMap = this.dataManager.getEIObjectsInMap(24);
        boolean rc = false;
        try {
            // The value must be an Integer. A String value throws ClassCastException, which is
            // caught and gives false.
            rc = ((Integer) globalAttributeMap.get(dataServiceCode.GlobalAttribute[5])).intValue() == 1;
        } catch (Exception e) {
        }

        return rc;
    }

    public int getMaxPoolsInAMasterSubsystem() {
        int rc = 0;

        HashMap preDefinedLimitSpec = this.dataManager.getEIObjectsInMap(29);
        try {
            // The value must be a String. An Integer value throws ClassCastException, which is
            // caught and gives 0.
            rc = Integer.parseInt((String) preDefinedLimitSpec.get("maximumPoolsInAMasterSubsystem"));
        } catch (Exception e) {

        }

        return rc;

    }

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
		// initAllData and initAllSMP read the SMS and SMP lists (31, 32) even where no SAS has any
		if (dataManager.getEIObjects(31) == null) dataManager.addData(31, new ArrayList());
		if (dataManager.getEIObjects(32) == null) dataManager.addData(32, new ArrayList());
		// checkVirtualSnapshots reads the list of sets for volume-pair async (40), which only refreshBASs made
		if (dataManager.getEIObjects(40) == null) dataManager.addData(40, new ArrayList());
		dataManager.getEIObjects(40).clear();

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

/*
 * Device This class is a device obj. containing device info. and device ei
 * objs.
 * 
 * 
 */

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
    /**
     * Both codes are picked once, when the class is initialised. Changing isForNewFirmware later
     * does not update them by itself.
     */
	 public static int createCode=(isForNewFirmware?0xA1:0x21);
	/**
	 * Evaluated once when the class loads, so changing isForNewFirmware afterwards does not change
	 * the delete opcode.
	 */
	 public static int deleteCode=(isForNewFirmware?0xA2:0x22);
	/**
	 * Chosen once, at class load, from isForNewFirmware.
	 */
    /**
     * Fixed once at class initialisation; a later change to isForNewFirmware does not update it.
     */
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

/*
 * Issues controller commands for data-service objects and registers the objects it fetches in
 * dataManager's lists. The public operations are synchronized, so one Device runs one command
 * sequence at a time.
 */

    public synchronized SASMediaExtent setSASExtend(long SASUid, long SASMeUid, int ldID, int partTag, int SASUidForFileId, int BASUidOrSASFileId, long MEOffset, long MESize) throws AgentException, EIException {
        byte[] retData = new byte[76];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        // Offset and size are scaled by 2^11 before sending, so 3 becomes 6144. Inputs at or above
        // 2^52 lose their high bits.
        MEOffset <<= 11;
        MESize <<= 11;

        getControllerConfiguration(0x1, 0x02, dcmd.create_extend_SASMEByMode(head, extendCode, 0,
                SASUid, SASMeUid, ldID, partTag, SASUidForFileId, BASUidOrSASFileId, MEOffset, MESize, 0, 0, 0, 0L, ""), retData);
        byte[] data = tool.Tool.shiftByte(retData, 0x10);
        // A failed create throws here, before its reply is used to fetch the new extent.
        chkStatus(data);

        retData = new byte[130];

        getControllerConfiguration(0x1, 0x02, dcmd.get_or_deleteObjById(head, 17, 2, tool.Tool.getByte(data, 8, 16)), retData);

        chkStatus(tool.Tool.shiftByte(retData, 0x10));
        SASMediaExtent sasMe = null;
        ArrayList list = dataManager.getEIObjects(21);
        byte[] sid = tool.Tool.shiftByte(retData, 24);
        long d = tool.Tool.getLong(sid, 8, 8);
        long sasId = tool.Tool.getLong(sid, 0, 8);

        // The fetched extent must have a non-zero id and belong to the requested SAS. Either
        // failure throws with status 1.
        if ((d == 0) || (sasId != SASUid)) {
            throw new EIException(1, "Media Extend's ID is 0");
        } else {
            sasMe = new SASMediaExtent(sid, this);
            if (list == null) {
                list = new ArrayList();
            }
            list.add(sasMe);
        }
        return sasMe;
    }

    /**
     * ldID is cast to int, and partIdx is turned into a partition tag before the create.
     */
    public synchronized SAS createAndGetSAS(long SASUid, long ldID, int partIdx, long SASMeUid, long MEOffset, long MESize) throws AgentException, EIException {
        return createAndGetSAS(0, SASUid, SASMeUid, (int) ldID, getPartitionTag(ldID, partIdx), -1, -1, MEOffset, MESize, 0, 0, "");
    }

    /**
     * Uses the fixed-layout create command. There is no section-count rescaling, and section size
     * and name are not sent.
     */
    public synchronized SAS createAndGetSAS_364(long SASUid, long ldID, int partIdx, long SASMeUid, long MEOffset, long MESize) throws AgentException, EIException {
        byte[] retData = new byte[76];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        MEOffset <<= 11;
        MESize <<= 11;
        getControllerConfiguration(0x01, 0x02,
                dcmd.create_extend_SASME_364(head, createCode, SASUid, SASMeUid, ldID, getPartitionTag(ldID, partIdx), MEOffset, MESize, 9, 0), retData);

        byte[] data = tool.Tool.shiftByte(retData, 0x10);
        chkStatus(data);


        retData = new byte[104];
        // A zero id in the create reply means nothing was created. The status comes from reply
        // bytes 2-3.
        if (tool.Tool.getLong(data, 8, 8) == 0) {
            throw new EIException(tool.Tool.getInt(data, 2, 2), "Create SAS return id is zero");
        }
        getControllerConfiguration(0x01, 0x02,
                dcmd.get_or_deleteObjById(head, 17, 1, tool.Tool.getByte(data, 8, 8)), retData);

        chkStatus(tool.Tool.shiftByte(retData, 0x10));
        SAS sas = new SAS(tool.Tool.shiftByte(retData, 24), this);
        ArrayList list = dataManager.getEIObjects(20);
        if (list == null) {
            list = new ArrayList();
        }
        list.add(sas);

        // Every new SAS goes into list 20, but only pool SASes go into list 33.
        list = dataManager.getEIObjects(33);
        if (list == null) {
            list = new ArrayList();
        }
        if (sas.isPool()) {
            list.add(sas);
        }
        return sas;
    }

    /**
     * Unlike the overload above, partIdx is passed through unchanged as the partition tag.
     * MaxSectionCount is forwarded for rescaling.
     */
    public synchronized SAS createAndGetSASFromRemoteMe(long SASUid, long ldID, int partIdx, long SASMeUid, long MEOffset, long MESize, long MaxSectionCount) throws AgentException, EIException {
        return createAndGetSAS(0, SASUid, SASMeUid, (int) ldID, partIdx, -1, -1, MEOffset, MESize, 0, MaxSectionCount, "");
    }

    /**
     * Mode 0 addresses the media by logical drive and partition tag, with no file ids.
     */
    public synchronized SAS createAndGetSAS(long SASUid, long SASMeUid, int ldID, int partTag, long MEOffset, long MESize, int inodeCount, long MaxSectionCount, String sasName) throws AgentException, EIException {
        return createAndGetSAS(0, SASUid, SASMeUid, ldID, partTag, -1, -1, MEOffset, MESize, inodeCount, MaxSectionCount, sasName);
    }

    /**
     * Mode 1 addresses the media by file ids, so ldID and partTag are sent as -1.
     */
    public synchronized SAS createAndGetSAS(long SASUid, long SASMeUid, long SASUidForFileId, long BASUidOrSASFileId, long MEOffset, long MESize, int inodeCount, long MaxSectionCount, String sasName) throws AgentException, EIException {
        return createAndGetSAS(1, SASUid, SASMeUid, -1, -1, SASUidForFileId, BASUidOrSASFileId, MEOffset, MESize, inodeCount, MaxSectionCount, sasName);
    }

    private synchronized SAS createAndGetSAS(int mode, long SASUid, long SASMeUid, int ldID, int partTag, long SASUidForFileId, long BASUidOrSASFileId, long MEOffset, long MESize, int inodeCount, long MaxSectionCount, String sasName) throws AgentException, EIException {
        byte[] retData = new byte[76];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
        MEOffset <<= 11;
        MESize <<= 11;

        int dataAreaSmallSectionSize = 0;
        // A count of 0 is sent as 0 with section size 0. A count matching none of the table
        // entries also keeps size 0.
        if (MaxSectionCount != 0) {
            for (int i = 0; i < maxSectionCount.length; i++) {
                if (MaxSectionCount == Device.maxSectionCount[i]) {
                    dataAreaSmallSectionSize = Device.dataAreaSectionSize[i];
                }
            }
            // rescale the section count from 1 MiB sections of 512-byte sectors to the chosen section size
            int old512sectorsectionSizeExp = 20;
            int sectorSize512Exp = 9;//2^9=512
            // Shift = 20 - size - 9. For 2147483648 with size 14, the shift is -3, giving
            // 268435456. For 134217728 with size 12, it is -1, giving 67108864. An unmatched count
            // has shift +11 and is multiplied by 2048.
            if (old512sectorsectionSizeExp - dataAreaSmallSectionSize - sectorSize512Exp >= 0) {
                MaxSectionCount <<= old512sectorsectionSizeExp - dataAreaSmallSectionSize - sectorSize512Exp;
            } else {
                MaxSectionCount >>= Math.abs(old512sectorsectionSizeExp - dataAreaSmallSectionSize - sectorSize512Exp);
            }
        }

        tool.Tool.printDebugMsg("DataAreaSectionSize " + dataAreaSmallSectionSize + ", MEOffset " + MEOffset + ", MESize " + MESize + ", MaxSectionCount " + MaxSectionCount);

        getControllerConfiguration(0x1, 0x02,
                dcmd.create_extend_SASMEByMode(head, createCode, mode,
                SASUid, SASMeUid,
                ldID, partTag, SASUidForFileId, BASUidOrSASFileId,
                MEOffset, MESize,
                dataAreaSmallSectionSize,
                0,
                0,
                MaxSectionCount, sasName), retData);

        byte[] data = tool.Tool.shiftByte(retData, 0x10);
        chkStatus(data);


        retData = new byte[104];
        if (tool.Tool.getLong(data, 8, 8) == 0) {
            throw new EIException(tool.Tool.getInt(data, 2, 2), "Create SAS return id is zero");
        }
        getControllerConfiguration(0x1, 0x02,
                dcmd.get_or_deleteObjById(head, 17, 1, tool.Tool.getByte(data, 8, 8)), retData);

        chkStatus(tool.Tool.shiftByte(retData, 0x10));
        SAS sas = new SAS(tool.Tool.shiftByte(retData, 24), this);
        ArrayList list = dataManager.getEIObjects(20);
        if (list == null) {
            list = new ArrayList();
        }
        list.add(sas);

        list = dataManager.getEIObjects(33);
        if (list == null) {
            list = new ArrayList();
        }
        if (sas.isPool()) {
            list.add(sas);
        }
        return sas;
    }

    /**
     * The caller's dataBlkIndex is ignored, and 0 is always sent.
     */
    public synchronized BAS createAndGetBAS(long SASUid, int ldID, int partIdx, int dataBlkIndex, int maxBATBlocksForCreate) throws AgentException, EIException {
        byte[] retData = new byte[76];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

        int partTag = -1;
        dataBlkIndex = 0;
        try {
            partTag = getPartitionTag(ldID, partIdx);
        } catch (Exception ex) {
        }

        // If the partition tag lookup throws or yields -1, partIdx itself is sent as the tag.
        if (partTag != -1) {
            getControllerConfiguration(0x1, 0x02, dcmd.createBAS(head, SASUid, 0L, ldID, partTag, dataBlkIndex, maxBATBlocksForCreate), retData);
        } else {
            getControllerConfiguration(0x1, 0x02, dcmd.createBAS(head, SASUid, 0L, ldID, partIdx, dataBlkIndex, maxBATBlocksForCreate), retData);
        }

        byte[] data = tool.Tool.shiftByte(retData, 0x10);
        chkStatus(data);

        // The create counts as failed when bytes 16-23 of the 16-byte id are zero. The whole 16
        // bytes are used to fetch the BAS.
        if (tool.Tool.getLong(data, 16, 8) == 0) {
            throw new EIException(tool.Tool.getInt(data, 2, 2), "Create BAS return id is zero");
        }
        retData = new byte[144];
        getControllerConfiguration(0x1, 0x02, dcmd.get_or_deleteObjById(head, 17, 17, tool.Tool.getByte(data, 8, 16)), retData);
        chkStatus(tool.Tool.shiftByte(retData, 0x10));
        BAS bas = new BAS(tool.Tool.shiftByte(retData, 24), SASUid, this);
        ArrayList list = dataManager.getEIObjects(22);
        if (list == null) {
            list = new ArrayList();
        }
        list.add(bas);

        // These checks run only after the new BAS has been fetched and added to list 22.
        checkBASforVirtualVolume();
        checkVirtualVolume();

        checkBASforVirtualSnapshot();
        checkVirtualSnapshots();

        checkBASforVolPairAsync();
        checkBATForVolPairAsync();

        return bas;
    }

    /**
     * logicalMediaID carries the logical drive in its low 32 bits and the partition index in its
     * high 32 bits. For example, 0x0000000300000005 gives ldID 5 and partIdx 3. 0xffffffff is the
     * int -1, widened to a long mask of all ones, so the (int) cast does the truncation. The SAS
     * uid is read from the BAT found for this media id.
     */
    public synchronized BAS createAndGetBASForAsync(long logicalMediaID, int dataBlkIndex, int maxBATBlocksForCreate, boolean createBAT, boolean setActBAT) throws AgentException, EIException {
        long SASUid = 0;
        BAT vv = getBATObject(logicalMediaID);
        if (vv != null) {
            SASUid = vv.getSASUid();
            tool.Tool.printDebugMsg("createAndGetBASForAsync SAS " + SASUid);
        }
        tool.Tool.printDebugMsg("createAndGetBASForAsync logicalMediaID " + logicalMediaID);

        BAS bas = createAndGetBAS(vv.getSASUid(), (int) (logicalMediaID & 0xffffffff), (int) (logicalMediaID >> 32), dataBlkIndex, maxBATBlocksForCreate);

        // wait until the controller has finished creating the BAS
        while (bas.getCreateDeletState() == 0) {
            // The loop polls every 250 ms with no limit. An interrupt is logged and polling goes
            // on.
            try {
                Thread.sleep(250);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            refreshEIObjectData(bas);
        }

        // Tags the BAS with the media id in hex, so 0x300000005 is stored as "300000005".
        bas.setAttribute(dataServiceCode.virtualObjAttribute[10], Long.toHexString(logicalMediaID));
        tool.Tool.printDebugMsg("createSMS and bas For Async " + bas.getBASIdString());
        checkBASforVolPairAsync();
        if (createBAT) {
            createAndGetBATForAsync(logicalMediaID, bas, setActBAT);
        }
        return bas;
    }

    public synchronized BAS createAndGetBASForAsync(SMS sms, int dataBlkIndex, int maxBATBlocksForCreate, boolean createBAT, boolean setActBAT) throws AgentException, EIException {
        return createAndGetBASForAsync(sms.getAffLogicalMediaId(), dataBlkIndex, maxBATBlocksForCreate, createBAT, setActBAT);
    }

    /**
     * Works on copies of lists 40 and 37, so deletions do not disturb the loops. A null list
     * throws from the ArrayList constructor. BASes that serve virtual snapshots are never touched.
     * Each matching BAS has its BATs deleted first.
     */
    public synchronized void delAllBasBatForAsyncByMediaId(long MediaId) throws AgentException, EIException {
        ArrayList tmpBasList = new ArrayList(dataManager.getEIObjects(40));
        ArrayList tmpBatList = new ArrayList(dataManager.getEIObjects(37));
        boolean delOk, reTry;
        for (Iterator i = tmpBasList.iterator(); i.hasNext();) {
            BAS bas = (BAS) i.next();
            if (bas.isBASForVirtualSnapshot()) {
                continue;
            }

            if (bas.getAffLogicalMediaId() == MediaId) {
                tool.Tool.printDebugMsg("Delet src bas For Async " + bas.getBASIdString());

                for (Iterator j = tmpBatList.iterator(); j.hasNext();) {
                    BAT bat = (BAT) j.next();
                    if (bat.getBASUid() == bas.getBASUid()) {
                        tool.Tool.printDebugMsg("Delet src bat For Async " + bat.getBATIdString());
                        reTry = false;
                        delOk = true;
                        do {
                            reTry = false;
                            try {
                                bat.delMe();
                                delOk = true;
                            } catch (EIException ei) {
                                ei.printStackTrace();
                                // Status 1 is retried every 250 ms with no limit. Any other status
                                // gives up on this BAT, but the BAS delete is still attempted.
                                if (ei.status == 1) {
                                    reTry = true;
                                    try {
                                        Thread.sleep(250);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    tool.Tool.printDebugMsg(ei);
                                    reTry = false;
                                    delOk = false;
                                }
                            }
                        } while (reTry);
                        if (delOk) {
                            // After a successful delete, the loop waits until the BAT is no longer
                            // creating or deleting. Any exception, including a failed refresh,
                            // ends the wait.
                            do {
                                try {
                                    bat.device.refreshEIObjectData(bat);
                                    Thread.sleep(250);
                                } catch (Exception ex) {
                                    break;
                                }
                            } while (bat.isCreatingOrDeleting());
                        }
                    }
                }
                tool.Tool.printDebugMsg("Del bas (belong batList)" + bas.getBelongBAT());

                // A failed BAS delete is only logged. The loop continues with the next BAS.
                try {
                    bas.delMe();
                } catch (Exception ex) {
                    tool.Tool.printDebugMsg("Del bas ", ex);
                }
            }
        }
    }

    public synchronized void delAllBasBatForAsyncBySMS(SMS sms) throws AgentException, EIException {
        if (sms != null) {
            delAllBasBatForAsyncByMediaId(sms.getAffLogicalMediaId());
        }
    }

    /**
     * Matches BASes of either the source or destination media of the pair and deletes the BATs
     * each BAS reports as its own, not those from the global list. The source media must have a
     * BAT, because its snapshot BAS is logged first.
     */
    public synchronized void delAllBasBatForAsync(SMP smp) throws AgentException, EIException {
        ArrayList tmpBasList = new ArrayList(dataManager.getEIObjects(40));

        tool.Tool.printDebugMsg("tmpBasList " + tmpBasList);

        BAT srcVV = getBATObject(smp.getSrcSMS().getAffLogicalMediaId());
        tool.Tool.printDebugMsg("basForSI " + srcVV.getBelongBASForVirtualSnapshot());

        boolean delOk, reTry;
        for (Iterator i = tmpBasList.iterator(); i.hasNext();) {
            BAS bas = (BAS) i.next();
            if (bas.isBASForVirtualSnapshot()) {
                continue;
            }

            if (bas.getAffLogicalMediaId() == smp.getSrcSMS().getAffLogicalMediaId() || bas.getAffLogicalMediaId() == smp.getDestSMS().getAffLogicalMediaId()) {
                tool.Tool.printDebugMsg("Delet src bas For Async " + bas.getBASIdString());

                for (Iterator j = bas.getBelongBAT().iterator(); j.hasNext();) {
                    BAT bat = (BAT) j.next();
                    tool.Tool.printDebugMsg("Delet bat For Async " + bat.getBATIdString());
                    reTry = false;
                    delOk = true;
                    do {
                        reTry = false;
                        try {
                            bat.delMe();
                            delOk = true;
                        } catch (EIException ei) {
                            tool.Tool.printDebugMsg("Del bat fail ", ei);
                            if (ei.status == 1) {
                                reTry = true;
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                tool.Tool.printDebugMsg(ei);
                                reTry = false;
                                delOk = false;
                            }
                        }
                    } while (reTry);
                    if (delOk) {
                        do {
                            try {
                                bat.device.refreshEIObjectData(bat);
                                Thread.sleep(250);
                            } catch (Exception ex) {
                                break;
                            }
                        } while (bat.isCreatingOrDeleting());
                    }
                }
                tool.Tool.printDebugMsg("Delet bas For Async " + bas.getBASIdString());

                try {
                    bas.delMe();
                } catch (Exception ex) {
                    tool.Tool.printDebugMsg("Del bas fail ", ex);
                }
            }
        }
    }

    /**
     * Removes async BAS/BAT objects of the pair's media, except those named in the pair's current
     * async attributes. A null source or destination SMS is just left out of the match.
     */
    public synchronized void deleteOldBasBatForAsync(SMP smp) throws AgentException, EIException {
        String srcBAS_Async = smp.getSourceBASForAsyncAttribute();
        String srcBAT_Async = smp.getSourceBATForAsyncAttribute();
        String dstBAS_Async = smp.getTargetBASForAsyncAttribute();
        String dstBAT_Async = smp.getTargetBATForAsyncAttribute();

        tool.Tool.printDebugMsg("srcBAS_Async "+srcBAS_Async+", srcBAT_Async "+srcBAT_Async+", dstBAS_Async "+dstBAS_Async+", dstBAT_Async "+dstBAT_Async);
        if(smp.getSrcSMS()!=null)tool.Tool.printDebugMsg("src MediaId "+smp.getSrcSMS().getAffLogicalMediaId());
        if(smp.getDestSMS()!=null)tool.Tool.printDebugMsg("dst MediaId "+smp.getDestSMS().getAffLogicalMediaId());
        
        ArrayList basList = new ArrayList(dataManager.getEIObjects(40));
        ArrayList batList = new ArrayList(dataManager.getEIObjects(37));
        tool.Tool.printDebugMsg("basList " + basList);
        tool.Tool.printDebugMsg("batList " + batList);


        boolean delOk, reTry;
        BAT bat;
        BAS bas;
        ArrayList<BAS> tmpBAS = new ArrayList();
        ArrayList<BAT> tmpBAT = new ArrayList();

        // Collects first, with contains() keeping each object once. Then it deletes all BATs
        // before any BAS.
        for (Iterator j = basList.iterator(); j.hasNext();) {
            bas = (BAS) j.next();

            if (((smp.getSrcSMS() != null && bas.getAffLogicalMediaId() == smp.getSrcSMS().getAffLogicalMediaId()) || (smp.getDestSMS() != null && bas.getAffLogicalMediaId() == smp.getDestSMS().getAffLogicalMediaId())) &&
                    !bas.getBASIdString().equals(dstBAS_Async) &&
                    !bas.getBASIdString().equals(srcBAS_Async) &&
                    !bas.isBASForVirtualSnapshot() && !tmpBAS.contains(bas)) {
                tmpBAS.add(bas);
                for (Iterator i = bas.getBelongBAT().iterator(); i.hasNext();) {
                    bat = (BAT) i.next();
                    if (!tmpBAT.contains(bat) && !bat.getBATIdString().equals(srcBAT_Async) && !bat.getBATIdString().equals(dstBAT_Async)) {
                        tmpBAT.add(bat);
                    }
                }
            }
        }
        tool.Tool.printDebugMsg("del bats " + tmpBAT);
        tool.Tool.printDebugMsg("del bass " + tmpBAS);

        for (Iterator i = tmpBAT.iterator(); i.hasNext();) {
            bat = (BAT) i.next();
            tool.Tool.printDebugMsg("Delet src bat For Async " + bat.getBATIdString());
            reTry = false;
            delOk = true;
            do {
                reTry = false;
                try {
                    bat.delMe();
                    delOk = true;
                } catch (EIException ei) {
                    tool.Tool.printDebugMsg("Del bat fail ", ei);
                    tool.Tool.printDebugMsg("bat is src bat "+bat.getBATIdString().equals(srcBAT_Async));
                    ei.printStackTrace();
                    // Only status 1 is retried. A BAT that fails otherwise stays, and its BAS
                    // delete below may then fail and is only logged.
                    if (ei.status == 1) {
                        reTry = true;
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ex) {
                        }
                    } else {
                        tool.Tool.printDebugMsg("Del BAT ", ei);
                        reTry = false;
                        delOk = false;
                    }
                }
            } while (reTry);
            if (delOk) {
                do {
                    try {
                        bat.device.refreshEIObjectData(bat);
                        Thread.sleep(250);
                    } catch (Exception ex) {
                        break;
                    }

                } while (bat.isCreatingOrDeleting());
            }
        }

        for (Iterator i = tmpBAS.iterator(); i.hasNext();) {
            bas = (BAS) i.next();
            tool.Tool.printDebugMsg("bas.getBelongBAT() "+bas.getBelongBAT());
            tool.Tool.printDebugMsg("Delet src bas For Async " + bas.getBASIdString());
            try {
                bas.delMe();
            } catch (Exception ex) {
                ex.printStackTrace();
                tool.Tool.printDebugMsg("Del bas fail ", ex);
            }
        }
    }

    /**
     * The media id is taken from the SMS, so sms must not be null.
     */
    public synchronized BAT createAndGetBATForAsync(SMS sms, BAS bas, boolean setActBAT) throws AgentException, EIException {
        return createAndGetBATForAsync(sms.getAffLogicalMediaId(), bas, setActBAT);
    }
	
	/**
	 * Returns a BAT for async use in the given BAS. It reuses an unused BAT, or creates one and
	 * waits until it is no longer creating or deleting.
	 */
	public synchronized BAT createAndGetBATForAsync(long logicalMediaID, BAS bas, boolean setActBAT) throws AgentException, EIException {
        SnapshotCmd snap_cmd = null;
        byte[] retVol = null;
        long setActBATID = 0;
        int purgeId = 0;
        BAT bat = null;
        BAT actBAT = null;
        // Reuses the first BAT that is inactive and has an actual activation time of 0. If none
        // qualifies, bat stays null.
        if (bas.getActivedBATCount() != bas.getBelongBAT().size()){
            ArrayList batList = bas.getBelongBAT();
        	for(int i=0; i<batList.size(); i++){
        	    BAT tmpBAT = (BAT) batList.get(i);
        	    if(!tmpBAT.isActive() && tmpBAT.getActActualTime() == 0){        	        
            	    bat = tmpBAT;
            	    break;
        	    }
        	}
        }else{ 
            bat = createAndGetBAT(bas.getBASUid(), 0, 0);
            while(bat.isCreatingOrDeleting()){
            	try {
            		Thread.sleep(250);
            	} catch (InterruptedException e) {
            		e.printStackTrace();
            	}
            	refreshEIObjectData(bat);
            	Tool.printDebugMsg("bat operation status "+bat.getOperationStatusMap());
            }
        }
        
        if(setActBAT){
        	 Agent agent = getAgent();
             // Inband agents lock the host LUN around activation. A failed lock only leaves retVol
             // null, and a null retVol skips the unlock.
             if(agent.inband) {
                 snap_cmd = new SnapshotCmd(agent);
                 try{
                     retVol = snap_cmd.lockHostLunByBAS(bas, 1);
                 }catch(Exception e){
                	 Tool.printDebugMsg("Lock fail ",e);
                 }
             }
             // The purge id is always 0 on this path.
             setActBATID = bas.device.setBASActive(bas.getSASUid(), bas.getBASUid(), 0L, purgeId);
             actBAT = getBATObject(setActBATID);
             actBAT.setAttribute(dataServiceCode.virtualObjAttribute[17], Long.toHexString(logicalMediaID));
             Tool.printDebugMsg("create bat For Async "+Long.toHexString(setActBATID).toUpperCase());
             if(getAgent().inband){
                 if(retVol != null){
                     try{
                         snap_cmd.unLockHostLunByBAS(bas, retVol);
                     }catch(Exception e){
                         Tool.printDebugMsg("Unlock fail ",e);
                     }
                 }
             }
             checkBATForVolPairAsync();
        }
        // With setActBAT set, this returns the BAT that setBASActive reports as active, not the
        // one found or created above.
        return setActBAT ? actBAT : bat;
    }
	
    public synchronized BAS createAndGetBASForAsyncTakeSI(long SASUid, long SMSUid, long AffLogicalMediaId, int dataBlkIndex, int maxBATBlocksForCreate, boolean createBAT) throws AgentException, EIException {
        // Splits the 64-bit id into its low and high 32-bit halves. For example,
        // 0x0000000500000007 gives 7 and 5.
        BAS bas = createAndGetBAS(SASUid, (int)(AffLogicalMediaId&0xFFFFFFFF), (int)(AffLogicalMediaId>>32), dataBlkIndex, maxBATBlocksForCreate);
        // Polls every 250 ms until the create/delete state leaves 0. An interrupt is printed and
        // the wait goes on.
        while(bas.getCreateDeletState() == 0){
        	try {
        		Thread.sleep(250);
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        	refreshEIObjectData(bas);
        }
        Tool.printDebugMsg("create bas For Async Take SI "+bas.getBASIdString());
        bas.setAttribute(dataServiceCode.virtualObjAttribute[14], Long.toHexString(SMSUid).toUpperCase());
        bas.setAttribute(dataServiceCode.virtualObjAttribute[5], Long.toHexString(AffLogicalMediaId));
        BAT bat = null;
        if(createBAT && bas.getActivedBATCount() == 0){
            bat = createAndGetBAT(bas.getBASUid(), 0, 0);
            while(bat.isCreatingOrDeleting()){
            	try {
            		Thread.sleep(250);
            	} catch (InterruptedException e) {
            		e.printStackTrace();
            	}
            	refreshEIObjectData(bat);
            	Tool.printDebugMsg("bat operation status "+bat.getOperationStatusMap());
            }
            Tool.printDebugMsg("create bat For Take SI "+bat.getBATIdString());
        }
        return bas;
    }
    
   /**
    * Creates the BAS for the target SMS, waits for it and tags it. If the BAS has no active BAT,
    * it creates one and activates it when asked.
    */
   public synchronized BAS createAndGetBASForAsyncTakeSI(SMS targetSMS, int dataBlkIndex, int maxBATBlocksForCreate, boolean activate) throws AgentException, EIException, SnapshotException, IOException {
	   long SASUid = targetSMS.getSASUid();
	   long AffLogicalMediaId = targetSMS.getAffLogicalMediaId();
       BAS bas = createAndGetBAS(SASUid, (int)(AffLogicalMediaId&0xFFFFFFFF), (int)(AffLogicalMediaId>>32), dataBlkIndex, maxBATBlocksForCreate);
       while(bas.getCreateDeletState() == 0){
       	try {
       		Thread.sleep(250);
       	} catch (InterruptedException e) {
       		e.printStackTrace();
       	}
       	refreshEIObjectData(bas);
       }
       Tool.printDebugMsg("create bas For Async Take SI "+bas.getBASIdString());
       bas.setAttribute(dataServiceCode.virtualObjAttribute[14], targetSMS.getSMSIdString());
       bas.setAttribute(dataServiceCode.virtualObjAttribute[5],  targetSMS.getAffLogicalMediaIdString());
       BAT bat = null;
       if(bas.getActivedBATCount() == 0){
           SnapshotCmd snap_cmd = null;
           byte[] retVol = null;
           long setActBATID = 0;
           int purgeId = 0;
           bat = createAndGetBAT(bas.getBASUid(), 0, 0);
           while(bat.isCreatingOrDeleting()){
           	try {
           		Thread.sleep(250);
           	} catch (InterruptedException e) {
           		e.printStackTrace();
           	}
           	refreshEIObjectData(bat);
           	Tool.printDebugMsg("bat operation status "+bat.getOperationStatusMap());
           }
           Tool.printDebugMsg("created bat For Take SI "+bat.getBATIdString());
           try {               
               // On product level 2 with no BAT operation running, a prune-only schedule is stored
               // if the BAS has none. The first schedule's uid then becomes the purge id for
               // activation.
               if(getSnapshotProductLevel() == 2 && !bas.isBATOpInProgress()) {

                   ArrayList backs = getBackupSchedule(bas);
                   if(backs.size() == 0) {
                       BackupSchedule backup = BackupSchedule.createEmpty();
                       backup.setPruneOnly(4233600, 0);
                       bas.backups.clear();
                       bas.backups.add(backup);
                       setBackupSchedule(bas);
                   }
                   
                   // The schedule is read back after setBackupSchedule, so the uid is the one the
                   // device holds.
                   BackupSchedule sche = (BackupSchedule)getBackupSchedule(bas).get(0);
                   purgeId = sche.uid;
               }
               Agent agent = getAgent();
               if(agent.inband) {
                   snap_cmd = new SnapshotCmd(agent);
               }
               if(agent.inband && activate)
                   retVol = snap_cmd.lockHostLunByBAS(bas, 1);
           } catch (Exception ex) {
               // Any failure other than IOException sets setActBATID to -1. When activate is true,
               // the finally block overwrites it.
               if(!(ex instanceof IOException))
               {
                   setActBATID = -1;
               }
               Tool.printDebugMsg(ex);
               ex.printStackTrace();
           } finally {
               // This runs even after a failure above, so activation can proceed with purge id 0
               // and no lock. The unlock only happens when the lock returned data.
               Tool.printDebugMsg("Activate bat For Take SI "+bat.getBATIdString());
               if(activate){
               setActBATID = setBASActive(bas.getSASUid(), bas.getBASUid(), 0, purgeId);
               if(getAgent().inband && retVol!= null){
                  try {
                      snap_cmd.unLockHostLunByBAS(bas, retVol);
                  } catch (DBFlushException e) {
                      Tool.printDebugMsg("",e);
                  }
               }
           }
           }
       }
       return bas;
   }
    
    public synchronized BAT createAndGetBAT(long BASUid, long BATUid) throws AgentException, EIException {
    	return createAndGetBAT(BASUid, BATUid, 0, "");
    }
    
    public synchronized BAT createAndGetBAT(long BASUid, long BATUid, long size) throws AgentException, EIException {
    	return createAndGetBAT(BASUid, BATUid, size, "");
    }
    
    public synchronized BAT createAndGetBAT(long BASUid, long BATUid, long size, String batName) throws AgentException, EIException {
      	byte[] out = new byte[16+40];
      	byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
      	// size is given in MB and sent as 512-byte blocks, e.g. 10 << 11 = 20480. A size of 0 is
      	// passed through as 0.
      	getControllerConfiguration(0x01, 0x02, dcmd.createBAT(head, BASUid, BATUid, size==0?0:size<<11, batName), out);
      	byte[] output = Tool.shiftByte(out, 16);
      	chkStatus(output);
      	
      	
      	// The new BAT's id is at bytes 24..31. A zero id raises an EIException carrying the status
      	// from bytes 2..3.
      	if(Tool.getLong(output, 3*8, 8) == 0) {
      		throw new EIException(Tool.getInt(output, 2, 2), "Create BAT return id is zero");
      	}
      	
      	byte[] data = new byte[120];
      	// Fetches the new object by its id and builds the BAT from the reply after a 24-byte
      	// offset.
      	getControllerConfiguration(0x01, 0x02, dcmd.get_or_deleteObjById(head, 0x11, 0x12, Tool.getByte(output, 8, 24)), data);
      	chkStatus(Tool.shiftByte(data, 16));
      	BAT bat = new BAT(Tool.shiftByte(data, 24), this);

      	ArrayList list = dataManager.getEIObjects(23);
      	if(list == null){
      		list = new ArrayList();
      	}
      	list.add(bat);

      	// Refreshes the derived volume, snapshot and async pair data now that the BAT exists.
      	checkBASforVirtualVolume();
      	checkVirtualVolume();
      	checkBASforVirtualSnapshot();
      	checkVirtualSnapshots();
      	checkBASforVolPairAsync();
      	checkBATForVolPairAsync();
      	return bat;
     }
     
     /**
      * Sends the extend command with extendCode as its code.
      */
     public synchronized void setBATExtend(long BASUid, long BATUid, int capacity) throws AgentException, EIException {
      	byte[] out = new byte[16+16];
      	byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
      	getControllerConfiguration(0x01, 0x02, dcmd.extendBAT(head, extendCode, BASUid, BATUid, capacity), out);
      	byte[] output = Tool.shiftByte(out, 16);
      	Tool.printHexBytes(output, "setBATExtend o");
      	chkStatus(output);
     }
     
     public synchronized long getBATMaxSize(long BASUid, long BATUid) throws AgentException, EIException {
       	byte[] out = new byte[16+16];
       	byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
       	// Capacity 0 with the fixed code 0x23 is used here whatever extendCode is.
       	getControllerConfiguration(0x01, 0x02, dcmd.extendBAT(head, 0x23, BASUid, BATUid, 0), out);
       	byte[] output = Tool.shiftByte(out, 16);
       	Tool.printHexBytes(output, "setBATMaxSize o");
     	chkStatus(output);
     	// For example, 2097152 blocks << 9 = 1073741824 bytes, and >> 20 = 1024 MB.
     	Tool.printDebugMsg("Return size "+Tool.getLong(output, 8, 8));
     	// 512-byte blocks to MB
     	return ((Tool.getLong(output, 8, 8)<<9))>>20;
     }
     
    public synchronized void addSnapshotLunFilter(int chlLogicalNum, int scsiId, int lun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName, int priority) throws AgentException, EIException { 
    	// An all-F mask means no mask descriptor, so the block is 20 bytes; otherwise it is 40.
    	int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
    	int startDescriptor= descriptor;
    	
    	byte[] dataBlock = new byte[12+8+descriptor*20];
    	byte[] outputData = new byte[8];
    	
    	// Byte 0 holds filterType at bit 1, writeMode at bit 2, and bit 3 when a descriptor
    	// follows. filterType 1 and writeMode 1 with a mask give 2|4|8 = 14.
    	Tool.setValue(dataBlock, filterType<<1 | writeMode<<2 | (descriptor==0 ? 0:8), 0, 1);

    	// Priority goes into byte 1 only on 371 firmware with a priority other than -1. Otherwise
    	// bytes 1..2 are 0 and byte 3 is 0x80.
    	if(support371FW() && priority != -1){
    		Tool.setValue(dataBlock, priority, 1, 1);
    		Tool.setValue(dataBlock, 0x8000, 2, 2);
    	}else{
    		Tool.setValue(dataBlock, 0, 1, 2);
    		Tool.setValue(dataBlock, 0X80, 3, 1);
    	}    	
    	Tool.setValue(dataBlock, VolId, 4, 8);
    	// Without IQN support, strId must be 16 hex digits and is stored in reverse byte order.
    	// "0011223344556677" puts 0x77 first and 0x00 last.
    	if(!supportIscsiIQN()){
    		byte[] id = new byte[8];
    		for(int i=7;i>=0; i--) {
    			id[7-i] = (byte) Integer.parseInt(strId.substring(2*i, 2*(i+1)), 16);
    		}
    		Tool.setValue(dataBlock, id, 12, 8);
    	}else{
    		// Here strId must parse as a hex int, at most 7FFFFFFF, or NumberFormatException is
    		// thrown.
    		Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
    	}
    	
		// The descriptor count passed includes the base block. Minor version 2 is used when the
		// device supports it.
		agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lun, 0xFFFF, descriptor+1, isSupportLunMinorVersion2()?2:1, dataBlock), outputData, deviceID);
		chkStatus(outputData);
    }
    
    public synchronized void addSnapshotLunFilter(int chlLogicalNum, int scsiId, int lun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName) throws AgentException, EIException
    { 
      addSnapshotLunFilter(chlLogicalNum, scsiId, lun, filterType, writeMode, VolId, strMask, strId, strName, -1);
    }
    
    public synchronized void addSnapshotLunFilter_mask(int chlLogicalNum, int scsiId, int lun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName, int priority) throws AgentException, EIException { 
    	byte[] mask = new byte[8];
    	// strMask must be 16 hex digits, and its bytes are reversed the same way as the id.
    	for(int i=7;i>=0; i--) {
    		mask[7-i] = (byte) Integer.parseInt(strMask.substring(2*i, 2*(i+1)), 16);
    	}
    	strName = null;
    	
    	int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
    	int startDescriptor= descriptor;
    	
    	byte[] dataBlock = new byte[12+8+descriptor*20];
    	byte[] outputData = new byte[8];
    	
    	Tool.setValue(dataBlock, filterType<<1 | writeMode<<2 | (descriptor==0 ? 0:8), 0, 1);
    	Tool.setValue(dataBlock, 0, 1, 1);
    	
    	if(support371FW() && priority != -1){
    		Tool.setValue(dataBlock, priority, 1, 1);
    		Tool.setValue(dataBlock, 0x8000, 2, 2);
    	}else{
    		Tool.setValue(dataBlock, 0, 1, 2);
    		Tool.setValue(dataBlock, 0X80, 3, 1);
    	}
    	
    	Tool.setValue(dataBlock, 0X80, 3, 1);
    	Tool.setValue(dataBlock, VolId, 4, 8);
    	if(!supportIscsiIQN()){
    		byte[] id = new byte[8];
    		for(int i=7;i>=0; i--) {
    			id[7-i] = (byte) Integer.parseInt(strId.substring(2*i, 2*(i+1)), 16);
    		}
    		Tool.setValue(dataBlock, id, 12, 8);
    	}else{
    		Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
    	}

    	
    	// A mask other than all F adds a descriptor at offset 20, with the 8 mask bytes at offset
    	// 32.
    	if(!strMask.toLowerCase().equals("ffffffffffffffff")){
    		Tool.setValue(dataBlock, strName == null || strName.length() <= 0 ? 0 : 8, 20, 1);
    		Tool.setValue(dataBlock, 0, 21, 11);
    		Tool.setValue(dataBlock, mask, 32, 8);
    	}
    	
    	for(int i = startDescriptor + 1, endIndex=0; i <= descriptor; i++, endIndex++){
    		if(i==descriptor) {
    			Tool.setValue(dataBlock, 1, 20*i, 1);
    		}else{
    		    Tool.setValue(dataBlock, 9, 20*i, 1);
    		}
    		Tool.setValue(dataBlock, 0, 20*i+1, 11);
    		int startIdx = endIndex*8;
    		int endIndexTmp = startIdx + 8;
    		if(strName.length() <= endIndexTmp){
    			endIndexTmp = strName.length();
    		}
    		byte[] nameBlock = strName.substring(startIdx, endIndexTmp).getBytes();
    		Tool.setValue(dataBlock, nameBlock, 20*i+12, endIndexTmp-startIdx);
    	}
    	
		agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lun, 0xFFFF, descriptor+1, isSupportLunMinorVersion2()?2:1, dataBlock), outputData, deviceID);
		chkStatus(outputData);
    }
    
    public synchronized void addSnapshotLunFilter_mask(int chlLogicalNum, int scsiId, int lun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName) throws AgentException, EIException
    { 
      addSnapshotLunFilter_mask(chlLogicalNum, scsiId, lun, filterType, writeMode, VolId, strMask, strId, strName, -1);
    }
    
    public synchronized void addSnapshotLunFilterNew(int chlLogicalNum, int scsiId, int lun, int actualLun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName, int priority) throws AgentException, EIException { 
    	// filterType and writeMode are ignored and always sent as 0.
    	filterType = 0;
    	writeMode = 0;
    	int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
    	int startDescriptor= descriptor;
    	
    	byte[] dataBlock = new byte[12+8+descriptor*20];
    	byte[] outputData = new byte[8];
    	
    	Tool.setValue(dataBlock, filterType<<1 | writeMode<<2 | (descriptor==0 ? 0:8), 0, 1);

    	if(support371FW() && priority != -1){
    		Tool.setValue(dataBlock, priority, 1, 1);
    		// actualLun is ORed into bytes 2..3 alongside the 0x8000 flag.
    		Tool.setValue(dataBlock, 0x8000 | actualLun, 2, 2);
    	}else{
    		Tool.setValue(dataBlock, 0, 1, 2);
    		Tool.setValue(dataBlock, 0X80, 3, 1);
    	}
    	
    	Tool.setValue(dataBlock, VolId, 4, 8);
    	if(!supportIscsiIQN()){
    		byte[] id = new byte[8];
    		for(int i=7;i>=0; i--) {
    			id[7-i] = (byte) Integer.parseInt(strId.substring(2*i, 2*(i+1)), 16);
    		}
    		Tool.setValue(dataBlock, id, 12, 8);
    	}else{
    		Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
    	}
    	
		agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lun, 0xFFFF, descriptor+1, isSupportLunMinorVersion2()?2:1, dataBlock), outputData, deviceID);
		chkStatus(outputData);
    }
    
    public synchronized void addSnapshotLunFilterNew(int chlLogicalNum, int scsiId, int lun, int actualLun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName) throws AgentException, EIException
    { 
      // Defaults priority to 0 rather than -1, so 371 firmware takes the priority branch.
      addSnapshotLunFilterNew(chlLogicalNum, scsiId, lun, actualLun, filterType, writeMode, VolId, strMask, strId, strName, 0);
    }
    
    public synchronized void addSnapshotLunFilter_maskNew(int chlLogicalNum, int scsiId, int lun, int actualLun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName, int priority) throws AgentException, EIException { 
    	// The filterType and writeMode arguments are ignored. Byte 0 ends up 8 when a name is
    	// given and 0 otherwise.
    	filterType = 0;
    	writeMode = 0;
    	// The mask is forced to all F, so startDescriptor is 0 and only name descriptors are
    	// added.
    	strMask = "FFFFFFFFFFFFFFFF";
    	byte[] mask = new byte[8];
    	for(int i=7;i>=0; i--) {
    		mask[7-i] = (byte) Integer.parseInt(strMask.substring(2*i, 2*(i+1)), 16);
    	}
    	
  
    	int descriptor = strMask.toLowerCase().equals("ffffffffffffffff") ? 0 : 1;
    	int startDescriptor= descriptor;
    	// one extra descriptor per 8 characters of the name
    	if(strName != null && strName.length() > 0){
        	// Rounds up, so 10 characters give 1 + 1 = 2 descriptors and a block of 12+8+2*20 = 60
        	// bytes.
        	descriptor += (int)Math.floor(strName.length()/8);
        	if(strName.length()%8 != 0){
        		descriptor++;
        	}
        }
    	byte[] dataBlock = new byte[12+8+descriptor*20];
    	byte[] outputData = new byte[8];
    	
    	Tool.setValue(dataBlock, filterType<<1 | writeMode<<2 | (descriptor==0 ? 0:8), 0, 1);
    	Tool.setValue(dataBlock, 0, 1, 1);
    	if(support371FW() && priority != -1){
    		Tool.setValue(dataBlock, priority, 1, 1);
    		Tool.setValue(dataBlock, 0x8000 | actualLun, 2, 2);
    	}else{
    		Tool.setValue(dataBlock, 0, 1, 2);
    		Tool.setValue(dataBlock, 0X80, 3, 1);
    	}
    
    	
    	Tool.setValue(dataBlock, 0X80, 3, 1);
    	Tool.setValue(dataBlock, VolId, 4, 8);
    	if(!supportIscsiIQN()){
    		byte[] id = new byte[8];
    		for(int i=7;i>=0; i--) {
    			id[7-i] = (byte) Integer.parseInt(strId.substring(2*i, 2*(i+1)), 16);
    		}
    		Tool.setValue(dataBlock, id, 12, 8);
    	}else{
    		Tool.setValue(dataBlock, Integer.parseInt(strId, 16), 12, 8);
    	}

    	
    	if(!strMask.toLowerCase().equals("ffffffffffffffff")){
    		Tool.setValue(dataBlock, strName == null || strName.length() <= 0 ? 0 : 8, 20, 1);
    		Tool.setValue(dataBlock, 0, 21, 11);
    		Tool.setValue(dataBlock, mask, 32, 8);
    	}
    	
    	// Name descriptors sit in 20-byte slots at offset 20*i. Each has type byte 9 while more
    	// follow and 1 on the last, then 11 zero bytes, then up to 8 name bytes at 20*i+12. For
    	// "ABCDEFGHIJ", slot 1 holds "ABCDEFGH" and slot 2 holds "IJ".
    	for(int i = startDescriptor + 1, endIndex=0; i <= descriptor; i++, endIndex++){
    		if(i==descriptor) {
    			Tool.setValue(dataBlock, 1, 20*i, 1);
    		}else{
    		    Tool.setValue(dataBlock, 9, 20*i, 1);
    		}
    		Tool.setValue(dataBlock, 0, 20*i+1, 11);
    		int startIdx = endIndex*8;
    		int endIndexTmp = startIdx + 8;
    		if(strName.length() <= endIndexTmp){
    			endIndexTmp = strName.length();
    		}
    		byte[] nameBlock = strName.substring(startIdx, endIndexTmp).getBytes();
    		Tool.setValue(dataBlock, nameBlock, 20*i+12, endIndexTmp-startIdx);
    	}
    	
		agent.ndPassThrough(cmd.setScsiLunDef(chlLogicalNum, scsiId, lun, 0xFFFF, descriptor+1, isSupportLunMinorVersion2()?2:1, dataBlock), outputData, deviceID);
		chkStatus(outputData);
    }

/*
 * Reads and writes controller attributes of data-service objects through dcmd and
 * getControllerConfiguration. Each request is built from the object's type code and uids plus an
 * attribute key. Because the methods are synchronized, only one such request runs per Device at a
 * time.
 */

    /**
     * Delegates to the overload with the trailing argument set to 0.
     */
    public synchronized void addSnapshotLunFilter_maskNew(int chlLogicalNum, int scsiId, int lun, int actualLun, int filterType, int writeMode, long VolId, String strMask, String strId, String strName)
            throws AgentException, EIException {
        addSnapshotLunFilter_maskNew(chlLogicalNum, scsiId, lun, actualLun, filterType, writeMode, VolId, strMask, strId, strName, 0);
    }

    /**
     * Reads the space threshold attribute of a SAS or a BAS. Any argument that is not a SAS is
     * cast to BAS.
     */
    public synchronized SpaceThresholdDes getSpaceThreadHold(Object SASorBAS) throws AgentException, EIException {
        SpaceThresholdDes rc = null;
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        String key;
        int idlen, type;
        if (SASorBAS instanceof SAS) {
            SAS sas = (SAS) SASorBAS;
            SASUid = sas.getSASUid();

            key = "SASSpaceUtilThresholds";
            idlen = 8;
            type = 1;
        } else {
            BAS bas = (BAS) SASorBAS;
            SASUid = bas.getSASUid();
            BASUid = bas.getBASUid();

            key = "BASSpaceAllocThresholds";
            idlen = 16;
            type = 17;
        }
        // The reply buffer is the request size plus 1024 bytes of room for the value. For a SAS
        // this is 40 + 8 + 22 ("SASSpaceUtilThresholds") + 1024 = 1094 bytes, and for a BAS it is
        // 40 + 16 + 23 + 1024 = 1103.
        byte[] out = new byte[40 + idlen + key.length() + 1024];

        // The fourth identifier argument is -1 in every request made by this class.
        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, SASUid, -1L, BASUid, -1L, key), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);

        Tool.getInt(output, 20, 2);
        // In output, bytes 16-17 hold the attribute length and bytes 18-19 hold its offset within
        // the same array.
        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);

        // A zero length returns null, not an empty SpaceThresholdDes.
        if (attriLen > 0) {
            rc = new SpaceThresholdDes(Tool.getByte(output, attriOff, attriLen));
        }

        return rc;
    }

    /**
     * Writes the object's spaceThres using the same SAS/BAS split and keys as getSpaceThreadHold.
     */
    public synchronized void setSpaceThreadHold(Object SASorBAS) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        String key;
        int type;
        SpaceThresholdDes space;
        if (SASorBAS instanceof SAS) {
            SAS sas = (SAS) SASorBAS;
            SASUid = sas.getSASUid();

            key = "SASSpaceUtilThresholds";
            int idlen = 8;
            type = 1;
            space = sas.spaceThres;
        } else {
            BAS bas = (BAS) SASorBAS;
            SASUid = bas.getSASUid();
            BASUid = bas.getBASUid();

            key = "BASSpaceAllocThresholds";
            int idlen = 16;
            type = 17;
            space = bas.spaceThres;
        }
        byte[] attri = space.toAttributeData();
        Tool.printHexBytes(attri, "setSpaceThreadHold attri: ");
        // Writes read only the status back, so the reply buffer is a fixed 24 bytes whatever the
        // size of the value.
        byte[] out = new byte[24];

        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, BASUid, -1L, key, attri), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    public synchronized ArrayList getBackupSchedule(BAS bas) throws AgentException, EIException {
        ArrayList rc = new ArrayList();
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;

        int idlen = 16;
        int type = 17;
        SASUid = bas.getSASUid();
        BASUid = bas.getBASUid();

        String key = "BASBackupSchedule";
        byte[] out = new byte[40 + idlen + key.length() + 1024];

        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, SASUid, -1L, BASUid, -1L, key), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);

        Tool.getInt(output, 20, 2);
        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);
        // Records sit back to back in the attribute area. Each record's own length is read from
        // bytes 2-3 of that record, and the loop moves the offset forward and shrinks the
        // remaining length by that amount. A total length of 0 gives an empty list.
        while (attriLen > 0) {
            int desLen = Tool.getInt(output, attriOff + 2, 2);
            BackupSchedule sche = new BackupSchedule(Tool.getByte(output, attriOff, desLen));

            rc.add(sche);
            attriOff += desLen;
            attriLen -= desLen;
        }

        return rc;
    }

    public synchronized void setBackupSchedule(BAS bas) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        int idlen = 16;
        int type = 17;
        SASUid = bas.getSASUid();
        BASUid = bas.getBASUid();

        String key = "BASBackupSchedule";

        byte[] attri;
        // Schedules are concatenated in the iteration order of bas.backups, giving the
        // back-to-back layout that getBackupSchedule reads. An empty list sends an empty
        // attribute.
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            Iterator i = bas.backups.iterator();
            while (i.hasNext()) {
                BackupSchedule bak = (BackupSchedule) i.next();
                bs.write(bak.toListData());
            }
            attri = bs.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            attri = new byte[0];
        }

        byte[] out = new byte[24];

        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, BASUid, -1L, key, attri), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    public synchronized ArrayList getPruneGroup(BAT bat) throws AgentException, EIException {
        ArrayList rc = new ArrayList();
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        long BATUid = -1L;

        int idlen = 16;
        int type = 18;
        SASUid = bat.getSASUid();
        BASUid = bat.getBASUid();
        BATUid = bat.getBATUid();

        String key = "BATPruneGroup";
        byte[] out = new byte[40 + idlen + key.length() + 1024];

        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);

        Tool.getInt(output, 20, 2);
        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);
        while (attriLen > 0) {
            int desLen = Tool.getInt(output, attriOff + 2, 2);
            // Prune group records are parsed with the BackupSchedule layout, and the list holds
            // BackupSchedule objects.
            BackupSchedule sche = new BackupSchedule(Tool.getByte(output, attriOff, desLen));

            rc.add(sche);
            attriOff += desLen;
            attriLen -= desLen;
        }

        return rc;
    }

    public synchronized String getSMPLabel(Object SmsOrSmp, String key, boolean onSrc) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long SMSUid = -1L;
        long SMPUid = -1L;
        int idlen = -1;
        int type = -1;
        // Each kind has a fixed idlen and type pair: SMS uses 16 and 33, SMP uses 24 and 34.
        if ((SmsOrSmp instanceof SMS)) {
            idlen = 16;
            type = 33;
            SASUid = ((SMS) SmsOrSmp).getSASUid();
            SMSUid = ((SMS) SmsOrSmp).getSMSUid();
        } else if ((SmsOrSmp instanceof SMP)) {
            idlen = 24;
            type = 34;
            SASUid = ((SMP) SmsOrSmp).getSASUid();
            // onSrc chooses whether the source or the destination SMS uid is sent for the SMP.
            if (onSrc) {
                SMSUid = ((SMP) SmsOrSmp).getSrcSMSUid();
            } else {
                SMSUid = ((SMP) SmsOrSmp).getDstSMSUid();
            }
            SMPUid = ((SMP) SmsOrSmp).getSMPUid();
        }
        // An SMS uid of 0 on the chosen side returns an empty label without sending a request to
        // the controller.
        if (SMSUid == 0L) {
            return "";
        }
        byte[] out = new byte[40 + idlen + key.length() + 1024];

        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, SASUid, -1L, SMSUid, SMPUid, key), out);
        byte[] output = Tool.shiftByte(out, 16);

        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);
        // The label is decoded with the platform default charset.
        return new String(Tool.getByte(output, attriOff, attriLen));
    }

    public synchronized String getBATGroupLabel(BAT bat) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        int idlen = 24;
        int type = 18;

        String key = dataServiceCode.preDefinedObjAttribute[0];

        byte[] out = new byte[40 + idlen + key.length() + 1024];

        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, bat.getSASUid(), -1L, bat.getBASUid(), bat.getBATUid(), key), out);
        byte[] output = Tool.shiftByte(out, 16);

        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);
        return new String(Tool.getByte(output, attriOff, attriLen));
    }

    /**
     * Reads a keyed attribute of a SAS, BAS or BAT. An SMP is rejected with an EIException.
     */
    public synchronized String getDataServiceAttribute(Object object, String key) throws AgentException, EIException {
        String ret = "";
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = 0L;
        long BASUid = 0L;
        long BATUid = 0L;
        int idlen = 0;
        int type = 0;

        if ((object instanceof SAS)) {
            SASUid = ((SAS) object).getSASUid();
            idlen = 8;
            type = 1;
        } else if ((object instanceof BAS)) {
            SASUid = ((BAS) object).getSASUid();
            BASUid = ((BAS) object).getBASUid();
            idlen = 16;
            type = 17;
        } else if ((object instanceof BAT)) {
            SASUid = ((BAT) object).getSASUid();
            BASUid = ((BAT) object).getBASUid();
            BATUid = ((BAT) object).getBATUid();
            idlen = 24;
            type = 18;
        } else if ((object instanceof SMP)) {
            throw new EIException(-1, "Not Support SMP!");
        }
        byte[] out = new byte[40 + idlen + key.length() + 1024];

        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key), out);
        byte[] output = Tool.shiftByte(out, 16);

        try {
            chkStatus(output);
        } catch (Exception e) {
        }
        Tool.getInt(output, 20, 2);
        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);

        ret = new String(Tool.getByte(output, attriOff, attriLen));

        return ret;
    }

    /**
     * Any argument that is not a BAS is cast to BAT.
     */
    public synchronized String getBASorBATLabel(Object BASorBAT, boolean name) throws AgentException, EIException {
        String ret = "";
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        long BATUid = -1L;
        String key;
        int idlen, type;
        if ((BASorBAT instanceof BAS)) {
            BAS bas = (BAS) BASorBAT;
            SASUid = bas.getSASUid();
            BASUid = bas.getBASUid();

            // The name flag chooses the key. A BAS uses entries 1 or 2 and a BAT uses entries 3 or
            // 4, the same indexes setBASorBATLabel writes.
            key = dataServiceCode.preDefinedObjAttribute[(name ? 1 : 2)];
            idlen = 16;
            type = 17;
        } else {
            BAT bat = (BAT) BASorBAT;
            SASUid = bat.getSASUid();
            BASUid = bat.getBASUid();
            BATUid = bat.getBATUid();

            key = dataServiceCode.preDefinedObjAttribute[(name ? 3 : 4)];
            idlen = 24;
            type = 18;
        }
        byte[] out = new byte[40 + idlen + key.length() + 1024];

        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key), out);
        byte[] output = Tool.shiftByte(out, 16);

        try {
            chkStatus(output);
        } catch (Exception e) {
        }
        Tool.getInt(output, 20, 2);
        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);

        ret = new String(Tool.getByte(output, attriOff, attriLen));

        return ret;
    }

    public synchronized boolean getBASPreallocate(BAS bas) throws AgentException, EIException {
        boolean ret = false;
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        long BATUid = -1L;
        SASUid = bas.getSASUid();
        BASUid = bas.getBASUid();

        String key = dataServiceCode.preDefinedObjAttribute[12];
        int idlen = 16;
        int type = 17;

        byte[] out = new byte[40 + idlen + key.length() + 1024];

        getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key), out);
        byte[] output = Tool.shiftByte(out, 16);

        try {
            chkStatus(output);
        } catch (Exception e) {
        }
        Tool.getInt(output, 20, 2);
        int attriLen = Tool.getInt(output, 16, 2);
        int attriOff = Tool.getInt(output, 18, 2);

        String value = new String(Tool.getByte(output, attriOff, attriLen));
        // Only a stored value equal to "all", in any case, reads as true. "None", an empty value
        // or anything else reads as false.
        return value.equalsIgnoreCase("all");
    }

    /**
     * Sets a keyed attribute on a SAS, BAS, BAT or SMS. The value is encoded with the platform
     * default charset and is not trimmed.
     */
    public synchronized void setDataServiceObjectLabel(Object object, String key, String value) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = 0L;
        long BASUid = 0L;
        long BATUid = 0L;
        int type = -1;
        if ((object instanceof SAS)) {
            type = 1;
            SASUid = ((SAS) object).getSASUid();
        } else if ((object instanceof BAS)) {
            type = 17;
            SASUid = ((BAS) object).getSASUid();
            BASUid = ((BAS) object).getBASUid();
        } else if ((object instanceof BAT)) {
            // While a BAT has an operation in progress, the write is skipped and the method
            // returns normally, with no exception.
            if (((BAT) object).isOpInProgress()) {
                return;
            }

            type = 18;
            SASUid = ((BAT) object).getSASUid();
            BASUid = ((BAT) object).getBASUid();
            BATUid = ((BAT) object).getBATUid();
        } else if ((object instanceof SMS)) {

            type = 33;
            SASUid = ((SMS) object).getSASUid();
            // The SMS uid goes in the same identifier slot that getSMPLabel and setSMPLabel fill
            // with SMSUid, so here it is passed through BASUid.
            BASUid = ((SMS) object).getSMSUid();
        } else if ((object instanceof SMP)) {
            throw new EIException(-1, "Not Support SMP!");
        }
        byte[] out = new byte[24];

        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key, value
                .getBytes()), out);

        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    public synchronized void setSMPLabel(Object SmpOrSms, String key, String value, boolean srcSide) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long SMSUid = -1L;
        long SMPUid = -1L;
        int type = -1;
        if ((SmpOrSms instanceof SMS)) {
            type = 33;
            SASUid = ((SMS) SmpOrSms).getSASUid();
            SMSUid = ((SMS) SmpOrSms).getSMSUid();
        } else if ((SmpOrSms instanceof SMP)) {
            type = 34;
            SASUid = ((SMP) SmpOrSms).getSASUid();
            if (srcSide) {
                SMSUid = ((SMP) SmpOrSms).getSrcSMSUid();
            } else {
                SMSUid = ((SMP) SmpOrSms).getDstSMSUid();
            }
            SMPUid = ((SMP) SmpOrSms).getSMPUid();
        }
        // Leading and trailing whitespace is dropped, and the text is encoded with the platform
        // default charset.
        byte[] attri = value.trim().getBytes();

        byte[] out = new byte[24];

        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, SMSUid, SMPUid, key, attri), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    /**
     * Writes the same key that getBATGroupLabel reads, preDefinedObjAttribute[0].
     */
    public synchronized void setBATGroupLabel(BAT bat, String value) throws AgentException, EIException {
        if (bat.isOpInProgress()) {
            return;
        }
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        long BATUid = -1L;
        String key = dataServiceCode.preDefinedObjAttribute[0];
        int type = 18;
        SASUid = bat.getSASUid();
        BASUid = bat.getBASUid();
        BATUid = bat.getBATUid();

        byte[] attri = value.trim().getBytes();
        byte[] out = new byte[24];

        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key, attri), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    public synchronized void setBASPreallocate(BAS bas, boolean b) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        long BATUid = -1L;
        SASUid = bas.getSASUid();
        BASUid = bas.getBASUid();

        String key = dataServiceCode.preDefinedObjAttribute[12];
        int idlen = 16;
        int type = 17;

        // Stored as "All" or "None", which getBASPreallocate compares against "all" without regard
        // to case.
        byte[] attri = b ? "All".trim().getBytes() : "None".trim().getBytes();

        byte[] out = new byte[24];

        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key, attri), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    public synchronized void setBASorBATLabel(Object BASorBAT, boolean name, String value) throws AgentException, EIException {
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        long BATUid = -1L;
        String key;
        int type;
        if ((BASorBAT instanceof BAS)) {
            BAS bas = (BAS) BASorBAT;
            SASUid = bas.getSASUid();
            BASUid = bas.getBASUid();

            key = dataServiceCode.preDefinedObjAttribute[(name ? 1 : 2)];
            int idlen = 16;
            type = 17;
        } else {
            BAT bat = (BAT) BASorBAT;
            if (bat.isOpInProgress()) {
                return;
            }
            SASUid = bat.getSASUid();
            BASUid = bat.getBASUid();
            BATUid = bat.getBATUid();

            key = dataServiceCode.preDefinedObjAttribute[(name ? 3 : 4)];
            int idlen = 24;
            type = 18;
        }
        byte[] attri = value.trim().getBytes();
        byte[] out = new byte[24];
        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key, attri), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    public synchronized void setPruneGroup(BAT bat) throws AgentException, EIException {
        if (bat.isOpInProgress()) {
            return;
        }
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        long SASUid = -1L;
        long BASUid = -1L;
        long BATUid = -1L;
        int idlen = 24;
        int type = 18;
        SASUid = bat.getSASUid();
        BASUid = bat.getBASUid();
        BATUid = bat.getBATUid();

        String key = "BATPruneGroup";

        byte[] attri;
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // Same concatenation as setBackupSchedule, taken from bat.backups. On any exception an
            // empty attribute is sent.
            Iterator i = bat.backups.iterator();
            while (i.hasNext()) {
                BackupSchedule bak = (BackupSchedule) i.next();
                bs.write(bak.toListData());
            }
            attri = bs.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            attri = new byte[0];
        }

        byte[] out = new byte[24];

        getControllerConfiguration(1, 2, this.dcmd.setObjAttribute(head, type, SASUid, -1L, BASUid, BATUid, key, attri), out);
        byte[] output = Tool.shiftByte(out, 16);
        chkStatus(output);
    }

    public synchronized void initGlobalAttribute() throws AgentException, EIException {
        HashMap rc = new HashMap();
        byte[] head = this.dcmd.getObjIdentifierKnow(this.objInterfaceIdCode);
        // Here idlen is the length of "ActivatableFeatures", 19. It only sizes the reply buffer.
        int idlen = "ActivatableFeatures".length();
        int type = 0;

        HashMap preDefinedLimitSpec = new HashMap();
        Iterator i = specDef.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();

            // Each entry is copied into a new map stored under data id 29, so changing that map
            // does not change specDef.
            preDefinedLimitSpec.put(new String(key), new String((String) specDef.get(key)));
        }

        this.dataManager.addData(29, preDefinedLimitSpec);

        byte[] out = null;
        for (int i1 = 0; i1 < dataServiceCode.GlobalAttribute.length; i1++) {
            // entries 1 and 3 come from the predefined limit spec instead of the controller
            if (i1 == 1) {
                // A missing spec key makes new Integer throw NumberFormatException, so both limit
                // names must be present in specDef.
                rc.put(dataServiceCode.GlobalAttribute[i1], new Integer((String) preDefinedLimitSpec.get("maximumSnapshotImagesOfASourceVolume")));
            } else if (i1 == 3) {
                rc.put(dataServiceCode.GlobalAttribute[i1], new Integer((String) preDefinedLimitSpec.get("maximumBATMap")));
            }

            if ((i1 != 1) && (i1 != 3)) {
                out = new byte[40 + idlen + dataServiceCode.GlobalAttribute[i1].length() + 1024];

                getControllerConfiguration(1, 2, this.dcmd.getObjAttribute(head, type, -1L, -1L, -1L, -1L, dataServiceCode.GlobalAttribute[i1]), out);
                byte[] output = Tool.shiftByte(out, 16);
                // If the read for one attribute fails, the exception is dropped and that name is
                // left out of the map stored under 24.
                try {
                    chkStatus(output);
                    Tool.getInt(output, 20, 2);
                    int attriLen = Tool.getInt(output, 16, 2);
                    int attriOff = Tool.getInt(output, 18, 2);

                    rc.put(dataServiceCode.GlobalAttribute[i1], new Integer(Tool.getInt(output, attriOff, attriLen)));
                } catch (Exception e) {
                }
            }
        }
        this.dataManager.addData(24, rc);

        // Volume copy support is set up only after the global attribute map has been stored.
        if (isVolCopySupported_EI()) {
            initVolCopySupport();
        }
    }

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

/*
 * Sends SMS, SMP and BAT commands to the controller and keeps the object lists in dataManager in
 * step with the replies. All public operations synchronize on the instance.
 */

  public int getDelMultiplePercentComplete()
  {
    return this.deleteMultiplePercentComplete;
  }

  public synchronized SMS createAndGetSMSfromRemoteMe(long SASUid, long mediaID, int dataBlkIndex, int numOfVBUT, int maxOfVlt)throws AgentException , EIException
  {
    // The int cast keeps the low 32 bits of mediaID as ldID, and the shift by 32 gives the high 32
    // bits as partIdx. For 0x0000000300000005 that is ldID 5 and partIdx 3. The high half goes to
    // createSMS as it is, without getPartitionTag.
    return createAndGetSMSfromRemoteMe(SASUid,(int)(mediaID & 0xFFFFFFFF),(int)(mediaID >> 32),dataBlkIndex,numOfVBUT,maxOfVlt);
  }

  public synchronized SMS createAndGetSMSfromRemoteMe(long SASUid, int ldID, int partIdx, int dataBlkIndex, int numOfVBUT, int maxOfVlt)
    throws AgentException, EIException
  {
    byte[] out = new byte[40];
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

    getControllerConfiguration(1, 2, dcmd.createSMS(head, SASUid, 0L, ldID, partIdx, dataBlkIndex, numOfVBUT, maxOfVlt), out);

    // The id read at offset 16 of the shifted reply is 8 bytes, so it ends at byte 16 + 16 + 8 =
    // 40 of out, which is the buffer size.
    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);

    // A zero id means no SMS was created. The error carries the 2-byte status at offset 2.
    if (Tool.getLong(output, 16, 8) == 0L) {
      throw new EIException(Tool.getInt(output, 2, 2), "Create SMS return id is zero");
    }

    byte[] data = new byte[144];

    // The new id from the create reply selects the record that is read back into the SMS object.
    getControllerConfiguration(1, 2, dcmd.get_or_deleteObjById(head, 17, 33, Tool.getByte(output, 8, 16)), data);

    chkStatus(Tool.shiftByte(data, 16));
    SMS sms = new SMS(Tool.shiftByte(data, 24), SASUid, this);
    // New SMS objects are cached under key 31, and the list is created on first use.
    ArrayList smss = this.dataManager.getEIObjects(31);

    if (smss == null)
    {
      smss = new ArrayList();
      this.dataManager.addData(31, smss);
    }
    smss.add(sms);

    return sms;
  }

  public synchronized SMS createAndGetSMS(long SASUid, int ldID, int partIdx, int dataBlkIndex, int numOfVBUT, int maxOfVlt)
    throws AgentException, EIException
  {
    byte[] out = new byte[40];
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

    // Unlike the overloads that take a packed mediaID, partIdx here goes through getPartitionTag
    // before it is sent.
    getControllerConfiguration(1, 2, dcmd.createSMS(head, SASUid, 0L, ldID, getPartitionTag(ldID, partIdx), dataBlkIndex, numOfVBUT, maxOfVlt), out);

    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);

    if (Tool.getLong(output, 16, 8) == 0L) {
      throw new EIException(Tool.getInt(output, 2, 2), "Create SMS return id is zero");
    }

    byte[] data = new byte[144];

    getControllerConfiguration(1, 2, dcmd.get_or_deleteObjById(head, 17, 33, Tool.getByte(output, 8, 16)), data);

    chkStatus(Tool.shiftByte(data, 16));
    SMS sms = new SMS(Tool.shiftByte(data, 24), SASUid, this);
    ArrayList smss = this.dataManager.getEIObjects(31);

    if (smss == null)
    {
      smss = new ArrayList();
      this.dataManager.addData(31, smss);
    }
    smss.add(sms);

    return sms;
  }

  public synchronized SMS createAndGetSMS(long SASUid, long mediaID, int dataBlkIndex, int numOfVBUT, int maxOfVlt)
    throws AgentException, EIException
  {
    byte[] out = new byte[40];
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

    // mediaID is split the same way as in createAndGetSMSfromRemoteMe: the low 32 bits become ldID
    // and the high 32 bits are passed on unchanged as the partition value.
    getControllerConfiguration(1, 2, dcmd.createSMS(head, SASUid, 0L, (int)(mediaID & 0xFFFFFFFF), (int)(mediaID >> 32), dataBlkIndex, numOfVBUT, maxOfVlt), out);

    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);

    if (Tool.getLong(output, 16, 8) == 0L) {
      throw new EIException(Tool.getInt(output, 2, 2), "Create SMS return id is zero");
    }

    byte[] data = new byte[144];

    getControllerConfiguration(1, 2, dcmd.get_or_deleteObjById(head, 17, 33, Tool.getByte(output, 8, 16)), data);

    chkStatus(Tool.shiftByte(data, 16));
    SMS sms = new SMS(Tool.shiftByte(data, 24), SASUid, this);
    ArrayList smss = this.dataManager.getEIObjects(31);

    if (smss == null)
    {
      smss = new ArrayList();
      this.dataManager.addData(31, smss);
    }
    smss.add(sms);

    return sms;
  }

  public synchronized SMP createAndGetSMPForAsync(long sourceSMSUid, long destinationSMSUid, String[] BasBatIdString, String smpName)
    throws AgentException, EIException
  {
    SMP smp = createAndGetSMP(sourceSMSUid, destinationSMSUid, smpName);
    // Polls every 500 ms with no time limit. It stops when the operation is no longer in progress,
    // reaches 100 percent, or reports opStatus 1 or 2. An interrupt is printed and polling goes
    // on.
    while (smp.isOpInProgress()) {
      try {
        Thread.sleep(500L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      smp.device.refreshEIObjectData(smp);
      Tool.printDebugMsg("SMP percentage " + smp.getCompletePercentage() + ", opStatus " + smp.getOpStatus());
      if ((smp.getCompletePercentage() == 100) || (smp.getOpStatus() == 1) || (smp.getOpStatus() == 2)) {
        break;
      }
    }
    // BasBatIdString needs at least five entries. Entries 0 to 4 go to attributes 11, 18, 15, 19
    // and 16, and null or empty entries are skipped.
    if ((BasBatIdString[0] != null) && (BasBatIdString[0].length() != 0))
      smp.setAttribute(dataServiceCode.virtualObjAttribute[11], BasBatIdString[0]);
    if ((BasBatIdString[1] != null) && (BasBatIdString[1].length() != 0))
      smp.setAttribute(dataServiceCode.virtualObjAttribute[18], BasBatIdString[1]);
    if ((BasBatIdString[2] != null) && (BasBatIdString[2].length() != 0))
      smp.setAttribute(dataServiceCode.virtualObjAttribute[15], BasBatIdString[2]);
    if ((BasBatIdString[3] != null) && (BasBatIdString[3].length() != 0))
      smp.setAttribute(dataServiceCode.virtualObjAttribute[19], BasBatIdString[3]);
    if ((BasBatIdString[4] != null) && (BasBatIdString[4].length() != 0))
      smp.setAttribute(dataServiceCode.virtualObjAttribute[16], BasBatIdString[4]);
    return smp;
  }

  public synchronized SMP createAndGetSMP(long sourceSMSUid, long destinationSMSUid)
    throws AgentException, EIException
  {
    return createAndGetSMP(sourceSMSUid, destinationSMSUid, "");
  }

  public synchronized SMP createAndGetSMP(long sourceSMSUid, long destinationSMSUid, String smpName)
    throws AgentException, EIException
  {
    byte[] out = new byte[48];
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

    getControllerConfiguration(1, 2, dcmd.createSMP(head, sourceSMSUid, destinationSMSUid, smpName), out);

    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);

    // For SMP the id sits at offset 24, so it ends at byte 16 + 24 + 8 = 48 of out.
    if (Tool.getLong(output, 24, 8) == 0L) {
      throw new EIException(Tool.getInt(output, 2, 2), "Create SMP return id is zero");
    }
    byte[] data = new byte[96];

    getControllerConfiguration(1, 2, dcmd.get_or_deleteObjById(head, 17, 34, Tool.getByte(output, 8, 24)), data);

    chkStatus(Tool.shiftByte(data, 16));
    SMP smp = new SMP(Tool.shiftByte(data, 24), this);
    // SMP objects are cached under key 32, with the list created on first use, as for SMS.
    ArrayList smps = this.dataManager.getEIObjects(32);

    if (smps == null)
    {
      smps = new ArrayList();
      this.dataManager.addData(32, smps);
    }
    smps.add(smp);

    return smp;
  }

  public synchronized void startSyncSMP(long SASUid, long srcSMSUid, long SMPUid,boolean enableInitCopy)
    throws AgentException, EIException
  {
    // Bitmap 0x12 is 0x02 with bit 0x10 added for the case without an initial copy.
    if(enableInitCopy)
    	executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 26, 2);
    else
        executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 26, 0x12);
  }

  public synchronized void startSyncSplitExistingSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 3, 3);
  }

  public synchronized void syncExistingSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 10, 2);
    // Only a cached SMP whose count is still 0 is marked "1". A higher count is left alone, and an
    // SMP missing from the cache is skipped.
    SMP smp = getSMPObject(SMPUid);
    if ((smp != null) && (smp.getRoleSwitchSyncTimes() == 0))
		smp.setAttribute(dataServiceCode.EonstorDSAttribute.roleSwitchSyncTimes.getAttributeKey(), "1");
  }

  public synchronized void syncAndContinueExistingSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 14, 2);
    SMP smp =  getSMPObject(SMPUid);
    if ((smp != null) && (smp.getRoleSwitchSyncTimes() == 0))
	  smp.setAttribute(dataServiceCode.EonstorDSAttribute.roleSwitchSyncTimes.getAttributeKey(), "1");
  }
  //need BAT uid 
  public synchronized void startAsyncSMP(long SASUid, long srcSMSUid, long SMPUid, long srcBATUid)
    throws AgentException, EIException
  {
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
    byte[] out = new byte[48];
    // Six 4-byte fields at offsets 0 to 20 plus the 8-byte BAT uid at 24 fill the 32 bytes
    // exactly. Among the async commands only the field at offset 4 differs: 27 here, 11 in
    // asyncExistingSMP and 15 in asyncAndContinueExistingSMP.
    byte[] dataBlock = new byte[32];
    Tool.setValue(dataBlock, 7, 0, 4);
    Tool.setValue(dataBlock, 27, 4, 4);
    Tool.setValue(dataBlock, 3, 8, 4);
    Tool.setValue(dataBlock, 32, 12, 4);
    Tool.setValue(dataBlock, 0, 16, 4);
    Tool.setValue(dataBlock, 8, 20, 4);
    Tool.setValue(dataBlock, srcBATUid, 24, 8);
    getControllerConfiguration(1, 2, dcmd.setObjParams(head, 34, SASUid, -1L, srcSMSUid, SMPUid, dataBlock), out);

    chkStatus(Tool.shiftByte(out, 16));
  }

  public synchronized void asyncExistingSMP(long SASUid, long srcSMSUid, long SMPUid, long srcBATUid)
    throws AgentException, EIException
  {
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
    byte[] out = new byte[48];
    byte[] dataBlock = new byte[32];
    Tool.setValue(dataBlock, 7, 0, 4);
    Tool.setValue(dataBlock, 11, 4, 4);
    Tool.setValue(dataBlock, 3, 8, 4);
    Tool.setValue(dataBlock, 32, 12, 4);
    Tool.setValue(dataBlock, 0, 16, 4);
    Tool.setValue(dataBlock, 8, 20, 4);
    Tool.setValue(dataBlock, srcBATUid, 24, 8);
    getControllerConfiguration(1, 2, dcmd.setObjParams(head, 34, SASUid, -1L, srcSMSUid, SMPUid, dataBlock), out);
    chkStatus(Tool.shiftByte(out, 16));

    SMP smp =  getSMPObject(SMPUid);
    if ((smp != null) && (smp.getRoleSwitchSyncTimes() == 0))
	  smp.setAttribute(dataServiceCode.EonstorDSAttribute.roleSwitchSyncTimes.getAttributeKey(), "1");
  }

  public synchronized void asyncAndContinueExistingSMP(long SASUid, long srcSMSUid, long SMPUid, long srcBATUid)
    throws AgentException, EIException
  {
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
    byte[] out = new byte[48];
    byte[] dataBlock = new byte[32];
    Tool.setValue(dataBlock, 7, 0, 4);
    Tool.setValue(dataBlock, 15, 4, 4);
    Tool.setValue(dataBlock, 3, 8, 4);
    Tool.setValue(dataBlock, 32, 12, 4);
    Tool.setValue(dataBlock, 0, 16, 4);
    Tool.setValue(dataBlock, 8, 20, 4);
    Tool.setValue(dataBlock, srcBATUid, 24, 8);
    getControllerConfiguration(1, 2, dcmd.setObjParams(head, 34, SASUid, -1L, srcSMSUid, SMPUid, dataBlock), out);
    chkStatus(Tool.shiftByte(out, 16));

    SMP smp =  getSMPObject(SMPUid);
    if ((smp != null) && (smp.getRoleSwitchSyncTimes() == 0))
	  smp.setAttribute(dataServiceCode.EonstorDSAttribute.roleSwitchSyncTimes.getAttributeKey(), "1");
  }

  public synchronized void switchSMP(long SASUid, long srcSMSUid, long SMPUid, long SMSUid)
    throws AgentException, EIException
  {
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
    byte[] out = new byte[48];
    // 20 bytes: three 4-byte fields at offsets 0, 4 and 8, then the 8-byte SMS uid at 12.
    byte[] dataBlock = new byte[20];
    Tool.setValue(dataBlock, 2, 0, 4);
    Tool.setValue(dataBlock, 0, 4, 4);

    Tool.setValue(dataBlock, 8, 8, 4);
    Tool.setValue(dataBlock, SMSUid, 12, 8);
    getControllerConfiguration(1, 2, dcmd.setObjParams(head, 34, SASUid, -1L, srcSMSUid, SMPUid, dataBlock), out);

    chkStatus(Tool.shiftByte(out, 16));
  }

  public synchronized void startCopySMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 27, 11);
  }

  public synchronized void startMirrorThenSplitSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 27, 3);
  }

  public synchronized void startMirrorThenSplitSMP(long SASUid, long srcSMSUid, long SMPUid,boolean enableInitCopy)
    throws AgentException, EIException
  {
    // As in startSyncSMP, 0x13 is 0x03 plus bit 0x10 when no initial copy is wanted.
    if(enableInitCopy)
        executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 27, 3);
    else
        executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 27, 0x13);
  }

  public synchronized void splitOffSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 1, 1);
  }

  public synchronized void pauseSyncSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    // Mask 4 selects one bit. Bitmap 4 sets it here, and continueSyncSMP clears it with bitmap 0.
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 4, 4);
  }

  public synchronized void continueSyncSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    executeSMPCmd(SASUid, srcSMSUid, SMPUid, 7, 4, 0);
  }

  /**
   * Sends one SMP parameter change. Only the status of the reply is checked, and nothing is
   * cached.
   */
  private synchronized void executeSMPCmd(long SASUid, long srcSMSUid, long SMPUid, int idx, int operationMask, int operationBitmap)
    throws AgentException, EIException
  {
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
    byte[] out = new byte[48];

    getControllerConfiguration(1, 2, dcmd.setObjParameter(head, 34, SASUid, -1L, srcSMSUid, SMPUid, idx, operationMask, operationBitmap), out);

    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);
  }

  private synchronized void executeSMPCmd(long SMPUid, int operationMask, int operationBitmap)
    throws AgentException, EIException
  {
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
    byte[] out = new byte[48];

    getControllerConfiguration(1, 2, dcmd.setExecuteSMP(head, SMPUid, operationMask, operationBitmap), out);

    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);
  }

  public synchronized void deleteSMS(long SASUid, long SMSUid)
    throws AgentException, EIException
  {
    byte[] out = new byte[40];
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

    getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 34, 33, SASUid, -1L, SMSUid, -1L), out);

    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);
    // This lookup reads the cache after the controller delete. The entry is only removed at the
    // end, so the BAS lookups below can still use it.
    SMS smsObj = getSMSObject(SMSUid);
    ArrayList batList=new ArrayList();
    ArrayList basList=new ArrayList();
    if(smsObj!=null)
    {
	    BAS basForAsync=getBASForAsyncByBATUid(smsObj.getAffLogicalMediaId());
	    BAS basForTakeSI=getBASForAsyncTakeSI(smsObj.getAffLogicalMediaId());
		if(basForAsync!=null)
		{
			batList.addAll(basForAsync.getBelongBAT());
			basList.add(basForAsync);
		}
	   	if(basForTakeSI!=null)
		{
			batList.addAll(basForTakeSI.getBelongBAT());
			basList.add(basForTakeSI);
		}
	}
    // All BATs are deleted before the BAS objects they belong to are deleted below.
    Iterator batIt=batList.iterator();
	while(batIt.hasNext())
	{
		BAT bat=(BAT)batIt.next();
		// delMe is repeated every 250 ms for as long as it fails with status 1, with no retry
		// limit. Any other failure is logged, and the method moves on to the next BAT.
		boolean reTry=false;
		do
		{
			reTry=false;
			try
			{
				bat.delMe();
			}
			catch(EIException ei)
			{
				ei.printStackTrace();
				// status 1: controller busy, retry after a short wait
				if(ei.status==1)
					reTry=true;
				else{
					Tool.printDebugMsg(ei);
					reTry=false;
				}
				if(reTry)
				{
					try{
						Thread.sleep(250);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
				}
			}
		}while(reTry);
		
		// Waits in 250 ms steps until the BAT is no longer creating or deleting. Any exception
		// from refresh or sleep ends the wait silently.
		do{
			try{
				bat.device.refreshEIObjectData(bat);
				Thread.sleep(250);
			}catch(Exception ex){
				break;
			}
		}while(bat.isCreatingOrDeleting());
	}

	Iterator basIt=basList.iterator();
	while(basIt.hasNext())
	{
		BAS bas=(BAS)basIt.next();
		// Unlike a BAT delete, a failing BAS delete throws out of the method, and the SMS stays in
		// the local cache.
		bas.delMe();
	}
	delAllBasBatForAsyncBySMS(smsObj);
    // Only the first cached SMS with this uid is removed.
    ArrayList smss = dataManager.getEIObjects(31);

    if (smss != null) {
      Iterator smsIt = smss.iterator();
      while (smsIt.hasNext()) {
        SMS sms = (SMS)smsIt.next();
        if (sms.getSMSUid() == SMSUid) {
          smsIt.remove();
          break;
        }
      }
    }
  }

  public synchronized void deleteSMP(long SASUid, long srcSMSUid, long SMPUid)
    throws AgentException, EIException
  {
    byte[] out = new byte[56];
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

    getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 162, 34, SASUid, -1L, srcSMSUid, SMPUid), out);

    byte[] output = Tool.shiftByte(out, 16);
    chkStatus(output);

    // The cache is changed only after the controller has accepted the delete. If chkStatus throws,
    // the SMP stays cached.
    ArrayList smps = dataManager.getEIObjects(32);

    if (smps != null) {
      Iterator smpIt = smps.iterator();
      while (smpIt.hasNext()) {
        SMP smp = (SMP)smpIt.next();
        if (smp.getSMPUid() == SMPUid) {
          smpIt.remove();
          break;
        }
      }
    }
  }

  public synchronized void initAllSMS()
    throws AgentException, EIException
  {
    // Requires the SAS list to be cached under key 20. A null list is not guarded here.
    ArrayList sasList = dataManager.getEIObjects(20);

    Iterator sasIt = sasList.iterator();
    while (sasIt.hasNext()) {
      SAS sas = (SAS)sasIt.next();
      initAllSMS(sas.getSASUid());
    }
  }

  private synchronized void initAllSMS(long SASUid)
    throws AgentException, EIException
  {
    byte[] out = new byte[144];
    byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);

    SMS sms = null;
    byte[] output = null;
    int addiStatus = 0; long SMSUid = 0L;
    ArrayList tmp = new ArrayList();
    // Walks this SAS's SMS list one reply at a time, with the last returned uid as the cursor,
    // starting at 0. Additional status 1 ends the walk with no record. Any other nonzero value
    // still yields a record but also ends the loop.
    while (addiStatus == 0)
    {
      getControllerConfiguration(1, 2, dcmd.get_or_delObj(head, 1, 33, SASUid, -1L, SMSUid, -1L), out);
      output = Tool.shiftByte(out, 16);
      addiStatus = Tool.getInt(output, 6, 2);
      chkStatus(output);
      if (addiStatus != 1)
      {
        byte[] rawData = Tool.shiftByte(output, 8);
        sms = new SMS(rawData, SASUid, this);
        tmp.add(sms);
        SMSUid = sms.getSMSUid();
      }
    }
    ArrayList SMSs = dataManager.getEIObjects(31);
    if (SMSs == null)
    {
      SMSs = new ArrayList();
      dataManager.addData(31, SMSs);
    }

    // The cache is rebuilt on a copy. Entries of other SASs are kept, this SAS's entries are
    // replaced by the fresh ones, and the copy is stored under key 31. If any controller call
    // above throws, the cache is not touched.
    ArrayList tmp2 = (ArrayList)SMSs.clone();

    Iterator tmp2It = tmp2.iterator();
    while (tmp2It.hasNext()) {
      SMS smss = (SMS)tmp2It.next();

      if (smss.getSASUid() == SASUid)
      {
        tmp2It.remove();
      }

    }

    tmp2.addAll(tmp);
    dataManager.addData(31, tmp2);
  }

	public synchronized void refreshSMPs(long srcSMSUid) throws AgentException,EIException{
		ArrayList SMPs = dataManager.getEIObjects(32);
		ArrayList VirtualSMPs = dataManager.getEIObjects(38);
		SMP smp = null;
		byte output[] = null;
		int addiStatus = 0;
		long SMPUid = 0;
		int n=96;
		if(SMPs == null)
		{
			SMPs = new ArrayList();
			dataManager.addData(32,SMPs);
		}
		else
		{
			// Drops only the cached SMPs that came from this source SMS. Those from other sources
			// stay, and the dropped ones are re-read below.
			ArrayList tmp = (ArrayList)SMPs.clone();
			SMPs.clear();
			for(Iterator i = tmp.iterator();i.hasNext();)
			{
				smp = (SMP)i.next();
				if(smp.getSrcSMSUid() != srcSMSUid)
					SMPs.add(smp);
			}
		}
		
		if(VirtualSMPs == null)
		{
			VirtualSMPs = new ArrayList();
			dataManager.addData(38,VirtualSMPs);
		}
		else
		{
			ArrayList tmp = (ArrayList)VirtualSMPs.clone();
			VirtualSMPs.clear();
			for(Iterator i = tmp.iterator();i.hasNext();)
			{
				smp = (SMP)i.next();
				// Virtual SMPs from other sources are kept. Those from this source are rebuilt by
				// the loop.
				if(smp.getSrcSMSUid() != srcSMSUid && smp.isVirtualSMP())
					VirtualSMPs.add(smp);
			}
		}
		byte out[] = new byte[n];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		while(addiStatus == 0)
		{
			// Pages through the SMPs of this source SMS, using the last SMP uid as a cursor that
			// starts at 0. Additional status 1 means no more entries. Any other nonzero value ends
			// the loop after this entry is stored.
			getControllerConfiguration(1,2,dcmd.get_or_delObj(head,1,34,0,-1,srcSMSUid,SMPUid),out);
			output = Tool.shiftByte(out,16);
			addiStatus = Tool.getInt(output,6,2);
			this.chkStatus(output);
			
			if(addiStatus == 1)
				break;
			smp = new SMP(Tool.shiftByte(output,8),this);
			SMPUid = smp.getSMPUid();
			SMPs.add(smp);
			
			if(smp.isVirtualSMP())
				VirtualSMPs.add(smp);
		}
	}
	private synchronized void initAllSMP()throws AgentException,EIException{
		// Cloned so removing queued SMSs below leaves the cached SMS list unchanged.
		ArrayList smss = (ArrayList)dataManager.getEIObjects(31).clone();
		HashMap hashSMPs = new HashMap();
		HashMap virtualSMPMap = new HashMap();
		SMP smp = null;SMS sms = null;
		byte output[] = null;
		byte out[] = new byte[96];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		
		ArrayList tmp = new ArrayList();
		ArrayList tmpVP = new ArrayList();
		
		int addiStatus = 0;
		long SMPUid = 0;
		
		while(smss.size() > 0){
			addiStatus = 0;
			SMPUid = 0;
			sms = (SMS)smss.remove(0);
			while(addiStatus == 0)
			{
				getControllerConfiguration(1,2,dcmd.get_or_delObj(head,1,34,0,-1,sms.getSMSUid(),SMPUid),out);
				output = Tool.shiftByte(out,16);
				addiStatus = Tool.getInt(output,6,2);
				this.chkStatus(output);
				
				if(addiStatus == 1)
					break;
				
				byte[] rawData = Tool.shiftByte(output,8);
				smp = new SMP(rawData,this);
				// Keyed by id string, so an SMP returned by more than one SMS is kept once.
				hashSMPs.put(smp.getSMPIdString(),smp);
				if(smp.isVirtualSMP())
					virtualSMPMap.put(smp.getSMPIdString(),smp);
				SMPUid = smp.getSMPUid();
				// An SMP whose destination is another pending SMS removes that SMS from the queue,
				// so the same pair is not enumerated twice. Reaching an SMP that points back to
				// its own source ends paging for that SMS.
				if(smp.getDstSMSUid()==sms.getSMSUid())
					break;
				else {
					for(Iterator i = smss.iterator();i.hasNext();)
					{
						SMS tsms = (SMS)i.next();
						if(tsms.getSMSUid() == smp.getDstSMSUid())
						{
							i.remove();
							break;
						}
					}
				}
			}
		}
		tmp.addAll(hashSMPs.values());
		tmpVP.addAll(virtualSMPMap.values());
		
		ArrayList SMPs = dataManager.getEIObjects(32);
		if(SMPs == null)
		{
			SMPs = new ArrayList();
			dataManager.addData(32,SMPs);
		}
		// The old list object is emptied before the new one is stored, so any holder of the
		// previous reference sees it cleared rather than stale.
		SMPs.clear();
		dataManager.addData(32,tmp);
		ArrayList VIRTUAL_SMPs = dataManager.getEIObjects(38);
		if(VIRTUAL_SMPs == null)
		{
			VIRTUAL_SMPs = new ArrayList();
			dataManager.addData(38,VIRTUAL_SMPs);
		}
		VIRTUAL_SMPs.clear();
		dataManager.addData(38,tmpVP);
	}
	public synchronized void initAllSMSAndSMP() throws AgentException,EIException{
		for(Iterator i = dataManager.getEIObjects(20).iterator();i.hasNext();)
			initAllSMS(((SAS)i.next()).getSASUid());
		initAllSMP();
	}
	public synchronized SMS updateSMS(SMS oldSMS) throws AgentException,EIException{
		byte[] data = new byte[48+24+72];
		getSMSData(oldSMS.getSASUid(),oldSMS.getSMSUid(),data);

		// Reply data starts 24 bytes into the buffer, after the transport header and status block.
		oldSMS.source = Tool.shiftByte(data,24);
		return oldSMS.mapping();
	}
	public synchronized SMP updateSMP(SMP oldSMP) throws AgentException,EIException{
		byte[] data = new byte[48+24+52];
		getSMPData(oldSMP.getSASUid(),oldSMP.getSrcSMSUid(),oldSMP.getSMPUid(),data);
		oldSMP.source = Tool.shiftByte(data,24);
		oldSMP.mapping();
		ArrayList vsmps = dataManager.getEIObjects(38);
		// The SMP is removed and re-added only if it is still virtual, so a type change after
		// mapping leaves the virtual list in step.
		vsmps.remove(oldSMP);
		if(oldSMP.isVirtualSMP() && !vsmps.contains(oldSMP))
			vsmps.add(oldSMP);
		return oldSMP;
	}
	public synchronized SMP updateSMPByTarget(SMP oldSMP) throws AgentException,EIException{
		byte[] data = new byte[48+24+52];
		SMS destSMS = oldSMP.destinationSMS;
		// Returns null when no destination SMS is set. On success a new SMP is built and oldSMP is
		// left unchanged.
		if(destSMS != null)
		{
			getSMPData(destSMS.getSASUid(),destSMS.getSMSUid(),oldSMP.getSMPUid(),data);
			return new SMP(Tool.shiftByte(data,24),this);
		}
		return null;
	}
	public synchronized void getSMSData(long SASUid,long SMSUid,byte[] outputData) throws AgentException, EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte output[] = null;
		int addiStatus = 0;

		getControllerConfiguration(1,2,dcmd.get_or_delObj(head,17,33,SASUid,-1,SMSUid,-1),outputData);
		output = Tool.shiftByte(outputData,16);
		addiStatus = Tool.getInt(output,6,2);
		this.chkStatus(output);	
	}

	public synchronized void getSMPData(long SASUid,long srcSMSUid,long SMPUid,byte[] outputData) throws AgentException, EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte output[] = null;
		int addiStatus = 0;
		
		getControllerConfiguration(1, 2,dcmd.get_or_delObj(head, 17, 34, SASUid, -1, srcSMSUid, SMPUid), outputData);
		output = Tool.shiftByte(outputData, 16);
		addiStatus = Tool.getInt(output, 6, 2);
		this.chkStatus(output);
	}
	public synchronized byte[] getBASData_raw(long SASUid,long BASUid) throws AgentException,EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte output[] = null;
		byte data[] = new byte[48+36+24];
		getControllerConfiguration(1,2,dcmd.get_or_delObj(head,17,17,SASUid,-1,BASUid,-1),data);
		output = Tool.shiftByte(data,16);
		this.chkStatus(output);
		return Tool.shiftByte(data,24);
	}
	public synchronized byte[] getBATData_raw(long SASUid, long BASUid, long BATUid) throws AgentException,EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		byte data[] = new byte[48+48+24];
		getControllerConfiguration(1,2,dcmd.get_or_delObj(head,17,18,SASUid,-1,BASUid,BATUid),data);
		this.chkStatus(Tool.shiftByte(data,16));
		return Tool.shiftByte(data, 24);
	}
	
	public synchronized byte[] createAndGetBAT_raw(long BASUid,long BATUid) throws AgentException,EIException{
		final int batCreateTimeOffset=56;
		byte out[] = new byte[56];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		getControllerConfiguration(1,2,dcmd.createBAT(head,BASUid,BATUid,0,""),out);
		byte[] output = Tool.shiftByte(out,16);
		this.chkStatus(output);
		long id=Tool.getLong(output, 24, 8);
		// A zero id is rejected before polling, which would otherwise wait on an object that does
		// not exist.
		if(id==0){
			throw new EIException(Tool.getInt(output,2,2),"Create BAT return id is zero" );
		}
		byte[] data = new byte[48+48+24];
		int time=0;
		// wait until the controller reports a creation time for the new BAT
		while(true){
			// Polls the new BAT by its 24-byte identifier, taken from reply offset 8, every 3.5 s
			// until the creation time is neither 0 nor -1.
			getControllerConfiguration(1,2,dcmd.get_or_deleteObjById(head,17,18,Tool.getByte(output,8,24)),data);
			this.chkStatus(Tool.shiftByte(data,16));
			// Offset 56 of the raw buffer is offset 32 of the record that is returned, since the
			// record starts at byte 24.
			time=Tool.getInt(data, batCreateTimeOffset, 4);
			if(time==0||time==-1){
				try{Thread.currentThread().sleep(3500);}catch(Exception e){}	
			}
			else{
				break;
			}
		}
		return Tool.shiftByte(data, 24);
	}
	
	public ArrayList GatherBATs_raw(long SASid,long BASid)throws AgentException,EIException{
		ArrayList rc = new ArrayList();
		byte[] out = new byte[48+48+24];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		EIObject bat=null;
		byte output[] = null;
		int addiStatus = 0;
		long BATUid = 0;
		
		while(addiStatus == 0)
		{
			getControllerConfiguration(1,2,dcmd.get_or_delObj(head,1,18,SASid,-1,BASid,BATUid),out);
			output = Tool.shiftByte(out,16);
			addiStatus = Tool.getInt(output,6,2);
			this.chkStatus(output);			
			if(addiStatus == 1)
				break;
			
			byte[] rawData = Tool.shiftByte(output,8);
			BATUid = Tool.getLong(rawData,16,8);
			// Records with a zero BAT uid are not returned.
			if(BATUid == 0)
				continue;
			rc.add(rawData);
		}	
		return rc;
	}
	public void	setBATLabel_raw(long SASUid,long BASUid,long BATUid,boolean name,String value) throws AgentException,EIException{
		BAT bat=null;
		if((bat=this.getBATObject(BATUid))!=null){
			// The write is skipped silently while a cached BAT has an operation that has not
			// completed.
			if(!bat.isOpCompleted()){return;}
		}		
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int idlen=24,type=18;
		// Attribute index 3 is used for the name and 4 otherwise. The value is trimmed before
		// sending.
		final String key = dataServiceCode.preDefinedObjAttribute[name?3:4];
		final byte[] attri=value.trim().getBytes();
		final byte[] out = new byte[24];
		getControllerConfiguration(1,2,dcmd.setObjAttribute(head,type,SASUid,-1,BASUid,BATUid,key,attri),out);
		byte[] output = Tool.shiftByte(out,16);
		this.chkStatus(output);
	}
	public String getBATLabel_raw(long SASUid,long BASUid,long BATUid,boolean name) throws AgentException,EIException{
		BAT bat = null;
		if((bat=this.getBATObject(BATUid))!=null){
			// Returns an empty label while a cached BAT has an operation in progress.
			if(bat.isOpInProgress()){return "";}
		}
		String ret="";
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int idlen=24,type=18;
		String key = dataServiceCode.preDefinedObjAttribute[name?3:4];
		// Leaves room for an attribute value of up to 1024 bytes after the header, id and key.
		byte[] out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1,2,dcmd.getObjAttribute(head,type,SASUid,-1,BASUid,BATUid,key),out);
		byte[] output = Tool.shiftByte(out,16);
		this.chkStatus(output);
		Tool.getInt(output,20,2);
		int attriLen = Tool.getInt(output,16,2);
		int attriOff = Tool.getInt(output,18,2);
		ret = new String(Tool.getByte(output,attriOff,attriLen));
		return ret;
	}
	public long setBASActive_raw(long basID,long batID,int purge_prune_Id) throws AgentException, EIException{
		final byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		final byte[] out = new byte[56];
		getControllerConfiguration(1,2,dcmd.setBATActive(head,basID,batID,purge_prune_Id),out);
		byte[] output = Tool.shiftByte(out,16);
		this.chkStatus(output);
		// Read from the unshifted buffer, so this is offset 24 of the status block. A zero id is
		// reported as failure.
		final long id=Tool.getLong(out, 40, 8);
		if(id==0){
			throw new EIException(1,"Active BAS failed, return 0 BAT ID");
		}
		return id;
	}
	
	public synchronized void deleteBAT_raw(byte[] bat_data) throws AgentException,EIException{
		byte[] out = new byte[40];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		// bat_data holds three 8-byte uids in order: SAS at 0, BAS at 8, BAT at 16. The first 24
		// bytes also serve as the object id when polling.
		getControllerConfiguration(1,2,dcmd.get_or_delObj(head,deleteCode,18,Tool.getLong(bat_data, 0, 8),-1,Tool.getLong(bat_data, 8, 8),Tool.getLong(bat_data, 16, 8)),out);
		byte[] output = Tool.shiftByte(out,16);
		this.chkStatus(output);
		byte[] data = new byte[48+48+24];
		int time=0;
		// poll until the BAT is gone or reports a time
		while(true){
			getControllerConfiguration(1,2,dcmd.get_or_deleteObjById(head,17,18,Tool.getByte(bat_data,0,24)),data);
			try{
				// A failed status on re-read means the BAT no longer exists, which is taken as the
				// delete being complete.
				this.chkStatus(Tool.shiftByte(data,16));
			}catch(Exception e){
				break;
			}
			time=Tool.getInt(data, 56, 4);
			if(time==0||time==-1){
				try{Thread.currentThread().sleep(3500);}catch(Exception e){}	
			}
			else{
				break;
			}
		}
		return;
	}
	
	public void setBackupSchedule_raw(long SASUid,long BASUid,BackupSchedule schedule) throws AgentException,EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int idlen=16,type=17;
		final String key = "BASBackupSchedule";
		byte[] attri;
		try{
			ByteArrayOutputStream bs=new ByteArrayOutputStream();
			bs.write(schedule.toListData());
			attri=bs.toByteArray();
		}
		catch(Exception e){e.printStackTrace();attri=new byte[0];}
		final byte[] out = new byte[24];
		getControllerConfiguration(1,2,dcmd.setObjAttribute(head,type,SASUid,-1,BASUid,-1,key,attri),out);
		byte[] output = Tool.shiftByte(out,16);
		this.chkStatus(output);
		return;		
	}
	public synchronized int getBASPurgeID_raw(long sasID,long basID) throws AgentException,EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int idlen=16,type=17;
		String key = "BASBackupSchedule";
		byte[] out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1,2,dcmd.getObjAttribute(head,type,sasID,-1,basID,-1,key),out);
		byte[] output = Tool.shiftByte(out,16);
		this.chkStatus(output);
		int attriLen = Tool.getInt(output,16,2);
		int attriOff = Tool.getInt(output,18,2);
		if(attriLen>0){
			int desLen=Tool.getInt(output,attriOff+2,2);
			// The purge id is the 4-byte value at offset 4 of the attribute, read through a slice
			// whose length comes from attribute offset 2. A missing attribute returns -1.
			desLen=Tool.getInt(Tool.getByte(output,attriOff,desLen), 4, 4);
			return desLen;
		}
		return -1;
	}
	public String getSMPLabel_raw(long SASUid, long SMPUid,long SMSUid,String key) throws AgentException,EIException{
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode);
		int idlen=24,type=34;
		byte[] out = new byte[40+idlen+key.length()+1024];
		getControllerConfiguration(1,2,dcmd.getObjAttribute(head,type,SASUid,-1,SMSUid,SMPUid,key),out);
		byte[] output = Tool.shiftByte(out,16);
		int attriLen = Tool.getInt(output,16,2);
		int attriOff = Tool.getInt(output,18,2);
		return new String(Tool.getByte(output,attriOff,attriLen));

	}
	public void initAllMediaExtentId()throws AgentException,EIException{
		// Media extent data is only loaded when 371 firmware and media extent access are both
		// supported. Otherwise list 42 keeps whatever it held.
		if(!support371FW()||!supportMediaExtentAccess) 
			return;
		else
		{
			ArrayList meIds = new ArrayList();
			meIds.addAll(getMediaExtentIds((byte)0x00));
			dataManager.addData(42,meIds);
			initAllExtendedHostInfo();
		}
	}
	public void initAllExtendedHostInfo()throws AgentException,EIException{
		ArrayList meIds = dataManager.getEIObjects(42);
		ArrayList meHostInfos = new ArrayList();
		MediaExtentId mediaExtentId = null;
		for(Iterator i = meIds.iterator();i.hasNext();){	
			mediaExtentId = (MediaExtentId)i.next();	
			
			ArrayList meHostInfo = null;
			try{
				meHostInfo = getMediaExtendedHostInfo(mediaExtentId);
			}catch(Exception e){
				e.printStackTrace();
				Tool.printDebugMsg("initAllExtendedHostInfo fail !");
				if(e instanceof EIException){ 
					// Status 65535 with additional status 24 clears this extent's host info and
					// moves on. Other failures are logged and also end with the host info cleared,
					// because meHostInfo stays null.
					if(((EIException)e).status==65535&&((EIException)e).addStatus==24){
					mediaExtentId.setMeHostInfo(null);
					continue;
					}
				}
				// other failures do not stop the scan
			}
			if(meHostInfo != null && meHostInfo.size() > 0){
			meHostInfos.addAll(meHostInfo);
			mediaExtentId.setMeHostInfo(meHostInfo);}					
			else
			mediaExtentId.setMeHostInfo(null);
		}
		dataManager.addData(43,meHostInfos);
		
	}	
	public ArrayList getMediaExtentIds(byte priOrSec) throws AgentException, EIException{
		ArrayList rc=new ArrayList();
		final int MAX_ENTRY_COUNT=120;
		byte out[] = new byte[44+MAX_ENTRY_COUNT*16];
		byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
		byte[] output = null;
		int addiStatus = 0;
		int sqN = 0;
		int index = 3;
		int totalCount = -1; 
		int getCount = -1;

		// Pages of up to 120 sixteen-byte entries (reply buffer 44 + 120*16 = 1964 bytes). The
		// total is read from the first reply only, and the loop runs until that many entries are
		// collected.
		while(totalCount == -1 || rc.size() < totalCount)
		{
			this.getControllerConfiguration(1,2,dcmd.getMediaExtentIdList(head,sqN,index,MAX_ENTRY_COUNT),out,priOrSec);
			output = Tool.shiftByte(out,16);
			int status = Tool.getInt(output, 4,2);//4-5
			addiStatus = Tool.getInt(output,6,2);
			if(status == -1 && addiStatus == 17){
				// busy: restart the enumeration from the beginning
				sqN = 0;
				index = 3;
				totalCount = -1;
				rc.clear();
				continue;
			}
			this.chkStatus(output);
			if(totalCount == -1 )
				totalCount = Tool.getInt(output,16,4);//16-19
			getCount = Tool.getInt(output,20,2);//20-21
			sqN = Tool.getInt(output,8,4);//8-11
			int MEILO = Tool.getInt(output,22,2);//22-23
			// The next request starts at the returned index plus one per entry read. For example,
			// index 3 with 120 entries gives 123.
			index = Tool.getInt(output,12,4);//12-15
			for(int i = 0; i < getCount ; i++)
			{
				MediaExtentId mediaExtentId = new MediaExtentId(Tool.getByte(output,MEILO+(16*i),16),this);
				rc.add(mediaExtentId);
				index++;
			}
		}
		return rc;
	}
	public void setAssignLDToController(long ldid,String ip,int remoteid)	throws Exception,EIException{
		
		// A null address is sent as an empty string rather than rejected.
		if(ip == null)
			ip = new String("");
		ArrayList ips=new ArrayList();
		ips.add(ip);
		setAssignLDToController(ldid, ips, remoteid);
	}
	public void setAssignVVToController(ArrayList ldids,String ip,int remoteid)	throws Exception,EIException{
		
		if(ip == null)
			ip = new String("");
		
		for(int i=0;i<ldids.size();i++){
			setAssignVVToController(((Long)ldids.get(i)).longValue(),ip,remoteid);
		}
	}
	
	public void setAssignVVToController(ArrayList ldids,String[] ips,int remoteid)	throws Exception,EIException{
		ArrayList ipsarray=new ArrayList();
		for(int i=0;i<ips.length;i++)
			ipsarray.add(ips[i]);
		for(int i=0;i<ldids.size();i++){
			setAssignVVToController(((Long)ldids.get(i)).longValue(),ipsarray,remoteid);
		}
	}

	public void setAssignVVToController(long ldid,String ip,int remoteid)	throws Exception,EIException{
		if(ip == null)
			ip = new String("");
		ArrayList ips=new ArrayList();
		ips.add(ip);
		setAssignVVToController(ldid, ips, remoteid);
	}

	public void setAssignLDToController(long ldid,String[] ips,int remoteid) throws Exception,EIException{
		ArrayList ipsarray=new ArrayList();
		for(int i=0;i<ips.length;i++)
			ipsarray.add(ips[i]);
		setAssignLDToController(ldid, ipsarray, remoteid);
	}
	public void setAssignLDToController(long ldid,ArrayList ips,int remoteid) throws Exception,EIException{
		// Reloads media extent ids and host info from the controller first, so matching is done
		// against current data.
		this.initAllMediaExtentId();
		MediaExtentId meId=null;
		ArrayList meIds=dataManager.getEIObjects(42);
		Iterator list = meIds.iterator();
 		for(;list.hasNext();){
			meId=(MediaExtentId)list.next();
			if(ldid==meId.getLdLvId()){
				// An iSCSI controller is sent each address as bytes. Other controllers get no host
				// list. Every extent with a matching LD id is updated.
				if(isISCSI()){//for iscsi controller
					int cnt=ips.size();
					byte[][] tmp=new byte[cnt][];
					for(int i=0;i<cnt;i++){
						tmp[i]=(byte[])Tool.getIpByte((String)ips.get(i));
					}
					setMediaExtendedHostInfo(meId.source,remoteid,tmp,null);
				}
				else{
					setMediaExtendedHostInfo(meId.source,remoteid,(byte[][])null,null);// null for fc controller
				}
			}

		}
	}

    public void setAssignVVToController(long ldid, String[] ips, int remoteid) throws Exception, EIException {
        ArrayList ipsarray = new ArrayList();
        for (int i = 0; i < ips.length; i++) {
            ipsarray.add(ips[i]);
        }
        setAssignVVToController(ldid, ipsarray, remoteid);
    }

    /**
     * Every media extent whose volume id matches gets the host info. If one is already assigned,
     * the exception ends the loop and later matches stay unchanged.
     */
    public void setAssignVVToController(long vvid, ArrayList ips, int remoteid) throws Exception, EIException {
        // Refreshed first so the match runs against current entries.
        initAllMediaExtentId();
        ArrayList meIds = dataManager.getEIObjects(42);
        Iterator list = meIds.iterator();
        while (list.hasNext()) {
            MediaExtentId meId = (MediaExtentId) list.next();
            if (vvid == meId.getMediaExtentVolumeId()) {
                // Only iSCSI controllers pass addresses, converted by Tool.getIpByte in list
                // order. Others send none.
                if (this.isISCSI()) {
                    int cnt = ips.size();
                    byte[][] tmp = new byte[cnt][];
                    for (int i = 0; i < cnt; i++) {
                        tmp[i] = (byte[]) Tool.getIpByte((String) ips.get(i));
                    }
                    setMediaExtendedHostInfo(meId.source, remoteid, tmp, null);
                } else {
                    setMediaExtendedHostInfo(meId.source, remoteid, (byte[][]) null, null);
                }
            }
        }

    }

    /**
     * Clears host info from every extent whose LD/LV id matches. No match does nothing.
     */
    public void setUnassignLDFromController(long ldid) throws Exception {
        initAllMediaExtentId();
        ArrayList meIds = dataManager.getEIObjects(42);
        Iterator list = meIds.iterator();
        while (list.hasNext()) {
            MediaExtentId meId = (MediaExtentId) list.next();
            if (ldid == meId.getLdLvId()) {
                unSetMediaExtendedHostInfo(meId.source);
            }
        }
    }

    /**
     * Matched by LD/LV id, with addresses already in byte form and no iSCSI check.
     */
    public void setAssignLDToISCSIController(long ldid, byte[][] ips, int remoteid) throws Exception, EIException {
        initAllMediaExtentId();
        ArrayList meIds = dataManager.getEIObjects(42);
        Iterator list = meIds.iterator();
        while (list.hasNext()) {
            MediaExtentId meId = (MediaExtentId) list.next();
            if (ldid == meId.getLdLvId()) {
                setMediaExtendedHostInfo(meId.source, remoteid, ips, null);
            }
        }
    }

    public void setMediaExtendedHostInfo(byte[] MeId, int masterDeviceUid, byte[][] masterIpAddress, String[] masterHostIQN) throws AgentException, EIException {
        final int MAX_ENTRY_COUNT = 1;
        byte[] out = null;
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
        byte[] output = null;
        int status;
        int addiStatus = 0;
        int sqN = 0;
        int totalCount = -1;

        byte[] extendedHostInfo = dcmd.setExtendedHostInfo(0, 0, false, masterDeviceUid, masterIpAddress, masterHostIQN);

        while (true) {
            // Room for the 44-byte reply plus one 68-byte entry, 112 bytes in all.
            out = new byte[44 + MAX_ENTRY_COUNT * 68];
            getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head, 1, 0, 0, sqN, 0, MeId, MAX_ENTRY_COUNT, null), out);

            // Fields are read after the first 16 bytes: status at 4, additional status at 6,
            // sequence number at 12, total count at 20.
            output = Tool.shiftByte(out, 16);
            status = Tool.getInt(output, 4, 2);
            addiStatus = Tool.getInt(output, 6, 2);
            // Status -1 with additional status 17 restarts the whole exchange from sequence number
            // 0, so the read is repeated before any write is tried again.
            if (status == -1 && addiStatus == 17) {
                sqN = 0;
                continue;
            }
            this.chkStatus(output);
            // The read asks for one entry only. A total count above zero means this extent already
            // carries host info, and nothing is written.
            if (Tool.getInt(output, 20, 4) > 0) {
                throw new EIException(-1, "Media has been assigned");
            }
            // The write must carry the sequence number returned by the read just before it.
            sqN = Tool.getInt(output, 12, 4);

            out = new byte[44];
            getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head, 2, 0, 0, sqN, 0, MeId, -1, extendedHostInfo), out);

            output = Tool.shiftByte(out, 16);
            status = Tool.getInt(output, 4, 2);
            addiStatus = Tool.getInt(output, 6, 2);
            if (status == -1 && addiStatus == 17) {
                sqN = 0;
                continue;
            }
            this.chkStatus(output);
            this.initAllMediaExtentId();
            return;
        }

    }

    public void unSetMediaExtendedHostInfo(byte[] MeId) throws AgentException, EIException {
        final int MAX_ENTRY_COUNT = 1;
        byte[] out = null;
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
        byte[] output = null;
        int status;
        int addiStatus = 0;
        int sqN = 0;
        int index = 0;
        int totalCount = -1;

        // Each pass reads the first remaining entry, removes it by its sequence number and index,
        // and counts down. With 3 entries the reads report 3, 2 and 1, and the decrement after the
        // last removal ends the loop without another read.
        while (totalCount != 0) {
            out = new byte[44 + MAX_ENTRY_COUNT * 68];
            getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head, 1, 0, 0, sqN, 0, MeId, MAX_ENTRY_COUNT, null), out);

            output = Tool.shiftByte(out, 16);
            status = Tool.getInt(output, 4, 2);
            addiStatus = Tool.getInt(output, 6, 2);
            if (status == -1 && addiStatus == 17) {
                sqN = 0;
                index = 0;
                continue;
            }
            this.chkStatus(output);
            // Taken fresh from every read, so the count follows what the controller still holds.
            totalCount = Tool.getInt(output, 20, 4);
            if (totalCount == 0) {
                break;
            }
            sqN = Tool.getInt(output, 12, 4);
            index = Tool.getInt(output, 16, 4);

            out = new byte[44];
            byte[] extendedHostInfo = dcmd.unSetExtendedHostInfo(0, 0);
            getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head, 2, 0, 0, sqN, index, MeId, -1, extendedHostInfo), out);

            output = Tool.shiftByte(out, 16);
            status = Tool.getInt(output, 4, 2);
            addiStatus = Tool.getInt(output, 6, 2);
            if (status == -1 && addiStatus == 17) {
                sqN = 0;
                index = 0;
                totalCount = -1;
                continue;
            }
            this.chkStatus(output);
            totalCount--;
        }
        // A failed refresh after removal is only logged, so the un-assign itself is not reported
        // as failed.
        try {
            this.initAllMediaExtentId();
        } catch (Exception ex) {
            Tool.printDebugMsg("InitAllMediaExtentId after un-assign ", ex);
        }

    }

    public byte[] getMediaExtentParameter(byte[] MeId) throws AgentException, EIException {
        byte[] out = new byte[0x44c];
        int sqN = 0;
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
        getControllerConfiguration(1, 2, dcmd.getMediaExtentParameters(head, 0, 0, MeId), out);

        byte[] output = Tool.shiftByte(out, 16);
        this.chkStatus(output);
        // The block's length is at offset 14 and its start at offset 12 of the reply, so only that
        // block is returned.
        byte[] rc = new byte[Tool.getInt(output, 14, 2)];
        System.arraycopy(output, Tool.getInt(output, 12, 2), rc, 0, rc.length);

        return rc;
    }

    public ArrayList getMediaExtendedHostInfo(MediaExtentId mediaExtentId) throws AgentException, EIException {
        ArrayList rc = new ArrayList();
        final int MAX_ENTRY_COUNT = 30;
        // One buffer sized for 30 entries of 68 bytes, reused for every page.
        byte[] out = new byte[44 + MAX_ENTRY_COUNT * 68];
        byte[] head = dcmd.getObjIdentifierKnow(objInterfaceIdCode_mediaExtentAccess);
        byte[] output = null;
        int status;
        int addiStatus = 0;
        int sqN = 0;
        int index = 0;
        int totalCount = -1;
        int getCount;

        // totalCount is -1 until the first page arrives. The loop then runs until the list reaches
        // that count, and a count of 0 ends it with an empty list.
        while (totalCount == -1 || rc.size() < totalCount) {
            getControllerConfiguration(1, 2, dcmd.mediaExtentAccessibilityManipulation(head, 1, 0, 0, sqN, 0, mediaExtentId.source, MAX_ENTRY_COUNT, null), out);

            output = Tool.shiftByte(out, 16);
            status = Tool.getInt(output, 4, 2);
            addiStatus = Tool.getInt(output, 6, 2);
            // On restart everything gathered so far is dropped and the listing begins again from
            // sequence number 0.
            if (status == -1 && addiStatus == 17) {
                sqN = 0;
                index = 0;
                totalCount = -1;
                rc.clear();
                continue;
            }
            this.chkStatus(output);
            // Only the first page's total is kept. Later pages do not change the target.
            if (totalCount == -1) {
                totalCount = Tool.getInt(output, 20, 4);
            }
            getCount = Tool.getInt(output, 24, 2);
            sqN = Tool.getInt(output, 12, 4);
            int HILO = Tool.getInt(output, 26, 2);
            index = Tool.getInt(output, 16, 4);
            // Each entry is a 16-byte header followed by three variable parts whose lengths sit at
            // offsets 6, 10 and 14 of the header. With lengths 8, 4 and 20 the entry spans 48
            // bytes and the next one starts 48 bytes later. The bound on HILO stops the walk at
            // the end of the reply.
            for (int i = 0; i < getCount && HILO < output.length; i++) {
                int HISL = Tool.getInt(output, HILO + 6, 2);
                int IPL = Tool.getInt(output, HILO + 10, 2);
                int IQL = Tool.getInt(output, HILO + 14, 2);
                ExtendedHostInfo extHostInfo = new ExtendedHostInfo(Tool.getByte(output, HILO, 16 + HISL + IPL + IQL), this, mediaExtentId);
                HILO += 16 + HISL + IPL + IQL;
                rc.add(extHostInfo);
                index++;
            }
        }
        return rc;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Device) {
            Device objDev = (Device) obj;
            // Two devices are equal when their agent IP strings and uids match.
            if (objDev.getAgent().ip.equals(this.getAgent().ip) && objDev.uid == this.uid) {
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        Device dev = new Device(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 58632, 524340, 524340, (byte) 8, false, true);
        dev.initObjInterfaceIdentifierCode();
        dev.initControllerPagesData();
        dev.initAllSASAndBASAndBAT();
        Iterator i = dev.dataManager.getEIObjects(39).iterator();
        while (i.hasNext()) {
            BAS bas = (BAS) i.next();
            int j = 0;
            BAT bat = null;
            // j counts only successful calls, so each BAS gets 128 of them. A failure waits 2
            // seconds and tries again without limit.
            while (j < 128) {
                try {
                    bat = dev.createAndGetBAT(bas.getBASUid(), 0L);
                    j++;
                } catch (Exception ex) {
                    // retry after a short pause
                    try {
                        Thread.currentThread().sleep(2000);
                    } catch (Exception ex1) {
                    }
                }
            }
        }
        dev.close();
    }

    public int getSASCount() {
        return dataManager.getEIObjects(20).size();
    }

    public int getBASCount() {
        return dataManager.getEIObjects(22).size();
    }

    public int getBATCount() {
        return dataManager.getEIObjects(23).size();
    }

    public int getSMPCount() {
        return dataManager.getEIObjects(32).size();
    }

    public int getSMSCount() {
        return dataManager.getEIObjects(31).size();
    }

    //================== Trunk Group ===============================
    /**
     * <p>判斷當前<font color="red">CTRL</font>是否支援彈性多重雙向Trunk功能。</p>
     *
     * @return boolean for determine function.
     */
    public boolean isSupportTrunkGroup() {
        // Versions compare as decimals. "03.31" parses to 3.31, so "03.40" (3.4) passes and
        // "03.30" does not. eiSpecVer must hold such a number, because Float.parseFloat throws
        // NumberFormatException for other text.
        String fw = "03.31";
        float curEIvalue = Float.parseFloat(eiSpecVer);
        return ((curEIvalue >= Float.parseFloat(fw))
                && isISCSI());
    }

    /**
     * <p>取得<font color="red">CTRL</font>上已經建立的所有彈性多重雙向Trunk群組清單。</p>
     *
     * @return 回傳所有彈性多重Trunk群組清單。<p>其中每個的{@link java.util.ArrayList}為一個Trunk群組，
     * 此Trunk群組中的每一個{@link jalterix.data.Channel}為一個Phisical Channel分別屬於此Trunk群組。
     */
    public synchronized ArrayList<ArrayList<Channel>> getAllTrunkGroups() {
        /**
         * class for Channel TG ArrayList
         */
        class myAL extends ArrayList<Channel> implements Comparable<ArrayList<Channel>> {

            public int compareTo(ArrayList<Channel> o) {
                int s1 = o.get(0).getPhysicalChannelNumber();
                for (Channel channel : o) {
                    if (channel.getPhysicalChannelNumber() < s1) {
                        s1 = channel.getPhysicalChannelNumber();
                    }
                }
                int s2 = this.get(0).getPhysicalChannelNumber();
                for (Channel channel : this) {
                    if (channel.getPhysicalChannelNumber() < s2) {
                        s2 = channel.getPhysicalChannelNumber();
                    }
                }
                if (s2 < s1) {
                    return -1;
                } else if (s2 > s1) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
        if (this.isSupportTrunkGroup() && this.supportNewIPStruc()) {
            HashMap<Object, ArrayList<Channel>> tgs = new HashMap<Object, ArrayList<Channel>>() {

                // channels sharing a key are collected into the list already stored under it
                @Override
                public ArrayList<Channel> put(Object key, ArrayList<Channel> value) {
                    ArrayList<Channel> tmp = null;
                    tmp = super.put(key, value);
                    // Each list passed in holds exactly one channel, so only element 0 is carried
                    // over before the merged list is stored back.
                    if (tmp != null && tmp.size() > 0) {
                        tmp.add(value.get(0));
                        tmp = super.put(key, tmp);
                    }
                    return tmp;
                }
            };
            Channel[] chls = this.getNetworkChannel();
            for (int i = 0; i < chls.length; i++) {
                // Logical channel number 255 is skipped here and in getISCSI_Channel.
                if (chls[i].getLogicalChannelNumber() != 255) {
                    ArrayList<Object> mech = new ArrayList<Object>();
                    ArrayList<Channel> aListCh = new ArrayList<Channel>();
                    byte[] dyIPv6En = chls[i].getV6IPEntry(mech)[0];
                    byte[] stIPv6En = chls[i].getV6IPEntry(mech)[1];
                    int[] chType = chls[i].getV6ChannelType();
                    String key = "";
                    aListCh.add(chls[i]);
                    try {
                        // Index 0 of the channel type is IPv4. Type 0 keys a channel by its trunk
                        // group id, or else by IPv4 address, mask and gateway joined together,
                        // plus the redundant set at index 2 when supported. Channels with
                        // identical settings therefore fall into one group.
                        if (chType[0] == 0) {
                            if (stIPv6En != null) {
                                String tgId = null;
                                if ((tgId = chls[i].getTrunkGroupId(stIPv6En)) != null) {
                                    key += tgId;
                                } else {
                                    key += chls[i].getIPStringArray(stIPv6En)[0];
                                    key += chls[i].getIPMaskStringArray(stIPv6En)[0];
                                    key += chls[i].getIPGateStringArray(stIPv6En)[0];
                                    if (this.supportRedundantIP()) {
                                        key += chls[i].getIPStringArray(stIPv6En)[2];
                                        key += chls[i].getIPMaskStringArray(stIPv6En)[2];
                                        key += chls[i].getIPGateStringArray(stIPv6En)[2];
                                    }
                                }
                                tgs.put(key, aListCh);
                            }
                        } else if (chType[0] > 0) {
                            if (stIPv6En != null) {
                                String tgId = null;
                                if ((tgId = chls[i].getTrunkGroupId(stIPv6En)) != null) {
                                    key += tgId;
                                    tgs.put(key, aListCh);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
            }
            ArrayList<ArrayList<Channel>> ret = new ArrayList<ArrayList<Channel>>();
            ArrayList<Channel> cur = null;
            Object[] keys = tgs.keySet().toArray();
            int i;
            for (i = 0; i < keys.length; i++) {
                // A key with a single channel is not a trunk group. Lists of two or more are
                // returned in HashMap order.
                if ((cur = tgs.get(keys[i])).size() >= 2) {
                    ret.add(cur);
                }
            }
            // Null, not an empty list, when no group exists or the feature is unsupported.
            if (ret.size() > 0) {
                return ret;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * <p>依Channel Number，取得所屬的彈性多重雙向Trunk Group List。</p>
     *
     * @param phyChannelNum Local Drive Physical Channel Number.
     * @return
     */
    public synchronized ArrayList<Channel> getTrunkGroupByChNum(int phyChannelNum) {
        // Returns a copy of the first group's list that holds the channel, with the Channel
        // objects shared, or null when no group holds it.
        boolean found = false;
        ArrayList<Channel> ret = new ArrayList<Channel>();
        ArrayList<ArrayList<Channel>> tgs = this.getAllTrunkGroups();
        if (tgs != null) {
            for (Iterator<ArrayList<Channel>> i = tgs.iterator(); i.hasNext();) {
                ArrayList<Channel> tmp = i.next();
                ret = (ArrayList<Channel>) tmp.clone();
                for (Iterator<Channel> j = tmp.iterator(); j.hasNext();) {
                    Channel c = j.next();
                    if (c.getPhysicalChannelNumber() == phyChannelNum) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }

        if (found) {
            return ret;
        } else {
            return null;
        }
    }

    /**
     * <p>取得需要選取製作成Trunk Group的候選Host Channel List。</p>
     *
     * @return
     */
    public synchronized ArrayList<Channel> getISCSI_Channel() {
        Channel[] chls = this.getNetworkChannel();
        ArrayList<Channel> ret = new ArrayList<Channel>();
        int count = 0;
        for (int i = 0; i < chls.length; i++) {
            if (chls[i].getLogicalChannelNumber() != 255) {
                ret.add(chls[i]);
            }
        }
        return ret;
    }

    /**
     * <p>依據傳進來的實際Channel Number clear兩個以上的Channel和以設定的網路參數，並且使用實體Channel Number最小之Channel的網路參數建立彈性多重與向Trunk Group。</p>
     * <p>如有特殊狀況，則會回復到原Host ID的設定。</p>
     *
     * @param phyChNums 需要彈性多重雙向的Phisical Channel Number。
     * @return 是否成功建立。
     */
    public synchronized boolean createTrunkGroup(int[] phyChNums) {
        if (phyChNums == null || phyChNums.length < 2) {
            return false;
        }
        // The smallest physical number is the master whose settings are copied. For {3, 1, 2} it
        // is 1.
        int mPhyChNum = phyChNums[0];
        for (int i = 0; i < phyChNums.length; i++) {
            if (phyChNums[i] < mPhyChNum) {
                mPhyChNum = phyChNums[i];
            }
        }
        if (mPhyChNum < 0) {
            return false;
        }

        Channel[] chls = this.getNetworkChannel();
        Channel mCh = null;
        for (int i = 0; i < chls.length; i++) {
            if (chls[i].getPhysicalChannelNumber() == mPhyChNum) {
                mCh = chls[i];
                break;
            }
        }
        if (mCh == null) {
            return false;
        }

        int majVer = 0;
        int minVer = 4;
        ArrayList<Object> mech = new ArrayList<Object>();
        byte[][] IPv6En = mCh.getV6IPEntry(mech);
        byte[] dyIPv6En = IPv6En[0];
        byte[] stIPv6En = IPv6En[1];
        int[] chType = mCh.getV6ChannelType();
        int ipv4Type = chType[0];
        int ipv6Type = chType[1];
        boolean reset = false;

        try {
            String[] ips = mCh.getIPStringArray(stIPv6En);
            String[] masks = mCh.getIPMaskStringArray(stIPv6En);
            String[] gates = mCh.getIPGateStringArray(stIPv6En);
            String mIp = null, mMask = null, mGate = null, mIpR = null, mMaskR = null,
                    mGateR = null, mV6Ip = null, mV6Mask = null, mV6Gate = null, mV6IpR = null,
                    mV6MaskR = null, mV6GateR = null;
            String emptyV4 = "0.0.0.0";
            String emptyV6 = "0::0";
            String emptyPrefix = "64";
            byte[] outputData = new byte[12];
            int mMCSGroupId = -1;
            int[] mHostIdListPr = null;
            int[] mHostIdListSl = null;

            // The MCS group id and both host id lists come from the network host channel with the
            // master's physical number. Without one, the method stops before changing anything.
            ArrayList<Channel> chs = this.dataManager.getEIObjects(10);
            Channel cHost = null;
            for (Iterator i = chs.iterator(); i.hasNext();) {
                cHost = (Channel) i.next();
                if (!cHost.isNetHost()) {
                    continue;
                }
                if (cHost.getPhysicalChannelNumber() == mPhyChNum) {
                    mMCSGroupId = cHost.getIscsiGroupIdx();
                    mHostIdListPr = cHost.getHostIdList(true);
                    mHostIdListSl = cHost.getHostIdList(false);
                    break;
                }
            }
            if (mMCSGroupId == -1) {
                return false;
            }
            // Index 0 is IPv4, 1 IPv6, 2 redundant IPv4 and 3 redundant IPv6.
            mIp = ips[0] == "" ? null : ips[0];
            mMask = masks[0] == "" ? null : masks[0];
            mGate = gates[0] == "" ? null : gates[0];
            mV6Ip = ips[1] == "" ? null : ips[1];
            mV6Mask = masks[1] == "" ? null : masks[1];
            mV6Gate = gates[1] == "" ? null : gates[1];
            if (supportRedundantIP()) {
                if (mIp != null || mMask != null || mGate != null) {
                    mIpR = ips[2] == "" ? emptyV4 : ips[2];
                    mMaskR = masks[2] == "" ? emptyV4 : masks[2];
                    mGateR = gates[2] == "" ? emptyV4 : gates[2];
                }
                if (mV6Ip != null || mV6Mask != null || mV6Gate != null) {
                    mV6IpR = ips[3] == "" ? emptyV6 : ips[3];
                    mV6MaskR = masks[3] == "" ? emptyPrefix : masks[3];
                    mV6GateR = gates[3] == "" ? emptyV6 : gates[3];
                }
            }
            int i ;
            String id = null, empty;
            // With IPv4 type 0 the master keeps its settings, and every other channel receives a
            // copy of them.
            if (ipv4Type == 0) {
                for (i = 0; i < phyChNums.length; i++) {
                    if (phyChNums[i] != mPhyChNum) {
                        this.setNetworkChannel(mIp, mMask, mGate, mV6Ip, mV6Mask, mV6Gate, mIpR, mMaskR, mGateR, mV6IpR, mV6MaskR, mV6GateR, phyChNums[i], ipv4Type, ipv6Type);
                        try {
                            // The group id goes into bits 5 to 7 under mask 0xe0. Id 3 becomes
                            // 0x60, so only ids 0 to 7 fit.
                            this.setChannelIscsiGroup(phyChNums[i], 3, 0xe0, (mMCSGroupId << 5));
                        } catch (EIException e) {
                            Tool.printDebugMsg(e);
                            // Status 0 with additional status 1 restores the saved host ids on
                            // that channel and moves on. Any other EIException returns false, and
                            // channels already changed keep their new settings.
                            if (e.status == 0 && e.addStatus == 1) {
                                reset = true;
                                this.setChannelScsiIds(phyChNums[i], mHostIdListPr, mHostIdListSl);
                            } else {
                                return false;
                            }
                        }
                    }
                }
                return true;
            } else {
                id = this.getAvailableTrunkGroupId();
                if (id == null) {
                    return false;
                }
                empty = "0.0.0.0";
                for (i = 0; i < phyChNums.length; i++) {
                    empty = "0.0.0.0";
                    if (this.supportRedundantIP()) {
                        this.setNetworkChannel(id, empty, empty, mV6Ip, mV6Mask, mV6Gate, id, empty, empty, mV6IpR, mV6MaskR, mV6GateR, phyChNums[i], 0, ipv6Type);
                    } else {
                        this.setNetworkChannel(id, empty, empty, mV6Ip, mV6Mask, mV6Gate, null, null, null, mV6IpR, mV6MaskR, mV6GateR, phyChNums[i], 0, ipv6Type);
                    }
                    // The master is not regrouped, since its group id is the one being copied.
                    if (phyChNums[i] != mPhyChNum) {
                        try {
                            this.setChannelIscsiGroup(phyChNums[i], 3, 0xe0, (mMCSGroupId << 5));
                        } catch (EIException e) {
                            Tool.printDebugMsg(e);
                            if (e.status == 0 && e.addStatus == 1) {
                                reset = true;
                                this.setChannelScsiIds(phyChNums[i], mHostIdListPr, mHostIdListSl);
                            } else {
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * <p>將邏輯Channel號碼轉為實體Channel Number。</p>
     *
     * @param logChNums
     * @return 實體Channel Number
     */
    public int[] logChNumsToPhy(int[] logChNums) {
        // Null in gives null out.
        if (logChNums == null) {
            return null;
        }
        int[] phyChNums = new int[logChNums.length];
        Channel[] hostChls = this.getHostChannel();
        // A logical number with no matching host channel leaves 0 in its slot. If several match,
        // the last one wins.
        for (int i = 0; i < logChNums.length; i++) {
            for (int j = 0; j < hostChls.length; j++) {
                if (hostChls[j].getLogicalChannelNumber() == logChNums[i]) {
                    phyChNums[i] = hostChls[j].getPhysicalChannelNumber();
                }
            }
        }
        return phyChNums;
    }

	/**
	 * Adds ports to the trunk group phyChNumsOri; fails unless the group has at least two ports
	 * and at least one port to add is not already in it.
	 */
	public synchronized boolean expandTrunkGroup(int[] phyChNumsOri, int[] phyChNumsToAdd) {
		if (phyChNumsOri == null || phyChNumsOri.length < 2 || phyChNumsToAdd == null) {
			return false;
		}
		
		/** check if we can expand */
		if (isSubset(phyChNumsOri, phyChNumsToAdd)) {
			return false;
		}
		
		//mPhyChNum is the master channel number
		int mPhyChNum = phyChNumsOri[0];
		// The master is the lowest physical channel number in the group, wherever it sits in the
		// array.
		for (int i = 0; i < phyChNumsOri.length; i++) {
			if (phyChNumsOri[i] < mPhyChNum) {
				mPhyChNum = phyChNumsOri[i];
			}
		}
		if (mPhyChNum < 0) {
			return false;
		}
		
		Channel[] chls = getNetworkChannel();
		Channel mCh = null;
		for (int i = 0; i < chls.length; i++) {
			if (chls[i].getPhysicalChannelNumber() == mPhyChNum) {
				mCh = chls[i];
				break;
			}
		}
		if (mCh == null) {
			return false;
		}
		
		//if the master port is mapped, only ports below it may be added
		if (mCh.isMapped()) {
			for (int i = 0; i < phyChNumsToAdd.length; i++) {
				if (phyChNumsToAdd[i] > mPhyChNum) {
					return false;
				}
			}
		}
		
		int majVer = 0;
		int minVer = 4;
		//the data block for querying network channel's IPv6 related settings
		ArrayList<Object> mech = new ArrayList<Object>();
		byte[][] IPv6En = mCh.getV6IPEntry(mech);
		byte[] dyIPv6En = IPv6En[0];
		byte[] stIPv6En = IPv6En[1];
		int[] chType = mCh.getV6ChannelType();
		int ipv4Type = chType[0];
		int ipv6Type = chType[1];
		boolean reset = false;
		byte[] outputData;
		try {
			String[] ips = mCh.getIPStringArray(stIPv6En);
			String[] masks = mCh.getIPMaskStringArray(stIPv6En);
			String[] gates = mCh.getIPGateStringArray(stIPv6En);
			String mIp = null;
			String mMask = null;
			String mGate = null;
			String mIpR = null;
			String mMaskR = null;
			String mGateR = null;
			String mV6Ip = null;
			String mV6Mask = null;
			String mV6Gate = null;
			String mV6IpR = null;
			String mV6MaskR = null;
			String mV6GateR = null;	
			String emptyV4 = "0.0.0.0";
			String emptyV6 = "0::0";
			String emptyPrefix = "64";

			outputData = new byte[12];
			
			int mMCSGroupId = -1;
			int[] mHostIdListPr = null;
			int[] mHostIdListSl = null;
			
			//take the MCS group and SCSI ids from the host channel with the same physical channel number
			{
				ArrayList<Channel> chs = dataManager.getEIObjects(10);
				Channel cHost = null;
				Iterator i = chs.iterator();
				while (i.hasNext()) {
					cHost = (Channel)i.next();
					if (cHost.isNetHost() && cHost.getPhysicalChannelNumber() == mPhyChNum) {
						mMCSGroupId = cHost.getIscsiGroupIdx();
						mHostIdListPr = cHost.getHostIdList(true);
						mHostIdListSl = cHost.getHostIdList(false);
						break;
					}
				}
			}
			
			// Fails before any port is changed when no host channel has the master's physical
			// number.
			if (mMCSGroupId == -1) {
				return false;
			}
			
			// Index 0 holds the IPv4 values and index 1 the IPv6 values; 2 and 3 hold the
			// redundant copies.
			mIp = ips[0]==""?null:ips[0];
			mMask = masks[0]==""?null:masks[0];
			mGate = gates[0]==""?null:gates[0];
			
			mV6Ip = ips[1]==""?null:ips[1];
			mV6Mask = masks[1]==""?null:masks[1];
			mV6Gate = gates[1]==""?null:gates[1];		

			if (supportRedundantIP()) {
				if (mIp != null || mMask != null || mGate != null) {
					mIpR = ips[2]==""?emptyV4:ips[2];
					mMaskR = masks[2]==""?emptyV4:masks[2];
					mGateR = gates[2]==""?emptyV4:gates[2];	
				}

				if (mV6Ip != null || mV6Mask != null || mV6Gate != null) {
					mV6IpR = ips[3]==""?emptyV6:ips[3];
					mV6MaskR = masks[3]==""?emptyPrefix:masks[3];
					mV6GateR = gates[3]==""?emptyV6:gates[3];
				}
			}
			
			// Type 0 copies the master's own addresses to each added port; any other type makes
			// them trunk members.
			if (ipv4Type == 0) {
				for (int i = 0; i < phyChNumsToAdd.length; i++) {
					setNetworkChannel(mIp, mMask, mGate, mV6Ip, mV6Mask, mV6Gate,
							mIpR, mMaskR, mGateR, mV6IpR, mV6MaskR, mV6GateR, phyChNumsToAdd[i], ipv4Type, ipv6Type);	
					
					try {
						// With mask 0xe0 the group id sits in bits 5 to 7, so group 3 is sent as
						// 0x60 and only ids 0 to 7 fit.
						setChannelIscsiGroup(phyChNumsToAdd[i], 3, 0xe0, mMCSGroupId<<5);
					} catch (EIException e) {
						Tool.printDebugMsg (e);
						// On status 0 with additional status 1, the master's primary and secondary
						// SCSI ids are written to the port instead of failing.
						if (e.status == 0 && e.addStatus == 1) {
							reset = true;
							setChannelScsiIds(phyChNumsToAdd[i], mHostIdListPr, mHostIdListSl);
						} else {
							return false;
						}
					}
				}
				return true;
			}
			
			//trunking
			String id = mCh.getTrunkGroupId(stIPv6En);
			if (id == null) {
				return false;
			}
			
			for (int i = 0; i < phyChNumsToAdd.length; i++) {
				String empty = "0.0.0.0";
				if (supportRedundantIP()) {
					setNetworkChannel(id, empty, empty, mV6Ip, mV6Mask, mV6Gate,
							id, empty, empty, mV6IpR, mV6MaskR, mV6GateR, phyChNumsToAdd[i], 0, ipv6Type);	
				} else {
					setNetworkChannel(id, empty, empty, mV6Ip, mV6Mask, mV6Gate,
							null, null, null,mV6IpR, mV6MaskR, mV6GateR, phyChNumsToAdd[i], 0, ipv6Type);	
				}
				
				try {
					setChannelIscsiGroup(phyChNumsToAdd[i], 3, 0xe0, mMCSGroupId<<5);
				} catch (EIException e) {
					Tool.printDebugMsg (e);
					if (e.status == 0 && e.addStatus == 1) {
						reset = true;
						setChannelScsiIds(phyChNumsToAdd[i], mHostIdListPr, mHostIdListSl);
					} else {
						return false;
					}
				}
			}
			return true;						
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * True when every value of tgt is in src; duplicates count once and an empty tgt gives true.
	 */
	public boolean isSubset(int[] src, int[] tgt) {
		HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
		for (int i = 0; i < src.length; i++) {
			map.put(new Integer(src[i]), new Boolean(true));
		}
		
		Boolean value = null;
		for (int i = 0; i < tgt.length; i++) {
			value = (Boolean)map.get(new Integer(tgt[i]));
			if (value == null) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the unused iSCSI group indexes in ascending order, from 0 up to the number of iSCSI
	 * channels minus one.
	 */
	public ArrayList<Integer> getAvailableMCSGroupid() {
		ArrayList<Integer> ret = new ArrayList<Integer>();
		boolean[] MCSids = new boolean[getISCSI_Channel().size()];
		for (int i = 0; i < MCSids.length; i++) {
			MCSids[i] = false;
		}
		
		ArrayList<Channel> chls = dataManager.getEIObjects(10);
		Iterator iterator = chls.iterator();
		Channel channel;
		while (iterator.hasNext()) {
			channel = (Channel)iterator.next();
			if (channel.isNetHost()) {
				// A host's group index must be below the iSCSI channel count or the array index
				// throws.
				MCSids[channel.getIscsiGroupIdx()] = true;
			}
		}
		
		for (int i = 0; i < MCSids.length; i++) {
			if (!MCSids[i]) {
				ret.add(new Integer(i));
			}
		}
		
		return ret;
	}
	
	/**
	 * Splits a trunk group back into single ports; the master must not be mapped.
	 */
	public synchronized boolean deleteTrunkGroup(int[] phyChNums) {
		
		if (phyChNums == null || phyChNums.length < 2) {
			return false;
		}
		
		//mPhyChNum is the master channel number
		int mPhyChNum = phyChNums[0];
		for (int i = 0; i < phyChNums.length; i++) {
			if (phyChNums[i] < mPhyChNum) {
				mPhyChNum = phyChNums[i];
			}
		}
		if (mPhyChNum < 0) {
			return false;
		}
		
		Channel[] chls = getNetworkChannel();
		Channel mCh = null;
		for (int i = 0; i < chls.length; i++) {
			if (chls[i].getPhysicalChannelNumber() == mPhyChNum) {
				mCh = chls[i];
				break;
			}
		}
		if (mCh == null) {
			return false;
		}
		
		//The master port can't be mapped
		if (mCh.isMapped()) {
			return false;
		}
		
		int majVer = 0;
		int minVer = 4;
		//the data block for querying network channel's IPv6 related settings
		ArrayList<Object> mech = new ArrayList<Object>();
		byte[][] IPv6En = mCh.getV6IPEntry(mech);
		byte[] dyIPv6En = IPv6En[0];
		byte[] stIPv6En = IPv6En[1];
		int[] chType = mCh.getV6ChannelType();
		int ipv4Type = chType[0];	
		int ipv6Type = chType[1];	
		boolean reset = false;
		byte[] outputData;

		//fail if no MCS group is available
		ArrayList<Integer> MCSids = getAvailableMCSGroupid();
		if (MCSids.size() == 0) {
			return false;
		}
		
		try {
			String[] ips = mCh.getIPStringArray(stIPv6En);
			String[] masks = mCh.getIPMaskStringArray(stIPv6En);
			String[] gates = mCh.getIPGateStringArray(stIPv6En);
			String mIp = null;
			String mMask = null;
			String mGate = null;
			String mIpR = null;
			String mMaskR = null;
			String mGateR = null;
			String mV6Ip = null;
			String mV6Mask = null;
			String mV6Gate = null;
			String mV6IpR = null;
			String mV6MaskR = null;
			String mV6GateR = null;
			String emptyV4 = "0.0.0.0";
			String emptyV6 = "0::0";
			String emptyPrefix = "64";
			outputData = new byte[12];
			
			boolean changeAll = false;
			// With enough free groups for every port the master also gets a new group; otherwise
			// it keeps its own.
			if (MCSids.size() >= phyChNums.length) {
				changeAll = true;
			}
			
			mIp = ips[0]==""?null:ips[0];
			mMask = masks[0]==""?null:masks[0];
			mGate = gates[0]==""?null:gates[0];
			
			mV6Ip = ips[1]==""?null:ips[1];
			mV6Mask = masks[1]==""?null:masks[1];
			mV6Gate = gates[1]==""?null:gates[1];		
			
			if (supportRedundantIP()) {
				if (mIp != null) {
					mIpR = ips[2]==""?emptyV4:ips[2];
					mMaskR = masks[2]==""?emptyV4:masks[2];
					mGateR = gates[2]==""?emptyV4:gates[2];	
				}

				if (mV6Ip != null) {
					mV6IpR = ips[3]==""?emptyV6:ips[3];
					mV6MaskR = masks[3]==""?emptyPrefix:masks[3];
					mV6GateR = gates[3]==""?emptyV6:gates[3];
				}
			}
			
			if (ipv4Type == 0) {
				for (int i = 0; i < phyChNums.length; i++) {
					if (phyChNums[i] != mPhyChNum) {
						// Non-master ports are cleared to all-null addresses and type 1.
						setNetworkChannel(null, null, null, null, null, null, null, null, null, null, null,
								null, phyChNums[i], 1, 1);
					}
					if (phyChNums[i] != mPhyChNum || changeAll) {
						try {
							// When the free groups run out, remove throws, the outer catch returns
							// false, and the ports already handled stay changed.
							int mId = MCSids.remove(0).intValue(); 
							setChannelIscsiGroup(phyChNums[i], 3, 0xe0, mId<<5);
						} catch (EIException e) {						
							if (e.status == 0 && e.addStatus == 1) {
								reset = true;
							} else {
								return false;
							}
						}
					}
				}
				return true;
			}
			
			for (int i = 0; i < phyChNums.length; i++) {
				if (phyChNums[i] != mPhyChNum) {
					//init
					setNetworkChannel(null, null, null, null,	null, null, null, null,	null, null, null, null, phyChNums[i], 1, 1);
				} else {
					// In a trunk the master keeps its IPv6 settings but its IPv4 settings are
					// cleared.
					setNetworkChannel(null, null, null, mV6Ip, mV6Mask, mV6Gate,
							null, null, null, mV6IpR, mV6MaskR, mV6GateR, phyChNums[i], 1, ipv6Type);					
				}
				
				if (phyChNums[i] != mPhyChNum || changeAll) {
					try {
						int mId = MCSids.remove(0).intValue(); 
						setChannelIscsiGroup(phyChNums[i], 3, 0xe0, mId<<5);
					} catch (EIException e) {						
						if (e.status == 0 && e.addStatus == 1) {
							reset = true;
						} else {
							return false;
						}
					}
				}
			}
			return true;						
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	public synchronized boolean shrinkTrunkGroup(int[] phyChNumsOri, int[] phyChNumsToRem) {
		
		// At least two ports must remain: from four ports, removing two is allowed, removing three
		// is not.
		if (phyChNumsOri == null || phyChNumsOri.length < 2 || phyChNumsToRem == null || (phyChNumsOri.length - phyChNumsToRem.length) < 2) {
			return false;
		}
		
		/** check if we can shrink */
		if (!isSubset(phyChNumsOri, phyChNumsToRem)) {
			return false;
		}
		
		//mPhyChNum is the master channel number
		int mPhyChNum = phyChNumsOri[0];
		for (int i = 0; i < phyChNumsOri.length; i++) {
			if (phyChNumsOri[i] < mPhyChNum) {
				mPhyChNum = phyChNumsOri[i];
			}
		}
		if (mPhyChNum < 0) {
			return false;
		}
		
		Channel[] chls = getNetworkChannel();
		Channel mCh = null;
		for (int i = 0; i < chls.length; i++) {
			if (chls[i].getPhysicalChannelNumber() == mPhyChNum) {
				mCh = chls[i];
				break;
			}
		}
		if (mCh == null) {
			return false;
		}
		
		int majVer = 0;
		int minVer = 4;
		int[] chType = mCh.getV6ChannelType();
		int ipv4Type = chType[0];	
		int ipv6Type = chType[1];
		boolean reset = false;
		byte[] outputData;
		
		//fail if no MCS group is available
		ArrayList<Integer> MCSids = getAvailableMCSGroupid();
		if (MCSids.size() == 0) {
			return false;
		}
		
		try {
			String mIp = null;
			String mMask = null;
			String mGate = null;
			String mIpR = null;
			String mMaskR = null;
			String mGateR = null;
			String mV6Ip = null;
			String mV6Mask = null;
			String mV6Gate = null;
			String mV6IpR = null;
			String mV6MaskR = null;
			String mV6GateR = null;
			outputData = new byte[12];
			
			for (int i = 0; i < phyChNumsToRem.length; i++) {
				// Each port removed must be a host-mode network channel that is not mapped; ports
				// earlier in the list are already changed when a later one fails.
				Channel ch = getChannelObjectByPhy(phyChNumsToRem[i], 1);
				if (ch == null) {
					return false;
				}
				if (ch.isMapped()) {
					return false;
				}
				
				setNetworkChannel(mIp, mMask, mGate, mV6Ip, mV6Mask, mV6Gate,
						mIpR, mMaskR, mGateR, mV6IpR, mV6MaskR, mV6GateR, phyChNumsToRem[i], 1, 1);
				
				try {
					int mId = MCSids.remove(0).intValue();
					setChannelIscsiGroup(phyChNumsToRem[i], 3, 0xe0, mId<<5);
				} catch (EIException e) {						
					if (e.status == 0 && e.addStatus == 1) {
						reset = true;
					} else {
						return false;
					}
				}
			}			
			return true;						
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns the first free trunk group id as an address, or null when all 15 are in use.
	 */
	public synchronized String getAvailableTrunkGroupId() {
		String ret = null;
		
		boolean[] tgIdInUse = new boolean[15];			
		for (int i = 0; i < tgIdInUse.length; i++) {
			tgIdInUse[i] = false;
		}
		Channel[] chls = getNetworkChannel();
		for (int i = 0; i < chls.length; i++) {
			// Channels with logical number 0xff are not counted.
			if (chls[i].getLogicalChannelNumber() == 0xff) {
				continue;
			}
			
			ArrayList<Object> mech = new ArrayList<Object>();
			byte[] dyIPv6En = chls[i].getV6IPEntry(mech)[0];
			byte[] stIPv6En = chls[i].getV6IPEntry(mech)[1];
			int[] chType = chls[i].getV6ChannelType();
			int ipv4Type = chType[0];	
			try {
				String tgId = chls[i].getTrunkGroupId(stIPv6En);
				if (tgId != null) {
					//the group index is the high nibble of the last address byte
					byte i4rd = (byte)((InetAddress.getByName(tgId).getAddress()[3] & 0xff)>>4);
					// The shift yields 0 to 15; 15 is ignored, so only ids 0 to 14 are tracked.
					if (0 <= i4rd && i4rd <= 14) {
						tgIdInUse[(int)i4rd] = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		for (int j = 0; j < tgIdInUse.length; j++) {
			if (!tgIdInUse[j]) {
				ret = "255.255.255."+Integer.toString(j<<4|(0xf));
				break;
			}
		}
		
		return ret;
	}
	
	//index, mask, value
	public synchronized void setChannelIscsiGroup(int phyChNum, int index, int mask, int value) 
											throws AgentException, EIException {
		int maj = 0;
		int min = 2;
		byte[] cmdBlock;
		
		//set value
		byte[] dataBlock = new byte[12];
		byte[] outputData = new byte[8];
	    
		//set the request
	    Tool.setValue (dataBlock, index, 0, 4);
	    Tool.setValue (dataBlock, mask, 4, 4);
	    Tool.setValue (dataBlock, value, 8, 4);
		cmdBlock = cmd.setChannelData(phyChNum, 0, 
				maj, min, dataBlock);
		
		//throws AgentException
		agent.ndPassThrough(cmdBlock, outputData, deviceID);
	
		//check result
		int op = Tool.getInt (outputData, 2, 2);
		int status = Tool.getInt (outputData, 4, 2);
		int addstatus = Tool.getInt (outputData, 6, 2);
		// Status 0 with additional status 1 is thrown as EIException before chkStatus sees it;
		// callers treat it as a recoverable case.
		if (status == 0 && addstatus == 1)
			throw new EIException (status, addstatus, op);	    
	    
	    chkStatus(outputData);
	}

	public synchronized void setChannelScsiIds(int phyChNum, int[] pids, int[] sids) 
											throws AgentException, EIException {
		int maj = 1;
		int min = 1;
		byte[] cmdBlock;
		
		//set value
		byte[] dataBlock = new byte[12];
		byte[] outputData = new byte[12];
		
		int pidMap = 0;
		int sidMap = 0;
		
		//calculate pidMap
		int base = 0;
		for (int i = 0; pids != null && i < pids.length; i++) {
			// For a non-negative id the bit set is id mod 16: id 18 gives base 1 and bit 2, so ids
			// 2 and 18 share a bit.
			base = (int)Math.ceil(pids[i]/16);
			pidMap |= 1<<(pids[i]-base*16);
		}
		//calculate sidMap
		for (int i = 0; sids != null && i < sids.length; i++) {
			base = (int)Math.ceil(sids[i]/16);
			sidMap |= 1<<(sids[i]-base*16);
		}
	    
		//set the request
	    Tool.setValue (dataBlock, 4, 0, 4);
	    Tool.setValue (dataBlock, 0, 4, 4);
	    Tool.setValue (dataBlock, pidMap, 8, 2);
	    Tool.setValue (dataBlock, sidMap, 10, 2);
		cmdBlock = cmd.setChannelData(phyChNum, 0, 
				maj, min, dataBlock);
		
		//throws AgentException
		agent.ndPassThrough(cmdBlock, outputData, deviceID);
	
		//check result
		chkStatus(outputData);
	}
	
	/**
	 * driveOrhostMode is compared with the low bit of the channel mode, so only 0 or 1 can match;
	 * null when no network channel fits.
	 */
	public synchronized Channel getChannelObjectByPhy(int phyChNum, int driveOrhostMode) {
		Channel chl = null;
		Channel tt = null;
		
		ArrayList chls = dataManager.getEIObjects(10);
		Iterator i = chls.iterator();
		while (i.hasNext()) {
			tt = (Channel)i.next();
			if (tt.getPhysicalChannelNumber() == phyChNum &&
				(tt.getChannelType() == Channel.Network) && 
				((tt.getChannelMode()&1) == driveOrhostMode)) {
				chl = tt;
				break;
			}
		}
		
		return chl;
	}
	
	public boolean isNewSystem() {
		ArrayList lds = dataManager.getEIObjects(12);
		
		if (lds.size() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The device counts as mapped if any host LUN map or LUN filter exists.
	 */
	public synchronized boolean isDeviceMapped() {
		ArrayList luns = dataManager.getEIObjects(DataManager.HOST_LUN_MAP);
		ArrayList lunFilters = dataManager.getEIObjects(DataManager.LUN_FILTER);
		if (luns.size() == 0 && lunFilters.size() == 0) {
			return false;
		}
		
		return true;
	}
	
	public synchronized void setStatusControllerShutdown(boolean isDown) {
		isControllerShutdown = isDown;
	}
	
	public long getVVContainerReqSize(long vvSize) {
		long rc = 0;
		// Each whole 2^28 of vvSize adds 512, with at least 512, then 128 more: 2^30 gives
		// 4*512+128 = 2176, and anything below 2^28 gives 640.
		rc = vvSize >> 28;
		rc *= 512;
		if (rc == 0) {
			rc = 512;
		}
		rc += 128;
		
		return rc;
	}
	
	public ArrayList<SMP> getSMPsBySrcBATUid(long vvID) {
		ArrayList<SMP> rc = new ArrayList<SMP>();
		ArrayList<SMP> SMPs = dataManager.getEIObjects(32);
		int y = SMPs.size();
		SMP smp = null;
		SMS sms;
		for (int x = 0; x < y; x++) {
			smp = SMPs.get(x);
			
			// Pairs without a source SMS are skipped.
			sms = smp.getSrcSMS();
			if (sms == null) {
				continue;
			}
			
			if (sms.getAffLogicalMediaId() == vvID) {
				rc.add(smp);
			}
		}
		return rc;
	}
	
	public ArrayList<SMP> getSMPsByDstBATUid(long vvID) {
		ArrayList<SMP> rc = new ArrayList<SMP>();
		ArrayList<SMP> SMPs = dataManager.getEIObjects(32);
		int y = SMPs.size();
		SMP smp = null;
		SMS sms;
		for (int x = 0; x < y; x++) {
			smp = SMPs.get(x);
			
			sms = smp.getDestSMS();
			if (sms == null) {
				continue;
			}
			
			if (sms.getAffLogicalMediaId() == vvID) {
				rc.add(smp);
			}
		}
		return rc;
	}
	
	/**
	 * Returns -1 when the list is empty.
	 */
	public int getMaxVLvIndex() {
		ArrayList<SAS> sasList = dataManager.getEIObjects(20);
		SAS sas;
		int vlvindex = 0;
		int largest = -1;

		for (int i = 0; i < sasList.size(); i++) {
			sas = sasList.get(i);
			vlvindex = sas.getVLvIndexValue();
			if (vlvindex > largest) {
				largest = vlvindex;
			}
		}
		
		return largest;
	}
}
