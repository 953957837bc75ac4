package tasks.secure;

import java.util.HashMap;
import java.util.List;

/**
 * Almacenamiento en memoria de los atributos secure, por identificador de almacenamiento (el id
 * de la sesion HTTP).
 */
public class SecureDataStorage 
{
	/**
	 * One in-memory store, shared by all sessions; access goes through the synchronized methods.
	 */
	private static final SecureDataStorage INSTANCE = new SecureDataStorage ();
	
	private final HashMap<String, HashMap<String, Object>> storage = new HashMap<String, HashMap<String, Object>> ();
	
	private SecureDataStorage ()
	{
	}
	
	public static SecureDataStorage getInstance ()
	{
		return INSTANCE;
	}
	
	/**
	 * Obtiene los atributos almacenados.
	 * 
	 * @param id Identificador del almacenamiento.
	 * @return Una copia de los atributos; vacia si no hay ninguno.
	 */
	public synchronized HashMap<String, Object> getUserAttributes (String id)
	{
		HashMap<String, Object> attrs = storage.get (id);
		
		// The map is copied but its values are not, so a stored value object is shared with the
		// caller.
		return attrs == null ? new HashMap<String, Object> () : new HashMap<String, Object> (attrs);
	}
	
	/**
	 * Aplica las marcas de los atributos: 'd' elimina el atributo, 'c' y 'u' guardan su valor; los
	 * atributos sin marca no cambian.
	 * 
	 * @param attrs Atributos con sus marcas.
	 * @param id Identificador del almacenamiento.
	 */
	public synchronized void update (List<SecureAttributeMirror> attrs, String id)
	{
		HashMap<String, Object> stored = storage.get (id);
		
		// An empty map is created for the id even when no attribute in the list changes it.
		if (stored == null)
		{
			stored = new HashMap<String, Object> ();
			storage.put (id, stored);
		}
		
		// The list is applied in order, so a later mirror of the same name decides the result.
		for (SecureAttributeMirror attr : attrs)
		{
			if (attr.isDeleted ())
				stored.remove (attr.getName ());
			else if (!attr.isNew ())
				stored.put (attr.getName (), attr.getValue ());
		}
	}
}
