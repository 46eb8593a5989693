// Stand-in for the commercial ORB's type com.inprise.vbroker.IOP.ComponentValue (no members are used).
package com.inprise.vbroker.IOP;

public class ComponentValue {
}
