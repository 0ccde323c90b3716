/*
 * Runs an Apache FtpServer for tests on the loopback address with a single user. freePort picks a
 * port, and start then builds the listener, a user manager holding that one user, and starts the
 * server on that port.
 */
package info.cqs.remotefs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** The tests' FTP server on a loopback port, with one user who may write below home. */
public final class LocalFtpServer {

    private LocalFtpServer() {
    }

    /** A loopback port free at the moment */
    public static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket is closed on return, so the port is only free
        // until something else binds it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Starts a server on 127.0.0.1:port for the one user. */
    public static FtpServer start(int port, Path home, String name, String password) throws FtpException {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        // Only loopback connections can reach the server.
        lf.setServerAddress("127.0.0.1");
        lf.setPort(port);
        sf.addListener("default", lf.createListener());
        PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
        // Clear-text storage, so the password saved below is compared as given.
        umf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(home.toString());
        // Without WritePermission the user could only read and the tests' uploads and deletes
        // would be refused.
        user.setAuthorities(List.<Authority>of(new WritePermission()));
        sf.setUserManager(umf.createUserManager());
        // The user manager must be set on the factory first, since save goes through
        // getUserManager.
        sf.getUserManager().save(user);
        FtpServer server = sf.createServer();
        // start binds the port and throws FtpException when it is already taken.
        server.start();
        return server;
    }
}
