package tasks.secure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import util.Filter;
import util.collection.CollectionUtil;
import util.collection.FilterIterator;

/**
 * Esta clase chequea los parametros validos según el provider y el servicio
 * 
 *
 */
public abstract class SecurityChecker 
{
	private SecurityMapper mapper;
	private Short provider;
	private String service;
	
	/**
	 * Verifica un atributo con valor.
	 * @param name Nombre del atributo
	 * @param value Value of the attribute
	 * @return Indica si el atributo es valido.
	 */
	public boolean checkAttribute (String name, String value)
	{
		HashMap<String, String> hash = new HashMap<String, String> (1);
		hash.put (name, value);
		
		return checkAttributes (hash);
	}
	
	/**
	 * Verifica un mapa de atributos con su valor.
	 * @param attrs Map of attributes to check
	 * @return Indica si los atributos son validos.
	 */
	public boolean checkAttributes (Map<String, String> attrs)
	{
		// The first known parameter that canValidate the whole key set decides the result; when
		// none matches, the attributes are accepted.
		SecurityParameter param = getSecurityParameter (attrs.keySet ().toArray (new String[0]));
		
		if (param != null)
		{
			SecurityValidator validator = param.getValidator (provider, service);
			
			// The validator is chosen by the provider and service set through setProvider and
			// setService; if they were never set, both are null.
			return validator.isValid (attrs);
		}
		
		// Unknown attributes are valid by default.
		return true;
	}

	/**
	 * Indica si un detalle necesita ser procesado.
	 * 
	 * @param key Nombre del parametro
	 * @return Indica si el detalle es considerado.
	 */
	public boolean checkDetail (String key)
	{
		return checkDetail (new String[] { key });
	}

	/**
	 * Determina si la key del parametro es valida
	 * @param keys Nombres de parametros a chequear
	 * @return Indica si se puede chequear
	 */
	public boolean checkDetail (String[] keys)
	{
		SecurityParameter param = getSecurityParameter (keys);
		
		if (param != null)
		{
			SecurityValidator validator = param.getValidator (provider, service);
			
			return validator.checkDetail ();
		}
		
		// A key with no known parameter is always processed.
		return true;
	}

	private Map<String, String> getHTTPParams (Map<String, String[]> httpParams, SecurityParameter secParam)
	{
		String[] attrs = secParam.getAttributes ();
		
		Map<String, String> res = null;
		
		boolean found = true;
		
		// The loop stops at the first attribute missing from the HTTP map; a parameter counts only
		// when all of its attributes are present.
		for (int i = 0; i < attrs.length && found; i++)
		{
			if (found = httpParams.containsKey (attrs[i]))
			{
				if (res == null)
					res = new HashMap<String, String> ();
				
				String value = null;
				String[] paramValue = httpParams.get (attrs[i]);
				// Only the first value of a multi-valued HTTP parameter is used; an entry present
				// with a null array gives a null value.
				if (paramValue != null)
					value = paramValue[0];
				
				res.put (attrs[i], value);
			}
		}
		
		// Partial matches give null even when some attributes were collected; an empty attribute
		// list gives null too, because res stays null.
		return found ? res : null;
	}
	
	/**
	 * Obtener los atributos definidos como conocidos por la clase concreta
	 * @return Lista de parametros definidos como conocidos
	 */
	protected abstract List<SecurityParameter> getKnownAttributes ();
	
	private SecurityParameter getSecurityParameter (final String[] keys)
	{
		List<SecurityParameter> knownAttributes = getKnownAttributes ();
		return CollectionUtil.filterFirst (knownAttributes, new Filter<SecurityParameter> ()
			{
				public boolean accept (SecurityParameter _objToCheck)
				{
					return _objToCheck.canValidate (keys);
				};
			});
	}
	
	/**
	 * Indicar el mapper donde se estan mapeando los parametros.
	 * @param mapper El mapper
	 */
	public void initialize (SecurityMapper mapper)
	{
		this.mapper = mapper;
	}
	
	/**
	 * Determina si un atributo es Global
	 * @param key Nombre del parametro
	 * @return Indica si el atributo es global
	 */
	public boolean isAttributeGlobal (String key)
	{
		return isAttributeGlobal (new String[] { key });
	}

	/**
	 * Determina si un atributo es Global
	 * @param keys Nombres de los parametros
	 * @return Indica si los atributos son globales
	 */
	public boolean isAttributeGlobal (String[] keys)
	{
		SecurityParameter security = getSecurityParameter (keys);
		
		if (security != null)
		{
			return security.getValidator (provider, service).isAttributeGlobal ();
		}
		
		// Unknown parameters are treated as global.
		return true;
	}
	
	/**
	 * Verifica los parametros recibidos por http
	 * @param paramsToCheck El mapa de parametros a chequear
	 * @return El mapa con los parametros HTTP que no fueron rechazados y los parametros del Mapper que no empiezan con "SES".
	 */
	public Map<String, String> requestParameterValidation (Map<String, String[]> paramsToCheck)
	{
		List<SecurityParameter> knownAttributes = getKnownAttributes ();
		
		// Works on a copy so that the caller's map is left unchanged when rejected parameters are
		// removed.
		Map<String, String[]> paramsChecked = new HashMap<String, String[]> (paramsToCheck);
		
		Map<String, String> httpParameters;
		
		Map<String, String> res = new HashMap<String, String> ();

		// Listado de parametros a checkear:
		for (int i = 0; i < knownAttributes.size (); i++)
		{
			SecurityParameter paramDef = knownAttributes.get (i);
			
			// Para cada parametro de configuracion, buscamos los parametros HTTP para hacer la validacion.
			if ((httpParameters = getHTTPParams (paramsChecked, paramDef)) != null)
			{
				SecurityValidator validator = paramDef.getValidator (provider, service);
				
				if (validator.isValid (httpParameters))
				{
					// mapper must have been set through initialize before this point, or these
					// calls throw NullPointerException.
					mapper.store (httpParameters);
				}
				else
				{
					// Parametros invalidos: se quitan del mapper
					List<String> params = new ArrayList<String> (httpParameters.keySet ());
					
					mapper.removeAll (params);
					
					// Eliminamos los parametros del procesamiento
					for (String param : params)
						paramsChecked.remove (param);
				}
			}
		}
		
		// El resumen contiene los parametros HTTP restantes en la forma key = value
		
		Iterator<String> iterator = paramsChecked.keySet ().iterator ();
		
		String key, value;
		
		while (iterator.hasNext ())
		{
			key = iterator.next ();

			// An entry whose value is not a String[], null included, is returned as the empty
			// string.
			if (paramsChecked.get (key) instanceof String[])
			{
				value = paramsChecked.get (key)[0]; 
				res.put (key, value);
			}
			else
			{
				res.put (key, "");
			}
		}
		
		// Agregamos los valores de los atributos secure que cumplan con los siguientes requisitos:
		// - No empiezan con "SES"
		// - Values de tipo String
		
		Map<String, String> secureParams = mapper.getAllStringParameters ();
		
		Iterator<String> paramsIterator = new FilterIterator<String> (secureParams.keySet ().iterator (),
				new Filter<String> ()
				{
					public boolean accept (String param)
					{
						// Mapper parameters whose names start with "SES" are excluded; for the
						// others, a mapper value overwrites an HTTP value with the same key.
						return false == param.startsWith ("SES");
					}
				});
		
		String param;
		while (paramsIterator.hasNext ())
		{
			param = paramsIterator.next ();
			
			value = secureParams.get (param);
			
			if (value instanceof String)
			{
				res.put (param, value);
			}
		}
		
		return res;
	}
	
	
	/**
	 * Setear el Provider ID. Necesario para definir qué validadores aplicar
	 * @param provider Id del provider
	 */
	public void setProvider (Short provider)
	{
		this.provider = provider;
	}

	/**
	 * Setear el Service ID. Necesario para definir qué validadores aplicar
	 * @param service Es el servicio 
	 */
	public void setService (String service)
	{
		this.service = service;
	}
}
