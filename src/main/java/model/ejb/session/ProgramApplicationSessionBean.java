/*
 * Looks up application and media names by id through Query, returning null when no row matches.
 */
package model.ejb.session;

import model.exceptions.DIFModelException;
import model.interfaces.ApplicationData;
import model.interfaces.MediaData;

/**
 * Applications and media, from the tables application and media.
 */
public class ProgramApplicationSessionBean implements ProgramApplicationSessionLocal {

	public ApplicationData getApplication(Short provider, Short application) throws DIFModelException {
		// The lookup is keyed by provider and application together, and only the name column is
		// read.
		return Query.first("SELECT name FROM application WHERE provider_id = ? AND application_id = ?",
				rs -> new ApplicationData(rs.getString(1)), provider, application);
	}

	public MediaData getMedia(Short media) throws DIFModelException {
		// Only the name column is read.
		return Query.first("SELECT name FROM media WHERE media_id = ?", rs -> new MediaData(rs.getString(1)), media);
	}
}
