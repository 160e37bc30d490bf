/*
 * Runs UdpProxy.main in a daemon thread between loopback sockets acting as a TFTP client, the
 * server's listen port and its transfer port. openSession starts the proxy and pushes an RRQ
 * through until the server gets it. It then answers DATA 1 from the transfer port, and each test
 * continues from the packet the client received. A fresh test instance binds new sockets, and
 * close releases them after each test. The usage test launches a separate JVM so it can observe
 * the exit code.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Plays a TFTP client and server on 127.0.0.1 around UdpProxy.main. The proxy's relay
// threads never end, so no test waits for them.
class UdpProxyTest {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * The 2-second timeout set in socket() makes a lost packet fail the test instead of hanging
     * it.
     */
    DatagramSocket client = socket();
    DatagramSocket serverListen = socket();   // the server's well-known port
    DatagramSocket serverTransfer = socket(); // the server's transfer port (its tid)
    /**
     * openSession sets this, and its source address is the proxy's server-facing socket, which
     * later replies are sent to and compared against.
     */
    DatagramPacket requestAtServer;

    @AfterEach
    void close() {
        client.close();
        serverListen.close();
        serverTransfer.close();
    }

    static DatagramSocket socket() {
        try {
            DatagramSocket s = new DatagramSocket(0, LOOPBACK);
            s.setSoTimeout(2000);
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static DatagramPacket receive(DatagramSocket s) throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        s.receive(p);
        return p;
    }

    static byte[] bytes(DatagramPacket p) {
        // Copies only the received part of the 2048-byte buffer, so the arrays compare equal.
        return Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength());
    }

    void send(DatagramSocket from, byte[] b, DatagramPacket to) throws IOException {
        // Replies go to the source address of a received packet, so each hop answers whichever
        // proxy port spoke last.
        from.send(new DatagramPacket(b, b.length, to.getSocketAddress()));
    }

    // Starts the proxy, sends an RRQ through it and answers DATA 1 from the transfer port;
    // returns DATA 1 as the client got it.
    DatagramPacket openSession(String dropRate) throws Exception {
        // Binds an ephemeral port and releases it at once, only to learn a free number for the
        // proxy to bind.
        DatagramSocket free = new DatagramSocket(0, LOOPBACK);
        int proxyPort = free.getLocalPort();
        free.close();
        Thread proxy = new Thread(() -> UdpProxy.main(new String[] {
                String.valueOf(proxyPort), "127.0.0.1", String.valueOf(serverListen.getLocalPort()), dropRate}));
        // As a daemon, the proxy thread does not keep the JVM alive after the tests finish.
        proxy.setDaemon(true);
        proxy.start();

        // This is opcode 0 1, then the filename, a NUL, mode "octet" and a NUL; ISO_8859_1 turns
        // each char into one byte.
        byte[] rrq = "\0\1file.bin\0octet\0".getBytes(StandardCharsets.ISO_8859_1);
        serverListen.setSoTimeout(200);
        for (int i = 0; requestAtServer == null; i++) {
            // the proxy may not be bound yet: resend until the request gets through
            client.send(new DatagramPacket(rrq, rrq.length, LOOPBACK, proxyPort));
            try {
                requestAtServer = receive(serverListen);
            } catch (SocketTimeoutException e) {
                // Gives up after the 26th 200 ms timeout, about 5 seconds in total.
                if (i == 25) throw e;
            }
        }
        assertArrayEquals(rrq, bytes(requestAtServer));

        byte[] data1 = {0, 3, 0, 1, 'h', 'i'};
        // The reply comes from a port other than the listen port, as a TFTP server's new transfer
        // id does.
        send(serverTransfer, data1, requestAtServer);
        DatagramPacket atClient = receive(client);
        assertArrayEquals(data1, bytes(atClient));
        // DATA reaches the client from a port other than proxyPort, so the session has its own
        // client-facing port.
        assertNotEquals(proxyPort, atClient.getPort());
        return atClient;
    }

    @Test
    void relaysASessionBothWaysWithDropRateZero() throws Exception {
        DatagramPacket data1 = openSession("0");
        byte[] ack1 = {0, 4, 0, 1};
        send(client, ack1, data1);
        DatagramPacket atServer = receive(serverTransfer);
        assertArrayEquals(ack1, bytes(atServer));
        // The ACK leaves the proxy from the same address that sent the RRQ.
        assertEquals(requestAtServer.getSocketAddress(), atServer.getSocketAddress());

        byte[] data2 = {0, 3, 0, 2};
        send(serverTransfer, data2, atServer);
        DatagramPacket atClient = receive(client);
        assertArrayEquals(data2, bytes(atClient));
        assertEquals(data1.getSocketAddress(), atClient.getSocketAddress());
    }

    @Test
    void dropRateOneDropsEveryRelayedPacket() throws Exception {
        // openSession still requires the RRQ and DATA 1 to arrive, so this test checks the drop
        // only on the ACK that follows.
        DatagramPacket data1 = openSession("1");
        send(client, new byte[] {0, 4, 0, 1}, data1);
        serverTransfer.setSoTimeout(1000);
        assertThrows(SocketTimeoutException.class, () -> receive(serverTransfer));
    }

    @Test
    void wrongArgumentCountExitsWithUsage() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // Two and five arguments are both rejected; the fourth argument, droprate, is optional.
        for (String[] args : new String[][] {{"6970", "localhost"}, {"6970", "localhost", "69", "0", "x"}}) {
            List<String> command = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"), "UdpProxy"));
            command.addAll(List.of(args));
            Process p = new ProcessBuilder(command).start();
            // The error stream is read to its end before waitFor, so a full pipe cannot stall the
            // child process.
            String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, p.exitValue());
            assertTrue(err.contains("Usage: UdpProxy <port> <serverhost> <serverport> [droprate]"), err);
        }
    }
}
