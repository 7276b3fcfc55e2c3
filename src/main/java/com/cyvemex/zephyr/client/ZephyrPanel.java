/*
 * Shows incoming Zephyr notices in a read-only styled text pane inside one tab of a tabbed pane. A
 * listener registered on the server connection runs each notice past the incoming filters. If all
 * of them accept it, an AddMessage is queued on the Swing event thread. It appends sender,
 * instance, timestamp and body, styles URLs, flags the tab by swapping its colors, and updates the
 * client status. Tooltips and mouse clicks read attributes stored on the styled text, and destroy
 * detaches the listener from the connection.
 */
package com.cyvemex.zephyr.client;

import com.Ostermiller.util.Browser;
import com.cyvemex.zephyr.client.filter.INoticeFilter;
import com.cyvemex.zephyr.client.filter.RegexpFilter;
import com.cyvemex.zephyr.client.notices.Notice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The panel containing the Zephyrgram output.
 */
public class ZephyrPanel extends JPanel {

    protected JTextPane          output;
    protected JScrollPane        scrollPane;
    protected Style              infoStyle, urlStyle;
    protected JTabbedPane        tabbed;
    protected int                tabIndex;
    /**
     * True while the tab's colors are swapped; AddMessage sets it only when this tab is not the
     * selected one.
     */
    protected boolean            inversed             = false;
    protected LinkedList         incomingFilters      = new LinkedList();
    protected String             tabName;
    protected Pattern            urlPattern;
    /**
     * Kept so destroy can remove the same listener instance it registered.
     */
    private   IZephyrMessageListener
                                 messageListener;
    private   ServerConnection   connection;
    private   DateFormat         dateFormat = DateFormat.getDateTimeInstance();
    /**
     * A match is one of the listed schemes and "://", then a run of allowed characters, and must
     * end on a character from the second class, which has no "." or ",", so trailing punctuation
     * stays outside the link.
     */
    protected String             urlRegExp = "(/afs/|http|ftp|gopher)://[-0-9:a-zA-Z.,/_+~$!'()*\\?&=#%^]*[-0-9:a-zA-Z/_+~$!'()*\\?&=%#^]";

    public ZephyrPanel( JTabbedPane tabbed, int tabIndex, ServerConnection connection ) 
    {
        super( new BorderLayout() );
        init( tabbed, tabIndex, connection );
    }

    public ZephyrPanel( JTabbedPane tabbed, int tabIndex, ServerConnection connection, String tabName ) 
    {
        super( new BorderLayout() );
        setTabName( tabName );
        init( tabbed, tabIndex, connection );
    }

    /**
     * Returns the tab name rather than the name Component keeps, so it is null until a tab name is
     * set.
     */
    public String getName() 
    {
        return tabName; 
    }

    /**
     * Sets the tab name, which getName returns.
     */
    public void setName(String name) 
    {
        setTabName(name);
    }

    /**
     * Both constructors call this once; it builds the pane and its styles, then registers the
     * connection listener and the mouse listener.
     */
    public void init( JTabbedPane tabbed, int tabIndex, ServerConnection connection ) 
    {
        this.tabbed = tabbed;
        this.tabIndex = tabIndex;
        this.connection = connection;

        // Set up the output pane
        //
        output = new JTextPane() 
        {
            // Moving the caret to the character under the mouse is what lets
            // getCharacterAttributes report that character's attributes; an empty tooltip becomes
            // null so Swing shows none.
            public String getToolTipText(MouseEvent e) 
            {
                int offset = viewToModel(e.getPoint());
                setCaretPosition(offset);
                AttributeSet attr = getCharacterAttributes();
                if (attr != null) 
                {
                    String tt = (String) attr.getAttribute("tooltip");
                    if("".equals(tt)) { tt=null; }
                    return tt;
                }
                else 
                {
                    return null;
                }
            }
        };

        // create style for URLs
        // 
        urlStyle = ((StyledDocument) output.getDocument()).addStyle("url", null);
        StyleConstants.setForeground(urlStyle, Color.blue);
        StyleConstants.setUnderline(urlStyle, true);
        urlPattern = Pattern.compile( urlRegExp );

        // create style for instance info
        infoStyle = ((StyledDocument) output.getDocument()).addStyle("instance", null);
        StyleConstants.setForeground(infoStyle, Color.blue);
        // Styles derived from infoStyle that set no tooltip, like the instance style, inherit this
        // empty value and so show no tooltip.
        infoStyle.addAttribute("tooltip", "");
        // Without registration Swing never asks the pane for tooltips.
        ToolTipManager.sharedInstance().registerComponent(output);

        output.setEditable(false);
        scrollPane = new JScrollPane(output);

        // add it to the pane
        // 
        add(scrollPane, BorderLayout.CENTER);

        // Listen for new messages; a notice is shown only if every filter accepts it
        //
        connection.addMessageListener(messageListener = new IZephyrMessageListener()
        {
            // Filters are checked in list order and the first rejection returns at once, so later
            // filters are not called for that notice.
            public void messageReceived( ZephyrMessageEvent event ) 
            {
                Notice notice = event.getNotice();
                try 
                {
                    Iterator it = incomingFilters.iterator();
                    while (it.hasNext()) 
                    {
                        INoticeFilter filter = (INoticeFilter) it.next();
                        // If any filter rejects the notice at the incoming stage, it is
                        // dropped.
                        if (!filter.filter(notice, INoticeFilter.INCOMING)) 
                        {
                            return;
                        }
                    }

                    // Document changes run later on the Swing event thread; the filtering above
                    // runs on whatever thread the connection calls back on.
                    SwingUtilities.invokeLater(new AddMessage(notice));
                } 
                catch (Exception ex) 
                {
                    JOptionPane.showMessageDialog(ZephyrPanel.this, ex.getMessage(),
                            "Error adding message to output",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // add a listener to open URLs
        //
        output.addMouseListener(new MouseAdapter() 
        {
            // As with tooltips, the caret is moved under the click so the attributes read are
            // those of the clicked character.
            public void mouseClicked(MouseEvent e) 
            {
            	Point clicked = e.getPoint();
            	int pos = output.viewToModel( clicked );
            	output.setCaretPosition( pos );
            	AttributeSet attr = output.getCharacterAttributes();
            	String url = (String) attr.getAttribute("url");
            	if (url != null)
            	{
                    try 
                    {
                        Browser.displayURL(url);
                    } 
                    catch (IOException ex) 
                    {
                        JOptionPane.showMessageDialog(ZephyrPanel.this, ex.getMessage(),
                                "Error opening URL", JOptionPane.ERROR_MESSAGE);
                    }
                }
            	// set instance
            	String instance = (String) attr.getAttribute("instance");
            	if (instance != null)
            	{
                    // Text added by AddMessage carries either an instance or a sender attribute,
                    // never both, since each uses its own style; if both were present, the sender,
                    // applied last, would win.
                    Client.getClient().setInstance(instance);
                }
            	// use the sender as instance
            	String sender = (String) attr.getAttribute("sender");
            	if (sender != null)
            	{
                    Client.getClient().setInstance(sender);
                }
            }
        });

        // initialize browser interface
        Browser.init();
        
    }

    public void addFilter(INoticeFilter filter) 
    {
        // Only filters whose filterTimes has the INCOMING bit are kept. Others are silently
        // ignored.
        if ((filter.filterTimes() & INoticeFilter.INCOMING) == INoticeFilter.INCOMING) 
        {
            incomingFilters.add(filter);
        }
    }

    public void addFilters(INoticeFilter[] filters) 
    {
        // Filters are appended in array order, which is the order messageReceived consults them; a
        // null array throws NullPointerException.
        for (int i=0; i<filters.length; i++) 
        {
            INoticeFilter filter = filters[i];
            this.addFilter(filter);
        }
    }

    public void invertTabColors() 
    {
        // Two calls swap the colors back, restoring the original look; the index is looked up
        // fresh rather than taken from the stored tabIndex.
        inversed = ! inversed;
        int tabIndex = getTabIndex();
        Color bkg = tabbed.getBackgroundAt(tabIndex);
        tabbed.setBackgroundAt(tabIndex, tabbed.getForegroundAt(tabIndex));
        tabbed.setForegroundAt(tabIndex, bkg);
    }

    public boolean isInversed() 
    {
        return inversed;
    }

    /**
     * The panel's current place in the tabbed pane, which changes when an earlier tab is removed.
     */
    public int getTabIndex() 
    {
        return tabbed.indexOfComponent(this);
    }

    public LinkedList getIncomingFilters() 
    {
        // Returns the live list, so callers can change the filters in place.
        return incomingFilters;
    }

    public void clearIncomingFilters() 
    {
        incomingFilters.clear();
    }

    public String getTabName() 
    {
        return tabName; 
    }

    public void setTabName(String tabName) 
    {
        this.tabName = tabName;
    }

    public int getComponentCount() 
    {
        return super.getComponentCount();
    }

    public void destroy() 
    {
        // Without this the connection keeps a reference to this panel and keeps sending it notices
        // after the panel is discarded.
        connection.removeMessageListener(messageListener);
    }

    Object getSaveInfo() 
    {
        // Only the tab name is saved; filters and shown text are not.
        return new ZephyrPanelSaveInfo(tabName);
    }

    void setFromSaveInfo(Object o) 
    {
        // Any other object, null included, is ignored and leaves the name unchanged.
        if (o instanceof ZephyrPanelSaveInfo) 
        {
            ZephyrPanelSaveInfo zephyrPanelSaveInfo = (ZephyrPanelSaveInfo) o;
            tabName = zephyrPanelSaveInfo.getTabName();
        }
    }

    public static String[] shortInputFilterNames() 
    {
        return new String[] {
            "RegexpFilter"
        };
    }

    public static String[] shortOutputFilterNames() 
    {
        return new String[] { };
    }

    public static Constructor[] inputFilterConstructors() 
    {
        try 
        {
            // Looks up RegexpFilter's public no-argument constructor; if the lookup fails, an
            // empty array is returned instead of an exception.
            return new Constructor[] {
                        RegexpFilter.class.getConstructor(new Class[] {})
                   };
        } 
        catch (NoSuchMethodException nsme) {} 
        catch (SecurityException se) {}
        
        return new Constructor[] {};
    }

    public static Constructor[] outputFilterConstructors() 
    {
        return new Constructor[] {
        };
    }

    /**
     * Appends one notice to the output; it touches Swing components, so it runs on the event
     * thread, where messageReceived schedules it.
     */
    class AddMessage implements Runnable {

        private Notice notice;
        public AddMessage(Notice notice) { this.notice = notice; }
        public void run() 
        {
            try 
            {
            	
                Document doc = output.getDocument();
                boolean doScroll = false;
                JScrollBar scrollbar = scrollPane.getVerticalScrollBar();

                // only auto-scroll if the view is already near the bottom
                // and the user is not dragging the scrollbar
                if (!scrollbar.getValueIsAdjusting()) 
                {
                    int value = scrollbar.getValue();
                    int max = scrollbar.getMaximum();
                    int visible = scrollbar.getVisibleAmount();
                    // Example: max 500, visible 100, value 395 gives 495 > 490, so the view
                    // follows new text; at value 300 it stays put.
                    if ( value + visible > max - 10 )
                        doScroll = true;
                }

                if ( ! doScroll )
                {

                    // Puts the caret just after the first visible character, so text added at the
                    // end does not pull the view down.
                    Point viewPos = scrollPane.getViewport().getViewPosition();
                    int docPos = output.viewToModel(viewPos);
                    output.setCaretPosition(docPos + 1);
                }

                // get Signature part of the message
                //
                String rawMessage = notice.getMessage();
                // The message is expected to be the signature, a NUL, the body, then one trailing
                // character. A message without a NUL has no signature and is all body.
                int nullLoc = rawMessage.indexOf(0);
                // For "ab", NUL, "hi!x", nullLoc is 2 and sig is "ab"; with no NUL, sig is empty
                // and the tooltip shows "()".
                String sig = nullLoc == -1 ? "" : rawMessage.substring(0, nullLoc);

                // append sender info
                //
                String sender = notice.getSender();
                String modifiedSender;
                int at = sender.indexOf('@');
                if (at != -1) 
                {
                    // The realm is dropped only on a case-insensitive match: "x@R" with realm "r"
                    // shows as "x", while other realms keep the full sender.
                    if (Client.getClient().getRealm().equalsIgnoreCase(sender.substring(at + 1))) 
                    {
                        modifiedSender = sender.substring(0, at);
                    } 
                    else 
                    {
                        modifiedSender = sender;
                    }
                } 
                else 
                {
                    modifiedSender = sender;
                }
                StyledDocument styledDoc = (StyledDocument) doc;
                // A new unnamed style per message, so each sender run carries its own tooltip and
                // sender attributes.
                Style senderStyle = styledDoc.addStyle(null, infoStyle);
                senderStyle.addAttribute("tooltip", sender + "(" + sig + ")");
                senderStyle.addAttribute("sender", sender);
                doc.insertString(doc.getLength(), modifiedSender, senderStyle);

                // append instance information
                //
                Style instanceStyle = styledDoc.addStyle(null, infoStyle);
                StringBuffer instance = new StringBuffer();
                instance.append("(");
                // Class "MESSAGE", instance "q" gives "(q)"; class "help", instance "q" gives
                // "(help:q)".
                if (! "MESSAGE".equalsIgnoreCase(notice.getZclass())) 
                {
                    instance.append(notice.getZclass()).append(":");
                }
                instance.append(notice.getInstance());
                instance.append(")");
                String instanceStr = instance.toString();
                instanceStyle.addAttribute("instance", instanceStr);
                // instanceStr, without the "::" added below, is what is stored on the text and
                // handed to setInstance on a click.
                Client.getClient().instanceList.appendInstance(instanceStr);
                Client.getClient().senderList.appendInstance(modifiedSender);
                instance.append("::");

                // Append Timestamp
                //
                StringBuffer timestamp = new StringBuffer(" [");
                timestamp.append(dateFormat.format(notice.getTimestamp().getTime()))
                         .append("]\n");

                // Append Message
                //
                String msg = (nullLoc == -1 ? rawMessage : rawMessage.substring(nullLoc + 1, rawMessage.length() - 1)) + "\n";

                // Show it
                // 
                doc.insertString(doc.getLength(), instance.toString(), instanceStyle);
                doc.insertString(doc.getLength(), timestamp.toString(), null);
                // URL offsets below are relative to msg, so this start is added to map them into
                // the document.
                int msgStart = doc.getLength();
                doc.insertString(msgStart, msg, null);

                // Search for URL's in the plain text and set the appropriate styles
                Matcher matcher = urlPattern.matcher( msg );
                while ( matcher.find() )
                {
                    int start = matcher.start();
                    int end = matcher.end(0);
                    Style style = styledDoc.addStyle( null, urlStyle );
                    style.addAttribute("url", msg.substring( start, end ) );
                    
                    // Example: msgStart 120 and a match over 4 to 20 styles 16 characters from
                    // 124; passing false merges the URL style into existing attributes.
                    styledDoc.setCharacterAttributes( start + msgStart, end-start, style, false );
                    System.out.println( "start = " + start );
                    System.out.println( "end = " + end );
                }

                // Flip the label colors if we are not focused
                // 
                if (!inversed && tabbed.getSelectedIndex() != getTabIndex()) 
                {
                    invertTabColors();
                }

                // Notify the status bar of the notice
                // 
                Client.getClient().setStatus("Received " + instanceStr + 
                                             " message from " + sender + "(" + sig + ")");
                if (doScroll) 
                {
                    output.setCaretPosition(doc.getLength());
                }
            } 
            catch (BadLocationException ble) {} 
        }
    };

    /**
     * Holds only the saved tab name; the empty constructor and setter let it be built first and
     * filled in afterwards.
     */
    public static class ZephyrPanelSaveInfo {

        private String tabName;

        public ZephyrPanelSaveInfo() {}
        public ZephyrPanelSaveInfo(String tabName) { this.tabName = tabName; }

        public String getTabName() { return tabName; }

        public void setTabName(String tabName) { this.tabName = tabName; }
    }
}
