package jalterix.view.model;

import java.util.HashMap;

/**
 * Front-panel layout of an enclosure, from a modelDefines/*.sets value: rows separated by ';',
 * the drive slot numbers of a row separated by ',', e.g. "1,2,3,4;5,6,7,8" is 2 rows of 4.
 */
public class ParseDef {

	private int[][] map;

	/** Callers pass an empty map and name; the layout comes only from the parse methods. */
	public ParseDef(HashMap attributes, String name) {
	}

	public void parseCtlrDef(String def) {
		parse(def);
	}

	public void parseJBODDef(String def) {
		parse(def);
	}

	private void parse(String def) {
		// Only the whole string and each cell are trimmed. split drops trailing empty rows, so
		// "1,2;" is one row. An empty or non-numeric cell throws NumberFormatException.
		String[] rows = def.trim().split(";");
		map = new int[rows.length][];
		for (int r = 0; r < rows.length; r++) {
			String[] cells = rows[r].split(",");
			map[r] = new int[cells.length];
			for (int c = 0; c < cells.length; c++)
				map[r][c] = Integer.parseInt(cells[c].trim());
		}
	}

	/**
	 * Null until a parse method has run, and then getNumOfRow throws too. This returns the
	 * internal array.
	 */
	public int[][] getMap() {
		return map;
	}

	public int getNumOfRow() {
		return map.length;
	}

	/**
	 * Taken from the first row only. Rows may differ in length.
	 */
	public int getNumOfCol() {
		return map[0].length;
	}
}
