// Stand-in for the commercial ORB's type com.inprise.vbroker.ProtocolEngine.NameValuePair.
package com.inprise.vbroker.ProtocolEngine;

public class NameValuePair {
    public String name;
    public String value;
}
