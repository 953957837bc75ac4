package model.ejb.session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import javax.ejb.FinderException;

import model.Database;
import model.exceptions.DIFModelException;

/**
 * Parameterised statements on model.Database for the session beans; database failures become
 * DIFModelException with the SQLException as cause.
 */
final class Query {

	/** Reads one row of a result. */
	interface Row<T> {
		T read(ResultSet rs) throws SQLException;
	}

	private Query() {
	}

	/** Every row of the query, each read by row. */
	static <T> ArrayList<T> list(String sql, Row<T> row, Object... params) throws DIFModelException {
		// Each call opens and closes its own connection, so separate calls never share a
		// transaction.
		try (Connection connection = Database.getConnection();
				PreparedStatement st = prepare(connection, sql, params);
				ResultSet rs = st.executeQuery()) {
			ArrayList<T> result = new ArrayList<T>();
			while (rs.next())
				result.add(row.read(rs));
			return result;
		} catch (SQLException e) {
			// The SQLException stays the cause, so Query.finder can pass it on.
			throw new DIFModelException(e.getMessage(), e);
		}
	}

	/** The first row of the query, or null when there is none. */
	static <T> T first(String sql, Row<T> row, Object... params) throws DIFModelException {
		// Every row is read and only the first is kept; no limit is added to the SQL.
		ArrayList<T> rows = list(sql, row, params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Runs an insert, update or delete. */
	static void update(String sql, Object... params) throws DIFModelException {
		try (Connection connection = Database.getConnection();
				PreparedStatement st = prepare(connection, sql, params)) {
			st.executeUpdate();
		} catch (SQLException e) {
			throw new DIFModelException(e.getMessage(), e);
		}
	}

	/** The parameter marks of an IN list of n values; "NULL" (matches nothing) when n is 0. */
	static String marks(int n) {
		// For example, 3 gives "?,?,?".
		return n == 0 ? "NULL" : String.join(",", Collections.nCopies(n, "?"));
	}

	/** The failure as a FinderException, keeping its message and cause. */
	static FinderException finder(DIFModelException e) {
		FinderException finder = new FinderException(e.getMessage());
		// The cause is the underlying SQLException, not the DIFModelException itself.
		finder.initCause(e.getCause());
		return finder;
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
		PreparedStatement st = connection.prepareStatement(sql);
		// JDBC parameters are numbered from 1; params must match the ? marks in count and order.
		for (int i = 0; i < params.length; i++)
			st.setObject(i + 1, params[i]);
		return st;
	}
}
