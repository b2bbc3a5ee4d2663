/*
 * Accepts socket connections on a port the system chooses and pushes serialized remote plane data
 * to every connected client. run binds the ServerSocket, publishes its port for getPort, and wraps
 * each accepted socket in a PlaneDataClient. sendToSim writes to all clients, and both places
 * touch the client list under this object's lock.
 */
package networking;

import flightmodel.xplane.aiplanes.RemotePlaneData;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;

import util.networking.clients.PlaneDataClient;

public class XPlane11Connect extends Thread{
    volatile int port;
    ArrayList<PlaneDataClient> clients=new ArrayList<PlaneDataClient>(1);
    InetAddress simHost;

    /**
     * Sleeps in 100 ms steps until run has bound the socket. If interrupted before that, it
     * returns 0.
     */
    public int getPort(){
        try {
            while (port <= 0) Thread.sleep(100);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        return port;
    }

    @Override
    public void run(){
        ServerSocket ss;
        try {
            // Port 0 lets the system pick a free port, which is why getPort has to wait for it.
            ss = new ServerSocket(0);
            port= ss.getLocalPort();
            do{
                Socket s = ss.accept();

                PlaneDataClient client=new PlaneDataClient(this,s);
                synchronized (this) { clients.add(client); }
            } while(true);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Serializes the plane once and sends the same bytes to each client. A client that throws is
     * disconnected and left out of a new list built after the loop, so the list is not changed
     * while it is being iterated.
     */
    public synchronized void sendToSim(RemotePlaneData rpd) throws Exception{
        if(clients.size()==0) return;
        byte[] data=rpd.toBytes();
            HashSet<PlaneDataClient> bad = null;
        for(PlaneDataClient client:clients){
            try {
                client.sendPacketData(data);
            } catch(Exception e){
                e.printStackTrace();
                client.disconnect();
                if(bad==null) bad=new HashSet<PlaneDataClient>();
                bad.add(client);
            }
        }
        if(bad!=null){
            ArrayList<PlaneDataClient> replacement = new ArrayList<PlaneDataClient>(1);
            for(PlaneDataClient c:clients){
                if(bad.contains(c)) continue;
                replacement.add(c);
            }
            clients=replacement;
        }

    }

    public void close(){
    }
}
