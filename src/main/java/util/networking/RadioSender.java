/*
 * Background thread that takes packets from its own queue and hands each to
 * RadioServer.dosendPacketData, so addPacketData never blocks on network writes. An interrupt
 * while waiting ends the thread; other send errors are printed and sending continues.
 */
package util.networking;

public class RadioSender extends Thread
{
    RadioServer parent;
    PacketQueue packets;
    public RadioSender(RadioServer p)
    {
        parent =p;
        packets =new PacketQueue();
    }
    public void run()
    {
        while (true)
        {
            try
            {
                parent.dosendPacketData(packets.get());
            }catch (InterruptedException ex)
            {
                return;
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public void addPacketData(byte[] data)
    {
        packets.add(data);
    }
}
