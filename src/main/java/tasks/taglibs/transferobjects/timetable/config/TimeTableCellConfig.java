package tasks.taglibs.transferobjects.timetable.config;

/**
 * The configured text of the cell at one row and column.
 */
public class TimeTableCellConfig {
	/**
	 * All fields are final and set in the constructor, so a cell config never changes once built.
	 */
	private final String row;
	private final String column;
	private final String text;

	public TimeTableCellConfig(String row, String column, String text) {
		this.row = row;
		this.column = column;
		this.text = text;
	}

	public String getRow() {
		return row;
	}

	public String getColumn() {
		return column;
	}

	public String getText() {
		return text;
	}
}
