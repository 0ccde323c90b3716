/*
 * Runs the album-sharing web server on top of JettyHttpServer and keeps its settings and share
 * list in an XML file through saveSettings and loadSettings. start applies the chosen request-log
 * mode before the server comes up. ensurePortMapping asks the router for a port mapping, and
 * getExternalAddress finds and caches the public address. albumAccessTest uses that address to
 * check whether the PingServlet can be reached, first directly and then through the site's share
 * proxy. Status messages from start, stop and the port mapping are passed on to the registered
 * StatusListeners.
 */
package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sbbi.upnp.messages.UPNPResponseException;

import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.RequestLogWriter;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import se.dradedex.milenix.event.StatusListener;
import se.dradedex.net.JettyHttpServer;
import se.dradedex.net.NetUtil;
import se.dradedex.net.PortMapping;
import se.dradedex.net.PortMappingListener;
import se.dradedex.net.Share;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.XMLDocument;
import se.dradedex.util.BeanBinder;

public class ShareBean extends JettyHttpServer implements PortMappingListener {

  public static final String NO_LOGGING="no", CONSOLE_LOGGING="console", FILE_LOGGING="file";

  /**
   * Resolved once when the class loads; both saveSettings and loadSettings use this file.
   */
  static final File settingsFile=Config.getConfigFile("shares.xml", ".milenix-sharing.xml");

  private PortMapping portMapping=null;
  /**
   * Copy-on-write list. add and remove put in a new Vector, so a dispatch loop keeps walking the
   * list it read at its start.
   */
  private transient Vector statusListeners;

  private String externalAddress;
  private String hostName="localhost";
  private boolean autoStart;
  private boolean doPortMapping=true;

  // Log settings
  private String logType=NO_LOGGING;
  private String logFileName="albumsharing.log";
  private String formatString="%{client}a - %u %t \"%r\" %s %O \"%{Referer}i\" \"%{User-Agent}i\"";
  /**
   * Built from the default format and the default RequestLogWriter; updateLogger replaces it
   * whenever logging is on.
   */
  private CustomRequestLog logger=new CustomRequestLog(new RequestLogWriter(), formatString);

  boolean loopbackAccessOk=false;
  boolean accessViaProxyOk=false;

  public ShareBean() {
    // Takes a free port at construction; a port attribute read by loadSettings can replace it
    // later.
    setPort(NetUtil.getFreeServerPort());
  }

  public String getLogType() {
    return logType;
  }

  public void setLogType(String logType) {
    this.logType=logType;
  }

  public String getLogFileName() {
    return logFileName;
  }

  public void setLogFileName(String logFileName) {
    this.logFileName=logFileName;
  }

  /**
   * Reads the format from the live logger, so a value given to setLogFormatString only shows here
   * after updateLogger has rebuilt the logger.
   */
  public String getLogFormatString() {
    return logger.getFormatString();
  }

  public void setLogFormatString(String formatString) {
    this.formatString=formatString;
  }

  /**
   * Any logType other than "no" or "console" is treated as file logging to logFileName.
   */
  public void updateLogger() {
    if (logType.equals(NO_LOGGING)) {
      // Removes the request log and keeps the old logger object, so getLogFormatString still
      // reports that logger's format.
      server.setRequestLog(null);
      return;
    }
    if (logType.equals(CONSOLE_LOGGING)) {
      logger=new CustomRequestLog(s -> System.out.println(s), formatString);
    }
    else {
      logger=new CustomRequestLog(new RequestLogWriter(logFileName), formatString);
    }
    server.setRequestLog(logger);
  }


  public boolean isAutoStart() {
    return autoStart;
  }
  public void setAutoStart(boolean autoStart) {
    this.autoStart=autoStart;
  }

  public boolean isDoPortMapping() {
    return doPortMapping;
  }

  public void setDoPortMapping(boolean doPortMapping) {
    this.doPortMapping=doPortMapping;
  }

  @Override
  public void start() throws Exception {
    // Runs before super.start so the request log is set on the server before it starts serving.
    updateLogger();
    super.start();
    fireStatusChanged("Web server started");
  }

  @Override
  public void stop() throws Exception {
    super.stop();
    fireStatusChanged("Web server stopped");
  }

  /**
   * Call this after any port change. An existing mapping is moved to the current port. A new
   * mapping is made only when the local host address is site-local, such as 192.168.x.x; a public
   * address needs none.
   */
  public void ensurePortMapping() throws UPNPResponseException, IOException {
    if (portMapping != null) {
      if (portMapping.getPort() != getPort()) {
        portMapping.setMapping(getPort());
      }
    }
    else {
      if (InetAddress.getLocalHost().isSiteLocalAddress()) {
        // Registers this bean as the listener, so the mapping's messages reach statusChanged and
        // then every StatusListener.
        portMapping=new PortMapping("MileNix album sharing", getPort(), this);
      }
    }
  }

  private String getExternalAddressFromWeb() throws IOException {
    URL url=new URL(MileNixSite.getInstance().getCheckIpUrl());
    Object o=url.getContent();
    BufferedReader reader=new BufferedReader(new InputStreamReader((InputStream) o));
    String s=reader.readLine();
    return s.substring(s.indexOf(':')+1, s.indexOf("</body>")).trim();
  }

  public String getExternalAddress() throws UPNPResponseException, IOException {
    // Worked out once and then cached, so a port mapping set up later does not change an address
    // already found.
    if (externalAddress == null) {
      if (portMapping != null)
        externalAddress=portMapping.getExternalAddress();
      else {
        if (InetAddress.getLocalHost().isSiteLocalAddress())
          externalAddress=getExternalAddressFromWeb();
        else
          externalAddress=InetAddress.getLocalHost().getHostAddress();
      }
    }
    return externalAddress;
  }

  public String getHostName() {
    return hostName;
  }
  public void setHostName(String hostName) {
    this.hostName=hostName;
  }

  public boolean albumAccessTest() {
    try {
      // Set to true first, so a successful direct test leaves the proxy flag true without trying
      // the proxy.
      accessViaProxyOk=true;
      String url1="http://"+getExternalAddress()+":"+getPort()+"/PingServlet";
      // The direct attempt gets a 700 ms connect timeout and the proxy attempt gets 2000 ms.
      loopbackAccessOk=albumAccessTest(new URL(url1), 700);
      if (loopbackAccessOk) return true;
      // The proxy URL is the target URL written after the proxy prefix.
      String url2=MileNixSite.getInstance().getShareProxyUrl()+"http://"+getExternalAddress()+":"+getPort()+"/PingServlet";
      accessViaProxyOk=albumAccessTest(new URL(url2), 2000);
      return accessViaProxyOk;
    }
    catch (IOException | UPNPResponseException ex) {
      ex.printStackTrace();
      return false;
    }
  }

  private boolean albumAccessTest(URL url, int timeout) {
    try {
      // A plain socket connect with a timeout comes first, so an unreachable host fails quickly
      // before the HTTP request.
      try (Socket sock=new Socket()) {
        int port=url.getPort();
        // A URL without a port reports -1, so the HTTP default of 80 is used.
        if (port == -1) port=80;
        sock.connect(new InetSocketAddress(url.getHost(), port), timeout);
      }
      HttpURLConnection conn=(HttpURLConnection) url.openConnection();
      
      Object o=conn.getContent();
      BufferedReader reader=new BufferedReader(new InputStreamReader((InputStream) o));
      String s=reader.readLine();
      // Passes only when the first response line is exactly this marker text.
      return "mileNix album sharing".equals(s);
    }
    catch (IOException e) {
      return false;
    }
  }

  /**
   * Overwrites the whole file with the port, the sharing flags and one share element for each
   * share.
   */
  public void saveSettings() throws IOException {
    try (PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter(settingsFile)))) {
      
      Element sharing=new Element("sharing");
      sharing.setAttribute("port", getPort());
      sharing.setAttribute("hostName", hostName);
      sharing.setAttribute("autoStart", autoStart);
      sharing.setAttribute("doPortMapping", doPortMapping);
      sharing.setAttribute("logType", logType);
      sharing.setAttribute("logFileName", logFileName);

      Iterator it=getShares().iterator();
      while (it.hasNext()) {
        Share share=(Share) it.next();
        Element el=new Element("share");
        el.setAttribute("uri", share.uri);
        el.setAttribute("localPath", share.localPath);
        el.setAttribute("active", share.active);
        el.setAttribute("passwordProtect", share.passwordProtect);
        el.setAttribute("userName", share.userName);
        el.setAttribute("password", share.password);
        sharing.addContentElement(el);
      }

      XMLDocument doc=new XMLDocument(sharing);
      out.print(doc.serialize());
    }
  }

  public void loadSettings() throws IOException, ElementException {
    try {
      Set<Share> shares=new TreeSet<>();
      // With no file, the current settings and shares stay as they are.
      if (!settingsFile.exists()) return;
      try (InputStream is=new FileInputStream(settingsFile)) {
        InputSource input=new InputSource(is);
        XPath xpath=XPathFactory.newInstance().newXPath();
        Node sharingNode=(Node) xpath.evaluate("/sharing", input, XPathConstants.NODE);
        if (sharingNode != null) {
          Map<String, String> attrs=new HashMap<>();
          NamedNodeMap nnm=sharingNode.getAttributes();
          for (int i=0; i < nnm.getLength(); i++) {
            Node n=nnm.item(i);
            attrs.put(n.getNodeName(), n.getNodeValue());
          }
          // The attribute names written by saveSettings are passed to BeanBinder, which applies
          // them to this bean by name.
          BeanBinder.setProperties(this, attrs);

          // "//share" searches the whole document, not just the children of sharing.
          NodeList shareNodes=(NodeList) xpath.evaluate("//share", sharingNode, XPathConstants.NODESET);
          for (int i=0; i < shareNodes.getLength(); i++) {
            Node sn=shareNodes.item(i);
            // A missing attribute comes back from a string XPath as "", so a share can get empty
            // paths. "active" and "passwordProtect" are true only for the exact text "true".
            Share share=new Share((String) xpath.evaluate("@localPath", sn, XPathConstants.STRING),
                    (String) xpath.evaluate("@uri", sn, XPathConstants.STRING),
                    "true".equals(xpath.evaluate("@active", sn, XPathConstants.STRING)));
            share.passwordProtect="true".equals(xpath.evaluate("@passwordProtect", sn, XPathConstants.STRING));
            share.userName=(String) xpath.evaluate("@userName", sn, XPathConstants.STRING);
            share.password=(String) xpath.evaluate("@password", sn, XPathConstants.STRING);
            // Shares that the TreeSet orders as equal are kept only once.
            shares.add(share);
          }
          setShares(shares);
        }
      }
    }
    catch (XPathExpressionException ex) {
      // Wrapped so callers deal with a single IOException type.
      throw new IOException(ex);
    }
  }

   public synchronized void addStatusListener(StatusListener l) {
    // Adding a listener that is already registered does nothing.
    Vector v=statusListeners == null ? new Vector(2) : (Vector) statusListeners.clone();
    if (!v.contains(l)) {
      v.addElement(l);
      statusListeners=v;
    }
  }

  public synchronized void removeStatusListener(StatusListener l) {
    if (statusListeners != null && statusListeners.contains(l)) {
      Vector v=(Vector) statusListeners.clone();
      v.removeElement(l);
      statusListeners=v;
    }
  }

  protected void fireStatusChanged(String msg) {
    if (statusListeners != null) {
      Vector listeners=statusListeners;
      int count=listeners.size();
      for (int i=0; i < count; i++)
        ((StatusListener) listeners.elementAt(i)).statusChanged(msg);
    }
  }

  @Override
  public void statusChanged(String msg) {
    fireStatusChanged(msg);
  }
}
