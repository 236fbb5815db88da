/*
 * Stand-in for the PiaPlus frame-buffer service, a device that can't be had here. init reads frame
 * records, from every file of the emulation directory in name order or from the frame-buffer
 * server until it closes, and hands each one to the receiver. A record is four big-endian ints
 * ts, pid, width and height, then width*height*3 bytes: blue, green, red for each pixel, bottom
 * row first.
 */
package com.briberia.icontrol.thomcast.piaplus.service;

import allazo.media.protocol.live.LiveStreamService;

import com.briberia.jmf.RTPExport;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

public class ThomcastService_Piaplus
{
	public ThomcastService_Piaplus(LiveStreamService receiver)
	{
	}

	/**
	 * Reads the whole input on the caller's thread and returns when it ends
	 */
	public void init(LiveStreamService receiver, String name) throws Exception
	{
		if (RTPExport.emulationMode)
		{
			System.out.println(name + " reads the frames of the directory " + RTPExport.directory);
			File[] files = new File(RTPExport.directory).listFiles();
			if (files == null)
			{
				throw new FileNotFoundException(RTPExport.directory);
			}
			Arrays.sort(files);
			for (int k = 0; k < files.length; k++)
			{
				if (files[k].isFile())
				{
					readRecords(receiver, new FileInputStream(files[k]));
				}
			}
		}
		else
		{
			System.out.println(name + " reads the frames of " + RTPExport.thomcastServerIP + ":" + RTPExport.thomcastServerPortNumber);
			readRecords(receiver, new Socket(RTPExport.thomcastServerIP, RTPExport.thomcastServerPortNumber).getInputStream());
		}
		receiver.serviceStopped();
	}

	void readRecords(LiveStreamService receiver, InputStream input) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(input));
		try
		{
			while (true)
			{
				int ts;
				try
				{
					ts = in.readInt();
				} catch (EOFException end)
				{
					return;
				}
				int pid = in.readInt();
				int width = in.readInt();
				int height = in.readInt();
				byte[] frame = new byte[width * height * 3];
				in.readFully(frame);
				receiver.updateWidth(ts, pid, width);
				receiver.updateHeight(ts, pid, height);
				receiver.updateSize(ts, pid, frame.length);
				receiver.updateData(ts, pid, frame);
			}
		} finally
		{
			in.close();
		}
	}
}
