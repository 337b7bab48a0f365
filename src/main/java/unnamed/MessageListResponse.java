package unnamed;

import java.util.Vector;

/**
 * MessageList contains messages
 *
 */
public class MessageListResponse {
  private MessageListResponse() {
    objects = new Vector();
  }

  public Vector objects = null;

  public static MessageListResponse parse(TravelDetails parser) {
    MessageListResponse res = new MessageListResponse();
    res.readObjects(parser);

    return res;
  }

  /**
   * Messages are read until Message.parse returns null; the list is empty, not null, if there are
   * none.
   */
  public void readObjects(TravelDetails parser) {
    Message obj = Message.parse(parser);
    while (obj != null) {
      this.objects.addElement(obj);
      obj = Message.parse(parser);
    }
  }
}
