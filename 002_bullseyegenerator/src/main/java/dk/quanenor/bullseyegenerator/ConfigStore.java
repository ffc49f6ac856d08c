/*
 * Persists the generator's settings as a map of keys to decimal strings, stored with Java
 * serialization in bullseye.cfg in the working directory. getInstance lazily creates the one
 * shared instance, loading the file if it exists. Reads go through getIntOrDefault, which falls
 * back to a default and writes it back, and every putInt saves the whole map at once. Static bit
 * and platform helpers, unrelated to the settings, live here too.
 */
package dk.quanenor.bullseyegenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ConfigStore {
	
	private static ConfigStore instance = null;
		
	private String path = null;
	private Map values = null;
	
	
	private ConfigStore()
	{
		values = new HashMap();
		}
	
	public static ConfigStore getInstance() {
		if (instance==null) {
			// Relative path, so the file lives in whatever directory the JVM was started from.
			final String path = "./bullseye.cfg";
			try
			{
				ConfigStore config = new ConfigStore();
				
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(new File(path)));
				config.values = (HashMap) ois.readObject();
				config.path = path;
				ois.close();
				
				instance = config;
			} catch (FileNotFoundException e) {				
				// With no file yet, start empty; the file is created on the first putInt.
				ConfigStore config = new ConfigStore();
								
				config.path = path;
				
				instance = config;
				
			} catch (IOException | ClassNotFoundException e) {
				// Any other read or deserialization failure ends the process with status -1.
				System.exit(-1);
			}
		}
		return instance;
	}
		
	private int getStoredInt(String key) throws MissingKeyException
	{
		// An absent key gives null, and parseInt rejects both null and non-numeric text, so either
		// becomes MissingKeyException.
		String value = (String) values.get(key);
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			throw new MissingKeyException(key);
		}
	}
	
	public final void putInt(String key, int value) 
	{	
		// Stored as text, so 82 becomes "82".
		values.put(key, value+"");
		this.save();
		this.save();
	}
	
	public final int getIntOrDefault(String key, int def) {
		try {
			return getStoredInt(key);
		} catch (MissingKeyException e) {
			System.out.println("No value for "+key+" storing default: "+def);
			// The default is written back, so the file gains the key on first use.
			this.putInt(key, def);
			return def;
		}
	}
	
	/**
	 * Overwrites the whole file with the current map. Failures are printed and not thrown, so
	 * callers carry on with settings kept only in memory.
	 */
	private void save() {
		try{
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(this.path)));
			oos.writeObject(this.values);
			oos.flush();
			oos.close();
			
		} catch (Exception e) {
			System.out.println("Failed to save configuratio: "+e);
		}
	}
	
	public static boolean is64Bit()
	{
		if(System.getProperty("sun.arch.data.model").equalsIgnoreCase("64")) return true;
		return false;
	}
	
    public static boolean isWindows()
	{
        String os = System.getProperty("os.name").toLowerCase();
        //windows
        return (os.indexOf( "win" ) >= 0);
    }
	
	public static boolean getBit(byte b,final int bit)
	{
		if(bit < 0 || bit > 7) throw new IllegalArgumentException("Bit must be 0-7!");
		
		final int unsigned = b &0xFF;
		
		// Padding to eight characters makes bit 0 the last character. For 0x05 the string is
		// "00000101", so bit 0 is true and bit 1 is false.
		String bstring = Integer.toBinaryString(unsigned);
		final int missing = 8-bstring.length();
		
		for(int i=0;i<missing;++i)
		{
			bstring = "0"+bstring;
			}
		
		return (Integer.parseInt(bstring.substring(7-bit,8-bit)) == 1);
		}
	
	public static byte setBit(byte b,final int bit,final boolean value)
	{
		if(bit < 0 || bit > 7) throw new IllegalArgumentException("Bit must be 0-7!");
		
		final int unsigned = b &0xFF;
		
		String bstring = Integer.toBinaryString(unsigned);
		final int missing = 8-bstring.length();
		
		for(int i=0;i<missing;++i)
		{
			bstring = "0"+bstring;
			}
		
		
		// For 0x05, bit 1 and true: front is "000001", back is "1", giving "00000111", which is 7.
		// Values from 128 upward wrap to negative bytes in the cast.
		String front = bstring.substring(0,7-bit);
		String back = bstring.substring(8-bit);
		
		String str = front+(value?1:0)+back;
		
		return (byte) Integer.parseInt(str,2);
		}
	
	/**
	 * Copies bits 0 through lastbit of source into target.
	 */
	public static byte copyBits(byte target, final int startbit,final int lastbit,byte source)
	{
		// A negative lastbit skips the loop and returns target unchanged, and a lastbit above 7
		// makes setBit throw.
		for(int i=0;i<=lastbit;++i)
		{
			target = setBit(target,i,getBit(source,i));			
			}
		
		return target;
		}
}
