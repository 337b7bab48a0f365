/*
 * Walks through the messages screens as anna: the unread, read and sent lists, a message opened
 * from the unread list and then dropped from it, and a reply. The reply's stored text is checked
 * on the server with fetch. Rows are ticked on the event thread through tick, before a command
 * acts on the ticked row.
 */
package velsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The messages: all, unread and sent, one viewed (and so read), a reply sent. */
public class MessagesTest extends MidletDriver {
    @Test
    public void allSentAndUnreadMessagesAndOneViewedIsRead() throws Exception {
        login("anna");
        menu(MESSAGES);
        await("getMessagesForm");
        // Unread and read messages appear as "Sender name Title title" rows, joined with '|'.
        assertEquals("Sender erik Title Hello|Sender carl Title Saturday", text(m.getUnreadList()));
        assertEquals("Sender bob Title Trip to Torino", text(m.getReadList()));

        command("Get Sent Messages");
        await("getSentMessagesList");
        select(m.getSentMessagesList(), 0);
        await("getReplyForm");
        // The reply form reads sender|receiver|title|text.
        assertEquals("anna|bob|Re: Trip to Torino|Yes, a small one & no more.", text(m.getReplyForm()));
        command(m.getBackCommand());
        // Two Backs: from the reply form to the sent list, then on to the messages form.
        command(m.getBackCommand());
        await("getMessagesForm");

        tick(m.getUnreadList(), 0);
        command(m.getViewMessageCommand());
        await("getReplyForm");
        assertEquals("erik|anna|Hello|May I join your next trip?", text(m.getReplyForm()));
        // Once viewed, erik's message leaves the unread list, while carl's stays.
        new Until() {
            boolean holds() throws Exception {
                return text(m.getUnreadList()).equals("Sender carl Title Saturday");
            }
        }.await("the message read leaves the unread list");
        command(m.getBackCommand());
        await("getMessagesForm");
        // Keeps the current vector for the wait below, which compares references. The wait ends
        // once the Unread command stores a new vector, even one with the same rows.
        final Vector all = m.unreadMessages;
        command(m.getUnreadCommandItem());
        new Until() {
            boolean holds() throws Exception {
                return m.unreadMessages != all;
            }
        }.await("the unread messages");
        // settle lets queued event-thread work run before the list's text is read.
        settle();
        assertEquals("Sender carl Title Saturday", text(m.getUnreadList()));
    }

    @Test
    public void aReplySent() throws Exception {
        login("anna");
        menu(MESSAGES);
        await("getMessagesForm");
        tick(m.getReadList(), 0);
        command(m.getViewMessageCommand());
        await("getReplyForm");
        command(m.getReplyCommand());
        await("getMessageForm");
        assertEquals("bob", m.getReceiversField().getString());
        // The reply title is "Re:" joined to the original title with no space, unlike "Re: " in
        // the sent message checked earlier.
        assertEquals("Re:Trip to Torino", m.getTitleField().getString());
        type(m.getTextField(), "Sure: 2 bags & 1 box?");
        command(m.getSendMessageReplyCommand());
        assertEquals("Message sent", alert());
        await("getMessageForm");
        // Asks the server for anna's newest sent message; the typed ampersand must come back
        // escaped as &amp; in the XML.
        String sent = fetch("GetSentMessages?username=anna&userId=1&start=0&count=1");
        assertTrue(sent, sent.indexOf("<a:Receiver><a:string>bob</a:string></a:Receiver><a:Title>Re:Trip to Torino"
                + "</a:Title><a:Text>Sure: 2 bags &amp; 1 box?</a:Text>") > 0);
    }

    /** Ticks a row of a multiple-choice list of the messages form. */
    private void tick(final unnamed.ChoiceGroup list, final int row) throws Exception {
        // The tick goes through onEventThread, not straight from the test thread.
        onEventThread(new Runnable() {
            public void run() {
                list.setSelectedIndex(row, true);
            }
        });
    }
}
