/*
 * Opens a UDP datagram channel and binds it to fixed port 40000 on all local addresses, recording
 * the bound port in recPort. If opening or binding throws, the error is printed and recPort stays
 * 0. main only constructs one instance.
 */
package com.cyvemex.zephyr.client;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class Zhm2
{
    public static final String STAT_CLASS = "HM_STAT";
    public static final String STAT_CLIENT = "HMST_CLIENT";
    public static final String GIMME_STATS = "GIMMESTATS";
    public static final int PORT = 40000;

    private DatagramChannel zhmChannel;
    private DatagramChannel recChannel;
    private int recPort;

    public Zhm2() 
    {
        try
        {
            recChannel = DatagramChannel.open();
            DatagramSocket socket = recChannel.socket();
            socket.bind(new InetSocketAddress(PORT));
            recPort = socket.getLocalPort();
        }
        catch( IOException e )
        {
            System.out.println( e );
            e.printStackTrace();
        }
    }

    public static void main( String[] args ) 
    {
        new Zhm2();
    }
}
