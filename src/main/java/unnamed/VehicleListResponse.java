/*
 * Collects each a:VehicleInfo of a reply into one vector, in document order.
 */
package unnamed;

import java.util.Vector;

/**
 * The vehicles of a user, read until Vehicle.parse returns null.
 */
public class VehicleListResponse {
    /**
     * Never null; a reply without vehicles leaves it empty.
     */
    public Vector vehicles = new Vector();

    private VehicleListResponse() {
    }

    public static VehicleListResponse parse(XmlReader parser) {
        VehicleListResponse res = new VehicleListResponse();
        Vehicle vehicle = Vehicle.parse(parser);
        while (vehicle != null) {
            res.vehicles.addElement(vehicle);
            vehicle = Vehicle.parse(parser);
        }
        return res;
    }
}
