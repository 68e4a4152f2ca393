/*
 * Decodes a statistics record whose counters are stored sparsely. A 64-bit qualifier at bytes 8–15
 * marks which 4-byte slots are present, and only those slots are packed one after another from
 * byte 16. Each getter first checks whether the key's slot is present, then finds its real
 * position by counting the present slots before it.
 */
package jalterix.data;

import jalterix.Device;

import tool.Tool;

public class StatisticsObj extends EIObject {

	long qualifier;
	int dataOffset;
	
	public StatisticsObj(byte[] source, int dataIndex, String defFile, Device device) {
		super(source, dataIndex, defFile, device);
		qualifier = Tool.getLong(this.source, 8, 8);
		dataOffset = 16;
	}
	
	/**
	 * Counts the set qualifier bits below blk, which is how many packed 4-byte slots come before
	 * that block; for qualifier 0b1011 and blk 3 it returns 2.
	 */
	int getVarOffest(int blk) {
		int rd = 0;
		for(int i= 0; i < blk; i++)
			if((qualifier & (1L << i)) != 0)
				rd++;
		return rd;
	}
	
	public int getQualifierVarIntValue(String key) {
		int rc = 0;
		int index = getKeyIndex(key);
		int offset = values[index][0];
		int len = values[index][1];
		if(len > 4)
			return 0;
		
		// Turns the key's nominal layout offset into a slot number; offset 24 gives blk (24-16)/4
		// = 2.
		int blk = (offset - dataOffset)/4;
		int bits = len /4;
		// len 4 gives the mask 1<<blk and len 8 gives 3<<blk, so the value counts as present if
		// any of its slots is flagged; otherwise 0 is returned.
		long mask = ((long)((bits<<1)-1)) <<blk;
		if((qualifier & mask) != 0)
			rc = Tool.getInt(source, dataOffset + (getVarOffest(blk) * 4), 4);
		else 
			rc = 0;
		
		return rc;
	}
	
	public long getQualifierVarLongValue(String key) {
		long rc = 0;
		int index = getKeyIndex(key);
		int offset = values[index][0];
		int len = values[index][1];
		if(len > 8)
			return 0;
		
		int blk = (offset - dataOffset)/4;
		int bits = len /4;
		long mask = ((long)((bits<<1)-1)) <<blk;
		if((qualifier & mask) != 0)
			rc = Tool.getLong(source, dataOffset + (getVarOffest(blk) * 4), 8);
		else
			rc = 0;
		return rc;
	}

}
