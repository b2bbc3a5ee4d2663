package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the flight simulator with its radio plugin, which is a host program that is not
 * here. A plain program on loopback only: it announces itself with ATCConnectv2 datagrams to UDP
 * port 3123 until the app answers ATCRadioPhone:radioPort[:aiPort], then sends an ATCRadio record
 * every second over the TCP radio link while its plane flies along a straight line, prints every
 * record it receives and applies the commands it knows to its own radio, sends each line typed on
 * standard input as a record, and prints the AI plane records of the AI link. Records both ways:
 * an 8-byte big-endian length, then the text as DataOutputStream.writeUTF pieces.
 * Run: java stubs/SimPlugin.java [discoveryPort]; tests run it in-process with new Thread(sim).
 */
public class SimPlugin implements Runnable {
    /** What the app sent over the radio link, and the AI plane records, in order of arrival. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> aiPlanes = Collections.synchronizedList(new ArrayList<String>());
    final InetAddress loopback = InetAddress.getLoopbackAddress();
    final int discoveryPort;
    final int[] squawk = {1, 2, 0, 0};
    final TreeSet<Integer> stations = new TreeSet<Integer>();
    int com1 = 12150, standby = 11830;
    boolean power = true;
    double lat = 44.8205, lon = 20.2917, alt = 3000, heading = 30, knots = 110;
    volatile boolean running = true;
    Socket radio;
    DataOutputStream out;

    public SimPlugin(int discoveryPort) {
        this.discoveryPort = discoveryPort;
    }

    public static void main(String[] args) throws Exception {
        SimPlugin sim = new SimPlugin(args.length > 0 ? Integer.parseInt(args[0]) : 3123);
        // closing the simulator tells the app, as the plugin does
        Runtime.getRuntime().addShutdownHook(new Thread(sim::stop));
        new Thread(sim).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.equals("ATCOff")) {
                System.exit(0);
            }
            sim.send(line);
        }
    }

    /** Finds the app and keeps the links up; after the app drops them it looks for the app again. */
    public void run() {
        while (running) {
            try {
                connect();
            } catch (Exception e) {
                System.out.println("sim: " + e);
            }
            pause(1000);
        }
    }

    void connect() throws Exception {
        String[] ports = discover();
        if (ports == null) {
            return;
        }
        radio = new Socket(loopback, Integer.parseInt(ports[1]));
        out = new DataOutputStream(radio.getOutputStream());
        System.out.println("sim: radio link to port " + ports[1]);
        if (ports.length > 2) {
            Socket ai = new Socket(loopback, Integer.parseInt(ports[2]));
            System.out.println("sim: AI link to port " + ports[2]);
            daemon(() -> readAI(ai));
        }
        Thread reader = daemon(this::readRadio);
        while (running && reader.isAlive()) {
            send("ATCRadio:" + fields() + String.format(Locale.ROOT, ":%.1f:%.1f:%.0f:29.92:0:2.0:0.0:%s",
                    knots, heading, alt, power ? "1.0" : "0.0"));
            pause(1000);
            fly(1);
        }
        radio.close();
        out = null;
    }

    String[] discover() throws Exception {
        try (DatagramSocket udp = new DatagramSocket(0, loopback)) {
            udp.setSoTimeout(1000);
            byte[] buffer = new byte[256];
            while (running) {
                byte[] hello = ("ATCConnectv2:" + fields() + ":51:" + udp.getLocalPort()).getBytes();
                udp.send(new DatagramPacket(hello, hello.length, loopback, discoveryPort));
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    udp.receive(reply);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String answer = new String(buffer, 0, reply.getLength());
                System.out.println("sim: " + answer);
                if (answer.startsWith("ATCRadioPhone:")) {
                    return answer.split(":");
                }
            }
        }
        return null;
    }

    /** squawk, com1, two unused, lat, lon, alt (ft), ICAO, standby, time: the fields both records begin with. */
    synchronized String fields() {
        String code = "" + squawk[0] + squawk[1] + squawk[2] + squawk[3];
        return String.format(Locale.ROOT, "%d:%d:0:0:%.6f:%.6f:%.0f:C172:%d:%d",
                Integer.parseInt(code), com1, lat, lon, alt, standby, System.currentTimeMillis());
    }

    synchronized void fly(double seconds) {
        double degrees = knots / 3600 / 60 * seconds;
        lat += degrees * Math.cos(Math.toRadians(heading));
        lon += degrees * Math.sin(Math.toRadians(heading)) / Math.cos(Math.toRadians(lat));
    }

    void readRadio() {
        try {
            DataInputStream in = new DataInputStream(radio.getInputStream());
            while (true) {
                String record = text(readRecord(in));
                received.add(record);
                System.out.println("app: " + (record.length() > 300
                        ? record.substring(0, 300) + "... (" + record.length() + " chars)" : record));
                if (record.startsWith("cmd:")) {
                    apply(record.substring(4));
                } else if (record.startsWith("{") && record.contains("\"info\"")) {
                    learnStations(record);
                }
            }
        } catch (IOException e) {
            System.out.println("sim: radio link closed");
        }
    }

    void readAI(Socket ai) {
        try {
            DataInputStream in = new DataInputStream(ai.getInputStream());
            while (true) {
                DataInputStream plane = new DataInputStream(new ByteArrayInputStream(readRecord(in)));
                StringBuilder record = new StringBuilder("" + plane.readLong());
                // lat, lon, alt, pitch, roll, heading, gear, throttle, then the airframe
                for (int i = 0; i < 8; i++) {
                    record.append(' ').append(plane.readDouble());
                }
                record.append(' ').append(plane.readUTF());
                aiPlanes.add(record.toString());
                System.out.println("AI plane: " + record);
            }
        } catch (IOException e) {
            System.out.println("sim: AI link closed");
        }
    }

    synchronized void apply(String command) {
        String[] digit = command.split("_");
        if (command.equals("sim/radios/com1_standy_flip")) {
            int live = com1;
            com1 = standby;
            standby = live;
        } else if (command.startsWith("sim/cockpit/radios/com1_stdby_freq_hz=")) {
            standby = Integer.parseInt(command.substring(command.indexOf('=') + 1));
        } else if (command.equals("AutoATC/NextCom") && !stations.isEmpty()) {
            Integer next = stations.higher(standby);
            standby = next != null ? next : stations.first();
        } else if (command.equals("AutoATC/PrevCom") && !stations.isEmpty()) {
            Integer previous = stations.lower(standby);
            standby = previous != null ? previous : stations.last();
        } else if (command.startsWith("sim/transponder/transponder_") && digit.length == 3) {
            int d = Arrays.asList("thousands", "hundreds", "tens", "ones").indexOf(digit[1]);
            // transponder digits run 0 to 7
            if (d >= 0) {
                squawk[d] = (squawk[d] + (digit[2].equals("up") ? 1 : 7)) % 8;
            }
        } else if (command.equals("sim/radios/power_com1_on")) {
            power = true;
        } else if (command.equals("sim/radios/power_com1_off")) {
            power = false;
        }
    }

    /** The stations of the app's frequency list ("info": name to MHz) that NextCom and PrevCom step through. */
    synchronized void learnStations(String json) {
        Matcher m = Pattern.compile("\"([^\"]+)\":\"?(\\d{3}\\.\\d+)").matcher(json.substring(json.indexOf("\"info\"")));
        stations.clear();
        while (m.find()) {
            int hundredths = (int) Math.round(Double.parseDouble(m.group(2)) * 100);
            if (hundredths >= 11800 && hundredths <= 13700) {
                stations.add(hundredths);
            }
        }
    }

    public synchronized void send(String record) {
        if (out == null) {
            System.out.println("sim: not connected, not sent: " + record);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(record);
            out.writeLong(bytes.size());
            bytes.writeTo(out);
            out.flush();
        } catch (IOException e) {
            System.out.println("sim: " + e);
        }
    }

    /** The simulator closes: the app is told, and the links end. */
    public void stop() {
        running = false;
        send("ATCOff");
        try {
            if (radio != null) {
                radio.close();
            }
        } catch (IOException e) {
        }
    }

    static byte[] readRecord(DataInputStream in) throws IOException {
        byte[] record = new byte[(int) in.readLong()];
        in.readFully(record);
        return record;
    }

    static String text(byte[] record) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        StringBuilder text = new StringBuilder();
        while (in.available() > 0) {
            text.append(in.readUTF());
        }
        return text.toString();
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
