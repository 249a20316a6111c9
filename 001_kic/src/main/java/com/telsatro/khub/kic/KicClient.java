/*
 * Sends a parameter list to a gateway over TCP and parses the reply into name/value pairs.
 * Invoke_KICApi runs the steps in order. makePacketToBody encodes each parameter as
 * length-prefixed fields, and makePacketToGW prepends the ID and key fields plus a zero-padded
 * length header. socketProc then sends the packet and reads back one length-framed reply through
 * readBytesFromStream, and makeBizInfoToCP_SP splits that reply into outSet.
 */
package com.telsatro.khub.kic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;

public class KicClient
{
	/**************************************************************************
	 * Constants
	 **************************************************************************/
	public final static String	NAME_BIZ_ID			= "OBJECT_ID";
	public final static String	NAME_BIZ_KEY			= "OBJECT_AUTH_KEY";
	/**
	 * Width of the decimal length header that frames both the request and the reply.
	 */
	public final static int	PACK_LEN_SIZE			= 8;
	/**
	 * Read timeout in milliseconds, so a silent gateway ends the read with an IOException.
	 */
	public final static int	SOCK_TIMEOUT			= 65000;
	/**
	 * Upper bound in bytes for an encoded request body and for the reply length read from the
	 * header.
	 */
	public final static int	PACK_MAX_SIZE			= 2000000;
	public final static int	BUFF_MIN_SIZE			= 256;

	public final static int	TRUE				= 1;
	public final static int	FALSE				= 0;
	public final static int	FAILED				= -1;
	public final static int	SIZE_FAILED			= -2;
	public final static int	SOCK_FAILED			= -1;
	public final static int AUTH_E_SYSTEM_ERR	            = 0x0301;	/* 시스템 내부 에러		*/

	/**************************************************************************
	 * Invoke
	 **************************************************************************/
	/*
	 * KICAPI 를 이용해서 TCP 패킷을 이용하여 컨텐츠 정보를 요청하는 실제 프로세스
	 * 
	 * 사용법 입력 파라미터 String objectID : 인증 받은 사업자 코드 String objectAuthKey : 인증
	 * 키 String ipAddr : KIC 게이트웨이 서버의 아이피주소 int portNo :
	 * KIC 게이트웨이 서버의 포트 _ParamSet[] inSet : 입력 파라미터 배열변수
	 * _ParamSet[] outSet : 출력 파라미터 배열변수 리턴값 0~ : 성공 0 미만 : 실패(실패 코드가
	 * 기술되어 있음)
	 */
	public int Invoke_KICApi(String objectID,
							 String objectAuthKey,
			                 String ipAddr,
			                 int portNo,
		                     _ParamSet[] inSet,
		                     _ParamSet[] outSet)
    {
		byte[] byRecvPacket = new byte[PACK_MAX_SIZE];	
    	byte[] strSendPacket = null;					 	 // 패킷 송신 메모리 선언
    	 			
		strSendPacket = makePacketToBody(inSet); 		 // bytes 배열 형태로 패킷을 생성해 낸다.		
		long lLen = strSendPacket.length;

		// Only the body is checked; the ID, key and length header added next are not counted.
		if (lLen > PACK_MAX_SIZE)
			return SIZE_FAILED;
    		
		strSendPacket = makePacketToGW(objectID, objectAuthKey, strSendPacket);
    	
		if ((byRecvPacket = socketProc(ipAddr, portNo, strSendPacket)) == null)
			return SOCK_FAILED;
    	
		// The reply is decoded as KSC5601 here, and makeBizInfoToCP_SP re-encodes it to recover
		// byte positions.
		String strRecvPacket = new String(byRecvPacket, Charset.forName("KSC5601"));
		
		int iResult = makeBizInfoToCP_SP(strRecvPacket, byRecvPacket.length, outSet);
		if (iResult < 0)
			return FAILED;
		
        return TRUE;
    }

	/**
	 * Encodes each parameter as the name's byte count, a colon and the name, then the value's byte
	 * count, a colon and the value. For name "ID" and value "ab" that gives "2:ID2:ab". byteValue
	 * takes precedence over strValue, and a missing value becomes zero bytes. The array must hold
	 * a null entry after the last parameter, since that is the only loop stop.
	 */
	public byte[] makePacketToBody(_ParamSet[] aParamSet)
	{
		byte[] strPacket	= "".getBytes();
		byte[] tempByte		= null;
		String tempVal		= "";
		
		for (int i = 0; aParamSet[i] != null ; i++)
		{
			tempVal += (aParamSet[i].strName.getBytes().length+":");
			tempVal += aParamSet[i].strName;
			
			tempByte = aParamSet[i].byteValue;
			if( tempByte == null )
			{
				if( aParamSet[i].strValue != null )
				{
					tempByte = aParamSet[i].strValue.getBytes();
				}
				else
				{
					tempByte = "".getBytes();
				}
			}
			
			tempVal		+= tempByte.length+":";
			strPacket	= appendByte(strPacket, appendByte(tempVal.getBytes(),tempByte));
			tempByte	= null;
			tempVal		= "";
		}
		return strPacket;
	}
	
	/**
	 * The ID gets a "BO_" prefix, and the ID and key lengths are counted in characters. The total
	 * length is left-padded with zeros to PACK_LEN_SIZE digits, so a 123-byte packet starts with
	 * "00000123".
	 */
	public byte[] makePacketToGW(String objectID, String objectAuthKey, byte[] astrPacketBody)
	{
		String strLen		= new String();
		String strPacket	= new String();
		String strObjectId	= new String();

		strObjectId = "BO_" + objectID;

		strPacket = NAME_BIZ_ID.length() + ":" + NAME_BIZ_ID
			+ strObjectId.length() + ":" + strObjectId
			+ NAME_BIZ_KEY.length() + ":" + NAME_BIZ_KEY
			+ objectAuthKey.length() + ":" + objectAuthKey;
		
		astrPacketBody = appendByte(strPacket.getBytes(), astrPacketBody);

		long lLen = Long.toString(astrPacketBody.length).length();

		for (int i = 0; i < PACK_LEN_SIZE - lLen; i++)
			strLen += "0";

		strLen += astrPacketBody.length;
		astrPacketBody = appendByte(strLen.getBytes(), astrPacketBody);

		return astrPacketBody;
	}

	/**
	 * Reads length:text fields alternately as names and values, filling one outSet entry per pair.
	 * It returns FAILED on a missing colon, a non-numeric or out-of-range length, or more pairs
	 * than outSet holds, and entries filled before that point stay filled.
	 */
	public int makeBizInfoToCP_SP(String astrPacket, long alPackLen, _ParamSet[] outSet)
	{
		String	strLen		= new String();
		String	strValue	= new String();
		String	strMsgKor	= null;

		try {
			if( astrPacket != null )
				strMsgKor	= new String(astrPacket.getBytes("KSC5601"), "8859_1" );
		} catch (UnsupportedEncodingException e) {}

		int 	iLen		= 0;
		int		iInx		= 0;
		int		iFlag		= 0;
		int		iPos		= 0;

		do
		{
			int iSep = strMsgKor.indexOf(":",iPos);
			if (iSep < 0)
				return FAILED;
			strLen = strMsgKor.substring(iPos, iSep);

			try {
				iLen	= Integer.parseInt( strLen );
			} catch (NumberFormatException e) {
				return FAILED;
			}
			iPos	+= strLen.getBytes().length + 1;
			if (iLen < 0 || iLen > strMsgKor.length() - iPos || iInx >= outSet.length)
				return FAILED;
			strValue =strMsgKor.substring(iPos, iPos + iLen);
				
			try
			{
				if( strValue != null )
					strValue = new String(strValue.getBytes("8859_1"), "KSC5601");
			}
			catch (UnsupportedEncodingException e) {}
				
			iPos += iLen;
			if (iFlag == 0)
			{
				outSet[iInx] = new _ParamSet();
				outSet[iInx].strName = strValue;
				iFlag = 1;
			}
			else
			{
				outSet[iInx].strValue = strValue;
				iFlag = 0;
				iInx++;
			}
		} while (iPos < alPackLen);
		
		return 0;
	
	}
	
	/**
	 * Opens a connection, writes the packet in one call and reads one framed reply. It returns
	 * null if resolving, connecting, writing or reading fails, and the finally block closes both
	 * streams and the socket.
	 */
	public byte[] socketProc(String ipAddr, int portNo, byte[] astrSendPacket) {

		Socket SockGW = null;
		OutputStream OutStream = null;
		InputStream InStream = null;
		byte[] byRcvPacket = null;
		InetAddress inetAddr;

		try {

			inetAddr = InetAddress.getByName(ipAddr);
			SockGW = new Socket(inetAddr, portNo);

			SockGW.setSoTimeout(SOCK_TIMEOUT);
		} catch (IOException e) {
			return null;
		}

		try {
			if (SockGW != null) {
				try {
					OutStream = SockGW.getOutputStream();
					InStream = SockGW.getInputStream();
				} catch (IOException e) {
					SockGW.close();
					return null;
				}
				
				try {
					OutStream.write(astrSendPacket);
				} catch (IOException e) {
					OutStream.close();
					InStream.close();
					if (!SockGW.isClosed())
						SockGW.close();
					return null;
				}

				try {
					byRcvPacket = readBytesFromStream(InStream);
				} catch (IOException e) {
					OutStream.close();
					InStream.close();
					if (!SockGW.isClosed())
						SockGW.close();
					return null;
				}
			}
		} catch (IOException ex) {
			return null;
		} finally {
			try {
				OutStream.close();
				InStream.close();
				if (!SockGW.isClosed())
					SockGW.close();
			} catch (IOException e) {
			}
		}
		return byRcvPacket;
	}

	/**************************************************************************
	 *  소스 영역 내에서만 사용가능한 유틸리티형 메쏘드 
	 **************************************************************************/
	private byte[] appendByte(byte[] byteHead, byte[] byteTail)
	{
 		// The new array holds byteHead followed by byteTail.
 		byte[] tempByte = new byte[getByteLen(byteHead)+getByteLen(byteTail)];
 		System.arraycopy(byteHead, 0, tempByte, 0, byteHead.length);
 		System.arraycopy(byteTail, 0, tempByte, byteHead.length, byteTail.length);
 		return tempByte;
	}
	
	private int getByteLen(byte[] byteArr)
	{
		if( byteArr == null )
		{
			return 0;
		}
		return byteArr.length;
	}
	
	/**
	 * Reads exactly PACK_LEN_SIZE header bytes as a decimal length, then exactly that many data
	 * bytes. Both reads loop because read may return fewer bytes than asked. It returns null if
	 * the stream ends early or the length falls outside 0 to PACK_MAX_SIZE, and the header is left
	 * out of the result.
	 */
	private byte[] readBytesFromStream(InputStream input)  throws IOException {
		try {

			//		get head stream
			byte[] head_stream				 = new byte[PACK_LEN_SIZE];
			
			int remain  = PACK_LEN_SIZE;
			int irecive = 0;
			int len     = PACK_LEN_SIZE;
			int iread 	= 0;
			while ( remain > 0 ) 
			{
				iread = input.read(head_stream, irecive, remain);
				if ( iread > 0 )
				{
					irecive = irecive + iread;
					remain = len - irecive;
				}
				else
				{
					return null;
				}
			}
			
			//		get data stream
			len = Integer.parseInt(new String(head_stream));
			if ( len < 0 || len > PACK_MAX_SIZE )
			{
				return null;
			}
			byte[] data 		= new byte[len];
			remain  = len;
			irecive = 0;
			iread 	= 0;
			while ( remain > 0 ) 
			{
				iread = input.read(data, irecive, remain);
				if ( iread > 0 )
				{
					irecive = irecive + iread;
					remain = len - irecive;
				}
				else
				{
					return null;
				}
			}

			return data;
		} catch (IOException ioe) {
			throw ioe;
		}
	}
}
