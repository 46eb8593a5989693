// Stand-in for the commercial ORB's type com.inprise.vbroker.IOP.TaggedProfile (no members are used).
package com.inprise.vbroker.IOP;

public class TaggedProfile {
}
