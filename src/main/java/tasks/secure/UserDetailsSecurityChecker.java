package tasks.secure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Chequea los atributos que se llaman como un detalle del usuario: solo valen con el valor del
 * detalle, y se almacenan con la firma de contexto del proveedor y del servicio.
 */
public class UserDetailsSecurityChecker extends SecurityChecker 
{
	/**
	 * The list is replaced whole by setUserDetails, never added to, so only the details of the
	 * last call are known attributes.
	 */
	private List<SecurityParameter> knownAttributes = new ArrayList<SecurityParameter> ();
	
	@Override
	protected List<SecurityParameter> getKnownAttributes ()
	{
		return knownAttributes;
	}
	
	/**
	 * Define un parametro conocido por cada detalle del usuario.
	 * 
	 * @param userDetails Detalles del usuario.
	 */
	public void setUserDetails (HashMap<String, String> userDetails)
	{
		List<SecurityParameter> params = new ArrayList<SecurityParameter> (userDetails.size ());
		
		for (Map.Entry<String, String> detail : userDetails.entrySet ())
			params.add (new SecurityParameter (new String[] { detail.getKey () }, new DetailValidator (detail.getKey (), detail.getValue ())));
		
		knownAttributes = params;
	}
	
	/**
	 * Acepta un atributo solo si su valor es el del detalle del usuario.
	 */
	private static class DetailValidator implements SecurityValidator 
	{
		private final String name;
		
		private final String value;
		
		DetailValidator (String name, String value)
		{
			this.name = name;
			this.value = value;
		}
		
		public boolean isValid (Map<String, String> attrs)
		{
			// Objects.equals makes a detail whose value is null accept a request that lacks the
			// attribute.
			return Objects.equals (value, attrs.get (name));
		}
		
		public boolean checkDetail ()
		{
			return true;
		}
		
		public boolean isAttributeGlobal ()
		{
			return false;
		}
	}
}
