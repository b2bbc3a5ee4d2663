package util.networking.clients;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import networking.XPlane11Connect;

import util.Bytes;

/**
 * The simulator's AI link accepted by XPlane11Connect. Records go out framed as RadioDataClient
 * frames its own: an 8-byte big-endian length, then the bytes.
 */
public class PlaneDataClient
{
    Socket clientSocket;
    DataOutputStream out;

    public PlaneDataClient(XPlane11Connect parent, Socket _clientSocket)
    {
        clientSocket = _clientSocket;
        try
        {
            out = new DataOutputStream(clientSocket.getOutputStream());
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void sendPacketData(byte[] data) throws Exception
    {
        byte[] szBytes = Bytes.toBytes(data.length);
        out.write(szBytes, 0, szBytes.length);
        out.write(data, 0, data.length);
        out.flush();
    }

    public void disconnect()
    {
        try
        {
            clientSocket.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
