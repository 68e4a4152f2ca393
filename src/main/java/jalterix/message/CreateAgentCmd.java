/*
 * Builds the byte-array request packets a client sends to an agent, one public method per request,
 * each returning a new array ready to send. Agent requests share a 40-byte header written by
 * setHeader or setPrimaryHeader, a payload starting at byte 40 and a 4-byte CRC trailer written by
 * setCRC. Snapshot requests instead carry their own 8-byte header marked FA FD and reuse only
 * setCRC. Each builder sizes the whole array first, fills fields through Tool.setValue and calls
 * setCRC last, since the checksum covers every byte before the trailer; the overloads that
 * delegate reach it through their full form. The instance holds a request counter that each header
 * call stamps and advances, and an SSL flag that turns the checksum off.
 */
package jalterix.message;

import jalterix.AgentConfigInfor;

import java.util.zip.CRC32;

import tool.Tool;

/**
 * Instances keep their own state in id and useSSL, so two instances number their requests
 * independently, each starting from 1.
 */
public class CreateAgentCmd {

    /**
     * Request counter read and advanced by setHeader and setPrimaryHeader: each agent frame gets
     * the current value in bytes 12..15, then the field moves on by one, so frames built one after
     * another carry 1, 2, 3 and so on. Snapshot builders never touch it.
     */
    int id = 1;// should never be 0
    /**
     * When true, setCRC returns at once and the last four bytes of every packet stay zero.
     */
    boolean useSSL = false;
    
    /**
     * Fixed agent frame overhead: 40 header bytes plus the 4-byte CRC trailer. Builders size
     * arrays as BASESIZE plus payload, so BASESIZE - 4 is byte 40, the first payload byte, and the
     * inputSize handed to the header equals the payload length, e.g. 24 for the 68-byte login
     * frame.
     */
    final int BASESIZE = 44;
    /**
     * Snapshot header length; snapshot builders add their body fields and 4 CRC bytes to it.
     */
    final int SNAPSHOT_BASESIZE = 8;


    /**
     * The flag is fixed for the instance's life and only decides whether setCRC fills the trailer.
     */
    public CreateAgentCmd(boolean ssl) {
        useSSL = ssl;
    }

    public byte[] login(byte clientID, byte proMaj, byte proMin, byte[] ip) {
        byte rc[];
        // Fixed 68-byte frame whichever address layout is chosen: payload 40..63 and CRC 64..67.
        rc = new byte[24 + BASESIZE];
        setHeader(rc, 50, 0, 24);
        // Client ID                (1 Byte at  40)
        // Padding                  (1 Byte at  41)
        // Client Protocol Major    (1 Byte at  42)
        // Client Protocol Minor    (1 Byte at  43)
        rc[BASESIZE - 4] = clientID;
        rc[BASESIZE - 2] = proMaj;
        rc[BASESIZE - 1] = proMin;


        // Host IP address          (4 Byte at  44) or
        // Host IP address size     (2 Byte at  44) + Reserved (2 Byte at  46) XXX.XXX.XXX.XXX
        if (proMaj >= 4) {
            // Protocol 4 and later: 2-byte address length at 44, bytes 46..47 stay zero and the
            // address starts at 48, so it must fit in the 16 bytes 48..63 ahead of the CRC. Older
            // protocols take exactly 4 address bytes at 44..47. proMaj is a signed byte, so values
            // above 127 read as negative and take the older branch.
            Tool.setValue(rc, ip.length, BASESIZE, 2);
            Tool.setValue(rc, ip, BASESIZE + 4, ip.length);
        } else
            Tool.setValue(rc, ip, BASESIZE, 4);
        // Must come after every field write, since the checksum is taken over bytes 0..63 as they
        // stand.
        setCRC(rc);
        return rc;
    }

    /**
     * @param	pwd password
     * @param	pwIndex	index of password
     * @param	deviceID to indicate which agent user works on.
     */
    public byte[] lock(String pwd, int pwIndex, int deviceID) {
        // The password count is taken in chars and stored as one byte at 48, where the cast keeps
        // only the low 8 bits (300 becomes 44). Example "abc": 59-byte array, inputSize 15, device
        // 40..43, index 44..47, text 52..54, CRC 55..58.
        int len = pwd.length();
        byte rc[] = new byte[12 + len + BASESIZE];
        setHeader(rc, 54, 0, 12 + len);
        // Device ID        (4 Byte at  40)
        // Password Index   (4 Byte at  44)
        // password length  (4 Byte at  48)
        // pwd              (    Byte at  52)

        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        Tool.setValue(rc, pwIndex, BASESIZE, 4);
        rc[BASESIZE + 4] = (byte) len;
        Tool.setValue(rc, pwd.getBytes(), BASESIZE + 8, len);
        setCRC(rc);
        return rc;
    }

    public byte[] forceLock(String pwd, int pwIndex, int deviceID) {
        // Same layout as lock; only opcode 58 in the header differs.
        int len = pwd.length();
        byte rc[] = new byte[12 + len + BASESIZE];
        setHeader(rc, 58, 0, 12 + len);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        Tool.setValue(rc, pwIndex, BASESIZE, 4);
        rc[BASESIZE + 4] = (byte) len;
        Tool.setValue(rc, pwd.getBytes(), BASESIZE + 8, len);
        setCRC(rc);
        return rc;
    }

    /**
     * @param pwd
     * @param pwIndex
     * @param deviceID defaults 0 not work on primary agent. set >0 to work on primary agent
     * @return
     */
    public byte[] forceLockOnPrimaryAgent(String pwd, int pwIndex, int deviceID) {
        int len = pwd.length();
        byte rc[] = new byte[12 + len + BASESIZE];
        setHeader(rc, 58, 0, 12 + len);

        // Only a positive deviceID adds the extra header fields, the id again at 32..35 and 0x80
        // at byte 39, the same pair setPrimaryHeader writes. Zero or negative leaves them zero,
        // and the frame then matches forceLock apart from the counter.
        if (deviceID > 0) {
            Tool.setValue(rc, deviceID, 32, 4);
            Tool.setValue(rc, 0x80, 36 + 3, 1);
        }

        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        Tool.setValue(rc, pwIndex, BASESIZE, 4);
        rc[BASESIZE + 4] = (byte) len;
        Tool.setValue(rc, pwd.getBytes(), BASESIZE + 8, len);
        setCRC(rc);
        return rc;
    }

    public byte[] lockAnyway(int deviceID) {
        // 48-byte frame: device at 40..43, CRC at 44..47, inputSize 4.
        byte rc[] = new byte[4 + BASESIZE];
        setHeader(rc, 75, 0, 4);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        setCRC(rc);
        return rc;
    }

    /**
     * Payload bytes 40..43 stay zero; only the opcode, the counter and the CRC at 44..47 vary.
     */
    public byte[] scanScsiBus() {
        byte rc[];
        rc = new byte[BASESIZE + 4];
        setHeader(rc, 77, 0, 4);
        setCRC(rc);
        return rc;
    }

    /**
     * Same 48-byte device-only shape as lockAnyway, under opcode 55.
     */
    public byte[] unLock(int deviceID) {
        byte rc[];
        rc = new byte[BASESIZE + 4];
        setHeader(rc, 55, 0, 4);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        setCRC(rc);
        return rc;
    }

    public byte[] register(int deviceID) {
        byte rc[];
        rc = new byte[BASESIZE + 4];
        // setPrimaryHeader adds the primary fields for any non-zero deviceID, negative included,
        // unlike the builders that test deviceID > 0 inline.
        setPrimaryHeader(rc, 8, 0, 4, deviceID);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        setCRC(rc);
        return rc;
    }

    public byte[] register_primary(int deviceID) {
        byte rc[];
        rc = new byte[BASESIZE + 4];
        // Plain header here, so bytes 32..39 stay zero whatever deviceID is.
        setHeader(rc, 78, 0, 4);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        setCRC(rc);
        return rc;
    }

    public byte[] unRegister(int deviceID) {
        byte rc[];
        rc = new byte[BASESIZE + 4];
        // Same device-only shape as unLock, under opcode 11.
        setHeader(rc, 11, 0, 4);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        setCRC(rc);
        return rc;
    }

    public byte[] getAllComm() {
        byte rc[];
        // Header-only request: 44 bytes, inputSize 0, and the CRC lands at 40..43 where a payload
        // would otherwise start.
        rc = new byte[BASESIZE];
        setHeader(rc, 5, 0, 0);
        setCRC(rc);
        return rc;
    }

    public byte[] logout() {
        // Same header-only shape as getAllComm, under opcode 51.
        byte rc[] = new byte[BASESIZE];
        setHeader(rc, 51, 0, 0);
        setCRC(rc);
        return rc;
    }

    public byte[] alive() {
        byte rc[];
        rc = new byte[BASESIZE];
        setHeader(rc, 53, 0, 0);
        setCRC(rc);
        return rc;
    }

    /**
     * 1.	 cmd	command which you want to send.
     * 2.	outputSize 	 how many byte for output..
     * 3.	deviceID 	 which device ID which you want to communication  with.
     * 4.	lock	true to send lock message(3) or unlock message(4).
     * 5.	primaryOrSecondary defaults(0) mean not work on primary agent. specify 1 to work on primary agent.
     * */
    public byte[] ndPassThrough(byte[] IPB, int outputSize, int deviceID, boolean lock, byte primaryOrSecondary) {
        int cmd;
        byte rc[];

        // Example: a 6-byte IPB gives a 58-byte frame with inputSize 14: device 40..43, IPB length
        // 44..45, primaryOrSecondary at 46, byte 47 zero, IPB 48..53, CRC 54..57. lock picks
        // opcode 3 when true and 4 otherwise.
        rc = new byte[BASESIZE + 8 + IPB.length];
        cmd = lock ? 3 : 4;
        setHeader(rc, cmd, outputSize, 8 + IPB.length);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);

        Tool.setValue(rc, IPB.length, BASESIZE, 2);

        // reservedbyte for primary or secondary
        Tool.setValue(rc, primaryOrSecondary, BASESIZE + 2, 1);

        Tool.setValue(rc, IPB, BASESIZE + 4, IPB.length);
        setCRC(rc);
        return rc;

    }

    /**
     * @param IPB  command which you want to send.
     * @param outputSize  how many byte for output.
     * @param deviceID which device ID which
     * @param lock true to send lock message(3) or unlock message(4)
     * @return
     */
    public byte[] ndPassThroughToSecondary(byte[] IPB, int outputSize, int deviceID, boolean lock) {
        int cmd;
        byte rc[];

        // Builds the same frame as the five-argument ndPassThrough called with primaryOrSecondary
        // 2.
        rc = new byte[BASESIZE + 8 + IPB.length];
        cmd = lock ? 3 : 4;
        setHeader(rc, cmd, outputSize, 8 + IPB.length);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);

        Tool.setValue(rc, IPB.length, BASESIZE, 2);

        // reservedbyte for primary or secondary
        Tool.setValue(rc, 2, BASESIZE + 2, 1);

        Tool.setValue(rc, IPB, BASESIZE + 4, IPB.length);
        setCRC(rc);
        return rc;

    }

    /**
     * 1.	 cmd	command which you want to send.
     * 2.	outputSize 	 how many byte for output..
     * 3.	deviceID 	 which device ID which you want to communication  with.
     * 4.	lock	true to send lock message(3) or unlock message(4).
     * */
    public byte[] ndPassThrough(byte[] IPB, int outputSize, int deviceID, boolean lock) {
        int cmd;
        byte rc[];

        // Same frame as the five-argument form with byte 46 left zero.
        rc = new byte[BASESIZE + 8 + IPB.length];
        cmd = lock ? 3 : 4;
        setHeader(rc, cmd, outputSize, 8 + IPB.length);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);

        Tool.setValue(rc, IPB.length, BASESIZE, 2);
        Tool.setValue(rc, IPB, BASESIZE + 4, IPB.length);
        setCRC(rc);
        return rc;

    }

    public byte[] BatchEICmd(byte[] IPB, int outputSize, int deviceID, boolean lock) {
        // Pass-through layout under opcode 2005: device at 40..43, 2-byte IPB length at 44, zero
        // at 46, IPB from 48.
        byte rc[] = new byte[BASESIZE + 8 + IPB.length];
        setHeader(rc, 2005, outputSize, 8 + IPB.length);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        Tool.setValue(rc, IPB.length, BASESIZE, 2);
        Tool.setValue(rc, 0, BASESIZE + 2, 1);
        Tool.setValue(rc, IPB, BASESIZE + 4, IPB.length);
        setCRC(rc);
        return rc;
    }

    public byte[] BatchEIObj(int ObjectType, byte[] IPB, int outputSize, int deviceID, boolean lock) {
        // Bytes 44 and 45 are zero and ObjectType goes in byte 46, where the pass-through forms
        // keep their flag; the IPB still starts at 48. No separate length field is written, though
        // the header inputSize, 8 + IPB.length, still reflects it.
        byte rc[] = new byte[BASESIZE + 8 + IPB.length];
        setHeader(rc, 2006, outputSize, 8 + IPB.length);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        Tool.setValue(rc, 0, BASESIZE, 1);
        Tool.setValue(rc, 0, BASESIZE + 1, 1);
        Tool.setValue(rc, ObjectType, BASESIZE + 2, 1);
        Tool.setValue(rc, IPB, BASESIZE + 4, IPB.length);
        setCRC(rc);
        return rc;
    }

    public byte[] Sync_SMP(int typeAsync, long SMPUid, long srcBASUid, long srcBATUid, long targetBASUid,
            long targetBATUid, int deviceID) {
        // 92-byte frame with outputSize fixed at 4: device 40..43, typeAsync at 46, then five
        // 8-byte ids at 48, 56, 64, 72 and 80, and the CRC at 88..91.
        byte rc[] = new byte[BASESIZE + 48];
        setHeader(rc, 2007, 4, 48);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        Tool.setValue(rc, 0, BASESIZE, 1);
        Tool.setValue(rc, 0, BASESIZE + 1, 1);
        Tool.setValue(rc, typeAsync, BASESIZE + 2, 1);
        Tool.setValue(rc, SMPUid, BASESIZE + 4, 8);
        Tool.setValue(rc, srcBASUid, BASESIZE + 12, 8);
        Tool.setValue(rc, srcBATUid, BASESIZE + 20, 8);
        Tool.setValue(rc, targetBASUid, BASESIZE + 28, 8);
        Tool.setValue(rc, targetBATUid, BASESIZE + 36, 8);
        setCRC(rc);
        return rc;
    }

    /**
     * 1.	IPB_buf	 client post packet
     * 2.	IPB_len	the length of IPB packet
     * 3.	outputSize	 return output Size
     * 4.	deviceID	return output deviceID
     * 5.	lock	defaults true
     * @return ndpassthrough packet
     */
    public byte[] ndPassThrough(byte[] IPB_buf, int IPB_len, int outputSize, int deviceID, boolean lock) {
        int cmd;
        byte rc[];

        // Only the first IPB_len bytes of IPB_buf are sent, so a larger reused buffer works;
        // System.arraycopy throws IndexOutOfBoundsException if IPB_buf holds fewer than IPB_len
        // bytes.
        rc = new byte[BASESIZE + 8 + IPB_len];
        cmd = lock ? 3 : 4;
        setHeader(rc, cmd, outputSize, 8 + IPB_len);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        Tool.setValue(rc, IPB_len, BASESIZE, 2);
        System.arraycopy(IPB_buf, 0, rc, BASESIZE + 4, IPB_len);
        setCRC(rc);
        return rc;
    }

    // option pass through

    public byte[] passThrough(byte[] IPB, int outputSize, int deviceID) {
        // Always opcode 3 with no flag byte, the same frame as the four-argument ndPassThrough
        // with lock true.
        byte rc[] = new byte[BASESIZE + 8 + IPB.length];
        setHeader(rc, 3, outputSize, 8 + IPB.length);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        Tool.setValue(rc, IPB.length, BASESIZE, 2);
        Tool.setValue(rc, IPB, BASESIZE + 4, IPB.length);
        setCRC(rc);
        return rc;
    }

    /*
     * 	后台守护进程类命令
     */
    public byte[] getEventIndex(int deviceID) {
        // Builds the same request as getPrimaryEventIndex: opcode 71, device at 40..43, and the
        // primary header fields when deviceID is non-zero.
        byte rc[] = new byte[BASESIZE + 4];
        setPrimaryHeader(rc, 71, 0, 4, deviceID);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        setCRC(rc);
        return rc;
    }

    /**
     * @param deviceID defaults(0) set a valid device id to work on primary agent
     */
    public byte[] getPrimaryEventIndex(int deviceID) {
    	byte rc [] = new byte[BASESIZE+4];
        setPrimaryHeader(rc, 71, 0, 4, deviceID);
    	Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
    	setCRC(rc);
    	return rc;
    }

    public byte[] getEvent(long index, int outputSize, int deviceID) {
        // 52-byte frame under opcode 9: device at 40..43, event index at 44..47, CRC at 48..51;
        // the primary header fields follow deviceID as in setPrimaryHeader.
        byte rc[] = new byte[BASESIZE + 8];
        setPrimaryHeader(rc, 9, outputSize, 8, deviceID);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        Tool.setValue(rc, index, BASESIZE, 4);
        setCRC(rc);
        return rc;
    }

    // option read file

    public byte[] readFile(int outputSize, String fileName, int filePositionForReading, int dataLength) {
        // 64-byte frame: file name bytes written from 40, read position at 52..55, length at
        // 56..59, CRC at 60..63.
        byte rc[] = new byte[BASESIZE + 20];
        setHeader(rc, 56, outputSize, 20);
        Tool.setValue(rc, fileName.getBytes(), BASESIZE - 4, fileName.getBytes().length);
        Tool.setValue(rc, filePositionForReading, BASESIZE + 8, 4);
        Tool.setValue(rc, dataLength, BASESIZE + 12, 4);
        setCRC(rc);
        return rc;
    }

    public byte[] writeFile(String fileName, int filePositionForWriting, byte[] data) {
        // Layout: name from 40, position 52..55, data length 56..59, flag byte 60, data from 64,
        // CRC after it; e.g. 10 data bytes give a 78-byte frame with data at 64..73 and CRC at
        // 74..77.
        byte rc[] = new byte[BASESIZE + 24 + data.length];
        setHeader(rc, 57, 0, 24 + data.length);
        byte nb[] = fileName.getBytes();
        Tool.setValue(rc, nb, BASESIZE - 4, nb.length);
        Tool.setValue(rc, filePositionForWriting, BASESIZE + 8, 4);
        Tool.setValue(rc, data.length, BASESIZE + 12, 4);
        // The flag byte becomes 1 only for a write at position 0; any other position leaves it 0.
        if (filePositionForWriting == 0)
            Tool.setValue(rc, 1, BASESIZE + 16, 1); // if its position is 0
        // reseted

        Tool.setValue(rc, data, BASESIZE + 20, data.length);
        setCRC(rc);
        return rc;
    }

    // For Support Unicode, w_read_file_ext
    public byte[] readFileExt(int outputSize, String fileName, int filePositionForReading, int dataLength, int deviceID) {
        // Name length in 2 bytes at 40, the value 52 at 42..43, which is where the name is placed,
        // position 44..47, length 48..51, name from 52. Example: an 8-byte name gives 64 bytes,
        // inputSize 20, CRC 60..63. The header outputSize is 12 more than the caller's value.
        byte rc[] = new byte[BASESIZE + 12 + fileName.getBytes().length];
        setHeader(rc, 301, 12 + outputSize, 12 + fileName.getBytes().length);
        // A positive deviceID adds the id at 32..35 and 0x80 at byte 39; unlike getFileList, the
        // id is not repeated in the payload.
        if (deviceID > 0) {
            Tool.setValue(rc, deviceID, 32, 4);
            Tool.setValue(rc, 0x80, 36 + 3, 1);
        }

        Tool.setValue(rc, fileName.getBytes().length, BASESIZE - 4, 2);
        Tool.setValue(rc, BASESIZE + 8, BASESIZE - 2, 2);
        Tool.setValue(rc, filePositionForReading, BASESIZE, 4);
        Tool.setValue(rc, dataLength, BASESIZE + 4, 4);
        Tool.setValue(rc, fileName.getBytes(), BASESIZE + 8, fileName.getBytes().length);
        setCRC(rc);
        return rc;
    }

    public byte[] readFileExt(int outputSize, String fileName, int filePositionForReading, int dataLength) {
        // Delegates with deviceID 0, so no extra header fields are written.
        return readFileExt(outputSize, fileName, filePositionForReading, dataLength, 0);
    }

    public byte[] writeFileExt(String fileName, String data, int filePositionForWriting, int append_or_overwrite, int deviceId) {
        //62-fileNameLength(2)-dataAreaOffset(2)-filePosition(4)-dataLength(4)-dataAreaOffset(2)-dataCompletionFlag(1)-fileName-data(n)
        byte rc[] = new byte[BASESIZE + 18 + fileName.getBytes().length + data.getBytes().length];
        setHeader(rc, 302, 0, 18 + fileName.getBytes().length + data.getBytes().length);
        
        if (deviceId>0){
        	Tool.setValue(rc, deviceId, 32, 4);
        	Tool.setValue(rc, 0x80, 36+3, 1);
        }
        
        // 58 equals BASESIZE + 14, where the name is written, and 58 + name length is where the
        // data begins, so both stored offsets are absolute frame positions. Example: a 5-byte name
        // and 10 data bytes give 77 bytes: name 58..62, data 63..72, CRC 73..76.
        Tool.setValue(rc, fileName.getBytes().length, BASESIZE - 4, 2);
        Tool.setValue(rc, 58, BASESIZE - 2, 2);
        Tool.setValue(rc, filePositionForWriting, BASESIZE, 4);
        Tool.setValue(rc, data.getBytes().length, BASESIZE + 4, 4);
        Tool.setValue(rc, 58 + fileName.getBytes().length, BASESIZE + 8, 2);
        // append_or_overwrite takes byte 54; bytes 55..57 stay zero.
        Tool.setValue(rc, append_or_overwrite, BASESIZE + 10, 1);
        Tool.setValue(rc, fileName.getBytes(), BASESIZE + 14, fileName.getBytes().length);
        Tool.setValue(rc, data.getBytes(), BASESIZE + 14 + fileName.getBytes().length, data.getBytes().length);
        setCRC(rc);
        return rc;
    }

    public byte[] writeFileExt(String fileName, String data, int filePositionForWriting, int append_or_overwrite) {
        // Delegates with deviceId 0, so the header carries no primary fields.
        return writeFileExt(fileName, data, filePositionForWriting, append_or_overwrite, 0);
    }

    public byte[] writeFileExt2(String fileName, byte[] data, int filePositionForWriting, int append_or_overwrite, int deviceId) {
    	// Same layout as writeFileExt, but the data arrives as raw bytes and the name is encoded
    	// once into fbyte, so every length and write uses one array.
    	byte[] fbyte = fileName.getBytes();
    	int    flen  = fbyte.length;
    	
        //62-fileNameLength(2)-dataAreaOffset(2)-filePosition(4)-dataLength(4)-dataAreaOffset(2)-dataCompletionFlag(1)-fileName-data(n)
        byte rc[] = new byte[BASESIZE + 18 + flen + data.length];
        setHeader(rc, 302, 0, 18 + flen + data.length);
        
        if (deviceId>0){
        	Tool.setValue(rc, deviceId, 32, 4);
        	Tool.setValue(rc, 0x80, 36+3, 1);
        }
        
        Tool.setValue(rc, flen, BASESIZE - 4, 2);
        Tool.setValue(rc, 58, BASESIZE - 2, 2);
        Tool.setValue(rc, filePositionForWriting, BASESIZE, 4);
        Tool.setValue(rc, data.length, BASESIZE + 4, 4);
        Tool.setValue(rc, 58 + flen, BASESIZE + 8, 2);
        Tool.setValue(rc, append_or_overwrite, BASESIZE + 10, 1);
        Tool.setValue(rc, fbyte, BASESIZE + 14, flen);
        Tool.setValue(rc, data, BASESIZE + 14 + flen, data.length);
        setCRC(rc);
        return rc;
    }

    public byte[] writeFileExt2(String fileName, byte[] data, int filePositionForWriting, int append_or_overwrite) {
        return writeFileExt2(fileName, data, filePositionForWriting, append_or_overwrite, 0);
    }

    /**
     * the default primary device id.
     * @param deviceID defaults(0) 
     * @param pathName	directory which you want to show.
     * @return send getFileList cmd packet
     */
    public byte[] getFileList(int outputSize, int deviceID, String pathName) {
        // Path length in 4 bytes at 44 and the path from 48; deviceID is also written at 40..43
        // even when it is 0. Example: a 10-byte path gives 62 bytes, inputSize 18, CRC 58..61.
        byte rc[] = new byte[BASESIZE + 8 + pathName.getBytes().length];
        setHeader(rc, 2009, outputSize, 8 + pathName.getBytes().length);
        if (deviceID > 0) {
            Tool.setValue(rc, deviceID, 32, 4);
            Tool.setValue(rc, 0x80, 36 + 3, 1);
        }
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        Tool.setValue(rc, pathName.getBytes().length, BASESIZE, 4);
        Tool.setValue(rc, pathName.getBytes(), BASESIZE + 4, pathName.getBytes().length);
        setCRC(rc);
        return rc;
    }

    public byte[] getInternalEvent(int outputSize, int deviceID, long index) {
        // 52-byte frame under opcode 2008: device at 40..43, index at 44..47, CRC at 48..51.
        byte rc[] = new byte[BASESIZE + 8];
        setHeader(rc, 2008, outputSize, 8);
        if (deviceID > 0) {
            Tool.setValue(rc, deviceID, 32, 4);
            Tool.setValue(rc, 0x80, 36 + 3, 1);
        }

        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        Tool.setValue(rc, index, BASESIZE, 4);
        setCRC(rc);
        return rc;
    }

    public byte[] clearLog(long index, int deviceID) {
        // Same shape as getEvent under opcode 73, with outputSize 0.
        byte rc[] = new byte[BASESIZE + 8];
        setPrimaryHeader(rc, 73, 0, 8, deviceID);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        Tool.setValue(rc, index, BASESIZE, 4);
        setCRC(rc);
        return rc;
    }

    public byte[] miscRequest(byte opCode) {
        byte rc[];
        rc = new byte[BASESIZE + 8];
        setHeader(rc, 74, 0, 8);
        // opCode sits alone in byte 40; bytes 41..47 stay zero and the CRC takes 48..51.
        rc[BASESIZE - 4] = opCode;
        setCRC(rc);
        return rc;
    }
    
    public byte[] miscRequest(byte opCode, int deviceID) {
        byte rc[];
        rc = new byte[BASESIZE + 8];
        setHeader(rc, 74, 0, 8);
        // A positive deviceID reaches only the header fields at 32..35 and 39; the payload holds
        // just the opCode.
        if(deviceID > 0) {
        	Tool.setValue(rc, deviceID, 32, 4);
        	Tool.setValue(rc, 0x80, 36 + 3, 1);
        }
        rc[BASESIZE - 4] = opCode;
        setCRC(rc);
        return rc;
    }

    public byte[] miscInfo(int infoType, int chPhyNo, int deviceID) {
        byte rc[];
        // maj and min stay 0, so bytes 44 and 45 are always zero.
        int maj = 0, min = 0;
        rc = new byte[BASESIZE + 24];
        setHeader(rc, 2004, 0, 24);

        if (deviceID > 0) {
            Tool.setValue(rc, deviceID, 32, 4);
            Tool.setValue(rc, 0x80, 36 + 3, 1);
        }

        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);

        rc[BASESIZE] = (byte) maj;
        rc[BASESIZE + 1] = (byte) min;
        Tool.setValue(rc, 0, BASESIZE + 2, 2);
        Tool.setValue(rc, infoType, BASESIZE + 4, 1);
        Tool.setValue(rc, 0, BASESIZE + 5, 3);
        // chPhyNo reaches byte 52 only when infoType is 0; any other type leaves it zero. Example:
        // infoType 0 with chPhyNo 3 puts 3 at byte 52. The explicit zero writes around it repeat
        // what the new array already holds.
        if (infoType == 0)
            Tool.setValue(rc, chPhyNo, BASESIZE + 8, 1);
        else Tool.setValue(rc, 0, BASESIZE + 8, 1);
        Tool.setValue(rc, 0, BASESIZE + 9, 11);
        setCRC(rc);
        return rc;
    }

    public byte[] authenticate(String pwd, int deviceID) {
        // A null password counts as empty: len 0 and no text bytes, giving a 56-byte frame with
        // inputSize 12 and a zero length byte. Bytes 44..47 stay zero, the length byte at 48 is
        // masked to its low 8 bits and the text starts at 52.
        int len = pwd == null ? 0 : pwd.length();
        byte rc[];
        rc = new byte[44 + 12 + len];
        setHeader(rc, 72, 0, 12 + len);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        rc[BASESIZE + 4] = (byte) (len & 0xff);

        Tool.setValue(rc, pwd == null ? new byte[0] : pwd.getBytes(), BASESIZE + 8, len);
        setCRC(rc);
        return rc;
    }

    public byte[] authenticateOnPrimaryAgent(String pwd, int deviceID) {
        // Same frame as authenticate plus the primary header fields for a positive deviceID.
        int len = pwd == null ? 0 : pwd.length();
        byte rc[];
        rc = new byte[44 + 12 + len];
        setHeader(rc, 72, 0, 12 + len);

        if (deviceID > 0) {
            Tool.setValue(rc, deviceID, 32, 4);
            Tool.setValue(rc, 0x80, 36 + 3, 1);
        }

        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        rc[BASESIZE + 4] = (byte) (len & 0xff);

        Tool.setValue(rc, pwd == null ? new byte[0] : pwd.getBytes(), BASESIZE + 8, len);
        setCRC(rc);
        return rc;
    }

    // agent config
    public byte[] getConfigInfor() {
        // Header-only request under opcode 102, 44 bytes with the CRC at 40..43.
        byte rc[] = new byte[BASESIZE];
        setHeader(rc, 102, 0, 0);
        setCRC(rc);
        return rc;
    }

    public byte[] agentAuthenticate(String pwd) {
        // No device field: the length byte sits at 40 and the password follows from 41, so a
        // 5-char password makes a 50-byte frame with its CRC at 46..49.
        byte rc[] = new byte[BASESIZE + 1 + pwd.length()];
        setHeader(rc, 104, 0, pwd.length() + 1);
        rc[BASESIZE - 4] = (byte) pwd.length();
        Tool.setValue(rc, pwd.getBytes(), BASESIZE - 3, pwd.length());
        setCRC(rc);
        return rc;
    }

    public byte[] saveConfigInfor(AgentConfigInfor infor, byte proMaj) {
        byte rc[];
        if (proMaj >= 4) {
            // The protocol 4 layout holds the address with a length prefix in 72 bytes. The older
            // layout uses 56 bytes with a fixed 4-byte address. The header reports the bytes past
            // the 44-byte frame in both cases.
            rc = new byte[72];
            // Address length in 2 bytes at 44, address from 48, port at 64..65, pull at 66..67,
            // CRC at 68..71.
            Tool.setValue(rc, infor.autoIP.length, BASESIZE, 2);
            Tool.setValue(rc, infor.autoIP, BASESIZE + 4, infor.autoIP.length);

            Tool.setValue(rc, infor.autoPort, BASESIZE + 20, 2);
            Tool.setValue(rc, infor.pull, BASESIZE + 22, 2);
        } else {
            rc = new byte[56];
            // Four address bytes at 44..47, port at 48..49, pull at 50..51, CRC at 52..55.
            Tool.setValue(rc, infor.autoIP, BASESIZE, 4);
            Tool.setValue(rc, infor.autoPort, BASESIZE + 4, 2);
            Tool.setValue(rc, infor.pull, BASESIZE + 6, 2);
        }

        // The header is written after the body because the array size depends on the branch;
        // header and body ranges do not overlap, so the order is free as long as setCRC stays
        // last. Shared fields follow: ssl flag at 40 and listen port at 42..43.
        setHeader(rc, 103, 0, rc.length - BASESIZE);
        rc[BASESIZE - 4] = infor.ssl ? (byte) 1 : (byte) 0;
        Tool.setValue(rc, infor.listenPort, BASESIZE - 2, 2);

        setCRC(rc);
        return rc;
    }
    
    public byte[] saveConfigInfor(AgentConfigInfor infor) {
        byte rc[];
        // Always the older 56-byte layout whatever protocol the agent speaks; inputSize 12 is 56 -
        // BASESIZE.
        rc = new byte[56];

        setHeader(rc, 103, 0, 12);
        rc[BASESIZE - 4] = infor.ssl ? (byte) 1 : (byte) 0;
        Tool.setValue(rc, infor.listenPort, BASESIZE - 2, 2);
        Tool.setValue(rc, infor.autoIP, BASESIZE, 4);
        Tool.setValue(rc, infor.autoPort, BASESIZE + 4, 2);
        Tool.setValue(rc, infor.pull, BASESIZE + 6, 2);
        setCRC(rc);
        return rc;
    }

    public byte[] setAgentPassWD(String pwd) {
        // Same length-byte-then-text layout as agentAuthenticate, under opcode 105.
        byte rc[] = new byte[BASESIZE + 1 + pwd.length()];
        setHeader(rc, 105, 0, pwd.length() + 1);
        rc[BASESIZE - 4] = (byte) pwd.length();
        Tool.setValue(rc, pwd.getBytes(), BASESIZE - 3, pwd.length());
        setCRC(rc);
        return rc;
    }

    public byte[] pullEventPeriod(int id, int period) {
        byte rc[] = new byte[BASESIZE + 8];
        setHeader(rc, 101, 0, 8);
        // The parameter id shadows the field: it is written into the payload at 40..43, while
        // setHeader has already stamped the field counter into 12..15. period follows in 44..45.
        Tool.setValue(rc, id, BASESIZE - 4, 4);
        Tool.setValue(rc, period, BASESIZE, 2);
        setCRC(rc);
        return rc;
    }

    public byte[] reset(int op) {
        byte rc[] = new byte[BASESIZE + 4];
        setHeader(rc, 97, 0, 4);
        // op takes bytes 40..41; 42..43 stay zero.
        Tool.setValue(rc, op, BASESIZE - 4, 2);
        setCRC(rc);
        return rc;
    }

    public byte[] getHostSCSIDeviceList() {
        byte rc[];
        rc = new byte[BASESIZE];
        setHeader(rc, 129, 0, 0);
        setCRC(rc);
        return rc;
    }

    public byte[] getHostSCSIDeviceInfor(int path, int id, int lun) {
        byte rc[];
        rc = new byte[BASESIZE + 4];
        setHeader(rc, 130, 0, 4);
        // path, id and lun take one byte each at 40, 41 and 42; byte 43 stays zero.
        Tool.setValue(rc, path, BASESIZE - 4, 1);
        Tool.setValue(rc, id, BASESIZE - 3, 1);
        Tool.setValue(rc, lun, BASESIZE - 2, 1);
        setCRC(rc);
        return rc;
    }

    public byte[] proxyKeyAuthenticate(byte[] key) {
        byte rc[] = new byte[BASESIZE + 4 + key.length];
        setHeader(rc, 117, 0, 4 + key.length);
        // Key length is one byte at 40, bytes 41..43 stay zero and the key starts at 44; a 16-byte
        // key gives 64 bytes with its CRC at 60..63.
        Tool.setValue(rc, key.length, BASESIZE - 4, 1);
        System.arraycopy(key, 0, rc, BASESIZE, key.length);
        setCRC(rc);
        return rc;
    }

    public byte[] cmdOnNRC(boolean pause, int sec) {
        byte rc[] = new byte[BASESIZE + 4];
        // pause selects opcode 134, otherwise 135; sec goes in two bytes at 40.
        setHeader(rc, pause ? 134 : 135, 0, 4);
        Tool.setValue(rc, sec, BASESIZE - 4, 2);
        setCRC(rc);
        return rc;
    }

    public byte[] getHostDirView(String dir, int type) {
        byte rc[] = new byte[BASESIZE + 4 + dir.length()];
        setHeader(rc, 118, 0, 4 + dir.length());
        // Directory length in two bytes at 40, type at 42, directory bytes from 44.
        Tool.setValue(rc, dir.length(), BASESIZE - 4, 2);
        Tool.setValue(rc, type, BASESIZE - 2, 1);
        System.arraycopy(dir.getBytes(), 0, rc, BASESIZE, dir.length());
        setCRC(rc);
        return rc;
    }

    public byte[] getHostName() {
        byte rc[];
        rc = new byte[BASESIZE];
        setHeader(rc, 131, 0, 0);
        setCRC(rc);
        return rc;
    }

    public byte[] getAllDevices(int type) {
        byte rc[];
        rc = new byte[BASESIZE + 4];
        // Writing the type before setHeader does no harm, because the header only touches bytes
        // 0..23.
        rc[BASESIZE - 4] = (byte) type;
        setHeader(rc, 80, 0, 4);
        setCRC(rc);
        return rc;
    }

    public byte[] addPrimary(String ip, int port) {
        byte rc[];
        rc = new byte[BASESIZE + 8];
        // Four bytes of the Tool.getIpByte result go to 40..43 and the port to 44..45; bytes
        // 46..47 stay zero.
        Tool.setValue(rc, Tool.getIpByte(ip), BASESIZE - 4, 4);
        Tool.setValue(rc, port, BASESIZE, 2);
        setHeader(rc, 83, 0, 8);
        setCRC(rc);
        return rc;
    }

    public byte[] addProxy(String ip) {
        byte rc[];
        rc = new byte[BASESIZE + 8];
        // Same address field as addPrimary; bytes 44..47 stay zero.
        Tool.setValue(rc, Tool.getIpByte(ip), BASESIZE - 4, 4);
        setHeader(rc, 84, 0, 8);
        setCRC(rc);
        return rc;
    }

    public byte[] getAuthenticateKey(String pwd, int index) {
        byte rc[];
        // Index byte at 44, password length byte at 48, password from 52; bytes 40..43 stay zero.
        rc = new byte[BASESIZE + 12 + pwd.length()];
        Tool.setValue(rc, index, BASESIZE, 1);
        Tool.setValue(rc, pwd.length(), BASESIZE + 4, 1);
        System.arraycopy(pwd.getBytes(), 0, rc, BASESIZE + 8, pwd.length());
        setHeader(rc, 85, 0, 12 + pwd.length());
        setCRC(rc);
        return rc;
    }

    // FTG
    public byte[] getDevicePage(int uid, int page, int subpage) {
        // uid at 40..43, page at 44, subpage at 45, CRC at 48..51.
        byte rc[] = new byte[BASESIZE + 8];
        Tool.setValue(rc, uid, BASESIZE - 4, 4);
        Tool.setValue(rc, page, BASESIZE, 1);
        Tool.setValue(rc, subpage, BASESIZE + 1, 1);
        setHeader(rc, 87, 0, 8);
        setCRC(rc);
        return rc;
    }

    // NRC
    public byte[] getDeviceErrInfo(int major, int minor, int dataType) {
        // major and minor at 40 and 41, dataType at 44, CRC at 48..51.
        int inputSize = 8;
        byte rc[] = new byte[BASESIZE + inputSize];
        Tool.setValue(rc, major, BASESIZE - 4, 1);
        Tool.setValue(rc, minor, BASESIZE - 3, 1);
        Tool.setValue(rc, dataType, BASESIZE, 1);
        setHeader(rc, 88, 0, inputSize);
        setCRC(rc);
        return rc;
    }

    //Snapshot
    public byte[] snapshotLogin(String userName, String pwd) {
        int userNameLen = userName.length(), pwdLen = pwd.length();
        // Snapshot packets use their own 8-byte header with marker FA FD instead of the agent
        // frame. The name starts at byte 16, the password follows it, and the CRC takes the last 4
        // bytes.
        byte rc[] = new byte[SNAPSHOT_BASESIZE + 4 + userNameLen + pwdLen + 8];
        // proMaj and proMin are always 0 here, so bytes 4 and 5 are zero.
        int proMaj = 0, proMin = 0;

        Tool.setValue(rc, 0, 0, 2);                 //ID
        rc[2] = (byte) 0xFA;
        rc[3] = (byte) 0xFD;

        rc[4] = (byte) proMaj;
        rc[5] = (byte) proMin;

        Tool.setValue(rc, 1, 6, 2);                     //Command

        Tool.setValue(rc, userNameLen, 8, 2);           //User Name Length
        // Stored offsets count from byte 4: the name sits at absolute byte 16 but is recorded as
        // 12, and the password offset is 12 + name length. Example: name "ab" and password "xyz"
        // give 25 bytes, offsets 12 and 14, name 16..17, password 18..20, CRC 21..24.
        Tool.setValue(rc, 12, 10, 2);                   //User Name Offset

        Tool.setValue(rc, pwdLen, 12, 2);               //Pwd Length
        Tool.setValue(rc, 12 + userNameLen, 14, 2);     //Pwd Offset

        Tool.setValue(rc, userName.getBytes(), 16, userNameLen);    //User Name
        Tool.setValue(rc, pwd.getBytes(), 16 + userNameLen, pwdLen);//pwd

        // setCRC treats snapshot packets like agent frames: checksum over all but the last 4
        // bytes, skipped under SSL.
        setCRC(rc);
        return rc;
    }

    public byte[] snapshotGetHostVolume() {
        // 12 bytes: the header at 0..7 with command 2 at 6..7, then the CRC at 8..11.
        byte rc[] = new byte[SNAPSHOT_BASESIZE + 4];
        int proMaj = 0, proMin = 0;

        Tool.setValue(rc, 0, 0, 2);                 //ID
        rc[2] = (byte) 0xFA;
        rc[3] = (byte) 0xFD;

        rc[4] = (byte) proMaj;
        rc[5] = (byte) proMin;

        Tool.setValue(rc, 2, 6, 2);                     //Command
        setCRC(rc);
        return rc;
    }

    public byte[] snapshotGetVolPartition(int ctlrSN, int uid) {
        // 24 bytes: serial at 8..11, uid written into 8 bytes at 12..19, CRC at 20..23.
        byte rc[] = new byte[SNAPSHOT_BASESIZE + 8 + 8];
        int proMaj = 0, proMin = 0;

        Tool.setValue(rc, 0, 0, 2);                 //ID
        rc[2] = (byte) 0xFA;
        rc[3] = (byte) 0xFD;

        rc[4] = (byte) proMaj;
        rc[5] = (byte) proMin;
        
        Tool.setValue(rc, 3, 6, 2);                     //Command
        Tool.setValue(rc, ctlrSN, 8, 4);                 //Controller Serial Number
        Tool.setValue(rc, uid, 12, 8);                  //UID
        setCRC(rc);
        return rc;
    }

    public byte[] snapshotSetVolPartition(int ctlrSN, int uid, int partCnt) {
        // Size is 28 + 4 * partCnt: header, serial, uid, count and reserved fill 0..23, then the
        // partition area, then 4 CRC bytes.
        byte rc[] = new byte[SNAPSHOT_BASESIZE + 8 + 4 + 4 * partCnt + 8];
        int proMaj = 0, proMin = 0;

        Tool.setValue(rc, 0, 0, 2);                 //ID
        rc[2] = (byte) 0xFA;
        rc[3] = (byte) 0xFD;

        rc[4] = (byte) proMaj;
        rc[5] = (byte) proMin;

        Tool.setValue(rc, 4, 6, 2);                     //Command
        Tool.setValue(rc, ctlrSN, 8, 4);                //Controller Serial Number
        Tool.setValue(rc, uid, 12, 8);                  //UID
        Tool.setValue(rc, partCnt, 20, 2);              //Partition Count
        Tool.setValue(rc, 0, 22, 2);                    //Reserved

        // Writes a zero two-byte entry per partition, starting at byte 24.
        for (int i = 0; i < partCnt; i++) {
            Tool.setValue(rc, 0, 24 + i * 2, 2);        //Partition
        }
        setCRC(rc);
        return rc;
    }

    public byte[] snapshotGetHostSideDBSetting(int sIndex) {
        // 16 bytes: index at 8..9, reserved 10..11, CRC at 12..15.
        byte rc[] = new byte[SNAPSHOT_BASESIZE + 8];
        int proMaj = 0, proMin = 0;

        Tool.setValue(rc, 0, 0, 2);                 //ID
        rc[2] = (byte) 0xFA;
        rc[3] = (byte) 0xFD;

        rc[4] = (byte) proMaj;
        rc[5] = (byte) proMin;

        Tool.setValue(rc, 8, 6, 2);                         //Command
        Tool.setValue(rc, sIndex, 8, 2);                    //DB Setting Index
        Tool.setValue(rc, 0, 10, 2);                        //Reserved
        setCRC(rc);
        return rc;
    }

    public byte[] Ping() {
        byte rc[] = new byte[BASESIZE + 4];
        // Opcode 3000 frames share one shape: a two-byte sub-command at 40, zero at 42..43, then
        // any arguments from 44. Ping fixes outputSize at 4.
        setHeader(rc, 3000, 4, 4);
        Tool.setValue(rc, 0x0F01, BASESIZE - 4, 2);     //MD List
        Tool.setValue(rc, 0, BASESIZE - 2, 2);          //Reserved    	
        setCRC(rc);
        return (rc);
    }

    public byte[] ListLun(int outputSize) {
        byte rc[] = new byte[BASESIZE + 4];
        // Same shape as Ping, but outputSize comes from the caller.
        setHeader(rc, 3000, outputSize, 4);
        Tool.setValue(rc, 0x0F02, BASESIZE - 4, 2);     //LUN List
        Tool.setValue(rc, 0, BASESIZE - 2, 2);          //Reserved    	
        setCRC(rc);
        return (rc);
    }

    public byte[] ListMd(int outputSize) {
        byte rc[] = new byte[BASESIZE + 4];
        setHeader(rc, 3000, outputSize, 4);
        Tool.setValue(rc, 0x0F03, BASESIZE - 4, 2);     //MD info
        Tool.setValue(rc, 0, BASESIZE - 2, 2);          //Reserved    	
        setCRC(rc);
        return (rc);
    }

    public byte[] MakeMd(long uidOfLUN) {
        // 56 bytes: LUN uid at 44..51, CRC at 52..55; outputSize fixed at 8.
        byte rc[] = new byte[BASESIZE + 12];
        setHeader(rc, 3000, 8, 12);
        Tool.setValue(rc, 0x0F04, BASESIZE - 4, 2);     //MD Make
        Tool.setValue(rc, 0, BASESIZE - 2, 2);          //Reserved
        Tool.setValue(rc, uidOfLUN, BASESIZE, 8);       //UID of LUN
        setCRC(rc);
        return (rc);
    }

    public byte[] DeleteMd(long uidOfMD) {
        byte rc[] = new byte[BASESIZE + 12];
        setHeader(rc, 3000, 8, 12);
        Tool.setValue(rc, 0x0F05, BASESIZE - 4, 2);     //MD Delete
        Tool.setValue(rc, 0, BASESIZE - 2, 2);          //Reserved
        Tool.setValue(rc, uidOfMD, BASESIZE, 8);        //UID of MD
        setCRC(rc);
        return (rc);
    }

    public byte[] AddPath(long uidOfMD, long uidOfLUN) {
        // 64 bytes: MD uid at 44..51, LUN uid at 52..59, CRC at 60..63.
        byte rc[] = new byte[BASESIZE + 20];
        setHeader(rc, 3000, 8, 20);
        Tool.setValue(rc, 0x0F06, BASESIZE - 4, 2);     //MD Add Path
        Tool.setValue(rc, 0, BASESIZE - 2, 2);          //Reserved
        Tool.setValue(rc, uidOfMD, BASESIZE, 8);        //UID of MD
        Tool.setValue(rc, uidOfLUN, BASESIZE + 8, 8);   //UID of LUN
        setCRC(rc);
        return (rc);
    }

    public byte[] RemovePath(long uidOfMD, long uidOfLUN) {
        byte rc[] = new byte[BASESIZE + 20];
        setHeader(rc, 3000, 8, 20);
        Tool.setValue(rc, 0x0F07, BASESIZE - 4, 2);     //MD Remove Path
        Tool.setValue(rc, 0, BASESIZE - 2, 2);          //Reserved
        Tool.setValue(rc, uidOfMD, BASESIZE, 8);        //UID of MD
        Tool.setValue(rc, uidOfLUN, BASESIZE + 8, 8);   //UID of LUN
        setCRC(rc);
        return (rc);
    }

    public byte[] SetDisk(long uidOfMD, long uidOfLUN, int state) {
        // 68 bytes: the two uids as in AddPath, state in 4 bytes at 60..63, CRC at 64..67.
        byte rc[] = new byte[BASESIZE + 24];
        setHeader(rc, 3000, 8, 24);
        Tool.setValue(rc, 0x0F08, BASESIZE - 4, 2);     //MD Path State
        Tool.setValue(rc, 0, BASESIZE - 2, 2);          //Reserved
        Tool.setValue(rc, uidOfMD, BASESIZE, 8);        //UID of MD
        Tool.setValue(rc, uidOfLUN, BASESIZE + 8, 8);   //UID of LUN
        Tool.setValue(rc, state, BASESIZE + 16, 4);     //正常或Failed
        setCRC(rc);
        return (rc);
    }

    public byte[] SetLB(long uidOfMD, int lbPolicy) {
        // 60 bytes: MD uid at 44..51, policy at 52..55, CRC at 56..59.
        byte rc[] = new byte[BASESIZE + 16];
        setHeader(rc, 3000, 8, 16);
        Tool.setValue(rc, 0x0F09, BASESIZE - 4, 2);     //MD Load Balance
        Tool.setValue(rc, 0, BASESIZE - 2, 2);          //Reserved
        Tool.setValue(rc, uidOfMD, BASESIZE, 8);        //UID of MD
        Tool.setValue(rc, lbPolicy, BASESIZE + 8, 4);   //Load Balance Policy
        setCRC(rc);
        return (rc);
    }

    public byte[] getStatistics(int outputSize) {
        byte rc[] = new byte[BASESIZE + 4];
        setHeader(rc, 3000, outputSize, 4);
        Tool.setValue(rc, 0x0F0A, BASESIZE - 4, 2);     //MD Statistics
        Tool.setValue(rc, 0, BASESIZE - 2, 2);          //Reserved
        setCRC(rc);
        return (rc);
    }

    //Add two byte sub command, get driver version
    public byte[] getDriverVersion() {
        byte rc[] = new byte[BASESIZE + 4];
        // outputSize is fixed at 52 for this sub-command.
        setHeader(rc, 3000, 52, 4);
        Tool.setValue(rc, 0x0F0B, BASESIZE - 4, 2);     //MD Get Driver Version
        Tool.setValue(rc, 0, BASESIZE - 2, 2);          //Reserved
        setCRC(rc);
        return (rc);
    }

    public byte[] vdsSupport() {
        byte rc[] = new byte[BASESIZE];
        setHeader(rc, 133, 0, 0);
        setCRC(rc);
        return rc;
    }

    /**
     * @param	op	command
     * @param	outputSize	command output size
     * @param	inputSize	command input size
     */
    private void setHeader(byte[] out, int op, int outputSize, int inputSize) {
        // Fills bytes 0..23 only: marker FA AE at 0..1, the constant 40 (the header's own byte
        // count) at 2..3, opcode at 4..5, counter at 12..15, output size at 16..19, input size at
        // 20..23. Bytes 6..11 and 24..39 keep whatever the array holds.
        out[0] = (byte) 0xFA;
        out[1] = (byte) 0xAE;

        Tool.setValue(out, 40, 2, 2);

        Tool.setValue(out, op, 4, 2);//op code
        // Skipping 0 keeps the counter non-zero once int overflow wraps it round; the value is
        // stamped before the increment, so an instance's first frame carries 1 and its second 2.
        if (id == 0)
            id = 1;
        Tool.setValue(out, id++, 12, 4);// id
        Tool.setValue(out, outputSize, 16, 4);
        Tool.setValue(out, inputSize, 20, 4);
    }

    /**
     * @param	out  	Output byte array to fill header
     * @param	op  	command
     * @param	outputSize  	command output size
     * @param	inputSize  	command input size
     * @param   deviceID  0 to work on secondary agent;>0 to work on primary agent.
     */
    private void setPrimaryHeader(byte[] out, int op, int outputSize, int inputSize, int deviceID) {
        out[0] = (byte) 0xFA;
        out[1] = (byte) 0xAE;
        Tool.setValue(out, 40, 2, 2);
        Tool.setValue(out, op, 4, 2);
        if (id == 0)
            id = 1;
        Tool.setValue(out, id++, 12, 4);
        Tool.setValue(out, outputSize, 16, 4);
        Tool.setValue(out, inputSize, 20, 4);

        // Any non-zero deviceID, negative included, adds its copy at 32..35 and 0x80 at byte 39;
        // zero leaves both areas zero, and the header then matches what setHeader writes.
        if (deviceID != 0) {
            Tool.setValue(out, deviceID, 32, 4);
            Tool.setValue(out, 0x80, 36 + 3, 1);
        }
    }

    /**
     * @param	msg	message body which need to calculate crc.
     */
    private void setCRC(byte[] msg) {

        // Under SSL the trailer bytes stay zero.
        if (useSSL)	return;
        // The checksum covers bytes 0 through length - 5 and is written into the last four bytes
        // lowest byte first; CRC32.getValue returns the 32-bit value in a long, so four 8-bit
        // shifts cover it. Example: for a 44-byte frame, bytes 0..39 are hashed and the result
        // lands at 40..43.
        int len = msg.length - 4;
        CRC32 crc = new CRC32();
        crc.update(msg, 0, len);
        long chk = crc.getValue();
        for (int i = 0; i < 4; i++) {
            msg[len++] = (byte) (chk & 0xff);
            chk = chk >> 8;
        }
    }

}
