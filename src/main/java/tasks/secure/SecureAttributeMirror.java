package tasks.secure;

/**
 * Copia de un atributo secure de la sesion mientras dura un pedido.
 * La marca de estado indica que hay que hacer con el al sincronizar: 'c' creado, 'u' actualizado,
 * 'd' eliminado; sin marca, el atributo esta tal como se leyo del almacenamiento.
 */
public class SecureAttributeMirror 
{
	private final String name;
	
	/**
	 * 0, the default for char, means unmarked. It stays 0 until setStatus is called.
	 */
	private char status;
	
	private Object value;
	
	public SecureAttributeMirror (String name, Object value)
	{
		this.name = name;
		this.value = value;
	}
	
	public String getName ()
	{
		return name;
	}
	
	public Object getValue ()
	{
		return value;
	}
	
	/**
	 * @return Verdadero si el atributo esta marcado como eliminado ('d').
	 */
	public boolean isDeleted ()
	{
		return status == 'd';
	}
	
	/**
	 * Indica si el atributo no tiene marca todavia, es decir, si esta tal como se leyo del
	 * almacenamiento; un cambio de valor debe marcarlo entonces como actualizado ('u').
	 * 
	 * @return Verdadero si no tiene marca de estado.
	 */
	public boolean isNew ()
	{
		// True only for status 0. 'c' and 'u' both count as changed, and SecureDataStorage.update
		// stores them.
		return status == 0;
	}
	
	public void setStatus (char status)
	{
		// The value is not checked. Any mark other than 0 or 'd' is stored as a change by
		// SecureDataStorage.update.
		this.status = status;
	}
	
	public void setValue (Object value)
	{
		this.value = value;
	}
}
