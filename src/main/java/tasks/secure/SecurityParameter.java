package tasks.secure;

import java.util.Arrays;

/**
 * Un parametro conocido por un SecurityChecker: los nombres de sus atributos y su validador.
 */
public class SecurityParameter 
{
	private final String[] attributes;
	
	private final SecurityValidator validator;
	
	public SecurityParameter (String[] attributes, SecurityValidator validator)
	{
		this.attributes = attributes;
		this.validator = validator;
	}
	
	public String[] getAttributes ()
	{
		return attributes;
	}
	
	/**
	 * @param keys Nombres de atributos.
	 * @return Verdadero si los nombres son exactamente los atributos de este parametro.
	 */
	public boolean canValidate (String[] keys)
	{
		// Order does not matter: attributes {"a", "b"} match keys {"b", "a"}. A missing or extra
		// name does not match.
		return keys.length == attributes.length && Arrays.asList (attributes).containsAll (Arrays.asList (keys));
	}
	
	/**
	 * @return El validador, el mismo para todo proveedor y servicio.
	 */
	public SecurityValidator getValidator (Short provider, String service)
	{
		// The provider and service do not change the result.
		return validator;
	}
}
