import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Random;

//
// UdpProxy - Forwards data between a client and a server through a
// proxy which drops a configurable percentage of packets.
//
// Compile: javac UdpProxy.java
//
// Usage: java UdpProxy <port> <serverhost> <serverport> [droprate]
//
// where
//   <port> is the port the proxy will use to forward packets between
//          client and server
//   <serverhost> is the name or IP address of the server
//   <serverport> is the port the UDP proxy will use to forward packets
//          to the host
//   <droprate> is a double in the range 0-1 indicating the fraction of
//          packets to drop (default 0)
//


public class UdpProxy {

    /**
     * Copies datagrams one way, from upstream to addr through downstream, randomly dropping some;
     * it stops only when a socket call throws.
     */
    private static class Relay extends Thread {
        DatagramSocket upstream;
        DatagramSocket downstream;
        SocketAddress addr;
        double dropRate;
        Random random;
        byte[] buf;

        Relay(DatagramSocket upstream, DatagramSocket downstream, SocketAddress addr, double dropRate) {
            this.upstream = upstream;
            this.downstream = downstream;
            this.addr = addr;
            this.dropRate = dropRate;
            this.random = new Random();
            // Each relay has its own buffer; the forwarded packet wraps it, and the send finishes
            // before the next receive overwrites it.
            buf = new byte[1034];
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // construct a datagram packet
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    // receive the packet
                    upstream.receive(packet);
                    // extract data contained in the packet
                    int op = TftpUtil.twoBytesToInt(packet.getData(), 0);
                    int block = TftpUtil.twoBytesToInt(packet.getData(), 2);
                    // Every packet is logged as received before the drop decision; dropRate 0
                    // drops none, and 1 or more drops all.
                    System.out.println("Received " + TftpUtil.opString(op) + " " + block);
                    // decide whether or not to drop packet
                    if (random.nextFloat() < dropRate) {
                        // drop the packet
                        System.out.println("Dropped " + TftpUtil.opString(op) + " " + block);
                    } else {
                        // forward the packet
                        DatagramPacket packet2 = new DatagramPacket(packet.getData(), 0, packet.getLength(), addr);
                        // The destination is fixed when the relay is built, so the sender address
                        // of each received packet is ignored.
                        downstream.send(packet2);
                        System.out.println("Forwarded " + TftpUtil.opString(op) + " " + block);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();   // print the stack trace of any IOException
            }
        }
    }


    public static void main(String args[]) {
        int port;              // port to receive packets on
        String serverHost;     // host to forward packets to
        int serverPort;        // port of host to forward packets to
        double dropRate = 0.0; // drop no packets by default

        // process command-line arguments
        if (args.length < 3 || args.length > 4) {
            System.err.println("Usage: UdpProxy <port> <serverhost> <serverport> [droprate]");
            System.exit(1);
        }
        port = Integer.parseInt(args[0]);
        serverHost = args[1];
        serverPort = Integer.parseInt(args[2]);
        if (args.length == 4) {
            dropRate = Double.parseDouble(args[3]);
        }

        System.out.println("\nRunning UDP proxy with following configuration ...");
        System.out.println("\tport:" + port + ", serverhost:" + serverHost + ", serverport:" + serverPort + ", droprate:" + dropRate + "\n");

        try {
            // Holds the request, then is reused for the first reply once the request is sent;
            // longer datagrams are cut to 1024 bytes.
            byte[] buf = new byte[1024];

            // construct a socket to listen on the desired port
            DatagramSocket serverSocket = new DatagramSocket(port);
            // construct a packet for receiving data
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            // receive the request packet
            serverSocket.receive(packet);
            // display the contents of the client request
            int op = TftpUtil.twoBytesToInt(packet.getData(), 0);
            System.out.println("Received " + TftpUtil.opString(op) + " from client");
            // get client address
            SocketAddress clientAddr = packet.getSocketAddress();

            // forward request packet to server listening on serverHost and serverPort
            DatagramSocket clientSocket = new DatagramSocket();
            // Sent from a fresh socket, so the server's answers come back to the proxy rather than
            // to the client.
            DatagramPacket packet1 = new DatagramPacket(packet.getData(), 0, packet.getLength(),
                    new InetSocketAddress(serverHost, serverPort));
            clientSocket.send(packet1);
            System.out.println("Forwarded " + TftpUtil.opString(op) + " to server");

            // get the first server reply
            DatagramPacket reply = new DatagramPacket(buf, buf.length);
            // The request and this first reply always pass; dropRate applies only inside the
            // relays.
            clientSocket.receive(reply);
            // The server answers from its own transfer port, so serverAddr comes from this reply,
            // not from serverHost and serverPort.
            int replyOp = TftpUtil.twoBytesToInt(reply.getData(), 0);
            int replyBlock = TftpUtil.twoBytesToInt(reply.getData(), 2);
            System.out.println("Received " + TftpUtil.opString(replyOp) + " " + replyBlock + " from server");
            // get server tid
            SocketAddress serverAddr = reply.getSocketAddress();

            // forward reply to client
            DatagramSocket serverSocket1 = new DatagramSocket();
            // The client sees this socket's port as the sender, so its later packets arrive here;
            // the listening port is never read again.
            DatagramPacket packet2 = new DatagramPacket(reply.getData(), 0, reply.getLength(), clientAddr);
            serverSocket1.send(packet2);
            System.out.println("Forwarded " + TftpUtil.opString(replyOp) + " " + replyBlock + " to client");

            // Create and start threads
            Relay clientToServer = new Relay(serverSocket1, clientSocket, serverAddr, dropRate);
            // Each socket is upstream for one relay and downstream for the other, so each peer
            // always sees one proxy port.
            Relay serverToClient = new Relay(clientSocket, serverSocket1, clientAddr, dropRate);
            // These threads are not daemons, so the process keeps running after main returns.
            clientToServer.start();
            serverToClient.start();

        } catch (IOException e) {
            e.printStackTrace();   // print the stack trace of any IOException
        }
    } // main()
}
