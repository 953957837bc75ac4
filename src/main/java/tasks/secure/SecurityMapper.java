package tasks.secure;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Los atributos secure de un pedido: los del almacenamiento de la sesion HTTP que son globales o
 * del proveedor y servicio del pedido, chequeados por un SecurityChecker.
 */
public class SecurityMapper 
{
	private final UserDetailsSecurityChecker checker;
	
	private final SecureDataStorageMirror mirror;
	
	private SecurityMapper (String storageID, Short provider, String service)
	{
		// The mirror is built first, so the checker can use this mapper as soon as it receives it.
		mirror = new SecureDataStorageMirror (storageID, provider, service);
		
		checker = new UserDetailsSecurityChecker ();
		// The checker gets this mapper before its provider and service are set.
		checker.initialize (this);
		checker.setProvider (provider);
		checker.setService (service);
	}
	
	/**
	 * Crea el mapper de un pedido y almacena los detalles del usuario.
	 * 
	 * @param storageID Identificador del almacenamiento (el id de la sesion HTTP).
	 * @param provider Proveedor del pedido.
	 * @param application Aplicacion del pedido.
	 * @param service Servicio del pedido.
	 * @param userDetails Detalles del usuario.
	 * @return El mapper.
	 */
	public static SecurityMapper getSecurityMapper (String storageID, Short provider, Short application, String service, HashMap<String, String> userDetails)
	{
		// The details are stored on every new mapper. DIFRequest.initializeParameters sets them
		// again before validating.
		SecurityMapper mapper = new SecurityMapper (storageID, provider, service);
		
		mapper.setUserDetails (userDetails);
		
		return mapper;
	}
	
	public List<String> getAllParameterKeys ()
	{
		return mirror.getAllAttributeKeys ();
	}
	
	public Map<String, String> getAllStringParameters ()
	{
		return mirror.getAllStringAttributes ();
	}
	
	/**
	 * Al terminar el pedido, los cambios de los atributos pasan al almacenamiento.
	 * 
	 * @param synchronize Indica si se guardan los cambios.
	 */
	public void processFinished (boolean synchronize)
	{
		// With false, the changes stay only in the mirror, and the storage keeps its previous
		// attributes.
		if (synchronize)
			mirror.synchronize ();
	}
	
	public void remove (String key)
	{
		mirror.removeAttribute (key);
	}
	
	public void removeAll (List<String> keys)
	{
		for (String key : keys)
			remove (key);
	}
	
	/**
	 * Valida los parametros de un pedido.
	 * 
	 * @param params Parametros HTTP, sin los de control.
	 * @return Los atributos del pedido: los parametros validos y los valores secure.
	 */
	public Map<String, String> requestParameterValidation (Map<String, String[]> params)
	{
		return checker.requestParameterValidation (params);
	}
	
	public Object retreave (String key)
	{
		return mirror.retreaveAttribute (key);
	}
	
	public void setUserDetails (HashMap<String, String> userDetails)
	{
		// The checker gets the details first, so its answers below can depend on them.
		checker.setUserDetails (userDetails);
		
		for (Map.Entry<String, String> detail : userDetails.entrySet ())
		{
			// Only details accepted by the checker are kept as secure attributes.
			if (checker.checkDetail (detail.getKey ()))
				store (detail.getKey (), detail.getValue ());
		}
	}
	
	/**
	 * Almacena un atributo, global o con la firma de contexto segun el checker.
	 */
	public void store (String key, Object value)
	{
		mirror.storeAttribute (key, value, checker.isAttributeGlobal (key));
	}
	
	/**
	 * Almacena varios atributos, globales o con la firma de contexto segun el checker.
	 */
	public void store (Map<String, String> attrs)
	{
		// The checker gives one answer for all the keys together, so the whole map is stored
		// either globally or under the context.
		mirror.storeAttributes (attrs, checker.isAttributeGlobal (attrs.keySet ().toArray (new String[0])));
	}
}
