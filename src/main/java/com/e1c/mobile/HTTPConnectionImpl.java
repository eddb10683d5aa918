/*
 * Performs one HTTP or HTTPS request for a native caller identified by a long handle, and reports
 * the status, headers, body chunks and errors back through static native callbacks. The native
 * side calls create, then sets headers, body, timeout, redirect count and credentials, and finally
 * calls sendRequest. sendRequest applies the settings, adds authorization, installs a cached SSL
 * socket factory and writes the body. It repeats that pass on 401 challenges and on 301/302
 * redirects, draining and reopening the connection each time. Basic, NTLM and Negotiate
 * authentication are supported, the last two through hand-built NTLMv2 messages. SSL settings are
 * cached statically, and all instances share one static transfer buffer guarded by a lock.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.Keep;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HTTPConnectionImpl {
	// Request headers stored as name/value pairs
	private List<String> requestHeaders = new ArrayList(10);

	/**
	 * setFixedLength calls this only on old HTTPS connections, passing the reflected engine field,
	 * its type and the body length cut to int.
	 */
	static native void NativeEngineSetFixedMode(Field field, HttpURLConnection conn, Class<?> fieldType, int length);
	/**
	 * createAuthenticateMessage passes the UTF-16LE password and a 16-byte array, which it then
	 * uses as the HMAC-MD5 key.
	 */
	static native void NativeCalcMD4(byte[] password, byte[] hash);

	/**
	 * Every callback receives nativeHandle as ctx. NativeWriteResult returning false makes
	 * drainResponse stop reading the body.
	 */
	static native void NativeAddResponseHeader(long ctx, String header);
	static native void NativeError(long ctx, String errorMsg, int code);
	static native void NativeResultStatus(long ctx, int status);
	static native boolean NativeWriteResult(long ctx, byte[] buffer, int length);
	static native void NativeSetEffectiveAuth(long ctx, int authFlags);

	/**
	 * Null after disconnect or when opening the URL failed. sendRequest, setBody, setBodyFromFile
	 * and setRedirectsNum then return without doing anything.
	 */
	private HttpURLConnection connection;
	/**
	 * Opaque context handed back unchanged to every Native* callback.
	 */
	private long nativeHandle;

	// authentication
	private int authFlags; // allowed methods
	/**
	 * Chosen method as a bit mask: 1 for Basic, bits within 0x84 for Negotiate, bits within 0x48
	 * for NTLM. Zero means nothing is chosen yet, and handleAuthChallenge then picks a method from
	 * the server's WWW-Authenticate list.
	 */
	private int effectiveAuth;
	private String username;
	private String password;

	/**
	 * Zero or negative means the 300000 ms default in applyRequestSettings.
	 */
	private int timeoutMs;
	/**
	 * Either a ByteArrayInputStream, which reconnectTo rewinds with reset, or a FileInputStream,
	 * which reconnectTo reopens from requestBodyFile.
	 */
	private InputStream requestBody;
	private File requestBodyFile; // a file body is closed after each send and opened again for a retry or redirect
	/**
	 * Zero stops followRedirect. A negative value is never decremented, so redirects are then
	 * followed without a limit.
	 */
	private int redirectsLeft;

	// Accepts any host name; used when certificate checking is off
	private static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		@Override
		@SuppressLint("BadHostnameVerifier")
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * Result of buildSslSettings shared through sslCache. A null hostnameVerifier leaves the
	 * connection's default verifier in place, and lastUsed drives eviction in getSslSettings.
	 */
	static class SslSettings {
		SSLSocketFactory socketFactory;
		HostnameVerifier hostnameVerifier;
		long lastUsed;
	}
	/**
	 * Keyed by the Base64 digest from computeCacheKey. It is only read or changed inside the
	 * synchronized getSslSettings.
	 */
	private static Map<String, SslSettings> sslCache = new HashMap<>();

	private String requestMethod;

	/**
	 * Entry point for the native side. If opening the URL throws, the error goes to NativeError
	 * and the object is still returned, with connection left null.
	 */
	@Keep
	public static HTTPConnectionImpl create(long nativeHandle, String url, String method) {
		return new HTTPConnectionImpl(nativeHandle, url, method);
	}

	private HTTPConnectionImpl(long nativeHandle, String url, String method) {
		Utils.logInfo("HTTPConnectionImpl( " + url + ", " + method + " )" );

		this.nativeHandle = nativeHandle;
		try {
			this.requestMethod = method;
			openConnection2( url );
		} catch (Exception e) {
			onError( e );
		}
	}

	/**
	 * Only creates the connection and does not connect it. A URL whose connection is not an
	 * HttpURLConnection fails the cast; the constructor reports that through onError. reconnectTo
	 * also uses this to open each new connection.
	 */
	public void openConnection2(String url) throws IOException {
		connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setDefaultUseCaches( false );
		connection.setUseCaches( false );
		// redirects are handled manually in followRedirect()
		connection.setInstanceFollowRedirects( false );
		connection.setDoInput( true ); // default true
	}

	/**
	 * Does nothing when the connection failed to open.
	 */
	@Keep
	public void setRedirectsNum(int redirectsNum) {
		if (connection != null) {
			connection.setInstanceFollowRedirects(redirectsNum != 0);
			redirectsLeft = redirectsNum;
		}
	}

	/**
	 * Falls back from the localized message to the plain message and then to toString, so the
	 * native side never receives a null text.
	 */
	private void onError( Exception e ) {
		Utils.logWarning(this + ".onError( " + e + " )");
		String errorMessage = e.getLocalizedMessage();
		if(errorMessage == null)
			errorMessage = e.getMessage();
		if(errorMessage == null)
			errorMessage = e.toString();

		// error code passed to native side: 28 timeout, 7 connect failure, 90 other
		int errorCode = 90;
		// SocketTimeoutException is a subclass of InterruptedIOException, so read and connect
		// timeouts map to 28.
		if( e instanceof InterruptedIOException )
			errorCode = 28;
		else if( e instanceof ConnectException )
			errorCode = 7;

		NativeError( nativeHandle, errorMessage, errorCode );
	}

	@Keep
	public void addRequestHeader(String headerName, String headerValue) {
		// Name and value are appended together to keep the pair order that applyRequestSettings
		// relies on.
		requestHeaders.add(headerName);
		requestHeaders.add(headerValue);
	}

	/**
	 * A non-zero effectiveAuth given here means the first pass of sendRequest already carries an
	 * Authorization header, with no discovery round trip.
	 */
	@Keep
	public void setAuth(int authFlags, int effectiveAuth, String username, String password) {
		this.authFlags = authFlags;
		this.effectiveAuth = effectiveAuth;
		this.username = username;
		this.password = password;
	}

	/**
	 * Bodies under 1024 bytes keep HttpURLConnection's default buffered mode. Larger ones use
	 * fixed-length streaming, which sends a Content-Length and writes straight to the socket. On
	 * KitKat and later the long overload is called by reflection, and any failure is ignored,
	 * which leaves the default mode.
	 */
	private void setFixedLength(long length) {
		if (length < 1024)
			return;

		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ) {
			try {
				HttpURLConnection.class.getMethod( "setFixedLengthStreamingMode", long.class ).invoke( connection, length );
			} catch ( Throwable ignored ) {
			}
		} else {
			connection.setFixedLengthStreamingMode( (int)length );
			// Old HTTPS implementations keep the streaming length in their engine object
			if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB && connection instanceof HttpsURLConnection ) {
				try
				{
					// Sets the length on a private field named httpsEngine. If that fails, only
					// the stack trace is printed.
					Field engineField = connection.getClass().getDeclaredField( "httpsEngine" );
					engineField.setAccessible( true );
					NativeEngineSetFixedMode( engineField, connection, engineField.getType(), (int)length );
				} catch ( Throwable ex ) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Keep
	public void setBody(byte[] bytes) {
		if (connection == null) return;
		// A null array leaves the request without a body, and nothing is reported.
		if (bytes == null) return;
		requestBody = new ByteArrayInputStream(bytes);
		connection.setDoOutput(true);
		setFixedLength(bytes.length);
	}

	@Keep
	public void setBodyFromFile(String path) {
		if (connection == null) return;
		File file = new File(path);
		// A missing or unreadable file leaves the request without a body, and no error is
		// reported.
		if (!file.exists() || !file.canRead()) return;
		try {
			requestBody = new FileInputStream(file);
			// Kept so reconnectTo can open the file again, because writeRequestBody closes the
			// stream after each send.
			requestBodyFile = file;
			connection.setDoOutput(true);
			setFixedLength(file.length());
		} catch (FileNotFoundException e) {
			onError(e);
		}
	}

	@Keep
	public void setTimeout(int value) {
		// Read in applyRequestSettings and used for both the connect timeout and the read timeout.
		timeoutMs = value;
	}

	/**
	 * Shared by all instances. Every loop that reads into it (reconnectTo, writeRequestBody,
	 * drainResponse) holds ioLock, so concurrent requests take turns copying.
	 */
	private static byte[] transferBuffer = new byte[10000];
	private static final Object ioLock = new Object();
	/**
	 * Reads the response code to finish the current exchange, discards its body, disconnects, and
	 * opens url. It then re-arms the body so the next pass of sendRequest can send it again.
	 * Method, headers and credentials are not copied here; the next pass reapplies them.
	 */
	private void reconnectTo(String url) throws IOException {
		InputStream drain = null;
		int responseCode = connection.getResponseCode();
		try {
			try {
				// Read out the response body of the old connection before reconnecting
				drain = connection.getInputStream();
			} catch (IOException e) {
				// For a 2xx response whose input stream fails, the exception is swallowed and
				// nothing is drained.
				if (responseCode < 200 || responseCode >= 300) {
					drain = connection.getErrorStream();
				}
			}
			if (drain != null)
				synchronized (ioLock) {
					while (drain.read(transferBuffer) != -1);
				}
		} finally {
			if (drain != null) {
				try {
					drain.close();
				} catch (IOException ignored) {
				}
			}
		}
		disconnect();
		openConnection2(url);
		if (requestBody != null) {
			connection.setDoOutput(true);
			// A file body was closed by writeRequestBody, so it is reopened. A byte array body is
			// rewound with reset, which returns a ByteArrayInputStream to its start because no
			// mark is ever set.
			if (requestBody instanceof FileInputStream) requestBody = new FileInputStream(requestBodyFile);
			else requestBody.reset();
			// Relies on available() giving the remaining size of the freshly reopened or rewound
			// stream.
			setFixedLength(requestBody.available());
		}
	}

	/**
	 * When a provider is given, the certificate comes from the same provider as the store it is
	 * put into. The stream is closed even when parsing throws.
	 */
	private static X509Certificate parseCertificate(byte[] certBin, Provider provider)
			throws CertificateException {
		InputStream stream = null;
		try {
			CertificateFactory factory;
			if (provider != null) {
				factory = CertificateFactory.getInstance("X.509", provider);
			} else {
				factory = CertificateFactory.getInstance("X.509");
			}
			stream = new ByteArrayInputStream(certBin);
			return (X509Certificate) factory.generateCertificate(stream);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	// send general

	private void applyRequestSettings() throws ProtocolException {
		// Must run before anything connects. It runs at the start of every pass, because
		// reconnectTo always leaves a fresh, unconfigured connection.
		connection.setRequestMethod(requestMethod);

		// Example: with timeoutMs at 0, both timeouts become 300000 ms. With 15000, both become
		// 15000 ms.
		int to = timeoutMs > 0 ? timeoutMs : 300000; // 5 min
		connection.setConnectTimeout(to);
		connection.setReadTimeout(to);

		// On API 14 through 18 only, the request asks the server to close the connection after the
		// response.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			connection.setRequestProperty( "Connection",
					"Close" );
		}

		if (requestHeaders.size() > 0) {
			for (int i = 0; i < requestHeaders.size(); i += 2) {
				connection.addRequestProperty(requestHeaders.get(i),
						requestHeaders.get(i + 1));
			}
		}
	}

	// CERTS

	// Cache key: MD5 over all SSL settings
	private static String computeCacheKey(byte[] pfx, String pfxPassword,
										  boolean verifyServer, byte[][] certs) throws NoSuchAlgorithmException {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			if (pfx != null) md5.update(pfx);
			if (pfxPassword != null) md5.update(pfxPassword.getBytes("UTF-8"));
			md5.update((byte) (verifyServer ? 1 : 0));
			if (certs != null) {
				for (byte[] cert: certs) {
					if (cert != null) md5.update(cert);
				}
			}
			return android.util.Base64.encodeToString(md5.digest(), android.util.Base64.NO_WRAP);
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	}

	/**
	 * The client key store first tries the platform default type and falls back to PKCS12 on any
	 * failure. Trusted certificates go into an empty store and are copied into the key store too.
	 * If certs is null, certStore stays null and TrustManagerFactory.init(null) uses the system's
	 * default trust.
	 */
	private static SslSettings buildSslSettings(
			byte[] pkcs, String pkcsPassword, boolean verifyServer, byte[][] certs)
			throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		KeyStore keyStore = null;
		if ( pkcs != null ) {
			try {
				keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
				keyStore.load( new ByteArrayInputStream( pkcs ), pkcsPassword != null ? pkcsPassword.toCharArray() : null );
			} catch (Exception ex)
			{
				// fall back to PKCS12
				keyStore = KeyStore.getInstance( "PKCS12" );
				keyStore.load( new ByteArrayInputStream( pkcs ), pkcsPassword != null ? pkcsPassword.toCharArray() : null );
			}
		}

			KeyStore certStore = null;
			if (certs != null) {
				certStore = KeyStore.getInstance(KeyStore.getDefaultType());
				certStore.load(null, null);
				for ( int i = 0; i < certs.length; ++i ) {
					X509Certificate certObj = parseCertificate( certs[i], certStore.getProvider() );
					certStore.setCertificateEntry( "a" + i, certObj );
					if ( keyStore != null ) keyStore.setCertificateEntry( "a" + i, certObj );
				}
				// Supplying any certificates turns verification on, even if the caller passed
				// false.
				verifyServer = true;
			}

		SslSettings settings = new SslSettings();

		// Нет сертификатов, не проверять хост
		if (!verifyServer) settings.hostnameVerifier = hostnameVerifier;

		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		// An absent password unlocks the key store as an empty string. With no key store, no
		// client certificate is offered.
		keyManagerFactory.init( keyStore, keyStore != null ? ( pkcsPassword != null ? pkcsPassword : "" ).toCharArray() : null );

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		trustManagerFactory.init( certStore );
		TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
		// With verification off, only the first X509TrustManager is replaced by a
		// TrustManagerWrapper around it.
		if (!verifyServer) {
			for (int i = 0; i < trustManagers.length; ++i)
				if (trustManagers[i] instanceof X509TrustManager) {
					trustManagers[i] = new TrustManagerWrapper((X509TrustManager) trustManagers[i]);
					break;
				}
		}

		// A null SecureRandom makes the context use its default source.
		SSLContext sslContext = SSLContext.getInstance( "TLS" );
		sslContext.init( keyManagerFactory.getKeyManagers(), trustManagers, null );
		settings.socketFactory = sslContext.getSocketFactory();

		return settings;
	}

	/**
	 * Looks up or builds the settings, stamps their lastUsed with the current time, and evicts
	 * every entry last used more than 1800000 ms earlier. Example: an entry stamped at t is
	 * dropped by a call at t+1800001, but kept at t+1800000. The returned entry has a difference
	 * of 0, so it is never evicted.
	 */
	private static synchronized SslSettings getSslSettings(byte[] pfx, String pfxPassword,
											  boolean verifyServer, byte[][] certs) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		String cacheKey = computeCacheKey(pfx, pfxPassword, verifyServer, certs);
		SslSettings results = sslCache.get(cacheKey);
		if (results == null) {
			results = buildSslSettings(pfx, pfxPassword, verifyServer, certs);
			sslCache.put(cacheKey, results);
		}
		results.lastUsed = System.currentTimeMillis();
		// Drop entries not used for a long time
		Iterator<Map.Entry<String, SslSettings>> it = sslCache.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, SslSettings> entry = it.next();
			SslSettings setting = entry.getValue();
			if (results.lastUsed - setting.lastUsed > 1800000) { // 30 min
				it.remove();
			}
		}
		return results;
	}

	private void applySsl(byte[] pfx, String pfxPassword,
						  boolean verifyServer, byte[][] certs)
			throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		// Plain HTTP connections ignore all SSL arguments.
		if (!(connection instanceof HttpsURLConnection)) return;

		SslSettings sslSettings = getSslSettings(pfx, pfxPassword, verifyServer, certs);
		HttpsURLConnection httpsCon = (HttpsURLConnection) connection;
		if ( sslSettings.hostnameVerifier != null ) httpsCon.setHostnameVerifier( sslSettings.hostnameVerifier );
		httpsCon.setSSLSocketFactory( sslSettings.socketFactory );
	}

	/**
	 * Does nothing unless a body was set and doOutput is on. getOutputStream connects and sends
	 * the headers, so every setting must already be applied. The body stream is closed in finally,
	 * which is why reconnectTo has to reopen or rewind it before another send.
	 */
	private void writeRequestBody() throws IOException {
		if ( requestBody == null || !connection.getDoOutput() )
			return;
		OutputStream out = null;
		try {
			out = connection.getOutputStream();
			synchronized ( ioLock ) {
				int bytesRead;
				while ( ( bytesRead = requestBody.read( transferBuffer ) ) != -1 ) {
					out.write( transferBuffer, 0, bytesRead );
				}
				out.flush();
			}
		} finally {
			if ( out != null ) {
				try {
					out.close();
				} catch ( IOException exIo ) {
				}
			}
			requestBody.close();
		}
	}

	/**
	 * Only 301 and 302 with a non-empty Location are followed; any other status, including other
	 * 3xx, becomes the final response. Example: with redirectsLeft at 2, two redirects bring it to
	 * 0, and a third 302 is delivered as the result.
	 */
	private boolean followRedirect() throws IOException {
		if (redirectsLeft == 0)
			return false;
		int responseCode = connection.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
			String newLocation = connection.getHeaderField("Location");
			if (newLocation != null && newLocation.length() > 0) {
				reconnectTo(newLocation);
				if (redirectsLeft > 0) --redirectsLeft;
				return true; // the request to the new location is sent in full, the last allowed one too
			}
		}
		return false;
	}

	// send NTLM

	/**
	 * Little-endian
	 */
	static void writeUInt16(OutputStream out, int value) throws IOException {
		// Writes the low byte first, so 0x1234 becomes the bytes 0x34, 0x12.
		out.write(value & 0xFF);
		out.write((value >> 8) & 0xFF);
	}

	/**
	 * Little-endian
	 */
	static void writeUInt32(OutputStream out, int value) throws IOException {
		// Example: 0x00088207 is written as the bytes 0x07, 0x82, 0x08, 0x00.
		writeUInt16(out, value & 0xFFFF);
		writeUInt16(out, (value >> 16) & 0xFFFF);
	}

	/**
	 * Writes the low 32 bits first, then the high 32 bits.
	 */
	static void writeUInt64(OutputStream out, long value) throws IOException {
		writeUInt32( out, (int)( value & 0xFFFFFFFFL ) );
		writeUInt32( out, (int)( ( value >> 32 ) & 0xFFFFFFFFL ) );
	}

	static void writeUtf16String(OutputStream out, String value) throws IOException {
		// Adds no length prefix or terminator, so "AB" becomes exactly 4 bytes.
		out.write(value.getBytes("UTF-16LE"));
	}

	/**
	 * Throws IOException if the stream ends before two bytes are read. The bytes 0x34, 0x12 give
	 * 0x1234.
	 */
	static int readUInt16(InputStream in) throws IOException {
		int a = in.read();
		int b = in.read();
		if (a == -1 || b == -1) throw new IOException();
		return b << 8 | a;
	}

	/**
	 * The result is a signed int, so values with the top bit set come back negative.
	 */
	static int readUInt32(InputStream in) throws IOException {
		int v = readUInt16(in);
		return readUInt16(in) << 16 | v;
	}

	/**
	 * The low half is masked because readUInt32 may return a negative int. Without the mask, sign
	 * extension would set all 32 upper bits.
	 */
	static long readUInt64(InputStream in) throws IOException {
		long v = readUInt32(in);
		return ((long)readUInt32(in)) << 32 | (v & 0xFFFFFFFFL);
	}

	/**
	 * Concatenates the parts as little-endian binary data; strings are written as UTF-16LE.
	 */
	private static byte[] buildMessage(Object ...parts) {
		// The boxed type of each part decides its width: Short gives 2 bytes, Integer 4, Long 8. A
		// plain literal such as 1 therefore takes 4 bytes, and (long)0 takes 8. Any other type
		// throws RuntimeException.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			for (Object part: parts) {
				if (part instanceof byte[]) {
					stream.write((byte[]) part);
				} else if (part instanceof Short) {
					writeUInt16(stream, (short) part);
				} else if (part instanceof Integer) {
					writeUInt32(stream, (int) part);
				} else if (part instanceof Long) {
					writeUInt64( stream, (long) part);
				} else if (part instanceof String) {
					writeUtf16String(stream, (String) part);
				}	else {
					throw new RuntimeException();
				}
			}
			stream.close();
		} catch (IOException e) { // in-memory stream
		}
		return stream.toByteArray();
	}

	/**
	 * NTLM NEGOTIATE message (type 1)
	 */
	private static byte[] createNegotiateMessage() {
		// Example size: 8-byte signature, 4-byte type, 4-byte flags and two empty 8-byte fields
		// make 32 bytes.
		return buildMessage(
				NTLMSSP_SIGNATURE,
				1,
				0x00088207, // NegotiateFlags
				(long)0, // DomainNameFields
				(long)0); // WorkstationFields
	}

	/**
	 * Parsed NTLM CHALLENGE message (type 2)
	 */
	static class NtlmChallenge {
		/**
		 * Stays null when the server sends a zero-length target name.
		 */
		String targetName;
		/**
		 * Rejects any message whose first 12 bytes are not the signature followed by type 2. The
		 * fixed part is then read in order: target name buffer (length, max length, offset),
		 * flags, 8-byte challenge, 8 reserved bytes, and the target info buffer and version only
		 * when their flags are set.
		 */
		NtlmChallenge(byte[] serverChallengeMessage) throws IOException {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(serverChallengeMessage);
			if (readUInt64(inputStream) != NTLMSSP_SIGNATURE
					|| readUInt32(inputStream) != 2) {
				throw new IOException();
			}

			// Security Buffer
			int nTargetNameLen = readUInt16( inputStream );
			readUInt16( inputStream ); // max length
			int targetNameOffset = readUInt32( inputStream ); // offset where the string data begins

			if( nTargetNameLen > 0 )
				targetName = new String( serverChallengeMessage, targetNameOffset, nTargetNameLen, "UTF-16LE" );
			int dwFlag = readUInt32(inputStream);
			serverChallenge = readUInt64(inputStream); // server challenge
			readUInt64( inputStream ); // reserved
			int nTargetInfoLen = 0;
			int targetInfoOffset = 0;
			if ( ( dwFlag & NTLMSSP_NEGOTIATE_TARGET_INFO ) != 0 ) {
				nTargetInfoLen = readUInt16( inputStream );
				readUInt16( inputStream ); // max length
				targetInfoOffset = readUInt32( inputStream );
			}

			if ( ( dwFlag & NTLMSSP_NEGOTIATE_VERSION ) != 0 ) {
				readUInt64( inputStream ); // version
			}

			if ( ( dwFlag & NTLMSSP_NEGOTIATE_TARGET_INFO ) != 0 ) {
				// The AV pairs are parsed from their offset and stop at MsvAvEOL. Without the
				// flag, avPairs stays empty and every getString returns null.
				avPairs.read( new ByteArrayInputStream( serverChallengeMessage, targetInfoOffset, serverChallengeMessage.length - targetInfoOffset ) );
			}
		}

		TaggedFields avPairs = new TaggedFields();

		/**
		 * Read as a little-endian long. buildMessage writes it back little-endian, so the server's
		 * original 8 bytes are reproduced exactly.
		 */
		long serverChallenge;
	}

	/**
	 * AV_PAIR list of an NTLM message, indexed by AvId.
	 */
	static class TaggedFields {
		/**
		 * One slot per AvId from 0 to 10. Each slot holds a String, an Integer, a byte[] or a Long
		 * depending on the id, or null when the id is absent.
		 */
		private Object[] values = new Object[11];

		void read(InputStream in) throws IOException {
			int entryType;
			// Each entry is a 2-byte id, a 2-byte length and that many value bytes. Ids outside
			// the listed cases have their bytes read and then discarded.
			while ((entryType = readUInt16(in)) != MsvAvEOL) {
				int entryLength = readUInt16(in);
				byte[] entryValues = new byte[entryLength];
				in.read(entryValues);
				switch (entryType) {
					case MsvAvNbComputerName:
					case MsvAvNbDomainName:
					case MsvAvDnsComputerName:
					case MsvAvDnsDomainName:
					case MsvAvDnsTreeName:
					case MsvAvTargetName:
						values[entryType] = new String(entryValues, "UTF-16LE");
						break;
					case MsvAvFlags:
						ByteBuffer bb = ByteBuffer.wrap(entryValues);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						values[entryType] = bb.getInt();
						break;
					case MsvAvChannelBindings:
					case MsvAvSingleHost:
						values[entryType] = entryValues;
						break;
					case MsvAvTimestamp:
						bb = ByteBuffer.wrap(entryValues);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						values[entryType] = bb.getLong();
						break;
				}
			}
		}

		/**
		 * Writes the entries in ascending id order, whatever order they were set in, and skips
		 * null slots. Each entry repeats the id, length and value layout that read expects.
		 */
		void write(OutputStream out) throws IOException {
			for (int i = 0; i < values.length; ++i) {
				if (values[i] == null) continue;
				writeUInt16(out, i);
				switch (i) {
					case MsvAvNbComputerName:
					case MsvAvNbDomainName:
					case MsvAvDnsComputerName:
					case MsvAvDnsDomainName:
					case MsvAvDnsTreeName:
					case MsvAvTargetName:
						String s = (String) values[i];
						byte[] bytes = s.getBytes("UTF-16LE");
						writeUInt16(out, bytes.length);
						out.write(bytes);
						break;
					case MsvAvFlags:
						writeUInt16(out, 4); // length in bytes
						writeUInt32(out, (int) values[i]);
						break;
					case MsvAvChannelBindings:
					case MsvAvSingleHost:
						byte[] hash = (byte[]) values[i];
						writeUInt16(out, hash.length);
						out.write(hash);
						break;
					case MsvAvTimestamp:
						writeUInt16(out, 8); // 8 len
						writeUInt64( out, (long)values[i] );
						break;
				}
			}

			// MsvAvEOL with zero length
			writeUInt32(out, 0);
		}

		/**
		 * Gives the encoded pairs, terminator included, as one array for embedding in a larger
		 * message.
		 */
		byte[] toBytes() throws IOException {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			write(stream);
			return stream.toByteArray();
		}

		/**
		 * Returns null for an absent id. The cast assumes the slot holds a String, which holds for
		 * the name ids.
		 */
		String getString(int index) {
			return (String) values[index];
		}
		void setString(int index, String value) {
			values[index] = value;
		}

		long getLong(int index) {
			// An absent value reads as 0.
			return values[index] == null ? 0 : (long)values[index];
		}
		void setLong(int index, long value) {
			values[index] = value;
		}
	}

	/**
	 * NTLMv2 AUTHENTICATE message (type 3)
	 */
	private byte[] createAuthenticateMessage(NtlmChallenge challenge)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException {

		// The 8 random bytes go into both the NTLMv2 blob and the LMv2 response.
		SecureRandom random = new SecureRandom();
		byte[] clientChallenge = new byte[8];
		random.nextBytes(clientChallenge);

		// Defaults to the NetBIOS domain from the challenge, used as sent.
		String domain = challenge.avPairs.getString(MsvAvNbDomainName);
		String userName = username;
		int ind;
		if ((ind = username.indexOf('\\')) != -1) {
			domain = userName.substring(0, ind).toUpperCase(); // Need upper case
			userName = userName.substring(ind + 1);
		} else if ((ind = username.lastIndexOf('@')) != -1) {
			domain = userName.substring(ind + 1).toUpperCase();
			userName = userName.substring(0, ind);
		}
		if (domain == null) domain = ""; // neither the user name nor the challenge names a domain

		byte[] pwHash = new byte[16];
		NativeCalcMD4(password.getBytes("UTF-16LE"), pwHash);
		Mac hmac = Mac.getInstance("HmacMD5");
		hmac.init(new SecretKeySpec(pwHash, hmac.getAlgorithm()));

		// NTLMv2 hash: HMAC-MD5 keyed by the NT hash over upper-case user name and domain
		byte[] userDomain = hmac.doFinal((userName.toUpperCase() + domain).getBytes("UTF-16LE"));

		// From here on the HMAC is keyed by the NTLMv2 hash. doFinal keeps the key, so the two
		// responses below both use it.
		hmac.init(new SecretKeySpec(userDomain, hmac.getAlgorithm()));

		// Windows NT time format: 100-ns intervals since 1601
		long timestamp = 10000 * (System.currentTimeMillis() + 11644473600000L);

		// The target info is rebuilt rather than copied, so only these six ids are carried over.
		// The timestamp is always written, as 0 if the server sent none.
		TaggedFields ntlmv2Target = new TaggedFields();
		ntlmv2Target.setString(MsvAvDnsTreeName, challenge.avPairs.getString(MsvAvDnsTreeName));

		ntlmv2Target.setString(MsvAvNbComputerName, challenge.avPairs.getString(MsvAvNbComputerName));
		ntlmv2Target.setString(MsvAvNbDomainName, challenge.avPairs.getString(MsvAvNbDomainName));
		ntlmv2Target.setString(MsvAvDnsComputerName, challenge.avPairs.getString(MsvAvDnsComputerName));
		ntlmv2Target.setString(MsvAvDnsDomainName, challenge.avPairs.getString(MsvAvDnsDomainName));
		ntlmv2Target.setLong(MsvAvTimestamp, challenge.avPairs.getLong(MsvAvTimestamp));

		byte[] ntlmv2TargetBin = ntlmv2Target.toBytes();

		// With Integer literals taking 4 bytes each, the blob is a 4-byte header, 4 zero bytes, an
		// 8-byte timestamp, an 8-byte client challenge and 4 zero bytes. That is 28 bytes before
		// the target info, followed by 4 more zero bytes.
		byte[] ntlmv2Digester = buildMessage(
				// blob header
				0x0000_0101,
				0,
				timestamp,
				clientChallenge,
				0,

				ntlmv2TargetBin,
				0
		);

		// The 16-byte proof is an HMAC over the 8-byte server challenge followed by the blob.
		byte[] ntlmv2Digest = hmac.doFinal(buildMessage(
				challenge.serverChallenge, ntlmv2Digester));

		// The NT response is the 16-byte proof followed by the same blob.
		byte[] ntlmv2Hash = buildMessage(ntlmv2Digest, ntlmv2Digester);

		// Clears any pending input; the key stays.
		hmac.reset();

		// LMv2 response
		byte[] lmChallengeResponse = hmac.doFinal(buildMessage(challenge.serverChallenge, clientChallenge));
		// The LMv2 response is a 16-byte HMAC plus the 8-byte client challenge, 24 bytes in all.
		byte[] lmResponse = buildMessage(lmChallengeResponse, clientChallenge);

		byte[] workstation = "WORKSTATION".getBytes("UTF-16LE");
		byte[] domainBytes = domain.getBytes("UTF-16LE");
		byte[] usernameBytes = userName.getBytes("UTF-16LE");

		// The fixed header is 64 bytes: an 8-byte signature, 4-byte type, five 8-byte
		// length/max/offset fields, an 8-byte empty session key field and 4-byte flags. The
		// payloads follow in field order, so with a 24-byte LM response the NT response starts at
		// offset 88.
		return buildMessage(
				NTLMSSP_SIGNATURE,
				3,

				// 1) LmChallengeResponseFields
				(short)lmResponse.length,
				(short)lmResponse.length,
				64,

				// 2) NtChallengeResponseFields
				(short)ntlmv2Hash.length,
				(short)ntlmv2Hash.length,
				64 + lmResponse.length,

				// 3) DomainNameFields
				(short)domainBytes.length,
				(short)domainBytes.length,
				64 + lmResponse.length + ntlmv2Hash.length,

				// 4) UserNameFields
				(short)usernameBytes.length,
				(short)usernameBytes.length,
				64 + lmResponse.length + ntlmv2Hash.length + domainBytes.length,

				// 5) WorkstationFields
				(short)workstation.length,
				(short)workstation.length,
				64 + lmResponse.length + ntlmv2Hash.length + domainBytes.length + usernameBytes.length,

				// EncryptedRandomSessionKeyFields (empty)
				0L,

				// NegotiateFlags
				0x00088205,

				lmResponse,
				ntlmv2Hash,
				domainBytes,
				usernameBytes,
				workstation
		);
	}

	/**
	 * Adds the Authorization header for the effective authentication method.
	 *
	 * @param out one-element holder; for NTLM it contains the server challenge, if any
	 */
	private void addAuthHeader(Object[] out) {
		// Adds nothing without a user name or a chosen method. For NTLM and Negotiate, an empty
		// holder sends the type 1 message and a parsed NtlmChallenge sends the type 3 message.
		// Basic credentials are encoded with the platform default charset and sent on every pass.
		if ( username == null || username.isEmpty() || effectiveAuth == 0 )
			return;

		String passwordStr = password == null ? "" : password;
		// basic
		if ( effectiveAuth == 1 ) {
			connection.addRequestProperty( "Authorization",
					"Basic " + android.util.Base64.encodeToString(
							( username + ":" + passwordStr ).getBytes(),
							android.util.Base64.NO_WRAP ) );
		} else if ( ( effectiveAuth & 0xcc ) != 0 ) {
			// Negotiate (0x84) or NTLM (0x48)
			String authType = ( effectiveAuth & 0x84 ) != 0 ? "Negotiate" : "NTLM";
			try
			{
				byte[] message;
				if ( out[0] == null ) message = createNegotiateMessage();
				else message = createAuthenticateMessage( (NtlmChallenge) out[0] );
				String propertyValue = authType + " " + android.util.Base64.encodeToString(
						message,
						android.util.Base64.NO_WRAP );
				connection.addRequestProperty( "Authorization", propertyValue );
			} catch ( Exception ex ) {
				// If building a message fails, the stack trace is printed and the request goes out
				// without an Authorization header.
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Handles a 401 response; returns true if the request has to be sent again.
	 */
	private boolean handleAuthChallenge(Object[] out) throws IOException {
		// On the first 401 with no method chosen, the first WWW-Authenticate entry whose scheme is
		// allowed wins. If none is allowed, the 401 becomes the result. Basic retries once, and
		// out[0] = this marks that retry. NTLM and Negotiate first resend with the type 1 message;
		// a later 401 carrying a token is parsed and answered with the type 3 message.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED)
			return false; // no challenge
		if ( authFlags == 0 )
			return false; // no auth allowed

		// choose our auth method if it is first time
		boolean needReconnect = false;
		if (effectiveAuth == 0) {
			needReconnect = true;
			for (String auth: connection.getHeaderFields().get("WWW-Authenticate")) {
				String method;
				int ind = auth.indexOf(' ');
				if (ind < 0) {
					method = auth;
				} else {
					method = auth.substring(0, ind);
				}
				if (method.equals("Negotiate")) {
					if((authFlags & 0x84) == 0) continue;
					// Keeps only the allowed bits. Example: authFlags 0x4D with a server offering
					// NTLM gives 0x4D & 0x48 = 0x48, which is reported to the native side.
					effectiveAuth = authFlags & 0x84;
					NativeSetEffectiveAuth(nativeHandle, effectiveAuth);
					break;
				} else if (method.equals("NTLM")) {
					if((authFlags & 0x48) == 0) continue;
					effectiveAuth = authFlags & 0x48;
					NativeSetEffectiveAuth(nativeHandle, effectiveAuth);
					break;
				} else if (method.equals("Basic")) {
					if((authFlags & 1) == 0)	continue;
					effectiveAuth = 1;
					NativeSetEffectiveAuth(nativeHandle, effectiveAuth);
					break;
				}
			}
		}

		if (effectiveAuth == 0 ||
				username == null || username.isEmpty())
			return false; // no auth enabled

		if (effectiveAuth == 1) {
			// When Basic was preset or already retried, the 401 is treated as final so the loop
			// cannot repeat.
			if (needReconnect && out[0] == null) {
				reconnectTo(connection.getURL().toString());
				out[0] = this;
				return true;
			}

			out[0] = this;
			return false;
		}

		// A method chosen just now means the failed request had no NTLM header, so the type 1
		// message is sent next.
		if (needReconnect) {
			reconnectTo(connection.getURL().toString());
			return true;
		} else {
			// Only the first WWW-Authenticate value is used. A bare scheme with no token ends the
			// loop with the 401 as the result.
			String authHeader = connection.getHeaderField("WWW-Authenticate");
			int ind = authHeader.indexOf(' ');
			if (ind == -1)
				return false;
			out[0] = new NtlmChallenge(android.util.Base64.decode(authHeader.substring(ind + 1), android.util.Base64.DEFAULT));
			reconnectTo(connection.getURL().toString());
			return true;
		}
	}

	/**
	 * Each value of a repeated header is reported as its own "name: value" line.
	 */
	private void forwardResponseHeaders() {
		// get response headers
		Map <String, List<String>> headers = connection.getHeaderFields();
		if (headers.size() > 0) {
			for (String header: headers.keySet()) {
				for (String line: headers.get(header)) {
					reportResponseHeader(header + ": " + line);
				}
			}
		}
	}

	/**
	 * Streams the body to the native side in chunks of at most 10000 bytes and stops early when
	 * NativeWriteResult returns false. For a non-2xx response the error stream is used, and a null
	 * one means an empty body. A failing 2xx stream is rethrown.
	 */
	private void drainResponse(int responseCode) throws IOException {
		InputStream in = null;
		try {
			try {
				in = connection.getInputStream();
			} catch (IOException e) {
				if (responseCode < 200 || responseCode >= 300) {
					in = connection.getErrorStream();
				} else {
					throw e;
				}
			}
			synchronized ( ioLock ) {
				int bytesRead;
				while ( in != null && ( bytesRead = in.read( transferBuffer ) ) != -1 &&
						NativeWriteResult( nativeHandle, transferBuffer, bytesRead ) ) {
				}
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	@Keep
	public void sendRequest(byte[] pfx, String pfxPassword, boolean verifyServer, byte[][] certs) {
		if (connection == null) return;
		try {
			do {
				// A fresh holder for each redirect target restarts the NTLM handshake and the
				// Basic retry marker. effectiveAuth itself carries over.
				Object[] sharedHolder = new Object[1];
				do {
					applyRequestSettings();
					addAuthHeader(sharedHolder);
					applySsl(pfx, pfxPassword, verifyServer, certs);
					writeRequestBody();
				} while (handleAuthChallenge(sharedHolder));
			} while (followRedirect());

			int responseCode = connection.getResponseCode();
			reportResultStatus(responseCode);
			forwardResponseHeaders();
			drainResponse(responseCode);
		} catch (Exception ex) {
			onError(ex);
		} finally {
			// Always runs, so after one call the instance has no connection and further calls
			// return at once.
			disconnect();
		}
	}

	private void reportResultStatus(int responseCode) {
		NativeResultStatus(nativeHandle, responseCode);
	}


	private void reportResponseHeader(String line) {
		NativeAddResponseHeader(nativeHandle, line);
	}

	/**
	 * Safe to call repeatedly; a null connection is skipped.
	 */
	private void disconnect() {
		if (connection == null)
			return;
		connection.disconnect();
		connection = null;
	}


	@Keep
	public static void clearCookies() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager cookieManager;
			try {
				cookieManager = CookieManager.getInstance();
			} catch (Throwable exception){
				return;
			}

			try {
				CookieManager.class.getMethod("removeAllCookies", ValueCallback.class)
						.invoke(cookieManager, new ValueCallback<Boolean>() {
							@Override
							public void onReceiveValue(Boolean value) {
							}
						});
				CookieManager.class.getMethod("flush").invoke(cookieManager);
			} catch (Exception ignored) {}
		}
		else {
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(App.sActivity);
			cookieSyncManager.startSync();

			CookieManager cookieManager;
			try {
				cookieManager = CookieManager.getInstance();
			} catch (Throwable exception) {
				return;
			}
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();

			cookieSyncManager.stopSync();
			cookieSyncManager.sync();
		}
	}

	/*
	    NTLM Message Types:

        1 = Negotiate Message (client to server)
        2 = Challenge Message (server to client)
        3 = Authenticate Message (client to server)
     */

	/** Indicates that the TargetInfo fields in the CHALLENGE_MESSAGE message are populated (from the server). */
	private static final int NTLMSSP_NEGOTIATE_TARGET_INFO = 0x00800000;
	/** Indicates that the Version field is present */
	private static final int NTLMSSP_NEGOTIATE_VERSION = 0x02000000;

	// AV_PAIR ids

	private static final int MsvAvEOL                     = 0;
	private static final int MsvAvNbComputerName         = 1;
	private static final int MsvAvNbDomainName           = 2;
	private static final int MsvAvDnsComputerName        = 3;
	private static final int MsvAvDnsDomainName          = 4;
	private static final int MsvAvDnsTreeName            = 5;
	private static final int MsvAvFlags                   = 6;
	private static final int MsvAvTimestamp               = 7;
	private static final int MsvAvSingleHost              = 8;
	private static final int MsvAvTargetName             = 9;
	/**
	 * The highest id, 10, is why TaggedFields.values has 11 slots. Every id doubles as an index
	 * into that array.
	 */
	private static final int MsvAvChannelBindings        = 10;

	/** "NTLMSSP\0" signature read as a little-endian long */
	private static final long NTLMSSP_SIGNATURE = 0x005053534D4C544EL;
}
