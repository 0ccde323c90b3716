/*
 * Serves local directories over HTTP with embedded Jetty, each under its own URI and optionally
 * behind HTTP Basic authentication, plus a ping servlet in a root context. The constructor sets up
 * one connector and an empty handler collection. setShares rebuilds that collection's children
 * from a share set and may be called before or after start; on a running server each new handler
 * is started as it is added. start registers a shutdown hook that stops the server at JVM exit,
 * and stop removes it again. Loading the class silences Jetty's logging.
 */
package se.dradedex.net;

import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.SameFileAliasChecker;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;

public class JettyHttpServer
{
    /**
     * Path of the ping servlet inside the root context that setShares adds after the share
     * contexts.
     */
    public static final String PING_SERVLET_URI= "/PingServlet";  

    /**
     * Runs once when the class loads and installs a Jetty logger whose methods all discard their
     * input, so Jetty components in this JVM log nothing from then on.
     */
    static
    {
        Log.setLog(new Logger()
        {
            @Override
            public String getName()
            {
                return "No logger" ;
            }

            @Override
            public void warn(String string, Object... os)
            {
            }

            @Override
            public void warn(Throwable thrwbl)
            {
            }

            @Override
            public void warn(String string, Throwable thrwbl)
            {
            }

            @Override
            public void info(String string, Object... os)
            {
            }

            @Override
            public void info(Throwable thrwbl)
            {
            }

            @Override
            public void info(String string, Throwable thrwbl)
            {
            }

            @Override
            public boolean isDebugEnabled()
            {
                // Reporting debug as off lets Jetty skip building debug messages at all.
                return false ;
            }

            @Override
            public void setDebugEnabled(boolean bln)
            {
            }

            @Override
            public void debug(String string, Object... os)
            {
            }

            @Override
            public void debug(String string, long l)
            {
            }

            @Override
            public void debug(Throwable thrwbl)
            {
            }

            @Override
            public void debug(String string, Throwable thrwbl)
            {
            }

            @Override
            public Logger getLogger(String string)
            {
                // Returning itself for every name keeps named child loggers silent as well.
                return this ;
            }

            @Override
            public void ignore(Throwable thrwbl)
            {
            }
        }) ;
    }
    
    protected Server server ;
    protected ServerConnector connector ;
    /**
     * Holds the last set passed to setShares; until then it is an empty sorted set.
     */
    private Set<Share> shares= new TreeSet<>() ;
    /**
     * Set by start and cleared by stop, so stop knows whether a hook is registered.
     */
    private Thread stopServerHook ;
    
    public JettyHttpServer()
    {
        server= new Server() ;
        connector= new ServerConnector(server) ;
        // Idle connections are closed after 30000 milliseconds, that is 30 seconds.
        connector.setIdleTimeout(30000) ;
        server.addConnector(connector) ;
        // The true flag makes the collection mutable while the server runs, which setShares relies
        // on to swap handlers on a started server.
        server.setHandler(new HandlerCollection(true)) ;
    }
    
    public String getHost()
    {
        return connector.getHost() ;
    }
    
    public void setHost(String host)
    {
        connector.setHost(host) ;
    }
    
    public void setPort(int port)
    {
        connector.setPort(port) ;
    }
    
    public int getPort()
    {
        return connector.getPort() ;
    }
    
    private static SecurityHandler basicAuth(String userName, String password, String realm)
     {
         HashLoginService loginService = new HashLoginService();
         UserStore userStore = new UserStore();
         userStore.addUser(userName, new Password(password), new String[]{"users"});
         loginService.setUserStore(userStore);
         loginService.setName(realm);
         Constraint constraint = new Constraint("BASIC", "users");
         constraint.setAuthenticate(true);

         ConstraintMapping cm = new ConstraintMapping();
         cm.setConstraint(constraint);
         cm.setPathSpec(realm + "/*");
 
         ConstraintSecurityHandler csh = new ConstraintSecurityHandler();
         csh.setAuthenticator(new BasicAuthenticator());
         csh.setRealmName(realm);
         csh.addConstraintMapping(cm);
         csh.setLoginService(loginService);
         return csh;
    }
    
    public void setShares(Set<Share> shares)
    {
        // Leaves the resource handlers' Cache-Control setting at Jetty's default.
        setShares(shares, null) ;
    }
    
    /**
     * Replaces every handler: old children are removed, then one context per active share is added
     * in the set's order, then the root context with the ping servlet. Inactive shares get no
     * handler. A share marked passwordProtect but lacking a user name or a password is served
     * without authentication.
     */
    public void setShares(Set<Share> shares, String cacheControl)
    {
        this.shares= shares ;

        // The new object is dropped at once; only its constructor runs.
        new PingServlet() ;
        
        HandlerCollection handlers= (HandlerCollection)server.getHandler() ;
        // Clears the handlers from any earlier call so the collection holds only the new ones.
        for(Handler h : handlers.getChildHandlers())
            handlers.removeHandler(h) ;
        for(Share share : shares)
        {
            if (!share.active) continue ;
            ServletContextHandler ch= new ServletContextHandler() ;
            ch.setContextPath(share.uri) ;
            ch.setResourceBase(share.localPath) ;
            // Lets a request through an aliased path only when it resolves to the same file as the
            // canonical path.
            ch.addAliasCheck(new SameFileAliasChecker()) ;
            ResourceHandler rh= new ResourceHandler() ;
            // A directory request gets no listing.
            rh.setDirAllowed(false) ;
            
            if (cacheControl != null) rh.setCacheControl(cacheControl) ;
            
            ch.setHandler(rh) ;
            Handler handler= ch ;
            if (share.passwordProtect && share.userName != null && share.password != null)
            {
                SecurityHandler sh= JettyHttpServer.basicAuth(share.userName, share.password, share.uri) ;
                sh.setHandler(ch) ;
                handler= sh ;
            }
            
            addHandler(handlers, handler) ;
        }
        // The root context has no sessions and uses the JVM temporary directory as its resource
        // base; its only servlet is the ping servlet.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS) ;
        context.setContextPath("/") ;
        context.setResourceBase(System.getProperty("java.io.tmpdir")) ;
        context.addServlet(PingServlet.class, PING_SERVLET_URI) ;
        addHandler(handlers, context) ;
    }
    
    private void addHandler(HandlerCollection handlers, Handler handler)
    {
        handlers.addHandler(handler) ;
        
        // Handlers added to a started server are not started for it, so each one is started
        // here. A failure is logged and the remaining handlers are still added.
        if (server.isStarted())
        {
            try
            {
                handler.start() ;
            }
            catch (Exception ex)
            {
                java.util.logging.Logger.getLogger(JettyHttpServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    public Set<Share> getShares()
    {
        // Returns the set object passed to setShares, not a copy; changing it does not touch the
        // handlers until setShares runs again.
        return shares ;
    }
    
    /**
     * The server is started before the hook is made, so if start throws, no hook is registered.
     * Each call registers a new hook and keeps only the newest in stopServerHook.
     */
    public void start() throws Exception
    {
        server.start() ;
        stopServerHook= new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // Any failure while stopping at JVM exit is ignored.
                    server.stop() ;
                }
                catch (Exception e) {}
            }
        } ;
        Runtime.getRuntime().addShutdownHook(stopServerHook) ;
    }
    
    public void stop() throws Exception
    {
        // Contexts that setShares added while running are not the server's own; made its own here,
        // they stop with it and start again on the next start().
        HandlerCollection handlers= (HandlerCollection)server.getHandler() ;
        for (Object h : handlers.getBeans()) handlers.manage(h) ;
        server.stop() ;
        // After removal the JVM no longer stops this server at exit; the null check covers stop
        // without a prior start.
        if (stopServerHook != null) Runtime.getRuntime().removeShutdownHook(stopServerHook) ;
        stopServerHook= null ;
    }
    
    public boolean isRunning()
    {
        // True only while the server is in the started state.
        return server.isStarted() ;
    }
}
