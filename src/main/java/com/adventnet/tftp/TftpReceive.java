/*
 * Receives one file over TFTP, either as a server answering a write request or as a client that
 * has sent a read request. A constructor resolves the target file and the socket. run passes block
 * 0 to doReceive, so the first ACK goes out at once; clirun starts from block 1 and sends nothing
 * first. doReceive reads DATA packets on the calling thread, queues each in-order payload in
 * receivedData and acknowledges it, while a WriterThread drains that queue into the file. The two
 * threads coordinate through the receiving and writingProperly flags and a wait/notifyAll on
 * receivedData.
 */
package com.adventnet.tftp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Vector;

/**
* 
* A <code>TftpReceive</code> will be handling the file receiving work of
* a particular tftp transfer request. It receives the <code>DatagramPacket</code>
* from the tftp connection and writes the data to the destination file
*
*/


class TftpReceive implements Runnable, Tftp1350
{
	protected DatagramSocket socket;
	protected InetAddress client;
	protected int port;
	private TftpError errObj = new TftpError();
	private String mode = "netascii";
	private File file;
	private boolean toThrow = false;
	/**
	 * Queue of block payloads shared with WriterThread: doReceive appends at the end, and only the
	 * writer removes, always from index 0.
	 */
	private Vector receivedData = new Vector(50);
	/**
	 * True while more DATA may arrive; the writer keeps polling an empty queue while it is true
	 * and stops once it is false and the queue is empty.
	 */
	boolean receiving = true;
	/**
	 * Cleared by WriterThread when the file can't be opened or a write fails; doReceive checks it
	 * after each ACK and aborts.
	 */
	boolean writingProperly = true;
	private int retries = 1;
	String errorString = null;

	long receiveID = 0;

	private String sfile = null;

	/**
	 * Server-side setup for a write request: a fresh socket with the given timeout carries the
	 * transfer, and replies go to the requester's address and port. The mode offset counts one
	 * byte per filename character, so for "a.txt" the mode starts at 2 + 5 + 1 = 8.
	 */
	public TftpReceive ( DatagramPacket request, String tftproot, int timeout, int retries) throws TftpException
	{
		toThrow = true;

		receiveID = TftpServer.id;

		try
		{

			this.retries = retries;

			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			client = request.getAddress();
			port = request.getPort();


			UdpData data = new UdpData(request.getData());
            
			String sfname = new String(data.get(2, (byte)0));
			mode = new String(data.get(2 + sfname.length() + 1, (byte)0));

			if(! tftproot.endsWith("/"))
				tftproot = tftproot + "/" ;

			sfname = sfname.replace('\\','/');

			if(!sfname.startsWith("/"))
				sfile = tftproot + sfname;
			else
				sfile = sfname;

			file = new File(sfile);
            String parentDir = file.getParent();
            parentDir = parentDir.replace('\\','/');
			if(! parentDir.endsWith("/"))
				parentDir = parentDir + "/";
			
			String tftprootdir = tftproot;
			String osName = null;
			String canonicalPath = null ;
			try
			{
			 osName = System.getProperty( "os.name" );
			 canonicalPath = file.getCanonicalPath();
		    }
		    catch( IOException ioe )
		    {
			 // If the canonical path can't be computed, the parent directory is used instead, so
			 // the second check repeats the first.
			 canonicalPath = parentDir;
		    }
			canonicalPath =	canonicalPath.replace('\\', '/');
			if( osName.startsWith("Windows") || osName.startsWith( "windows" ) )
            {
                parentDir = parentDir.toLowerCase();
                tftprootdir = tftproot.toLowerCase();
                canonicalPath = canonicalPath.toLowerCase();
            }
            // Both the parent and the canonical path must lie under the root unless the root is
            // "/". With root "/tftp/", "../etc/p" has parent "/tftp/../etc/" and passes the first
            // check, but its canonical "/etc/p" fails the second.
            if(! ( parentDir.startsWith(tftprootdir) || tftprootdir.equals("/")) )
                throw new TftpException((short)2, "Permission denied : " + file);
			if(! ( canonicalPath.startsWith(tftprootdir) || tftprootdir.equals("/")))
				throw new TftpException((short)2, "Permission denied : " + file);
            if(file.isDirectory())
                throw new TftpException((short)2, "File Not Found " + file);
			// An existing file must be writable, because WriterThread truncates it; a missing file
			// is created.
			if(file.exists())
				if(!file.canWrite())
					throw new TftpException((short)2, "Access Violation " + file);
		}
		catch (TftpException te)
		{
			// Rule violations reach the requester as an ERROR with their code; other exceptions
			// only close the socket and are rethrown wrapped.
			errObj.sendErr (te.getErrorCode(), te.getErrorMessage(), request, socket);
			close(socket);
			throw te;
		}
		catch (Exception e)
		{
			close(socket);
			throw new TftpException ( e.toString());
		}
	}

	/**
	 * Client-side setup for a get: the caller's socket is reused, the mode comes from the request
	 * packet the caller built, and the given path gets no root checks. client and port stay unset.
	 */
	public TftpReceive ( DatagramPacket send, DatagramSocket sock, String path,
        int retries) throws TftpException
	{
		this.retries = retries;
		try
		{
			socket = sock;
			toThrow = true;
			UdpData data = new UdpData(send.getData());
            
			String sfname = new String(data.get(2, (byte)0));
			mode = new String(data.get(2 + sfname.length() + 1, (byte)0));
			sfile = path;
			file = new File(sfile);
			return ;

		}
		catch (Exception e)
		{
			throw new TftpException ( e.toString());
		}
	}

	public void run ( )
	{
		try
		{
			doReceive(0);
		}
		catch (TftpException te)
		{
			TftpServer.logException(te);
		}
	}

	/**
	 * No ACK 0 is sent here, since the read request already asks the server for block 1.
	 */
	public void clirun() throws TftpException
	{
	    
	     doReceive(1);
	}

	private void doReceive (int ackNo ) throws TftpException
	 {
		// One full packet is 4 header bytes plus 512 data bytes.
		DatagramPacket data = new DatagramPacket ( new byte [516], 516, client, port);
		UdpData tmpData ;
		byte [] tmpBytes ;
		int blockCount = ackNo, blockNumber;
		boolean errorPacket = false;
		int retryCount;
		Properties prop = null;
		UdpData ackPacket = null;

		if(TftpServer.tftpLogger != null)
		{
			prop = new Properties();
			prop.put("command",new Short((short)2));
			prop.put("transactionID",new Long(receiveID));
			// a client's get learns the server's address from its first DATA packet
			if(client != null)
				prop.put("clientIP",client.getHostAddress());
			prop.put("portNo",new Integer(port));
			prop.put("fileName",sfile);
		}

		try
		 {
			//Sending ACK Packet;
			ackPacket = new UdpData( new byte [4] );
			if(ackNo == 0) {
				ackPacket.put(0,(short)4);
				ackPacket.put(2,(short)blockCount);
				socket.send( new DatagramPacket(ackPacket.bytes, 4, client, port) );
				blockCount++;
			}
            receiving = true;
			retryCount = 0;
			blockNumber = -1;
			boolean firstTime = true;
            do
			{
				try
				{
                	// errorPacket stays true if the receive or checkErr throws, so an ERROR from
                	// the peer is not answered with another ERROR.
                	errorPacket = true;
                	socket.receive(data);
                	tmpData = new UdpData(data.getData(), data.getLength());
                	errObj.checkErr (tmpData, toThrow);
                	errorPacket = false;

                	// The writer, which truncates the file, starts only after the first valid
                	// packet; if it fails to open the file, its TftpException ends the transfer
                	// with an ERROR to the peer.
                	if(firstTime)
					{
                    	 firstTime = false;
                     	 Thread saveThread	= new Thread(new WriterThread());
                     	 saveThread.setPriority(Thread.NORM_PRIORITY + 2 );
                     	 saveThread.start();
					}
					
					// A negative short is re-read with getBlockNo. After block 65535 blockCount is
					// 65536; a next block numbered 0 resets it to 0 so it matches.
					blockNumber = tmpData.get(2);
					if(blockNumber < 0) 
					{
						blockNumber = tmpData.getBlockNo(2);	
					}
					else if(blockCount > 65535)
					{
						blockCount = 0;
					}

                	receiving = true;
                	// Only the expected block is queued; a duplicate or out-of-order block is
                	// dropped but still acknowledged with its own number below.
                	if ( blockNumber == blockCount )
					{
                     	blockCount++;
						tmpBytes = tmpData.getDataInBytes(4);
						receivedData.addElement(tmpBytes);

						try
						{
							if(receivedData.size() > 50) {
								Thread.sleep(1);
							}
						}catch(Exception iex)
						{
							iex.printStackTrace() ;
						}
					}
                }
                catch(InterruptedIOException ioe) 
				{
                	// retryCount is not reset after a good packet, so retries bounds the timeouts
                	// of the whole transfer. After a timeout, blockCount - 1, the last accepted
                	// block, is acknowledged again.
                	if ( retryCount >= retries) 
					{
                       	errorPacket = false;
						throw (new TftpException((short)0,"Timed Out") );
                    }

                    String errorMessage = "InterruptedIOException Occurred (Retry Count: "+(retryCount+1)+"), Retransmitting the ACK Packet";

                    if(prop != null){
                        prop.put("time",new Long(System.currentTimeMillis()));
                        prop.put("type",new Short((short)5));
                        prop.put("errorCode",new Short((short)0));
                        prop.put("message",errorMessage);
                        TftpServer.log(prop);
                    }
                    else{
                        System.out.println(errorMessage);
                    }

					retryCount++;
					blockNumber = blockCount - 1;
                }

				ackPacket.put(0,(short)4);/* Put ack id */
				ackPacket.put(2,(short)blockNumber);
				// The ACK goes to wherever the last packet came from, which for a client is the
				// server's transfer port.
				socket.send( new DatagramPacket(ackPacket.bytes, 4, data.getAddress(), data.getPort()) );
				if(!writingProperly)
				{
					errorPacket = false;
					throw (new TftpException((short)0, (errorString==null)? "Writer Thread Exception" : errorString ) );
				}
			}while(writingProperly && (data.getLength() == 516));

			// Setting receiving to false inside the lock means the writer, which needs the same
			// lock to notify, can't notify before this wait begins; the wait ends once the writer
			// has drained the queue.
			if(receiving)
			{
				synchronized(receivedData)
				{	
					receiving = false;
					receivedData.wait();
				}
			}
            if(prop != null){
                prop.remove("errorCode");
                prop.put("message","File Receiving Finished");
                prop.put("time",new Long(System.currentTimeMillis()));
                prop.put("type",new Short((short)101));
                // One less than clients, because this transfer's slot is released in the finally
                // block.
                prop.put("currentClients",new Integer(TftpServer.clients-1));
                TftpServer.log(prop);
            }
		}
		catch (Exception e)
		{
			if(!writingProperly)
				 errorPacket = false;

			short errorCode = 0;
			String errorMessage = e.getMessage();
			
			if(errorMessage == null)
				errorMessage = e.toString();

			if(e instanceof TftpException)
			{
				TftpException te = (TftpException)e;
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

			if(!errorPacket)
			{
						 //try to send error
				try
				{

					UdpData errData = new UdpData(516);

					// In client mode client is still null here, so the sender of the last packet
					// is used; if none arrived, no ERROR is sent.
					if(client == null)
					{
						client = data.getAddress();
						port = data.getPort();
					}
					if(client != null)
					{
						DatagramPacket request = new DatagramPacket(errData.bytes, errData.bytes.length, client,port);
						errObj.sendErr(errorCode, errorMessage, request, socket);
				   }else
						System.err.println("Tftp:  Cannot able to send error, " + e.toString() );
			   }
			   catch(Exception ex)
				{
					TftpServer.logException(ex);
				}
			}

			if(e instanceof TftpException)
				throw (TftpException)e ;
			
            TftpServer.logException(e);
             
            throw new TftpException(e.toString());
        }
	    finally
		{
			// Runs on every exit; clearing receiving lets a still-running writer write the queued
			// blocks and stop.
			synchronized (TftpServer.avoidDeadLock)
			{
				TftpServer.clients--;
			}
			close(socket);
			receiving = false;
		}
	}

	/**
	 * Opening the output reports code 1 for FileNotFoundException and 0 otherwise, and clears
	 * writingProperly.
	 */
	class WriterThread implements Runnable {
        OutputStream out = null;

		public WriterThread() throws TftpException {
			
			try
			{
				out = new FileOutputStream(file);
			}catch(Exception e)
			{ 
				short errorCode = 0 ;
				if(e instanceof FileNotFoundException)
					errorCode = 1;	 
				writingProperly = false;
				throw new TftpException ( errorCode, e.toString());
			}
		}		
		
		public void run()
		{
			try
			{

				// Netascii blocks are decoded to a String and encoded back with the platform
				// default charset; other modes write the bytes unchanged.
				boolean netasciiMode = mode.equals("netascii");

				while(true)
				{
					int receivedDataSize = receivedData.size() ;
					
					if(receivedDataSize > 0)
					{
                         byte[] partialData = (byte[])receivedData.elementAt(0);
                         receivedData.removeElementAt(0);
                         if( netasciiMode )
						 {
                              String asciiData = new String(partialData);
                              out.write(asciiData.getBytes());
							  asciiData = null;
                         }
                         else
						 {
                              out.write(partialData);
                         }
						partialData = null;

					}
					else
					{
						if(receiving)
						{
							try
							{
								Thread.sleep(10);
							}
							catch(InterruptedException iex)
							{
							}
						}
						else
							break;
					}
				}
			}catch(IOException ex)
			{
				// The receiver sees writingProperly false after its next ACK and sends errorString
				// to the peer as an ERROR.
				errorString = ex.getMessage();
				TftpServer.logException(ex);
                writingProperly = false;
				receiving = false;
			}
			finally
			{
				// Releases doReceive if it is waiting for the queue to drain.
				synchronized(receivedData) {
					receivedData.notifyAll();
				}
				close(out);
			}
		}
	}

    /**
     * Closes a socket or stream, ignoring null and any close failure.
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
			if(obj instanceof OutputStream)
				((OutputStream)obj).close();
		}catch(Exception e)// No need to handle
		{
		}
	}
}
