package tasks.secure;

import java.util.Map;

/**
 * Valida los valores de los atributos de un SecurityParameter.
 */
public interface SecurityValidator 
{
	/**
	 * @param attrs Atributos con su valor.
	 * @return Verdadero si los valores son validos.
	 */
	boolean isValid (Map<String, String> attrs);
	
	/**
	 * @return Verdadero si un detalle del usuario con este nombre se debe almacenar.
	 */
	boolean checkDetail ();
	
	/**
	 * @return Verdadero si los atributos son globales; si no, se almacenan con la firma de
	 * contexto del proveedor y del servicio.
	 */
	boolean isAttributeGlobal ();
}
