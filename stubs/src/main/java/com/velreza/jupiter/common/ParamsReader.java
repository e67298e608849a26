// Stand-in for the Jupiter library (com.velreza.jupiter.common), which is not available here.
package com.velreza.jupiter.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

/**
 * Reads "NAME~value~" lines. A file is usable when it can be read and names MQ_HOST and MQ_PORT.
 */
public class ParamsReader
{
	private final HashMap<String, String> params = new HashMap<String, String>();

	// The files of this stand-in hold one set of parameters for every locale.
	public boolean init( String fileName, String locale)
	{
		return init( fileName);
	}

	public boolean init( String fileName)
	{
		try {
			for( String line: Files.readAllLines( Paths.get( fileName)))
			{
				String[] a = line.split( "~");
				if( a.length >= 2)
					params.put( a[0].trim(), a[1].trim());
			}
		} catch( IOException e) {
			System.out.println( "Cannot read " + fileName + ": " + e);
			return false;
		}
		return params.containsKey( "MQ_HOST") && params.containsKey( "MQ_PORT");
	}

	public String get_MQ_URL()
	{
		return "tcp://" + params.get( "MQ_HOST") + ":" + params.get( "MQ_PORT");
	}
}
