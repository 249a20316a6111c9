/*
 * Holds one named parameter; byteValue, when set, is sent instead of strValue.
 */
package com.telsatro.khub.kic;

/***************************************************************************
 * Name/value parameter
 ***************************************************************************/
public class _ParamSet
{
	public String		strName;
	public String		strValue;
	public byte[]		byteValue;
}
