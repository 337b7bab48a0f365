package unnamed;

import java.util.Vector;

/**
 * list of item updates read from a document
 *
 */
public class Notification {
  public Vector items = null;

  private Notification() {
    items = new Vector();
  }

  public static Notification parse(XmlReader parser) {
    Notification res = new Notification();
    res.readItems(parser);

    return res;
  }

  /**
   * read the updated items
   * @param parser
   */
  public void readItems(XmlReader parser) {
    // Items are read until ItemUpdate.parse returns null; an empty document gives an empty list,
    // never null.
    ItemUpdate item = ItemUpdate.parse(parser);
    while (item != null) {
      this.items.addElement(item);
      item = ItemUpdate.parse(parser);
    }
  }
}
