// Stands in for net.sbbi.upnp.impls.InternetGatewayDevice (SBBI UPnPLib, not on Maven Central): hands on to org.bitlet.weupnp.
package net.sbbi.upnp.impls;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import net.sbbi.upnp.messages.UPNPResponseException;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.xml.sax.SAXException;

/**
 * A UPnP Internet gateway (router) found on the local network.
 */
public class InternetGatewayDevice {

    private final GatewayDevice device;

    private InternetGatewayDevice(GatewayDevice device) {
        this.device = device;
    }

    /**
     * Searches the local network for gateways.
     * @return the connected gateways, or null when none answered within timeout ms
     */
    public static InternetGatewayDevice[] getDevices(int timeout) throws IOException {
        GatewayDiscover discover = new GatewayDiscover();
        discover.setTimeout(timeout);
        try {
            discover.discover();
        } catch (SAXException | ParserConfigurationException ex) {
            throw new IOException("Unreadable gateway description", ex);
        }
        List<InternetGatewayDevice> found = new ArrayList<>();
        GatewayDevice valid = discover.getValidGateway();
        if (valid != null) {
            found.add(new InternetGatewayDevice(valid));
        }
        for (GatewayDevice d : discover.getAllGateways().values()) {
            if (d != valid) {
                found.add(new InternetGatewayDevice(d));
            }
        }
        return found.isEmpty() ? null : found.toArray(new InternetGatewayDevice[0]);
    }

    public RootDevice getIGDRootDevice() {
        return new RootDevice();
    }

    /**
     * @param remoteHost ignored (any host)
     * @param leaseDuration ignored (0, no expiry)
     */
    public boolean addPortMapping(String description, String remoteHost, int internalPort, int externalPort,
            String internalClient, int leaseDuration, String protocol) throws IOException, UPNPResponseException {
        try {
            return device.addPortMapping(externalPort, internalPort, internalClient, protocol, description);
        } catch (SAXException ex) {
            throw new UPNPResponseException("Unreadable gateway reply", ex);
        }
    }

    /** @param remoteHost ignored (any host) */
    public boolean deletePortMapping(String remoteHost, int externalPort, String protocol) throws IOException, UPNPResponseException {
        try {
            return device.deletePortMapping(externalPort, protocol);
        } catch (SAXException ex) {
            throw new UPNPResponseException("Unreadable gateway reply", ex);
        }
    }

    public String getExternalIPAddress() throws IOException, UPNPResponseException {
        try {
            String address = device.getExternalIPAddress();
            if (address == null) {
                throw new UPNPResponseException("The gateway gave no external address");
            }
            return address;
        } catch (SAXException ex) {
            throw new UPNPResponseException("Unreadable gateway reply", ex);
        }
    }

    /** The description of the gateway device */
    public class RootDevice {

        public String getModelName() {
            return device.getModelName();
        }

        public URL getDeviceDefLoc() {
            try {
                return new URL(device.getLocation());
            } catch (IOException ex) {
                return null;
            }
        }
    }
}
