package tasks.taglibs.transferobjects.timetable.config;

/**
 * Orders configuration cells by row and column.
 */
public interface ConfigCellCompare {

	/**
	 * @return a value greater than 0 when the cell rowToCheck/colToCheck comes after the cell
	 *         row/col, 0 when it is the same cell, less than 0 when it comes before
	 */
	int compare(String row, String col, String rowToCheck, String colToCheck);
}
