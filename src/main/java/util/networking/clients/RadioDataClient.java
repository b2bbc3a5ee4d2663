/*
 * Per-connection thread that reads length-prefixed frames from the simulator: an 8-byte size, then
 * that many bytes, decoded to a string and dispatched by prefix. Only the master connection may
 * start or end speech input, change the shown frequency or pass commands to NetworkAPI; any
 * connection may send ATCOff. dosendPacketData writes frames the other way, using Bytes.toBytes
 * for the length, and is called from RadioServer.
 */
package util.networking.clients;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import networking.NetworkAPI;

import util.Bytes;
import util.networking.RadioServer;

public class RadioDataClient extends  Thread
{
    Socket clientSocket;
    RadioServer parent;
    DataInputStream in;
    DataOutputStream out;
    boolean connected;
    boolean finished;
    /**
     * True when the peer address equals the server's master, as set by setMaster from the
     * broadcast that preceded this connection.
     */
    boolean master;

    public RadioDataClient(RadioServer _parent,Socket _clientSocket)
    {
        clientSocket = _clientSocket;
        parent = _parent;
        try
        {
            in = new DataInputStream(clientSocket.getInputStream());
            out = new DataOutputStream(clientSocket.getOutputStream());
            // If opening the streams fails, connected stays false and run exits at once.
            connected =true;
            if ( parent.master.equals(clientSocket.getInetAddress()))
            {
                master =true;
            }
            else
            {
                master =false;
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void disconnect()
    {

        try
        {

            clientSocket.close();
            connected=false;

        } catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    public void run()
    {
        // After the inner loop ends finished is true, so this loop runs once per connection; the
        // finally closes the socket.
        while (!finished && connected)
        {
            try
            {
                //Get remote commands, values and status
                boolean connectionShown=false;
                while (!finished)
                {
                    //First 8 bytes is the size. These will be sent over as long arr
                    byte[] szBytes;
                    try
                    {
                        szBytes = readIn(8);
                    }catch (Exception ex)
                    {

                        ex.printStackTrace();
                        finished=true;
                        break;
                    }
                    try
                    {
                        // The connection notice is shown on the first frame only.
                        if (!connectionShown)
                        {
                            connectionShown=true;
                            NetworkAPI.api.dataCollector.showNotify("simulator connected from:\n " + this.clientSocket.getInetAddress());
                        }
                        // The size is cast to int and checked by readIn; e.g. a declared size of
                        // 40000 throws, which ends the loop and closes the connection.
                        int sz = (int)Bytes.toLong(szBytes);
                        byte[] data=readIn(sz);
                        //Now convert the remote message
                        String smsg = Bytes.BytestoString(data);
                        if (smsg.startsWith("AutoATC") && master)
                        {
                            NetworkAPI.api.overIntercom = smsg.contains("true");
                            NetworkAPI.api.activity.startRemoteSpeechInput();
                        }else if (smsg.startsWith("ATCRadio") && master)
                        {
                            NetworkAPI.api.activity.showSimFreq(smsg.split(":"));
                        }else if (smsg.startsWith("ATCOff"))
                        {
                            // Tells the server to drop this client and clear the data collector
                            // before this thread stops.
                            parent.clientDisconnected(this);
                            finished =true;
                        }else if (smsg.startsWith("ATCAuto") && master)
                        {
                            NetworkAPI.api.activity.endRemoteSpeechInput();
                        }else if (smsg.startsWith("commands") && master)
                        {
                            NetworkAPI.api.addCommands(smsg);
                        }else if (smsg.startsWith("doCommand") && master)
                        {
                            NetworkAPI.api.doCommand(smsg);
                        }
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                        finished = true;
                    }
                 }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                System.out.println("RadioDataClient interrupted");
                connected =false;
            } finally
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
    }

    public byte[] readIn(int sz) throws Exception
    {
        // Sizes above 30000 or below zero are refused; a size of 0 returns an empty array.
        if (sz > 30000 || sz < 0)
        {
            throw new Exception("Packet size overflow");
        }
        byte[] data =new byte[sz];
        int pos=0;
        // read may return fewer bytes than asked, so it loops; e.g. for 100 bytes, reads of 60 and
        // 40 advance pos to 60, then 100.
        while (pos < sz)
        {
            int r = in.read(data,pos,sz-pos);
            if (r == -1)
            {
                throw new Exception("Unexpected EOF");
            }
            pos+=r;
        }
        return data;
    }

    public void dosendPacketData(byte[] data)throws Exception
    {
        // Frames for a disconnected client are dropped quietly; write errors propagate to
        // RadioServer, which disconnects this client.
        if (!connected)return;
        byte[] szBytes = Bytes.toBytes(data.length);
        out.write(szBytes, 0, szBytes.length);
        out.write(data, 0, data.length);
    }
}
