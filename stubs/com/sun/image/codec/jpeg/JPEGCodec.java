/*
 * Stand-in for the JPEG codec of old JDKs, which Java 17 no longer has: ImageMaker falls back to it.
 * It hands the work to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec
{
	public static JPEGImageEncoder createJPEGEncoder(OutputStream out)
	{
		return new JPEGImageEncoder(out);
	}
}
