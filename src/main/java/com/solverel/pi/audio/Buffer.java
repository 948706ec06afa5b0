package com.solverel.pi.audio;

import java.util.LinkedList;

/**
 * Fixed pool of equal chunks. Chunks cycle from the free list to the data queue and back, and both
 * lists are FIFO. The reader and the writer thread share it, so a pop waits for a chunk until the
 * buffer is closed.
 */
public class Buffer
{
	private int size;
	private int chunkSize;
	private LinkedList<byte[]> dataFree = new LinkedList<byte[]>();
	private LinkedList<byte[]> data = new LinkedList<byte[]>();
	private boolean isClosed = false;
	
	public Buffer(int size, int chunkSize)
	{
		this.size = size;
		this.chunkSize = chunkSize;
		init();
	}
	
	private void init()
	{
		// A size below chunkSize gives zero chunks, so the first popFree throws instead of waiting.
		int chunks = size / chunkSize;
		for (int i = 0; i < chunks; i++)
		{
			pushFree(new byte[chunkSize]);
		}
		// Rounds size down to whole chunks, e.g. 1000 with chunkSize 300 becomes 900.
		size = chunks * chunkSize;
	}
	
	public synchronized void push(byte[] chunk)
	{
		data.addFirst(chunk);
		notifyAll();
	}
	
	public synchronized byte[] pop() throws Exception
	{
		while (data.size() == 0 && !isClosed)
		{
			wait();
		}
		if (data.size() == 0)
		{
			throw new Exception("Internal buffer underflow");
		}
		return data.removeLast();
	}
	
	public synchronized void pushFree(byte[] chunk)
	{
		dataFree.addFirst(chunk);
		notifyAll();
	}
	
	public synchronized byte[] popFree() throws Exception
	{
		while (dataFree.size() == 0 && !isClosed && size > 0)
		{
			wait();
		}
		if (dataFree.size() == 0)
		{
			throw new Exception("Internal buffer overflow");
		}
		return dataFree.removeLast();
	}
	
	// Wakes the waiting pops: the chunks still queued can be popped, then pop throws.
	public synchronized void close()
	{
		isClosed = true;
		notifyAll();
	}
}
