/*
 * Holds a list of space-usage threshold entries as four parallel int arrays and converts it to and
 * from a packed byte record. The byte-array constructor parses a record with a 12-byte header
 * followed by 4-byte entries, and toAttributeData writes that same layout back. createNew stages
 * values in the current* fields and then calls insert, which appends them. modifyCurrent and del
 * address entries in pairs, so index n means array slots 2n and 2n+1. Every mutator replaces all
 * four arrays with new ones of one common length.
 */
package jalterix.dataService;

import tool.Tool;

public class SpaceThresholdDes {
	/**
	 * Stored in byte 5 of the record; toAttributeData casts it to a byte, so only its low 8 bits
	 * are written.
	 */
	public int blkSizeIndex;
	/**
	 * Parallel arrays: entry i is made of levType[i], levValue[i], policyCode[i] and
	 * typeModifier[i].
	 */
	public int[]levType;
	public int[]levValue;
	public int[]policyCode;
	public int[]typeModifier;
	

	/** level type of current operation */
	private int currentLevType =0;
	/** level value of current operation */
	private int currentLevValue =0;
	/** policy Code of current operation  */
	private int currentPolicyCode =0;
	/** type Modifier of current operation */
	private int currentTypeModifier =0;

	/**
	 * Reads blkSizeIndex from byte 5, the entry count from bytes 8-9 and the offset of the first
	 * entry from bytes 10-11, then decodes count 4-byte words from that offset on. Example: count
	 * 2 and offset 12 read the words at 12 and 16.
	 */
	public SpaceThresholdDes(byte[] source) {
		Tool.printHexBytes(source," desc ");
		blkSizeIndex = Tool.getInt(source, 5, 1);
		int count = Tool.getInt(source, 8, 2);
		int baseOff = Tool.getInt(source, 10, 2);
		levValue = new int[count];
		levType = new int[count];
		typeModifier = new int[count];
		policyCode = new int[count];
		for (int i = 0; i < count; i++) {
			// each item is 4 bytes: value bits 0-23, type bit 24, modifier bit 25, policy bits 28-31
			int allV = Tool.getInt(source, baseOff, 4);
			levValue[i] = Tool.getBitValue(allV, 0, 23);
			levType[i] = Tool.getBitValue(allV, 24, 24);
			typeModifier[i] = Tool.getBitValue(allV, 25, 25);
			policyCode[i] = Tool.getBitValue(allV, 28, 31);
			Tool.printDebugMsg("index " + i + ", value " + levValue[i]
					+ ", policyCode" + policyCode[i] + ", typeModifier "
					+ typeModifier[i]);
			baseOff += 4;
		}
	}
	public SpaceThresholdDes(int blkSizeIndex,int[] levValue,int[] levType,int[] policyCode){
        // Modifiers default to 0, since a new int array is zero-filled.
        this(blkSizeIndex,levValue,levType,policyCode,new int[levValue.length]);
	}
	
	public SpaceThresholdDes(int blkSizeIndex,int[] levValue,int[] levType,int[] policyCode,int[] typeModifier){
		this.blkSizeIndex = blkSizeIndex;
		// Copies element by element into fresh arrays, so later changes to the caller's arrays do
		// not reach this object; the other three arrays must be at least as long as levValue.
		int count = levValue.length;
		this.levValue = new int[count];
		this.levType = new int[count];
		this.policyCode = new int[count];
		this.typeModifier = new int[count];
		for (int i = 0 ; i < count ; i ++){
			this.levValue[i] = levValue[i];
			this.levType[i] = levType[i];
			this.policyCode[i] = policyCode[i];
			this.typeModifier[i] = typeModifier[i];
		}
	}
	
	/**
	 * Starts with no entries; entries are then added through createNew.
	 */
	public SpaceThresholdDes(int blkSizeIndex){
		this.blkSizeIndex = blkSizeIndex;
		levValue = new int[0];
        levType = new int[0];
        policyCode = new int[0];
        typeModifier = new int[0];
	}
	
	public void createNew(int levValue , int levType, int policyCode){
		createNew(levValue,levType,policyCode,0);
	}
	
	/**
	 * insert reads the current* fields, so they must be set before it is called.
	 */
	public void createNew(int levValue , int levType, int policyCode,int modifier){
        this.currentLevValue = levValue;
        this.currentLevType = levType;
        this.currentPolicyCode = policyCode;
        this.currentTypeModifier = modifier;
        insert();
	}
	public void modifyCurrent(int index , int levValue , int levType, int policyCode){
		modifyCurrent(index,levValue ,levType,policyCode,0); 
	}
	public void modifyCurrent(int index , int levValue , int levType, int policyCode, int typeModifier) {
		// Index 0 only logs a message; execution continues and slots 0 and 1 are still
		// overwritten.
		if(index==0){
			System.err.println("Internal error");
		}
		// each index covers a pair of entries, with type modifier 0 and 1
		this.levType[index*2] = levType;
		this.levValue[index*2] = levValue;
		this.policyCode[index*2] = policyCode;
		this.typeModifier[index*2] = 0;
		
		this.levType[index*2+1] = levType;
		this.levValue[index*2+1] = levValue;
		this.policyCode[index*2+1] = policyCode;
		this.typeModifier[index*2+1] = 1;	
	}
	public SpaceThresholdDes copy(){
		// Returns an independent object because the constructor copies each array; the current*
		// staging fields are not carried over and start at 0.
		SpaceThresholdDes rc = new SpaceThresholdDes(blkSizeIndex, levValue, levType, policyCode,typeModifier);
		return rc;
	}
	public void insert() {
		// Builds arrays one slot longer, copies the old entries and puts the staged current*
		// values in the last slot. Example: 3 entries become 4, with the new one at index 3.
		int len = levType.length;
		int[] newlevType = new int[len + 1];
		int[] newpolicyCode = new int[len + 1];
		int[] newlevValue = new int[len + 1];
		int[] newtypeModifier = new int[len + 1];

		for (int i = 0; i < len; i++) {
			newlevValue[i] = levValue[i];
			newlevType[i] = levType[i];
			newpolicyCode[i] = policyCode[i];
			newtypeModifier[i] = typeModifier[i];
		}
		newlevValue[len] = this.currentLevValue;
		newlevType[len] = this.currentLevType;
		newpolicyCode[len] = this.currentPolicyCode;
		newtypeModifier[len] = this.currentTypeModifier;
		levType = newlevType;
		levValue = newlevValue;
		policyCode = newpolicyCode;
		typeModifier = newtypeModifier;
	}
	public void clear() {
		int[] newlevType = new int[0];
		int[] newpolicyCode = new int[0];
		int[] newlevValue = new int[0];
		int[] newtypeModifier = new int[0];
		levType = newlevType;
		levValue = newlevValue;
		policyCode = newpolicyCode;
		typeModifier = newtypeModifier;
	}
	public void del(int index) {
		int[] newlevType;
		int[] newpolicyCode;
		int[] newlevValue;
		int[] newtypeModifier;
		// With exactly two entries the result is empty, whatever index is given.
		if(levType.length == 2){
			newlevType = new int[0];
			newpolicyCode = new int[0];
			newlevValue = new int[0];
			newtypeModifier = new int[0];			
		}else{
			// Otherwise the pair at slots 2*index and 2*index+1 is skipped while the other entries
			// keep their order, and j tracks the next write slot. Example: 6 entries and index 1
			// keep slots 0, 1, 4 and 5.
			int newc = levType.length - 2 ;
			newlevType = new int[newc];
			newpolicyCode = new int[newc];
			newlevValue = new int[newc];
			newtypeModifier = new int[newc];
			int j = 0;
			for (int i = 0; i < newc + 2; i++) {
				if (i != index * 2 && i != index * 2 + 1) {
					newlevValue[j] = levValue[i];
					newlevType[j] = levType[i];
					newpolicyCode[j] = policyCode[i];
					newtypeModifier[j] = typeModifier[i];
					j++;

				}
			}
		}
		levType = newlevType;
		levValue = newlevValue;
		policyCode = newpolicyCode;
		typeModifier = newtypeModifier;

	}
	public byte[] toAttributeData() {
		int count = levValue.length;
		// An empty list encodes to an empty array, not to a bare header.
		if (count == 0)
			return new byte[0];
		// 12-byte header plus 4 bytes per entry: byte 4 is set to 4, byte 5 holds blkSizeIndex,
		// bytes 8-9 the count and bytes 10-11 the entry offset 12, matching what the parsing
		// constructor reads. Example: 3 entries give 24 bytes.
		byte[] rc = new byte[4 * count + 12];
		int off = 12;
		rc[4] = 4;
		rc[5] = (byte) blkSizeIndex;
		Tool.printDebugMsg("count " + count);
		Tool.setValue(rc, count, 8, 2);
		Tool.setValue(rc, off, 10, 2);
		for (int i = 0; i < count; i++) {
			// Packs each entry with the same bit positions the parsing constructor extracts; bits
			// 26 and 27 stay 0.
			int v = levValue[i] | levType[i] << 24 
					| typeModifier[i] << 25
					| policyCode[i] << 28;
			Tool.setValue(rc, v, off, 4);
			off += 4;
		}
		return rc;
	}
	public String getLevTypeString(int index) {
		String ret = "";
		// Types other than 0 and 1 give an empty string.
		if (levType[index] == 0) {
			ret = "Max. MB";
		} else if (levType[index] == 1) {
			ret = "Percent of Total Space";
		}
		return ret;
	}

	public int getThresholdCount() {
		return levType.length;
	}

	public int getUsedSpacePercentage(int i) {
		// Type 0 divides the value by 2048 with integer division, so 5000 gives 2; any other type
		// returns the value unchanged.
		if (levType[i] == 0) {
			return levValue[i] / 2048;
		} else {
			return levValue[i];
		}
	}
	public int getPolicyCode(int index) {
		return policyCode[index] ;
	}

	public int getTypeMofifier(int index) {
		return typeModifier[index] ;
	}

	public String getPolicyString(int index) {
		String ret = "";
		// Codes outside 1-6 give an empty string.
		switch (policyCode[index]) {
		case 1:
			ret = "Notification Event Only";
			break;
		case 2:
			ret = "Warning Event Only";
			break;
		case 3:
			ret = "Critical Event Only";
			break;
		case 4:
			ret = "Critical Event and Execute priority-based purge operation";
			break;
		case 5:
			ret = "Critical Event and Fail block allocation attempt, making association SI as invalid";
			break;
		case 6:
			ret = "Critical Event and Fail IO";
			break;

		}
		return ret;
	}
	public int getMinUsedSpacePercentage(){
		// Only type 1 entries count, and the start value 100 is returned when no entry is below
		// it. Example: type 1 values 80 and 60 give 60.
		int min = 100;
		for(int i = 0 ; i < levType.length ; i ++){
			if(levType[i] == 1 && levValue[i] < min){
				min = levValue[i];
			}
		}
		return min;
	}
}
