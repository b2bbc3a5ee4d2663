/*
 * Starts a RadioServer on loopback and connects twenty clients one at a time while numbered 4-byte
 * records keep going out. It then checks that each client holds an unbroken run of numbers from
 * its first record to the last one sent, followed by the -1 end marker.
 */
package util.networking;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The radio link to the simulator's plugin: the app's radio server and the simulators connected to it. */
public class SimulatorLinkTest {

  /** A simulator on the radio link that keeps the numbered records it is sent. */
  static List<Integer> connect(int port) throws Exception {
    List<Integer> got = new ArrayList<>();
    Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
    Thread reader = new Thread(() -> {
      try {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
          // Each record is an 8-byte length followed by that many bytes; the payload's first int
          // is the record number.
          byte[] record = new byte[(int) in.readLong()];
          in.readFully(record);
          synchronized (got) {
            got.add(ByteBuffer.wrap(record).getInt());
          }
        }
      } catch (Exception closed) {
      }
    });
    reader.setDaemon(true);
    reader.start();
    return got;
  }

  static int last(List<Integer> got) {
    synchronized (got) {
      // Integer.MIN_VALUE stands for no record yet; sent numbers start at 0 and the marker is -1,
      // so it cannot clash.
      return got.isEmpty() ? Integer.MIN_VALUE : got.get(got.size() - 1);
    }
  }

  @Test
  public void simulatorsThatConnectWhileRecordsGoOutEachGetEveryRecordFromTheirFirstOn() throws Exception {
    RadioServer server = new RadioServer();
    server.setMaster(InetAddress.getLoopbackAddress());
    server.start();
    List<List<Integer>> sims = new ArrayList<>();
    int sent = 0;
    for (int i = 0; i < 20; i++) {
      List<Integer> sim = connect(server.getPort());
      sims.add(sim);
      // records keep going out while the simulator connects, until it has one
      for (long end = System.currentTimeMillis() + 5000; last(sim) == Integer.MIN_VALUE && System.currentTimeMillis() < end; ) {
        for (int k = 0; k < 200; k++)
          server.sendPacketData(ByteBuffer.allocate(4).putInt(sent++).array());
        Thread.sleep(20);
      }
    }
    server.sendPacketData(ByteBuffer.allocate(4).putInt(-1).array());
    for (List<Integer> sim : sims) {
      for (long end = System.currentTimeMillis() + 10000; last(sim) != -1 && System.currentTimeMillis() < end; )
        Thread.sleep(10);
      synchronized (sim) {
        assertEquals(-1, (int) sim.get(sim.size() - 1));
        assertEquals(sent - 1, (int) sim.get(sim.size() - 2));
        // Each entry must be one more than the one before: nothing lost or repeated after the
        // client's first record, though records sent before it connected are not expected.
        for (int k = 1; k < sim.size() - 1; k++)
          assertEquals(sim.get(k - 1) + 1, (int) sim.get(k));
      }
    }
    server.finish();
  }
}
