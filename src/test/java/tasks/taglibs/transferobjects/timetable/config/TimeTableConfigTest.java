/*
 * Tests TimeTableConfig through ListConfig, which keeps rows as {row, column, text} arrays and
 * orders positions by numeric row, then column. The tests cover the single-cell lookup, the full
 * and the ranged lists, and the day-month-year parsing of the start date.
 */
package tasks.taglibs.transferobjects.timetable.config;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class TimeTableConfigTest {

	static class ListConfig extends TimeTableConfig<String[]> {
		ListConfig(String[]... rows) {
			timeTableConfig = Arrays.asList(rows);
		}

		protected boolean check(String[] config, ConfigCellFilter filter) {
			return filter.accept(config[0], config[1]);
		}

		public ConfigCellCompare getConfigCellCompare() {
			return new ConfigCellCompare() {
				public int compare(String row, String col, String rowToCheck, String colToCheck) {
					int rows = Integer.parseInt(rowToCheck) - Integer.parseInt(row);
					return rows != 0 ? rows : Integer.parseInt(colToCheck) - Integer.parseInt(col);
				}
			};
		}

		public String getPreviousRow(String row) {
			return String.valueOf(Integer.parseInt(row) - 1);
		}

		protected TimeTableCellConfig mapToTimeTableCellConfig(String[] config) {
			return new TimeTableCellConfig(config[0], config[1], config[2]);
		}
	}

	/**
	 * Position 1/2 appears twice, as b and d, so first-match and list-order rules can be told
	 * apart.
	 */
	private final ListConfig config = new ListConfig(new String[] {"1", "1", "a"}, new String[] {"1", "2", "b"},
			new String[] {"2", "1", "c"}, new String[] {"1", "2", "d"}, new String[] {"3", "1", "e"});

	private static String texts(List<TimeTableCellConfig> cells) {
		String texts = "";
		for (TimeTableCellConfig cell : cells) {
			texts += cell.getText();
		}
		return texts;
	}

	@Test
	public void getConfigCellGivesFirstMatchOrNull() {
		// getConfigCell returns the first 1/2 entry, b rather than d, and null for 2/2, which has
		// no entry.
		assertEquals("b", config.getConfigCell("1", "2").getText());
		assertNull(config.getConfigCell("2", "2"));
	}

	@Test
	public void getConfigCellsGivesAllOrAnInclusiveRange() {
		assertEquals("abcde", texts(config.getConfigCells()));
		// The range 1/2 to 2/1 is inclusive and keeps list order: b, c and d fall inside it, while
		// a at 1/1 and e at 3/1 fall outside.
		assertEquals("bcd", texts(config.getConfigCells("1", "2", "2", "1")));
	}

	@Test
	public void setDateInitParsesDayMonthYear() throws Exception {
		config.setDateInit("05-03-2024");
		Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05");
		assertEquals(date, config.getDateInit());
		// 31 February is rejected, so the date stays the one set before.
		config.setDateInit("31-02-2024");
		assertEquals(date, config.getDateInit());
	}
}
