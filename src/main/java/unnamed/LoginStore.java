/*
 * Loads the login record once in the constructor and rewrites the whole record on each save, so
 * the in-memory fields match the store after a successful save. The constructor and save() must
 * read and write the four values in the same order. Store errors are only logged, so a failed load
 * leaves the defaults in place and a failed save leaves memory and store out of step.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the login settings and the saved credentials in a record store of its own, as one
 * record: autoLogin, savePassword, username, password ("" when none is saved).
 */
public class LoginStore {
    /**
     * Shared by the constructor and save(); both open it with create set to true, so the store
     * exists after first use.
     */
    private static final String STORE_NAME = "LoginStore";

    private Settings settings = new Settings();
    /**
     * An empty username makes hasCredentials() return false.
     */
    private String username = "";
    private String password = "";

    public LoginStore() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            // On first run the store is empty, so the defaults are kept.
            if (rs.getNumRecords() > 0) {
                // MIDP record IDs start at 1, and save() only ever writes that first record.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                // This read order must match the write order in save(); changing one without the
                // other misreads the record.
                settings.autoLogin = in.readBoolean();
                settings.savePassword = in.readBoolean();
                username = in.readUTF();
                password = in.readUTF();
            }
        } catch (Exception e) {
            // Fields read before a failure, such as an end-of-stream error on a short record, keep
            // their new values and the rest keep their defaults.
            Debug.log("LoginStore: " + e);
        } finally {
            close(rs);
        }
    }

    /**
     * The defaults (no auto-login, no saved password) until settings are saved.
     */
    public Settings loadSettings() {
        return settings;
    }

    public boolean hasCredentials() {
        // Only the username counts, so credentials exist even when the saved password is "".
        return username.length() > 0;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void saveSettings(Settings settings) {
        // Keeps the caller's object by reference, so later changes to it reach memory but are not
        // written until the next save.
        this.settings = settings;
        save();
    }

    public void saveCredentials(String username, String password) {
        this.username = username;
        this.password = password;
        save();
    }

    private void save() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(settings.autoLogin);
            out.writeBoolean(settings.savePassword);
            out.writeUTF(username);
            out.writeUTF(password);
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            // A fresh store gets the record through addRecord, which gives it ID 1; later saves
            // overwrite that ID.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (IOException e) {
            Debug.log("LoginStore: " + e);
        } catch (RecordStoreException e) {
            Debug.log("LoginStore: " + e);
        } finally {
            close(rs);
        }
    }

    /**
     * Accepts null, for the case where opening the store failed; a close error is only logged.
     */
    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            Debug.log("LoginStore: " + e);
        }
    }
}
