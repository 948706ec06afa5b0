/*
 * Accepts TCP connections on the --port port (default 10000) and starts a Player for each, passing
 * the --prebuffer value in milliseconds.
 */
package com.solverel.pi.audio;

import java.net.ServerSocket;
import java.net.Socket;

public class Main
{
	private static int PORT = 10000;
	private static int PREBUFFER = 2000;
	
	public static void main(String[] args)
	{
		// Stops one short of the end so each flag has a value after it; a value that doesn't parse
		// keeps the default.
		for (int i = 0; i < args.length - 1; i++)
		{
			if (args[i].compareTo("--port") == 0)
			{
				try { PORT = Integer.parseInt(args[i + 1]); }
				catch (Exception e) {}
			}
			if (args[i].compareTo("--prebuffer") == 0)
			{
				try { PREBUFFER = Integer.parseInt(args[i + 1]); }
				catch (Exception e) {}
			}
		}

		try (ServerSocket socket = new ServerSocket(PORT))
		{
			while (true)
			{
				Socket connection = socket.accept();
				Player player = new Player(connection, PREBUFFER);
				player.start();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
