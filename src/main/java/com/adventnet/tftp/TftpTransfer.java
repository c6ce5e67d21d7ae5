/*
 * Sends one file over TFTP, either as a server answering a read request or as a client that has
 * sent a write request. A constructor validates the file, opens it as source and sets the peer's
 * address and port. doTransfer then sends 512-byte DATA blocks one at a time, waiting for each
 * block's ACK before reading the next. Progress is shown in status_percent, which run sets to -1
 * on failure. The shared TftpServer.clients count is decremented whenever doTransfer returns or
 * throws.
 */
package com.adventnet.tftp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;

class TftpTransfer implements Runnable, Tftp1350 {
	protected DatagramSocket socket;
	protected InetAddress client;
	protected int port;
	protected InputStream source;
	private boolean toThrow = false;
	public int status_percent = 0;
	private TftpError errObj = new TftpError();
	private int retries = 1;
	long transferID = 0;
	private String sfile = null;
	private String errorString = null;


	/**
	 * Server-side setup for a read request: replies come from a fresh socket with the given
	 * timeout and go to the requester's address and port. A relative name is appended to tftproot
	 * with no separator added, so with root "/tftp/" the name "a\b.txt" becomes "/tftp/a/b.txt".
	 */
	public TftpTransfer(DatagramPacket request, String tftproot, int timeout, int retries) throws TftpException {
		toThrow = true;
		transferID = TftpServer.id;
		try {
            this.retries = retries;

			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			client = request.getAddress();
			port = request.getPort();

			UdpData data = new UdpData(request.getData());
            
			String sfname = new String(data.get(2, (byte) 0));

			sfname = sfname.replace('\\','/');

			if(!sfname.startsWith("/"))
				sfile = tftproot + sfname;
			else
				sfile = sfname;

			File file = new File(sfile);
            String parentDir = file.getParent();
			String tftprootdir = tftproot;

            if(!parentDir.endsWith("/"))
                parentDir = parentDir + "/";

            parentDir = parentDir.replace('\\','/');
			String osName = System.getProperty( "os.name" );
			String canonicalPath = null ;
		    try
		    {
			 canonicalPath = file.getCanonicalPath();
		    }
		    catch( IOException ioe )
		    {
				canonicalPath = parentDir;
		    }
			canonicalPath =	canonicalPath.replace('\\', '/');
            if(osName.startsWith("Windows") || osName.startsWith( "windows" ) )
            {
                parentDir = parentDir.toLowerCase();
                tftprootdir = tftproot.toLowerCase();
                canonicalPath = canonicalPath.toLowerCase();
            }
			// Both the parent and the canonical path must start with the root unless it is "/"; on
			// Windows case is ignored. A missing path or a non-file gets code 1; a path outside
			// the root or an unreadable file gets code 2.
			if(! ( parentDir.startsWith(tftprootdir) || tftprootdir.equals("/")) )
			    throw new TftpException((short)2, "Pemission denied for accessing the file : " + file);
			if(! ( canonicalPath.startsWith(tftprootdir) || tftprootdir.equals("/")))
				throw new TftpException((short)2, "Pemission denied for accessing the file : " + file);
			if( !file.exists() )
				throw new TftpException((short)1, "File Not Found " + file);

			if( !file.isFile() )
				throw new TftpException((short)1, "Not a File " + file);

			if(! file.canRead() )
				throw new TftpException((short)2, "Read Failed " + file);
			source = new BufferedInputStream(new FileInputStream(file));
		}
		catch(TftpException te) {
			// Validation errors reach the requester as an ERROR with their code before the socket
			// closes.
			errObj.sendErr (te.getErrorCode(), te.getErrorMessage(), request, socket);
			close(socket);
			throw te;
		}
		catch(Exception e) {
			close(socket);
			throw new TftpException ((short)0, e.toString());
		}
	}

	/**
	 * Client-side setup for a put: after checking the local file, it blocks on the caller's socket
	 * for the server's first reply, which must not be an ERROR. Data then goes to the address and
	 * port that reply came from.
	 */
	public TftpTransfer(DatagramPacket request, DatagramSocket sock, String path,
        int retries) throws TftpException {

		socket = sock;
		toThrow = true;
		this.retries = retries;
		try {
			sfile = path;

			File file = new File(sfile);

			if( !file.exists() )
				throw new TftpException((short)1, " File Not Found");

			if( !file.isFile() )
				throw new TftpException((short)1, " Not a File");

			if(! file.canRead())
				throw new TftpException((short)2, "Read only File");

			source = new BufferedInputStream(new FileInputStream(file));

			UdpData ackdata = new UdpData(new byte[516], 516);
			DatagramPacket ack = new DatagramPacket(ackdata.bytes, ackdata.bytes.length);
			socket.receive(ack);
			UdpData tmpdata = new UdpData(ack.getData());
			errObj.checkErr(tmpdata, toThrow);
			client = ack.getAddress();
			port = ack.getPort();
		}
		catch(TftpException te) {
			close(socket);
			throw te;
		}
		catch(Exception e) {
			close(socket);
			throw new TftpException (e.toString());
		}
	}

	public void run() {
		try {
			doTransfer();
		}
		catch(TftpException  e) {
			TftpServer.logException(e);
			status_percent = -1;
		}
	}

	public void doTransfer() throws TftpException {

		boolean errorPacket = true;
        Properties prop = null;

        if(TftpServer.tftpLogger != null)
        {
            prop = new Properties();
            prop.put("command",new Short((short)1));
            prop.put("transactionID",new Long(transferID));
            prop.put("clientIP",client.getHostAddress());
            prop.put("portNo",new Integer(port));
			prop.put("fileName",sfile);
        }

		try {
			DatagramPacket ack = new DatagramPacket(new byte[512], 512);
			UdpData data = new UdpData(516);
			UdpData tmpdata;
			short block = 1;
			int bytesRead, bytesMax;
			int retryCount;

			bytesMax = source.available();
			// The DATA opcode is written once; each pass rewrites only the block number and
			// payload.
			data.put(0, (short)3);
			while(true)
			{
				retryCount = 0;
				errorPacket = true;
				// After the post-increment, the block just sent is block - 1 and the previous one
				// block - 2. block is a short and wraps from 32767 to -32768; ACKs are compared as
				// shorts, so when sending 32767, block is -32768 and (short)(block - 1) is 32767.
				data.put(2,block++);
				bytesRead = source.read(data.bytes, 4, data.bytes.length-4);

				while(true)
				{
					// an empty DATA packet marks the end when the file ends on a block boundary
					if(bytesRead != -1)
						socket.send(new DatagramPacket(data.bytes, bytesRead + 4, client, port));
					else
						socket.send(new DatagramPacket(data.bytes, 4, client, port));
					try
					{
						int loopCount = 0;
						boolean ackReceived = false;

						while(true)
						{
							socket.receive(ack);
							if( (ack.getPort() != port))
								throw new TftpException("Unexpected Port Number");
							tmpdata = new UdpData(ack.getData());
							errObj.checkErr(tmpdata, toThrow);
							errorPacket = false;
							short receivedBlockNumber = tmpdata.get(2);
							// An ACK for the previous block is a duplicate: the current packet is
							// sent again without counting a retry. Other block numbers are
							// skipped, and the sixth such packet for the current block ends the
							// transfer.
							if(receivedBlockNumber == (short)(block-1))
							{
								ackReceived = true;
								break;
							}
							else if(receivedBlockNumber == (short)(block-2))
							{
								break;
							}
							else
							{
								System.err.println("Unknown packet received with block number "+receivedBlockNumber);
								loopCount++;
								if(loopCount > 5)
								{
									throw new Exception("Repeated loop, so quitting in TftpTransfer");
								}
							}
						}
						// only the previous block was acknowledged, so send the packet again
						if(!ackReceived)
							continue;
					}
					catch(InterruptedIOException ie)
					{
						// retryCount restarts for each block, so every block may be resent up to
						// retries times before the transfer fails with an ERROR to the peer.
						if(retryCount < retries)
						{
							String message = "InterruptedIOException Occurred (Retry Count: "
								+(retryCount+1)+"), Retransmitting the DATA Packet";

							if(prop != null)
							{
								prop.put("time",new Long(System.currentTimeMillis()));
								prop.put("type",new Short((short)5));
								prop.put("message",message);
								prop.put("errorCode",new Short((short)0));
								TftpServer.log(prop);
							}
							else{
								System.err.println(message);
							}
							retryCount++;
							continue;
						}
						errorPacket = false;
						throw new TftpException((short)0,"Timed Out");
					}
					// bytesMax is available() before the first read: with 2048 bytes and 1536 left
					// after block 1, this gives 100 - 75 = 25. An empty file gives 0/0, NaN, which
					// casts to 0, so 100.
					status_percent = 100 -  ((int)((double)source.available()/bytesMax * 100.0) );

					// A block shorter than 512 bytes, including the empty one after EOF, ends the
					// transfer once acknowledged; a 1024-byte file takes full blocks 1 and 2 and
					// an empty block 3.
					if(bytesRead != 512)
					{
						if(prop != null)
						{
							prop.remove("errorCode");
							prop.put("message","File Transfer Finished.");
							prop.put("time",new Long(System.currentTimeMillis()));
							prop.put("type",new Short((short)101));
							prop.put("currentClients",new Integer(TftpServer.clients-1));
							TftpServer.log(prop);
						}
						return;
					}
					break;
				}
			}

		}
		catch(Exception ex)
		{
			short errorCode = 0;
			String errorMessage = ex.getMessage();
			if(errorMessage == null)
				errorMessage = ex.toString();

			if(ex instanceof TftpException)
			{
				TftpException te = (TftpException)ex;
				errorCode = te.getErrorCode();
				if(te.getErrorMessage() != null)
					errorMessage = te.getErrorMessage();
			}
			if(prop != null)
			{
				prop.put("message",errorMessage);
				prop.put("errorCode",new Short(errorCode));
				prop.put("time",new Long(System.currentTimeMillis()));
				prop.put("type",new Short((short)5));
				prop.put("currentClients",new Integer(TftpServer.clients-1));
				TftpServer.log(prop);
			}

			// An ERROR goes to the peer only on a timeout or after a non-error packet was read for
			// the current block; if the peer sent an ERROR, checkErr throws first and none is sent
			// back.
			if(!errorPacket)
			{
				try
				{
					UdpData data = new UdpData(516);
					DatagramPacket request = new DatagramPacket(data.bytes, data.bytes.length, client,port);
					errObj.sendErr(errorCode, errorMessage, request, socket);
		     	}
	     		catch(Exception e)
	     		{
	        		TftpServer.logException(e);
	            }
            }
            if(ex instanceof TftpException)
			{
				throw (TftpException)ex;
			}
			TftpServer.logException(ex);
			throw (new TftpException(ex.toString()) );
		}
		finally
		{
				// Whether the transfer succeeds or fails, its client slot is released under
				// avoidDeadLock and both socket and file are closed.
				synchronized (TftpServer.avoidDeadLock)
				{
					TftpServer.clients--;
				}
			close(socket);
			close(source);
		}
	}

	/**
	 * Closes a socket or input stream, ignoring null and close failures.
	 */
	private void close( Object obj)
	{
		try
		{
			if(obj == null)
				return ;
			if(obj instanceof DatagramSocket)
				((DatagramSocket)obj).close();
			if(obj instanceof InputStream)
				((InputStream)obj).close();
		}catch(Exception e)
		{
			// No need to handle
		}

	}
}
