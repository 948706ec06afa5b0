// Stands in for the sound card on machines that have none. stubs/asound.conf pipes what ALSA plays
// into standard input; this writes it to the file that the argument names, at the card's pace.

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Speaker
{
	// 48000 frames of 4 bytes (16-bit stereo) a second.
	private static final long BYTES_PER_SECOND = 192000;
	
	public static void main(String[] args) throws Exception
	{
		InputStream in = System.in;
		OutputStream out = new FileOutputStream(args[0]);
		// 10 ms of sound, so the pace is kept in small steps.
		byte[] block = new byte[1920];
		long due = System.nanoTime();
		while (true)
		{
			// A card plays no faster after a pause, so time spent waiting for data is not made up.
			boolean idle = in.available() == 0;
			int count = in.read(block);
			if (count == -1)
			{
				break;
			}
			if (idle)
			{
				due = System.nanoTime();
			}
			out.write(block, 0, count);
			due += count * 1000000000L / BYTES_PER_SECOND;
			long wait = due - System.nanoTime();
			if (wait > 0)
			{
				Thread.sleep(wait / 1000000, (int)(wait % 1000000));
			}
		}
		out.close();
	}
}
