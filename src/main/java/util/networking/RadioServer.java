/*
 * Accepts TCP connections from the simulator on a free port and runs one RadioDataClient thread
 * per connection. Outgoing data is queued on a RadioSender thread, which calls dosendPacketData to
 * write it to every client and drop any whose write fails. setMaster must be called before a
 * connection arrives, because the RadioDataClient constructor compares the peer address with
 * master.
 */
package util.networking;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;

import networking.NetworkAPI;

import util.networking.clients.RadioDataClient;

public class RadioServer extends Thread
{
    ServerSocket serverSocket = null;
    InetAddress localAddress = null;
    /**
     * Stays -1 until run binds the server socket; volatile because getPort reads it from other
     * threads.
     */
    volatile int port = -1;
    RadioSender senderThread;
    ArrayList<RadioDataClient> clients;
    public InetAddress master;
    boolean finished;
    public RadioServer()
    {
        // The sender thread starts here, before run, so packets can be queued as soon as the
        // server exists.
        senderThread= new RadioSender(this);
        senderThread.start();
        clients = new ArrayList<RadioDataClient>(1);
    }


    /**
     * Called by a client thread on ATCOff. It also shuts down and clears NetworkAPI's data
     * collector, which BroadcastReceiver waits for before answering the next connect request.
     */
    public synchronized void clientDisconnected(RadioDataClient client)
    {
        clients.remove(client);
        if (clients.size() == 0)
        {
            NetworkAPI.api.activity.simOff();
        }
        NetworkAPI.api.dataCollector.simClosed();
        NetworkAPI.api.dataCollector.showNotify("Simulator disconnected");
        NetworkAPI.api.dataCollector =null;
        NetworkAPI.api.activity.setText("Simulator disconnected");
    }

    public void run()
    {
        try
        {
            localAddress = InetAddress.getLocalHost();
            // Port 0 lets the system pick a free port.
            serverSocket = new ServerSocket(0);
            port =serverSocket.getLocalPort();
            System.out.println("Phone server started");
            // The accept loop ends only through an exception, such as the one thrown when finish
            // closes the server socket.
            while(true)
            {
                finished =false;
                //Blocks until we get a new connection
                Socket clientSocket = serverSocket.accept();
                System.out.println("simulator connecting from " + clientSocket.getInetAddress());
                RadioDataClient dataClient = new RadioDataClient(this,clientSocket);
                dataClient.start();
                synchronized (this)
                {
                    clients.add(dataClient);
                }
            }

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            //Disconnect all clients
            for (RadioDataClient client : clients)
            {
                try
                {
                    client.disconnect();
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            try
            {
                serverSocket.close();
            } catch (Exception e)
            {

            }
            clients = new ArrayList(1);
        }
        System.out.println("radio server finished");
    }

    public void finish()
    {
        try
        {
            // Closing the socket unblocks accept in run, whose finally then disconnects every
            // client; the interrupt stops the sender thread.
            serverSocket.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        senderThread.interrupt();
    }

    public synchronized void dosendPacketData(byte[] data) throws Exception
    {
        HashSet<RadioDataClient> disconnected =null;
        for (RadioDataClient c : clients)
        {
            try
            {
                c.dosendPacketData(data);
            }catch (Exception ex)
            {
                ex.printStackTrace();
                c.disconnect();

                //Record the failed clients to drop them from the list
                if (disconnected == null) disconnected = new HashSet();
                disconnected.add(c);
            }
        }

        // Failed clients are removed after the loop by building a new list, since removing during
        // the for-each would throw ConcurrentModificationException.
        if (disconnected != null)
        {
            ArrayList<RadioDataClient> remaining = new ArrayList(1);
            for (RadioDataClient c : clients)
            {
                if (!disconnected.contains(c))
                {
                    remaining.add(c);
                }
            }
            clients  = remaining;
        }
    }

    public int getPort()
    {
        try
        {
            // Polls every 100 ms until run has bound the socket; returns -1 if the thread is not
            // alive, e.g. not yet started or ended before binding.
            while (port < 0 && isAlive())
            {
                Thread.sleep(100);
            }
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return port;
    }

    public boolean hasClient()
    {
        return clients.size() > 0;
    }

    public void sendPacketData(byte[] data)
    {
        senderThread.addPacketData(data);
    }

    public void setMaster(InetAddress sender)
    {
       master =sender;
    }
}
