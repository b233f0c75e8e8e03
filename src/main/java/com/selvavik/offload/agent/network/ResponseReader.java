package com.selvavik.offload.agent.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Base for checkers that need a response body as text; subclasses still supply canConnect().
 */
public abstract class ResponseReader implements ConnectionTest
{
	/**
	 * Most redirects a check follows by hand, as many as the platform follows; a longer chain,
	 * such as a loop between HTTP and HTTPS, fails the check.
	 */
	protected static final int MAX_REDIRECTS = 20;

	/** Redirects followed to reach this checker's URL. */
	protected int redirects = 0;

	/**
	 * Read from a stream and return the result as a string. 
	 * 
	 * @param in The input stream to read from
	 * 
	 * @return the result of reading from the stream as a string.
	 * 
	 * @throws IOException If an i/o error occurs while reading from the stream.
	 */
	protected String readStream(InputStream in) throws IOException
	{
		// A null stream yields an empty string, never null.
		StringBuilder result = new StringBuilder(""); 

		if (in != null)
		{
			char[] buf = new char[1024];

			boolean endOfStream = false;

			// Decodes with the platform default charset; the stream is not closed here.
			Reader r = new InputStreamReader(in);

			while(!endOfStream)
			{
				int numRead = r.read(buf, 0, buf.length);

				// read() returns -1 only at end of stream; zero-length reads just loop again.
				if (numRead < 0)
				{
					endOfStream = true;
				}
				else
				{
					result.append(buf, 0, numRead);
				}
			}
		}

		return result.toString();
	}
}
