package tasks.secure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tasks.DIFSessionKeys;

import util.Filter;
import util.StringUtil;
import util.collection.ArrayUtil;
import util.collection.CollectionUtil;

public class SecureDataStorageMirror 
{
	/**
	 * Group 1 is the provider, group 2 the service and group 3 the bare attribute name; "[3-X] :
	 * color" yields "3", "X" and "color".
	 */
	public final static String CONTEXT_ATTRIBUTE_NAME_PATTERN = "\\[(.+)-(.+)\\]\\ :\\ (.*)";

	/** Propiedades del usuario que se conservan al resetear sus datos.*/
	private static String[] DIF_USER_PROPERTIES = 
	{
		DIFSessionKeys.HISTORY_KEY.getKey () 
	};
	
	/** Posicion del nombre del atributo dentro del patron para separar campos.*/
	public final static short PATTERN_ATTRIBUTE_NAME_GROUP = 3;

	/** Posicion del identificador del proveedor dentro del patron para separar campos.*/
	public final static short PATTERN_PROVIDER_GROUP = 1;

	/** Posicion del identificador de servicio dentro del patron para separar campos.*/
	public final static short PATTERN_SERVICE_GROUP = 2;

	private ArrayList<SecureAttributeMirror> attrs;
	
	private final String contextSignature;
	
	private final Short provider;
	
	private final String service;
	
	private final String userIdentifier;
	
	public SecureDataStorageMirror (String userIdentifier, Short provider, String service)
	{
		this.userIdentifier = userIdentifier;
				
		// Obtenemos atributos del usuario:
		HashMap<String, Object> secureAttrs = SecureDataStorage.getInstance ().getUserAttributes (userIdentifier);
		
		this.provider = provider;
		
		this.service = service;
		
		// Built as "[" + provider + "-" + service + "] : " so that CONTEXT_ATTRIBUTE_NAME_PATTERN
		// parses it back; provider 3 and service "X" give "[3-X] : ". A null provider or service
		// prints as "null".
		contextSignature = "[" + provider + "-" + service + "] : ";
		
		// Runs once provider and service are assigned, so the attributes of another context are
		// left out.
		attrs = storageAttrToMirrorAttr (secureAttrs);
	}

	public List<String> getAllAttributeKeys ()
	{
		List<String> res = new ArrayList<String> (attrs.size ());
		
		for (int i = 0; i < attrs.size (); i++)
		{
			SecureAttributeMirror attr = attrs.get (i);
			
			if (!attr.isDeleted ())
			{
				String name;
				// Names with this context's prefix are returned bare; global names are returned
				// whole.
				if (!isGlobalParameter (attr.getName ()) && isContextParameter (attr.getName ()))
				{ 
					name = getContextAttributeName (attr.getName ());
				}
				else
					name = attr.getName ();
				
				res.add (name);
			}
		}
		
		return res;
	}
	
	public Map<String, String> getAllStringAttributes ()
	{
		Map<String, String> res = new HashMap<String, String> (attrs.size ());
		
		for (int i = 0; i < attrs.size (); i++)
		{
			SecureAttributeMirror attr = attrs.get (i);
			
			// Only String values are copied; a name that maps to the same key from two attributes
			// keeps the last one in list order.
			if (!attr.isDeleted () &&  (attr.getValue () instanceof String))
			{
				String name;
				if (!isGlobalParameter (attr.getName ()) && isContextParameter (attr.getName ()))
				{ 
					name = getContextAttributeName (attr.getName ());
				}
				else
					name = attr.getName ();
				
				res.put (name, (String) attr.getValue ());
			}
		}
		
		return res;
	}
	
	/**
	 * Calcula el prefijo para que el atributo sea un atributo de contexto.
	 * @param name Nombre a transformar en context
	 * @return El nombre teniendo el contexto del proveedor y servicio.
	 **/
	private String getAttributeContextSignature (String name)
	{
		return contextSignature + name;
	}
	
	/**
	 * Obtiene el atributo secure por su nombre o, si no existe, por su nombre con la
	 * firma de contexto del provider y del servicio.
	 * 
	 * @param name EL nombre del atributo.
	 * @return El atributo, o null si no existe o esta eliminado.
	 * 
	 */
	protected SecureAttributeMirror getAttributeMirror (String name)
	{
		// The plain name is tried first, so a global attribute hides a context attribute with the
		// same bare name.
		SecureAttributeMirror attr = CollectionUtil.filterFirst (attrs, getNameFilter (name));
		
		if (attr == null)
		{
			// Probamos con firma de contexto:
			String ctxName = getAttributeContextSignature (name);
			
			attr = CollectionUtil.filterFirst (attrs, getNameFilter (ctxName));
		}
		
		// getNameFilter already skips deleted entries; this check keeps the null-for-deleted
		// contract explicit.
		return attr != null && !attr.isDeleted () ? attr : null;
	}
	
	private String getContextAttributeName (String name)
	{
		return StringUtil.subString (CONTEXT_ATTRIBUTE_NAME_PATTERN, name, PATTERN_ATTRIBUTE_NAME_GROUP);
	}
	
	private Filter<SecureAttributeMirror> getNameFilter (final String name)
	{
		return 
			new Filter<SecureAttributeMirror> ()
			{
				public boolean accept (SecureAttributeMirror _objToCheck)
				{
					return _objToCheck.getName ().equals (name) && !_objToCheck.isDeleted ();
				}
			};
	}
	
	/**
	 * Indica si existe un atributo.
	 * 
	 * @param name Nombre del atributo.
	 * @return Verdadero si el atributo existe.
	 */
	public boolean hasAttribute (String name)
	{
		SecureAttributeMirror attr = getAttributeMirror (name);
		
		return attr != null && !attr.isDeleted ();
	}
	
	/**
	 * Indica si existe un atributo con el valor dado.
	 * 
	 * @param name Nombre del atributo.
	 * @param value Valor del atributo.
	 * @return Verdadero si el atributo existe y tiene ese valor.
	 */
	public boolean hasAttribute (String name, String value)
	{
		SecureAttributeMirror attr = getAttributeMirror (name);
		
		return attr != null && !attr.isDeleted () && ((attr.getValue () instanceof String) && attr.getValue ().equals (value));
	}
	
	private boolean isContextParameter (String name)
	{
		// With no provider or service, every name counts as belonging to this context.
		if (provider == null || service == null)
			return true;
		
		String param = StringUtil.subString (CONTEXT_ATTRIBUTE_NAME_PATTERN, name, PATTERN_PROVIDER_GROUP);
		
		if (!provider.toString ().equals (param))
			return false;
		
		param = StringUtil.subString (CONTEXT_ATTRIBUTE_NAME_PATTERN, name, PATTERN_SERVICE_GROUP);
		
		if (!service.equals (param))
			return false;
			
		return true;
	}

	private boolean isGlobalParameter (String name)
	{
		// Global es un nombre sin firma de contexto.
		return !name.matches (CONTEXT_ATTRIBUTE_NAME_PATTERN);
	}
	
	/**
	 * Elimina un atributo:
	 * 
	 * @param name Nombre del atributo a eliminar.
	 */
	public void removeAttribute (String name)
	{
		SecureAttributeMirror attr = getAttributeMirror (name);
		
		if (attr != null)
			attr.setStatus ('d');
	}
	
	/**
	 * Resetea los datos del usuario, conservando las propiedades de DIF_USER_PROPERTIES.
	 * 
	 */
	public void resetUserData ()
	{
		for (int i = 0; i < attrs.size (); i++)
		{
			SecureAttributeMirror attrMirror = attrs.get (i);
			// Properties named in DIF_USER_PROPERTIES survive the reset because they are not
			// marked 'd'.
			if (ArrayUtil.contains (DIF_USER_PROPERTIES, attrMirror.getName ()))
				continue;
			
			attrMirror.setStatus ('d');
			
		}
		
		// The deletions are written to storage first, and the list is then reloaded so that the
		// mirror holds no deleted entries.
		synchronize ();
			
		// Para que la actualización sea real!!:
		// obtenemos atributos del usuario:
		HashMap<String, Object> secureAttrs = SecureDataStorage.getInstance ().getUserAttributes (userIdentifier);		
		attrs = storageAttrToMirrorAttr (secureAttrs);
		
	}

	/**
	 * Obtiene el valor de un atributo secure de un usuario.
	 * Se busca primero por el nombre dado y luego por el nombre con la firma de contexto:
	 * <br>
	 * [idProveedor-idServicio] : &lt;attributeName&gt;
	 * 
	 * @param name El nombre del atributo.
	 * @return El valor del atributo, o null si no existe.
	 * 
	 */
	public Object retreaveAttribute (String name)
	{
		SecureAttributeMirror attr = getAttributeMirror (name);
		
		return attr != null ? attr.getValue () : null;
	}
	
	private ArrayList<SecureAttributeMirror> storageAttrToMirrorAttr (HashMap<String, Object> attrs)
	{
		ArrayList<SecureAttributeMirror> auxAttrList = new ArrayList <SecureAttributeMirror> ();
		
		Iterator<String> keys = attrs.keySet ().iterator ();
		
		while (keys.hasNext ())
		{
			String key = keys.next ();
			// Skips the keys with the context prefix of another provider or service; with provider
			// or service null, nothing is skipped.
			if (!isGlobalParameter (key) && !isContextParameter (key))
				continue;
			
			auxAttrList.add (new SecureAttributeMirror (key, attrs.get (key)));
		}
		
		return auxAttrList;
	}
	
	/**
	 * Almacena un atributo.
	 * Si no es global, al nombre se le antepone la firma de contexto:
	 * [idProveedor-idServicio] : attrName
	 * 
	 * Si es global se usa el nombre tal cual:
	 * attrName
	 * 
	 */
	public void storeAttribute (String name, Object value, boolean global)
	{
		String attrName = global ? name : getAttributeContextSignature (name);
		
		SecureAttributeMirror attr = getAttributeMirror (attrName);
		
		if (attr == null)
		{
			attr = new SecureAttributeMirror (attrName, value);
			// 'c' marks an attribute that is created and not yet persisted.
			attr.setStatus ('c');
			attrs.add (attr);
		}
		else
		{
			attr.setValue (value);
			
			// Only entries for which isNew() holds move to 'u' after a value change.
			if (attr.isNew ())
				attr.setStatus ('u');
		}
	}
	
	/**
	 * Almacena varios atributos:
	 * Si no son globales, a los nombres se les antepone la firma de contexto:
	 * [idProveedor-idServicio] : attrName
	 * Si son globales se usan los nombres tal cual:
	 * attrName
	 * 
	 * @param attrs Mapa de atributos a almacenar
	 * @param global Indica si son atributos globales
	 */
	public void storeAttributes (Map<String, String> attrs, boolean global)
	{
		Iterator<String> keys = attrs.keySet ().iterator ();
		
		while (keys.hasNext ())
		{
			String key = keys.next ();
			
			storeAttribute (key, attrs.get (key), global);
		}
	}

	/**
	 * Sincronizar los atributos del usuario con los datos persistidos.
	 * 
	 */
	public void synchronize ()
	{
		// Hands the whole list, with its status marks, to the storage for writing.
		SecureDataStorage.getInstance ().update (attrs, userIdentifier);
	}

}
