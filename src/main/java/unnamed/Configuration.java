package unnamed;

/**
 * The application's configuration; MainMIDlet only declares a field of it.
 */
public class Configuration {
}
