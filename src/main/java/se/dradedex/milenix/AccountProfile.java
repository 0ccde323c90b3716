/*
 * Holds one upload account's connection settings: host, port, user, password, transfer protocol,
 * key file and web root. Most string setters pass their value through makeSafe, while the
 * password, passphrase and key path are stored as given. Several getters rewrite one host suffix
 * to another on every read, so a returned value can differ from the stored one. The password is
 * kept in plain form and converted to and from an XOR-masked hex string by setHexPassword and
 * getHexPassword. Identity rests on the stored name alone: toString, equals and hashCode all use
 * it.
 */
package se.dradedex.milenix;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import se.dradedex.util.annotations.Unbound;

public class AccountProfile
{
  /**
   * Mask byte XORed with every UTF-8 byte of the password in both hex conversions; both directions
   * must use the same value or decoding yields different text.
   */
  private static byte XOR_SALT = 31;
  /**
   * Initial value of ftpWebRootDirectory, which getFtpWebRootDirectory returns unchanged until a
   * setter replaces it.
   */
  public static final String VALUE_UNSET = "VALUE_UNSET";
  private String name = "";
  private String ftpServer = "";
  private int ftpPort = 21;
  private String ftpUser = "";
  private String ftpPassword = "";
  private boolean passiveMode = true;
  private TransferProtocol protocol = TransferProtocol.ftp;
  private boolean ftpForceUTF8 = true;
  private String ftpWebRootDirectory = VALUE_UNSET;
  private String webRootURL = "";
  private boolean showServerRootDirectory = false;
  private boolean protect = false;
  private boolean myjalbum = false;
  private String privateKeyPath = "";
  private String passphrase = "";

  /**
   * Set by setProtocol; once true, setSecureFtp no longer changes the protocol, so an explicit
   * protocol wins whichever order the two calls come in.
   */
  private boolean ignoreSecureSetting;
  /**
   * True after the name constructor or setHexPassword; the no-argument constructor leaves it
   * false, and it is read only through usingHexPassword.
   */
  private boolean useHexPassword;
  // Indicates that the server connection has been verified
  private boolean verified = false;
  
  
  public AccountProfile() {
  }
  
  public AccountProfile(String name){
    setName(name);
    useHexPassword = true;
  }
  
  /**
   * Returns empty for null and removes every < and >, so "a<b>c" becomes "abc".
   */
  private static String makeSafe(String name) {
    if(name == null) return "";
    name = name.replaceAll("<", "");
    name = name.replaceAll(">", "");
    return name;
  }
  
  public String getName() {
    // The suffix rewrite happens on each read; the field keeps what setName stored, and toString,
    // equals and hashCode use that stored form.
    return name.replaceAll(".myjalbum.net", ".milenix.net");
  }
  public void setName(String name) {
    this.name = makeSafe(name);
  }
  
  /**
   * Takes the name from getWebRootURL, which falls back to an address derived from the server when
   * no URL is set.
   */
  public void setName(){
    setName(getWebRootURL());
  }
  
  public String getFtpServer() {
    return ftpServer.replaceAll(".myjalbum.net", ".milenix.net");
  }
  public void setFtpServer(String ftpServer) {
    this.ftpServer = makeSafe(ftpServer);
  }
  public int getFtpPort() {
    return ftpPort;
  }
  public void setFtpPort(int ftpPort) {
    this.ftpPort = ftpPort;
  }

  public TransferProtocol getProtocol() {
    return this.protocol;
  }

  public void setProtocol(TransferProtocol protocol) {
    this.protocol = protocol;
    ignoreSecureSetting = true;
  }

  public String getFtpUser() {
    return ftpUser;
  }
  public void setFtpUser(String ftpUser) {
    this.ftpUser = makeSafe(ftpUser);
  }
  public String getFtpPassword() {
    return ftpPassword;
  }
  
  public void setFtpPassword(String ftpPassword) {
    this.ftpPassword = ftpPassword;
  }
  
  /**
   * Decodes hex pairs, XORs each byte with XOR_SALT and reads the bytes as UTF-8; see
   * fromHexString for odd-length and empty input.
   */
  public void setHexPassword(String hexPassword) {
    this.ftpPassword = fromHexString(hexPassword, XOR_SALT);
    useHexPassword = true;
  }
  
  boolean usingHexPassword(){
    return useHexPassword;
  }
  
  /**
   * For the password "a": byte 0x61 XOR 0x1F is 0x7E, giving "7e".
   */
  public String getHexPassword(){
    return toHexString(ftpPassword, XOR_SALT);
  }
  
  @Unbound
  public String getCid(){
    return AccountManager.getCid(this);
  }

  public void setSecureFtp(boolean secureFtp) {
    if(!ignoreSecureSetting) {
      this.protocol = secureFtp 
        ? TransferProtocol.sftp 
        : TransferProtocol.ftp;
    }
  }
  public boolean isSecureFtp() {
    // Any protocol other than plain ftp counts as secure, not only sftp.
    return this.protocol != TransferProtocol.ftp;
  }
  public boolean isPassiveMode() {
    return passiveMode;
  }
  public void setPassiveMode(boolean passiveMode) {
    this.passiveMode = passiveMode;
  }
  public boolean isFtpForceUTF8() {
    return ftpForceUTF8;
  }
  public void setFtpForceUTF8(boolean forceUTF8) {
    this.ftpForceUTF8 = forceUTF8;
  }
  public String getFtpWebRootDirectory() {
    return ftpWebRootDirectory;
  }
  public void setFtpWebRootDirectory(String webRootDirectory) {
    this.ftpWebRootDirectory = makeSafe(webRootDirectory);
  }
  public String getWebRootURL() {
    if(webRootURL == null || webRootURL.length() == 0){
      return "http://" + getFtpServer().replaceAll("(ftp|ssh)\\.","www.");
    }
    return webRootURL.replaceAll(".myjalbum.net", ".milenix.net");
  }
  public void setWebRootURL(String webRootURL) {
    webRootURL = webRootURL.trim();
    if (!webRootURL.toLowerCase().startsWith("http://") &&
        !webRootURL.toLowerCase().startsWith("https://")) {
      webRootURL = "http://" + webRootURL;
    }
    // makeSafe runs after the prefix is added, so the stored URL is never null and holds no angle
    // brackets.
    this.webRootURL = makeSafe(webRootURL);
  }

  public boolean isShowServerRootDirectory() {
    return showServerRootDirectory;
  }

  public void setShowServerRootDirectory(boolean show) {
    this.showServerRootDirectory = show;
  }

  public boolean isProtected() {
    return protect;
  }
  public void setProtected(boolean protect) {
    this.protect = protect;
  }
  

  public boolean isMyjalbum() {
    return myjalbum;
  }
  public void setMyjalbum(boolean myjalbum) {
    this.myjalbum = myjalbum;
  }
  
  public String getPassphrase() {
    return this.passphrase;
  }
  
  public void setPassphrase(String passphrase) {
    this.passphrase = passphrase;
  }
  
  public String getPrivateKeyPath() {
    return this.privateKeyPath;
  }
  
  public void setPrivateKeyPath(String privateKeyPath) {
    this.privateKeyPath = privateKeyPath;
  }

  public boolean isVerified() {
    return verified;
  }

  public void setVerified(boolean verified) {
    this.verified = verified;
  }

  public String toString(){
    return name;
  }
  public boolean equals(Object o){
    if(o == null) return false;
    // Compares the stored name with the other object's toString, so any object whose text equals
    // the name, a plain String included, is equal to this profile; hashCode hashes the same name.
    return name.equals(o.toString());
  }
  public int hashCode(){
    return name.hashCode();
  }

  // Obfuscate of ftpPassword field
  private static String toHexString(String value, byte xorByte){
      byte[] bytes = null;
      try {
          StringBuilder sb = new StringBuilder();
          bytes = value.getBytes("UTF-8");
          for (int i = 0; i < bytes.length; ++i) {
              // The XOR result is an int; UTF-8 bytes above 0x7F are negative, so toHexString
              // gives eight digits, and the leading "0" pads single-digit values. Keeping the last
              // two characters handles both: 0x05 gives "05", and a sign-extended byte gives its
              // low two digits.
              String hex = "0" + Integer.toHexString(bytes[i] ^ xorByte);
              sb.append(hex.substring(hex.length()-2, hex.length()));
          }
          return sb.toString();
      } catch (UnsupportedEncodingException ex) {
      }
      return null;
  }

  private static String fromHexString(String hex, byte xorByte) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Steps two characters at a time, so a trailing odd character is skipped and an empty string
    // gives an empty password; a non-hex pair throws NumberFormatException from parseInt.
    for (int i = 0; i < hex.length() - 1; i += 2) {
        out.write(Integer.parseInt(hex.substring(i, (i + 2)), 16) ^ xorByte);
    }
    try {
        return new String(out.toByteArray(), "UTF-8");
    } catch (UnsupportedEncodingException ex) {
        throw new RuntimeException(ex);
    }
  }
}
