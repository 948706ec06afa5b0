/*
 * Checks Buffer's two chunk queues: popFree hands out empty chunks, push queues them filled, pop
 * takes them back out in order, and pushFree returns them for reuse. The constructor's total and
 * chunk size fix how many chunks exist, and close makes calls on an empty queue throw.
 */
package com.solverel.pi.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.FutureTask;

import org.junit.Test;

public class BufferTest
{
	@Test
	public void chunksComeBackInTheOrderTheyWentIn() throws Exception
	{
		Buffer buffer = new Buffer(1000, 300);
		byte[] first = buffer.popFree();
		byte[] second = buffer.popFree();
		// 1000 / 300 leaves three chunks, so all of them are now handed out.
		byte[] third = buffer.popFree();
		buffer.push(first);
		buffer.push(second);
		assertSame(first, buffer.pop());
		assertSame(second, buffer.pop());
		// Returning third before first and getting them back in that order shows the free queue is
		// first-in first-out.
		buffer.pushFree(third);
		buffer.pushFree(first);
		assertSame(third, buffer.popFree());
		assertSame(first, buffer.popFree());
	}
	
	@Test(timeout = 10000)
	public void sizeIsRoundedDownToWholeChunks() throws Exception
	{
		Buffer buffer = new Buffer(1000, 300);
		for (int i = 0; i < 3; i++)
		{
			assertEquals(300, buffer.popFree().length);
		}
		buffer.close();
		// All three chunks are out and the buffer is closed, so this throws; the timeout catches a
		// hang.
		assertEquals("Internal buffer overflow", assertThrows(Exception.class, buffer::popFree).getMessage());
		// With no chunk at all, popFree throws instead of waiting for ever.
		assertThrows(Exception.class, new Buffer(200, 300)::popFree);
	}
	
	@Test
	public void closedBufferGivesItsQueuedChunksThenUnderflows() throws Exception
	{
		Buffer buffer = new Buffer(1000, 300);
		byte[] chunk = buffer.popFree();
		buffer.push(chunk);
		buffer.close();
		assertSame(chunk, buffer.pop());
		assertEquals("Internal buffer underflow", assertThrows(Exception.class, buffer::pop).getMessage());
	}
	
	@Test(timeout = 10000)
	public void readerAndWriterThreadsWaitForEachOther() throws Exception
	{
		Buffer buffer = new Buffer(1000, 300);
		// Despite its name, this task consumes; with only three chunks, each side keeps blocking
		// on the other.
		FutureTask<Void> writer = new FutureTask<Void>(() ->
		{
			for (int i = 0; i < 100000; i++)
			{
				byte[] chunk = buffer.pop();
				// The cast wraps, so i = 300 expects 44, and any chunk out of order fails.
				assertEquals((byte) i, chunk[0]);
				buffer.pushFree(chunk);
			}
			return null;
		});
		new Thread(writer).start();
		for (int i = 0; i < 100000; i++)
		{
			byte[] chunk = buffer.popFree();
			chunk[0] = (byte) i;
			buffer.push(chunk);
		}
		writer.get();
	}
}
