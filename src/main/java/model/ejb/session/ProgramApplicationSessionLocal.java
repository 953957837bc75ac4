package model.ejb.session;

import model.exceptions.DIFModelException;
import model.interfaces.ApplicationData;
import model.interfaces.MediaData;

/**
 * Applications and media.
 */
public interface ProgramApplicationSessionLocal {

	/** The application, or null when it is not in the application table. */
	ApplicationData getApplication(Short provider, Short application) throws DIFModelException;

	/** The media, or null. */
	MediaData getMedia(Short media) throws DIFModelException;
}
