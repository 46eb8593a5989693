// Stand-in for the logger the commercial ORB hands out through ORB.logger(): prints to standard out.
package com.inprise.vbroker.orb;

public class Logger {
    public void debug(String s) {
        System.out.println(s);
    }
}
