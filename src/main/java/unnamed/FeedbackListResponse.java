package unnamed;

import java.util.Vector;

/**
 * A list of users with their feedback points (friends, banned users, friend requests), read
 * until UserProfile.parse returns null.
 */
public class FeedbackListResponse {
    public Vector users = new Vector();

    private FeedbackListResponse() {
    }

    /**
     * Reads users until UserProfile.parse returns null. A reader with no users gives an empty
     * list, never null.
     */
    public static FeedbackListResponse parse(XmlReader parser) {
        FeedbackListResponse res = new FeedbackListResponse();
        UserProfile user = UserProfile.parse(parser);
        while (user != null) {
            res.users.addElement(user);
            user = UserProfile.parse(parser);
        }
        return res;
    }
}
