/*
 * Asks a UPnP internet gateway on the local network to forward a TCP port to this host, and
 * removes that forward on request or at JVM exit. The constructor searches for gateways, takes the
 * first one found and maps the given port at once; setMapping can later move the mapping to
 * another port. Each successful mapping registers a shutdown hook, and an explicit delete removes
 * it. An optional listener receives status text at each step.
 */
package se.dradedex.net;

import java.io.IOException;
import java.net.InetAddress;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

public class PortMapping
{
    private String description ;
    private int port ;
    private String externalAddress ;
    private InternetGatewayDevice gateway ;
    private boolean mapped= false ;
    private Thread deletePortMappingHook ;
    private PortMappingListener listener ;

    public PortMapping(String _description, int _port) 
        throws IOException, UPNPResponseException
    {
        this(_description, _port, null) ;
    }
    
    public PortMapping(String _description, int _port, PortMappingListener _listener) 
        throws IOException, UPNPResponseException
    {
        description= _description ;
        listener= _listener ;
        int discoveryTimeout= 5000 ; // 5 secs to receive a response from devices
        if (listener != null) listener.statusChanged("Searching for gateway...") ;
        InternetGatewayDevice[] IGDs= InternetGatewayDevice.getDevices(discoveryTimeout) ;
        // A null array means no gateway answered within the timeout, and the constructor throws.
        if (IGDs != null)
        {
            // use the first device found
            gateway= IGDs[0] ;
            if (listener != null) listener.statusChanged("Found device " + gateway.getIGDRootDevice().getModelName() + " out of " + IGDs.length + " devices") ;
            System.out.println("Gateway def loc: " + gateway.getIGDRootDevice().getDeviceDefLoc());
            setMapping(_port) ;
        }
        else
            throw new IOException("No UPnP enabled gateway found") ;
    }
    
    public int getPort()
    {
        return port ;
    }
    
    public void setMapping(int _port)
        throws UPNPResponseException, IOException
    {
        // A current mapping is deleted first so that only one port stays forwarded.
        if (mapped) deletePortMapping() ;
        port= _port ;
        String localHostIP= InetAddress.getLocalHost().getHostAddress() ;

        // The same number is used for the external and internal port, with this host's address as
        // the target; mapped records whether the gateway accepted it.
        mapped= gateway.addPortMapping(description, null, port, port, localHostIP, 0, "TCP") ;
        if (mapped)
        {
            // a shutdown hook deletes the port mapping when the program exits
            deletePortMappingHook= new Thread()
            {
                @Override
                public void run()
                {
                    deletePortMapping(false) ;
                }
            } ;
            Runtime.getRuntime().addShutdownHook(deletePortMappingHook);
            if (listener != null) listener.statusChanged("Port " + port + " mapped to " + localHostIP) ;
        }
    }
    
    public String getExternalAddress()
        throws IOException, UPNPResponseException
    {
        // Asked of the gateway once and cached for later calls.
        if (externalAddress == null) externalAddress= gateway.getExternalIPAddress() ;
        return externalAddress ;
    }

    public boolean deletePortMapping()
    {
        return deletePortMapping(true) ;
    }
    
    /**
     * Deletes the mapping for the current port. The shutdown hook calls this with removeHook false
     * because the JVM refuses to remove hooks once shutdown has begun.
     */
    private boolean deletePortMapping(boolean removeHook)
    {
        if (removeHook && deletePortMappingHook != null)
        {
            Runtime.getRuntime().removeShutdownHook(deletePortMappingHook) ;
            deletePortMappingHook= null ;
        }
        try
        {
            boolean success= gateway.deletePortMapping(null, port, "TCP") ;
            // After a failed delete mapped stays true, so the next setMapping tries the delete
            // again.
            mapped= !success ;
            if (success && listener != null) listener.statusChanged("Deleted port mapping for port " + port) ;
            return success ;
        }
        catch (UPNPResponseException unused)
        {
        }
        catch (IOException e)
        {
        }
        // Gateway errors are swallowed and reported as false, leaving mapped unchanged.
        return false ;
    }
}
