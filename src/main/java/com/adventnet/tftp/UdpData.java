package com.adventnet.tftp;

/**
* A <code>UdpData</code> holds the bytes of a tftp packet and reads and
* writes its 16 bit fields (network byte order) and its strings.
*/

class UdpData
{
	byte [] bytes;
	/**
	 * length limits string and data reads. It can be shorter than bytes, as for a received packet
	 * in a 516 byte buffer.
	 */
	private int length;

	public UdpData ( byte [] bytes)
	{
		this(bytes, bytes.length);
	}

	public UdpData ( byte [] bytes, int length)
	{
		this.bytes = bytes;
		this.length = length;
	}

	public UdpData ( int size)
	{
		this(new byte [size]);
	}

	public short get ( int offset)
	{
		// Big-endian, so the bytes 0x01 0x02 give 258.
		return (short)(((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
	}

	public int getBlockNo ( int offset)
	{
		// Block numbers are unsigned, so 0xff 0xff gives 65535 and not -1.
		return get(offset) & 0xffff;
	}

	/* the bytes from offset up to the terminator, such as a file name */
	public byte [] get ( int offset, byte terminator)
	{
		int end = offset;
		// With no terminator, the read stops at length.
		while(end < length && bytes[end] != terminator)
			end++;
		return copy(offset, end);
	}

	public byte [] getDataInBytes ( int offset)
	{
		return copy(offset, length);
	}

	public void put ( int offset, short value)
	{
		bytes[offset] = (byte)(value >> 8);
		bytes[offset + 1] = (byte)value;
	}

	private byte [] copy ( int from, int to)
	{
		byte [] part = new byte [to - from];
		System.arraycopy(bytes, from, part, 0, part.length);
		return part;
	}
}
