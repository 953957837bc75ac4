package tasks.taglibs.transferobjects.timetable.config;

/**
 * Selects configuration cells by row and column.
 */
public interface ConfigCellFilter {

	/**
	 * @return true when the cell at row/col is selected
	 */
	boolean accept(String row, String col);
}
