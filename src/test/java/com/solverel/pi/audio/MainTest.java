package com.solverel.pi.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the receiver as the program starts it, with the sound-card stand-in of stubs/ that the build
 * loads through ALSA_CONFIG_PATH.
 */
public class MainTest
{
	// 80% of the line's 65536-byte buffer, in whole 4-byte frames.
	private static final int CHUNK = 52428;
	private static final File PLAYED = new File("target/played.raw");
	private static int port;
	
	@BeforeClass
	public static void startReceiver() throws Exception
	{
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		Thread receiver = new Thread(() -> Main.main(new String[] { "--port", String.valueOf(port) }));
		receiver.setDaemon(true);
		receiver.start();
	}
	
	@Test(timeout = 60000)
	public void playsTheWholeChunksOfAStreamInOrder() throws Exception
	{
		PLAYED.delete();
		// About 3 s of sound, each 4 bytes holding their own offset, so no chunk looks like another.
		ByteBuffer pattern = ByteBuffer.allocate(576000);
		while (pattern.hasRemaining())
		{
			pattern.putInt(pattern.position());
		}
		byte[] sent = pattern.array();
		try (Socket socket = connect())
		{
			// Sent at playback speed, 192 bytes per ms, in 100 ms steps.
			long start = System.currentTimeMillis();
			for (int offset = 0; offset < sent.length; offset += 19200)
			{
				socket.getOutputStream().write(sent, offset, 19200);
				Thread.sleep(Math.max(0, (offset + 19200) / 192 - (System.currentTimeMillis() - start)));
			}
			// Stays connected until the receiver's buffer runs dry and it closes the connection.
			assertEquals(-1, socket.getInputStream().read());
		}
		// The stand-in keeps writing for a while after the line closes.
		long length;
		do
		{
			length = PLAYED.length();
			Thread.sleep(1000);
		} while (length == 0 || PLAYED.length() != length);
		assertArrayEquals(Arrays.copyOf(sent, sent.length - sent.length % CHUNK), Files.readAllBytes(PLAYED.toPath()));
	}
	
	@Test(timeout = 60000)
	public void overflowEndsTheConnectionAndTheNextOneIsServed() throws Exception
	{
		for (int i = 0; i < 2; i++)
		{
			try (Socket socket = connect())
			{
				try
				{
					// Far more than the receiver's 1152000-byte buffer, all at once.
					socket.getOutputStream().write(new byte[16000000]);
					assertEquals(-1, socket.getInputStream().read());
				}
				catch (SocketException e)
				{
					// Reset: the receiver closed the connection while data was still arriving.
				}
			}
		}
	}
	
	private static Socket connect() throws Exception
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
