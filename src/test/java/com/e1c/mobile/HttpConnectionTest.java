/*
 * Runs HTTPConnectionImpl against two local servers, one plain HTTP and one TLS, each answered on
 * a background thread by serve and respond. request builds a connection under a fresh engine
 * handle and applies the test's setup. It sends the request and reduces the recorded native calls
 * to "status body" or "error code". The echo route returns the method, the X-T header, the TLS
 * client's name and the body, so one string shows what arrived. Basic and NTLM routes answer 401
 * until the credentials check out.
 */
package com.e1c.mobile;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import engine.Engine;
import engine.ShadowHTTPConnectionImpl;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
    /**
     * The server challenge used in every NTLM CHALLENGE message and mixed into the proof that
     * ntlmValid recomputes.
     */
    static final byte[] CHALLENGE = {1, 2, 3, 4, 5, 6, 7, 8};
    static final byte[][] CA = {TestKit.caDer};
    ServerSocket http, https;

    @Before
    public void start() throws Exception {
        Start.launch("");
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = serve(new ServerSocket(0, 5, local));
        // The TLS server only asks for a client certificate, so requests without one still succeed
        // and peer() gives null.
        https = serve(TestKit.serverContext().getServerSocketFactory().createServerSocket(0, 5, local));
        ((SSLServerSocket) https).setWantClientAuth(true);
    }

    @After
    public void stop() throws Exception {
        // Closing makes accept throw, and each serve loop then sees isClosed and ends.
        http.close();
        https.close();
    }

    @Test
    public void requestReachesTheEngine() throws Exception {
        // The echo body "POST 1 null hi" is the method, the X-T header, no TLS peer and the body;
        // request prefixes the status 200.
        assertEquals("200 POST 1 null hi", request(url(http, "/echo"), "POST", c -> {
            c.addRequestHeader("X-T", "1");
            c.setBody("hi".getBytes());
            c.setTimeout(5000);
        }, null, false, null));
        List<Object> headers = new ArrayList<>();
        // Each response header line arrives as the second argument, including the X-Reply carried
        // in the echo status.
        for (Engine.Call call : Engine.find("NativeAddResponseHeader")) headers.add(call.arg(1));
        assertTrue(headers.contains("X-Reply: yes"));

        assertEquals("404 ", request(url(http, "/missing"), "GET", c -> {}, null, false, null));
        // /slow sleeps 1000 ms, past the 200 ms timeout.
        assertEquals("error 28", request(url(http, "/slow"), "GET", c -> c.setTimeout(200), null, false, null));
        // A closed server socket leaves a local port with no listener.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals("error 7", request("http://127.0.0.1:" + closed.getLocalPort() + "/", "GET", c -> {}, null, false, null));

        CookieManager.getInstance().setCookie("http://127.0.0.1/", "a=b");
        HTTPConnectionImpl.clearCookies();
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
    }

    @Test
    public void basicAndNtlmAnswerTheChallenge() throws Exception {
        File body = new File(App.sActivity.getCacheDir(), "body.txt");
        Files.write(body.toPath(), "from file".getBytes());
        // The server accepts only the base64 of "u:p"; anything else gets 401 with a Basic
        // challenge. The body is read from the file.
        assertEquals("200 POST null null from file", request(url(http, "/basic"), "POST", c -> {
            c.setAuth(1, 0, "u", "p");
            c.setBodyFromFile(body.getPath());
        }, null, false, null));
        // The effective scheme matches what setAuth was given: 1 here, 0x48 for NTLM.
        assertEquals(1, Engine.last("NativeSetEffectiveAuth").arg(1));

        // The exchange has three legs. No header gets a bare NTLM 401, the NEGOTIATE message gets
        // the challenge, and the AUTHENTICATE message must pass ntlmValid.
        assertEquals("200 GET null null ", request(url(http, "/ntlm"), "GET", c -> c.setAuth(0x48, 0, "DOM\\user", "secret"), null, false, null));
        assertEquals(0x48, Engine.last("NativeSetEffectiveAuth").arg(1));
        // a challenge without target info names no domain, nor does the user name
        assertEquals("200 GET null null ", request(url(http, "/ntlm-bare"), "GET", c -> c.setAuth(0x48, 0, "user", "secret"), null, false, null));
    }

    @Test
    public void httpsTrustsTheGivenCaOrAnyServerWhenNotChecking() throws Exception {
        // With the CA the chain verifies, and without checking any server passes. Checking with no
        // CA gives error 90. With the PKCS#12 client identity the server sees its subject.
        assertEquals("200 GET null null ", request(url(https, "/echo"), "GET", c -> {}, null, true, CA));
        assertEquals("200 GET null null ", request(url(https, "/echo"), "GET", c -> {}, null, false, null));
        assertEquals("error 90", request(url(https, "/echo"), "GET", c -> {}, null, true, null));
        assertEquals("200 GET null CN=Test Leaf ", request(url(https, "/echo"), "GET", c -> {}, TestKit.pkcs12("pw"), true, CA));
    }

    @Test
    public void redirectsFollowUpToTheSetNumber() throws Exception {
        // /to-https answers 302 to the TLS echo route. With one redirect allowed, the follow-up
        // still carries X-T, giving "GET 1".
        assertEquals("200 GET 1 null ", request(url(http, "/to-https"), "GET", c -> {
            c.setRedirectsNum(1);
            c.addRequestHeader("X-T", "1");
        }, null, true, CA));
        assertEquals("302 ", request(url(http, "/to-https"), "GET", c -> c.setRedirectsNum(0), null, true, CA));
    }

    /** Makes a request as the engine does; gives "status body", or "error code". */
    static String request(String url, String method, Consumer<HTTPConnectionImpl> setup, byte[] pfx, boolean verifyServer, byte[][] certs) throws Exception {
        // Clearing the recorder lets last() see only this request's calls.
        Engine.clear();
        long ctx = Engine.newHandle();
        TestKit.onEngine(() -> {
            HTTPConnectionImpl c = HTTPConnectionImpl.create(ctx, url, method);
            setup.accept(c);
            c.sendRequest(pfx, "pw", verifyServer, certs);
            return null;
        });
        // A recorded NativeError wins, with the code as its third argument. Otherwise the result
        // is the status from NativeResultStatus plus the body the shadow collected for this
        // handle.
        Engine.Call error = Engine.last("NativeError");
        return error != null ? "error " + error.arg(2) : Engine.last("NativeResultStatus").arg(1) + " " + new String(ShadowHTTPConnectionImpl.body(ctx));
    }

    static String url(ServerSocket server, String path) {
        // The scheme is chosen by exact class: the SSL server socket is a subclass, so it gets
        // https.
        return (server.getClass() == ServerSocket.class ? "http" : "https") + "://127.0.0.1:" + server.getLocalPort() + path;
    }

    /** The test's HTTP/1.1 server: one request per connection, answered by respond(). */
    ServerSocket serve(ServerSocket server) {
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    // Reads one byte at a time until a blank line or end of stream. The write runs
                    // after each read, so the starting 0 is never stored.
                    for (int c = 0; c >= 0 && !head.toString().endsWith("\r\n\r\n"); head.write(c)) c = in.read();
                    String request = head.toString();
                    String length = header(request, "Content-Length");
                    byte[] body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
                    String[] reply = respond(request, peer(s) + " " + new String(body));
                    // reply[0] may carry header lines after the status. Content-Length counts
                    // chars, which equal bytes for these ASCII replies.
                    s.getOutputStream().write(("HTTP/1.1 " + reply[0] + "\r\nContent-Length: " + reply[1].length()
                            + "\r\nConnection: close\r\n\r\n" + reply[1]).getBytes());
                } catch (Exception e) {
                    // the client went away
                }
            }
        }).start();
        return server;
    }

    String[] respond(String request, String peerAndBody) throws Exception {
        String auth = header(request, "Authorization");
        String[] echo = {"200 OK\r\nX-Reply: yes", request.substring(0, request.indexOf(' ')) + " " + header(request, "X-T") + " " + peerAndBody};
        switch (request.split(" ")[1]) {
            case "/slow":
                Thread.sleep(1000);
                return echo;
            case "/basic":
                return ("Basic " + Base64.getEncoder().encodeToString("u:p".getBytes())).equals(auth) ? echo
                        : new String[] {"401 No\r\nWWW-Authenticate: Basic realm=\"r\"", ""};
            case "/ntlm":
            case "/ntlm-bare":
                if (auth == null) return new String[] {"401 No\r\nWWW-Authenticate: NTLM", ""};
                // substring(5) drops "NTLM ". Byte 8 holds the message type, and 1 is NEGOTIATE.
                byte[] m = Base64.getDecoder().decode(auth.substring(5)), challenge = ntlmChallenge();
                if (request.contains("-bare")) challenge[22] = 0; // no target info flag: the pairs after byte 48 go unread
                if (m[8] == 1) return new String[] {"401 No\r\nWWW-Authenticate: NTLM " + Base64.getEncoder().encodeToString(challenge), ""};
                return ntlmValid(m) ? echo : new String[] {"401 No\r\nWWW-Authenticate: NTLM", ""};
            case "/missing":
                return new String[] {"404 Not Found", ""};
            case "/to-https":
                return new String[] {"302 Found\r\nLocation: " + url(https, "/echo"), ""};
            default:
                return echo;
        }
    }

    static String peer(Socket s) {
        try {
            // A plain socket fails the cast, and a TLS peer without a certificate throws; both
            // give null.
            return ((SSLSocket) s).getSession().getPeerPrincipal().getName();
        } catch (Exception e) {
            return null;
        }
    }

    static String header(String request, String name) {
        // Matches "name:" case-insensitively at a line start and returns the trimmed value.
        for (String line : request.split("\r\n")) if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) return line.substring(name.length() + 1).trim();
        return null;
    }

    /** An NTLM CHALLENGE message with target info (NetBIOS domain DOM, computer SRV). */
    static byte[] ntlmChallenge() {
        // After the signature come type 2, empty target name fields, flags, the challenge, 8
        // reserved bytes, and then the info length twice with its offset 48. The pairs are id 2
        // with DOM, id 1 with SRV, and a zero terminator. Three 4-byte pair headers make 12, so
        // info = 12 + 6 + 6 = 24 and the message is 72 bytes.
        byte[] dom = "DOM".getBytes(UTF_16LE), srv = "SRV".getBytes(UTF_16LE);
        short info = (short) (12 + dom.length + srv.length);
        return ByteBuffer.allocate(48 + info).order(ByteOrder.LITTLE_ENDIAN).put("NTLMSSP\0".getBytes()).putInt(2).putLong(0)
                .putInt(0x00808205).put(CHALLENGE).putLong(0).putShort(info).putShort(info).putInt(48)
                .putShort((short) 2).putShort((short) dom.length).put(dom).putShort((short) 1).putShort((short) srv.length).put(srv).putInt(0).array();
    }

    /** Checks an NTLMv2 AUTHENTICATE message as a server does: the proof over the challenge, and the client's time within an hour of the device clock. */
    static boolean ntlmValid(byte[] m) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian fields: NT response length at 20 and offset at 24, domain at 28 and 32,
        // user at 36 and 40.
        byte[] nt = Arrays.copyOfRange(m, b.getInt(24), b.getInt(24) + b.getShort(20));
        String domain = new String(m, b.getInt(32), b.getShort(28), UTF_16LE), user = new String(m, b.getInt(40), b.getShort(36), UTF_16LE);
        byte[] password = "secret".getBytes(UTF_16LE), ntHash = new byte[16];
        MD4Digest md4 = new MD4Digest();
        md4.update(password, 0, password.length);
        md4.doFinal(ntHash, 0);
        Mac hmac = Mac.getInstance("HmacMD5");
        hmac.init(new SecretKeySpec(ntHash, "HmacMD5"));
        // The key is HMAC-MD5, under the MD4 hash of the UTF-16LE password, of the upper-cased
        // user followed by the domain as sent.
        hmac.init(new SecretKeySpec(hmac.doFinal((user.toUpperCase() + domain).getBytes(UTF_16LE)), "HmacMD5"));
        hmac.update(CHALLENGE);
        // The proof covers the challenge and then the blob, everything after the first 16 bytes.
        hmac.update(nt, 16, nt.length - 16);
        // The timestamp is 8 bytes into the blob and counts 100 ns units. Dividing by 10000 gives
        // ms, and the subtraction moves the origin to the epoch currentTimeMillis uses.
        long time = ByteBuffer.wrap(nt).order(ByteOrder.LITTLE_ENDIAN).getLong(24) / 10000 - 11644473600000L;
        return Arrays.equals(hmac.doFinal(), Arrays.copyOf(nt, 16)) && Math.abs(time - ShadowSystem.currentTimeMillis()) < 3600000;
    }
}
