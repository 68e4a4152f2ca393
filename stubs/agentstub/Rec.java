// Stands in for the management agent and the storage controllers behind it (see AgentStub): one record
// (a page, a channel, a disk) of the emulated controller, laid out by the same def files the library's
// EIObject reads (jalterix/data/<name>.def on the classpath: "name = offset, length" per line).
package agentstub;

import jalterix.data.EIObject;

import java.nio.charset.StandardCharsets;

import tool.Tool;

class Rec extends EIObject {

	final byte[] b;

	Rec(String defFile, int size) {
		super(new byte[size], 0, defFile, null);
		b = source;
	}

	/** {offset, length} of a named field (the last line of that name), or null. */
	int[] field(String key) {
		return getField(defFile, key);
	}

	/** {offset, length} of the field on line i of the def file (0 = first field), or null. */
	int[] row(int i) {
		return i >= 0 && i < values.length ? values[i] : null;
	}

	long get(String key) {
		int[] f = field(key);
		return get(b, f[0], f[1]);
	}

	/** Sets a field; a name the def file lacks is skipped, so one call suits several layouts. */
	Rec set(String key, long v) {
		int[] f = field(key);
		if (f != null)
			Tool.setValue(b, v, f[0], f[1]);
		return this;
	}

	Rec set(String key, String s) {
		if (field(key) != null)
			text(field(key), s.getBytes(StandardCharsets.ISO_8859_1));
		return this;
	}

	/** The first byte after every field of the def file, where the record's lists go. */
	int end() {
		int e = 0;
		for (int[] f : values)
			e = Math.max(e, f[0] + f[1]);
		return e;
	}

	/** Writes bytes into a field, NUL-padded or cut to its length. */
	void text(int[] f, byte[] s) {
		for (int i = 0; i < f[1]; i++)
			b[f[0] + i] = i < s.length ? s[i] : 0;
	}

	/** An {index, mask, value} item: mask 0 replaces the field, else only the mask bits change. */
	void apply(int[] f, long mask, long v) {
		long old = get(b, f[0], f[1]);
		Tool.setValue(b, mask == 0 ? v : (old & ~mask) | (v & mask), f[0], f[1]);
	}

	static long get(byte[] b, int off, int len) {
		long v = 0;
		for (int i = Math.min(len, 8) - 1; i >= 0; i--)
			v = v << 8 | (off + i < b.length ? b[off + i] & 0xFF : 0);
		return v;
	}

	static int u(byte[] b, int off, int len) {
		return (int) get(b, off, len);
	}
}
