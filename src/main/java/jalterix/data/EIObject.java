package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import tool.Tool;

/**
 * Base of every record read from the controller. The record bytes are kept in source; named fields
 * are located through a def file (jalterix/data/&lt;name&gt;.def), one "name = offset, length" line per
 * field, offsets in bytes from source[0], decimal or 0x-hex. '#' starts a comment, '!' a comment line.
 * Names are matched ignoring case and blanks. Values are little-endian unless read by an ...InBig getter.
 */
public class EIObject {

	// DataManager keys (and dataIndex) of the configuration pages, looked up by name "PAGE"+page+subpage.
	public static final int PAGE00 = 1, PAGE18 = 2, PAGE21 = 3, PAGE31 = 4, PAGE41 = 5, PAGE51 = 6,
			PAGE52 = 7, PAGE61 = 8, PAGE62 = 9, PAGE24 = 17, PAGE19 = 18, PAGE69 = 19, PAGE110 = 220;

	// def file name -> Object[]{HashMap normalized name -> Integer row, int[][] rows of {offset, length}}
	private static final HashMap defs = new HashMap();

	public byte[] source;
	public Device device;
	public int dataIndex;
	protected String defFile;
	protected int[][] values;
	private HashMap keys;

	public EIObject() {
	}

	public EIObject(byte[] source, int dataIndex, String defFile, Device device) {
		this.source = source;
		this.dataIndex = dataIndex;
		this.defFile = defFile;
		this.device = device;
		initKeys();
	}

	/**
	 * Called from the constructor, so an override runs before the subclass's own fields are set.
	 */
	protected void initKeys() {
		Object[] def = loadDef(defFile);
		keys = (HashMap) def[0];
		values = (int[][]) def[1];
	}

	/** {offset, length} of key in the def file, or null if the file has no such field. */
	public static int[] getField(String defFile, String key) {
		Object[] def = loadDef(defFile);
		// Normalized the same way as the def file names.
		Integer i = (Integer) ((HashMap) def[0]).get(normalize(key));
		return i == null ? null : ((int[][]) def[1])[i.intValue()];
	}

	private static String normalize(String key) {
		// "Logical Drive ID" becomes "logicaldriveid"; the ENGLISH locale keeps case folding the
		// same under every default locale.
		return key.replaceAll("\\s", "").toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Loaded once per file and cached for good; a missing or bad file is cached as empty and not
	 * retried.
	 */
	private static synchronized Object[] loadDef(String defFile) {
		Object[] def = (Object[]) defs.get(defFile);
		if (def != null)
			return def;
		HashMap index = new HashMap();
		ArrayList rows = new ArrayList();
		// A relative name is resolved in the jalterix.data package.
		InputStream in = EIObject.class.getResourceAsStream(defFile);
		if (in == null) {
			Tool.printDebugMsg("def file not found: " + defFile);
		} else {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
				for (String line; (line = r.readLine()) != null;) {
					// Cut before looking for '=', so a '#' in a name hides that field.
					int c = line.indexOf('#');
					if (c >= 0)
						line = line.substring(0, c);
					int eq = line.indexOf('=');
					// '!' counts only as the first non-blank character.
					if (eq < 0 || line.trim().startsWith("!"))
						continue;
					String[] v = line.substring(eq + 1).split(",");
					// With a duplicate name the later row wins in the index; the earlier row stays
					// in rows.
					index.put(normalize(line.substring(0, eq)), Integer.valueOf(rows.size()));
					// Integer.decode takes "28" or "0x1C"; a missing length throws and ends the
					// file, keeping the rows already read.
					rows.add(new int[] { Integer.decode(v[0].trim()).intValue(), Integer.decode(v[1].trim()).intValue() });
				}
				r.close();
			} catch (Exception e) {
				Tool.printDebugMsg("bad def file " + defFile, e);
			}
		}
		def = new Object[] { index, rows.toArray(new int[rows.size()][]) };
		defs.put(defFile, def);
		return def;
	}

	protected int getKeyIndex(String key) {
		Integer i = (Integer) keys.get(normalize(key));
		return i == null ? -1 : i.intValue();
	}

	// {offset, length} of key; {0, 0} for an unknown key, which reads as 0 / empty.
	private int[] field(String key) {
		int i = getKeyIndex(key);
		// {0, 0} reads zero bytes, so getIntValue of an unknown key gives 0.
		return i < 0 ? new int[2] : values[i];
	}

	public int getIntValue(String key) {
		int[] f = field(key);
		return Tool.getInt(source, f[0], f[1]);
	}

	public long getLongValue(String key) {
		int[] f = field(key);
		return Tool.getLong(source, f[0], f[1]);
	}

	public byte[] getByteValue(String key) {
		int[] f = field(key);
		return getByteValue(f[0], f[1]);
	}

	public int getIntValueInBig(String key, int delta) {
		int[] f = field(key);
		// delta moves the offset: a field at 8 with delta 4 is read at 12.
		return Tool.getIntInBig(source, f[0] + delta, f[1]);
	}

	public long getLongValueInBig(String key, int delta) {
		int[] f = field(key);
		return Tool.getLongInBig(source, f[0] + delta, f[1]);
	}

	public int getIntValue(int offset, int len) {
		return Tool.getInt(source, offset, len);
	}

	/** Copy of len bytes at offset, zero-padded where source is shorter. */
	public byte[] getByteValue(int offset, int len) {
		byte[] b = new byte[len];
		// An offset at or past the end gives all zeros.
		if (source != null && offset < source.length)
			System.arraycopy(source, offset, b, 0, Math.min(len, source.length - offset));
		return b;
	}

	/** One char per byte, NULs and trailing text kept, clipped to the end of source. */
	public String getStringValue(int offset, int len) {
		// Source of 10 bytes, offset 8, len 4 gives 2 chars; an offset past the end gives "".
		return new String(source, offset, Math.max(0, Math.min(len, source.length - offset)), StandardCharsets.ISO_8859_1);
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	/**
	 * device must be set first.
	 */
	public EIObject refreshData() throws AgentException, EIException {
		return device.refreshEIObjectData(this);
	}
}
