package unnamed;

/**
 * The name the program gives its text fields: a TextFieldItem, with the text under
 * the inherited getString/setString.
 */
public class TextField extends TextFieldItem {
    /**
     * Adds nothing to TextFieldItem; the arguments pass straight through.
     */
    public TextField(String label, String text, int maxLength, int constraints) {
        super(label, text, maxLength, constraints);
    }
}
