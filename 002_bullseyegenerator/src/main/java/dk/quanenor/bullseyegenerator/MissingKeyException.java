/*
 * Thrown by ConfigStore when a stored value is absent or not an integer; the message is the key.
 */
package dk.quanenor.bullseyegenerator;

public final class MissingKeyException extends Exception
{

	public MissingKeyException()
	{
		super();
		}
	
	MissingKeyException(String key)
	{
		super(key);
	}

}
