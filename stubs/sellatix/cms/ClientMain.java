/*
 * Stand-in for the Main-Class of NET.jar, the client application on a real NE. It only shows
 * that it ran: one window (or standard output when headless) listing the arguments it got,
 * what ElementFactory was given and the class loader chain.
 */
package sellatix.cms;

import sellatix.cms.iface.LoaderChain;
import sellatix.cms.loader.ElementFactory;

import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class ClientMain
{
    public static void main(String[] args)
    {
        Vector lines = new Vector();
        lines.add("NET.jar client started with " + args.length + " argument(s):");
        for (int i = 0; i < args.length; i++)
            lines.add("  args[" + i + "] = " + args[i]);
        lines.add("ElementFactory parent: " + ElementFactory.getParent());
        lines.add("ElementFactory base URL: " + ElementFactory.getBaseUrl());
        lines.addAll(LoaderChain.describe(ClientMain.class));
        for (int i = 0; i < lines.size(); i++)
            System.out.println(lines.get(i));
        System.out.flush();
        if (!GraphicsEnvironment.isHeadless()) {
            JFrame frame = new JFrame("NET.jar client");
            JList list = new JList(lines);
            list.setVisibleRowCount(lines.size());
            frame.getContentPane().add(new JScrollPane(list));
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.pack();
            frame.setVisible(true);
        }
    }
}
