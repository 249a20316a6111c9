package com.telsatro.khub.kic;

/**
* @Purpose : name/value pair of a KIC packet
*/
public class _ParamSet{
    /**
     * Both fields must be non-null when the pair is sent.
     */
    public	String	strName;
    public	String	strValue;
}
