package unnamed;

import java.util.Hashtable;

/**
 * A user's vehicle; also the vehicle of a travel stage.
 */
public class Vehicle {
    private int id;
    private String brand;
    private String model;
    private int seats;

    private Vehicle() {
    }

    /**
     * Reads the next a:VehicleInfo; returns null when none was left before the end of the
     * document.
     */
    public static Vehicle parse(XmlReader parser) {
        // Skips whatever comes before the next a:VehicleInfo element.
        Hashtable f = parser.readRecord("a:VehicleInfo");
        if (f == null) {
            return null;
        }
        Vehicle res = new Vehicle();
        // VehicleID and Seats must be present and numeric, or parseInt throws out of parse.
        res.id = Integer.parseInt((String) f.get("a:VehicleID"));
        res.brand = (String) f.get("a:Brand");
        res.model = (String) f.get("a:Model");
        res.seats = Integer.parseInt((String) f.get("a:Seats"));
        return res;
    }

    public int getId() {
        return id;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    /** 0 means no limit. */
    public int getSeats() {
        return seats;
    }
}
