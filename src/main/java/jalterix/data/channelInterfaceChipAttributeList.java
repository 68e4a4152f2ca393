package jalterix.data;

import jalterix.Device;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import tool.Tool;

/**
 * A channel's interface chip attribute strings: a 4-byte header whose bytes 2-3 give the length of
 * the text after it. The text holds one NUL-terminated entry per chip, its attributes separated by
 * ';' (an attribute may list several values separated by ',').
 */
public class channelInterfaceChipAttributeList {

	private ArrayList list = new ArrayList();

	public channelInterfaceChipAttributeList(byte[] source, Device device) {
		// ISO-8859-1 maps one byte to one char, so the length at bytes 2-3 counts chars exactly;
		// source needs 4 + that length bytes.
		String[] chips = new String(source, 4, Tool.getInt(source, 2, 2), StandardCharsets.ISO_8859_1).split("\0");
		// Empty pieces between NULs are skipped; split with -1 keeps empty attributes, so every
		// attribute keeps its position.
		for (int i = 0; i < chips.length; i++)
			if (chips[i].length() > 0)
				list.add(chips[i].split(";", -1));
	}

	// one String[] of attributes per chip
	public ArrayList getStringArrayList() {
		return list;
	}
}
