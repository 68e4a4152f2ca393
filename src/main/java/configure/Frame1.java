/*
 * Builds a fixed-size Swing window of nested tabs that edits an agent.ini settings file one
 * section at a time: PRIMARY, SECONDARY, NPC, EVENT_LOG, FAX, PAGER, EMAIL, SNMP_TRAP and
 * BROADCAST. The constructor places every component with absolute bounds and finds the file,
 * either through an install-path lookup on Windows or from the first command-line argument. It
 * then calls loadcfg, whose init methods copy each section's keys into text fields, check boxes,
 * combo boxes and receiver tables. The small adapter classes at the end each forward one Swing
 * event to one handler method here. Those handlers filter typed characters, add or remove table
 * rows and set the shared ischanged flag. savedata writes every section back from the widgets,
 * saves the file, and runs a timer-driven progress dialog that can end the program when it
 * finishes.
 */
package configure;

import InforTrend.InforTrend_2;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;

/**
 * Holds every widget as a field so the init, handler and save methods can reach it directly.
 * ischanged, cfgfile, isApplet, sys_close and the timer are the state those methods share.
 */
public class Frame1 extends JFrame {

    /**
     * Static, so all frames share it; in this class it is read only once, for the window title
     * under the key Configure.
     */
    public static Resource res = new Resource("Res_Bundle.str");
    JPanel contentPane;
    JTabbedPane jTabbedPane1 = new JTabbedPane();
    JPanel jPanel1 = new JPanel();
    JPanel jPanel2 = new JPanel();
    JPanel jPanel3 = new JPanel();
    JTabbedPane jTabbedPane2 = new JTabbedPane();
    JPanel jPanel4 = new JPanel();
    JPanel jPanel5 = new JPanel();
    JPanel jPanel6 = new JPanel();
    JPanel jPanel7 = new JPanel();
    JPanel jPanel8 = new JPanel();
    JPanel jPanel9 = new JPanel();
    JPanel jPanel10 = new JPanel();
    JButton jButton1 = new JButton();
    JTabbedPane jTabbedPane3 = new JTabbedPane();
    JPanel jPanel11 = new JPanel();
    JPanel jPanel12 = new JPanel();
    JLabel jLabel1 = new JLabel();
    JTextField jTextField1 = new JTextField();
    JCheckBox jCheckBox1 = new JCheckBox();
    JScrollPane jScrollPane1 = new JScrollPane();
    JTable jTable1 = new JTable();
    JLabel jLabel6 = new JLabel();
    JTextField jTextField5 = new JTextField();
    JLabel jLabel7 = new JLabel();
    JTextField jTextField6 = new JTextField();
    JButton jButton2 = new JButton();
    JButton jButton3 = new JButton();
    JTextField jTextField7 = new JTextField();
    JLabel jLabel8 = new JLabel();
    JLabel jLabel9 = new JLabel();
    JTextField jTextField8 = new JTextField();
    JTextField jTextField9 = new JTextField();
    JLabel jLabel10 = new JLabel();
    JTextField jTextField10 = new JTextField();
    JLabel jLabel11 = new JLabel();
    JLabel jLabel12 = new JLabel();
    JTextField jTextField11 = new JTextField();
    JCheckBox jCheckBox2 = new JCheckBox();
    JComboBox jComboBox2 = new JComboBox<>();
    JLabel jLabel13 = new JLabel();
    JTabbedPane jTabbedPane4 = new JTabbedPane();
    JPanel jPanel13 = new JPanel();
    JPanel jPanel14 = new JPanel();
    JScrollPane jScrollPane2 = new JScrollPane();
    JTable jTable2 = new JTable();
    JLabel jLabel14 = new JLabel();
    JTextField jTextField12 = new JTextField();
    JComboBox jComboBox3 = new JComboBox<>();
    JLabel jLabel15 = new JLabel();
    JButton jButton4 = new JButton();
    JButton jButton5 = new JButton();
    JCheckBox jCheckBox3 = new JCheckBox();
    JLabel jLabel16 = new JLabel();
    JTextField jTextField13 = new JTextField();
    JTabbedPane jTabbedPane5 = new JTabbedPane();
    JLabel jLabel18 = new JLabel();
    JTextField jTextField14 = new JTextField();
    JPanel jPanel16 = new JPanel();
    JCheckBox jCheckBox4 = new JCheckBox();
    JPanel jPanel17 = new JPanel();
    JPanel jPanel18 = new JPanel();
    JCheckBox jCheckBox5 = new JCheckBox();
    JTabbedPane jTabbedPane6 = new JTabbedPane();
    JLabel jLabel111 = new JLabel();
    JTextField jTextField17 = new JTextField();
    JButton jButton8 = new JButton();
    JScrollPane jScrollPane4 = new JScrollPane();
    JPanel jPanel19 = new JPanel();
    JTable jTable4 = new JTable();
    JLabel jLabel110 = new JLabel();
    JLabel jLabel112 = new JLabel();
    JTextField jTextField16 = new JTextField();
    JComboBox jComboBox5 = new JComboBox<>();
    JButton jButton9 = new JButton();
    JLabel jLabel113 = new JLabel();
    JTextField jTextField18 = new JTextField();
    JTextField jTextField19 = new JTextField();
    JLabel jLabel114 = new JLabel();
    JPanel jPanel110 = new JPanel();
    JCheckBox jCheckBox6 = new JCheckBox();
    JLabel jLabel116 = new JLabel();
    JTabbedPane jTabbedPane7 = new JTabbedPane();
    JTextField jTextField111 = new JTextField();
    JTable jTable5 = new JTable();
    JButton jButton10 = new JButton();
    JTextField jTextField110 = new JTextField();
    JLabel jLabel115 = new JLabel();
    JScrollPane jScrollPane5 = new JScrollPane();
    JPanel jPanel111 = new JPanel();
    JComboBox jComboBox6 = new JComboBox<>();
    JButton jButton11 = new JButton();
    JLabel jLabel117 = new JLabel();
    JTable jTable6 = new JTable();
    JButton jButton12 = new JButton();
    JTextField jTextField112 = new JTextField();
    JLabel jLabel119 = new JLabel();
    JTabbedPane jTabbedPane8 = new JTabbedPane();
    JPanel jPanel112 = new JPanel();
    JScrollPane jScrollPane6 = new JScrollPane();
    JPanel jPanel113 = new JPanel();
    JComboBox jComboBox7 = new JComboBox<>();
    JButton jButton13 = new JButton();
    JCheckBox jCheckBox7 = new JCheckBox();
    JLabel jLabel1110 = new JLabel();
    String[] args = null;
    /**
     * Upper-cased so the startsWith("WIN") checks match however the JVM spells the name. The check
     * picks the install-path lookup, makes the fax and pager device fields read-only, and skips
     * saving DEVICE and LOCAL_STATION_ID.
     */
    String localOsName = System.getProperty("os.name").toUpperCase();
    String localOsVersion = System.getProperty("os.version").toUpperCase();
    JPanel jPanel20 = new JPanel();
    JLabel jLabel4 = new JLabel();
    JLabel jLabel3 = new JLabel();
    JTextField jTextField3 = new JTextField();
    JTextField jTextField2 = new JTextField();
    JTextField jTextField4 = new JTextField();
    JLabel jLabel5 = new JLabel();
    JLabel jLabel2 = new JLabel();
    JComboBox jComboBox1 = new JComboBox<>();
    /**
     * Dirty flag. Edit handlers and the character filters set it. It is cleared after loading, by
     * Apply, and just before the save prompt, so a later close or OK exits without asking again.
     */
    boolean ischanged = false;
    JButton jButton14 = new JButton();
    /**
     * Column titles for the receiver tables. header2 serves both phone-number models: jTableModel2
     * for FAX and jTableModel3 for PAGER.
     */
    String[] header1 = {"Host Name", "Port Number"};
    PanelTableModel jTableModel1 = new PanelTableModel(header1);
    String[] header2 = {"Phone Number", "Severity"};
    PanelTableModel jTableModel2 = new PanelTableModel(header2);
    PanelTableModel jTableModel3 = new PanelTableModel(header2);
    String[] header4 = {"Receiver", "Severity"};
    PanelTableModel jTableModel4 = new PanelTableModel(header4);
    String[] header5 = {"Trap Receivers", "Severity"};
    PanelTableModel jTableModel5 = new PanelTableModel(header5);
    String[] header6 = {"Host IP", "Severity"};
    PanelTableModel jTableModel6 = new PanelTableModel(header6);
    JButton jButton6 = new JButton();
    JLabel jLabel19 = new JLabel();
    JComboBox jComboBox4 = new JComboBox<>();
    JButton jButton7 = new JButton();
    JLabel jLabel17 = new JLabel();
    JTable jTable3 = new JTable();
    JTextField jTextField15 = new JTextField();
    JPanel jPanel15 = new JPanel();
    JScrollPane jScrollPane3 = new JScrollPane();
    JTextField jTextField113 = new JTextField();
    JLabel jLabel118 = new JLabel();
    /**
     * Assigned once in jbInit and passed to loadcfg and savedata. If jbInit throws before the path
     * is resolved, it stays null, because the constructor only prints the exception.
     */
    IniFile cfgfile = null;
    String localname;
    JCheckBox jCheckBox8 = new JCheckBox();
    boolean isApplet;
    String hostIp;
    ProgressDialog dlgProgress;
    /**
     * Fires every 250 ms into TimerListener once savedata starts it. A full run of 100 ticks lasts
     * about 25 seconds.
     */
    Timer timer = new Timer(250, new TimerListener());
    /**
     * Set when the user agrees to save during close or OK. TimerListener then ends the program
     * after the progress run instead of leaving the window open.
     */
    boolean sys_close = false;
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel panSsl = new JPanel();
    public String agent_ip = "";
    public String passwd = "";
    /**
     * Chooses between the two success messages in TimerListener. At its default of false, the
     * message that asks for a controller restart is shown.
     */
    boolean restartSuccess = false;
    private Map imageMap = Collections.synchronizedMap(new HashMap());
    JLabel jLabel1111 = new JLabel();
    JComboBox jComboBox8 = new JComboBox<>();
    JLabel jLabel1112 = new JLabel();
    JComboBox jComboBox9 = new JComboBox<>();
    JComboBox jComboBox10 = new JComboBox<>();
    JLabel jLabel1113 = new JLabel();

    //Construct the frame
    public Frame1(String[] args) {
        // Stored before jbInit because jbInit reads args.length and args[0].
        this.args = args;
        // Enables window events so processWindowEvent receives WINDOW_CLOSING and can prompt
        // before exiting.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            // Any exception from layout or file setup is only printed. The frame is still
            // constructed, possibly with cfgfile unset and the tables empty.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Component initialization
    private void jbInit() throws Exception {

        // The layout is null throughout, so each component sits at its setBounds rectangle. The
        // frame is fixed at 500 by 400 and not resizable, which keeps those coordinates inside the
        // window.
        contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(null);
        this.setResizable(false);
        this.setSize(new Dimension(500, 400));
        this.setTitle(res.getString("Configure"));
        jTabbedPane1.setTabPlacement(JTabbedPane.TOP);
        jTabbedPane1.setDebugGraphicsOptions(0);
        jTabbedPane1.setOpaque(false);
        jTabbedPane1.setBounds(new Rectangle(3, 4, 495, 326));
        jPanel1.setLayout(null);
        jPanel2.setLayout(null);
        jPanel3.setLayout(null);
        jTabbedPane2.setBounds(new Rectangle(1, 1, 489, 295));
        jPanel4.setLayout(null);
        jPanel5.setLayout(null);
        jPanel6.setLayout(null);
        jPanel7.setLayout(null);
        jPanel8.setLayout(null);
        jPanel10.setBorder(BorderFactory.createRaisedBevelBorder());
        jPanel10.setBounds(new Rectangle(4, 329, 494, 37));
        jPanel10.setLayout(null);
        jButton1.setText("OK");
        jButton1.setBounds(new Rectangle(262, 7, 77, 25));
        // OK uses an ActionListener, so keyboard activation of the button triggers it as well as a
        // mouse click. The Add and Remove buttons listen only for mouseClicked.
        jButton1.addActionListener(new Frame1_jButton1_actionAdapter(this));
        jTabbedPane3.setBounds(new Rectangle(1, 0, 488, 297));
        jPanel11.setLayout(null);
        jPanel12.setLayout(null);
        jLabel1.setPreferredSize(new Dimension(120, 21));
        jLabel1.setText("Port Number:");
        jLabel1.setBounds(new Rectangle(46, 13, 93, 17));
        jTextField1.setMaximumSize(new Dimension(2147483647, 2147483647));
        jTextField1.setFocusAccelerator('1');
        jTextField1.setText("");
        jTextField1.setBounds(new Rectangle(163, 10, 90, 24));
        // The focus adapter overrides no method. The key adapter on the next line is what limits
        // this field to digits.
        jTextField1.addFocusListener(new Frame1_jTextField1_focusAdapter(this));
        jTextField1.addKeyListener(new Frame1_jTextField1_keyAdapter(this));
        jCheckBox1.setPreferredSize(new Dimension(120, 21));
        jCheckBox1.setActionCommand("Enable Redundant: ");
        jCheckBox1.setHorizontalTextPosition(SwingConstants.LEADING);
        jCheckBox1.setText("Enable Redundant: ");
        jCheckBox1.setBounds(new Rectangle(42, 39, 195, 25));
        jCheckBox1.addItemListener(new Frame1_jCheckBox1_itemAdapter(this));
        jScrollPane1.setAutoscrolls(true);
        jScrollPane1.setBounds(new Rectangle(253, 4, 227, 263));
        jTable1.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        jTable1.setGridColor(Color.gray);

        jLabel6.setBounds(new Rectangle(8, 23, 94, 17));
        jLabel6.setText("Host Name:");
        jTextField5.setText("");
        jTextField5.setBounds(new Rectangle(100, 22, 114, 24));
        jLabel7.setBounds(new Rectangle(8, 66, 91, 17));
        jLabel7.setText("Port Number:");
        jTextField6.setBounds(new Rectangle(100, 64, 85, 24));
        // Default port for a new entry in the secondary list. initprimary fills in the same value
        // when a HOSTn entry lacks a port.
        jTextField6.setText("58633");
        jButton2.setText("Add");
        // mouseClicked fires only for a pointer press and release on the button, so Add and Remove
        // do not react to the space key.
        jButton2.addMouseListener(new Frame1_jButton2_mouseAdapter(this));
        jButton2.setBounds(new Rectangle(9, 127, 103, 25));
        jButton3.setText("Remove");
        jButton3.addMouseListener(new Frame1_jButton3_mouseAdapter(this));
        jButton3.setBounds(new Rectangle(123, 127, 103, 25));
        jTextField7.setText("");
        jTextField7.setBounds(new Rectangle(177, 79, 85, 24));
        jLabel8.setText("Host Name:");
        jLabel8.setBounds(new Rectangle(32, 40, 125, 17));
        jLabel9.setText("Port Number:");
        jLabel9.setBounds(new Rectangle(29, 83, 130, 17));
        jTextField8.setBounds(new Rectangle(177, 40, 114, 24));
        jTextField8.setText("");
        jTextField9.setBounds(new Rectangle(178, 122, 47, 24));
        jTextField9.setText("");
        jLabel10.setBounds(new Rectangle(27, 124, 135, 17));
        jLabel10.setText("Event Polling Period:");
        jTextField10.setText("");
        jTextField10.setBounds(new Rectangle(122, 71, 85, 24));
        jLabel11.setText("Host Name:");
        jLabel11.setBounds(new Rectangle(31, 29, 83, 17));
        jLabel12.setText("Port Number:");
        jLabel12.setBounds(new Rectangle(31, 72, 83, 17));
        jTextField11.setBounds(new Rectangle(123, 28, 114, 24));
        jTextField11.setText("");
        jCheckBox2.setHorizontalTextPosition(SwingConstants.LEADING);
        jCheckBox2.setText("Enabled: ");
        jCheckBox2.setBounds(new Rectangle(35, 21, 108, 25));
        // A ChangeListener on a check box also fires on rollover, arm and press, not only on
        // selection. Hovering over or pressing this box therefore sets ischanged too.
        jCheckBox2.addChangeListener(new Frame1_jCheckBox2_changeAdapter(this));
        jComboBox2.setBounds(new Rectangle(113, 62, 42, 23));
        jComboBox2.addItemListener(new Frame1_jComboBox2_itemAdapter(this));
        jLabel13.setText("Severity:");
        jLabel13.setBounds(new Rectangle(40, 68, 68, 17));
        jTabbedPane4.setBounds(new Rectangle(0, 1, 484, 265));
        jPanel13.setLayout(null);
        jPanel14.setLayout(null);
        jScrollPane2.setBounds(new Rectangle(247, 3, 224, 223));
        jScrollPane2.setAutoscrolls(true);
        jTable2.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        jTable2.setGridColor(Color.gray);
        jLabel14.setText("Phone Number:");
        jLabel14.setBounds(new Rectangle(10, 28, 94, 17));
        jTextField12.setText("");
        jTextField12.setBounds(new Rectangle(103, 25, 136, 23));
        jComboBox3.setBounds(new Rectangle(103, 60, 51, 23));
        jLabel15.setOpaque(false);
        jLabel15.setText("Severity:");
        jLabel15.setBounds(new Rectangle(11, 66, 75, 17));
        jButton4.setText("Add");
        jButton4.addMouseListener(new Frame1_jButton4_mouseAdapter(this));
        jButton4.setBounds(new Rectangle(17, 146, 103, 25));
        jButton5.setText("Remove");
        jButton5.addMouseListener(new Frame1_jButton5_mouseAdapter(this));
        jButton5.setBounds(new Rectangle(129, 146, 103, 25));
        jCheckBox3.setBounds(new Rectangle(44, 21, 96, 25));
        jCheckBox3.addChangeListener(new Frame1_jCheckBox3_changeAdapter(this));
        jCheckBox3.setText("Enabled: ");
        jCheckBox3.setHorizontalTextPosition(SwingConstants.LEADING);
        jLabel16.setText("Device:");
        jLabel16.setBounds(new Rectangle(46, 61, 63, 17));
        jTextField13.setText("");
        jTextField13.setBounds(new Rectangle(156, 60, 80, 23));
        // keyTyped only marks the form changed; no character filter is attached to the fax device
        // field.
        jTextField13.addKeyListener(new Frame1_jTextField13_keyAdapter(this));
        jTabbedPane5.setBounds(new Rectangle(0, 0, 484, 265));
        jLabel18.setText("Device:");
        jLabel18.setBounds(new Rectangle(38, 60, 52, 17));
        jTextField14.setText("");
        jTextField14.setBounds(new Rectangle(91, 59, 63, 23));
        jTextField14.addKeyListener(new Frame1_jTextField14_keyAdapter(this));
        jPanel16.setLayout(null);
        jCheckBox4.setBounds(new Rectangle(31, 21, 116, 25));
        jCheckBox4.addChangeListener(new Frame1_jCheckBox4_changeAdapter(this));
        jCheckBox4.setText("Enabled: ");
        jCheckBox4.setHorizontalTextPosition(SwingConstants.LEADING);
        jPanel18.setLayout(null);
        jCheckBox5.setBounds(new Rectangle(44, 99, 94, 25));
        jCheckBox5.addChangeListener(new Frame1_jCheckBox5_changeAdapter(this));
        jCheckBox5.setText("Enabled:  ");
        jCheckBox5.setRequestFocusEnabled(true);
        jCheckBox5.setHorizontalTextPosition(SwingConstants.LEADING);
        jTabbedPane6.setBounds(new Rectangle(0, 0, 484, 265));
        jLabel111.setText("SMTP Server:");
        jLabel111.setBounds(new Rectangle(13, 30, 95, 17));
        jTextField17.setText("");
        jTextField17.setBounds(new Rectangle(111, 25, 98, 23));
        jButton8.setBounds(new Rectangle(17, 146, 103, 25));
        jButton8.setText("Add");
        jButton8.addMouseListener(new Frame1_jButton8_mouseAdapter(this));
        jScrollPane4.setBounds(new Rectangle(247, 3, 224, 223));
        jScrollPane4.setAutoscrolls(true);
        jPanel19.setLayout(null);
        jTable4.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        jTable4.setGridColor(Color.gray);
        jLabel110.setBounds(new Rectangle(29, 82, 69, 17));
        jLabel110.setText("Severity:");
        jLabel110.setOpaque(false);
        jLabel112.setText("Receiver's Email:");
        jLabel112.setBounds(new Rectangle(51, 17, 108, 17));
        jTextField16.setText("");
        jTextField16.setBounds(new Rectangle(30, 40, 146, 23));
        jComboBox5.setBounds(new Rectangle(103, 77, 51, 23));
        jButton9.setText("Remove");
        // This Remove, for the mail address list, uses an ActionListener. The other list Remove
        // buttons use mouseClicked adapters.
        jButton9.addActionListener(new Frame1_jButton9_actionAdapter(this));
        jButton9.setBounds(new Rectangle(129, 146, 103, 25));
        jLabel113.setBounds(new Rectangle(8, 68, 96, 17));
        jLabel113.setText("Sender's Email:");
        jTextField18.setBounds(new Rectangle(111, 65, 98, 23));
        jTextField18.addKeyListener(new Frame1_jTextField18_keyAdapter(this));
        jTextField18.setText("");
        jTextField19.setText("");
        jTextField19.setBounds(new Rectangle(113, 135, 98, 23));
        jTextField19.addKeyListener(new Frame1_jTextField19_keyAdapter(this));
        jLabel114.setText("Subject:");
        jLabel114.setBounds(new Rectangle(50, 138, 60, 17));
        jPanel9.setLayout(null);
        jPanel110.setLayout(null);
        jCheckBox6.setBounds(new Rectangle(17, 21, 109, 25));
        jCheckBox6.addChangeListener(new Frame1_jCheckBox6_changeAdapter(this));
        jCheckBox6.setText("Enabled: ");
        jCheckBox6.setHorizontalTextPosition(SwingConstants.LEADING);
        jLabel116.setText("Community:");
        jLabel116.setBounds(new Rectangle(20, 62, 84, 17));
        jTabbedPane7.setBounds(new Rectangle(0, 0, 484, 265));
        jTextField111.setText("");
        jTextField111.setBounds(new Rectangle(104, 60, 63, 23));
        jTextField111.addKeyListener(new Frame1_jTextField111_keyAdapter(this));
        jTable5.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        jTable5.setGridColor(Color.gray);
        jButton10.setBounds(new Rectangle(17, 146, 103, 25));
        jButton10.setText("Add");
        jButton10.addMouseListener(new Frame1_jButton10_mouseAdapter(this));
        jTextField110.setText("");
        jTextField110.setBounds(new Rectangle(91, 25, 148, 23));
        jLabel115.setBounds(new Rectangle(20, 66, 66, 17));
        jLabel115.setText("Severity:");
        jLabel115.setOpaque(false);
        jScrollPane5.setBounds(new Rectangle(247, 3, 224, 223));
        jScrollPane5.setAutoscrolls(true);
        jPanel111.setLayout(null);
        jComboBox6.setBounds(new Rectangle(91, 60, 51, 23));
        jButton11.setText("Remove");
        jButton11.addMouseListener(new Frame1_jButton11_mouseAdapter(this));
        jButton11.setBounds(new Rectangle(129, 146, 103, 25));
        jLabel117.setPreferredSize(new Dimension(81, 17));
        jLabel117.setText("Host IP:");
        jLabel117.setBounds(new Rectangle(22, 28, 59, 17));
        jPanel17.setLayout(null);
        jTable6.setGridColor(Color.gray);
        jTable6.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        jButton12.setText("Add");
        jButton12.addMouseListener(new Frame1_jButton12_mouseAdapter(this));
        jButton12.setBounds(new Rectangle(17, 146, 103, 25));
        jTextField112.setBounds(new Rectangle(91, 25, 148, 23));
        jTextField112.setText("");
        jLabel119.setOpaque(false);
        jLabel119.setText("Severity:");
        jLabel119.setBounds(new Rectangle(24, 66, 62, 17));
        jTabbedPane8.setBounds(new Rectangle(0, 0, 484, 265));
        jPanel112.setLayout(null);
        jScrollPane6.setBounds(new Rectangle(247, 3, 224, 223));
        jScrollPane6.setAutoscrolls(true);
        jPanel113.setLayout(null);
        jComboBox7.setBounds(new Rectangle(91, 60, 51, 23));
        jButton13.setText("Remove");
        jButton13.addMouseListener(new Frame1_jButton13_mouseAdapter(this));
        jButton13.setBounds(new Rectangle(129, 146, 103, 25));
        jCheckBox7.setBounds(new Rectangle(31, 21, 83, 25));
        jCheckBox7.addChangeListener(new Frame1_jCheckBox7_changeAdapter(this));
        jCheckBox7.setText("Enabled: ");
        jCheckBox7.setHorizontalTextPosition(SwingConstants.LEADING);
        jLabel1110.setPreferredSize(new Dimension(81, 17));
        jLabel1110.setText("Host IP:");
        jLabel1110.setBounds(new Rectangle(23, 28, 67, 17));
        jPanel20.setBorder(null);
        jPanel20.setBounds(new Rectangle(7, 100, 337, 144));
        jPanel20.setLayout(null);
        jLabel4.setBounds(new Rectangle(36, 80, 126, 17));
        jLabel4.setText("Peer's Port Number:");
        jLabel3.setBounds(new Rectangle(37, 47, 97, 17));
        jLabel3.setText("Peer Host:");
        jTextField3.setText("");
        jTextField3.setBounds(new Rectangle(161, 76, 85, 24));
        // The peer port and the negotiation interval filter to digits on key release. The peer
        // host field uses the host-name filter.
        jTextField3.addKeyListener(new Frame1_jTextField3_keyAdapter(this));
        jTextField2.setText("");
        jTextField2.setBounds(new Rectangle(161, 42, 85, 24));
        jTextField2.addKeyListener(new Frame1_jTextField2_keyAdapter(this));
        jTextField4.setText("");
        jTextField4.setBounds(new Rectangle(160, 108, 32, 24));
        jTextField4.addKeyListener(new Frame1_jTextField4_keyAdapter(this));
        jLabel5.setBounds(new Rectangle(37, 114, 131, 17));
        jLabel5.setText("Negotiation Interval:");
        jLabel2.setText("Mode:");
        jLabel2.setBounds(new Rectangle(38, 11, 123, 17));
        jComboBox1.setBounds(new Rectangle(160, 8, 88, 23));
        jComboBox1.addItemListener(new Frame1_jComboBox1_itemAdapter(this));
        jButton14.setBounds(new Rectangle(151, 5, 79, 27));
        jButton14.setText("Apply");
        jButton14.addMouseListener(new Frame1_jButton14_mouseAdapter(this));
        jButton6.setText("Add");
        jButton6.addMouseListener(new Frame1_jButton6_mouseAdapter(this));
        jButton6.setBounds(new Rectangle(17, 146, 103, 25));
        jLabel19.setOpaque(false);
        jLabel19.setText("Severity:");
        jLabel19.setBounds(new Rectangle(11, 66, 75, 17));
        jComboBox4.setBounds(new Rectangle(103, 58, 51, 23));
        jButton7.setText("Remove");
        jButton7.addMouseListener(new Frame1_jButton7_mouseAdapter(this));
        jButton7.setBounds(new Rectangle(129, 146, 103, 25));
        jLabel17.setText("Phone Numberl:");
        jLabel17.setBounds(new Rectangle(6, 28, 99, 17));
        jTable3.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        jTable3.setGridColor(Color.gray);
        jTextField15.setText("");
        jTextField15.setBounds(new Rectangle(104, 25, 135, 23));
        jPanel15.setLayout(null);
        jScrollPane3.setBounds(new Rectangle(247, 3, 224, 223));
        jScrollPane3.setAutoscrolls(true);
        jTextField113.setBounds(new Rectangle(157, 96, 79, 23));
        jTextField113.addKeyListener(new Frame1_jTextField113_keyAdapter(this));
        jTextField113.setText("");
        jLabel118.setBounds(new Rectangle(48, 100, 103, 17));
        jLabel118.setText("Local Station ID:");
        jPanel7.addKeyListener(new Frame1_jPanel7_keyAdapter(this));
        jCheckBox8.setToolTipText("");
        jCheckBox8.setActionCommand("Enable SSL: ");
        jCheckBox8.setHorizontalTextPosition(SwingConstants.LEADING);
        jCheckBox8.setText("Enable SSL: ");
        jCheckBox8.setBounds(new Rectangle(42, 67, 210, 33));
        jCheckBox8.addItemListener(new Frame1_jCheckBox8_itemAdapter(this));
        // FlowLayout positions panSsl's children itself, so once jCheckBox8 is added here its
        // setBounds rectangle gives way to the layout.
        panSsl.setLayout(new FlowLayout(FlowLayout.LEFT));
        jLabel1111.setBounds(new Rectangle(50, 177, 60, 17));
        jLabel1111.setText("Severity:");
        jComboBox8.setBounds(new Rectangle(113, 174, 78, 24));
        jLabel1112.setText("Severity:");
        jLabel1112.setBounds(new Rectangle(21, 107, 60, 17));
        jComboBox9.setBounds(new Rectangle(105, 104, 74, 24));
        jComboBox10.setBounds(new Rectangle(95, 69, 74, 24));
        jLabel1113.setBounds(new Rectangle(35, 71, 60, 17));
        jLabel1113.setText("Severity:");
        contentPane.add(jTabbedPane1, null);
        // The SSL tab comes first at index 0, and the notification settings follow.
        jTabbedPane1.add(panSsl, "SSL");
        jPanel1.add(jTabbedPane3, null);
        jTabbedPane3.add(jPanel11, "Base Setting");
        jTabbedPane3.add(jPanel12, "Managed Secondary List");
        jPanel12.add(jScrollPane1, null);
        jPanel12.add(jLabel6, null);
        jPanel12.add(jLabel7, null);
        jPanel12.add(jButton2, null);
        jPanel12.add(jButton3, null);
        jPanel12.add(jTextField5, null);
        jPanel12.add(jTextField6, null);
        jScrollPane1.getViewport().add(jTable1, null);
        jPanel2.add(jLabel8, null);
        jPanel2.add(jLabel9, null);
        jPanel2.add(jLabel10, null);
        jPanel2.add(jTextField8, null);
        jPanel2.add(jTextField9, null);
        jPanel2.add(jTextField7, null);
        jTabbedPane1.add(jPanel3, "Notification Process Center Setting");
        jPanel3.add(jTabbedPane2, null);
        jPanel4.add(jLabel11, null);
        jPanel4.add(jLabel12, null);
        jPanel4.add(jTextField11, null);
        jPanel4.add(jTextField10, null);

        jPanel5.add(jLabel13, null);
        jPanel5.add(jCheckBox2, null);
        jPanel5.add(jComboBox2, null);

        jPanel6.add(jTabbedPane4, null);
        jTabbedPane4.add(jPanel13, "Base Setting");
        jPanel13.add(jCheckBox3, null);

        jPanel13.add(jLabel118, null);
        jPanel13.add(jLabel16, null);
        jPanel13.add(jTextField113, null);
        jPanel13.add(jTextField13, null);
        jTabbedPane4.add(jPanel14, "Phone Number List");
        jPanel14.add(jScrollPane2, null);
        jPanel14.add(jLabel14, null);
        jScrollPane2.getViewport().add(jTable2, null);

        jPanel7.add(jTabbedPane5, null);
        jPanel16.add(jCheckBox4, null);
        jPanel16.add(jTextField14, null);
        jPanel16.add(jLabel18, null);
        jPanel15.add(jScrollPane3, null);
        jPanel15.add(jLabel17, null);
        jPanel15.add(jTextField15, null);

        jPanel15.add(jLabel19, null);
        jPanel15.add(jButton6, null);
        jPanel15.add(jButton7, null);
        jPanel15.add(jComboBox4, null);
        jScrollPane3.getViewport().add(jTable3, null);
        jTabbedPane5.add(jPanel16, "Base Setting");
        jTabbedPane5.add(jPanel15, "Phone Number List");
        // jTabbedPane2 receives the EMAIL, SNMP Trap and Broadcast tabs in that order. In each
        // inner pane, tab 0 holds the base settings and tab 1 holds the list that the enable box
        // turns on or off.
        jTabbedPane2.add(jPanel8, "EMAIL");
        jPanel8.add(jTabbedPane6, null);
        jTabbedPane6.add(jPanel18, "Base Setting");
        jPanel18.add(jLabel113, null);

        jPanel18.add(jTextField17, null);
        jPanel18.add(jTextField18, null);
        jPanel18.add(jCheckBox5, null);

        jPanel18.add(jLabel111, null);
        jPanel18.add(jTextField19, null);
        jPanel18.add(jLabel114, null);

        jTabbedPane6.add(jPanel19, "Mail Address List");
        jPanel19.add(jScrollPane4, null);
        jPanel19.add(jButton8, null);
        jPanel19.add(jButton9, null);
        jPanel19.add(jTextField16, null);
        jPanel19.add(jLabel112, null);
        jPanel19.add(jComboBox5, null);
        jPanel19.add(jLabel110, null);
        jScrollPane4.getViewport().add(jTable4, null);
        jTabbedPane2.add(jPanel9, "SNMP Trap");
        jPanel9.add(jTabbedPane7, null);
        jTabbedPane7.add(jPanel110, "Base Setting");
        jPanel110.add(jCheckBox6, null);

        jPanel110.add(jLabel116, null);
        jPanel110.add(jTextField111, null);

        jTabbedPane2.add(jPanel17, "Broadcast");
        jPanel17.add(jTabbedPane8, null);
        jPanel112.add(jCheckBox7, null);
        jTabbedPane8.add(jPanel112, "Base Setting");
        jTabbedPane8.add(jPanel113, "BroadCasting List");
        jPanel113.add(jScrollPane6, null);
        jPanel113.add(jLabel1110, null);
        jPanel113.add(jTextField112, null);
        jPanel113.add(jComboBox7, null);
        jPanel113.add(jLabel119, null);
        jPanel113.add(jButton12, null);
        jPanel113.add(jButton13, null);
        jScrollPane6.getViewport().add(jTable6, null);
        contentPane.add(jPanel10, null);
        jPanel10.add(jButton1, null);
        jPanel10.add(jButton14, null);
        jPanel20.add(jLabel2, null);
        jPanel20.add(jLabel5, null);
        jPanel20.add(jLabel4, null);
        jPanel20.add(jLabel3, null);
        jPanel20.add(jTextField4, null);
        jPanel20.add(jTextField3, null);
        jPanel20.add(jTextField2, null);
        jPanel20.add(jComboBox1, null);
        jPanel11.add(jTextField1, null);
        jPanel11.add(jLabel1, null);
        jPanel11.add(jCheckBox1, null);
        jPanel11.add(jPanel20, null);
        jPanel14.add(jTextField12, null);
        jPanel14.add(jLabel15, null);
        jPanel14.add(jButton4, null);
        jPanel14.add(jButton5, null);
        jPanel14.add(jComboBox3, null);
        jPanel111.add(jScrollPane5, null);
        jPanel111.add(jLabel117, null);
        jPanel111.add(jTextField110, null);
        jPanel111.add(jComboBox6, null);
        jPanel111.add(jLabel115, null);
        jPanel111.add(jButton10, null);
        jPanel111.add(jButton11, null);
        jScrollPane5.getViewport().add(jTable5, null);
        jTabbedPane7.add(jPanel111, "SNMP Trap List");
        // A Windows host started without arguments finds the install directory through the
        // install-path lookup. Every other case reads args[0], so a non-Windows start needs at
        // least one argument.
        if (localOsName.startsWith("WIN") && args.length == 0) {

            InforTrend_2 myinfortrend = new InforTrend_2();

            String destination = myinfortrend.GetValue("SOFTWARE\\Infortrend", "InstallPath");
            // A null result ends the program after a plain message dialog.
            if (destination == null) {
                javax.swing.JOptionPane.showMessageDialog(this, "Configuration failed, because can't find the installation directory", "Configuration Message", javax.swing.JOptionPane.PLAIN_MESSAGE);
                System.exit(0);
            } else {
                // A missing path is created as an empty file before the ini path beneath it is
                // built.
                if (!new File(destination).exists()) {
                    new File(destination).createNewFile();
                }
            }
            // The settings file is destination/cfg/agent.ini, joined with the platform separator.
            // The frame itself is passed to IniFile.
            cfgfile = new IniFile(destination + File.separator + "cfg" + File.separator + "agent.ini", this);
            isApplet = false;

        } else {
            String destination = args[0];
            if (destination == null) {
                javax.swing.JOptionPane.showMessageDialog(this, "Configuration failed, because can't find the installation directory", "Configuration Message", javax.swing.JOptionPane.PLAIN_MESSAGE);
                System.exit(0);
            } else {
                // URL arguments are left alone here, since File cannot create a remote path.
                if (!new File(destination).exists() && !args[0].startsWith("http://")) {
                    new File(destination).createNewFile();
                }
            }
            if (args[0].startsWith("http://")) {
                cfgfile = new IniFile(args[0] + "cfg/agent.ini", this);
                isApplet = true;
            } else {
                cfgfile = new IniFile(args[0] + File.separator + "cfg" + File.separator + "agent.ini", this);
                isApplet = false;
            }
            hostIp = args[0].replaceAll("http://", "").replaceAll("/", "");
        }

        // The mode choices and the severity levels 1 to 3 are filled before loadcfg, so the init
        // methods can select saved values among them.
        jComboBox1.addItem("ACTIVE");
        jComboBox1.addItem("STANDBY");
        for (int i = 1; i <= 3; i++) {
            jComboBox2.addItem(Integer.toString(i));
            jComboBox3.addItem(Integer.toString(i));
            jComboBox4.addItem(Integer.toString(i));
            jComboBox5.addItem(Integer.toString(i));
            jComboBox6.addItem(Integer.toString(i));
            jComboBox7.addItem(Integer.toString(i));
            jComboBox8.addItem(Integer.toString(i));
            jComboBox9.addItem(Integer.toString(i));
            jComboBox10.addItem(Integer.toString(i));
        }

        // loadcfg must run after the tabs above are added, because the init methods call
        // setEnabledAt(1, …) on each inner pane. They also call setSelected and setText, and
        // adding the first item to each combo box selects it; these fire the listeners that set
        // ischanged, so the next line clears the flag once loading is done.
        loadcfg(cfgfile);
        ischanged = false;

        // Added after loadcfg has already set the box's state.
        panSsl.add(jCheckBox8);

    }

    /**
     * Fills the PRIMARY controls and the secondary-host table. ENABLE_SSL must parse as an
     * integer; a non-numeric value throws out to loadcfg, which stops loading the remaining
     * sections.
     */
    void initprimary(IniFile cfgfile) {

        int ssl = Integer.parseInt(cfgfile.GetPrivateProfileString("PRIMARY", "ENABLE_SSL", "0"));
        // The box comes up checked only for a nonzero ENABLE_SSL in URL mode. A local run always
        // shows it cleared, so savedata writes 0 unless the user checks it again.
        if (ssl != 0 && isApplet)
            jCheckBox8.setSelected(true);
        else
            jCheckBox8.setSelected(false);

        // PORT defaults to 58632, the same number used for the peer port when none is given.
        jTextField1.setText(cfgfile.GetPrivateProfileString("PRIMARY", "PORT", "58632"));
        String hostName = cfgfile.GetPrivateProfileString("PRIMARY", "PEER_PRIMARY", "");
        // An empty PEER_PRIMARY means no redundant peer. The box is cleared, the peer panel
        // hidden, and the peer port field shows 58632.
        if (hostName.length() == 0) {
            jCheckBox1.setSelected(false);
            jPanel20.setVisible(false);
            jTextField3.setText("58632");
            jTextField4.setText(cfgfile.GetPrivateProfileString("PRIMARY", "NEGOTIATION_TIME", "90"));
        } else {
            // PEER_PRIMARY holds host,port split at the first comma: hostA,5000 gives host hostA
            // and port 5000. Without a comma, the whole value is the host and the port field shows
            // 58632.
            int index = hostName.indexOf(',');
            if (index == -1)
                jTextField3.setText("58632");
            else
                jTextField3.setText(hostName.substring(index + 1));
            jTextField2.setText(index == -1 ? hostName : hostName.substring(0, index));
            jTextField4.setText(cfgfile.GetPrivateProfileString("PRIMARY", "NEGOTIATION_TIME", "90"));
            jComboBox1.addItem("ACTIVE");
            jComboBox1.addItem("STANDBY");
            // Selecting through the model skips JComboBox's own check that the item is in the
            // list, so any saved PREFERRED_MODE text is taken as the selection.
            jComboBox1.getModel().setSelectedItem(cfgfile.GetPrivateProfileString("PRIMARY", "PREFERRED_MODE", "ACTIVE"));
            jCheckBox1.setSelected(true);

            jPanel20.setVisible(true);

        }
        String[] header = {"Host Name", "Port"};
        String[] gridRow = {null, null};
        int hostIndex = 1, tokenIndex;
        StringTokenizer tokenizer;
        String hostDescription = null;
        cfgfile.dump();

        // Reads HOST1, HOST2 and so on until the first missing key, so the numbering must have no
        // gaps; savedata numbers them that way. hostIndex is post-incremented inside the
        // condition, so each pass asks for the next number.
        while ((hostDescription = cfgfile.GetPrivateProfileString("PRIMARY", "HOST" + Integer.toString(hostIndex++), null)) != null) {
            // Both = and comma act as delimiters: server1,58633 yields server1 and then 58633. A
            // third token is never read, because the inner loop breaks once the second one is
            // stored.
            tokenizer = new StringTokenizer(hostDescription, "=,");
            tokenIndex = 1;

            // only the host name and the port are read
            while (tokenizer.hasMoreTokens()) {
                switch (tokenIndex) {
                    case 1:
                        gridRow[0] = tokenizer.nextToken();
                        break;
                    case 2:
                        gridRow[1] = tokenizer.nextToken();
                        break;
                    default:
                        break;
                }
                if (tokenIndex > 1)
                    break;
                tokenIndex++;
            }
            // fall back to the default port when the entry has none
            if (gridRow[1] == null)
                gridRow[1] = "58633";
            // The same gridRow array is passed to addRow for every entry.
            jTableModel1.addRow(gridRow);
        }
        // The model is attached only after all rows are added.
        jTable1.setModel(jTableModel1);

    }

    /**
     * Fills the SECONDARY port, address and event-poll period from the file. The poll period
     * defaults to 10, the other two to empty text.
     */
    void initsecondary(IniFile cfgfile) {
        jTextField7.setText(cfgfile.GetPrivateProfileString("SECONDARY", "PORT", ""));
        String hostName;
        try {
            if (!isApplet)
                hostName = new String(InetAddress.getLocalHost().getHostAddress());
            else
                hostName = new String(hostIp);
        } catch (UnknownHostException e) {
            hostName = null;
        }
        jTextField8.setText(cfgfile.GetPrivateProfileString("SECONDARY", "IPADDR", ""));
        jTextField9.setText(cfgfile.GetPrivateProfileString("SECONDARY", "EVENT_POLL_TIME", "10"));
    }

    /**
     * Fills the NPC port and agent address fields from the file. The address defaults to
     * 127.0.0.1.
     */
    void initnpc(IniFile cfgfile) {
        jTextField10.setText(cfgfile.GetPrivateProfileString("NPC", "AGENT_PORT", ""));
        String hostName;
        try {
            if (!isApplet)
                hostName = new String(InetAddress.getLocalHost().getHostAddress());
            else
                hostName = new String(hostIp);
        } catch (UnknownHostException e) {
            hostName = null;
        }
        // A null host, which follows an UnknownHostException, falls back like an empty one.
        if (hostName == null || hostName.length() == 0 || hostName.length() > 15) {
            hostName = "127.0.0.1";
        }
        jTextField11.setText(cfgfile.GetPrivateProfileString("NPC", "AGENT_ADDR", "127.0.0.1"));
    }

    /**
     * Only the exact text 0 counts as disabled. Any other ENABLED value checks the box and enables
     * the severity choice.
     */
    void initevtlog(IniFile cfgfile) {
        String result = "";
        result = cfgfile.GetPrivateProfileString("EVENT_LOG", "ENABLED", "0");
        if (result.equals("0")) {
            jCheckBox2.setSelected(false);
            jComboBox2.setEnabled(false);
        } else {
            jCheckBox2.setSelected(true);
            jComboBox2.setEnabled(true);
        }
        result = cfgfile.GetPrivateProfileString("EVENT_LOG", "SEVERITY", "1");
        // On a non-editable combo box, setSelectedItem ignores a value that is not among the
        // listed levels 1 to 3, which leaves the current selection in place.
        jComboBox2.setSelectedItem(result);
    }

    /**
     * Shared loader for FAX and PAGER. It sets the device field, the enable box and the list tab,
     * then reads RECEIVER1, RECEIVER2 and so on into jTableModel until the first missing key.
     * Entries have the form "5551234", 2, as savedata writes them.
     */
    void initfaxandpager(IniFile cfgfile, String section, JTable jtable, JCheckBox jcheckbox, JTabbedPane jtabbedpane, JPanel jpanel, PanelTableModel jTableModel, JTextField jTextField) {

        String hostIndex;
        String[] receivers = new String[2];

        // The device defaults to ttyS0 and is read-only on Windows, where savedata does not write
        // it.
        jTextField.setText(cfgfile.GetPrivateProfileString(section, "DEVICE", "ttyS0"));

        String result = cfgfile.GetPrivateProfileString(section, "ENABLED", "0");

        if (localOsName.startsWith("WIN")) {
            jTextField.setEnabled(false);
        } else {
            jTextField.setEnabled(true);
        }

        // Tab index 1 is the phone-number list, and it is usable only while the section is
        // enabled.
        if (result.equals("0")) {
            jcheckbox.setSelected(false);
            jtabbedpane.setEnabledAt(1, false);
        } else {
            jcheckbox.setSelected(true);
            jtabbedpane.setEnabledAt(1, true);
        }
        for (int x = 1; ; x++) {
            hostIndex = "RECEIVER" + Integer.toString(x);
            String host = cfgfile.GetPrivateProfileString(section, hostIndex, null);
            if (host != null) {
                host = host.trim();
                String hoststr = "";
                String severitystr = "";
                try {
                    // The number is everything before the last comma with its first and last
                    // characters dropped, which removes the quotes: "5551234", 2 gives 5551234.
                    // With no comma, substring(0, -1) throws, the catch leaves the number empty,
                    // and the severity becomes the whole value.
                    hoststr = host.substring(0, host.lastIndexOf(","));
                    hoststr = hoststr.substring(1, hoststr.length() - 1);
                } catch (Exception e) {
                }
                try {
                    severitystr = host.substring(host.lastIndexOf(",") + 1);
                } catch (Exception e) {
                }
                receivers[0] = hoststr;
                // Trimmed because savedata writes a space after the comma.
                receivers[1] = severitystr.trim();
                // The one receivers array is reused for every row passed to addRow.
                jTableModel.addRow(receivers);
            } else {
                // Reaching the first missing RECEIVERn key is the only way out of the loop. At
                // that point the model is attached to the table.
                jtable.setModel(jTableModel);

                break;
            }
        }
    }

    /**
     * Fills the SMTP server, sender and subject fields, the enable box and the mail list. The
     * subject defaults to RAID Event when the file has none.
     */
    void initemail(IniFile cfgfile) {

        String[] receivers = new String[2];
        String[] gridRow = {null, null, null};
        String result = "";

        jTextField17.setText(cfgfile.GetPrivateProfileString("EMAIL", "SMTP_SERVER", ""));
        jTextField18.setText(cfgfile.GetPrivateProfileString("EMAIL", "SENDER_MAIL_BOX", ""));
        jTextField19.setText(cfgfile.GetPrivateProfileString("EMAIL", "SUBJECT", "RAID Event"));
        result = cfgfile.GetPrivateProfileString("EMAIL", "ENABLED", "0");

        if (result.equals("0")) {
            // Index 1 of jTabbedPane6 is the Mail Address List, usable only while email is
            // enabled.
            jTabbedPane6.setEnabledAt(1, false);
            jCheckBox5.setSelected(false);
        } else {
            jTabbedPane6.setEnabledAt(1, true);
            jCheckBox5.setSelected(true);
        }

        for (int x = 1; ; x++) {
            String hostIndex = "RECEIVER" + Integer.toString(x);
            String host = cfgfile.GetPrivateProfileString("EMAIL", hostIndex, null);
            if (host != null) {
                host = host.trim();
                String hoststr = "";
                String severitystr = "";
                try {
                    // Mail entries carry no quotes, so the address is everything before the last
                    // comma as it stands. name@host, 2 gives name@host and severity 2; an entry
                    // without a comma gets an empty address.
                    hoststr = host.substring(0, host.lastIndexOf(","));
                } catch (Exception e) {
                }

                try {
                    severitystr = host.substring(host.lastIndexOf(",") + 1);
                } catch (Exception e) {
                }
                receivers[0] = hoststr;
                receivers[1] = severitystr.trim();
                jTableModel4.addRow(receivers);

            } else {
                jTable4.setModel(jTableModel4);
                break;

            }
        }

    }

    /**
     * Fills the community, the enable box and the trap receiver list. COMMUNITY defaults to
     * public.
     */
    void initsnmptrap(IniFile cfgfile) {
        String[] receivers = new String[2];
        String result = "";
        result = cfgfile.GetPrivateProfileString("SNMP_TRAP", "ENABLED", "0");
        jTextField111.setText(cfgfile.GetPrivateProfileString("SNMP_TRAP", "COMMUNITY", "public"));

        if (result.equals("0")) {
            jTabbedPane7.setEnabledAt(1, false);
            jCheckBox6.setSelected(false);
        } else {
            jTabbedPane7.setEnabledAt(1, true);
            jCheckBox6.setSelected(true);
        }

        for (int x = 1; ; x++) {

            String hostIndex = "RECEIVER" + Integer.toString(x);
            String host = cfgfile.GetPrivateProfileString("SNMP_TRAP", hostIndex, null);
            if (host != null) {
                host = host.trim();
                String hoststr = "";
                String severitystr = "";
                try {
                    hoststr = host.substring(0, host.lastIndexOf(","));
                } catch (Exception e) {
                }

                try {
                    severitystr = host.substring(host.lastIndexOf(",") + 1);
                } catch (Exception e) {
                }
                receivers[0] = hoststr;
                receivers[1] = severitystr.trim();
                jTableModel5.addRow(receivers);
            } else {
                jTable5.setModel(jTableModel5);

                break;
            }
        }

    }

    /**
     * Fills the enable box and the broadcast list from BROADCAST, with the same unquoted value,
     * severity form as the mail and trap lists.
     */
    void initbroadcast(IniFile cfgfile) {

        String[] receivers = new String[2];
        String result = "";
        result = cfgfile.GetPrivateProfileString("BROADCAST", "ENABLED", "0");
        if (result.equals("0")) {
            jCheckBox7.setSelected(false);
            jTabbedPane8.setEnabledAt(1, false);
        } else {
            jCheckBox7.setSelected(true);
            jTabbedPane8.setEnabledAt(1, true);
        }

        for (int x = 1; ; x++) {
            String hostIndex = "RECEIVER" + Integer.toString(x);
            String host = cfgfile.GetPrivateProfileString("BROADCAST", hostIndex, null);
            if (host != null) {
                host = host.trim();
                String hoststr = "";
                String severitystr = "";
                try {
                    hoststr = host.substring(0, host.lastIndexOf(","));
                } catch (Exception e) {
                }
                try {
                    severitystr = host.substring(host.lastIndexOf(",") + 1);
                } catch (Exception e) {
                }
                receivers[0] = hoststr;
                receivers[1] = severitystr.trim();
                jTableModel6.addRow(receivers);
            } else {
                jTable6.setModel(jTableModel6);
                break;
            }
        }
    }

    /**
     * Runs every section loader in order. Any exception stops the rest and shows a warning, so
     * later tabs keep their defaults.
     */
    void loadcfg(IniFile cfgfile) {
        try {
            initprimary(cfgfile);
            initsecondary(cfgfile);
            initnpc(cfgfile);
            initevtlog(cfgfile);
            // Emptied and refilled so the fax severity list holds exactly 1, 2 and 3, even though
            // jbInit has already filled it once.
            jComboBox3.removeAllItems();

            for (int i = 1; i <= 3; i++) {
                jComboBox3.addItem(Integer.toString(i));
            }
            initfaxandpager(cfgfile, "FAX", jTable2, jCheckBox3, jTabbedPane4, jPanel14, jTableModel2, jTextField13);

            // The station ID is loaded on every platform but shown only off Windows. This matches
            // savedata, which writes it only off Windows.
            if (!localOsName.startsWith("WIN")) {
                jLabel118.setVisible(true);
                jTextField113.setVisible(true);
                jTextField113.setText(cfgfile.GetPrivateProfileString("FAX", "LOCAL_STATION_ID", "0200000000"));
            } else {
                jLabel118.setVisible(false);
                jTextField113.setVisible(false);
                jTextField113.setText(cfgfile.GetPrivateProfileString("FAX", "LOCAL_STATION_ID", "0200000000"));
            }
            // The same loader serves PAGER, using its own table, box, tab pane, model and device
            // field.
            initfaxandpager(cfgfile, "PAGER", jTable3, jCheckBox4, jTabbedPane5, jPanel15, jTableModel3, jTextField14);

            // Refilled like the fax list, after the pager entries are loaded.
            jComboBox4.removeAllItems();
            for (int i = 1; i <= 3; i++) {
                jComboBox4.addItem(Integer.toString(i));
            }
            initemail(cfgfile);
            initsnmptrap(cfgfile);
            initbroadcast(cfgfile);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "The configuration could not be fully loaded. Some settings show default values.", "Warning Message Dialog", JOptionPane.WARNING_MESSAGE);
        }
    }

    //Overridden so we can exit when window is closed
    @Override
    protected void processWindowEvent(WindowEvent e) {
        // The superclass handles the event first. WINDOW_CLOSING then either exits at once or,
        // when there are unsaved edits, asks whether to save.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            if (ischanged) {
                // Cleared before the dialog, so a repeated close or OK exits without asking again.
                ischanged = false;
                if (JOptionPane.showConfirmDialog(this, "Do you wanna save your modification?", "Warning Message Dialog", JOptionPane.YES_NO_OPTION) ==
                        JOptionPane.YES_OPTION) {
                    savedata(cfgfile);
                    // The program is not ended here. TimerListener calls System.exit after the
                    // save progress finishes, because sys_close is set.
                    sys_close = true;
                } else {
                    System.exit(0);
                }
            } else
                System.exit(0);
        }
    }

    /**
     * OK follows the same rule as closing the window. It exits directly when nothing changed;
     * otherwise it asks, and on yes saves and leaves the exit to the timer.
     */
    void jButton1_actionPerformed(ActionEvent e) {
        if (ischanged) {
            ischanged = false;
            if (JOptionPane.showConfirmDialog(this, "Do you wanna save your modification?", "Warning Message Dialog", JOptionPane.YES_NO_OPTION) ==
                    JOptionPane.YES_OPTION) {
                savedata(cfgfile);
                sys_close = true;
            } else {
                System.exit(0);
            }
        } else {
            System.exit(0);
        }
    }

    /**
     * Shows the peer panel only while redundancy is checked. savedata writes the peer keys only in
     * that state.
     */
    void jCheckBox1_itemStateChanged(ItemEvent e) {
        ischanged = true;
        if (jCheckBox1.isSelected()) {
            jPanel20.setVisible(true);

        } else {
            jPanel20.setVisible(false);

        }

    }

    /**
     * Any SSL toggle marks the form changed. The value is read from the box only when savedata
     * writes ENABLE_SSL.
     */
    void jCheckBox8_itemStateChanged(ItemEvent e) {
        ischanged = true;
    }

    void jComboBox1_itemStateChanged(ItemEvent e) {
        ischanged = true;
    }

    /**
     * Adds a host and port row when both fields are non-empty and that exact pair is not already
     * listed. The same host with a different port becomes a separate row.
     */
    void jButton2_mouseClicked(MouseEvent e) {
        if (jTextField5.getText().length() > 0 && jTextField6.getText().length() > 0) {
            for (int i = 0; i < jTable1.getModel().getRowCount(); i++) {
                if (jTable1.getModel().getValueAt(i, 0).equals(jTextField5.getText()) &&
                        jTable1.getModel().getValueAt(i, 1).equals(jTextField6.getText())) {
                    return;
                }
            }

            String[] data = new String[2];
            data[0] = jTextField5.getText();
            data[1] = jTextField6.getText();
            jTableModel1.addRow(data);
            ischanged = true;
        }
    }

    /**
     * Strips every non-digit from the field and writes the result back: 58a63 becomes 5863.
     * ischanged is set only if at least one digit remains, so an empty or all-letter field leaves
     * it alone.
     */
    void PortVerifier(JComponent input) {
        JTextField tf = (JTextField) input;
        String value = tf.getText();
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) >= 0x30 && value.charAt(i) <= 0x39) {
                ischanged = true;
                continue;
            } else {
                // After character i is cut, i steps back so the character that slid into position
                // i is checked on the next pass.
                value = value.substring(0, i) + value.substring(i + 1);
                i--;
            }
        }
        tf.setText(value);
    }

    /**
     * Keeps ASCII digits, upper- and lower-case letters, '.', '-' and '_', and drops everything
     * else, so both host names and dotted addresses pass: my host:1 becomes myhost1.
     */
    void IPVerifier(JComponent input) {
        JTextField tf = (JTextField) input;
        String value = tf.getText();
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) >= 0x30 && value.charAt(i) <= 0x39 ||
                    value.charAt(i) >= 0x61 && value.charAt(i) <= 0x7a ||
                    value.charAt(i) >= 0x41 && value.charAt(i) <= 0x5a ||
                    value.charAt(i) == 0x2e || value.charAt(i) == 0x2d || value.charAt(i) == 0x5f) {
                ischanged = true;
                continue;
            } else {
                value = value.substring(0, i) + value.substring(i + 1);
                i--;
            }
        }
        tf.setText(value);
    }

    /**
     * Keeps digits and commas only: 5,55-12 becomes 5,5512. Like the other filters, it marks the
     * form changed only when something is kept.
     */
    void PhoneVerifier(JComponent input) {
        JTextField tf = (JTextField) input;
        String value = tf.getText();
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) >= 0x30 && value.charAt(i) <= 0x39 || value.charAt(i) == ',') {
                ischanged = true;
                continue;
            } else {
                value = value.substring(0, i) + value.substring(i + 1);
                i--;
            }
        }
        tf.setText(value);
    }

    /**
     * Removes every selected row from the secondary-host list.
     */
    void jButton3_mouseClicked(MouseEvent e) {

        int[] selectrows = jTable1.getSelectedRows();

        if (selectrows.length > 0) {
            ischanged = true;
            for (int i = 0; i < jTable1.getRowCount(); i++) {
                if (jTable1.isRowSelected(i)) {
                    jTableModel1.removeRow(i);
                    // Stepping back after a removal makes the row that shifted up into position i
                    // get checked before the loop moves on.
                    i--;
                }
            }
        }
    }

    /**
     * The severity choice is usable only while event logging is enabled.
     */
    void jCheckBox2_stateChanged(ChangeEvent e) {
        ischanged = true;
        if (jCheckBox2.isSelected())
            jComboBox2.setEnabled(true);
        else
            jComboBox2.setEnabled(false);
    }

    void jComboBox2_itemStateChanged(ItemEvent e) {
        ischanged = true;
    }

    /**
     * Turns the FAX phone list tab, index 1, on and off with the box. The handlers for jCheckBox4
     * through jCheckBox7 do the same for PAGER, EMAIL, SNMP Trap and Broadcast.
     */
    void jCheckBox3_stateChanged(ChangeEvent e) {
        ischanged = true;
        if (jCheckBox3.isSelected()) {
            jTabbedPane4.setEnabledAt(1, true);
        } else {
            jTabbedPane4.setEnabledAt(1, false);
        }
    }


    void jCheckBox4_stateChanged(ChangeEvent e) {
        ischanged = true;
        if (jCheckBox4.isSelected()) {
            jTabbedPane5.setEnabledAt(1, true);
        } else {
            jTabbedPane5.setEnabledAt(1, false);
        }
    }

    void jCheckBox5_stateChanged(ChangeEvent e) {
        ischanged = true;
        if (jCheckBox5.isSelected()) {
            jTabbedPane6.setEnabledAt(1, true);
        } else {
            jTabbedPane6.setEnabledAt(1, false);
        }

    }


    void jCheckBox6_stateChanged(ChangeEvent e) {
        ischanged = true;
        if (jCheckBox6.isSelected()) {
            jTabbedPane7.setEnabledAt(1, true);
        } else {
            jTabbedPane7.setEnabledAt(1, false);
        }

    }


    void jCheckBox7_stateChanged(ChangeEvent e) {
        ischanged = true;
        if (jCheckBox7.isSelected()) {
            jTabbedPane8.setEnabledAt(1, true);
        } else {
            jTabbedPane8.setEnabledAt(1, false);
        }
    }

    /**
     * These keyTyped handlers only mark the form changed. Unlike the keyReleased handlers further
     * down, they filter nothing.
     */
    void jTextField13_keyTyped(KeyEvent e) {
        ischanged = true;
    }

    void jTextField113_keyTyped(KeyEvent e) {
        ischanged = true;
    }

    void jPanel7_keyTyped(KeyEvent e) {
        ischanged = true;
    }

    void jTextField18_keyTyped(KeyEvent e) {
        ischanged = true;
    }

    void jTextField111_keyTyped(KeyEvent e) {
        ischanged = true;
    }

    /**
     * Adds a fax number with the chosen severity unless that number is already listed. Duplicates
     * are judged by number alone, so one number cannot appear with two severities.
     */
    void jButton4_mouseClicked(MouseEvent e) {
        String selectitem = (String) jComboBox3.getSelectedItem();
        if (jTextField12.getText().length() > 0 && selectitem.length() > 0) {
            for (int i = 0; i < jTable2.getModel().getRowCount(); i++) {
                if (jTable2.getModel().getValueAt(i, 0).equals(jTextField12.getText())) {
                    return;
                }
            }

            String[] data = new String[2];
            data[0] = jTextField12.getText();
            data[1] = selectitem;
            jTableModel2.addRow(data);
            ischanged = true;
        }
    }


    /**
     * Adds a mail receiver with the chosen severity. As with the phone lists, an address already
     * in column 0 is rejected whatever its severity.
     */
    void jButton8_mouseClicked(MouseEvent e) {

        String selectitem = (String) jComboBox5.getSelectedItem();
        if (jTextField16.getText().length() > 0 && selectitem.length() > 0) {
            for (int i = 0; i < jTable4.getModel().getRowCount(); i++) {
                if (jTable4.getModel().getValueAt(i, 0).equals(jTextField16.getText())) {

                    return;
                }
            }

            String[] data = new String[2];
            data[0] = jTextField16.getText();
            data[1] = selectitem;
            jTableModel4.addRow(data);
            ischanged = true;
        }
    }

    /**
     * Removes the selected fax rows, stepping i back after each removal as in the secondary-host
     * list.
     */
    void jButton5_mouseClicked(MouseEvent e) {
        int[] selectrows = jTable2.getSelectedRows();
        if (selectrows.length > 0) {
            ischanged = true;
            for (int i = 0; i < jTable2.getRowCount(); i++) {
                if (jTable2.isRowSelected(i)) {
                    jTableModel2.removeRow(i);
                    i--;
                }
            }
        }
    }

    /**
     * Adds a pager number with the chosen severity, rejecting a number already in the list.
     */
    void jButton6_mouseClicked(MouseEvent e) {
        String selectitem = (String) jComboBox4.getSelectedItem();
        if (jTextField15.getText().length() > 0 && selectitem.length() > 0) {

            for (int i = 0; i < jTable3.getModel().getRowCount(); i++) {
                if (jTable3.getModel().getValueAt(i, 0).equals(jTextField15.getText())) {

                    return;
                }
            }

            String[] data = new String[2];
            data[0] = jTextField15.getText();
            data[1] = selectitem;
            jTableModel3.addRow(data);
            ischanged = true;

        }
    }

    /**
     * Removes the selected pager rows in the same way.
     */
    void jButton7_mouseClicked(MouseEvent e) {
        int[] selectrows = jTable3.getSelectedRows();
        if (selectrows.length > 0) {
            ischanged = true;
            for (int i = 0; i < jTable3.getRowCount(); i++) {
                if (jTable3.isRowSelected(i)) {
                    jTableModel3.removeRow(i);
                    i--;
                }
            }
        }
    }

    //Returns true if ip is a valid ipv4 address.
    public static boolean isValidIp(String ip) {
        boolean correctFormat = ip.matches("^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$");
        if (correctFormat){
            boolean validIp = true;
            String[] values = ip.split("\\.");
            for (int k = 0; k < values.length; k++) {
                short v = Short.valueOf(values[k]).shortValue();
                if (v < 0 || v > 255) {
                    validIp = false;
                    break;
                }
            }
            return validIp;
        }
        return false;
    }

    void jButton10_mouseClicked(MouseEvent e) {

        // The address is checked first. An invalid or empty entry shows a dialog and clears the
        // field before anything is added.
        if (!isValidIp(jTextField110.getText())) {
            // Message type 1 is JOptionPane.INFORMATION_MESSAGE.
            JOptionPane.showMessageDialog(this, "Please input correct IP format address", "Input Information", 1);
            jTextField110.setText("");
            return;
        }

        String selectitem = (String) jComboBox6.getSelectedItem();
        if (jTextField110.getText().length() > 0 && selectitem.length() > 0) {
            for (int i = 0; i < jTable5.getModel().getRowCount(); i++) {
                if (jTable5.getModel().getValueAt(i, 0).equals(jTextField110.getText())) {

                    return;
                }
            }
            String[] data = new String[2];
            data[0] = jTextField110.getText();
            data[1] = selectitem;
            jTableModel5.addRow(data);
            ischanged = true;
        }
    }


    /**
     * Removes the selected trap receivers, stepping i back after each removal.
     */
    void jButton11_mouseClicked(MouseEvent e) {
        int[] selectrows = jTable5.getSelectedRows();
        if (selectrows.length > 0) {
            ischanged = true;
            for (int i = 0; i < jTable5.getRowCount(); i++) {
                if (jTable5.isRowSelected(i)) {
                    jTableModel5.removeRow(i);
                    i--;
                }
            }
        }

    }


    /**
     * Same validation and add rule as the trap list, applied to the broadcast list with its own
     * field, combo box and model.
     */
    void jButton12_mouseClicked(MouseEvent e) {

        if (!isValidIp(jTextField112.getText())) {
            JOptionPane.showMessageDialog(this, "Please input correct IP format address", "Input Information", 1);
            jTextField112.setText("");
            return;
        }

        String selectitem = (String) jComboBox7.getSelectedItem();
        if (jTextField112.getText().length() > 0 && selectitem.length() > 0) {

            for (int i = 0; i < jTable6.getModel().getRowCount(); i++) {
                if (jTable6.getModel().getValueAt(i, 0).equals(jTextField112.getText())) {

                    return;
                }
            }
            String[] data = new String[2];
            data[0] = jTextField112.getText();
            data[1] = selectitem;
            jTableModel6.addRow(data);
            ischanged = true;
        }
    }

    /**
     * Removes the selected broadcast rows.
     */
    void jButton13_mouseClicked(MouseEvent e) {
        int[] selectrows = jTable6.getSelectedRows();
        if (selectrows.length > 0) {
            ischanged = true;
            for (int i = 0; i < jTable6.getRowCount(); i++) {
                if (jTable6.isRowSelected(i)) {
                    jTableModel6.removeRow(i);
                    i--;
                }
            }
        }
    }


    void jTextField14_keyTyped(KeyEvent e) {
        ischanged = true;
    }

    void jTextField19_keyTyped(KeyEvent e) {
        ischanged = true;
    }

    /**
     * Maps an empty string to null and returns anything else, including null, unchanged. savedata
     * uses it so that empty fields reach the file as null rather than as empty text.
     */
    String convertZeroLengthString(String data) {
        if (data != null) {
            if (data.length() == 0)
                return null;
            return data;
        }
        return data;
    }

    /**
     * Rewrites every section from the widgets in a fixed order, saves the file, then shows the
     * progress dialog and starts the timer. It does not clear ischanged itself; its callers do
     * that.
     */
    void savedata(IniFile cfgfile) {

        String hostName = "";
        try {
            hostName = new String (InetAddress.getLocalHost().getHostAddress());
        } catch (UnknownHostException e) {
            hostName = "127.0.0.1";
        }
        if (hostName.length() == 0 || hostName.length() > 15)
            hostName = "127.0.0.1";

        String value = "";
        String hostIndex = "";

        cfgfile.WritePrivateProfileString("PRIMARY", null, null);
        if (!isApplet){
            cfgfile.WritePrivateProfileString("PRIMARY", "IPADDR", "");
            cfgfile.WritePrivateProfileString("PRIMARY", "PORT", "");
        }else{
            cfgfile.WritePrivateProfileString("PRIMARY", "IPADDR", "");
            cfgfile.WritePrivateProfileString("PRIMARY", "PORT", "");
        }

        // Peer settings are written only while redundancy is checked. PEER_PRIMARY is stored as
        // host,port, the form initprimary splits at the first comma.
        if (jCheckBox1.isSelected()) {
            cfgfile.WritePrivateProfileString("PRIMARY", "PEER_PRIMARY", convertZeroLengthString(jTextField2.getText() + "," + jTextField3.getText()));
            cfgfile.WritePrivateProfileString("PRIMARY", "NEGOTIATION_TIME", convertZeroLengthString(jTextField4.getText()));
            cfgfile.WritePrivateProfileString("PRIMARY", "PREFERRED_MODE", convertZeroLengthString((String) jComboBox1.getSelectedItem()));
        }
        // Rows become HOST1, HOST2 and so on with no gaps, which the HOSTn read loop in
        // initprimary needs in order to see them all. Each value is host,port, for example
        // server1,58633.
        int count = jTable1.getRowCount();
        for (int i = 0; i < count; i++) {
            String col1 = "";
            String col2 = "";
            hostIndex = "HOST" + Integer.toString(i + 1);
            col1 = (String) jTable1.getModel().getValueAt(i, 0);
            col2 = (String) jTable1.getModel().getValueAt(i, 1);
            value = col1 + "," + col2;
            cfgfile.WritePrivateProfileString("PRIMARY", hostIndex, value);
        }
        if (jCheckBox8.isSelected())
            cfgfile.WritePrivateProfileString("PRIMARY", "ENABLE_SSL", "1");
        else
            cfgfile.WritePrivateProfileString("PRIMARY", "ENABLE_SSL", "0");

        cfgfile.WritePrivateProfileString("SECONDARY", null, null);
        cfgfile.WritePrivateProfileString("SECONDARY", "PORT", "");
        cfgfile.WritePrivateProfileString("SECONDARY", "IPADDR", "");
        // An empty poll period is passed on as null.
        cfgfile.WritePrivateProfileString("SECONDARY", "EVENT_POLL_TIME", convertZeroLengthString(jTextField9.getText()));
        cfgfile.WritePrivateProfileString("NPC", null, null);
        cfgfile.WritePrivateProfileString("NPC", "AGENT_PORT", "");
        cfgfile.WritePrivateProfileString("NPC", "AGENT_ADDR", "127.0.0.1");
        cfgfile.WritePrivateProfileString("EVENT_LOG", null, null);

        if (jCheckBox2.isSelected())
            cfgfile.WritePrivateProfileString("EVENT_LOG", "ENABLED", "1");
        else
            cfgfile.WritePrivateProfileString("EVENT_LOG", "ENABLED", "0");

        // The severity comes from the combo box, so it is one of 1 to 3 unless nothing is
        // selected.
        cfgfile.WritePrivateProfileString("EVENT_LOG", "SEVERITY", convertZeroLengthString((String) jComboBox2.getSelectedItem()));
        cfgfile.WritePrivateProfileString("FAX", null, null);
        cfgfile.WritePrivateProfileString("FAX", "SEVERITY", "1");
        if (jCheckBox3.isSelected()) {
            cfgfile.WritePrivateProfileString("FAX", "ENABLED", "1");
        } else {
            cfgfile.WritePrivateProfileString("FAX", "ENABLED", "0");
        }

        // DEVICE and LOCAL_STATION_ID are written only off Windows, where the device field is
        // editable.
        if (!localOsName.startsWith("WIN")) {
            cfgfile.WritePrivateProfileString("FAX", "DEVICE", jTextField13.getText());
            cfgfile.WritePrivateProfileString("FAX", "LOCAL_STATION_ID", jTextField113.getText());
        }
        count = jTable2.getRowCount();
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                String col1 = "";
                String col2 = "";
                hostIndex = "RECEIVER" + Integer.toString(i + 1);
                col1 = (String) jTable2.getModel().getValueAt(i, 0);
                col2 = (String) jTable2.getModel().getValueAt(i, 1);
                // Written as "number", severity, for example "5551234", 2. initfaxandpager removes
                // those quotes when reading the entry back.
                cfgfile.WritePrivateProfileString("FAX", hostIndex, "\"" + col1 + "\", " + col2);
            }
        }
        cfgfile.WritePrivateProfileString("PAGER", null, null);
        cfgfile.WritePrivateProfileString("PAGER", "LOCAL_HOST", "");
        cfgfile.WritePrivateProfileString("PAGER", "SEVERITY", "1");
        if (jCheckBox4.isSelected()) {
            cfgfile.WritePrivateProfileString("PAGER", "ENABLED", "1");
        } else {
            cfgfile.WritePrivateProfileString("PAGER", "ENABLED", "0");
        }

        if (!localOsName.startsWith("WIN")) {
            cfgfile.WritePrivateProfileString("PAGER", "DEVICE", jTextField14.getText());
        }

        count = jTable3.getRowCount();
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                String col1 = "";
                String col2 = "";
                hostIndex = "RECEIVER" + Integer.toString(i + 1);
                col1 = (String) jTable3.getModel().getValueAt(i, 0);
                col2 = (String) jTable3.getModel().getValueAt(i, 1);
                cfgfile.WritePrivateProfileString("PAGER", hostIndex, "\"" + col1 + "\", " + col2);
            }
        }
        cfgfile.WritePrivateProfileString("EMAIL", null, null);
        cfgfile.WritePrivateProfileString("EMAIL", "SMTP_SERVER", convertZeroLengthString(jTextField17.getText()));
        cfgfile.WritePrivateProfileString("EMAIL", "SENDER_MAIL_BOX", convertZeroLengthString(jTextField18.getText()));
        if (jCheckBox5.isSelected()) {
            cfgfile.WritePrivateProfileString("EMAIL", "ENABLED", "1");
        } else {
            cfgfile.WritePrivateProfileString("EMAIL", "ENABLED", "0");
        }
        cfgfile.WritePrivateProfileString("EMAIL", "SEVERITY", "1");
        cfgfile.WritePrivateProfileString("EMAIL", "SUBJECT", convertZeroLengthString(jTextField19.getText()));

        count = jTable4.getRowCount();
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                String col1 = "";
                String col2 = "";
                col1 = (String) jTable4.getModel().getValueAt(i, 0);
                col2 = (String) jTable4.getModel().getValueAt(i, 1);
                cfgfile.WritePrivateProfileString("EMAIL", "RECEIVER" + (i + 1), col1 + ", " + col2);
            }
        }
        cfgfile.WritePrivateProfileString("SNMP_TRAP", null, null);
        cfgfile.WritePrivateProfileString("SNMP_TRAP", "COMMUNITY", jTextField111.getText());
        cfgfile.WritePrivateProfileString("SNMP_TRAP", "SEVERITY", "1");
        if (jCheckBox6.isSelected()) {
            cfgfile.WritePrivateProfileString("SNMP_TRAP", "ENABLED", "1");
        } else {
            cfgfile.WritePrivateProfileString("SNMP_TRAP", "ENABLED", "0");
        }
        count = jTable5.getRowCount();

        if (count != 0) {
            for (int i = 0; i < count; i++) {
                String col1 = "";
                String col2 = "";
                col1 = (String) jTable5.getModel().getValueAt(i, 0);
                col2 = (String) jTable5.getModel().getValueAt(i, 1);
                cfgfile.WritePrivateProfileString("SNMP_TRAP", "RECEIVER" + (i + 1), col1 + ", " + col2);
            }
        }

        cfgfile.WritePrivateProfileString("BROADCAST", null, null);
        cfgfile.WritePrivateProfileString("BROADCAST", "SEVERITY", "1");
        if (jCheckBox7.isSelected()) {
            cfgfile.WritePrivateProfileString("BROADCAST", "ENABLED", "1");
        } else {
            cfgfile.WritePrivateProfileString("BROADCAST", "ENABLED", "0");
        }
        count = jTable6.getRowCount();
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                String col1 = "";
                String col2 = "";
                col1 = (String) jTable6.getModel().getValueAt(i, 0);
                col2 = (String) jTable6.getModel().getValueAt(i, 1);
                cfgfile.WritePrivateProfileString("BROADCAST", "RECEIVER" + (i + 1), col1 + ", " + col2);
            }
        }


        // The file is saved before the progress dialog appears, so the dialog and timer only pace
        // the message that follows.
        cfgfile.save();

        dlgProgress = new ProgressDialog(this, "Progress", "Please wait a few seconds for saving the configuration data.", null, 0, 100);
        dlgProgress.setVisible(true);
        dlgProgress.setProgress(0);
        timer.start();

        // Apply stays disabled until TimerListener finishes, so a second save cannot restart the
        // timer while a run is in progress.
        jButton14.setEnabled(false);

    }

    /**
     * Advances the progress dialog one step per timer tick. On the hundredth tick it closes the
     * dialog, shows the result, stops and resets itself, re-enables the buttons, and exits if
     * sys_close is set.
     */
    class TimerListener implements ActionListener {
        int tick = 0;

        public void actionPerformed(ActionEvent evt) {

            // tick is shown and then incremented, so fires 1 to 100 show 0 to 99. The hundredth
            // fire leaves tick at 100 and ends the run about 25 seconds after start, at 250 ms per
            // tick.
            dlgProgress.setProgress(tick++);
            if (tick >= 100) {
                dlgProgress.dispose();
                if (true) {
                    // restartSuccess picks which of the two success texts is shown.
                    if(restartSuccess)
                        JOptionPane.showMessageDialog(Frame1.this, "You had saved the configuration data successfully.", "Message Dialog", JOptionPane.INFORMATION_MESSAGE);
                    else
                        JOptionPane.showMessageDialog(Frame1.this, "You had saved the configuration data successfully. And you should restart the Controller to make the setting working.", "Message Dialog", JOptionPane.INFORMATION_MESSAGE);

                } else {
                    JOptionPane.showMessageDialog(Frame1.this, "The setting may not be saved correctly.", "Message Dialog", JOptionPane.INFORMATION_MESSAGE);
                }
                timer.stop();
                // Reset so that the next save starts counting from 0.
                tick = 0;
                jButton14.setEnabled(true);
                jButton1.setEnabled(true);
                if (sys_close)
                    System.exit(0);
            }
        }
    }


    /**
     * Apply saves without asking and clears ischanged, so a later close exits directly unless
     * something is edited again.
     */
    void jButton14_mouseClicked(MouseEvent e) {
        savedata(cfgfile);
        ischanged = false;
    }


    /**
     * Filtering runs on key release, after the typed character is already in the text, so the
     * filter sees it and can strip it. Fields 1, 3, 4, 6, 7, 9 and 10 keep digits only.
     */
    void jTextField1_keyReleased(KeyEvent e) {

        PortVerifier(jTextField1);
    }

    void jTextField3_keyReleased(KeyEvent e) {
        PortVerifier(jTextField3);
    }

    void jTextField4_keyReleased(KeyEvent e) {
        PortVerifier(jTextField4);
    }

    void jTextField6_keyReleased(KeyEvent e) {
        PortVerifier(jTextField6);
    }

    void jTextField7_keyReleased(KeyEvent e) {
        PortVerifier(jTextField7);
    }

    void jTextField9_keyReleased(KeyEvent e) {
        PortVerifier(jTextField9);
    }

    void jTextField10_keyReleased(KeyEvent e) {
        PortVerifier(jTextField10);
    }

    /**
     * The host-name filter also covers the SMTP server and the phone-number fields 12 and 15.
     * Those fields therefore accept letters, '.', '-' and '_' as well as digits.
     */
    void jTextField2_keyReleased(KeyEvent e) {
        IPVerifier(jTextField2);
    }

    void jTextField5_keyReleased(KeyEvent e) {
        IPVerifier(jTextField5);
    }

    void jTextField8_keyReleased(KeyEvent e) {
        IPVerifier(jTextField8);
    }

    void jTextField11_keyReleased(KeyEvent e) {
        IPVerifier(jTextField11);
    }

    void jTextField17_keyReleased(KeyEvent e) {
        IPVerifier(jTextField17);
    }

    void jTextField110_keyReleased(KeyEvent e) {
        IPVerifier(jTextField110);
    }

    void jTextField112_keyReleased(KeyEvent e) {
        IPVerifier(jTextField112);
    }

    void jTextField12_keyReleased(KeyEvent e) {
        IPVerifier(jTextField12);
    }

    void jTextField15_keyReleased(KeyEvent e) {
        IPVerifier(jTextField15);
    }


    /**
     * Removes the selected mail receivers. It is reached through an ActionListener, so keyboard
     * activation of the button works too.
     */
    void jButton9_actionPerformed(ActionEvent e) {
        int[] selectrows = jTable4.getSelectedRows();
        if (selectrows.length > 0) {

            ischanged = true;
            for (int i = 0; i < jTable4.getRowCount(); i++) {
                if (jTable4.isRowSelected(i)) {
                    jTableModel4.removeRow(i);
                    i--;
                }
            }
        }
    }
}

/**
 * Holds the frame and forwards OK's action events to jButton1_actionPerformed. Each adapter class
 * below follows the same pattern, passing one event type to one handler.
 */
class Frame1_jButton1_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_jButton1_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.jButton1_actionPerformed(e);
    }
}

/**
 * Overrides no FocusAdapter method, so focus changes on the port field run only FocusAdapter's
 * empty defaults.
 */
class Frame1_jTextField1_focusAdapter extends java.awt.event.FocusAdapter {
    Frame1 adaptee;

    Frame1_jTextField1_focusAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
}

/**
 * Forwards key releases, not key presses, so the port filter runs after the character is in the
 * field.
 */
class Frame1_jTextField1_keyAdapter extends java.awt.event.KeyAdapter {
    Frame1 adaptee;

    Frame1_jTextField1_keyAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void keyReleased(KeyEvent e) {
        adaptee.jTextField1_keyReleased(e);
    }
}

/**
 * Item events fire once for each selection change of the redundancy box, driving the peer panel's
 * visibility.
 */
class Frame1_jCheckBox1_itemAdapter implements java.awt.event.ItemListener {
    Frame1 adaptee;

    Frame1_jCheckBox1_itemAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void itemStateChanged(ItemEvent e) {
        adaptee.jCheckBox1_itemStateChanged(e);
    }
}

class Frame1_jButton2_mouseAdapter extends java.awt.event.MouseAdapter {
    Frame1 adaptee;

    Frame1_jButton2_mouseAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.jButton2_mouseClicked(e);
    }
}

class Frame1_jButton3_mouseAdapter extends java.awt.event.MouseAdapter {
    Frame1 adaptee;

    Frame1_jButton3_mouseAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.jButton3_mouseClicked(e);
    }
}

/**
 * Forwards every ChangeEvent of the event-log box, including rollover and press changes, to its
 * handler.
 */
class Frame1_jCheckBox2_changeAdapter implements javax.swing.event.ChangeListener {
    Frame1 adaptee;

    Frame1_jCheckBox2_changeAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void stateChanged(ChangeEvent e) {
        adaptee.jCheckBox2_stateChanged(e);
    }
}

class Frame1_jComboBox2_itemAdapter implements java.awt.event.ItemListener {
    Frame1 adaptee;

    Frame1_jComboBox2_itemAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void itemStateChanged(ItemEvent e) {
        adaptee.jComboBox2_itemStateChanged(e);
    }
}

class Frame1_jButton4_mouseAdapter extends java.awt.event.MouseAdapter {
    Frame1 adaptee;

    Frame1_jButton4_mouseAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.jButton4_mouseClicked(e);
    }
}

class Frame1_jButton5_mouseAdapter extends java.awt.event.MouseAdapter {
    Frame1 adaptee;

    Frame1_jButton5_mouseAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.jButton5_mouseClicked(e);
    }
}

class Frame1_jCheckBox3_changeAdapter implements javax.swing.event.ChangeListener {
    Frame1 adaptee;

    Frame1_jCheckBox3_changeAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void stateChanged(ChangeEvent e) {
        adaptee.jCheckBox3_stateChanged(e);
    }
}

/**
 * Forwards keyTyped for the fax device field, where typing only marks the form changed.
 */
class Frame1_jTextField13_keyAdapter extends java.awt.event.KeyAdapter {
    Frame1 adaptee;

    Frame1_jTextField13_keyAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void keyTyped(KeyEvent e) {
        adaptee.jTextField13_keyTyped(e);
    }
}

class Frame1_jTextField14_keyAdapter extends java.awt.event.KeyAdapter {
    Frame1 adaptee;

    Frame1_jTextField14_keyAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void keyTyped(KeyEvent e) {
        adaptee.jTextField14_keyTyped(e);
    }
}

class Frame1_jCheckBox4_changeAdapter implements javax.swing.event.ChangeListener {
    Frame1 adaptee;

    Frame1_jCheckBox4_changeAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void stateChanged(ChangeEvent e) {
        adaptee.jCheckBox4_stateChanged(e);
    }
}

class Frame1_jCheckBox5_changeAdapter implements javax.swing.event.ChangeListener {
    Frame1 adaptee;

    Frame1_jCheckBox5_changeAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void stateChanged(ChangeEvent e) {
        adaptee.jCheckBox5_stateChanged(e);
    }
}

class Frame1_jButton8_mouseAdapter extends java.awt.event.MouseAdapter {
    Frame1 adaptee;

    Frame1_jButton8_mouseAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.jButton8_mouseClicked(e);
    }
}

/**
 * The only Remove button adapter that listens for actions rather than mouse clicks.
 */
class Frame1_jButton9_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_jButton9_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.jButton9_actionPerformed(e);
    }
}

class Frame1_jTextField18_keyAdapter extends java.awt.event.KeyAdapter {
    Frame1 adaptee;

    Frame1_jTextField18_keyAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void keyTyped(KeyEvent e) {
        adaptee.jTextField18_keyTyped(e);
    }
}

class Frame1_jTextField19_keyAdapter extends java.awt.event.KeyAdapter {
    Frame1 adaptee;

    Frame1_jTextField19_keyAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void keyTyped(KeyEvent e) {
        adaptee.jTextField19_keyTyped(e);
    }
}

class Frame1_jCheckBox6_changeAdapter implements javax.swing.event.ChangeListener {
    Frame1 adaptee;

    Frame1_jCheckBox6_changeAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void stateChanged(ChangeEvent e) {
        adaptee.jCheckBox6_stateChanged(e);
    }
}

class Frame1_jTextField111_keyAdapter extends java.awt.event.KeyAdapter {
    Frame1 adaptee;

    Frame1_jTextField111_keyAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void keyTyped(KeyEvent e) {
        adaptee.jTextField111_keyTyped(e);
    }
}

class Frame1_jButton10_mouseAdapter extends java.awt.event.MouseAdapter {
    Frame1 adaptee;

    Frame1_jButton10_mouseAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.jButton10_mouseClicked(e);
    }
}

class Frame1_jButton11_mouseAdapter extends java.awt.event.MouseAdapter {
    Frame1 adaptee;

    Frame1_jButton11_mouseAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.jButton11_mouseClicked(e);
    }
}

class Frame1_jButton12_mouseAdapter extends java.awt.event.MouseAdapter {
    Frame1 adaptee;

    Frame1_jButton12_mouseAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.jButton12_mouseClicked(e);
    }
}

class Frame1_jButton13_mouseAdapter extends java.awt.event.MouseAdapter {
    Frame1 adaptee;

    Frame1_jButton13_mouseAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.jButton13_mouseClicked(e);
    }
}

class Frame1_jCheckBox7_changeAdapter implements javax.swing.event.ChangeListener {
    Frame1 adaptee;

    Frame1_jCheckBox7_changeAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void stateChanged(ChangeEvent e) {
        adaptee.jCheckBox7_stateChanged(e);
    }
}

/**
 * Peer port key releases go to the digit filter.
 */
class Frame1_jTextField3_keyAdapter extends java.awt.event.KeyAdapter {
    Frame1 adaptee;

    Frame1_jTextField3_keyAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void keyReleased(KeyEvent e) {
        adaptee.jTextField3_keyReleased(e);
    }
}

/**
 * Peer host key releases go to the host-name filter.
 */
class Frame1_jTextField2_keyAdapter extends java.awt.event.KeyAdapter {
    Frame1 adaptee;

    Frame1_jTextField2_keyAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void keyReleased(KeyEvent e) {
        adaptee.jTextField2_keyReleased(e);
    }
}

class Frame1_jTextField4_keyAdapter extends java.awt.event.KeyAdapter {
    Frame1 adaptee;

    Frame1_jTextField4_keyAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void keyReleased(KeyEvent e) {
        adaptee.jTextField4_keyReleased(e);
    }
}

class Frame1_jComboBox1_itemAdapter implements java.awt.event.ItemListener {
    Frame1 adaptee;

    Frame1_jComboBox1_itemAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void itemStateChanged(ItemEvent e) {
        adaptee.jComboBox1_itemStateChanged(e);
    }
}

/**
 * Forwards clicks on Apply, which saves at once without a confirmation dialog.
 */
class Frame1_jButton14_mouseAdapter extends java.awt.event.MouseAdapter {
    Frame1 adaptee;

    Frame1_jButton14_mouseAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.jButton14_mouseClicked(e);
    }
}

class Frame1_jButton6_mouseAdapter extends java.awt.event.MouseAdapter {
    Frame1 adaptee;

    Frame1_jButton6_mouseAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.jButton6_mouseClicked(e);
    }
}

class Frame1_jButton7_mouseAdapter extends java.awt.event.MouseAdapter {
    Frame1 adaptee;

    Frame1_jButton7_mouseAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.jButton7_mouseClicked(e);
    }
}

class Frame1_jTextField113_keyAdapter extends java.awt.event.KeyAdapter {
    Frame1 adaptee;

    Frame1_jTextField113_keyAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void keyTyped(KeyEvent e) {
        adaptee.jTextField113_keyTyped(e);
    }
}

/**
 * Forwards keys typed while jPanel7 itself has keyboard focus; keys typed into its child
 * components go to their own listeners.
 */
class Frame1_jPanel7_keyAdapter extends java.awt.event.KeyAdapter {
    Frame1 adaptee;

    Frame1_jPanel7_keyAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void keyTyped(KeyEvent e) {
        adaptee.jPanel7_keyTyped(e);
    }
}

/**
 * Forwards the SSL box's item events, which only mark the form changed.
 */
class Frame1_jCheckBox8_itemAdapter implements java.awt.event.ItemListener {
    Frame1 adaptee;

    Frame1_jCheckBox8_itemAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }

    public void itemStateChanged(ItemEvent e) {
        adaptee.jCheckBox8_itemStateChanged(e);
    }
}
