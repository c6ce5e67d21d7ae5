package com.adventnet.tftp;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Properties;

/**
* A <code>TftpServer</code> listens for tftp read and write requests on its
* port and hands each one to a <code>TftpTransfer</code> or a
* <code>TftpReceive</code> of its own, run on a thread of its own.
*
* java com.adventnet.tftp.TftpServer port rootDirectory [timeout ms] [retries]
*/

public class TftpServer implements Runnable, Tftp1350
{
	/**
	 * id and clients are changed only while holding avoidDeadLock. Server threads and clients in
	 * the same JVM both update them.
	 */
	static long id = 0;
	static int clients = 0;
	static final Object avoidDeadLock = new Object();
	/**
	 * This stays null unless main or a caller sets it, and log needs it set.
	 */
	static PrintStream tftpLogger = null;

	private DatagramSocket socket;
	private String tftproot;
	private int timeout;
	private int retries;

	public TftpServer ( int port, String root, int timeout, int retries) throws IOException
	{
		// the transfers append the requested name to the root and compare canonical paths with it
		tftproot = new File(root).getCanonicalPath();
		// getCanonicalPath gives no trailing separator except for a root, so "/" is added before
		// names are appended.
		if(! tftproot.endsWith("/"))
			tftproot = tftproot + "/";
		this.timeout = timeout;
		this.retries = retries;
		socket = new DatagramSocket(port);
	}

	public void run ( )
	{
		while(true)
		{
			// 516 bytes is a 4 byte header plus 512 data bytes. A longer datagram is cut to this
			// length.
			DatagramPacket request = new DatagramPacket(new byte [516], 516);
			try
			{
				socket.receive(request);
				short opcode = new UdpData(request.getData()).get(0);
				// Packets on the listening port that are neither RRQ nor WRQ get no answer.
				if(opcode != RRQ && opcode != WRQ)
					continue;
				synchronized (avoidDeadLock)
				{
					id++;
					clients++;
				}
				try
				{
					if(opcode == RRQ)
						new Thread(new TftpTransfer(request, tftproot, timeout, retries)).start();
					else
						new Thread(new TftpReceive(request, tftproot, timeout, retries)).start();
				}
				catch(TftpException te)
				{
					// The handler refused the request, so the count taken above is undone.
					logException(te);
					synchronized (avoidDeadLock)
					{
						clients--;
					}
				}
			}
			catch(IOException e)
			{
				// A failed receive is logged and the loop keeps listening.
				logException(e);
			}
		}
	}

	static void log ( Properties prop)
	{
		tftpLogger.println(prop);
	}

	static void logException ( Exception e)
	{
		System.err.println(e);
	}

	public static void main ( String [] args) throws IOException
	{
		if(args.length < 2)
		{
			System.err.println("Usage: java com.adventnet.tftp.TftpServer port rootDirectory [timeout ms] [retries]");
			System.exit(1);
		}
		// The defaults are 5000 ms and 5 retries, the same as the client's.
		int timeout = (args.length > 2) ? Integer.parseInt(args[2]) : 5000;
		int retries = (args.length > 3) ? Integer.parseInt(args[3]) : 5;
		TftpServer server = new TftpServer(Integer.parseInt(args[0]), args[1], timeout, retries);
		tftpLogger = System.out;
		// run loops forever, so main returns only if run throws.
		server.run();
	}
}
