package com.adventnet.tftp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
* A <code>TftpClient</code> gets a file from a tftp server or puts a file
* on it, through the client side of <code>TftpReceive</code> and
* <code>TftpTransfer</code>.
*
* java com.adventnet.tftp.TftpClient get|put host port source destination [netascii|octet]
*/

public class TftpClient implements Tftp1350
{
	/**
	 * Milliseconds the client socket waits on a receive before it times out.
	 */
	static final int TIMEOUT = 5000;
	static final int RETRIES = 5;

	/* gets the remote source into the local destination */
	public static void get ( String host, int port, String source, String destination, String mode) throws IOException, TftpException
	{
		DatagramSocket socket = new DatagramSocket();
		DatagramPacket request = send(RRQ, host, port, source, mode, socket);
		new TftpReceive(request, socket, destination, RETRIES).clirun();
	}

	/* puts the local source into the remote destination */
	public static void put ( String host, int port, String source, String destination, String mode) throws IOException, TftpException
	{
		DatagramSocket socket = new DatagramSocket();
		DatagramPacket request = send(WRQ, host, port, destination, mode, socket);
		new TftpTransfer(request, socket, source, RETRIES).doTransfer();
	}

	/* sends the request (opcode, file name, 0, mode, 0) and counts the transfer, as the server does */
	private static DatagramPacket send ( short opcode, String host, int port, String fileName, String mode, DatagramSocket socket) throws IOException
	{
		byte [] name = fileName.getBytes();
		byte [] modeBytes = mode.getBytes();
		// Layout is a 2 byte opcode, the name, a zero byte, the mode and a zero byte. For example,
		// "a.bin" and "octet" give 5 + 5 + 4 = 14 bytes. The new array starts as zeros, so neither
		// terminator is written.
		UdpData data = new UdpData(name.length + modeBytes.length + 4);
		data.put(0, opcode);
		// getBytes uses the platform default charset for the name and the mode.
		System.arraycopy(name, 0, data.bytes, 2, name.length);
		// The mode starts after the opcode (2 bytes), the name and the name's terminator (1 byte).
		System.arraycopy(modeBytes, 0, data.bytes, name.length + 3, modeBytes.length);

		DatagramPacket request = new DatagramPacket(data.bytes, data.bytes.length, InetAddress.getByName(host), port);
		socket.setSoTimeout(TIMEOUT);
		socket.send(request);
		// This uses the server's counter and lock, so a client in the same JVM as a server adds to
		// the server's count.
		synchronized (TftpServer.avoidDeadLock)
		{
			TftpServer.clients++;
		}
		return request;
	}

	public static void main ( String [] args)
	{
		if(args.length < 5 || !(args[0].equals("get") || args[0].equals("put")))
		{
			System.err.println("Usage: java com.adventnet.tftp.TftpClient get|put host port source destination [netascii|octet]");
			System.exit(1);
		}
		// Any sixth argument is sent as the mode without a check; with no sixth argument the mode
		// is octet.
		String mode = (args.length > 5) ? args[5] : "octet";
		try
		{
			if(args[0].equals("get"))
				get(args[1], Integer.parseInt(args[2]), args[3], args[4], mode);
			else
				put(args[1], Integer.parseInt(args[2]), args[3], args[4], mode);
			System.out.println("Transfer finished: " + args[3] + " to " + args[4]);
		}
		catch(TftpException te)
		{
			System.err.println("Tftp error " + te.getErrorCode() + ": " + te.getErrorMessage());
			System.exit(1);
		}
		catch(IOException e)
		{
			System.err.println(e);
			System.exit(1);
		}
	}
}
