/*
 * Runs RTPExport.main in this JVM with chosen argument lists and checks what it prints, whether
 * its class server answers on the given port, and the RMI codebase property it sets. runMain
 * captures System.out for one call, while freePort and emptyDir give each run its own loopback
 * port and empty temporary directory. RTPExport keeps a static instance across runs, so the
 * busy-port test compares that instance before and after a second start on the same port.
 */
package com.briberia.jmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class RTPExportTest
{
	static int freePort() throws Exception
	{
		// Port 0 lets the system pick a free port and the socket is closed at once, so the number
		// is only known to be free at the moment it is read.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	static String runMain(String... args)
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer, and the finally block puts the old stream
		// back even when main throws.
		System.setOut(new PrintStream(out, true));
		try
		{
			RTPExport.main(args);
		} finally
		{
			System.setOut(old);
		}
		return out.toString();
	}

	static String emptyDir() throws Exception
	{
		return Files.createTempDirectory("frames").toString();
	}

	@Test
	public void unknownOptionPrintsUsageAndStartsNothing() throws Exception
	{
		int port = freePort();
		// -bogus follows valid -dir and -port options, and the connect below must be refused, so
		// no server may be started on that port before the bad option is seen.
		String out = runMain("live:", "-dir", emptyDir(), "-port", "" + port, "-bogus");
		assertTrue(out, out.startsWith("Usage: live: [-real <thomcastIP>]"));
		try
		{
			new Socket(InetAddress.getLoopbackAddress(), port).close();
			fail("a class server was started on " + port);
		} catch (ConnectException refused)
		{
		}
	}

	@Test
	public void classServerServesDirAndBusyPortStops() throws Exception
	{
		File dir = Files.createTempDirectory("served").toFile();
		Files.write(new File(dir, "hello.txt").toPath(), "served file".getBytes());
		int port = freePort();
		runMain("live:", "-emulation", emptyDir(), "-dir", dir.getPath(), "-port", "" + port);
		RTPExport started = RTPExport.getInstance();
		InputStream in = new URL("http://127.0.0.1:" + port + "/hello.txt").openStream();
		assertEquals("served file", new String(in.readAllBytes()));
		in.close();

		// A second start on the same port must print the busy-port message and leave the earlier
		// RTPExport instance in place.
		String out = runMain("live:", "-emulation", emptyDir(), "-dir", dir.getPath(), "-port", "" + port);
		assertTrue(out, out.contains("The Port " + port + " is already in use. Specify another port."));
		assertSame(started, RTPExport.getInstance());
	}

	@Test
	public void codebaseListsEachJarOrTheDefaults() throws Exception
	{
		String ip = InetAddress.getLocalHost().getHostAddress();
		int port = freePort();
		runMain("live:", "-emulation", emptyDir(), "-dir", emptyDir(), "-port", "" + port, "-jar", "a.jar", "-jar", "b.jar");
		assertEquals("http://" + ip + ":" + port + "/a.jar http://" + ip + ":" + port + "/b.jar ",
			System.getProperty("java.rmi.server.codebase"));

		port = freePort();
		// Without -dir the class server shows the default directory
		runMain("live:", "-emulation", emptyDir(), "-port", "" + port);
		assertEquals("http://" + ip + ":" + port + "/icontrol.jar ", System.getProperty("java.rmi.server.codebase"));
	}
}
