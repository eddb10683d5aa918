package com.e1c.mobile;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    /** What the PCL3 driver sends for paper code 1 (letter) and one image(): the red half-row is R only, black is no plane. */
    static final String PCL3_START = "\33%-12345X\33E\33&l2A\33&l0E\33&l0L\33*t300R\33*r3U\33*r0F\33*r1A\33*b2M";
    static final String PCL3_JOB = PCL3_START
            + "\33*b2V\377\377\33*b3V\1\0\377\33*b3W\1\0\377"
            + "\33*b2V\377\0\33*b2V\377\0\33*b2W\377\0"
            + "\f\33*rC\33%-12345X\33E";

    @Test
    public void tcpPcl3SendsCompressedColourPlanes() throws Exception {
        Start.launch("");
        Printer printer = new Printer("0");

        assertEquals("true 0 0 0 0", onEngineThread(() -> PrintToolsImpl.connectToPrinter("printer", printer.address(), 0, 10, 1, 0)
                + " " + PrintToolsImpl.startPrinting() + " " + PrintToolsImpl.sendImageToPrinter(image(16, 0xFFFF0000, 0xFFFFFFFF))
                + " " + PrintToolsImpl.newPage() + " " + PrintToolsImpl.endPrinting()));
        assertEquals(PCL3_JOB, printer.received());
    }

    @Test
    public void tcpZplStacksTheImagesOnOneLabelAndReportsOutOfPaper() throws Exception {
        Start.launch("");
        Printer printer = new Printer("0");

        assertEquals("true 0 0 0 0", onEngineThread(() -> PrintToolsImpl.connectToPrinter("printer", printer.address(), 0, 10, 1, 1)
                + " " + PrintToolsImpl.startPrinting() + " " + PrintToolsImpl.sendImageToPrinter(image(10, 0xFF000000, 0xFFFFFFFF))
                + " " + PrintToolsImpl.sendImageToPrinter(image(8, 0xFF000000, 0xFF000000)) + " " + PrintToolsImpl.endPrinting()));
        assertEquals("~HS~DGRIMAGE1.GRF,4,2,8000FFC0\n~DGRIMAGE2.GRF,2,1,FFFF\n"
                + "^XA^MNN^LL4^LH0,0^JUS^XZ^XA^POI^FO0,0^XGRIMAGE1.GRF,1,1^FS^FO0,2^XGRIMAGE2.GRF,1,1^FS^XZ"
                + "^XA^IDR:RIMAGE1.GRF^FS^IDR:RIMAGE2.GRF^FS^XZ~HS", printer.received());

        // the paper runs out during the job: the final status reports it
        Printer noPaper = new Printer("01");
        assertEquals("true 0 0 5 0", onEngineThread(() -> PrintToolsImpl.connectToPrinter("printer", noPaper.address(), 0, 10, 1, 1)
                + " " + PrintToolsImpl.startPrinting() + " " + PrintToolsImpl.sendImageToPrinter(image(8, 0xFF000000, 0xFF000000))
                + " " + PrintToolsImpl.endPrinting() + " " + PrintToolsImpl.disconnectLastConnection()));
        assertTrue(noPaper.received().endsWith("^XZ~HS"));
    }

    @Test
    public void zplStatusThatStopsPartwayIsAReadError() throws Exception {
        PipedOutputStream printer = new PipedOutputStream();
        PipedInputStream reply = new PipedInputStream(printer);
        printer.write("\u0002030,0,0".getBytes(ISO_8859_1)); // and then nothing more, the connection still open
        FutureTask<Integer> start = new FutureTask<>(() -> {
            try {
                new PrinterDriverZPL().start(1, new ByteArrayOutputStream(), reply);
                return 0;
            } catch (PrinterException e) {
                return e.getErrorCode();
            }
        });
        new Thread(start, "engine").start();
        assertEquals(4, (int) start.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void bluetoothTurnsTheAdapterOnThenPrintsOverTheSerialPort() throws Exception {
        App app = Start.launch("").get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        FutureTask<String> job = new FutureTask<>(() -> PrintToolsImpl.connectToPrinter("printer", "00:11:22:33:44:55", 1, 10, 1, 0)
                + " " + PrintToolsImpl.startPrinting() + " " + PrintToolsImpl.sendImageToPrinter(image(16, 0xFFFF0000, 0xFFFFFFFF))
                + " " + PrintToolsImpl.newPage() + " " + PrintToolsImpl.endPrinting());
        new Thread(job, "engine").start();

        Start.runUntil(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(app).peekNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(2000, request.requestCode);
        shadowOf(adapter).setEnabled(true); // the user allows it
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, null);
        Start.runUntil(job::isDone);

        assertEquals("true 0 0 0 0", job.get());
        BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        assertEquals(PCL3_JOB, new String(sent, ISO_8859_1));

        assertEquals(0, (int) onEngineThread(() -> PrintToolsImpl.startSearchingPrinters(5000)));
        assertTrue(adapter.isDiscovering());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void errorsComeBackAsCodes() throws Exception {
        Start.launch("");
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String nobody = "127.0.0.1:" + closed.getLocalPort();
        closed.close();
        Printer printer = new Printer("0");

        assertEquals("0 false false 4 true 0 0 4 0", onEngineThread(() -> PrintToolsImpl.disconnectLastConnection()
                + " " + PrintToolsImpl.connectToPrinter("printer", printer.address(), 2, 10, 1, 0)
                + " " + PrintToolsImpl.connectToPrinter("printer", nobody, 0, 10, 1, 0) + " " + PrintToolsImpl.startPrinting()
                + " " + PrintToolsImpl.connectToPrinter("printer", printer.address(), 0, 10, 1, 0) + " " + PrintToolsImpl.startPrinting()
                + " " + PrintToolsImpl.disconnectLastConnection() + " " + PrintToolsImpl.sendImageToPrinter(image(16, 0xFFFF0000, 0xFFFFFFFF))
                + " " + PrintToolsImpl.disconnectLastConnection()));
        assertEquals(PCL3_START, printer.received());
    }

    /** Two rows: the first pixel (or the first half, 16 wide) in the first colour and the rest in the second, then a black row. */
    static Bitmap image(int width, int first, int rest) {
        int[] pixels = new int[width * 2];
        for (int x = 0; x < width; x++) {
            pixels[x] = x < (width == 16 ? 8 : 1) ? first : rest;
            pixels[width + x] = Color.BLACK;
        }
        return Bitmap.createBitmap(pixels, width, 2, Bitmap.Config.ARGB_8888);
    }

    /** Runs the engine's calls on a thread of its own, as the engine does, while the main looper runs. */
    static <T> T onEngineThread(Callable<T> calls) throws Exception {
        FutureTask<T> task = new FutureTask<>(calls);
        new Thread(task, "engine").start();
        Start.runUntil(task::isDone);
        return task.get();
    }

    /**
     * The printer stand-in: a TCP server on 127.0.0.1 that records the bytes of one connection and
     * answers each ~HS with the 82-byte status of three strings, whose byte 5 is the paper-out flag:
     * the next of paperOut's flags, the last one repeated.
     */
    static final class Printer extends Thread {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final String paperOut;

        Printer(String paperOut) throws IOException {
            this.paperOut = paperOut;
            start();
        }

        String address() {
            return "127.0.0.1:" + server.getLocalPort();
        }

        @Override
        public void run() {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                int last = 0;
                int replies = 0;
                for (int b; (b = in.read()) >= 0; ) {
                    received.write(b);
                    last = (last << 8 | b) & 0xFFFFFF;
                    if (last == ('~' << 16 | 'H' << 8 | 'S'))
                        socket.getOutputStream().write(("\u0002030," + paperOut.charAt(Math.min(replies++, paperOut.length() - 1))
                                + ",0,0100,000,0,0,0,000,0,0,0\u0003\r\n\u0002000,0,0,0,0,2,4,0,00000000,1,000\u0003\r\n"
                                + "\u00021234,0\u0003\r\n").getBytes(ISO_8859_1));
                }
            } catch (IOException e) {
                // the app closed the connection
            }
        }

        /** Waits until the app has closed the connection, stops the server, and returns what it got. */
        String received() throws Exception {
            join(10000);
            server.close();
            return received.toString("ISO-8859-1");
        }
    }
}
