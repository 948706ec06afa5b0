package com.solverel.pi.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the receiver as the program starts it, with the sound-card stand-in of stubs/ that the build
 * loads through ALSA_CONFIG_PATH.
 */
public class MainTest
{
	private static final File PLAYED = new File("target/played.raw");
	private static int port;
	
	@BeforeClass
	public static void startReceiver() throws Exception
	{
		port = freePort();
		// A buffer of 5 chunks of 52428 bytes, 80% of the line's 65536-byte buffer.
		Thread receiver = new Thread(() -> Main.main(new String[] { "--port", String.valueOf(port), "--prebuffer", "500" }));
		receiver.setDaemon(true);
		receiver.start();
	}
	
	@Test(timeout = 60000)
	public void playsAllOfAStreamSentFasterOrSlowerThanPlayback() throws Exception
	{
		PLAYED.delete();
		// About 3 s of sound, each 4 bytes holding their own offset, so no chunk looks like another.
		ByteBuffer pattern = ByteBuffer.allocate(576000);
		while (pattern.hasRemaining())
		{
			pattern.putInt(pattern.position());
		}
		byte[] sent = pattern.array();
		try (Socket socket = connect(port))
		{
			// Each half, sent at once, holds more than the buffer, and the pause is longer than the
			// first half takes to play.
			socket.getOutputStream().write(sent, 0, 288000);
			Thread.sleep(3000);
			socket.getOutputStream().write(sent, 288000, 288000);
		}
		// The receiver plays on after the client has closed, and the stand-in writes on after that.
		long length;
		do
		{
			length = PLAYED.length();
			Thread.sleep(1000);
		} while (length == 0 || PLAYED.length() != length);
		assertArrayEquals(sent, Files.readAllBytes(PLAYED.toPath()));
	}
	
	@Test(timeout = 60000)
	public void withoutASoundCardEachConnectionIsClosedAndTheNextServed() throws Exception
	{
		int port = freePort();
		ProcessBuilder builder = new ProcessBuilder("java", "-cp", "target/classes", Main.class.getName(),
			"--port", String.valueOf(port));
		builder.environment().put("ALSA_CONFIG_PATH", "/dev/null");
		Process receiver = builder.inheritIO().start();
		try
		{
			for (int i = 0; i < 2; i++)
			{
				try (Socket socket = connect(port))
				{
					assertEquals(-1, socket.getInputStream().read());
				}
			}
		}
		finally
		{
			receiver.destroy();
		}
	}
	
	private static int freePort() throws Exception
	{
		try (ServerSocket free = new ServerSocket(0))
		{
			return free.getLocalPort();
		}
	}
	
	private static Socket connect(int port) throws Exception
	{
		// Main may not be listening yet.
		for (int tries = 0; ; tries++)
		{
			try
			{
				return new Socket("localhost", port);
			}
			catch (SocketException e)
			{
				if (tries == 50)
				{
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
