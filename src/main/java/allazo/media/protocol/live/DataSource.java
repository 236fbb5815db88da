/*
 * The JMF DataSource of the live: locator. JMF finds it through the protocol prefix allazo, which
 * RTPExport.main adds. It offers one LiveStream, made when it is connected: the LiveStream
 * constructor registers itself under RTPExport's pending key, so a second one would take the next
 * caller's key.
 */
package allazo.media.protocol.live;

import java.io.IOException;

import javax.media.Time;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

public class DataSource extends PushBufferDataSource
{
	protected LiveStream [] streams;

	public String getContentType()
	{
		return ContentDescriptor.RAW;
	}

	public void connect() throws IOException
	{
		if (streams == null)
		{
			streams = new LiveStream[] { new LiveStream() };
		}
	}

	public void disconnect()
	{
	}

	public void start() throws IOException
	{
		streams[0].start(true);
	}

	public void stop() throws IOException
	{
		streams[0].start(false);
	}

	public PushBufferStream [] getStreams()
	{
		return streams;
	}

	public Time getDuration()
	{
		return DURATION_UNKNOWN;
	}

	public Object [] getControls()
	{
		return new Object[0];
	}

	public Object getControl(String type)
	{
		return null;
	}
}
