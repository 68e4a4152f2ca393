package jalterix.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jalterix.dataService.MediaExtentId;

import org.junit.Test;

import tool.Tool;

public class EIObjectTest {

	/** Records are read through their def files: little-endian by default, big-endian by the ...InBig getters. */
	@Test
	public void defFieldsReadLittleAndBigEndian() {
		// Device merges partner IP lists by writing the channel record's LE words at 48 and 50.
		byte[] c = new byte[284];
		// Little-endian words at bytes 48 and 50, as getAL and getAO read them.
		Tool.setValue(c, 0x1234, 48, 2);
		Tool.setValue(c, 0x0140, 50, 2);
		c[EIObject.getField("channel.def", "ChannelModeFlags")[0]] = 1;
		Channel chl = new Channel(c, null);
		assertTrue(chl.isHost()); // read as "channelmodeflags": names match ignoring case
		assertEquals(0x1234, chl.getAL());
		assertEquals(0x0140, chl.getAO());

		// The subsystem uid keeps only the low 20 bits of bytes 4 to 7: 0x800ABCDE gives 0xABCDE.
		byte[] m = { 0, 0, 0, 0, (byte) 0x80, 0x0A, (byte) 0xBC, (byte) 0xDE, 0, 0, 0, 0x11, 0, 0, 0, 0x22 };
		MediaExtentId me = new MediaExtentId(m, null);
		assertEquals(0xABCDE, me.getSubsystemUid());
		assertEquals(0x11, me.getLdLvId());
		assertEquals(0x22, me.getPartitionTag());
		// LdLvId in the high 32 bits and the tag in the low ones: 0x11 << 32 | 0x22.
		assertEquals(0x1100000022L, me.getMediaExtentVolumeId());
	}

	/** Disk reads the model string with its NUL and the "SATA" after it still there. */
	@Test
	public void stringFieldKeepsNulAndTrailingText() {
		byte[] d = new byte[144];
		String model = "VENDOR  MODEL-0123456789\0SATA";
		System.arraycopy(model.getBytes(), 0, d, 64, model.length());
		Tool.setValue(d, 64, EIObject.getField("disk.def", "DriveModelStringStartingOffset")[0], 2);
		Tool.setValue(d, model.length(), EIObject.getField("disk.def", "Drive Model String Length")[0], 2);
		Disk disk = new Disk(d, null);
		// The first 8 characters and everything from the NUL on are left out of the model.
		assertEquals("MODEL-0123456789", disk.getDiskModel());
		assertTrue(disk.isSASMixedSATA2());
	}
}
