/*
 * Starts the program once in emulation mode over a temporary directory holding a single frame
 * record, then opens RTP transmissions to loopback UDP sockets and reads the JPEG thumbnails that
 * LiveStream.read hands out. RTPExport's maps and instance are static and outlive each test, so
 * every test transmits under its own key. Thumbnails are checked as 96x64 images, and colours are
 * compared with a tolerance of 40 per channel because JPEG encoding shifts them.
 */
package com.briberia.jmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import allazo.media.protocol.live.LiveStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.MediaLocator;

import org.junit.BeforeClass;
import org.junit.Test;

public class ThumbnailStreamTest
{
	/**
	 * Colours are 0xRRGGBB, as BufferedImage.getRGB reports them once the alpha byte is masked
	 * off.
	 */
	static final int RED = 0xff0000, GREEN = 0x00ff00, WHITE = 0xffffff, BLACK = 0;

	/**
	 * A 720x576 frame whose first (bottom) half is red and other half green
	 */
	static byte[] redGreen = new byte[720 * 576 * 3];
	static File frames;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		// Records store the bottom row first, so source rows 0..287 painted red end up as the
		// lower half of the picture.
		fill(redGreen, 720, 0, 0, 720, 288, RED);
		fill(redGreen, 720, 0, 288, 720, 576, GREEN);
		frames = Files.createTempDirectory("frames").toFile();
		OutputStream out = new FileOutputStream(new File(frames, "feed"));
		// ts 1 and pid 2 are the values the tests later pass to setThumbNail to choose this feed.
		writeRecord(out, 1, 2, 720, 576, redGreen);
		out.close();
		RTPExportTest.runMain("live:", "-emulation", frames.getPath(), "-dir", frames.getPath(), "-port", "" + RTPExportTest.freePort());
	}

	/**
	 * Writes rgb as blue, green, red bytes over columns x0..x1 and source rows y0..y1
	 */
	static void fill(byte[] frame, int width, int x0, int y0, int x1, int y1, int rgb)
	{
		for (int y = y0; y < y1; y++)
		{
			for (int x = x0; x < x1; x++)
			{
				// Three bytes per pixel in row order; for width 720, pixel x=1,y=1 starts at
				// (720+1)*3 = 2163, holding blue, then green, then red.
				int idx = (y * width + x) * 3;
				frame[idx] = (byte)rgb;
				frame[idx + 1] = (byte)(rgb >> 8);
				frame[idx + 2] = (byte)(rgb >> 16);
			}
		}
	}

	static void writeRecord(OutputStream out, int ts, int pid, int width, int height, byte[] frame) throws Exception
	{
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(ts);
		data.writeInt(pid);
		data.writeInt(width);
		data.writeInt(height);
		data.write(frame);
		data.flush();
	}

	static DatagramSocket evenPortSocket() throws Exception
	{
		while (true)
		{
			// RTP sends data to an even port and uses the next odd one for control, so odd ports
			// are closed and retried; the timeout makes a missing packet fail the test instead of
			// blocking.
			DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			if (socket.getLocalPort() % 2 == 0)
			{
				socket.setSoTimeout(5000);
				return socket;
			}
			socket.close();
		}
	}

	static LiveStream transmit(String key, DatagramSocket receiver)
	{
		// The argument is key, '|', then the RTP target; the stream created for it is looked up by
		// the same key.
		RTPExport.getInstance().startTransmitting(key + "|rtp://127.0.0.1:" + receiver.getLocalPort() + "/video");
		return (LiveStream)RTPExport.liveStreams.get(key);
	}

	static BufferedImage thumbnail(LiveStream stream) throws Exception
	{
		Buffer buffer = new Buffer();
		stream.read(buffer);
		// Only the first getLength bytes of the buffer hold the JPEG.
		return ImageIO.read(new ByteArrayInputStream((byte[])buffer.getData(), 0, buffer.getLength()));
	}

	static BufferedImage shown(LiveStream stream, byte[] frame, int width, int height) throws Exception
	{
		// The frame goes straight into the stream, skipping the frame-buffer service.
		stream.updateData(frame, -1, width, height);
		return thumbnail(stream);
	}

	static boolean near(int rgb, int expected)
	{
		for (int shift = 0; shift < 24; shift += 8)
		{
			// Each of the three channels must differ by at most 40, e.g. 0xf01010 against RED
			// differs by 15, 16 and 16 and passes.
			if (Math.abs(((rgb >> shift) & 0xff) - ((expected >> shift) & 0xff)) > 40)
			{
				return false;
			}
		}
		return true;
	}

	static void assertColour(BufferedImage img, int x, int y, int expected)
	{
		assertTrue("pixel " + x + "," + y + " is " + Integer.toHexString(img.getRGB(x, y)), near(img.getRGB(x, y), expected));
	}

	/**
	 * Waits until the stream shows green above red, as prepare makes of redGreen
	 */
	static void assertShowsRedGreen(LiveStream stream) throws Exception
	{
		// Frames reach the stream from the service asynchronously, so this polls up to 100 times
		// at 100 ms, about ten seconds.
		for (int tries = 0; tries < 100; tries++)
		{
			BufferedImage img = thumbnail(stream);
			// (48,8) lies in the top half and (48,56) in the bottom half of the 96x64 image.
			if (near(img.getRGB(48, 8), GREEN) && near(img.getRGB(48, 56), RED))
			{
				assertEquals(96, img.getWidth());
				assertEquals(64, img.getHeight());
				return;
			}
			Thread.sleep(100);
		}
		fail("the stream never showed the chosen feed");
	}

	static DatagramPacket receive(DatagramSocket socket) throws Exception
	{
		DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
		socket.receive(packet);
		return packet;
	}

	@Test(timeout = 60000)
	public void startTransmittingSendsJpegRtp() throws Exception
	{
		// Without a '|' there is no key, so nothing may be registered.
		RTPExport.getInstance().startTransmitting("no separator");
		assertFalse(RTPExport.liveStreams.containsKey("no separator"));

		// A transmitter that fails before its stream registers neither hangs this call nor the next
		RTPExport working = RTPExport.getInstance();
		// This constructor replaces RTPExport.instance, which is why the working instance is put
		// back right after.
		new RTPExport(new MediaLocator("nosuch:"), frames.getPath()).startTransmitting("failed|rtp://127.0.0.1:" + RTPExportTest.freePort() + "/video");
		RTPExport.instance = working;
		assertFalse(RTPExport.liveStreams.containsKey("failed"));

		DatagramSocket receiver = evenPortSocket();
		transmit("sent", receiver);
		assertTrue(RTPExport.liveStreams.containsKey("sent"));
		DatagramPacket packet = receive(receiver);
		// The top two bits of the first byte are the RTP version, 2; payload type 26 is the
		// standard RTP type for JPEG.
		assertEquals(2, (packet.getData()[0] & 0xff) >> 6);
		assertEquals(26, packet.getData()[1] & 0x7f);
		receiver.close();
	}

	@Test(timeout = 60000)
	public void setThumbNailShowsTheChosenFeed() throws Exception
	{
		DatagramSocket receiver = evenPortSocket();
		transmit("emulated", receiver);
		RTPExport.setThumbNail("emulated", 1, 2);
		assertShowsRedGreen((LiveStream)RTPExport.liveStreams.get("emulated"));

		// The real mode reads the same record from the frame-buffer server
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread()
		{
			public void run()
			{
				try
				{
					// One client gets one record, then both sockets close so the reader meets end
					// of input after that record.
					Socket client = server.accept();
					writeRecord(client.getOutputStream(), 1, 2, 720, 576, redGreen);
					client.close();
					server.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
		// Passing an address and port selects the real mode, which reads records from this server
		// socket.
		new RTPExport(new MediaLocator("live:"), "127.0.0.1", server.getLocalPort());
		transmit("real", receiver);
		RTPExport.setThumbNail("real", 1, 2);
		assertShowsRedGreen((LiveStream)RTPExport.liveStreams.get("real"));
		receiver.close();
	}

	@Test(timeout = 60000)
	public void freeStreamStopsTheStreamAndForgetsIt() throws Exception
	{
		DatagramSocket receiver = evenPortSocket();
		LiveStream stream = transmit("freed", receiver);
		// The sender's source port is noted so the test can later check that freeing the stream
		// released it.
		int senderPort = receive(receiver).getPort();
		RTPExport.freeStream("freed");
		// The data sink is closed, so its socket is given back
		new DatagramSocket(senderPort).close();
		assertFalse(RTPExport.liveStreams.containsKey("freed"));
		assertFalse(RTPExport.liveTransports.containsKey("freed"));
		assertFalse(stream.isActive());

		// Packets already in flight are drained with a short timeout; after that, three seconds of
		// silence show the transmission stopped.
		Thread.sleep(1500);
		receiver.setSoTimeout(100);
		try
		{
			while (true)
			{
				receive(receiver);
			}
		} catch (SocketTimeoutException drained)
		{
		}
		receiver.setSoTimeout(3000);
		try
		{
			receive(receiver);
			fail("packets still arrive");
		} catch (SocketTimeoutException stopped)
		{
		}
		receiver.close();
	}

	@Test(timeout = 60000)
	public void firstImageIsOneSolidColour() throws Exception
	{
		DatagramSocket receiver = evenPortSocket();
		BufferedImage img = thumbnail(transmit("first", receiver));
		for (int y = 0; y < 64; y++)
		{
			for (int x = 0; x < 96; x++)
			{
				// Every pixel must match the bottom-left one, i.e. the first image is a single
				// flat colour.
				assertColour(img, x, y, img.getRGB(0, 63));
			}
		}
		receiver.close();
	}

	@Test(timeout = 60000)
	public void prepareCropsPadsOrCopiesToTheThumbnail() throws Exception
	{
		DatagramSocket receiver = evenPortSocket();
		LiveStream stream = transmit("prepared", receiver);

		// A larger source gives its centre
		byte[] large = new byte[720 * 576 * 3];
		// The green block is 96x64 at the centre of 720x576: (720-96)/2 = 312 and (576-64)/2 =
		// 256, so a centre crop shows only green.
		fill(large, 720, 0, 0, 720, 576, RED);
		fill(large, 720, 312, 256, 408, 320, GREEN);
		BufferedImage img = shown(stream, large, 720, 576);
		assertColour(img, 2, 2, GREEN);
		assertColour(img, 93, 61, GREEN);
		assertColour(img, 48, 32, GREEN);

		// A smaller source is padded with black on all four sides
		byte[] small = new byte[64 * 48 * 3];
		fill(small, 64, 0, 0, 64, 48, WHITE);
		img = shown(stream, small, 64, 48);
		assertColour(img, 8, 32, BLACK);
		assertColour(img, 88, 32, BLACK);
		assertColour(img, 48, 3, BLACK);
		assertColour(img, 48, 60, BLACK);
		assertColour(img, 19, 11, WHITE);
		assertColour(img, 76, 52, WHITE);

		// A source of the thumbnail's size is copied whole, upright
		byte[] same = new byte[96 * 64 * 3];
		// Rows 0..31 are the bottom rows of the source, so red must appear in the lower half and
		// green in the upper half.
		fill(same, 96, 0, 0, 96, 32, RED);
		fill(same, 96, 0, 32, 96, 64, GREEN);
		img = shown(stream, same, 96, 64);
		assertColour(img, 1, 1, GREEN);
		assertColour(img, 94, 29, GREEN);
		assertColour(img, 1, 34, RED);
		assertColour(img, 94, 62, RED);
		receiver.close();
	}
}
