/*
 * Tests LoginStore against MicroEmulator's in-memory record store: every store is deleted before
 * each test, so a new LoginStore starts from a first run. Values are saved through one instance
 * and read back through a second, so the assertions only pass if the data reached the record
 * store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** LoginStore through MicroEmulator's record store (in memory). */
public class LoginStoreTest {
    @Before
    public void clean() throws Exception {
        MicroEmuTestSupport.init(new String[0]);
        // listRecordStores gives null when no store exists, which the loop condition checks before
        // reading the length.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
    }

    @Test
    public void firstRunGivesTheDefaults() {
        LoginStore store = new LoginStore();
        Settings settings = store.loadSettings();
        assertFalse(settings.autoLogin);
        assertFalse(settings.savePassword);
        assertFalse(store.hasCredentials());
    }

    @Test
    public void settingsAndCredentialsAreReadBack() {
        LoginStore store = new LoginStore();
        Settings settings = store.loadSettings();
        settings.autoLogin = true;
        settings.savePassword = true;
        store.saveSettings(settings);
        store.saveCredentials("anna", "secret");

        // A second instance, so the values can only come from the record store.
        LoginStore again = new LoginStore();
        assertTrue(again.loadSettings().autoLogin);
        assertTrue(again.loadSettings().savePassword);
        assertTrue(again.hasCredentials());
        assertEquals("anna", again.getUsername());
        assertEquals("secret", again.getPassword());
    }
}
