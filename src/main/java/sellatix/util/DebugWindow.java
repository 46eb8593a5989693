package sellatix.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * This class will display a JTextArea with the current output from the
 * DebugManager. The DebugWindow will direct all out output to the text window.
 * There will also be a 'input' window that will allow the user to change the
 * debug state of the debug tree.
 * 
 */
public class DebugWindow extends JFrame
    implements ActionListener, WindowListener, MouseListener
{
  private PrintStream writer;

  // The DebugManager that we are following
  private DebugManager  dbm;

  // The main display surface
  private JTextArea     area     = new JTextArea(20, 80);

  // The input window
  private JComboBox     input    = new JComboBox();
  // The Add Diagnostic option
  private JCheckBox     addDiagCB   = new JCheckBox("Add Diagnostic Dump");
  private JCheckBox     addExceptCB = new JCheckBox("Add Exceptions Dump");

  // the input component
  private ComboBoxEditor editor  = input.getEditor();
  // the clear window button
  private JButton       clearButton  = new JButton("Clear");
  // the save button
  private JButton       saveButton   = new JButton("Save...");

  // the window will not allow the text to get any higher than this value
  //
  private ScrollerWriter    sw;
  private ScrollerDispatcher scrollerd;
  private int                hiWater;

  // the popup menu
  private JPopupMenu        popup = new JPopupMenu();

  // the menu items
  private JMenuItem         itemBufferSize = new JMenuItem("");

  private JMenuItem         itemMore       = new JMenuItem("Double buffer size");

  private JMenuItem         itemLess       = new JMenuItem("Half buffer size");

  private JCheckBoxMenuItem itemScroll     = new JCheckBoxMenuItem("Auto Scroll",
                                               true);

  private static DebugWindow _instance;

  private static final String PREF_CTC = "ctc.dbgwin";

  private static final String PREF_X = "x";
  private static final String PREF_Y = "y";
  private static final String PREF_W = "w";
  private static final String PREF_H = "h";

  private static final String PREF_HIWATER = "hiwater";

  private static final int DEFAULT_HIWATER = 32000;
  private static final int MIN_HIWATER  = 1000;
  private static final int SCROLL_TIMER = 500;           // in msecs

  private DebugWindow()
  {
    super("CTC Debug Window");
    
    // sw must exist before the DebugManager stream is registered, since all output from then on is
    // routed to it.
    sw = new ScrollerWriter();
    scrollerd = new ScrollerDispatcher(this);
    
    dbm = DebugManager.instance();
    writer = new PrintStream(new DbgOutputStream(this));
    dbm.addPrintStream(writer);

    Container contentPane = getContentPane();
    JScrollPane sp = new JScrollPane(area);
    sp.getViewport().putClientProperty("EnableWindowBlit", Boolean.TRUE);
    contentPane.setLayout(new BorderLayout());
    contentPane.add(sp);
    contentPane.add(input, BorderLayout.NORTH);

    area.setEditable(false);
    input.setEditable(true);

    Box hbox = Box.createHorizontalBox();
    hbox.add(new JLabel("Save Options: "));
    hbox.add(addDiagCB);
    hbox.add(addExceptCB);
    hbox.add(Box.createHorizontalGlue());
    hbox.add(saveButton);
    hbox.add(Box.createVerticalStrut(40));
    hbox.add(clearButton);
    hbox.add(Box.createHorizontalGlue());
    contentPane.add(hbox, BorderLayout.SOUTH);

    clearButton.addActionListener(this);
    saveButton.addActionListener(this);

    area.setFont(new Font("Monospaced", Font.PLAIN, 12));

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    addWindowListener(this);

    editor.addActionListener(this);
    area.setBackground(new Color(240, 240, 255));

    // popup menu
    setBufferSize(Preferences.instance().getInt(PREF_CTC, PREF_HIWATER,
        DEFAULT_HIWATER));

    addMenuItem(itemBufferSize);
    popup.addSeparator();
    addMenuItem(itemScroll);
    addMenuItem(itemMore);
    addMenuItem(itemLess);
    area.addMouseListener(this);

    // Started last, once the window and sw are built. It polls sw every 500 ms until dispose.
    scrollerd.start();
  }

  private void addMenuItem(JMenuItem item)
  {
    popup.add(item);
    item.addActionListener(this);
  }

  public static synchronized DebugWindow instance()
  {
    if (_instance == null)
    {
      _instance = new DebugWindow();
    }
    return _instance;
  }

  private void output(String msg)
  {
    sw.output(msg);
  }

  private void output(char msg)
  {
    output(String.valueOf(msg));
  }

  private void output(byte[] data, int o, int len)
  {
    output(new String(data, o, len));
  }

  /**
   * Detaches the stream so the DebugManager stops writing here and stops the scroller. It also
   * clears the singleton, so the next instance() builds a fresh window.
   */
  public synchronized void dispose()
  {
    dbm.removePrintStream(writer);
    scrollerd.dispose();
    super.dispose();
    _instance = null;
  }

  public static void main(String[] args)
  {
    instance().display();
  }

  /**
   * Values below 1000 are clamped. Halving 1000 gives 500, which clamps back to 1000, and doubling
   * 32000 gives 64000. Doubling past Integer.MAX_VALUE wraps negative and also clamps to 1000.
   */
  private void setBufferSize(int size)
  {
    if (size < MIN_HIWATER)
    {
      size = MIN_HIWATER;
    }
    hiWater = size;
    itemBufferSize.setText("Max Buffer Size=" + hiWater + " lines");
  }

  public void display()
  {
    // Packing first gives a default size, and a stored width or height of 0 falls back to the
    // packed value. An error reading preferences leaves the packed bounds, and the window is still
    // shown.
    pack();
    try
    {
      Preferences p = Preferences.instance();
      int x = p.getInt(PREF_CTC, PREF_X, 0);
      int y = p.getInt(PREF_CTC, PREF_Y, 0);
      int w = p.getInt(PREF_CTC, PREF_W, 0);
      int h = p.getInt(PREF_CTC, PREF_H, 0);

      Dimension d = getSize();
      if (w == 0)
        w = d.width;
      if (h == 0)
        h = d.height;
      setBounds(x, y, w, h);
    }
    catch (Exception exc)
    {}
    show();
  }

  // action handler
  public void actionPerformed(ActionEvent e)
  {
    Object o = e.getSource();
    if (o == editor.getEditorComponent())
    { // the input box
      // Each entered line is echoed into the area, then handed to the DebugManager. It joins the
      // history only if it differs from the most recent entry, so a repeated command does not
      // stack copies.
      String cmd = (String) editor.getItem();
      editor.setItem("");
      // do not duplicate previous entry
      String first = (String) input.getItemAt(0);
      if (first == null || !first.equals(cmd))
      {
        input.insertItemAt(cmd, 0);
      }
      output(cmd + "\n"); // debug string
      dbm.exec(cmd);
    }
    else if (o == clearButton)
    {
      area.setText("");
    }
    else if (o == saveButton)
    {
      save();
    }
    else if (o == itemMore)
    {
      setBufferSize(hiWater * 2);
    }
    else if (o == itemLess)
    {
      setBufferSize(hiWater / 2);
    }
    // Every action returns focus to the command box. The Auto Scroll item has no branch here; its
    // state is read when scrolling.
    input.requestFocus();
  }

  static class DbgOutputStream extends OutputStream
  {
    private final DebugWindow window;

    DbgOutputStream(DebugWindow window)
    {
      this.window = window;
    }

    /**
     * Each byte is cast straight to a char. The array form decodes with the platform default
     * charset.
     */
    public void write(int b) throws IOException
    {
      window.output((char) b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
      window.output(b, off, len);
    }
  }

  public void windowOpened(WindowEvent e)
  {
    input.requestFocus();
  }

  public void windowClosing(WindowEvent e)
  {}

  /**
   * Runs after dispose. It stores the bounds and buffer size for the next display, and a failed
   * store is ignored.
   */
  public void windowClosed(WindowEvent e)
  {
    Preferences p = Preferences.instance();
    Rectangle r = getBounds();
    p.setInt(PREF_CTC, PREF_X, r.x);
    p.setInt(PREF_CTC, PREF_Y, r.y);
    p.setInt(PREF_CTC, PREF_W, r.width);
    p.setInt(PREF_CTC, PREF_H, r.height);
    p.setInt(PREF_CTC, PREF_HIWATER, hiWater);

    try
    {
      p.store();
    }
    catch (IOException exc)
    {}
  }

  public void windowIconified(WindowEvent e)
  {}

  public void windowDeiconified(WindowEvent e)
  {}

  public void windowActivated(WindowEvent e)
  {
    input.requestFocus();
  }

  public void windowDeactivated(WindowEvent e)
  {}

  public PrintStream getWriter()
  {
    return writer;
  }

  /**
   * Save the output area to a file.
   */
  private void save()
  {
    JFileChooser fc = new JFileChooser();
    if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
    {
      return;
    }

    File f = fc.getSelectedFile();
    String fName = f.getAbsolutePath();

    // Hack. Get rid of the Popout file chooser since its not modal and is
    // left behind when a new modal dialog pops up
    try
    {
      // The chooser's dialog is disposed before any overwrite prompt opens. Failures here are
      // ignored and the save continues.
      Container con = fc.getTopLevelAncestor();
      if (con instanceof JDialog)
      {
        JDialog jd = (JDialog) con;
        if (jd != null)
        {
          jd.getContentPane().removeAll();
          jd.dispose();
        }
      }
    }
    catch (Exception e)
    {}

    int saveCode = JOptionPane.CANCEL_OPTION;

    // File already exists, check with user before overwriting
    if (f.exists())
    {
      // showOptionDialog returns the chosen index. Overwrite 0 equals YES_OPTION, Append 1 equals
      // NO_OPTION and Cancel 2 equals CANCEL_OPTION. Closing the dialog gives CLOSED_OPTION.
      Object options[] =
      { "Overwrite", "Append", "Cancel" };
      saveCode = JOptionPane.showOptionDialog(this, 
                                              "File " + fName
                                                  + " already exists.\n"
                                                  + "Do you want to replace it?",
                                              "Saving Debug Log", 
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.QUESTION_MESSAGE,
                                              null,
                                              options, options[2]);
      if (saveCode == JOptionPane.CANCEL_OPTION
          || saveCode == JOptionPane.CLOSED_OPTION)
      {
        return;
      }
    }
    // A file that did not exist leaves saveCode at CANCEL_OPTION, which is not NO_OPTION, so the
    // file is opened for overwrite.
    PrintStream savePs = null;
    try
    {
      // select based on append or overwrite
      if (saveCode == JOptionPane.NO_OPTION) // second option is "Append"
        savePs = new PrintStream(new FileOutputStream(fName, true));
      else
        savePs = new PrintStream(new FileOutputStream(fName, false));

      // date header
      DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
      String s = sdf.format(new Date());
      savePs.println("######################################");
      savePs.println("#   " + s + "              #");
      savePs.println("######################################");

      // now do wholesale switch or output
      dbm.removePrintStream(writer);

      // The window's own stream is detached just above, so the header, dumps and area text reach
      // only the file and are not echoed back into the area being saved. It is re-attached at the
      // end.
      dbm.addPrintStream(savePs, false);

      if (addDiagCB.isSelected())
      {
        dbm.getRoot().dumpVitalMessages();
        dbm.getRoot().dumpDiag();
      }
      if (addExceptCB.isSelected())
      {
        // The exception dump is kept off System.out by clearing this flag for the dump, then
        // restoring its prior value.
        boolean out = dbm.getExcToSysOut();
        if (out)
        {
          dbm.setExcToSysOut(false);
        }

        dbm.getRoot().dumpExceptions();

        dbm.setExcToSysOut(out);
      }

      // The area text follows any dumps, so the file holds the header, then the dumps, then the
      // window contents.
      savePs.println(area.getText());
      savePs.flush();
      savePs.close();

      dbm.removePrintStream(savePs);

      dbm.addPrintStream(writer, false);
    }
    catch (FileNotFoundException exc)
    {
      // Only opening the file throws this, and that happens before the window stream is detached,
      // so the window keeps receiving output.
      JOptionPane.showMessageDialog(this, "Unable to save to " + fName + "\n"
          + exc.getMessage(), "Error Saving", JOptionPane.ERROR_MESSAGE);
      DebugManager.printStackTrace(exc);
    }
  }
  
  static class ScrollerDispatcher extends Thread
  {
    private volatile boolean disposed;
    private final DebugWindow window;
    
    ScrollerDispatcher(DebugWindow window)
    {
      super("DebugWindow-Scroller");
      this.window = window;
      disposed = false;
    }
    
    /**
     * An interrupt only cuts a sleep short. The loop ends once dispose sets the flag, at most one
     * tick later.
     */
    public void run()
    {
      while (!disposed)
      {
        try
        {
          sleep(SCROLL_TIMER);
        }
        catch (InterruptedException xc) {}
        
        // when the timer expires, force a scroll to visible
        window.sw.forceScroll();
      }      
    }
    
    void dispose()
    {
      disposed = true;
    }
  }
  
  /**
   * This class will write to the window logic. This is done in a separate
   * thread so that the remote side does not have to dispatch to the screen
   * thread.
   */
  class ScrollerWriter implements Runnable
  {
    private Rectangle visible = new Rectangle(1, 1);
    private volatile boolean invokeLaterQueued = false;
    private volatile boolean scrollRequest = false;
    private int lines;    
    
    /**
     * Called by the scroller dispatcher thread. If output arrived since the
     * last call, queues a trim and scroll on the Swing thread unless one is
     * already pending; then the request waits for the next call.
     *
     */
    void forceScroll()
    {
      // Coalesces output. However many appends arrive between ticks, at most one trim-and-scroll
      // pass is queued on the Swing thread.
      if (scrollRequest)
      {
        if (!invokeLaterQueued)
        {
          scrollRequest = false;
          invokeLaterQueued = true;
          SwingUtilities.invokeLater(this);
        }
      }  
    }

    /**
     * Called on whatever thread writes to the DebugManager stream. It only sets the flag and
     * leaves trimming and scrolling to the next scroller tick.
     */
    void output(String msg)
    {
      area.append(msg);
      scrollRequest = true;
    }

    /**
     * Runs on the Swing thread. Clearing invokeLaterQueued last means the next forceScroll can
     * queue another pass only after this one has trimmed and scrolled.
     */
    public void run() // runs in the AWT thread
    {
      // see if we need to chop off the oldest part of the display
      if (area.getLineCount() > hiWater)
      {
        try
        {
          // replace the oldest half of the buffer with a marker
          int rangeEnd = area.getLineEndOffset(hiWater / 2);

          // Lines 0 through hiWater/2 are replaced by a single marker line. With hiWater 32000 and
          // 32001 lines, getLineEndOffset(16000) is the end of line 16000. So 16001 lines go and
          // 16000 remain after the marker.
          area.replaceRange("--- cut ---\n", 0, rangeEnd);
        }
        catch (BadLocationException bexc)
        {}
      }
      // autoscroll
      if (itemScroll.isSelected())
      {
        // A 1x1 rectangle on the last pixel row of the text area scrolls the view to the bottom.
        visible.setLocation(0, area.getHeight() - 1);
        area.scrollRectToVisible(visible);
      }
      invokeLaterQueued = false;
    }
  }

  // mouse listener handlers
  public void mouseClicked(MouseEvent e)
  {
    displayPopup(e);
  }

  /**
   * The popup trigger is checked on press, release and click because platforms differ in which
   * mouse event carries it.
   */
  public void mousePressed(MouseEvent e)
  {
    displayPopup(e);
  }

  public void mouseReleased(MouseEvent e)
  {
    displayPopup(e);
  }

  public void mouseEntered(MouseEvent e)
  {}

  public void mouseExited(MouseEvent e)
  {}

  private void displayPopup(MouseEvent e)
  {
    if (e.isPopupTrigger())
    {
      popup.show(area, e.getX(), e.getY());
    }
  }
}
