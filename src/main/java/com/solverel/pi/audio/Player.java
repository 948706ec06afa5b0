/*
 * Plays raw PCM read from a socket, as 48 kHz signed 16-bit little-endian stereo. start opens the
 * audio line and sizes a Buffer from it. A low-priority reader thread then fills free chunks from
 * the socket and queues them, while a high-priority writer waits PREBUFFER milliseconds, plays
 * queued chunks and returns them to the free list. Both threads and the line listener share close,
 * which tears down the socket, line and buffer.
 */
package com.solverel.pi.audio;

import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

public class Player
{
	private int PREBUFFER;
	private int BUFFER_SIZE;
	private int AUDIO_LINE_BUFFER_SIZE;
	private int PACKET_SIZE;
	
	private volatile boolean isRunning = true;
	private boolean isReading = true;
	
	private Socket connection;
	private InputStream in;
	private Buffer buffer;
	private SourceDataLine audioLine;

	public Player(Socket connection, int prebuffer)
	{
		this.connection = connection;
		try { in = connection.getInputStream(); }
		catch (Exception e) { e.printStackTrace(); }
		PREBUFFER = prebuffer;
	}
	
	public void start()
	{
		openAudioLine();
		// openAudioLine clears isRunning through close when the line can't be opened.
		if (!isRunning)
		{
			return;
		}
		
		int frameSize = audioLine.getFormat().getFrameSize();
		// With 4-byte stereo frames this is 48000 * 4 / 1000 = 192 bytes per millisecond, so a
		// 2000 ms prebuffer gives a pool of 2000 * 192 * 3 = 1,152,000 bytes, three times the
		// prebuffer time.
		int bytesPerMs = 48000 * frameSize / 1000;
		BUFFER_SIZE = PREBUFFER * bytesPerMs * 3;
		// A line buffer of 65536 bytes gives 52428, already a multiple of 4, so the pool holds 21
		// chunks.
		PACKET_SIZE = (int)(AUDIO_LINE_BUFFER_SIZE * 0.8);
		PACKET_SIZE -= PACKET_SIZE % frameSize;
		buffer = new Buffer(BUFFER_SIZE, PACKET_SIZE);

		Thread read = new Thread(reader);
		read.setPriority(Thread.MIN_PRIORITY);
	    read.start();
	    
		Thread write = new Thread(writer);
		write.setPriority(Thread.MAX_PRIORITY);
		write.start();
	}
	
	private void close()
	{
		try
		{
			isRunning = false;
			connection.close();
			// Removed first so the STOP and CLOSE events from the calls below don't call close
			// again.
			audioLine.removeLineListener(lineListener);
			audioLine.drain();
			audioLine.stop();
			audioLine.close();
			// Wakes a thread blocked in pop or popFree, which then throws and leaves its loop.
			buffer.close();
			buffer = null;
		}
		catch (Exception e) { }
	}
	
	private void openAudioLine()
	{
		try
		{
			AudioFormat af = new AudioFormat(48000, 16, 2, true, false);
			DataLine.Info dataLineInfo = new DataLine.Info(SourceDataLine.class, af, 65536);
			audioLine = (SourceDataLine) AudioSystem.getLine(dataLineInfo);
			audioLine.open(af, 65536);
			audioLine.start();
			AUDIO_LINE_BUFFER_SIZE = audioLine.getBufferSize();
			audioLine.addLineListener(lineListener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			close();
		}
	}
	
	private LineListener lineListener = new LineListener() 
	{
		public void update(LineEvent e)
		{
			if (e.getType() == LineEvent.Type.STOP || e.getType() == LineEvent.Type.CLOSE)
			{
				close();
			}
		}
	};
	
	private Runnable reader = new Runnable() 
	{
		public void run()
		{
			while (isRunning && isReading)
			{
				read();
			}
		}
		
		public void read()
		{
			try
			{
				byte[] chunk = buffer.popFree();
				int count = 0;
				do
				{
					// Loops because read may return fewer bytes than asked. At the end of the stream the
					// whole frames of the last chunk are queued, and the writer closes once it has
					// played them.
					int c = in.read(chunk, count, chunk.length - count);
					if (c == -1)
					{
						buffer.push(Arrays.copyOf(chunk, count - count % audioLine.getFormat().getFrameSize()));
						buffer.close();
						isReading = false;
						return;
					}
					count += c;
				} while (count != chunk.length);
				buffer.push(chunk);
			}
			catch (Exception e)
			{
				close();
				e.printStackTrace();
			}
		}
	};
	
	private Runnable writer = new Runnable() 
	{
		public void run()
		{
			// Lets the reader fill the buffer ahead of playback.
			try { Thread.sleep(PREBUFFER); }
			catch (Exception e) { e.printStackTrace(); }
			
			while (isRunning)
			{
				write();
			}
		}
		
		public void write()
		{
			try
			{
				byte[] chunk = buffer.pop();	
				audioLine.write(chunk, 0, chunk.length);
				buffer.pushFree(chunk);
			}
			catch (Exception e)
			{
				close();
				e.printStackTrace();
			}
		}
	};
}
