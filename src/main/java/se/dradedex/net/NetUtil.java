package se.dradedex.net;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.Optional;

public class NetUtil
{
    private NetUtil()
    {
    }
    
    /**
     * A URL counts as local when it is a file URL, names a loopback host literally, or matches
     * this machine's detected network address.
     */
    public static boolean isLocal(URL url)
    {
        String host= url.getHost() ;
        return url.getProtocol().equals("file") || host.equals("127.0.0.1") || host.equals("localhost") || host.equals(getLocalHostAddress()) ;
    }
    
    /**
     * Gets the local host address in the local network. No external communication is used by this function so 'offline', but it may still fail in certain network configurations.
     * @return The local host address or '127.0.0.1' if non other address could be determined
     */
    public static String getLocalHostAddress()
    {
        // It works by opening a socket from a local address, but we don't have to actually send any packages, so in that sense it is 'offline', too.
        try (final DatagramSocket datagramSocket= new DatagramSocket())
        {
            // Connecting a UDP socket sends no datagram. It only makes the OS pick the outgoing
            // interface, whose address is read next.
            datagramSocket.connect(InetAddress.getByName("8.8.8.8"), 12345) ;
            String hostAddress= datagramSocket.getLocalAddress().getHostAddress() ;
            // No bound address; fall back to the first IPv4 address of en0
            if ("0.0.0.0".equals(hostAddress))
            {
                Optional<InetAddress> address = NetworkInterface.getByName("en0").inetAddresses().filter(a -> a.getClass() == Inet4Address.class).findFirst() ;
                return address.orElseThrow().getHostAddress() ;
            }
            return hostAddress ;
        } 
        catch (UnknownHostException | SocketException | UncheckedIOException | NoSuchElementException | NullPointerException ex) 
        {
            try
            {
                return InetAddress.getLocalHost().getHostAddress() ;
            }
            catch (NoSuchElementException | NullPointerException | UnknownHostException ex2) 
            {
                return "127.0.0.1" ;
            }
        }
    }
    
    /**
     * Probes upward from suggestedPort, one recursive call per busy port: 8080 busy and 8081 free
     * gives 8081. The socket is closed again, so the port is only known to have been free at the
     * time of the check.
     */
    public static int getFreeServerPort(int suggestedPort)
    {
        try
        {
            ServerSocket socket= new ServerSocket(suggestedPort) ;
            int result= suggestedPort ;
            socket.close() ;
            return result ;
        }
        catch (IOException ex)
        {
            return getFreeServerPort(suggestedPort + 1) ;
        }
    }
    
    /**
     * Return a port number based on the local ip address [o0].[o1].[o2].[o3]:
     * 5000 + o3, or 5001 if the local address is unknown.
     * @return A port number for the local ip
     */
    public static int getFreeServerPort()
    {
        int port= 5001 ;
        byte[] ip= null ;
        try
        {
          ip = InetAddress.getLocalHost().getAddress() ;
          port= 5000 + (ip[3] & 0xff) ;
        }
        catch(UnknownHostException uhe)
        {}
        boolean firstOk= true ;
        return port ;
    }
}
