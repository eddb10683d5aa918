/*
 * Checks SimpleSSLSocket against a local TLS server and InternetConnectionInformationImpl against
 * shadowed network state. In the socket test, a server on its own executor reads five bytes and
 * writes them back upper-cased. It then reads once more, which returns end of stream only after
 * the client has closed. The client side runs through TestKit.onEngine. A second connect made
 * after the server has closed shows how failures are reported. The network test swaps the active
 * network and reads the connection type, expected speed and roaming code each time.
 */
package com.e1c.mobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void tlsSocketTalksToAServerWithItsOwnCertificate() throws Exception {
        Start.launch("");
        // Port 0 picks a free port, the backlog is one connection, and only loopback is bound.
        ServerSocket server = TestKit.serverContext().getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        ExecutorService serverThread = Executors.newSingleThreadExecutor();
        Future<Integer> served = serverThread.submit(() -> {
            try (Socket s = server.accept()) {
                byte[] b = new byte[5];
                new DataInputStream(s.getInputStream()).readFully(b);
                s.getOutputStream().write(new String(b).toUpperCase().getBytes());
                // Blocks until the client closes, so the server's result proves the disconnect
                // took effect.
                return s.getInputStream().read(); // -1 once the client has closed
            }
        });
        byte[] buf = new byte[16];
        assertEquals(asList(true, true, true, 5, 5, "HELLO"), TestKit.onEngine(() -> {
            SimpleSSLSocket socket = new SimpleSSLSocket();
            boolean connected = socket.Connect("127.0.0.1", server.getLocalPort());
            int sent = socket.SendBytes("hello".getBytes(), 5);
            // The 16-byte buffer gets only the 5 echoed bytes.
            int read = socket.ReadBytes(buf, 16);
            List<Object> result = asList(connected, socket.isReadable(), socket.isWritable(), sent, read, new String(buf, 0, read));
            socket.Disconnect(); // asynchronous: the streams close on its own thread
            return result;
        }));
        // Waits for the server's final read, so the test does not end before the asynchronous
        // disconnect has closed the stream.
        assertEquals(-1, (int) served.get());
        serverThread.shutdown();
        server.close();
        // With the server gone, the connect fails, and reading and sending on the unconnected
        // socket both return -1.
        assertEquals(asList(false, -1, -1), TestKit.onEngine(() -> {
            SimpleSSLSocket socket = new SimpleSSLSocket();
            return asList(socket.Connect("127.0.0.1", server.getLocalPort()), socket.ReadBytes(buf, 16), socket.SendBytes(buf, 1));
        }));
    }

    @Test
    public void connectionInfoFollowsTheActiveNetwork() throws Exception {
        App app = Start.launch("").get();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        InternetConnectionInformationImpl info = new InternetConnectionInformationImpl();
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // Only this LTE network is roaming. The tuples below show the type, speed and roaming code
        // as the network changes, and no active network gives -1 and a speed of 0.
        lte.setRoaming(true);
        connectivity.setActiveNetworkInfo(lte);
        assertEquals(asList(0, 15000, 0), asList(info.getInternetConnectionType(), info.getExpectedConnectionSpeed(), info.getRoamingUsage()));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        assertEquals(asList(0, 75, 1), asList(info.getInternetConnectionType(), info.getExpectedConnectionSpeed(), info.getRoamingUsage()));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED));
        assertEquals(asList(1, 2000, 2), asList(info.getInternetConnectionType(), info.getExpectedConnectionSpeed(), info.getRoamingUsage()));
        connectivity.setActiveNetworkInfo(null);
        assertEquals(asList(-1, 0, 2), asList(info.getInternetConnectionType(), info.getExpectedConnectionSpeed(), info.getRoamingUsage()));
    }
}
