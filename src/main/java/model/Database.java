package model;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import tasks.BaseDIFContext;

/**
 * Connections to the database of setting jdbc.url; the first one creates the schema and seed
 * data of dif.sql when the database has no tables yet.
 */
public class Database {

	/**
	 * This is read and set only under the class lock, so the schema check runs once per JVM.
	 */
	private static boolean initialized = false;

	public static synchronized Connection getConnection() throws SQLException {
		Connection connection = DriverManager.getConnection(BaseDIFContext.getDIFConfiguration().getProperty("jdbc.url"));
		// If the check or the script throws, the flag stays false and the next connection tries
		// again.
		if (!initialized) {
			try (Statement st = connection.createStatement();
					ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'DIF_USER'")) {
				rs.next();
				// The script runs only when DIF_USER is missing, so an existing database is not
				// seeded twice.
				if (rs.getInt(1) == 0)
					st.execute("RUNSCRIPT FROM 'classpath:/dif.sql' CHARSET 'UTF-8'");
			}
			initialized = true;
		}
		return connection;
	}
}
