/*
 * Builds client SSL sockets for Sybase JDBC connections from the key store and trust store
 * settings in the connection properties, while JVM system properties choose FIPS mode and how
 * stored passphrases are decrypted. createSocket decrypts each passphrase, loads both stores
 * through loadStore, and hands them to key and trust manager factories. It then opens the socket
 * from an SSLContext whose protocol depends on FIPS mode. Checked security and store errors are
 * printed rather than thrown, so a caller can receive null instead of a socket.
 */
package com.ibm.tivoli.ncw.datasource;

import com.ibm.tivoli.ncw.security.AESCryptoHelper;
import com.ibm.tivoli.ncw.security.AESException;
import com.ibm.tivoli.ncw.security.PasswordEncryptionException;
import com.velvedex.wave.utility.Utility;
import com.sybase.jdbcx.SybSocketFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Implements the Sybase driver's SybSocketFactory hook and holds no instance state, so one object
 * can serve any number of createSocket calls.
 */
public class SybaseSSLSocketFactory implements SybSocketFactory {

	/**
	 * This constant has "none" password encryption algorithm setting
	 */
	public static final String PWD_ENCRYPTION_NONE = "none";

	/**
	 * This constant has "aes" password encryption algorithm setting
	 */
	public static final String PWD_ENCRYPTION_AES = "aes";

	/**
	 * This constant has "fips" password encryption algorithm setting
	 */
	public static final String PWD_ENCRYPTION_FIPS = "fips";

	/**
	 * This constant has FIPS mode setting
	 */
	public static final String WEBTOP_FIPS_MODE_OFF = "off";

	/**
	 * This constant has FIPS mode setting
	 */
	public static final String WEBTOP_FIPS_MODE_ON = "on";

	/**
	 * This constant has SSL protocol name. It is used when FIPS mode is OFF.
	 */
	public static final String TRANSPORT_PROTOCOL_SSL = "SSL";

	/**
	 * This constant has TLS protocol name. It is used when FIPS mode is ON.
	 */
	public static final String TRANSPORT_PROTOCOL_TLS = "TLS";

	public SybaseSSLSocketFactory() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sybase.jdbcx.SybSocketFactory#createSocket(java.lang.String,
	 * int, java.util.Properties)
	 */
	public Socket createSocket(String host, int port, Properties props) throws IOException, UnknownHostException {
		SSLContext sslContext = null;
		SSLSocket sslsocket = null;
		// Both mode settings are lower-cased before they are compared, so webtop.fips=ON or
		// webtop.password.encryption=FIPS still match the lower-case constants; fipsSecLocation is
		// read only by the fips branches.
		try {

			// checking for webtop.fips property, WEBTOP_FIPS_MODE_OFF by default.
			String fipsMode = System.getProperty("webtop.fips", WEBTOP_FIPS_MODE_OFF).toLowerCase();

			// checking webtop.password.encryption property,
			// this can be fips, aes or none (PWD_ENCRYPTION_NONE by default).
			String pwdEncrypted = System.getProperty("webtop.password.encryption", PWD_ENCRYPTION_NONE).toLowerCase();

			// Now check for fips location property.
			String fipsSecLocation = Utility.expandPath("fips.security.key", System.getProperty("fips.security.key", ""));

			// This passphrase is reused at kmf.init as the password of the private keys, so the
			// keys must share the store password.
			String passphraseKey = (String) props.get("javax.net.ssl.keyStorePassword");
			
			// With no password encryption configured, a non-empty passphrase is
			// still decrypted with the webtop security key.
			if (pwdEncrypted.equals(PWD_ENCRYPTION_NONE) && !passphraseKey.equals("")) {
				try {
					// If this decryption fails the error is only printed and the original string
					// is kept, so the none branch below then uses that text unchanged.
					passphraseKey = AESCryptoHelper.decryptWebtopPasswordFIPS(passphraseKey, AESCryptoHelper.getWebtopSecurityKeyPath());
				} catch (AESException e) {
					Utility.printStackTrace(e);
				}
			}							
				
			String keyStorePath = (String) props.get("javax.net.ssl.keyStore");
			String keyManagerType = (String) props.get("ssl.KeyManagerFactory.algorithm");
			String keyStoreType = (String) props.get("javax.net.ssl.keyStoreType");
			// The store type from the properties selects the KeyStore implementation; an unknown
			// type throws KeyStoreException, which ends the method with a null socket.
			KeyStore ksKey = KeyStore.getInstance(keyStoreType);
			
			try {
				// An empty key store path ignores the passphrase; load(null) in the else branch
				// initializes an empty key store, so no client key is offered.
				if (!keyStorePath.equals("")) {
					// With a null password the file is read without the store's integrity check.
					if (passphraseKey.length() == 0) {
						loadStore(ksKey, keyStorePath, null);
					} else {
						// Choice by setting, e.g.: none uses the value already decrypted above;
						// fips decrypts with the key at fips.security.key; aes with webtop.fips
						// off uses decryptWebtopPassword; aes with webtop.fips on, or aes with a
						// mode such as "maybe", or any other setting, throws
						// PasswordEncryptionException.
						if (pwdEncrypted.equals(PWD_ENCRYPTION_NONE))
							loadStore(ksKey, keyStorePath, passphraseKey.toCharArray());
						else if (pwdEncrypted.equals(PWD_ENCRYPTION_FIPS)) {
							passphraseKey = AESCryptoHelper.decryptWebtopPasswordFIPS(passphraseKey, fipsSecLocation);
							loadStore(ksKey, keyStorePath, passphraseKey.toCharArray());
						} else if ((pwdEncrypted.equals(PWD_ENCRYPTION_AES)) && (fipsMode.equals(WEBTOP_FIPS_MODE_OFF))) {
							passphraseKey = AESCryptoHelper.decryptWebtopPassword(passphraseKey);
							loadStore(ksKey, keyStorePath, passphraseKey.toCharArray());
						} else if ((pwdEncrypted.equals(PWD_ENCRYPTION_AES)) && (fipsMode.equals(WEBTOP_FIPS_MODE_ON))) {
							throw new PasswordEncryptionException("Webtop is running in FIPS mode. Only NONE or FIPS " + "password encryption settings are allowed " 
									+ "1. Please check webtop.password.encrypption property in server.init." + "\n2. Please check all algorithm attribute(s) in ncwDataSourceDefintions.xml");
					
						} else {
							throw new PasswordEncryptionException(
									"Only 'AES' and 'FIPS' encryption are supported." 
									+ " Please check webtop.password.encrypption property in server.init");
						}
					}
				}
				else {
					ksKey.load(null);
				}
			} catch (IOException e) {
				// These failures are printed only; the method carries on with ksKey in whatever
				// state the failed step left it.
				Utility.printStackTrace(e);
			} catch (AESException e) {
				Utility.printStackTrace(e);
			} catch (PasswordEncryptionException e) {
				Utility.printStackTrace(e);
			}

			// The trust passphrase goes through the same pre-decryption and the same five-way
			// choice as the key passphrase.
			String passphraseTrust = (String) props.get("javax.net.ssl.trustStorePassword");
			
			// With no password encryption configured, a non-empty passphrase is
			// still decrypted with the webtop security key.
			if (pwdEncrypted.equals(PWD_ENCRYPTION_NONE) && !passphraseTrust.equals("")) {
				try {
					passphraseTrust = AESCryptoHelper.decryptWebtopPasswordFIPS(passphraseTrust, AESCryptoHelper.getWebtopSecurityKeyPath());
				} catch (AESException e) {
					Utility.printStackTrace(e);
				}
			}				
			String trustStorePath = (String) props.get("javax.net.ssl.trustStore");
			String trustManagerType = (String) props.get("ssl.TrustManagerFactory.algorithm");
			String trustStoreType = (String) props.get("javax.net.ssl.trustStoreType");
			
			// If trustStorePath is not specified, the value of 'webtop.default.ssl.trustStore' is used.
			if (trustStorePath.equals("")) {
				trustStorePath = System.getProperty("webtop.default.ssl.trustStore");
				trustStoreType = System.getProperty("webtop.default.ssl.trustStoreType");
			}
			
			KeyStore ksTrust = KeyStore.getInstance(trustStoreType);
			
			try {
				// Unlike the key store, no branch here creates an empty store in place of reading
				// a file.
				if (passphraseTrust.length() == 0) {
					loadStore(ksTrust, trustStorePath, null);
				} else {
					if (pwdEncrypted.equals(PWD_ENCRYPTION_NONE))
						loadStore(ksTrust, trustStorePath, passphraseTrust.toCharArray());
					else if (pwdEncrypted.equals(PWD_ENCRYPTION_FIPS)) {
						passphraseTrust = AESCryptoHelper.decryptWebtopPasswordFIPS(passphraseTrust, fipsSecLocation);
						loadStore(ksTrust, trustStorePath, passphraseTrust.toCharArray());
					} else if ((pwdEncrypted.equals(PWD_ENCRYPTION_AES)) && (fipsMode.equals(WEBTOP_FIPS_MODE_OFF))) {
						passphraseTrust = AESCryptoHelper.decryptWebtopPassword(passphraseTrust);
						loadStore(ksTrust, trustStorePath, passphraseTrust.toCharArray());
					} else if ((pwdEncrypted.equals(PWD_ENCRYPTION_AES)) && (fipsMode.equals(WEBTOP_FIPS_MODE_ON))) {
						throw new PasswordEncryptionException("Webtop is running in FIPS mode. Only NONE or FIPS " 
								+ "password encryption settings are allowed." 
								+ "\n1. Please check webtop.password.encrypption property in server.init." 
								+ "\n2. Please check all algorithm attribute(s) in ncwDataSourceDefintions.xml");
					} else {
						throw new PasswordEncryptionException(
								"Only 'AES' and 'FIPS' encryption are supported." 
								+" Please check webtop.password.encryption property in server.init");
					}
				}
			} catch (IOException e) {
				Utility.printStackTrace(e);
			} catch (AESException e) {
				Utility.printStackTrace(e);
			} catch (PasswordEncryptionException e) {
				Utility.printStackTrace(e);
			}

			// Create key manager
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerType);
			// passphraseKey holds whatever the branches above left in it: the decrypted text on
			// success, or the original text if decryption failed.
			kmf.init(ksKey, passphraseKey.toCharArray());

			// Create trust manager
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(trustManagerType);
			// The certificates in the trust store decide which servers the handshake accepts.
			tmf.init(ksTrust);

			// Create SSL context

			if (fipsMode.equals("on")) {

				// In FIPS mode the context is TLS, and the socket's enabled suites are narrowed to
				// the three listed names.
				sslContext = SSLContext.getInstance(TRANSPORT_PROTOCOL_TLS);

				String[] cipherSuites = { "SSL_RSA_WITH_AES_128_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA" };
				// A null SecureRandom lets the provider choose its default randomness source.
				sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
				// Create the SSLSocketFactory
				SSLSocketFactory sslsocketfactory = sslContext.getSocketFactory();
				// Create the socket
				sslsocket = (SSLSocket) sslsocketfactory.createSocket(host, port);
				// Narrowing the suites after createSocket still takes effect because the handshake
				// has not started; it begins on first I/O or on startHandshake.
				sslsocket.setEnabledCipherSuites(cipherSuites);

			} else {
				// Outside FIPS mode SSL is tried first; an IllegalArgumentException from any of
				// these steps repeats them with a TLS context.
				try {
					// webtop.fips is off
					sslContext = SSLContext.getInstance("SSL");
					sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
					// Create the SSLSocketFactory
					SSLSocketFactory sslsocketfactory = sslContext.getSocketFactory();
					// Create the socket
					sslsocket = (SSLSocket) sslsocketfactory.createSocket(host, port);
				
				} catch (IllegalArgumentException e) {
					// Fall back to TLS if the SSL socket cannot be created.
					sslContext = SSLContext.getInstance("TLS");
					sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
					SSLSocketFactory sslsocketfactory = sslContext.getSocketFactory();	
					sslsocket = (SSLSocket) sslsocketfactory.createSocket(host, port);
				}
			}
		} catch (KeyManagementException e) {
			Utility.printStackTrace(e);
		} catch (KeyStoreException e) {
			Utility.printStackTrace(e);
		} catch (CertificateException e) {
			Utility.printStackTrace(e);
		} catch (UnrecoverableKeyException e) {
			Utility.printStackTrace(e);
		} catch (NoSuchAlgorithmException e) {
			Utility.printStackTrace(e);
		}
		// sslsocket is still null when a caught exception stops the steps before a socket is made;
		// a returned socket has not yet handshaken.
		return sslsocket;
	}

	/**
	 * Loads the file at path into ks; the finally closes the stream even when load throws, and
	 * that exception then reaches the caller.
	 */
	private static void loadStore(KeyStore ks, String path, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		FileInputStream in = new FileInputStream(path);
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
	}

}
