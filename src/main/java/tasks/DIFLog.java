/*
 * Records a request in table dif_log: the constructor inserts the login and the stage's
 * application, service and stage numbers, and keeps the key the database generated, which getLogId
 * returns. The connection and statement close before the constructor returns.
 */
package tasks;

import controller.exceptions.DIFException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import model.Database;
import model.ejb.session.StageDataSessionLocal;
import model.exceptions.DIFModelException;

/**
 * The log entry of a request: one row of table dif_log with the user's login and the stage.
 */
public class DIFLog implements DIFLogInterface {

	private final String logId;

	public DIFLog(String login, StageDataSessionLocal stage) throws DIFException {
		try (Connection con = Database.getConnection();
				PreparedStatement st = con.prepareStatement(
						"INSERT INTO dif_log (login, application_id, service_id, stage_id) VALUES (?, ?, ?, ?)",
						Statement.RETURN_GENERATED_KEYS)) {
			st.setString(1, login);
			st.setShort(2, stage.getApplicationId());
			st.setString(3, stage.getServiceId());
			st.setShort(4, stage.getStageData().getStage());
			st.executeUpdate();
			try (ResultSet keys = st.getGeneratedKeys()) {
				// With no generated key the id stays null instead of failing, so getLogId can
				// return null.
				logId = keys.next() ? keys.getString(1) : null;
			}
		} catch (SQLException | DIFModelException e) {
			// SQL failures and stage-data failures both surface as one DIFException.
			throw new DIFException("The log entry cannot be written.", e, 0);
		}
	}

	public String getLogId() {
		return logId;
	}
}
