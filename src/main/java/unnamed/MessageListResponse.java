package unnamed;

import java.util.Vector;

/**
 * MessageList contains messages
 *
 */
public class MessageListResponse {
  private MessageListResponse() {
    messages = new Vector();
  }

  public Vector messages = null;

  public static MessageListResponse parse(XmlReader parser) {
    MessageListResponse res = new MessageListResponse();
    res.readObjects(parser);

    return res;
  }

  /**
   * Messages are read until Message.fromReader returns null; the list is empty, not null, if there are
   * none.
   */
  public void readObjects(XmlReader parser) {
    Message message = Message.fromReader(parser);
    while (message != null) {
      this.messages.addElement(message);
      message = Message.fromReader(parser);
    }
  }
}
