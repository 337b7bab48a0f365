/*
 * Runs the program's login screen against the server through MidletDriver. The tests cover a
 * refused and then an accepted password, saved credentials that log in on a second start of
 * MainMIDlet, and a logout followed by a login with the server stopped and then an exit. The
 * LoginStore record store is deleted after each test, so saved credentials never start another
 * test already logged in.
 */
package velsabex;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Alert2;

/** Start, log in, settings, log out and exit. */
public class LoginTest extends MidletDriver {
    @Test
    public void aWrongPasswordIsRefusedThenTheRightOneShowsTheMenuAndTheNotifications() throws Exception {
        await("getLoginScreen");
        type(m.getUsernameField(), "anna");
        type(m.getPasswordField(), "wrong");
        command(m.getLoginCommand());
        // Polls until the title "Failure" appears or TIMEOUT passes. On a timeout, the assertion
        // below reports what was shown instead.
        for (long end = System.currentTimeMillis() + TIMEOUT; !"Failure".equals(display.getCurrent().getTitle())
                && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        assertEquals("Error,Login Failed", text(display.getCurrent()));
        // The dismiss command closes the failure alert before the real login.
        command(Alert2.DISMISS_COMMAND);
        login("anna");
        assertEquals("Wellcome anna", m.getWelcomeMenu().getTitle());
        assertEquals(1, m.sessionId);
    }

    @Test
    public void savedCredentialsAndSettingsLogInAtTheNextStart() throws Exception {
        await("getLoginScreen");
        type(m.getUsernameField(), "anna");
        type(m.getPasswordField(), "anna123");
        // Ticks row 0 of the save choice on the event thread, before the login that should store
        // the credentials.
        onEventThread(new Runnable() {
            public void run() {
                m.getSaveChoice().setSelectedIndex(0, true);
            }
        });
        command(m.getLoginCommand());
        alert(); // anna's notification
        menu(SETTINGS);
        await("getSettingsForm");
        onEventThread(new Runnable() {
            public void run() {
                m.getSettingsOptions().setSelectedIndex(0, true);
            }
        });
        command(m.getOkCommand());
        await("getWelcomeMenu");
        // dave books one of anna's travels: a notification for her next login
        fetch("Login?username=dave&password=dave123");
        fetch("Book?username=dave&travelId=2&departure=Milano&destination=Bologna&seats=1&deviation=0&notes=");

        // A new MainMIDlet with its own Display simulates the next start, and startApp is invoked
        // through MIDletBridge.
        m = new MainMIDlet();
        display = Display.getDisplay(m);
        MIDletBridge.getMIDletAccess(m).startApp();
        // the auto-login shows the menu, then the notifications it asks for: the test ends on their reply
        assertEquals(NOTIFICATION, alert());
        await("getWelcomeMenu");
        assertEquals("Wellcome anna", m.getWelcomeMenu().getTitle());
    }

    @Test
    public void logoutThenALoginWithTheServerGoneThenExit() throws Exception {
        login("anna");
        command(m.getLogoutCommand());
        await("getLoginScreen");
        // With the server stopped, the login must end in an error alert and return to the login
        // screen.
        server.stop();
        command(m.getLoginCommand());
        assertEquals("Error: the server cannot be reached", alert());
        await("getLoginScreen");
        // Exit is then confirmed by waiting until MIDletBridge no longer holds a context for m.
        deliver(m.getExitCommand());
        new Until() {
            boolean holds() {
                return MIDletBridge.getMIDletContext(m) == null;
            }
        }.await("the MIDlet destroyed");
    }

    @After
    public void forgetTheSavedLogin() throws Exception {
        try {
            RecordStore.deleteRecordStore("LoginStore");
        } catch (RecordStoreNotFoundException e) {
        }
    }
}
