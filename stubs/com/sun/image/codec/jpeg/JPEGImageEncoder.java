/*
 * Stand-in for the JPEG encoder that today's JDK no longer has: encode writes a real JPEG of the
 * image to the stream given to JPEGCodec.createJPEGEncoder, through javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGImageEncoder
{
	private OutputStream dest;

	JPEGImageEncoder(OutputStream dest)
	{
		this.dest = dest;
	}

	public void encode(BufferedImage image) throws IOException
	{
		if (!ImageIO.write(image, "jpg", dest))
		{
			throw new IOException("No JPEG writer for this image");
		}
	}
}
