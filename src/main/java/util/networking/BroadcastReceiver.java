/*
 * Listens on UDP port 3123 for simulator broadcasts and answers connect requests with the TCP port
 * of a RadioServer it owns, over which the simulator then talks to the phone. run reopens its
 * socket after errors and dispatches each datagram by its text prefix. A plugin-version check
 * against NetworkAPI's limits decides whether to reply or to post an update notice on the UI
 * thread. finish stops the server and closes the socket to unblock receive; sendToSim queues text
 * on the server once a simulator is connected.
 */
package util.networking;

import android.widget.TextView;

import info.androidhive.speechtotext.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.Bytes;

public class BroadcastReceiver extends Thread
{

    /**
     * Listening socket, recreated on each pass of the outer loop in run and closed by finish to
     * break a blocked receive.
     */
    DatagramSocket dsocket;
    int port = 3123;
    /**
     * Set true only on the address-in-use path; if still false when run ends, the listener is
     * restarted through NetworkAPI.
     */
    public boolean finished =false;
    public boolean running =false;
    /**
     * Ends both loops in run; set by finish and by the address-in-use failure.
     */
    public boolean failed;

    MainActivity parent;
    RadioServer radio;
    public BroadcastReceiver(MainActivity _parent)
    {
        parent  = _parent;
        radio = new RadioServer();
    }

    public void setActivity(MainActivity _parent)
    {
        parent  = _parent;
    }


    public void run()
    {
        // Returns at once if a run loop is already active, which also makes finish a no-op outside
        // run.
        if (running)
        {
            return;
        }
        failed = false;
        running = true;
        radio.start();
        // Outer loop: any exception other than address-in-use drops to the catch below, and the
        // next pass opens a fresh socket on the same port.
        while (!failed)
        {
            //Keep a socket open so we can get the address of the sim
            try
            {
                //Get a datagramsocket on a port listing for broadcasts

                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                finished = false;
                dsocket = new DatagramSocket(port);
                dsocket.setBroadcast(true);
                // Each datagram is handled on its own; any exception while handling one, such as
                // too few colon-separated fields or a non-numeric version, is swallowed so
                // listening continues.
                while (!failed && !finished)
                {
                    try
                    {
                        dsocket.receive(packet);
                        String req = new String(buffer, 0, packet.getLength());
                        // ATCConnectv2 must be tested before ATCConnect, because every
                        // ATCConnectv2 message also starts with ATCConnect. Both connect branches
                        // act only while the RadioServer has no client.
                        if (req.startsWith("ATCConnectv2") && !radio.hasClient())
                        {

                            InetAddress sourceAddress = packet.getAddress();

                            // Fields are colon-separated and indices 11 and 12 are read, so the
                            // message needs at least 13 fields.
                            String[] data = req.split(":");
                            int pluginVersion = Integer.parseInt(data[11]);//plugin version
                            int replyPort = Integer.parseInt(data[12]) ;//reply port
                            NetworkAPI.activePluginVersion = pluginVersion;

                            // A version outside minPluginVersion..maxPluginVersion shows a notice
                            // and skips the reply, so the simulator gets no port.
                            if (pluginVersion < NetworkAPI.minPluginVersion)
                            {
                                //Not supported
                                notifyUpdateRequired();
                                continue;
                            } else if (pluginVersion > NetworkAPI.maxPluginVersion)
                            {
                                //Not supported
                                notifyAppUpdateRequired();
                                continue;
                            }
                            parent.showSimFreq(data);
                            // Polls every 50 ms, with no timeout, until NetworkAPI has a data
                            // collector, because the reply needs its flight model's RP port;
                            // receiving stops meanwhile.
                            while (NetworkAPI.api.dataCollector == null)
                            {
                                Thread.sleep(50);
                            }
                            // The simulator's address becomes master, so the TCP connection that
                            // follows from it is treated as the master client.
                            radio.setMaster(sourceAddress);
                            // Reply is ATCRadioPhone:<tcp port>, plus :<rp port> only when
                            // positive; e.g. port 40123 with RP port 5000 gives
                            // ATCRadioPhone:40123:5000, with 0 just ATCRadioPhone:40123. getPort
                            // waits until the server has bound.
                            String senddata = "ATCRadioPhone:" + radio.getPort();
                            int rpport = NetworkAPI.api.dataCollector.flightModel.getRPPort();
                            if (rpport > 0)
                            {
                                senddata += ":" + rpport;
                            }
                            byte[] sendData = senddata.getBytes();
                            // The v2 reply goes from a new short-lived socket to the port named in
                            // the message, not to the datagram's source port.
                            DatagramSocket socket = new DatagramSocket();
                            socket.setBroadcast(true);
                            DatagramPacket reply = new DatagramPacket(sendData, sendData.length, packet.getAddress(), replyPort);
                            socket.setSoTimeout(10000);
                            socket.send(reply);
                            socket.close();
                        } else if (req.startsWith("ATCConnect") && !radio.hasClient())
                        {
                            //Address of the sim
                            InetAddress sourceAddress = packet.getAddress();

                            String[] data = req.split(":");
                            int pluginVersion = Integer.parseInt(data[11]);//plugin version
                            NetworkAPI.activePluginVersion = pluginVersion;

                            if (pluginVersion < NetworkAPI.minPluginVersion)
                            {
                                //Not supported
                                notifyUpdateRequired();
                                continue;
                            } else if (pluginVersion > NetworkAPI.maxPluginVersion)
                            {
                                //Not supported
                                notifyAppUpdateRequired();
                                continue;
                            }
                            parent.showSimFreq(data);
                            while (NetworkAPI.api.dataCollector == null)
                            {
                                Thread.sleep(50);
                            }
                            radio.setMaster(sourceAddress);
                            String senddata = "ATCRadioPhone:" + radio.getPort();
                            int rpport = NetworkAPI.api.dataCollector.flightModel.getRPPort();
                            if (rpport > 0)
                            {
                                senddata += ":" + rpport;
                            }
                            byte[] sendData = senddata.getBytes();
                            // This reply goes back through the listening socket to the datagram's
                            // source port. The timeout also applies to later receive calls; a
                            // timeout there is caught below and listening continues.
                            dsocket.setSoTimeout(10000);
                            DatagramPacket reply = new DatagramPacket(sendData, sendData.length, packet.getAddress(), packet.getPort());
                            dsocket.send(reply);
                        }else if (req.startsWith("ATCSlaveConnect") && radio.hasClient())
                        {
                            System.out.println("slave trying to connect");

                            String[] data = req.split(":");
                            int pluginVersion = Integer.parseInt(data[11]);//plugin version
                            if (pluginVersion < NetworkAPI.minPluginVersion)
                            {
                                //Not supported
                                notifyUpdateRequired();
                                continue;
                            } else if (pluginVersion > NetworkAPI.maxPluginVersion)
                            {
                                //Not supported
                                notifyAppUpdateRequired();
                                continue;
                            }
                            while (NetworkAPI.api.dataCollector == null)
                            {
                                Thread.sleep(50);
                            }
                            String senddata = "ATCRadioPhone:" + radio.getPort();
                            int rpport = NetworkAPI.api.dataCollector.flightModel.getRPPort();
                            if (rpport > 0)
                            {
                                senddata += ":" + rpport;
                            }
                            byte[] sendData = senddata.getBytes();
                            dsocket.setSoTimeout(10000);
                            DatagramPacket reply = new DatagramPacket(sendData, sendData.length, packet.getAddress(), packet.getPort());
                            dsocket.send(reply);
                            NetworkAPI.api.checkTraining();
                        } else if (req.startsWith("ATCRadio"))
                        {
                            notifyUpdateRequired();
                        }
                    } catch (Exception e)
                    {
                        //Ignore bad packets and keep listening
                    }
                }

                if (dsocket != null && !dsocket.isClosed())
                {
                    dsocket.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // Binding fails this way when another listener holds the port; only this case
                // stops the outer loop, while other errors retry at once.
                if (ex.toString().contains("Address already in use"))
                {
                    failed =true;
                    finished=true;
                    //Notify in box that the socket is already open
                    Runnable run = new Runnable()
                    {
                        @Override
                        public void run() {
                            TextView v = NetworkAPI.api.activity.findViewById(R.id.sendingText);
                            NetworkAPI.api.activity.enableNotificationBox(true);
                            v.setText("Failed listening for simulator-Two copies open?");
                        }
                    };
                    // Android views may only be changed on the UI thread, so the notice is posted
                    // there.
                    NetworkAPI.api.activity.runOnUiThread(run);
                }
            }
        }
        running = false;

        System.out.println("broadcast connector finished");
        // Since finished is set only on the address-in-use path, every other exit, including one
        // caused by finish, asks NetworkAPI to restart the listener.
        NetworkAPI.api.receiver = null;
        if (!finished)
        {
            NetworkAPI.api.restartSimListener();
        }
    }


    /**
     * Posts the plugin-update notice to the UI thread; used for a version below the minimum and
     * for other ATCRadio messages.
     */
    private void notifyUpdateRequired()
    {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                TextView v = NetworkAPI.api.activity.findViewById(R.id.sendingText);
                NetworkAPI.api.activity.enableNotificationBox(true);
                v.setText("Simulator plugin update available!");
            }
        };
        NetworkAPI.api.activity.runOnUiThread(run);
    }

    private void notifyAppUpdateRequired()
    {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                TextView v = NetworkAPI.api.activity.findViewById(R.id.sendingText);
                NetworkAPI.api.activity.enableNotificationBox(true);
                v.setText("Application update required!");
            }
        };
        NetworkAPI.api.activity.runOnUiThread(run);
    }


    /**
     * Setting failed before closing the socket means the exception from the blocked receive ends
     * both loops instead of reopening the socket.
     */
    public void finish()
    {
        if (!running) return;
        failed =true;
        radio.finish();
        dsocket.close();
        this.interrupt();
    }

    /**
     * Drops the data when no simulator is connected; otherwise the bytes are queued and written
     * later by the server's sender thread.
     */
    public void sendToSim(String data)throws Exception
    {
        if (!radio.hasClient())
        {
            return;
        }

        radio.sendPacketData(Bytes.stringtoBytes(data));
    }

}
