package com.telsatro.khub.kic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Sends one length-prefixed name/value packet to the gateway over TCP and parses the reply back
 * into name/value pairs.
 */
public class KicClient
{
    // define output write timeout
    public static	final	int  SOCK_TIMEOUT    = 65000;	// socket timeout time

    public static  final   int  PACK_MAX_SIZE   =2000000;	// kic buffer   size
    public static  final   int  BUFF_MIN_SIZE   = 256;		// minimum buffer size
    public static  final   int  PACK_LEN_SIZE   = 8;              // packet len size

    public static final 	int  TRUE=1;			//define TRUE
    public static final 	int  FALSE=0;			//define FALSE
    public static final 	int  FAILED=-1;			//define FAILED
    public static final 	int  SIZE_FAILED=-2;		//define socket size failed
    public static final 	int  SOCK_FAILED=-1;		//define socket failed

    public static final int AUTH_E_SYSTEM_ERR  = 0x00000301;
    public static final String  NAME_BIZ_ID    = "OBJECT_ID";
    public static final String  NAME_BIZ_KEY   = "OBJECT_AUTH_KEY";


    /**
     * @Purpose : KIC API invoke
     * @param : send parameters, receive parameters
     * @return : TRUE, SIZE_FAILED or SOCK_FAILED
     */
    public int Invoke_KICApi(String strObjName, String szObjKey, String strGwIp, int iGwPort, _ParamSet[] pSend, _ParamSet[] pRecv)
    {
	byte[] szPktBizRecvBufByte = new byte[PACK_MAX_SIZE];
	String szPktBizRecvBuf = new String();

	String strCpDataBuf    = makePacketToBody(pSend)	; // CP BodyData to string BodyData

	// The body byte length, checked before anything is sent.
	int iReqCpPacketTotLen = strCpDataBuf.getBytes().length;

	if (iReqCpPacketTotLen > PACK_MAX_SIZE) return SIZE_FAILED;		// Packet Buffer size over

	// Set PktBizBuffer
	String strCpPacketBuf = makePacketToGW  (strObjName, szObjKey, strCpDataBuf);
	// Returns FAILED (-1) on any socket error, bad header or oversized reply; otherwise the header
	// plus body byte count.
	long iRecvPktBizLen = socketProc(strGwIp, iGwPort, strCpPacketBuf, szPktBizRecvBufByte);
	if( iRecvPktBizLen == FAILED )
		    return SOCK_FAILED;

    // Reply bytes are KSC5601 text.
    szPktBizRecvBuf =  new String(szPktBizRecvBufByte,0,(int)iRecvPktBizLen, Charset.forName("KSC5601"));

    makeBizInfoToCP_SP(szPktBizRecvBuf, iRecvPktBizLen, pRecv);		// bizpacket ->pRecv

    return TRUE;
    }

    /**
     * @Purpose : Pakcet body Structure  =>  string
     * @param : null-terminated parameter array
     * @return : length-prefixed body string
     */
    public String makePacketToBody(_ParamSet[] pParam )
	{
		String strFullLenData = new String();

		// Stops at the first null entry, so the array must hold a null after the last pair. A null
		// name or value throws NullPointerException.
		for( int i = 0; pParam[i] != null; i++)
		{
			// Each field is its byte length in decimal, a colon, then the text: name "ID" becomes
			// "2:ID".
			strFullLenData = strFullLenData     + pParam[i].strName.getBytes().length+":";
			strFullLenData = strFullLenData	    + pParam[i].strName;
			strFullLenData = strFullLenData     + pParam[i].strValue.getBytes().length+":";
			strFullLenData = strFullLenData	    + pParam[i].strValue;
		}

	    return strFullLenData;
	}

    public String makePacketToGW(String szBizData, String szKey, String strCpDataBuf )
    {
	String strFullLenData = new String();
	String strHeaderBuf = new String();		// make full packet

	int  iPktLenSize = 0; // string size

	String strBizId = "BO_" + szBizData;

   // The order is the ID field name, the "BO_"-prefixed object name, the key field name, the key,
   // then the body.
   strFullLenData =
	NAME_BIZ_ID.length()+":"+NAME_BIZ_ID
	+ strBizId.length()+":"+strBizId
	+ NAME_BIZ_KEY.length()+":"+NAME_BIZ_KEY
	+ szKey.length()+":"+szKey
	+ strCpDataBuf;

    iPktLenSize = Long.toString(strFullLenData.getBytes().length).length();	//packet length size.

	 //full packet set
	for(int j = 0; j < (PACK_LEN_SIZE-iPktLenSize); j++)	strHeaderBuf = strHeaderBuf + "0";

	// The header is the total byte length left-padded with zeros to eight digits, so 67 bytes
	// gives "00000067".
	strHeaderBuf = strHeaderBuf	+  strFullLenData.getBytes().length;	// ex)00000067
	return strHeaderBuf + strFullLenData;	// move to Packet length

     }


    /**
    * @Purpose : Pakcet Body - > Pkt Struct Change
    * @param : received packet, its length, parameter array to fill
    * @return : 0
    */
    public int makeBizInfoToCP_SP(String szRecvPktData, long iTotRecvPktLen, _ParamSet[] pParam )
    {
	String  szStr= new String();
	int	 	iGetGap;
	int		j = 0;
	int 		flag=TRUE;
	String	strData = null;
	// Parsing starts after the eight-character length header.
	int	 	iIndex  = PACK_LEN_SIZE;	// packet head Index value

	strData = null;

	try{
	    if(szRecvPktData != null){
	    // Re-encoding to ISO-8859-1 maps each byte to one char, so byte-count field lengths can
	    // index the string directly.
	    strData = new String(szRecvPktData.getBytes("KSC5601"),"8859_1");
	    }else
		strData = null;
	} catch (UnsupportedEncodingException e) {
	}


	 do
	{
		int iSep = strData.indexOf(":",iIndex);
		if (iSep < 0) break;
		szStr = strData.substring(iIndex, iSep);
		try {
		    iGetGap=Integer.parseInt(szStr); // field length
		} catch (NumberFormatException e) {
		    break;
		}
		iIndex+=(szStr.getBytes().length+1);

		// Parsing stops on a missing colon, a non-numeric length, a length running past the data,
		// or a full pParam.
		if (iGetGap < 0 || iGetGap > strData.length() - iIndex) break;
		if (j >= pParam.length) break;

		szStr = strData.substring(iIndex, iIndex + iGetGap);

		try{
		    if(szStr != null){
			// Restores the field's KSC5601 text from its one-char-per-byte form.
			szStr = new String(szStr.getBytes("8859_1"),"KSC5601");
		    }
		}catch (UnsupportedEncodingException e) {  }

		iIndex+=iGetGap;

		 // Fields alternate name then value. j advances only after a value, so a trailing name
		 // leaves strValue null.
		 if( flag == TRUE )
		 {
		pParam[j]  = new _ParamSet();
		pParam[j].strName=szStr;
		flag=FALSE;
		}
		else
		{
		pParam[j].strValue = szStr;
		flag=TRUE;
		j++;
		}
	} while( iIndex<iTotRecvPktLen );


	return 0;
    }

    /**
     * @Purpose : 	SocketProc()
     * @param : 	gateway ip, gateway port, packet to send, receive buffer
     * @return : 	received length or FAILED
     */
	public long socketProc(String strGwIp, int iGwPort, String strCpPacketBuf, byte[] szRecvPacketBuffer)
    {

		// define req value(header,bodyheader,bodyvalue)
		Socket clientScoket = null;
		InputStream in_socket = null;
		OutputStream out_socket = null;
		long		iRecv = 0;							// received byte count
		long		iRcvByt = 0;						// header  and body recv pkt sum length

		try {
				// make socket call->KIC server 
				InetAddress ipaddr = InetAddress.getByName(strGwIp);
				clientScoket = new Socket(ipaddr, iGwPort);

				// Reads block at most 65 seconds; a timeout is an IOException and yields FAILED.
				clientScoket.setSoTimeout(SOCK_TIMEOUT);

				iRecv=0;
				iRcvByt = 0;

				if(clientScoket != null)
			{
					try
					{
						out_socket = clientScoket.getOutputStream();
						in_socket  = clientScoket.getInputStream();
					}
					catch (IOException ioException)
					{
						clientScoket.close();
						return FAILED;
					}

					// packet write-> ex:0000072'...'
					try
					{
						out_socket.write(strCpPacketBuf.getBytes());		// send packet-> KIC server
					}
					catch (IOException ioException)
					{
						out_socket.close();
						in_socket.close();
						clientScoket.close();
						return FAILED;
					}

				do
				{
					try
					{
						iRecv += in_socket.read(szRecvPacketBuffer, (int) iRecv, szRecvPacketBuffer.length - (int) iRecv);		// read body packet after the bytes already received

						switch((int) iRecv)
						{
							case -1:
							case  0:
										  out_socket.close();
							in_socket.close();
							clientScoket.close();
							return FAILED;
							default:	   //	to loop
								break;
						}
					}
					catch (IOException ioException) {
							out_socket.close();
						in_socket.close();
						clientScoket.close();
						return FAILED;
					}

					//body packet data Length find!!
					byte[] szStr = new byte[PACK_LEN_SIZE];
					// The first eight bytes hold the decimal body length.
					System.arraycopy(szRecvPacketBuffer, 0, szStr, 0, PACK_LEN_SIZE);
					long iBodyLen;
					try
					{
						iBodyLen = Long.parseLong(new String(szStr).trim());
					}
					catch (NumberFormatException nfException)
					{
						out_socket.close();
						in_socket.close();
						clientScoket.close();
						return FAILED;
					}
					iRcvByt = iBodyLen;
					// Rejects a negative length or a body that would not fit after the eight-byte
					// header.
					if (iBodyLen < 0 || iRcvByt > szRecvPacketBuffer.length - PACK_LEN_SIZE)
					{
						out_socket.close();
						in_socket.close();
						clientScoket.close();
						return FAILED;
					}
				}while( iRecv-PACK_LEN_SIZE < iRcvByt);		// to body last data read
			}

				if(clientScoket != null) {
					out_socket.close();
					in_socket.close();
					clientScoket.close();
				}

		} catch (IOException e) {
			return FAILED;
		}

		// Header plus body: a 67-byte body returns 75.
		return iRcvByt+PACK_LEN_SIZE;	// return (iRcvByt+PACK_LEN_SIZE)-> header plus body length
    }

}
