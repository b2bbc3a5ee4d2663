package util.networking.clients;

import java.net.Socket;
import networking.XPlane11Connect;

// SKELETON (issue 8): replaced by the real class
public class PlaneDataClient {
    public PlaneDataClient(XPlane11Connect parent, Socket s) { }
    public void sendPacketData(byte[] data) throws Exception { }
    public void disconnect() { }
}
