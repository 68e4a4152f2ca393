package jalterix;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.data.AgentConfig;
import jalterix.data.DataManager;
import jalterix.data.LdOpSetting;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import jalterix.message.CreateGeneralTargetCmd;
import jalterix.message.SystemFunction;
import jalterix.view.model.ParseDef;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import tool.CaseInsensitiveProperties;
import tool.Tool;
import tool.UnicodeProperties;

public class Device implements Cloneable {

    public class SlotInfor {

        public int chl;
        public int id;

        public SlotInfor(int chl, int id) {
            this.chl = chl;
            this.id = id;
        }
    };
    Agent agent;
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
    public int uid;
    public int deviceID;
    public String modelName;
    public String name;
    public int path;
    public int type;

    public int numOfTab = 3;
    public int[] numOfRow = {4, 4, 4};
    public int[] numOfCol = {4, 4, 4};
    public ParseDef[] modelDef;
    public int[] rotate_angel = new int[3];

    /**
     * synchronized map for multithread access
     */
    public ConcurrentHashMap SAFTEDevices = new ConcurrentHashMap(
            new HashMap());
    /*
     * new data manager
     */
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

    String eiSpecVer = "";
    public boolean support347FW = false;
    public boolean support348FW = false;
    public boolean support349FW = false;
    public boolean support351FW = false;
    public boolean support361FW = false;
    public boolean support371FW = false;
    public boolean support377FW = false;
    public boolean support381FW = false;
    public boolean supportFruId = true;
    public boolean supportSnapshot = false;
    public boolean assignByControllerSlot = false;
    public boolean supportMediaExtentAccess = false;
    public boolean supportIscsiIQN = true;
    public int objInterfaceIdCode = -1;
    public int objInterfaceIdCode_mediaExtentAccess = -1;
    /**
     * Base time for each device
     */
    public static long BASETIME = 946598400;
    public static Properties setsDef = new Properties();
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
    public int powerSavingGlobalIdleIdentifier = -1;
    public int powerSavingGlobalSleepIdentifier = -1;

    public boolean isTestSupportNewFilter = false;
    public boolean isSupportNewFilter = false;

    private int numOfiLun = 1;
    public AgentConfig agentConfig = new AgentConfig();
    public int redundantSerialNumber = -1;
    public boolean isControllerShutdown = false;
    public int dummyKeyType = 0;
    public static final long[] maxSectionCount = {0x80000000L, 0x20000000L, 0x08000000L};
    public static final int[] dataAreaSectionSize = {14, 13, 12};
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
}
