package com.e1c.mobile;

import android.os.AsyncTask;
import android.support.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Blocking TLS client. Connecting, reading and writing each run on a separate thread while the
 * calling thread waits for the result, so callers see plain synchronous calls.
 */
class SimpleSSLSocket {
    private String host;
    private int port;

    /**
     * Hand-off between a caller and its I/O thread, guarded by its own monitor. size carries the
     * requested count in and the result, or -1, back out.
     */
    private class Transfer
    {
        public int size;
        public byte[] buffer;
    }
    private SSLSocket socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;


    private Transfer transfer = new Transfer();


    /**
     * The streams are assigned only after the handshake succeeds. A failure at any step leaves
     * them null, and Connect then returns false.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Setup the trust manager
                KeyStore trustStore = null; // By passing null as keystore, the system keystore is used.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                TrustManager[] trustManagers = tmf.getTrustManagers();
                // Only the first X509TrustManager is wrapped. The others go to the context as the
                // factory returned them.
                for (int i = 0; i < trustManagers.length; i++)
                {
                    if (trustManagers[i] instanceof X509TrustManager)
                    {
                        trustManagers[i] = new TrustManagerWrapper((X509TrustManager)trustManagers[i]);
                        break;
                    }
                }

                // Create the SSL context with the custom trust manager.
                SSLContext context = SSLContext.getInstance("SSL");
                context.init(null, trustManagers, null);

                Socket s = new Socket(host, port);
                socket = (SSLSocket)context.getSocketFactory().createSocket(s, host, port, false);

                socket.startHandshake();
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Runs on its own thread, so Disconnect returns before the streams are closed. A read or write
     * still in progress sees the closed stream or a null field and reports -1.
     */
    private class CloseTask extends Thread
    {
        @Override
        public void run() {
            super.run();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
                outputStream = null;
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
                inputStream = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
                socket = null;
            }
        }
    }

    private class WriteTask extends Thread
    {
        @Override
        public void run() {
            super.run();
            synchronized (transfer) {
                try {
                    outputStream.write(transfer.buffer, 0, transfer.size);
                } catch (IOException | NullPointerException e) { // the stream closed, or nulled by Disconnect
                    transfer.size = -1;
                }
                transfer.notify();
            }
        }
    }

    private class ReadTask extends Thread
    {
        @Override
        public void run() {
            super.run();
            synchronized (transfer) {
                // Set to -1 first so that a read that throws still reports -1. This is the same
                // value read returns at end of stream.
                int size = transfer.size;
                transfer.size = -1;
                try {
                    transfer.size = inputStream.read(transfer.buffer, 0, size);
                } catch (IOException | NullPointerException e) { // the stream closed, or nulled by Disconnect
                }
                transfer.notify();
            }
        }
    }

    @Keep
    public SimpleSSLSocket()
    {
    }

    @Keep
    public boolean Connect(String host, int port)
    {
        this.host = host;
        this.port = port;
        try
        {
            // get() blocks until doInBackground has finished. Its exceptions are swallowed there,
            // so success is judged by the streams.
            ConnectTask task = new ConnectTask();
            task.execute();
            task.get();
            return (outputStream != null && inputStream != null);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Keep
    public void Disconnect()
    {
        new CloseTask().start();
    }

    /**
     * Receives data on a communication channel =
     *   connection or end-point that the program
     *   has open on a remote device.
     *
     * @param pDataRead Output. The data that was
     *   read.
     * @param pSize Input. The maximum number of
     *   bytes to read into pDataRead.
     * @return Returns -1 if the socket is not
     *   readable, the end of the stream was reached
     *   or an error occurred. Otherwise it is the
     *   number of bytes read.
     */
    @Keep
    public int ReadBytes(byte[] pDataRead, int pSize)
    {
        int result = -1;
        if (isReadable())
        {
            // The task is started while the monitor is held. It cannot enter its own synchronized
            // block until wait() releases the monitor, so its notify cannot come before the wait.
            synchronized (transfer) {
                transfer.size = pSize;
                transfer.buffer = pDataRead;
                new ReadTask().start();
                try {transfer.wait();}
                catch (InterruptedException e) {}
                result = transfer.size;
            }
        }
        return result;
    }

    /**
     * Sends data on a communication channel =
     *   connection or end-point that the program
     *   has open on a remote device.
     *
     * @param pData The data to send.
     * @param pSize Input. The number of bytes of
     *   pData to send.
     * @return Returns -1 if the socket is not
     *   writable or an error occurred. Returns
     *   pSize if successful.
     */
    @Keep
    public int SendBytes(byte[] pData, int pSize)
    {
        int result = -1;
        if (isWritable())
        {
            synchronized (transfer) {
                transfer.size = pSize;
                // The I/O thread writes from a copy, not from the array passed in.
                transfer.buffer = pData.clone();
                new WriteTask().start();
                try {transfer.wait();}
                catch (InterruptedException e) {}
                // A successful write leaves size untouched, so pSize is returned. The result is -1
                // only when the write threw.
                result = transfer.size;
            }
        }
        return result;
    }

    /**
     * True only between a successful Connect and the moment CloseTask clears the stream.
     */
    @Keep
    public boolean isReadable()
    {
        return inputStream != null;
    }

    @Keep
    public boolean isWritable()
    {
        return outputStream != null;
    }
}
