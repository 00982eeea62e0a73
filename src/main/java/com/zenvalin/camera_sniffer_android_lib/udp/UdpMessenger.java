package com.zenvalin.camera_sniffer_android_lib.udp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenvalin.core.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Abstract class to represent an UDP messenger.
 *
 */

public abstract class UdpMessenger {


    protected static String TAG = "UDPMessenger";
    protected static final Integer BUFFER_SIZE = 4096;// Size of the receive buffer
    protected String  lockName;// The lock's name
    protected int     port;    // The port

    /** Holds the received messages */
    public ArrayList<DatagramPacket> packets;

    /** The context of the application */
    public Context context;

    /** Whether we are currently listening or not */
    private volatile boolean listening = false;

    /** The handler of the main thread */
    private final Handler          mainHandler;

    /** We store this as a class attribute so as not to have to create it every time. */
    private DatagramSocket         sendSocket;

    /** The thread in charge of listening to incoming messages */
    private Thread                 listenerThread;

    /** The socket the listener thread is receiving on */
    private volatile MulticastSocket listenSocket;

    /** The public listener (if available) */
    public MessengerListener listener;


    /**
     * Constructor.
     *
     * @param context   The context, so as to have access to the WifiManager
     * @param lockName  The name of the lock
     * @param port      The desired port
     */
    public UdpMessenger(Context context, String lockName, int port){
        if (context == null || lockName == null || lockName.length() == 0 || port <= 1024 || port > 49151 ) {
            throw new IllegalArgumentException();
        } else {
            this.context = context.getApplicationContext(); // prevents leaks using globals
            this.lockName = lockName;
            this.port = port;
            this.mainHandler = new Handler(Looper.getMainLooper());
            this.packets = new ArrayList<DatagramPacket>();
        }
    }

    /**
     * Starts listen to UDP multicast messages
     */
    public void startListening (){
        // Start a new thread to listen for incoming packets
        Runnable runnable = new Runnable() {

            // This thread needs access to the WifiManager and the port
            @Override
            public void run() {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                WifiManager.MulticastLock lock = null;
                if ( wm != null )  {
                    lock = wm.createMulticastLock(lockName);
                    lock.acquire();
                }

                // Hold incoming packets
                byte[] buffer = new byte[BUFFER_SIZE];
                DatagramPacket incomingPacket = new DatagramPacket(buffer, buffer.length);

                // Create a socket and hold it until interrupted
                MulticastSocket socket = null;

                try {
                    socket = new MulticastSocket(port);
                } catch ( IOException e ) {
                    Log.d(TAG, "Impossible to create a new MulticastSocket on port " + port);
                    e.printStackTrace();
                    if ( lock != null ) {
                        lock.release();
                    }
                    return;
                }
                listenSocket = socket;

                // Keep listening until stopped
                while (listening){

                    // Wait for a packet
                    try {
                        socket.receive(incomingPacket);
                    } catch ( IOException e ) {
                        Log.d(TAG, "There was a problem receiving the incoming message.");
                        e.printStackTrace();
                        if ( socket.isClosed() ) {
                            break;
                        }
                        continue;
                    }

                    // Maybe listening was set to false while waiting for the packet?
                    if ( listening == false ) {
                        break;
                    }

                    // Find out where the string ends (byte position of the first '\0' character)
                    byte[] data = incomingPacket.getData();
                    int end, l;
                    for (end = 0, l = data.length ; end < l && data[end] != '\0'; end++);

                    ByteArrayInputStream bs = new ByteArrayInputStream(incomingPacket.getData());
                    InputStreamReader isr = new InputStreamReader(bs,Charset.forName("UTF-8"));
                    StringBuilder stringBuilder = new StringBuilder();
                    int c = -1;
                    try {
                        while ((c=isr.read()) != -1) {
                            stringBuilder.append((char)c);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    PanasonicPacketParser ppp = null;

                    // See if the PanasonicParser can get the camera's name
                    try{

                        ppp = new PanasonicPacketParser(incomingPacket);

                        if( ppp != null )
                        {
                            // without a MAC address the listening stops
                            if( ppp.getMac() == null)
                            {
                                break;
                            }


                            if( ppp.getCameraName() != null &&
                                    ppp.getIpAddress()  != null &&
                                    ppp.getMac()        != null)
                            {


                                String mac         = "";

                                ppp.getCameraName();
                                InetAddress IP     = ppp.getIpAddress();
                                String model_name  = ppp.getModelName();
                                String port        = String.valueOf(ppp.getPort()) ;
                                for (byte b1 : ppp.getMac()) {
                                    if( mac.length()>0 ) mac +=':';
                                    mac += String.format("%02x", b1);
                                }

                                // remove white spaces from the model of the camera
                                model_name = model_name.replace(" ","");

                                if( mac != null &&
                                        IP.getHostAddress() != null   &&
                                        listener != null )
                                {

                                    DeviceInfo cam = new DeviceInfo("PANASONIC", model_name, IP.getHostAddress(), mac, port);

                                    listener.onDeviceFound(cam);
                                }

                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e(lockName, "UDP: MessageException", e);
                        e.printStackTrace();
                    }

                    // Call the received callback in the main thread
                    mainHandler.post( createReceiveTask(incomingPacket.getAddress().toString()) );

                }
                socket.close();
                if ( lock != null ) {
                    lock.release();
                }
            }
        };

        // So the while loop inside will work.
        listening = true;

        if( listenerThread == null || listenerThread.isAlive() == false ) {
            listenerThread = new Thread(runnable);
        }

        // Start the thread which in turn will start listening to the incoming messages
        if( listenerThread.isAlive() == false ) {
            listenerThread.start();
        }
    }


    /**
     * Stops listening to UDP multicast messages
     */
    public void stopListening () {
        listening = false;
        MulticastSocket s = listenSocket;
        if ( s != null ) {
            s.close();
        }
    }


    /** Device found and failure callbacks */
    public interface MessengerListener {

        /**
         * Should be called each time a device is found
         * @param cam The device found
         */
        void onDeviceFound(DeviceInfo cam);

        /**
         * Should be called when a message was not sent
         */
        void onFailure();


    }

    /**
     * Converts the IP address (int) to the string of its broadcast address
     *
     * @param ip the IP address
     * @param noMask not used; the last number is always replaced with 255
     * @return The equivalent String representation
     */
    public static String ipToString (int ip, boolean noMask) {
        String ipString = new String();
        Integer [] bytes = new Integer[4];

        // Convert into four bytes
        for ( int i = 0; i < 4 ; i++ ){
            bytes[i] = (ip >> i*8) & 0xFF;
        }

        // Bytes are little-endian! We want a big-endian representation
        // 192.168.2.4 is sent as little-endian 0x04, 0x02, 0xa8, 0xc0
        for ( int i = 0; i < 4 ; i++ ){
            if ( i == 3 ) {
                ipString += "255.";
            } else {
                ipString += bytes[i] + ".";
            }
        }

        return ipString.substring(0, ipString.length()-1);
    }

    /**
     * Sets the MessengerListener
     *
     * @param listener The listener
     */
    public void setListener ( MessengerListener listener ) {
        this.listener = listener;
    }


    /**
     * Gives the specific action to do when a message is received
     * @return The receive handler
     */
    public abstract Runnable createReceiveTask (String message);


    /**
     * Sends a message (assumed well formatted)
     */
    public boolean send(String message) {

        if ( message == null || message.length() == 0){
            throw new IllegalArgumentException();
        }

        // Get the IP
        WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        final ConnectivityManager connManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifi == null || wifi.isConnected() == false){
            Log.d(TAG, "Sorry! You need to be in a WiFi network in order to send UDP multicast packets. Aborting.");
            return false;
        }
        // So far so good, we are connected to a WiFi network

        int ip = wm.getConnectionInfo().getIpAddress();

        // Create a sending socket that remains valid while the receive socket is open
        if ( sendSocket == null ) {
            try {
                sendSocket = new DatagramSocket();
            } catch (SocketException e) {
                Log.d(TAG, "There was a problem creating the sending socket. Aborting.");
                e.printStackTrace();
                if( this.listener != null )
                    this.listener.onFailure();
                return false;
            }
        }

        // prepare the message and send
        byte[] messageBytes = (new SnifferMessage(this.lockName,message)).toString().getBytes();
        try {
            DatagramPacket p2 = new DatagramPacket(messageBytes, messageBytes.length,
                    InetAddress.getByName(ipToString(ip, true)), this.port);
            sendSocket.send(p2);
        } catch (UnknownHostException e) {
            Log.d(TAG, "It seems that " + ipToString(ip, true) + " is not a valid ip! Aborting.");
            e.printStackTrace();
            if( listener != null ){
                listener.onFailure();
            }
            return false;
        } catch (IOException e) {
            Log.d(TAG, "There was an error sending the UDP packet. Aborted.");
            e.printStackTrace();
            if( listener != null ){
                listener.onFailure();
            }
            return false;
        }

        return true;

    }




}
