/*
 * Holds one open TCP socket: send writes and flushes raw bytes, receive blocks until an exact
 * count arrives, and the getters report the peer's address and port and the local port.
 */
package krb4.lib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A TCP connection to a Kerberos server, such as the kadmin server.
 */
public class TCPClient {
    private Socket socket;
    private OutputStream out;
    private DataInputStream in;

    public TCPClient(String host, int port) throws IOException {
        socket = new Socket(host, port);
        out = socket.getOutputStream();
        in = new DataInputStream(socket.getInputStream());
    }

    public void send(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    /**
     * Reads exactly n bytes.
     */
    public byte[] receive(int n) throws IOException {
        byte[] data = new byte[n];
        // readFully blocks until the array is full and throws EOFException if the peer closes
        // first, so a caller never gets a partly filled reply.
        in.readFully(data);
        return data;
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    public int getPort() {
        return socket.getPort();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }
}
