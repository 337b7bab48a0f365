/*
 * Reads one message from an XML pull reader. parse stops at the end of the document or at the
 * closing a:Message. Start tags are recorded only inside a:Message, and the text that follows a
 * tag fills the field that tag names. fromReader returns null when no text, title or sender was
 * found.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;

public class Message {
	private int messageId = 0;
	private String sender = null;
	private String text = null;
	private String title = null;
	StringBuffer receivers = new StringBuffer();
	private boolean priority;
	private boolean read;

	
	public static Message fromReader(XmlReader r) {
		Message msg = new Message();
		msg.parse(r);
		if(msg.getText() != null || msg.getTitle() != null || msg.getSender() != null) {
			return msg;
		} else {
			return null;
		}
	}
	
	private Message() {
		
	}
	
	public void parse(XmlReader r) {
		boolean done = false;
		boolean inReceivers = false;
		boolean inMessage = false;
		
		String lastTag = "";
		
		while(!done) {
			switch(r.next()) {
			case XmlPullParser.END_DOCUMENT: {
				done = true;
				break;
			}
			case XmlPullParser.START_TAG: {
				System.out.println(r.getName());
				
				if(r.getName().equals("a:Message")) {
					inMessage = true;
				}
				
				if(r.getName().equals("a:Receiver")) {
					inReceivers = true;
					// Each a:Receiver start clears the list, so only the last such element's text
					// is kept.
					receivers = new StringBuffer();
				}
			
				if(inMessage) {
					lastTag = r.getName();
				}
			
				break;
			}
			case XmlPullParser.END_TAG: {
				if(inMessage) {
					// break after actual message has ended
					if(r.getName().equals("a:Message")) {
						inMessage = false;
						done = true;
						break;
					}
				}
				
				if(r.getName().equals("a:Receiver")) {
					inReceivers = false;
				}
				
				// Any end tag clears the tag, so text that follows a nested child is not assigned.
				lastTag = "";
				break;
			}
			case XmlPullParser.TEXT: {
				if(inReceivers) {
					if(receivers.length() != 0) {
						// Several text parts are joined with commas: "a" and "b" give "a,b".
						receivers.append(',');
					}
					receivers.append(r.getText());
				}
				
				if(lastTag.equals("a:Id")) {
				   	// A non-numeric id makes parseInt throw NumberFormatException.
				   	messageId = Integer.parseInt(r.getText());
				}
				
				if(lastTag.equals("a:Sender")) {
					sender = r.getText();
				}
			
				if(lastTag.equals("a:Title")) {
					title = r.getText();
				}
			
				if(lastTag.equals("a:Text")) {
					text = r.getText();
				}
			
				if(lastTag.equals("a:Priority")) {
					// Only the text "true" sets the flag, and it is never cleared.
					if(r.getText().equals("true")) {
						priority = true;
					}
				}
			
				if(lastTag.equals("a:IsRead")) {
					if(r.getText().equals("true")) {
						read = true;
					}
				}
			
				break;
			}
			}
		}
	}
	
	public String getSender() {
		return sender;
	}
	
	public String getText() {
		return text;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getId() {
		return messageId;
	}
	
	/**
	 * Empty when no a:Receiver element has been parsed.
	 */
	public String getReceivers() {
		return receivers.toString();
	}
	
	public boolean isRead() {
		return read;
	}
	
}
