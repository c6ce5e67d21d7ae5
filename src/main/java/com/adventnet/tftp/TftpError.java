package com.adventnet.tftp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
* A <code>TftpError</code> reads the tftp ERROR packets that come in
* and sends the ones that go out.
*/

class TftpError implements Tftp1350
{
	/**
	 * This throws only when toThrow is set and the opcode is ERROR. The message runs from byte 4
	 * to the first zero byte or to the end of the data.
	 */
	public void checkErr ( UdpData data, boolean toThrow) throws TftpException
	{
		if(toThrow && data.get(0) == ERROR)
			throw new TftpException(data.get(2), new String(data.get(4, (byte)0)));
	}

	/* sends the ERROR packet to the address and port of the given packet */
	public void sendErr ( short errorCode, String message, DatagramPacket to, DatagramSocket socket) throws TftpException
	{
		byte [] msg = message.getBytes();
		// The packet holds the opcode, the code, the message and a zero byte, so its length is 2 +
		// 2 + message length + 1. The zero byte comes from the new array.
		UdpData data = new UdpData(msg.length + 5);
		data.put(0, ERROR);
		data.put(2, errorCode);
		System.arraycopy(msg, 0, data.bytes, 4, msg.length);
		try
		{
			socket.send(new DatagramPacket(data.bytes, data.bytes.length, to.getAddress(), to.getPort()));
		}
		catch(IOException e)
		{
			throw new TftpException(e.toString());
		}
	}
}
