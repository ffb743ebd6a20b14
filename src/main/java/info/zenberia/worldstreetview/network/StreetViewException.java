/*
 * Unchecked exception that carries a message, so methods can throw it without declaring it.
 */
package info.zenberia.worldstreetview.network;

public class StreetViewException extends RuntimeException{
	public StreetViewException(int errorCode,String message){
		super(message);
	}

}
