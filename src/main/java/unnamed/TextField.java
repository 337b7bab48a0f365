package unnamed;

/**
 * The name the program gives its text fields: a TextFieldItem, with the text under
 * getString/setString.
 */
public class TextField extends TextFieldItem {
    public TextField(String label, String text, int maxLength, int constraints) {
        super(label, text, maxLength, constraints);
    }

    public String getString() {
        return getText2();
    }

    public void setString(String text) {
        setText2(text);
    }
}
