package unnamed;

/**
 * The login settings, kept by LoginStore.
 */
public class Settings {
    /**
     * Both start off, so nothing is logged in or saved until set.
     */
    public boolean autoLogin = false;
    public boolean savePassword = false;
}
