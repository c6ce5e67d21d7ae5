package com.adventnet.tftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
* Runs the server and the client over 127.0.0.1, with a server timeout of
* 500 ms and 2 retries.
*/

public class TftpTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File root;
	private int port;
	private InetAddress localhost;

	interface Job
	{
		void run() throws Exception;
	}

	@Before
	public void startServer() throws Exception
	{
		localhost = InetAddress.getByName("127.0.0.1");
		root = folder.newFolder("root");
		port = freePort();
		Thread server = new Thread(new TftpServer(port, root.getPath(), 500, 2));
		// A daemon thread, since run never returns; each test starts another server on a fresh
		// port.
		server.setDaemon(true);
		server.start();
	}

	@Test
	public void readSendsFilesUnchanged() throws Exception
	{
		// several blocks in octet mode; a text ending on a block boundary, so with an empty DATA packet, in netascii
		byte [] binary = write(new File(root, "a.bin"), random(1300));
		byte [] text = write(new File(root, "t.txt"), new String(new char[1024]).replace('\0', 'x').getBytes());
		File out = new File(folder.getRoot(), "out");

		TftpClient.get("127.0.0.1", port, "a.bin", out.getPath(), "octet");
		assertArrayEquals(binary, Files.readAllBytes(out.toPath()));
		TftpClient.get("127.0.0.1", port, "t.txt", out.getPath(), "netascii");
		assertArrayEquals(text, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void writeStoresFileInSubfolder() throws Exception
	{
		new File(root, "sub").mkdir();
		byte [] bytes = write(folder.newFile("up.bin"), random(1300));

		File back = new File(folder.getRoot(), "back.bin");
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// the client's transfers log too when a server logger is set in its JVM
		TftpServer.tftpLogger = new PrintStream(log, true);
		try
		{
			TftpClient.put("127.0.0.1", port, new File(folder.getRoot(), "up.bin").getPath(), "sub/up.bin", "octet");
			// the last block is acknowledged before the server's writer has finished
			File written = new File(root, "sub/up.bin");
			for(int i = 0; i < 100 && written.length() < bytes.length; i++)
				Thread.sleep(50);
			assertArrayEquals(bytes, Files.readAllBytes(written.toPath()));
			TftpClient.get("127.0.0.1", port, "sub/up.bin", back.getPath(), "octet");
		}
		finally
		{
			TftpServer.tftpLogger = null;
		}
		assertArrayEquals(bytes, Files.readAllBytes(back.toPath()));
		assertTrue(log.toString(), log.toString().contains("fileName=" + back.getPath()));
	}

	@Test
	public void refusalsArriveAsErrorsAndServerGoesOn() throws Exception
	{
		byte [] bytes = write(new File(root, "a.bin"), random(700));
		final String out = new File(folder.getRoot(), "out").getPath();

		// The expected codes are 1 for a missing file and 2 for a name reaching outside the root,
		// by ".." or an absolute path.
		assertError(1, () -> TftpClient.get("127.0.0.1", port, "missing", out, "octet"));
		assertError(2, () -> TftpClient.get("127.0.0.1", port, "../x", out, "octet"));
		assertError(2, () -> TftpClient.get("127.0.0.1", port, "/etc/passwd", out, "octet"));
		assertError(1, () -> TftpClient.put("127.0.0.1", port, out, "x", "octet"));
		// With out written, the next put can be refused only for the missing remote folder nodir.
		write(new File(out), bytes);
		assertError(1, () -> TftpClient.put("127.0.0.1", port, out, "nodir/x", "octet"));

		// The server still serves after the refusals.
		TftpClient.get("127.0.0.1", port, "a.bin", out, "octet");
		assertArrayEquals(bytes, Files.readAllBytes(new File(out).toPath()));

		// a refused request's socket is closed
		for(short opcode : new short [] { Tftp1350.RRQ, Tftp1350.WRQ })
		{
			DatagramSocket peer = new DatagramSocket();
			peer.setSoTimeout(3000);
			peer.send(request(opcode, "../x", port));
			DatagramPacket error = receive(peer);
			// The reply is ERROR (5) with code 2.
			assertPacket(error, 5, 2);
			assertClosed(peer, error);
		}
	}

	@Test
	public void dataIsSentAgainThenTimedOut() throws Exception
	{
		write(new File(root, "a.bin"), random(1300));
		DatagramSocket peer = new DatagramSocket();
		peer.setSoTimeout(3000);
		peer.send(request(Tftp1350.RRQ, "a.bin", port));

		DatagramPacket packet = null;
		// Block 1 arrives three times: the first send plus the server's 2 retries, 500 ms apart.
		// Then "Timed Out" arrives with code 0.
		for(int i = 0; i <= 2; i++)
		{
			packet = receive(peer);
			assertPacket(packet, 3, 1);
			// A full block is 4 header bytes plus 512 data bytes.
			assertEquals(516, packet.getLength());
		}
		packet = receive(peer);
		assertPacket(packet, 5, 0);
		assertEquals("Timed Out", new String(new UdpData(packet.getData(), packet.getLength()).get(4, (byte)0)));

		assertClosed(peer, packet);
	}

	@Test
	public void lateDataGetsLastAckAgain() throws Exception
	{
		DatagramSocket peer = new DatagramSocket();
		peer.setSoTimeout(3000);
		peer.send(request(Tftp1350.WRQ, "late.bin", port));

		// The transfer's own port is taken from this ACK; later DATA goes there and not to the
		// listening port.
		DatagramPacket ack = receive(peer);
		assertPacket(ack, 4, 0);
		// With no DATA sent, ACK 0 is repeated after the 500 ms timeout.
		assertPacket(receive(peer), 4, 0);
		peer.send(data(1, 512, ack));
		assertPacket(receive(peer), 4, 1);
		// A repeated ACK 1 shows the last block is acknowledged again while the next one is late.
		assertPacket(receive(peer), 4, 1);
		// 10 bytes is fewer than 512, so this block ends the file: 512 + 10 = 522 bytes.
		peer.send(data(2, 10, ack));
		assertPacket(receive(peer), 4, 2);

		File written = new File(root, "late.bin");
		for(int i = 0; i < 100 && written.length() < 522; i++)
			Thread.sleep(50);
		assertEquals(522, written.length());
	}

	@Test
	public void mainServesAndLogsTransfers() throws Exception
	{
		write(new File(root, "a.bin"), random(1300));
		File local = folder.newFile("up.bin");
		write(local, random(600));
		File log = folder.newFile("server.out");
		int mainPort = freePort();
		// The child JVM runs the same compiled classes as this test.
		String classes = new File(TftpServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
			"com.adventnet.tftp.TftpServer", "" + mainPort, root.getPath()).redirectOutput(log).start();
		try
		{
			// wait until the server answers
			DatagramSocket probe = new DatagramSocket();
			probe.setSoTimeout(100);
			// The probe asks for a missing file until any reply shows the server is up. That is at
			// most 100 tries of 100 ms each.
			for(int i = 0; i < 100; i++)
			{
				probe.send(request(Tftp1350.RRQ, "missing", mainPort));
				try
				{
					receive(probe);
					break;
				}
				catch(SocketTimeoutException e)
				{
				}
			}
			TftpClient.get("127.0.0.1", mainPort, "a.bin", new File(folder.getRoot(), "out").getPath(), "octet");
			TftpClient.put("127.0.0.1", mainPort, local.getPath(), "up.bin", "octet");

			String lines = "";
			for(int i = 0; i < 100 && !lines.contains("File Receiving Finished"); i++)
			{
				Thread.sleep(50);
				lines = new String(Files.readAllBytes(log.toPath()));
			}
			// one line an event, whichever transfer finishes first
			assertEquals(lines, 2, lines.split("\n").length);
			assertTrue(lines, lines.contains("message=File Transfer Finished.") && lines.contains("type=101"));
			// The server logs the name under its canonical root.
			assertTrue(lines, lines.contains("fileName=" + new File(root, "up.bin").getCanonicalPath()));
		}
		finally
		{
			server.destroy();
		}
	}

	private void assertError(int errorCode, Job job) throws Exception
	{
		try
		{
			job.run();
			fail("no error");
		}
		catch(TftpException te)
		{
			assertEquals(te.getErrorMessage(), errorCode, te.getErrorCode());
		}
	}

	private void assertClosed(DatagramSocket peer, DatagramPacket from) throws Exception
	{
		// a closed transfer socket answers with port unreachable
		peer.connect(from.getAddress(), from.getPort());
		peer.setSoTimeout(100);
		// 20 tries of 100 ms give the transfer time to close its socket. Each receive reuses the
		// buffer of from.
		for(int i = 0; i < 20; i++)
		{
			try
			{
				peer.send(new DatagramPacket(new byte [4], 4));
				peer.receive(from);
			}
			catch(PortUnreachableException e)
			{
				return;
			}
			catch(SocketTimeoutException e)
			{
			}
		}
		fail("the transfer socket is still open");
	}

	private void assertPacket(DatagramPacket packet, int opcode, int block)
	{
		UdpData data = new UdpData(packet.getData(), packet.getLength());
		assertEquals(opcode, data.get(0));
		// get is signed, which is fine for the small block numbers used here.
		assertEquals(block, data.get(2));
	}

	private DatagramPacket request(short opcode, String name, int to)
	{
		// The two spaces hold the place of the opcode, which put overwrites. The "\0" bytes end
		// the name and the mode.
		byte [] bytes = ("  " + name + "\0octet\0").getBytes();
		new UdpData(bytes).put(0, opcode);
		return new DatagramPacket(bytes, bytes.length, localhost, to);
	}

	private DatagramPacket data(int block, int size, DatagramPacket to)
	{
		UdpData data = new UdpData(size + 4);
		// Opcode 3 is DATA, and the payload is all zeros.
		data.put(0, (short)3);
		data.put(2, (short)block);
		return new DatagramPacket(data.bytes, data.bytes.length, to.getAddress(), to.getPort());
	}

	private DatagramPacket receive(DatagramSocket socket) throws Exception
	{
		DatagramPacket packet = new DatagramPacket(new byte [516], 516);
		socket.receive(packet);
		return packet;
	}

	private static byte [] write(File file, byte [] bytes) throws Exception
	{
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	private static byte [] random(int size)
	{
		byte [] bytes = new byte [size];
		// The generator is seeded with size, so a given size gives the same bytes in every run.
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	private static int freePort() throws Exception
	{
		// Port 0 lets the system pick a port, which is released here for the server to bind.
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int free = socket.getLocalPort();
		socket.close();
		return free;
	}
}
