package tasks.taglibs.transferobjects.timetable.config;

import java.util.Date;
import java.util.List;

/**
 * The configuration of a timetable: its cells by row and column, its start date and the minimum
 * duration of a slot.
 */
public interface TimeTableConfigInterface {

	/**
	 * Rows and columns are strings; getConfigCellCompare gives their order.
	 */
	TimeTableCellConfig getConfigCell(String row, String col);

	ConfigCellCompare getConfigCellCompare();

	List<TimeTableCellConfig> getConfigCells();

	List<TimeTableCellConfig> getConfigCells(String rowInit, String colInit, String rowEnd, String colEnd);

	int getConfigDureacaoMinima();

	Date getDateInit();

	String getPreviousRow(String row);

	void setDateInit(Date dateInit);

	/**
	 * Overload taking the start date as text instead of a Date.
	 */
	void setDateInit(String dateInit);
}
