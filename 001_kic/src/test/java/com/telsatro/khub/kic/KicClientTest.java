/*
 * Tests KicClient's framing of name/value pairs into a length-prefixed request, its parsing of a
 * reply body back into pairs, a full exchange with KicGatewayStub on a loopback port, and the
 * return codes for a refused connection, an oversized request and a reply with more pairs than the
 * array holds.
 */
package com.telsatro.khub.kic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;

import org.junit.Test;

import com.telsatro.khub.gw.KicGatewayStub;

public class KicClientTest
{
	private final KicClient	client	= new KicClient();

	// NAME, VALUE, ... as pairs, with the null that ends them.
	private static _ParamSet[] pairs(String... aNameValue)
	{
		// Integer division drops an odd trailing name, and the extra last slot stays null to end
		// the set.
		_ParamSet[] aParamSet = new _ParamSet[aNameValue.length / 2 + 1];
		for (int i = 0; i < aNameValue.length / 2; i++)
		{
			aParamSet[i] = new _ParamSet();
			aParamSet[i].strName = aNameValue[2 * i];
			aParamSet[i].strValue = aNameValue[2 * i + 1];
		}
		return aParamSet;
	}

	@Test
	public void requestIsFramedWithLengthsInBytes()
	{
		_ParamSet[] inSet = pairs("ID", "abc", "NAME", "홍길동", "BIN", "unused", "EMPTY", null);
		// BIN's byteValue is written in place of its strValue, and EMPTY's null value goes out as
		// "0:".
		inSet[2].byteValue = "xyz".getBytes();

		byte[] byPacket = client.makePacketToGW("CP01", "KEY123", client.makePacketToBody(inSet));

		// Lengths count bytes, two for each Hangul character here, so 홍길동 is 6; the auth part's 46
		// bytes plus 4+5+6+8+5+5+7+2 gives the head's 88.
		assertEquals("00000088" + "9:OBJECT_ID7:BO_CP0115:OBJECT_AUTH_KEY6:KEY123"
			+ "2:ID3:abc4:NAME6:홍길동3:BIN3:xyz5:EMPTY0:", new String(byPacket));
	}

	@Test
	public void replyBodyIsParsedIntoPairs()
	{
		String strBody = "4:NAME6:홍길동3:AGE2:30";
		_ParamSet[] outSet = new _ParamSet[3];

		client.makeBizInfoToCP_SP(strBody, strBody.getBytes().length, outSet);

		assertEquals("NAME", outSet[0].strName);
		assertEquals("홍길동", outSet[0].strValue);
		assertEquals("AGE", outSet[1].strName);
		assertEquals("30", outSet[1].strValue);
		// Slots past the parsed pairs are left null.
		assertNull(outSet[2]);

		strBody = "4:NAME6:홍";	// cut short
		// The value's length of 6 runs past the bytes left, so the call returns FAILED.
		assertEquals(KicClient.FAILED, client.makeBizInfoToCP_SP(strBody, strBody.getBytes().length, new _ParamSet[3]));
	}

	@Test
	public void pairsMakeTheRoundTripThroughTheGateway() throws Exception
	{
		String strLarge = "가나다abc".repeat(40000);	// 360 KB, more than one read
		_ParamSet[] outSet = new _ParamSet[3];

		try (KicGatewayStub gateway = new KicGatewayStub(0))
		{
			// The gateway answers with the fields after OBJECT_ID and OBJECT_AUTH_KEY, so the
			// reply holds exactly the pairs sent.
			assertEquals(KicClient.TRUE, client.Invoke_KICApi("CP01", "KEY123", "localhost", gateway.getPort(),
				pairs("NAME", "홍길동", "DATA", strLarge), outSet));
		}
		assertEquals("NAME", outSet[0].strName);
		assertEquals("홍길동", outSet[0].strValue);
		assertEquals("DATA", outSet[1].strName);
		assertEquals(strLarge, outSet[1].strValue);
		assertNull(outSet[2]);
	}

	@Test
	public void failuresAreReturnedBeforeAndAtTheSocket() throws Exception
	{
		int iPort;
		// Opening and then closing a socket yields a free port with nothing listening, so the
		// connect is refused.
		try (ServerSocket socket = new ServerSocket(0))
		{
			iPort = socket.getLocalPort();
		}

		assertEquals(KicClient.SOCK_FAILED, client.Invoke_KICApi("CP01", "KEY123", "localhost", iPort,
			pairs("NAME", "abc"), new _ParamSet[2]));
		// The same refused port gives SIZE_FAILED rather than SOCK_FAILED, which shows the size
		// check runs before connecting.
		assertEquals(KicClient.SIZE_FAILED, client.Invoke_KICApi("CP01", "KEY123", "localhost", iPort,
			pairs("DATA", "a".repeat(KicClient.PACK_MAX_SIZE)), new _ParamSet[2]));

		try (KicGatewayStub gateway = new KicGatewayStub(0))
		{
			// more pairs in the reply than outSet holds
			assertEquals(KicClient.FAILED, client.Invoke_KICApi("CP01", "KEY123", "localhost", gateway.getPort(),
				pairs("NAME", "abc", "AGE", "30"), new _ParamSet[1]));
		}
	}
}
