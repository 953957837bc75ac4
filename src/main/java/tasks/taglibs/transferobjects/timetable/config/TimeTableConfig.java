/*
 * Keeps a list of subclass-defined cell records and answers timetable cell lookups by filtering
 * that list and mapping the matches to TimeTableCellConfig. Every lookup (one cell, a range, or
 * all cells) builds a ConfigCellFilter and hands it to filterList. filterList passes each record
 * to the subclass's check, then converts the matches with mapToTimeTableCellConfig. Subclasses
 * supply the cell comparison, the check and the mapping, and timeTableConfig must be non-null
 * before any lookup.
 */
package tasks.taglibs.transferobjects.timetable.config;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import util.dateutils.DateConverter;

public abstract class TimeTableConfig<P> implements TimeTableConfigInterface {
	protected List<P> timeTableConfig = null;
	protected List<P> rowsDefinition = null;
	protected Date dateInit = null;	
	/**
	 * Defaults to 30 unless a subclass changes it; getConfigDureacaoMinima returns it as is.
	 */
	protected int duracaoMin = 30;
	protected List<P> colsDefinition = null;

	protected abstract boolean check(P config, ConfigCellFilter filter);
	
	protected List<TimeTableCellConfig> filterList(ConfigCellFilter filter) {
		List<TimeTableCellConfig> cellsConf = new ArrayList<TimeTableCellConfig>();
		// Walks the records in list order, so the results keep that order.
		for(int i = 0; i < timeTableConfig.size(); i++) {
			P obj = timeTableConfig.get(i);
			if(check(obj, filter)) {
				cellsConf.add(mapToTimeTableCellConfig(obj));					
			}
		}
		
		return cellsConf;
	}
	
	protected final ConfigCellFilter getCellFilter(final String _row, final String _col) {
		return new ConfigCellFilter() {
			@Override
			public boolean accept(String _rowToCheck, String _colToCheck) {
				// Matches only when the subclass's comparison returns exactly 0 for the requested
				// row and column.
				return getConfigCellCompare().compare(_row, _col, _rowToCheck, _colToCheck) == 0;
			}			
		};
	}
	
	protected final ConfigCellFilter getCellFilterForRange(final String _rowInit, final String _colInit, final String _rowEnd, final String _colEnd) {
		return new ConfigCellFilter() {
			@Override
			public boolean accept(String _row, String _col) {
				// Both bounds are inclusive, because a comparison result of 0 passes both tests;
				// which side counts as inside depends on the sign convention of the subclass's
				// compare.
				return getConfigCellCompare().compare(_rowInit, _colInit, _row, _col) >= 0 && 
						getConfigCellCompare().compare(_rowEnd, _colEnd, _row, _col) <= 0;
			}			
		};
	}

	public TimeTableCellConfig getConfigCell(String _row, String _col) {
		ConfigCellFilter filter = getCellFilter(_row, _col);
		List<TimeTableCellConfig> configs = filterList(filter);
		if(configs == null || configs.isEmpty()) {
			return null;
		}
		// When several records match, only the earliest in list order is returned.
		return configs.get(0);
	}
	
	public abstract ConfigCellCompare getConfigCellCompare();

	public List<TimeTableCellConfig> getConfigCells() {
		return filterList(new ConfigCellFilter() {
			@Override
			public boolean accept(String _row, String _col) {
				return true;
			}
		});
	}

	public List<TimeTableCellConfig> getConfigCells(String _rowInit, String _colInit, String _rowEnd, String _colEnd) {
		ConfigCellFilter filter = getCellFilterForRange(_rowInit, _colInit, _rowEnd, _colEnd);
		return filterList(filter);
	}

	public int getConfigDureacaoMinima() {
		return duracaoMin;
	}

	public Date getDateInit() {
		return dateInit;
	}

	public abstract String getPreviousRow(String row);
	protected abstract TimeTableCellConfig mapToTimeTableCellConfig(P config);

	public void setDateInit(Date dateInit) {
		this.dateInit = dateInit;
	}

	public void setDateInit(String _dateInit) {
		try {
			// On a ParseException the stack trace is printed and dateInit keeps its previous
			// value.
			dateInit = DateConverter.stringToDate(_dateInit, "dd-MM-yyyy");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
}
