package apps.r.compass;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A saved place: its name and position in decimal degrees.
 */
class PageItem {

    private final String name;
    private final double latitude;
    private final double longitude;

    PageItem(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads the fields in the order write() puts them.
     */
    PageItem(DataInput in) throws IOException {
        this(in.readUTF(), in.readDouble(), in.readDouble());
    }

    void write(DataOutput out) throws IOException {
        out.writeUTF(name);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    String getName() {
        return name;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }
}
