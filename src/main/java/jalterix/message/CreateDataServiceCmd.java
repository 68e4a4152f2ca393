/*
 * Builds the byte frames for object create, extend, get, delete, attribute, parameter and
 * media-extent commands, returning each as a new byte array. Most public builders first call a
 * matching get...struct or get...IdStruct helper to lay out a data block, and that helper's length
 * sets the frame size. They then write an 8-byte command header: format bytes 0-1, value 1 at 2-3,
 * operation code at 4, object type at 5 and zero at 6-7. The data block follows at offset 8, and
 * the caller's 4-byte head is placed before it at offset 0 of the returned array. No fields are
 * kept, so the methods share no state and can be called in any order.
 */
package jalterix.message;

import jalterix.Device;

import tool.Tool;

/**
 * construct CreateDataService cmd frame
 */


public class CreateDataServiceCmd {

	/**
	 * Returns a standalone frame with no head prefix: a 12-byte header, then the identifier block
	 * from initObjInterfaceIdentifierStruc. Bytes 8-9 hold the block length, and bytes 10-11 hold
	 * 0x0c, the offset where the block starts. For "abc" the block is 7 bytes, so the frame is 19
	 * bytes and bytes 8-9 hold 7.
	 */
	public byte[] getInitObjInterfaceIdentifier(String identifierString) {
		byte maj = 0x00, min = 0x00;

		byte[] dataBlock = initObjInterfaceIdentifierStruc(identifierString);
		byte[] rc = new byte[12 + dataBlock.length];

		Tool.setValue(rc, 0, 0, 4);
		Tool.setValue(rc, maj, 4, 1);
		Tool.setValue(rc, min, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2);

		// data Block structure
		Tool.setValue(rc, dataBlock.length, 8, 2);
		Tool.setValue(rc, 0x0c, 10, 2);

		Tool.setValue(rc, dataBlock, 12, dataBlock.length);
		return rc;
	}

	/**
	 * Four bytes: the interface id code in bytes 0-1 and a zero mode word in bytes 2-3.
	 */
	public byte[] getObjIdentifierKnow(int objInterfaceIdCode) {
		byte[] rc = new byte[4];
		Tool.setValue(rc, objInterfaceIdCode, 0, 2);
		Tool.setValue(rc, 0x0, 2, 2); // 0-synchronously; 1-asynchronously

		return rc;
	}

	/**
	 * Lays out a 2-byte interface id that is always 0, a 2-byte length and then the identifier
	 * bytes. The array is sized from the string's char count, so each char is assumed to encode to
	 * one byte.
	 */
	public byte[] initObjInterfaceIdentifierStruc(String identifierString) {
		int OIIL = identifierString.length();
		int ObjInterfaceId = 0x0;

		byte[] rc = new byte[4 + OIIL];

		Tool.setValue(rc, ObjInterfaceId, 0, 2);
		Tool.setValue(rc, OIIL, 2, 2);
		Tool.setValue(rc, identifierString.getBytes(), 4, OIIL);

		return rc;
	}

	/**
	 * Uses the caller's op with object type 0x12 over the 36-byte extend block. Frame size is 4
	 * head + 8 header + 36 = 48 bytes.
	 */
	public byte[] extendBAT(byte[] head, int op, /* 16 */long BASUid, long BATUid, long capacity) {
		byte[] dataBlock = getExtendBATstruct(BASUid, BATUid, capacity);
		byte[] rc = new byte[8 + dataBlock.length];

		byte maj = 0x00, min = 0x00;
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, op, 4, 1);
		Tool.setValue(rc, 0x12, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);

		// The ret array is 4 bytes longer than rc so the head fits in front. Callers pass a head
		// of at least 4 bytes, because exactly 4 are copied.
		byte[] ret = new byte[12 + dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;
	}

	/**
	 * Uses object type 0x1 with the fixed 52-byte block from getSASMEstruct, so the returned frame
	 * is 64 bytes.
	 */
	public byte[] create_extend_SASME_364(byte[] head, int op, /* 16 */long SASUid, long MEUid, long ldID, int partIdx,
			long MEOffset, long MESize, int dataAreaSectionSize, int inodeTableEntrySize) {
		byte[] dataBlock = getSASMEstruct(SASUid, MEUid, ldID, partIdx, MEOffset, MESize, dataAreaSectionSize,
				inodeTableEntrySize);
		byte[] rc = new byte[8 + dataBlock.length];

		byte maj = 0x00, min = 0x00;
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, op, 4, 1);
		Tool.setValue(rc, 0x1, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);

		byte[] ret = new byte[12 + dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;
	}

	/**
	 * Uses object type 0x01 over getSASMaxSize's block, whose length depends on mode: mode 0 gives
	 * 48 + 12 = 60 bytes and mode 1 gives 56 + 12 = 68. A hex dump of the finished frame is
	 * printed before it is returned.
	 */
	public byte[] getSASMEMaxSize(byte[] head, int op, int mode, long SASUid, long SASMeUid, int ldID, int partTag,
			long SASUidForFileId, long BASUidOrSASFileId, long MEOffset) {
		byte[] dataBlock = getSASMaxSize(mode, SASUid, SASMeUid, ldID, partTag, SASUidForFileId, BASUidOrSASFileId,
				MEOffset);
		byte[] rc = new byte[8 + dataBlock.length];

		byte maj = 0x00, min = 0x00;
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, op, 4, 1);
		Tool.setValue(rc, 0x01, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);

		byte[] ret = new byte[12 + dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		Tool.printHexBytes(ret, "getSASMEMaxSize ds i");

		return ret;
	}

	/**
	 * Passes every argument through to getSASMEstructByMode and wraps the result with object type
	 * 0x1. With sasName "vol1" the block is 104 bytes, rc is 112 and the returned frame is 116.
	 */
	public byte[] create_extend_SASMEByMode(byte[] head, int op, int mode, long SASUid, long SASMeUid, int ldID,
			int partTag, long SASUidForFileId, long BASUidOrSASFileId, long MEOffset, long MESize,
			int dataAreaSectionSize, int inodeTableEntrySize, int inodeCount, long MaxSectionCount, String sasName) {
		byte[] dataBlock = getSASMEstructByMode(mode, op, SASUid, SASMeUid, ldID, partTag, SASUidForFileId,
				BASUidOrSASFileId, MEOffset, MESize, dataAreaSectionSize, inodeTableEntrySize, inodeCount,
				MaxSectionCount, sasName);
		byte[] rc = new byte[8 + dataBlock.length];

		byte maj = 0x00, min = 0x00;
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, op, 4, 1);
		Tool.setValue(rc, 0x1, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);

		byte[] ret = new byte[12 + dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;
	}

	/**
	 * Fixed 52-byte block with the SAS and ME uids at 4 and 12, and 4-byte ldID and partIdx at 20
	 * and 24. MEOffset and MESize are 8 bytes each at 28 and 36, the two size fields take 1 byte
	 * each at 44 and 45, and bytes 46-51 stay zero.
	 */
	public byte[] getSASMEstruct(long SASUid, long MEUid, long ldID, int partIdx, long MEOffset, long MESize,
			int dataAreaSectionSize, int inodeTableEntrySize) {
		byte maj = 0x00, min = 0x00;

		byte[] rc = new byte[52];
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 0, 2, 2);

		// 2 bytes '0'
		Tool.setValue(rc, SASUid, 4, 8);
		Tool.setValue(rc, MEUid, 12, 8);
		Tool.setValue(rc, ldID, 20, 4);
		Tool.setValue(rc, partIdx, 24, 4);
		Tool.setValue(rc, MEOffset, 28, 8);
		Tool.setValue(rc, MESize, 36, 8);
		Tool.setValue(rc, dataAreaSectionSize, 44, 1);
		Tool.setValue(rc, inodeTableEntrySize, 45, 1);
		Tool.setValue(rc, 0, 46, 2); // patch size
		Tool.setValue(rc, 0, 48, 4);

		return rc;
	}

	/**
	 * Mode selects the layout after a shared 24-byte prefix, which holds mode & 0x3 at byte 4 and
	 * the two uids at 8 and 16. Mode 0 writes ldID, partTag and MEOffset into 48 bytes, and mode 1
	 * writes two 8-byte uids and MEOffset into 56 bytes. Any other mode leaves size at 0, so the
	 * write to rc[0] throws ArrayIndexOutOfBoundsException.
	 */
	public byte[] getSASMaxSize(int mode, long SASUid, long SASMeUid, int ldID, int partTag, long SASUidForFileId,
			long BASUidOrSASFileId, long MEOffset) {
		byte maj = 0x00, min = 0x00;
		int size = 0;

		if (mode == 0) {
			size = 48;
		} else if (mode == 1) {
			size = 56;
		}

		byte[] rc = new byte[size];
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 0, 2, 2);
		Tool.setValue(rc, mode & 0x3, 4, 1);
		Tool.setValue(rc, 0, 5, 3);
		Tool.setValue(rc, SASUid, 8, 8);
		Tool.setValue(rc, SASMeUid, 16, 8);
		if (mode == 0) {
			Tool.setValue(rc, ldID, 24, 4);
			Tool.setValue(rc, partTag, 28, 4);
			Tool.setValue(rc, MEOffset, 32, 8);
			// The last 8 bytes of each layout are written as zero, so mode 0 fills bytes 40-47 and
			// mode 1 fills bytes 48-55.
			Tool.setValue(rc, 0, 40, 8);
		} else if (mode == 1) {
			Tool.setValue(rc, SASUidForFileId, 24, 8);
			Tool.setValue(rc, BASUidOrSASFileId, 32, 8);
			Tool.setValue(rc, MEOffset, 40, 8);
			Tool.setValue(rc, 0, 48, 8);
		}

		return rc;
	}

	/**
	 * Both modes share the 24-byte prefix and the tail from byte 72, which holds 24 reserved
	 * bytes, the 2-byte name length at 96, the fixed name offset 100 at 98, and the name from 100.
	 * Mode 0 ends its fields at byte 64, leaving bytes 64-71 zero, while mode 1 puts each field 8
	 * bytes later and ends exactly at 72. With any other mode only the prefix is written and the
	 * rest stays zero.
	 */
	public byte[] getSASMEstructByMode(int mode, int op, long SASUid, long SASMeUid, int ldID, int partTag,
			long SASUidForFileId, long BASUidOrSASFileId, long MEOffset, long MESize, int dataAreaSectionSize,
			int inodeTableEntrySize, int inodeCount, long MaxSectionCount, String sasName) {
		byte maj = 0x00, min = 0x00;
		// The size is counted in chars, so the name bytes fill the tail exactly only when each
		// char encodes to one byte.
		int size = 100 + sasName.length(); // common part + variable part;

		byte[] rc = new byte[size];
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 0, 2, 2);
		Tool.setValue(rc, mode & 0x3, 4, 1);
		Tool.setValue(rc, 0, 5, 3);
		Tool.setValue(rc, SASUid, 8, 8);
		Tool.setValue(rc, SASMeUid, 16, 8);

		if (mode == 0) {
			Tool.setValue(rc, ldID, 24, 4);
			Tool.setValue(rc, partTag, 28, 4);
			Tool.setValue(rc, MEOffset, 32, 8);
			Tool.setValue(rc, MESize, 40, 8);
			Tool.setValue(rc, dataAreaSectionSize, 48, 1);
			Tool.setValue(rc, inodeTableEntrySize, 49, 1);
			Tool.setValue(rc, 0, 50, 2);
			Tool.setValue(rc, inodeCount, 52, 4);
			Tool.setValue(rc, MaxSectionCount, 56, 8);
			Tool.setValue(rc, 0, 72, 24); // reserved
			Tool.setValue(rc, sasName.length(), 96, 2); // sasName length
			Tool.setValue(rc, 100, 98, 2); // Offset of sasName
			Tool.setValue(rc, sasName.getBytes(), 100, sasName.length()); // sasName
		} else if (mode == 1) {
			Tool.setValue(rc, SASUidForFileId, 24, 8);
			Tool.setValue(rc, BASUidOrSASFileId, 32, 8);
			Tool.setValue(rc, MEOffset, 40, 8);
			Tool.setValue(rc, MESize, 48, 8);
			Tool.setValue(rc, dataAreaSectionSize, 56, 1);
			Tool.setValue(rc, inodeTableEntrySize, 57, 1);
			Tool.setValue(rc, 0, 58, 2);
			Tool.setValue(rc, inodeCount, 60, 4);
			Tool.setValue(rc, MaxSectionCount, 64, 8);
			Tool.setValue(rc, 0, 72, 24); // reserved
			Tool.setValue(rc, sasName.length(), 96, 2); // sasName length
			Tool.setValue(rc, 100, 98, 2); // Offset of sasName
			Tool.setValue(rc, sasName.getBytes(), 100, sasName.length()); // sasName
		}

		return rc;
	}

	/**
	 * Same first 36 bytes as getSASMEstruct, then 8 zero bytes at 36-43 in place of the size
	 * fields, for 44 bytes in all.
	 */
	public byte[] getSASMEMaxSizestruct(long SASUid, long MEUid, long ldID, int partIdx, long MEOffset, long MESize,
			int dataAreaSectionSize, int inodeTableEntrySize) {
		byte maj = 0x00, min = 0x00;

		byte[] rc = new byte[44];
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 0, 2, 2);

		// 2 bytes '0'
		Tool.setValue(rc, SASUid, 4, 8);
		Tool.setValue(rc, MEUid, 12, 8);
		Tool.setValue(rc, ldID, 20, 4);
		Tool.setValue(rc, partIdx, 24, 4);
		Tool.setValue(rc, MEOffset, 28, 8);
		Tool.setValue(rc, 0, 36, 8);

		return rc;
	}

	/**
	 * 36-byte block whose bytes 4-11 are left zero by array allocation. BASUid, BATUid and
	 * capacity then fill bytes 12 to 35.
	 */
	public byte[] getExtendBATstruct(long BASUid, long BATUid, long capacity) {
		byte maj = 0x00, min = 0x00;

		byte[] rc = new byte[36];
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 0, 2, 2);

		// 2 bytes '0'
		Tool.setValue(rc, BASUid, 12, 8);
		Tool.setValue(rc, BATUid, 20, 8);
		Tool.setValue(rc, capacity, 28, 8);

		return rc;
	}

	/**
	 * Uses Device.createCode as the operation code and 0x11 as the object type. The 44-byte BAS
	 * block from the six-argument getBASstruct makes a 56-byte frame.
	 */
	public byte[] createBAS(byte[] head, long SASUid, long BASUid, int ldID, int partIdx, int dataBlkIndex,
			int maxBATBlocksForCreate) {
		byte[] dataBlock = getBASstruct(SASUid, BASUid, ldID, partIdx, dataBlkIndex, maxBATBlocksForCreate);

		byte maj = 0x00, min = 0x00;
		byte[] rc = new byte[8 + dataBlock.length];
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, Device.createCode, 4, 1);
		Tool.setValue(rc, 0x11, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);

		byte[] ret = new byte[12 + dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;
	}

	/**
	 * Create frame with object type 0x21 around the 48-byte block from getCreateSMSstruct, giving
	 * 60 bytes.
	 */
	public byte[] createSMS(byte[] head, long SASUid, long SMSUid, int ldID, int partIdx, int dataBlkIndex,
			int numOfVBUT, int maxOfVLT) {
		byte[] dataBlock = getCreateSMSstruct(SASUid, SMSUid, ldID, partIdx, dataBlkIndex, numOfVBUT, maxOfVLT);

		byte maj = 0x00, min = 0x00;
		byte[] rc = new byte[8 + dataBlock.length];
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, Device.createCode, 4, 1);
		Tool.setValue(rc, 0x21, 5, 1); // operation Id, According to Spec
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);

		byte[] ret = new byte[12 + dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;
	}

	/**
	 * Unlike the other create builders, this one writes a literal 0xA1 as the operation code
	 * rather than Device.createCode. Frame size is 12 + 68 + name length.
	 */
	public byte[] createSMP(byte[] head, long sourceSMSUid, long destinationSMSUid, String smpName) {
		byte[] dataBlock = getCreateSMPstruct(sourceSMSUid, destinationSMSUid, smpName);

		byte maj = 0x00, min = 0x00;
		byte[] rc = new byte[8 + dataBlock.length];
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, 0xA1, 4, 1); // create SMP
		Tool.setValue(rc, 0x22, 5, 1); // operation Id, According to Spec
		Tool.setValue(rc, 0x0, 6, 2); // <6,0><7,0> should be default 0 values
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);

		byte[] ret = new byte[12 + dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;
	}
	
	/**
	 * Wraps the 32-byte block from getActStruct with operation 0x25 and type 0x12, giving a
	 * 44-byte frame that is hex-dumped before return. The format bytes are written into dataBlock,
	 * not rc, so rc bytes 0-1 stay at their zero default.
	 */
	public byte[] setBATActive(byte[] head, long BASUid, long BATUid, int purge_prune_Id) {
		byte[] dataBlock = getActStruct(BASUid, BATUid, purge_prune_Id);

		byte maj = 0x00, min = 0x00;
		byte[] rc = new byte[8 + dataBlock.length];
		dataBlock[0] = maj;
		dataBlock[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, 0x25, 4, 1); // set BAT as active
		Tool.setValue(rc, 0x12, 5, 1); // operation Id, According to Spec
		Tool.setValue(rc, 0x0, 6, 2); // <6,0><7,0> should be default 0 values
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);
		
		byte[] ret = new byte[12 + dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);

		Tool.printHexBytes(ret, "setBATActive ds");

		return ret;
	}
	
	/**
	 * Same 0x25 operation as setBATActive but with type 0x22, over the 16-byte block from
	 * getExecuteStruct, for a 28-byte frame.
	 */
	public byte[] setExecuteSMP(byte[] head, long SMPUid, int operationMask, int operationBitmap) {
		byte[] dataBlock = getExecuteStruct(SMPUid, operationMask, operationBitmap);

		byte maj = 0x00, min = 0x00;
		byte[] rc = new byte[8 + dataBlock.length];
		dataBlock[0] = maj;
		dataBlock[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, 0x25, 4, 1); // execute operation
		Tool.setValue(rc, 0x22, 5, 1); // operation Id, According to Spec
		Tool.setValue(rc, 0x0, 6, 2); // <6,0><7,0> should be default 0 values
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);
		
		byte[] ret = new byte[12 + dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);


		return ret;
	}

	/**
	 * 16 bytes: the SMP uid at 4-11, then the 2-byte mask at 12 and the 2-byte bitmap at 14.
	 */
	public byte[] getExecuteStruct(long SMPUid, int operationMask, int operationBitmap) {
		byte maj = 0x00, min = 0x00;
		byte[] rc = new byte[16];
		rc[0] = maj;
		rc[1] = min; 
		Tool.setValue(rc, 0, 2, 2);
		Tool.setValue(rc, SMPUid, 4, 8);
		Tool.setValue(rc, operationMask, 12, 2);
		Tool.setValue(rc, operationBitmap, 14, 2);

		return rc;
	}


	/**
	 * 32 bytes with bytes 4-11 left zero. The BAS and BAT uids sit at 12 and 20, and the 4-byte
	 * purge_prune_Id at 28.
	 */
	public byte[] getActStruct(long BASUid, long BATUid, int purge_prune_Id) {
		byte maj = 0x00, min = 0x00;
		byte[] rc = new byte[32];
		rc[0] = maj;
		rc[1] = min; 
		Tool.setValue(rc, 0, 2, 2);
		Tool.setValue(rc, BASUid, 12, 8);
		Tool.setValue(rc, BATUid, 20, 8);
		Tool.setValue(rc, purge_prune_Id, 28, 4);

		return rc;
	}

	/**
	 * Places the target by 4-byte ldID and partIdx at 28 and 32. Bytes 20-27 and 37-39 are zero,
	 * and the 4-byte block count at 40 ends the 44-byte block.
	 */
	public byte[] getBASstruct(long SASUid, long BASUid, int ldID, int partIdx, int dataBlkIndex,
			int maxBATBlocksForCreate) {
		byte[] rc = new byte[44];
		byte maj = 0x00, min = 0x00;
		rc[0] = maj;
		rc[1] = min; // format maj.min
		Tool.setValue(rc, 0, 2, 2); // 2 bytes
		Tool.setValue(rc, SASUid, 4, 8);
		Tool.setValue(rc, BASUid, 12, 8);
		Tool.setValue(rc, 0, 20, 8); // <20,0>, default
		Tool.setValue(rc, ldID, 28, 4); // be consistent with LD ID
		Tool.setValue(rc, partIdx, 32, 4);
		Tool.setValue(rc, dataBlkIndex, 36, 1);
		Tool.setValue(rc, 0, 37, 3);

		Tool.setValue(rc, maxBATBlocksForCreate, 40, 4);

		return rc;
	}

	/**
	 * Overload that places the target by an 8-byte VVUid at 28 instead of ldID and partIdx. It
	 * adds 8 zero bytes at 44, making it 52 bytes long.
	 */
	public byte[] getBASstruct(long SASUid, long BASUid, long VVUid, int dataBlkIndex, int maxBATBlocksForCreate) {

		byte[] rc = new byte[52];
		byte maj = 0x00, min = 0x00;
		rc[0] = maj;
		rc[1] = min; // format maj.min
		Tool.setValue(rc, 0, 2, 2); // 2 bytes
		Tool.setValue(rc, SASUid, 4, 8);
		Tool.setValue(rc, BASUid, 12, 8);
		Tool.setValue(rc, 0, 20, 8); // <20,0>, default
		Tool.setValue(rc, VVUid, 28, 8);
		Tool.setValue(rc, dataBlkIndex, 36, 1);
		Tool.setValue(rc, 0, 37, 3);
		Tool.setValue(rc, maxBATBlocksForCreate, 40, 4);
		Tool.setValue(rc, 0, 44, 8); // <44,0>, default

		return rc;
	}

	/**
	 * Same first 40 bytes as the ldID form of getBASstruct. Then a 4-byte NumOfVBUT at 40, a
	 * 2-byte maxOfVLT at 44 and 2 zero bytes, for 48 in all.
	 */
	public byte[] getCreateSMSstruct(long SASUid, long SMSUid, int ldID, int partIdx, int dataBlkIndex,
			int NumOfVBUT, int maxOfVLT) {

		byte[] rc = new byte[48];
		byte maj = 0x00, min = 0x00;
		rc[0] = maj;
		rc[1] = min; // format maj.min
		Tool.setValue(rc, 0, 2, 2); // 2 bytes
		Tool.setValue(rc, SASUid, 4, 8);
		Tool.setValue(rc, SMSUid, 12, 8);
		Tool.setValue(rc, 0, 20, 8); // <20,0>, reserved, default
		Tool.setValue(rc, ldID, 28, 4); // be consistent with LD ID
		Tool.setValue(rc, partIdx, 32, 4);
		Tool.setValue(rc, dataBlkIndex, 36, 1);
		Tool.setValue(rc, 0, 37, 3);
		Tool.setValue(rc, NumOfVBUT, 40, 4);
		Tool.setValue(rc, maxOfVLT, 44, 2);
		Tool.setValue(rc, 0, 46, 2); // <46,0> reserved, default
		return rc;
	}

	/**
	 * Name-carrying layout shared with getBATstruct: fields up to byte 63, the name length at 64,
	 * the self-pointing offset 68 at 66, and the name from 68. Bytes 4-11 stay zero.
	 */
	public byte[] getCreateSMPstruct(long sourceSMPUid, long destinationSMPUid, String smpName) {

		byte[] rc = new byte[68 + smpName.length()]; // fixed part followed by the SMP name
		byte maj = 0x00, min = 0x00;
		rc[0] = maj;
		rc[1] = min; 
		Tool.setValue(rc, 0, 2, 2);
		Tool.setValue(rc, sourceSMPUid, 12, 8);
		Tool.setValue(rc, destinationSMPUid, 20, 8);
		Tool.setValue(rc, 0, 28, 8);
		Tool.setValue(rc, 0, 36, 28);
		Tool.setValue(rc, smpName.length(), 64, 2); // name length
		Tool.setValue(rc, 68, 66, 2); // name offset
		Tool.setValue(rc, smpName.getBytes(), 68, smpName.length()); // name string

		return rc;
	}

	/**
	 * Create frame with type 0x12. For batName "bat0" the block is 72 bytes, rc is 80 and the
	 * returned frame is 84.
	 */
	public byte[] createBAT(byte[] head, long BASUid, long BATUid, long capacity, String batName) {
		byte[] dataBlock = getBATstruct(BASUid, BATUid, capacity, batName);
		byte[] rc = new byte[8 + dataBlock.length];

		byte maj = 0x00, min = 0x00;
		rc[0] = maj;
		rc[1] = min; // format maj.min
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, Device.createCode, 4, 1);
		Tool.setValue(rc, 0x12, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);

		byte[] ret = new byte[12 + dataBlock.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);
		
		return ret;
	}

	/**
	 * Same name layout as getCreateSMPstruct, with capacity at 28 where that method writes zero.
	 */
	public byte[] getBATstruct(long BASUid, long BATUid, long capacity, String batName) {

		byte[] rc = new byte[68 + batName.length()];
		byte maj = 0x00, min = 0x00;
		rc[0] = maj;
		rc[1] = min; 
		Tool.setValue(rc, 0, 2, 2); // 2 bytes
		Tool.setValue(rc, BASUid, 12, 8);
		Tool.setValue(rc, BATUid, 20, 8);
		Tool.setValue(rc, capacity, 28, 8);
		Tool.setValue(rc, 0, 36, 28); // reserved, default
		Tool.setValue(rc, batName.length(), 64, 2); // name length
		Tool.setValue(rc, 68, 66, 2); // name offset
		Tool.setValue(rc, batName.getBytes(), 68, batName.length()); // name string

		return rc;
	}

	/**
	 * The object type picks which id block starts the data area. Type 0 uses a fixed global
	 * attribute name as its id, and any type not listed leaves idBlock null, so the size
	 * computation throws NullPointerException. Offsets are counted from the start of rc: the id
	 * starts at 0x14 = 20 and the key follows it. With type 1 (8-byte id) and key "abc", rc is 8 +
	 * 8 + 3 + 12 = 31 bytes, the key offset is 28, and the key fills 28-30.
	 */
	public byte[] getObjAttribute(byte[] head, int type, long SASUid, long MEUid, long BASUidOrSMSUid,
			long BATUidOrSMPUid, String key) {
		byte[] idBlock = null; // assign different IDblock according to different param
		byte maj = 0x00, min = 0x00;

		switch (type) {
		case 0:
			idBlock = getGlobalAttributeIdStruct("ActivatableFeatures");
			break; // global attribute
		case 1:
			idBlock = getSASIdStruct(SASUid);
			break;
		case 2:
			idBlock = getMEIdStruct(SASUid, MEUid);
			break;
		case 0x11:
			idBlock = getBASIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 0x12:
			idBlock = getBATIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		case 0x21:
			idBlock = getSMSIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 0x22:
			idBlock = getSMPIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		default:
			break;
		}

		// The 12 extra bytes hold the descriptor words at 8-19, which give the id length, id
		// offset, key length, key offset, a 0x400 value-length limit and a reserved word.
		byte[] rc = new byte[8 + idBlock.length + key.length() + 12];
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, 0x13, 4, 1); // operation code for getting Obj
										// attribute
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously

		// data block
		Tool.setValue(rc, idBlock.length, 8, 2); // <8,2>-datablock length
		Tool.setValue(rc, 0x14, 10, 2); // <10,2>- start offset
		Tool.setValue(rc, key.length(), 12, 2); // <12,2>- key length
		Tool.setValue(rc, 0x14 + idBlock.length, 14, 2); // <14,2>- offset of key
		Tool.setValue(rc, 0x400, 16, 2); // <16,2>- max value length
		Tool.setValue(rc, 0x0, 18, 2); // <18,2> reserved
		// set data block
		Tool.setValue(rc, idBlock, 20, idBlock.length); // id block
		Tool.setValue(rc, key.getBytes(), 0x14 + idBlock.length, key.length()); // key string

		// add front CEF part

		byte[] ret = new byte[4 + rc.length];
		Tool.setValue(ret, head, 0, 4); // 4bytes
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;

	}

	/**
	 * Same layout as getObjAttribute, but bytes 16-19 hold the value's length and offset instead
	 * of the limit, and the value bytes follow the key. There is no case for type 0, so type 0 and
	 * unknown types leave idBlock null and throw on the size computation.
	 */
	public byte[] setObjAttribute(byte[] head, int type, long SASUid, long MEUid, long BASUidOrSMSUid,
			long BATUidOrSMPUid, String key, byte[] attriData) {
		byte[] idBlock = null; // assign different IDblock according to different param
		byte maj = 0x00, min = 0x00;

		switch (type) { // don't consider global obj attribute
		case 1:
			idBlock = getSASIdStruct(SASUid);
			break;
		case 2:
			idBlock = getMEIdStruct(SASUid, MEUid);
			break;
		case 0x11:
			idBlock = getBASIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 0x12:
			idBlock = getBATIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		case 0x21:
			idBlock = getSMSIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 0x22:
			idBlock = getSMPIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		default:
			break;
		}

		byte[] rc = new byte[8 + idBlock.length + key.length() + attriData.length + 12];
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, 0x14, 4, 1); // operation code for setting Obj
										// attribute
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously

		// data block
		Tool.setValue(rc, idBlock.length, 8, 2); // <8,2>-datablock length
		Tool.setValue(rc, 0x14, 10, 2); // <10,2>- start offset
		Tool.setValue(rc, key.length(), 12, 2); // <12,2>- key length
		Tool.setValue(rc, 0x14 + idBlock.length, 14, 2); // <14,2>- offset of key
		Tool.setValue(rc, attriData.length, 16, 2); // <16,2>- attribute value length
		// The value offset is counted from rc start: 20, plus the id length, plus the key length.
		// For an 8-byte id and key "abc" it is 31.
		Tool.setValue(rc, 0x14 + idBlock.length + key.length(), 18, 2); // <18,2> offset of attribute value

		// set data block
		Tool.setValue(rc, idBlock, 20, idBlock.length); // id block
		Tool.setValue(rc, key.getBytes(), 0x14 + idBlock.length, key.length()); // key string
		Tool.setValue(rc, attriData, 0x14 + idBlock.length + key.length(), attriData.length); // attribute value

		// add front CEF part
		byte[] ret = new byte[4 + rc.length];
		Tool.setValue(ret, head, 0, 4); // 4bytes
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;
	}

	/**
	 * Puts the id block straight at offset 8, followed by a 12-byte parameter section. That
	 * section holds 0xC as a 2-byte length, two zero bytes, then 4-byte index, mask and value
	 * fields. For type 0x12 (24-byte id) rc is 8 + 24 + 4 + 12 = 48, and the returned frame is 52.
	 */
	public byte[] setObjParameter(byte[] head, int type, long SASUid, long MEUid, long BASUidOrSMSUid,
			long BATUidOrSMPUid, int index, int mask, int value) {
		byte[] idBlock = null; // assign different IDblock according to different param
		byte maj = 0x00, min = 0x00;

		switch (type) { // don't consider global obj attribute
		case 1:
			idBlock = getSASIdStruct(SASUid);
			break;
		case 2:
			idBlock = getMEIdStruct(SASUid, MEUid);
			break;
		case 0x11:
			idBlock = getBASIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 0x12:
			idBlock = getBATIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		case 0x21:
			idBlock = getSMSIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 0x22:
			idBlock = getSMPIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		default:
			break;
		}

		// 4bytes index, 12bytes cmd part
		byte[] rc = new byte[8 + idBlock.length + 4 + 12];
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, 0x12, 4, 1); // operation code for setting Obj
										// parameter
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously

		// data block
		Tool.setValue(rc, idBlock, 8, idBlock.length);
		Tool.setValue(rc, 0xC, 8 + idBlock.length, 2); // 12bytes in data Block

		Tool.setValue(rc, index, 12 + idBlock.length, 4); // paramIndex
		Tool.setValue(rc, mask, 16 + idBlock.length, 4); // paramMask
		Tool.setValue(rc, value, 20 + idBlock.length, 4); // paramValue

		byte[] ret = new byte[4 + rc.length];
		Tool.setValue(ret, head, 0, 4); // 4bytes
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;
	}

	/**
	 * Like setObjParameter, but the caller supplies the parameter bytes. Their length goes at 8 +
	 * id, the bytes themselves start at 12 + id, and the frame is hex-dumped before return.
	 */
	public byte[] setObjParams(byte[] head, int type, long SASUid, long MEUid, long BASUidOrSMSUid,
			long BATUidOrSMPUid, byte[] dataBlock) {
		byte[] idBlock = null; // assign different IDblock according to different param
		byte maj = 0x00, min = 0x00;

		switch (type) { // don't consider global obj attribute
		case 1:
			idBlock = getSASIdStruct(SASUid);
			break;
		case 2:
			idBlock = getMEIdStruct(SASUid, MEUid);
			break;
		case 0x11:
			idBlock = getBASIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 0x12:
			idBlock = getBATIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		case 0x21:
			idBlock = getSMSIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 0x22:
			idBlock = getSMPIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		default:
			break;
		}

		byte[] rc = new byte[8 + idBlock.length + 4 + dataBlock.length];
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, 0x12, 4, 1); // operation code for setting Obj
										// parameter
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously

		// data block
		Tool.setValue(rc, idBlock, 8, idBlock.length);
		Tool.setValue(rc, dataBlock.length, 8 + idBlock.length, 2);
		Tool.setValue(rc, dataBlock, 12 + idBlock.length, dataBlock.length); // aData

		byte[] ret = new byte[4 + rc.length];
		Tool.setValue(ret, head, 0, 4); // 4bytes
		Tool.setValue(ret, rc, 4, rc.length);

		Tool.printHexBytes(ret, "setObjPara ds");

		return ret;
	}

	/**
	 * Same frame as the mask-taking setObjParameter, but with the mask field fixed at 0.
	 */
	public byte[] setObjParameter(byte[] head, int type, long SASUid, long MEUid, long BASUidOrSMSUid,
			long BATUidOrSMPUid, int index, int value) {
		byte[] idBlock = null; // assign different IDblock according to different param
		byte maj = 0x00, min = 0x00;

		switch (type) { // don't consider global obj attribute
		case 1:
			idBlock = getSASIdStruct(SASUid);
			break;
		case 2:
			idBlock = getMEIdStruct(SASUid, MEUid);
			break;
		case 0x11:
			idBlock = getBASIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 0x12:
			idBlock = getBATIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		case 0x21:
			idBlock = getSMSIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 0x22:
			idBlock = getSMPIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		default:
			break;
		}

		// 4bytes index, 12bytes cmd part
		byte[] rc = new byte[8 + idBlock.length + 4 + 12];
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, 0x12, 4, 1); // operation code for setting Obj
										// parameter
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously

		// data block
		Tool.setValue(rc, idBlock, 8, idBlock.length);
		Tool.setValue(rc, 0xC, 8 + idBlock.length, 2); // 12bytes in data Block

		Tool.setValue(rc, index, 12 + idBlock.length, 4); // paramIndex
		Tool.setValue(rc, 0x0, 16 + idBlock.length, 4); // paramMask
		Tool.setValue(rc, value, 20 + idBlock.length, 4); // paramValue

		byte[] ret = new byte[4 + rc.length];
		Tool.setValue(ret, head, 0, 4); // 4bytes
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;
	}

	/**
	 * Handles only the SAS, ME, BAS and BAT types. Caller bytes are appended after the index, mask
	 * and value words, and the length word covers 12 + Stringdata.length, e.g. 17 for 5 bytes.
	 */
	public byte[] setObjParameter(byte[] head, int type, long SASUid, long MEUid, long BASUid, long BATUid, int index,
			int mask, int value, byte[] Stringdata) {
		byte[] idBlock = null; // assign different IDblock according to different param
		byte maj = 0x00, min = 0x00;

		switch (type) { // don't consider global obj attribute
		case 1:
			idBlock = getSASIdStruct(SASUid);
			break;
		case 2:
			idBlock = getMEIdStruct(SASUid, MEUid);
			break;
		case 0x11:
			idBlock = getBASIdStruct(SASUid, BASUid);
			break;
		case 0x12:
			idBlock = getBATIdStruct(SASUid, BASUid, BATUid);
			break;
		default:
			break;
		}
		byte[] rc;
		// 4bytes index, 12bytes cmd part
		if (Stringdata.length == 0 && Stringdata == null) {
			rc = new byte[8 + idBlock.length + 4 + 12];
		} else {
			rc = new byte[8 + idBlock.length + 4 + 12 + Stringdata.length];
		}

		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, 0x12, 4, 1); // operation code for setting Obj
										// parameter
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously

		// data block
		Tool.setValue(rc, idBlock, 8, idBlock.length);
		Tool.setValue(rc, 0xC + Stringdata.length, 8 + idBlock.length, 2); // 12bytes plus string data in data Block
		Tool.setValue(rc, index, 12 + idBlock.length, 4); // paramIndex
		Tool.setValue(rc, mask, 16 + idBlock.length, 4); // paramMask
		if (Stringdata.length == 0 && Stringdata == null) {
			Tool.setValue(rc, Stringdata.length, 20 + idBlock.length, 4); // paramValue
		} else {
			Tool.setValue(rc, value, 20 + idBlock.length, 4); // paramValue
			Tool.setValue(rc, Stringdata, 24 + idBlock.length, Stringdata.length); // aData
		}

		byte[] ret = new byte[4 + rc.length];
		Tool.setValue(ret, head, 0, 4); // 4bytes
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;
	}

	/**
	 * Always appends Stringdata and leaves the mask at 0, and the value field carries
	 * Stringdata.length. With a 16-byte BAS id and 5 data bytes, rc is 8 + 16 + 16 + 5 = 45.
	 */
	public byte[] setObjParameter(byte[] head, int type, long SASUid, long MEUid, long BASUid, long BATUid, int index,
			byte[] Stringdata) {
		byte[] idBlock = null; // assign different IDblock according to different param
		byte maj = 0x00, min = 0x00;

		switch (type) { // don't consider global obj attribute
		case 1:
			idBlock = getSASIdStruct(SASUid);
			break;
		case 2:
			idBlock = getMEIdStruct(SASUid, MEUid);
			break;
		case 0x11:
			idBlock = getBASIdStruct(SASUid, BASUid);
			break;
		case 0x12:
			idBlock = getBATIdStruct(SASUid, BASUid, BATUid);
			break;
		default:
			break;
		}
		byte[] rc;

		rc = new byte[8 + idBlock.length + 4 + 12 + Stringdata.length];

		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, 0x12, 4, 1); // operation code for setting Obj
										// parameter
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously

		// data block
		Tool.setValue(rc, idBlock, 8, idBlock.length);
		Tool.setValue(rc, 0xC + Stringdata.length, 8 + idBlock.length, 2); // 12bytes plus string data in data Block
		Tool.setValue(rc, index, 12 + idBlock.length, 4); // paramIndex
		Tool.setValue(rc, 0x0, 16 + idBlock.length, 4); // paramMask
		Tool.setValue(rc, Stringdata.length, 20 + idBlock.length, 4); // paramValue
		Tool.setValue(rc, Stringdata, 24 + idBlock.length, Stringdata.length); // aData

		byte[] ret = new byte[4 + rc.length];
		Tool.setValue(ret, head, 0, 4); // 4bytes
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;
	}

	/**
	 * The data block is only the id block picked by type, so a get of an SAS (8-byte id) gives a
	 * 20-byte frame. As in the other switch-based builders, an unlisted type leaves dataBlock null
	 * and throws on the array size.
	 */
	public byte[] get_or_delObj(byte[] head, int op, int type, long SASUid, long MEUid, long BASUidOrSMSUid,
			long BATUidOrSMPUid) {
		byte[] dataBlock = null; // assign different IDblock according to different param
		byte maj = 0x00, min = 0x00;

		switch (type) { // dont consider global obj attribute
		case 1:
			dataBlock = getSASIdStruct(SASUid);
			break;
		case 2:
			dataBlock = getMEIdStruct(SASUid, MEUid);
			break;
		case 0x11:
			dataBlock = getBASIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 0x12:
			dataBlock = getBATIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		case 0x21:
			dataBlock = getSMSIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 0x22:
			dataBlock = getSMPIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		default:
			break;
		}

		byte[] rc = new byte[8 + dataBlock.length];
		rc[0] = maj;
		rc[1] = min;

		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, op, 4, 1); // 1-get obj, 3-delete obj
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously

		// data block
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);

		byte[] ret = new byte[12 + dataBlock.length]; // need a header
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;

	}

	// multiple-object delete; carries op handle and list index (extra 4 bytes) before the id block
	public byte[] delMultipleObj(byte[] head, int opHandle, int objListIndex, int type, long SASUid, long MEUid,
			long BASUidOrSMSUid, long BATUidOrSMPUid) {
		Tool.printDebugMsg("opHandle: " + opHandle + ", objListIndex " + objListIndex + ", type " + type + ", SASUid "
				+ SASUid + ", MEUid " + MEUid + ", BASUidOrSMSUid " + BASUidOrSMSUid + ", BATUidOrSMPUid "
				+ BATUidOrSMPUid);
		byte[] dataBlock = null; // assign different IDblock according to different param
		byte maj = 0x00, min = 0x00;

		switch (type) { // dont consider global obj attribute
		case 1:
			dataBlock = getSASIdStruct(SASUid);
			break;
		case 2:
			dataBlock = getMEIdStruct(SASUid, MEUid);
			break;
		case 0x11:
			dataBlock = getBASIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 0x12:
			dataBlock = getBATIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		case 0x21:
			dataBlock = getSMSIdStruct(SASUid, BASUidOrSMSUid);
			break;
		case 0x22:
			dataBlock = getSMPIdStruct(SASUid, BASUidOrSMSUid, BATUidOrSMPUid);
			break;
		default:
			break;
		}

		byte[] rc = new byte[12 + dataBlock.length];
		rc[0] = maj;
		rc[1] = min;

		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, 0xAA, 4, 1);
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously

		// data block
		Tool.setValue(rc, opHandle, 8, 2);
		Tool.setValue(rc, objListIndex, 10, 2);
		Tool.setValue(rc, dataBlock, 12, dataBlock.length);

		byte[] ret = new byte[16 + dataBlock.length]; // need a header
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;

	}

	/**
	 * Takes any ready-made id block, such as one from the get...IdStruct helpers, and frames it
	 * like get_or_delObj without the type switch.
	 */
	public byte[] get_or_deleteObjById(byte[] head, int op, int type, byte[] dataBlock) {

		byte maj = 0x00, min = 0x00;

		byte[] rc = new byte[8 + dataBlock.length];
		rc[0] = maj;
		rc[1] = min;

		Tool.setValue(rc, 1, 2, 2); // 2 bytes
		Tool.setValue(rc, op, 4, 1); // 1-get obj, 3-delete obj
		Tool.setValue(rc, type, 5, 1);
		Tool.setValue(rc, 0x0, 6, 2); // 0-synchronously; 1-asynchronously

		// data block
		Tool.setValue(rc, dataBlock, 8, dataBlock.length);

		byte[] ret = new byte[4 + rc.length]; // need a header
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;

	}

	// global attribute structure
	public byte[] getGlobalAttributeIdStruct(String globalAttriId) {

		byte[] rc = new byte[globalAttriId.getBytes().length];
		Tool.setValue(rc, globalAttriId.getBytes(), 0, globalAttriId.getBytes().length);

		return rc;
	}

	// The following structures are used as id blocks in data blocks
	public byte[] getSASIdStruct(long SASUid) {
		byte[] rc = new byte[8];
		Tool.setValue(rc, SASUid, 0, 8);

		return rc;
	}

	public byte[] getMEIdStruct(long SASUid, long MEUid) {
		byte[] rc = new byte[16];
		Tool.setValue(rc, SASUid, 0, 8);
		Tool.setValue(rc, MEUid, 8, 8);

		return rc;
	}

	public byte[] getBASIdStruct(long SASUid, long BASUid) {
		byte[] rc = new byte[16];
		Tool.setValue(rc, SASUid, 0, 8);
		Tool.setValue(rc, BASUid, 8, 8);

		return rc;
	}

	public byte[] getSMSIdStruct(long SASUid, long SMSUid) {
		byte[] rc = new byte[16];
		Tool.setValue(rc, SASUid, 0, 8);
		Tool.setValue(rc, SMSUid, 8, 8);

		return rc;
	}

	/**
	 * The middle uid is passed as the source SMS uid, the same slot that BASUidOrSMSUid fills in
	 * the switch-based builders.
	 */
	public byte[] getSMPIdStruct(long SASUid, long srcSMPUid, long SMPUid) {
		byte[] rc = new byte[24];
		Tool.setValue(rc, SASUid, 0, 8);
		Tool.setValue(rc, srcSMPUid, 8, 8); // source SMS
		Tool.setValue(rc, SMPUid, 16, 8);

		return rc;
	}

	public byte[] getBATIdStruct(long SASUid, long BASUid, long BATUid) {
		byte[] rc = new byte[24];
		Tool.setValue(rc, SASUid, 0, 8);
		Tool.setValue(rc, BASUid, 8, 8);
		Tool.setValue(rc, BATUid, 16, 8);

		return rc;
	}

	/* Media Extent assessment and manipulation */
	public byte[] getMediaExtentIdList(byte[] head, int listUpdateSN, int indexOfEntryToGet, int maxEntries) {

		byte maj = 0x00, min = 0x00;

		byte[] rc = new byte[16];
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 1, 2, 2);
		Tool.setValue(rc, listUpdateSN, 4, 4);
		Tool.setValue(rc, indexOfEntryToGet, 8, 4);
		Tool.setValue(rc, maxEntries, 12, 4);

		byte[] ret = new byte[4 + rc.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;
	}

	/**
	 * Bytes 2-3 hold 2 and bytes 4-5 hold 12, the offset where MeId starts. The version bytes sit
	 * at 6 and 7, so a 16-byte MeId gives rc of 28 bytes and a frame of 32.
	 */
	public byte[] getMediaExtentParameters(byte[] head, int formatMajVer, int formatMinVer, byte[] MeId) {

		byte maj = 0x00, min = 0x00;

		byte[] rc = new byte[12 + MeId.length];
		rc[0] = maj;
		rc[1] = min;
		Tool.setValue(rc, 2, 2, 2);
		Tool.setValue(rc, 12, 4, 2);
		Tool.setValue(rc, formatMajVer, 6, 1);
		Tool.setValue(rc, formatMinVer, 7, 1);
		Tool.setValue(rc, 0, 8, 2); // reserved
		Tool.setValue(rc, 0, 10, 2);
		Tool.setValue(rc, MeId, 12, MeId.length);

		byte[] ret = new byte[4 + rc.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;
	}

	/**
	 * Bytes 2-3 hold 3 and bytes 8-9 hold 24, the offset of MeId, with the 4-byte sequence number
	 * and index at 12 and 16. Bytes 20-23 carry either maxEntry or, for op 2 with host info, its
	 * offset and length. With a 16-byte MeId and 28 bytes of host info under op 2, rc is 68, the
	 * offset word is 40 and the info fills 40-67.
	 */
	public byte[] mediaExtentAccessibilityManipulation(byte[] head, int op, int MEformatMajVer, int MEformatMinVer,
			int sequenceNo, int index, byte[] MeId, int maxEntry, byte[] extendedHostInfo) {
		// with op 2 and extended host info, the MaxEntry field holds 2 bytes offset
		// and 2 bytes length of the ext host info appended after the ME id
		byte maj = 0x00, min = 0x00;

		// The array grows by the host info length whenever it is non-null, but only op 2 copies it
		// in.
		byte[] rc = new byte[24 + MeId.length + ((extendedHostInfo == null) ? 0 : extendedHostInfo.length)];
		rc[0] = maj;
		rc[1] = min;

		Tool.setValue(rc, 3, 2, 2);
		Tool.setValue(rc, op, 4, 1);
		Tool.setValue(rc, 24, 8, 2);
		Tool.setValue(rc, MEformatMajVer, 10, 1);
		Tool.setValue(rc, MEformatMinVer, 11, 1);
		Tool.setValue(rc, sequenceNo, 12, 4);
		Tool.setValue(rc, index, 16, 4);
		Tool.setValue(rc, MeId, 24, MeId.length);
		if (op == 2 && extendedHostInfo != null) {
			Tool.setValue(rc, 24 + MeId.length, 20, 2);
			Tool.setValue(rc, extendedHostInfo.length, 22, 2);
			Tool.setValue(rc, extendedHostInfo, 24 + MeId.length, extendedHostInfo.length);
		} else {
			Tool.setValue(rc, maxEntry, 20, 4);
		}
		byte[] ret = new byte[4 + rc.length];
		Tool.setValue(ret, head, 0, 4);
		Tool.setValue(ret, rc, 4, rc.length);

		return ret;
	}

	/**
	 * Returns a 16-byte header followed by up to three sections, each located by an offset and
	 * length pair. Bytes 4-7 describe the device entry, 8-11 the address list and 12-15 the name
	 * list. Sections are packed in that order, each starting where the one before ends. For
	 * example, a uid with one IPv4 address and one 20-char name gives 16 + 12 + 8 + 24 = 60 bytes,
	 * with the list offsets at 28 and 36.
	 */
	public byte[] setExtendedHostInfo(int formatMajVer, int formatMinVer, boolean readOnly, int masterDeviceUid,
			byte[][] masterIpAddress, String[] masterHostIQN) {
		// Sums the address byte lengths and name char lengths first, so the single allocation can
		// fit every 4-byte entry prefix plus its payload.
		int iplen = 0, iqnlen = 0;
		if (masterIpAddress != null) {
			for (int i = 0; i < masterIpAddress.length; i++) {
				iplen += masterIpAddress[i].length;
			}
		}
		if (masterHostIQN != null) {
			for (int i = 0; i < masterHostIQN.length; i++) {
				iqnlen += masterHostIQN[i].length();
			}
		}
		byte[] rc = new byte[16 + ((masterDeviceUid == -1) ? 0 : 12) + 
		                       ((masterIpAddress == null) ? 0 :( 4 * masterIpAddress.length + iplen)) + 
		                       ((masterHostIQN == null) ? 0 : (4 * masterHostIQN.length + iqnlen))];
		rc[0] = (byte) formatMajVer;
		rc[1] = (byte) formatMinVer;
		// A uid of -1 means no device entry: its offset and length are written as 0 and the
		// following sections move up by 12 bytes.
		if (masterDeviceUid == -1) {
			Tool.setValue(rc, 0, 4, 2);
			Tool.setValue(rc, 0, 6, 2);
		} else {
			Tool.setValue(rc, 16, 4, 2);
			Tool.setValue(rc, 12, 6, 2);
			byte[] tmp = new byte[12];

			//50 // Extended Host Device info TLV List - master device
			tmp[0] = 0x00;
			tmp[1] = 0x00;
			tmp[2] = 0x00;
			tmp[3] = 0x00;
			tmp[4] = 0x50;
			//0D // Length of TLV List
			//02 // Host device Device UID Type Inline
			//31 // Master Host Device Mode Mask 0b00110001
			tmp[5] = 0x0D;
			tmp[6] = 0x02;
			tmp[7] = 0x31;
			// bit 31: read-only flag, remaining bits: master device uid
			int by4Big = (((readOnly) ? 0x01 : 0x00) << 31) | masterDeviceUid;
			Tool.setValueInBig(tmp, by4Big, 8, 4);
			Tool.setValue(rc, tmp, 16, tmp.length);
		}
		// Each absent section gets offset 0 and length 0, which differs from
		// unSetExtendedHostInfo, where empty sections point at 16.
		if (masterIpAddress == null) {
			Tool.setValue(rc, 0, 8, 2);
			Tool.setValue(rc, 0, 10, 2);
		} else {
			Tool.setValue(rc, 16 + ((masterDeviceUid == -1) ? 0 : 12), 8, 2);
			Tool.setValue(rc, 4 * masterIpAddress.length + iplen, 10, 2);
			int soff = 16 + ((masterDeviceUid == -1) ? 0 : 12);
			for (int i = 0; i < masterIpAddress.length; i++) {
				byte[] tmp = new byte[4 + masterIpAddress[i].length];
				// 0x01 entry type, 0x10 set for non-IPv4 address
				tmp[0] = 0x00;
				tmp[1] = 0x00;
				// A 4-byte address keeps type 0x01, and any other length, such as a 16-byte one,
				// gives 0x11.
				tmp[2] = (byte) (0x01 | ((masterIpAddress[i].length == 4) ? 0x00: 0x10));
				Tool.setValue(tmp, masterIpAddress[i], 4, masterIpAddress[i].length);
				Tool.setValue(rc, tmp, soff, tmp.length);
				soff += tmp.length;
			}
		}
		if (masterHostIQN == null) {
			Tool.setValue(rc, 0, 12, 2);
			Tool.setValue(rc, 0, 14, 2);
		} else {
			// The name list starts after the header, the optional 12-byte device entry and the
			// whole address section, so this sum must match the layout written above.
			Tool.setValue(rc, 16 + ((masterDeviceUid == -1) ? 0 : 12) + ((masterIpAddress == null) ? 0 : (4 * masterIpAddress.length + iplen)), 12, 2);
			Tool.setValue(rc, 4 * masterHostIQN.length + iqnlen, 14, 2);
			int soff = 16 + ((masterDeviceUid == -1) ? 0 : 12) + ((masterIpAddress == null) ? 0 : (4 * masterIpAddress.length + iplen));
			for (int i = 0; i < masterHostIQN.length; i++) {
				byte[] tmp = new byte[4 + masterHostIQN[i].length()];
				// Iqn Entry: b0 string flag, upper bits length
				tmp[0] = 0x00;
				tmp[1] = 0x00;
				// The 2-byte word packs the string flag in bit 0 and the name's char count from
				// bit 4 up, so a 20-char name gives 0x141.
				short by2 = (short) (0x01 | (masterHostIQN[i].length() << 4));
				Tool.setValue(tmp, by2, 2, 2);
				Tool.setValue(tmp, masterHostIQN[i].getBytes(), 4, masterHostIQN[i].length());
				Tool.setValue(rc, tmp, soff, tmp.length);
				soff += tmp.length;
			}
		}
		return rc;
	}

	/**
	 * Builds a header-only block of 16 bytes. Each of the three sections points at offset 16, just
	 * past the header, with length 0.
	 */
	public byte[] unSetExtendedHostInfo(int formatMajVer, int formatMinVer) {
		byte[] rc = new byte[16];
		rc[0] = (byte) formatMajVer;
		rc[1] = (byte) formatMinVer;
		Tool.setValue(rc, 16, 4, 2);
		Tool.setValue(rc, 0, 6, 2);
		Tool.setValue(rc, 16, 8, 2);
		Tool.setValue(rc, 0, 10, 2);
		Tool.setValue(rc, 16, 12, 2);
		Tool.setValue(rc, 0, 14, 2);
		return rc;
	}
}
