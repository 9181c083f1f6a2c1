/*
 * Socket factory for the jConnect driver that opens SSL sockets through the JVM's default
 * SSLSocketFactory. The Properties overload of createSocket limits the protocols and reads the
 * peer certificate chain. It then checks the first certificate's first subject value against the
 * host name and its validity dates, and starts the handshake; any failure returns null.
 * createBSocket instead enables cipher suites listed in numbered properties. The other inherited
 * overloads return null, and the handshake callback does nothing.
 */
package com.velvedex.ncw.datasource;

import com.velvedex.wave.utility.Utility;
import com.sybase.jdbcx.SybSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.X509Certificate;

/**
 * SSL socket factory used by the jConnect driver for ObjectServer connections.
 */
public class SybaseSSLSocketFactory extends javax.net.ssl.SSLSocketFactory implements SybSocketFactory,
    HandshakeCompletedListener {
  /**
   * Read timeout in milliseconds, set only on sockets from the Properties overload of
   * createSocket.
   */
  private static int SSL_SOCKET_TIMEOUT = 10000;

  public SybaseSSLSocketFactory() {
  }

  /**
   * Default protocols and cipher suites; createBSocket falls back to this when no cipher suites
   * are configured.
   */
  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    SocketFactory sf = SSLSocketFactory.getDefault();
    Socket s = sf.createSocket(host, port);
    return s;
  }

  private Vector tokenise(String source, String delimiter) {
    Vector parts = new Vector();
    String part = null;

    source = source.trim();
    // Example: "CN=objsrv1,O=Org" split on "," gives ["CN=objsrv1", "O=Org"]; the text after the
    // last delimiter is always added as the final part.
    while (source.indexOf(delimiter) > 0) {
      part = source.substring(0, source.indexOf(delimiter));
      part = part.trim();
      source = source.substring(part.length() + 1, source.length());
      source = source.trim();
      parts.add(part);
    }
    parts.add(source);

    return parts;
  }

  /*
   * Creates a TLSv1.2 or TLSv1.3 socket to the target host, checks the host name and
   * validity dates of the server certificate and starts the handshake. Return null if
   * connection failed
   */
  public Socket createSocket(String host, int port, Properties properties) throws UnknownHostException, IOException {
      try {
          // Only these two protocol versions are enabled on the socket.
          String[] protocols = {"TLSv1.2", "TLSv1.3"};
          SocketFactory factory = SSLSocketFactory.getDefault();
          SSLSocket s = (SSLSocket) factory.createSocket(host, port);
          s.setSoTimeout(SSL_SOCKET_TIMEOUT);
          s.setEnabledProtocols(protocols);
          // to generate handshake Exception
          try {
              // getSession runs the handshake if needed, so a failure is only logged here. The
              // same call below then throws again, and the outer catch returns null.
              s.getSession().getPeerCertificateChain();
          } catch (Exception ex) { // Log this in debug message
               Utility.printStackTrace(ex);
              Utility.debug(1, ex.getMessage());
          }

          X509Certificate[] certChain = s.getSession().getPeerCertificateChain();
          String dn, cn_, CN;

          // An empty or absent chain means no server certificate to check, so no socket is
          // returned.
          if (certChain == null || certChain.length <= 0)
              return null;
          int i=0;
              // Only the first certificate in the chain, the peer's own, is examined.
              dn = certChain[i].getSubjectDN().getName();
              // Extract the CN value from the first RDN of the subject
              Vector dns = tokenise(dn, ",");
              // Example: "CN=objsrv1,O=Org" gives "CN=objsrv1", then "objsrv1". A first part
              // without "=" makes get(1) throw, which the outer catch turns into null.
              cn_ = (String) dns.get(0);
              Vector _cns = tokenise(cn_, "=");
              CN = (String) _cns.get(1);

              Date current = new Date();
              // The compared value is taken from the first part of the subject whatever its
              // attribute; the comparison ignores case but has no wildcard handling.
              boolean validName = CN.equalsIgnoreCase(host);
              if (!validName) {
                  return null;
              }

              /*
               * Compare current time w/ NotBefore and NotAfter attributes
               * of the Objectserver Certificate
               */
              if (!(certChain[i].getNotBefore().before(current) && certChain[i].getNotAfter().after(current))) {
                  // Reached unless the current time lies strictly after NotBefore and strictly
                  // before NotAfter.
                  return null;
              }

          s.addHandshakeCompletedListener(this);
          s.startHandshake();
          return s;
      } catch(Exception e) {
          // Every exception, including the declared IOException, yields null instead of
          // propagating to the driver.
          return null;
      }

  }

  /*
   * Translate the appropriate properties (e.g. host, port and cipher_suite_x)
   * into a socket created by the default javax.net.ssl.SSLSocketFactory for
   * use in connecting to the target host.
   */
  public Socket createBSocket(String host, int port, Properties props) throws IOException, UnknownHostException {
    Vector cipherSuites = new Vector();
    String cipherSuiteVal = null;
    int cipherIndex = 1;

    // The post-increment leaves cipherIndex two past the last suite found. With no CIPHER_SUITES_1
    // it ends at 2, and with _1 and _2 it ends at 4. A gap in the numbering stops the scan.
    while ((cipherSuiteVal = props.getProperty("CIPHER_SUITES_" + cipherIndex++)) != null) {
        cipherSuites.addElement(cipherSuiteVal);
    }
    if (cipherIndex <= 2) {
      return createSocket(host, port);
    } else {
      String[] enableThese = new String[cipherSuites.size()];
      cipherSuites.copyInto(enableThese);

      SocketFactory sf = SSLSocketFactory.getDefault();
      Socket s = sf.createSocket(host, port);
      ((SSLSocket) s).setEnabledCipherSuites(enableThese);
      return s;
    }
  }


   /**
    * Both suite lists are reported as null rather than as arrays.
    */
   public String[] getDefaultCipherSuites() { return null; }
   public String[] getSupportedCipherSuites() { return null; }

   /**
    * This overload and the three that follow create no socket and return null.
    */
   public Socket createSocket(String host, int port, InetAddress localAddress,
                              int localPort) throws IOException,
       UnknownHostException
   {
           return null;
   }

   public Socket createSocket(InetAddress host, int port,
                              InetAddress localAddress, int localPort) throws
       IOException
   {
           return null;
   }

   public Socket createSocket(Socket socket, String host, int port,
                              boolean autoClose) throws IOException
   {
           return null;
   }

   public Socket createSocket(InetAddress host, int port) throws
       IOException
   {
           return null;
   }
  public void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {

  }
}
