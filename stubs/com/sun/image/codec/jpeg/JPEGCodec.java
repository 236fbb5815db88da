/*
 * Stand-in for the JPEG codec that today's JDK no longer has: only what LiveStream calls. The
 * encoders it makes write through javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec
{
	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest)
	{
		return new JPEGImageEncoder(dest);
	}
}
