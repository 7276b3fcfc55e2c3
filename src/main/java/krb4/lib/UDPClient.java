package krb4.lib;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Sends a request to a KDC by UDP and waits for its reply, sending the request again when no
 * reply comes in time.
 */
public class UDPClient {
    private DatagramSocket socket;
    private DatagramPacket request;

    public UDPClient(String host, int port) throws IOException {
        socket = new DatagramSocket();
        socket.connect(InetAddress.getByName(host), port);
        socket.setSoTimeout(Krb4.CLIENT_KRB_TIMEOUT * 1000);
    }

    public void send(byte[] data) throws IOException {
        request = new DatagramPacket(data, data.length);
        socket.send(request);
    }

    /**
     * Returns the reply's bytes; the request goes out again after each timeout, up to
     * CLIENT_KRB_RETRY times in all.
     */
    public byte[] receive() throws IOException {
        byte[] buf = new byte[Krb4.CLIENT_KRB_BUFLEN];
        DatagramPacket reply = new DatagramPacket(buf, buf.length);
        try {
            for (int tries = 1; ; tries++) {
                try {
                    socket.receive(reply);
                    byte[] data = new byte[reply.getLength()];
                    System.arraycopy(buf, 0, data, 0, data.length);
                    return data;
                } catch (SocketTimeoutException e) {
                    if (tries >= Krb4.CLIENT_KRB_RETRY)
                        throw new IOException("No reply from the KDC");
                    socket.send(request);
                }
            }
        } finally {
            socket.close();
        }
    }
}
