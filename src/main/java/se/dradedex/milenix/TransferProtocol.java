/*
 * Lists the transfer protocols, each with its default port; toString shows a localized label found
 * under "transferProtocol." plus the constant name, e.g. transferProtocol.ftps.
 */
package se.dradedex.milenix;

/**
 * A protocol to be used for FTP transferring.
 */
public enum TransferProtocol {
  ftp("ftp", 21), ftpes("ftp", 21), ftps("ftp", 990), sftp("sftp", 22), ftp4j("ftp", 21);

  private int defaultPort;
  private String protocol;

  TransferProtocol(String protocol, int defaultPort) {
    this.defaultPort = defaultPort;
    this.protocol = protocol;
  }

  @Override
  public String toString() {
    return Msg.get("transferProtocol." + name());
  }

  public int getDefaultPort() {
    return defaultPort;
  }
}
