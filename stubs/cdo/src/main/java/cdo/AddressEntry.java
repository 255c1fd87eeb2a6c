/*
 * A plain stand-in for the CDO library on a Windows host with Exchange behind it, which this machine
 * lacks: the CDO AddressEntry object, here a message's sender.
 */
package cdo;

import java.io.IOException;

public class AddressEntry {
    private final String name;
    private final String address;

    AddressEntry(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** AddressEntry.Name */
    public String getName() throws IOException {
        return name;
    }

    /** AddressEntry.Address */
    public String getAddress() throws IOException {
        return address;
    }
}
