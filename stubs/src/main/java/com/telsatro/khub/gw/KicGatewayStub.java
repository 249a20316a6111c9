/*
 * Stand-in for the KIC gateway server, which can't be had here. It listens on this machine only,
 * reads one framed request a connection and answers with the request's own name/value fields.
 */
package com.telsatro.khub.gw;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class KicGatewayStub implements Runnable, Closeable
{
	/**************************************************************************
	 * Constants
	 **************************************************************************/
	public final static int	PACK_LEN_SIZE		= 8;
	public final static int	AUTH_FIELD_COUNT	= 4;	// OBJECT_ID and OBJECT_AUTH_KEY, name and value each

	private final ServerSocket	serverSocket;

	/*
	 * Listens on the given port of the loopback address (0 for any free port) and serves from a
	 * thread of its own until closed.
	 */
	public KicGatewayStub(int iPort) throws IOException
	{
		serverSocket = new ServerSocket(iPort, 50, InetAddress.getLoopbackAddress());
		new Thread(this).start();
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	public void run()
	{
		while (!serverSocket.isClosed())
		{
			try (Socket socket = serverSocket.accept())
			{
				answer(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
			}
			catch (IOException | RuntimeException e) {}	// a bad request ends its connection alone
		}
	}

	public void close() throws IOException
	{
		serverSocket.close();
	}

	/**************************************************************************
	 *  Request -> reply
	 **************************************************************************/
	private void answer(DataInputStream in, OutputStream out) throws IOException
	{
		byte[] byHead = new byte[PACK_LEN_SIZE];
		in.readFully(byHead);
		byte[] byBody = new byte[Integer.parseInt(new String(byHead, StandardCharsets.US_ASCII))];
		in.readFully(byBody);

		int iPos = 0;
		for (int i = 0; i < AUTH_FIELD_COUNT; i++)
			iPos = nextField(byBody, iPos);
		byte[] byReply = Arrays.copyOfRange(byBody, iPos, byBody.length);

		out.write(String.format("%08d", byReply.length).getBytes(StandardCharsets.US_ASCII));
		out.flush();
		out.write(byReply);
		out.flush();
	}

	// A field is its byte length in decimal, a colon, then that many bytes: returns where the next begins.
	private int nextField(byte[] byBody, int iPos)
	{
		int iSep = iPos;
		while (byBody[iSep] != ':')
			iSep++;
		return iSep + 1 + Integer.parseInt(new String(byBody, iPos, iSep - iPos, StandardCharsets.US_ASCII));
	}

	public static void main(String[] args) throws IOException
	{
		KicGatewayStub stub = new KicGatewayStub(Integer.parseInt(args[0]));
		System.out.println("KIC gateway stand-in listening on port " + stub.getPort());
	}
}
