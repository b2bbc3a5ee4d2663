/*
 * Blocking FIFO of byte arrays: add appends and wakes waiting threads, while get waits on the
 * queue's monitor until an entry exists, then removes and returns the oldest.
 */
package util.networking;

import java.util.ArrayList;

public class PacketQueue
{
    ArrayList<byte[]> packets;
    public PacketQueue()
    {
        packets = new ArrayList();
    }
    public synchronized void add(byte[] packet)
    {
        packets.add(packet);
        this.notifyAll();
    }

    public synchronized byte[] get()throws Exception
    {
        while (packets.size() == 0){
            this.wait();
        }
        byte[] b = packets.get(0);
        packets.remove(0);
        return b;
    }
}
