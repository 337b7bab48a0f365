package unnamed;

/**
 * A request to the car-pooling service that cannot be made.
 */
public class ServiceException extends Exception {
    /**
     * Checked, so every caller of a service request has to catch or declare it.
     */
    public ServiceException(String message) {
        super(message);
    }
}
