/*
 * Drives the program through MidletDriver as the users anna and erik, moving through the friend
 * screens by commands and list selections. Each test checks the rows of every list, joined with
 * '|', and the text of every alert. Each step that changes screen is followed by await on the
 * getter of the screen expected next, before the following command is sent. The last test also
 * queries the server with fetch to check what a denied request left behind.
 */
package velsabex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Friends: the list, a friend's profile, remove, add, ban and unban, the requests both ways. */
public class FriendsTest extends MidletDriver {
    @Test
    public void aFriendsProfileThenRemovedAndAskedAgain() throws Exception {
        login("anna");
        menu(FRIENDS);
        await("getFriendList");
        // Each row reads "name FeedBack Point score"; at the start, anna's friend list holds bob
        // alone.
        assertEquals("bob FeedBack Point 3.5", text(m.getFriendList()));
        select(m.getFriendList(), 0);
        await("getProfileForm");
        assertEquals("bob", m.getUsernameProfileField().getString());
        command(m.getBackCommand());
        await("getFriendList");
        command(m.getRemoveFriendCommand());
        assertEquals("Friend removed", alert());
        command(m.getAddFriendCommand());
        await("getAddFriendForm");
        type(m.getAddFriendUsernameField(), "bob");
        // The same add command opens the add form from the list and then sends the request from
        // the form.
        command(m.getAddFriendCommand());
        assertEquals("Friend request sent", alert());
        command(m.getBackCommand());
        await("getFriendList");
        command(m.getFriendRequestsCommand());
        await("getFriendRequestsList");
        // bob, asked again after being removed, now appears in the request list alongside erik.
        assertEquals("bob FeedBack Point 3.5|erik FeedBack Point 0.0", text(m.getFriendRequestsList()));
    }

    @Test
    public void banThenTheBannedListAndUnban() throws Exception {
        login("anna");
        menu(FRIENDS);
        await("getFriendList");
        command(m.getBanFriendCommand());
        assertEquals("Friend banned", alert());
        command(m.getBannedListCommand());
        await("getBannedList");
        // After the ban, the banned list shows bob together with dave.
        assertEquals("bob FeedBack Point 3.5|dave FeedBack Point 1.0", text(m.getBannedList()));
        // Row 1 is dave, so after the unban only bob is left in the banned list.
        select(m.getBannedList(), 1);
        command(m.getUnbanCommand());
        assertEquals("User unbanned", alert());
        command(m.getBackCommand());
        await("getFriendList");
        command(m.getBannedListCommand());
        await("getBannedList");
        assertEquals("bob FeedBack Point 3.5", text(m.getBannedList()));
    }

    @Test
    public void requestsReceivedAcceptedAndDenied() throws Exception {
        login("anna");
        menu(FRIENDS);
        await("getFriendList");
        command(m.getFriendRequestNotificationsCommand());
        await("getFriendRequestNotificationsList");
        assertEquals("carl FeedBack Point 4.0", text(m.getFriendRequestNotificationsList()));
        select(m.getFriendRequestNotificationsList(), 0);
        // Accepting carl's request makes him one of anna's friends, as the friend list checked
        // below shows.
        command(m.getAcceptRequestCommand());
        assertEquals("Friend request accepted", alert());
        // Two Backs leave the notifications list and then the friend list, before the menu opens
        // the friends again.
        command(m.getBackCommand());
        command(m.getBackCommand());
        menu(FRIENDS);
        await("getFriendList");
        assertEquals("bob FeedBack Point 3.5|carl FeedBack Point 4.0", text(m.getFriendList()));

        command(m.getBackCommand());
        // Logging out and back in as erik switches user within the same MIDlet run.
        command(m.getLogoutCommand());
        login("erik");
        menu(FRIENDS);
        await("getFriendList");
        command(m.getFriendRequestNotificationsCommand());
        await("getFriendRequestNotificationsList");
        assertEquals("anna FeedBack Point 4.5", text(m.getFriendRequestNotificationsList()));
        select(m.getFriendRequestNotificationsList(), 0);
        command(m.getDenyRequestCommand());
        assertEquals("Friend request denied", alert());
        command(m.getBackCommand());
        await("getFriendList");
        command(m.getFriendRequestNotificationsCommand());
        await("getFriendRequestNotificationsList");
        // Once denied, the request leaves erik's notifications, and the list is empty.
        assertEquals("", text(m.getFriendRequestNotificationsList()));
        // The server's GetFriends reply for erik is an empty array, so the denied request added no
        // friend.
        assertEquals("<a:ArrayOfUserInfo xmlns:a=\"urn:carpool\"></a:ArrayOfUserInfo>", fetch("GetFriends?username=erik"));
    }
}
