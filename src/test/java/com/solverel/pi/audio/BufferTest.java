package com.solverel.pi.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BufferTest
{
	@Test
	public void chunksComeBackInTheOrderTheyWentIn() throws Exception
	{
		Buffer buffer = new Buffer(1000, 300);
		byte[] first = buffer.popFree();
		byte[] second = buffer.popFree();
		byte[] third = buffer.popFree();
		buffer.push(first);
		buffer.push(second);
		assertSame(first, buffer.pop());
		assertSame(second, buffer.pop());
		buffer.pushFree(third);
		buffer.pushFree(first);
		assertSame(third, buffer.popFree());
		assertSame(first, buffer.popFree());
	}
	
	@Test
	public void sizeIsRoundedDownToWholeChunks() throws Exception
	{
		Buffer buffer = new Buffer(1000, 300);
		for (int i = 0; i < 3; i++)
		{
			assertEquals(300, buffer.popFree().length);
		}
		assertEquals("Internal buffer overflow", assertThrows(Exception.class, buffer::popFree).getMessage());
	}
	
	@Test
	public void popOnEmptyQueueUnderflows() throws Exception
	{
		Buffer buffer = new Buffer(1000, 300);
		buffer.push(buffer.popFree());
		buffer.pop();
		assertEquals("Internal buffer underflow", assertThrows(Exception.class, buffer::pop).getMessage());
	}
}
