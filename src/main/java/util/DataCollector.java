/*
 * Runs as a background radio thread that links the simulator, the app screens and a remote server.
 * The run loop keeps calling getandProcessData, which packs plane data and queued outgoing
 * messages into a Base64 JSON request and posts it on a separate thread. serverResponse takes each
 * reply and updates the seen and sent counters, frequency tables, flight model and ATC mode, then
 * hands new messages to the player. The UI side calls youSay and showNotify to set pending text,
 * then getLog to build the status text, push it to the simulator and, once the countdown ends,
 * dispatch the pending transmission or custom command. finish or simClosed ends the loop.
 */
package util;

import activities.fragments.styles.RadarMapFragment;
import activities.recyclers.adapters.FreqAdapter;

import android.widget.ImageButton;

import flightmodel.FlightModel;

import info.androidhive.speechtotext.BuildConstants;
import info.androidhive.speechtotext.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.TreeSet;

import networking.GetMethod;
import networking.NetworkAPI;

import recognition.nlp.PhoneticTyping;

import util.json.JSONArray;
import util.json.JSONException;
import util.json.JSONObject;

public class DataCollector extends Thread {
    /**
     * Shown at the top of the log. Server replies set it, and failed replies set it to "radio
     * problems" or, after more than 10 retries, "disconnected".
     */
    public String atcmode="unknown";
    String msgToSend; //Messages you want to send
    String msgToShow; //Messages you are not enabled to send.
    /**
     * Start of the current countdown for both pending texts; acceptNotification moves it back to
     * make them expire.
     */
    long onSay;
    /**
     * Countdown window in ms for msgToShow only; unlike the send countdown it does not depend on
     * sendDelay.
     */
    int timer=10000;
    public boolean isPaused;
    /**
     * Filled by updateFrequencies, which adds "lat" and "lon" to each entry.
     */
    public JSONArray navaids=new JSONArray();
    JSONObject frequencyInfo;
    /**
     * Keys are frequencies in hundredths as strings, e.g. "12410"; each value is an array of every
     * station name on that frequency.
     */
    JSONObject frequencyNamesbyFreq=new JSONObject();
    public FlightModel flightModel;
    /**
     * Read with lastSent, the last id the server acknowledged, so only messages still to be
     * delivered go out.
     */
    OutgoingMessageQueue sendingMessages=new OutgoingMessageQueue();
    /**
     * lastSeen is the next incoming message id expected and is sent to the server as "seen";
     * lastSent is the server's last "sent" acknowledgement.
     */
    int lastSeen,lastSent;
    /**
     * Maps frequency in hundredths (124.10 becomes 12410) to a station name; a later name on the
     * same frequency overwrites the earlier one here.
     */
    Hashtable<Integer, String> frequencies;
    public boolean run;
    /**
     * The two timestamps throttle how often getandProcessData posts a new request.
     */
    long lastDataRequestSent;
    public long lastDataRequestReceived;
    /**
     * Holds only messages from the last 60 seconds, as measured in addMessage and again in getLog.
     */
    ArrayList<LogMessage> playedmessages;
    ImageButton helper;
    /**
     * Highest server timestamp accepted so far; replies that are not newer are dropped.
     */
    long lastTimestamp;
    /**
     * Consecutive failed requests or replies; reset to zero on any parsed reply.
     */
    int retries;
    /**
     * UTC calendar, reused by getLog for the clock line.
     */
    Calendar calendar;

    public DataCollector() {
        try{
            // If the flight model cannot be built the error is printed and the rest of setup still
            // runs.
            flightModel=new FlightModel(this);
        }catch (Exception e){e.printStackTrace();}
        frequencies =new Hashtable<Integer,String>();
        run=true;
        playedmessages=new ArrayList<LogMessage>();
        retries=0;
        calendar=Calendar.getInstance(TimeZone.getTimeZone("UTC"));


    }

    public void queueToSend(String text,String freq){
        // Messages queued with the frequency "ACARS" are sent apart from the frequency batching in
        // getandProcessData.
        sendingMessages.add(text,freq);
    }
    public void setActivity(MainActivity ma){
        NetworkAPI.api.player.setActivity(ma);
    }
    public void newFreq(){
        NetworkAPI.api.player.newFrequency();
        // Interrupting cuts short the loop's sleep, whose InterruptedException is swallowed, so
        // the next poll starts at once.
        interrupt();
    }

    public void run() {
        /**
         *  Run  a radio
         */
        while(run){
            try {
                getandProcessData();
                // A paused radio polls every 5 s instead of every 0.5 s.
                if(isPaused){
                    Thread.sleep(5000);
                }else{
                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Only reached after finish clears run; the player is replaced and the shared reference
        // cleared so a new collector can take over.
        NetworkAPI.api.newAudioPlayer();
        NetworkAPI.api.dataCollector=null;
        System.out.println("Transeiver stopped");
    }

    public void clearSay(){
        msgToSend="";
        msgToShow="";
    }

    public void youSay(String text){
        //tell the simulator what we are about to say.
        String sendText="cmd:autoatc/yousay="+text;
        // The simulator is told even when text is empty, which clears its display, but an empty
        // text leaves msgToSend unchanged.
        try{
            NetworkAPI.api.receiver.sendToSim(sendText);
        }catch (Exception e){

        }
        if(text.length()==0){
            return;
        }
        // Restarts the send countdown that getSay and getLog measure against.
        onSay=System.currentTimeMillis();
        msgToSend=text;
    }
    public void showNotify(String text){
        // We've been notified but cannot send a response (yet).
        if(text.length()==0){return;}
        // A new notification cancels any transmission still counting down.
        if(msgToSend!=null&&msgToSend.length()>0){
            msgToSend="";
        }
        onSay=System.currentTimeMillis();
        // Lines are joined with a newline and a text already contained is skipped: with "A"
        // showing, text "B" gives "A\nB", and text "A" again changes nothing.
        if(msgToShow==null){
            msgToShow="";
        }else if(msgToShow.length()>0&&!msgToShow.equals("\n")&&!text.startsWith("\n")){
            msgToShow+="\n";
        }
        if(!msgToShow.contains(text))
            msgToShow+=text;
    }
    public synchronized void addMessage(String message){
        LogMessage lm = new LogMessage();
        lm.time=System.currentTimeMillis();
        lm.message=message;
        ArrayList<LogMessage> lms = new ArrayList<LogMessage>();
        // Rebuilds the list from entries under 60 s older than the new one, so old messages drop
        // out as new ones arrive.
        for(LogMessage lm2:playedmessages){
            if(lm.time-lm2.time<60000)
                lms.add(lm2);
        }
        lms.add(lm);
        playedmessages=lms;
    }
    public synchronized String getSay(){
            // Send countdown by sendDelay: 1 gives 5 s, 2 gives 1 s, 3 gives 0.5 s, any other
            // value 10 s.
            int timerToUse=10000;
            if(NetworkAPI.api.sendDelay==1){
                timerToUse=5000;
            }else if(NetworkAPI.api.sendDelay==2){
                timerToUse=1000;
            }else if(NetworkAPI.api.sendDelay==3){
                timerToUse=500;
            }
            if (msgToSend != null && msgToSend.length() > 0) {
                long millis = System.currentTimeMillis();
                // Whole seconds left, truncated toward zero: with sendDelay 1 and 2300 ms elapsed,
                // (5000-2300)/1000 is 2, and at 5900 ms elapsed, -900/1000 is 0.
                int time = (int) ((timerToUse - (millis - onSay)) / 1000L);
                notifyAll();
                return "You Say:" + msgToSend + " ....(" + time + ")\n(Transmit to retry)";
            } else if (msgToShow != null && msgToShow.length() > 0) {
                long millis = System.currentTimeMillis();
                int time = (int) ((timer - (millis - onSay)) / 1000L);
                notifyAll();
                return msgToShow + " ....(" + time + ")";
            }
            notifyAll();
            // Null means there is nothing pending to show.
            return null;
    }
    public synchronized void acceptNotification(){
        // Sets onSay to timer+10 ms ago, so at the next getLog the notification time is negative
        // and it is cleared. The send countdown is then at most 0 seconds too, so a pending
        // msgToSend is dispatched as well.
        onSay=System.currentTimeMillis()-timer-10;
        notifyAll();
    }


    public synchronized String locFrequency(float freq){
        /**
         * Snaps the frequency to the nearest known frequency if one is within 5,
         * otherwise rounds it.
         */
        if(frequencies==null){return ""+Math.round(freq); }
        // The search starts from 0, so with no known frequencies nothing is within 5 unless freq
        // itself is near 0, and the rounded value is returned.
        int closest=0;
        for(int fr:frequencies.keySet()){
            if(Math.abs(fr-freq)<Math.abs(freq-closest)){
                closest=fr;
            }
        }

        // Units match the hundredths keys: with keys 12410 and 11800, 12412.3 snaps to "12410",
        // while 12420 is 10 away and returns "12420".
        if(5>Math.abs(freq-closest)){
            return ""+closest;
        }
        return ""+Math.round(freq);
    }

    private String getFrequencyDetails(){
        /***
         * @return Set of frequencies, and all the names they respond to
         * 124.100:(Tower)(Tower 2)
         * 120.123:(Ground)
         */
        String text="";
        // Only COM1 is described, using its last tuned value in hundredths, such as "12410".
        if(NetworkAPI.api.planeData!=null&&NetworkAPI.api.planeData.lastTunedCom1!=null) {
            String com = NetworkAPI.api.planeData.lastTunedCom1;
            int len=(com.length());
            String names = "";
            try {
                if (frequencyNamesbyFreq.has(com)) {
                    JSONArray ja = frequencyNamesbyFreq.getJSONArray(com);
                    for (int i = 0; i < ja.length(); i++) {
                        String name = ja.getString(i);
                        // Names containing "*" are left out of the list.
                        if (!name.contains("*")) {
                            names += ":(" + name + ")";
                        }
                    }
                }
            }catch (NumberFormatException e){};
            if (names.length() > 0)
                text += com.substring(0,len-2) + "." + com.substring(len-2,len) + names + "\n";
        }
        return text;

    }
    public synchronized String getLog(){
        /**
         * Builds the status log and sends it to the simulator.
         */
        String message="";
        // Without server-ready plane data the log is just the failure line, plus the transmit text
        // and played messages added below.
        if(!NetworkAPI.api.planeData.ready()){
             message="ATC Mode:Radio Failure (Server Not Available)\n";
        }else{
            //Add the current time, perhaps with an offset.
            calendar.setTime(new Date());
            // Offsets are added and each overflow is wrapped once: 23:50 UTC with minOffset 15
            // gives 65 minutes, so 5 minutes and hour 24, which wraps to 0 for "0:05".
            int hours=calendar.get(Calendar.HOUR_OF_DAY)+NetworkAPI.api.hourOffset;
            int minutes=calendar.get(Calendar.MINUTE)+NetworkAPI.api.minOffset;
            if(minutes>=60){
                minutes-=60;
                hours+=1;
            }
            if(minutes<0){
                minutes=60+minutes;
                hours-=1;
            }
            if(hours>=24){
                hours-=24;
            }
            if(hours<0){
                hours=24+hours;
            }
            String mns=minutes+"";
            if(minutes<10)mns="0"+mns;
            message = "ATC Mode:" + atcmode+ "\nTime:" + hours + ":" + mns + "\n" + getFrequencyDetails();
        }
        //Repeat the text being transmitted while the broadcast is active.
        if(NetworkAPI.api.broadcastLit&& MainActivity.transmitText!=null){
            message+="    "+MainActivity.transmitText+"\n";
            try{NetworkAPI.api.receiver.sendToSim("cmd:autoatc/yousay="+MainActivity.transmitText);}catch(Exception e){};
        }else if(!NetworkAPI.api.broadcastLit){
            message+="\n";
        }
        // Failing to reach the simulator is taken to mean it has closed, which shuts down the
        // radio.
        try {
            NetworkAPI.api.receiver.sendToSim(message);
        }catch(Exception e){
            simClosed();
            e.printStackTrace();
        }
        // Once its countdown reaches 0 or less the notification is cleared.
        if(msgToShow!=null&&msgToShow.length()>0){
            long millis=System.currentTimeMillis();
            int time =(int)((timer-(millis-onSay))/1000L);
            if(time<=0){
                msgToShow="";
            }
        }
        long millis=System.currentTimeMillis();
        int timerToUse=10000;
        if(NetworkAPI.api.sendDelay==1){
            timerToUse=5000;
        }else if(NetworkAPI.api.sendDelay==2){
            timerToUse=1000;
        }else if(NetworkAPI.api.sendDelay==3){
            timerToUse=500;
        }

        // Same countdown as getSay, measured from onSay with the sendDelay window.
        int time =(int)((timerToUse-(millis-onSay))/1000L);

        if(time<0&&!NetworkAPI.api.broadcastLit)MainActivity.broadcastComplete=true;
        if(msgToSend!=null&&msgToSend.length()>0){
            String txt="You Say:"+msgToSend+" ....("+time+")\n";
            try{NetworkAPI.api.receiver.sendToSim(txt);}catch(Exception e){e.printStackTrace();};
            message+=txt;

            // Any pending send marks the broadcast complete, whether or not its countdown has
            // ended.
            MainActivity.broadcastComplete=true;
            // When the countdown ends the message is dispatched once and msgToSend is cleared so
            // it is not sent again.
            if(time<=0){
                try{NetworkAPI.api.receiver.sendToSim("cmd:autoatc/yousay=");}catch(Exception e){};
                // A message is a custom command if it matches a key exactly or starts with "set ".
                if(NetworkAPI.api.customCommands.has(msgToSend)||msgToSend.startsWith("set ")) {
                    try {
                        String key = msgToSend;
                        String valueToSet=null;
                        // For "set altitude one two" the key becomes "set altitude" and the rest,
                        // " one two", goes through dePhonetic as the value.
                        if(key.startsWith("set ")) {
                            String[] temp=key.split(" ");
                            key =temp[0]+" "+temp[1];
                            valueToSet=PhoneticTyping.dePhonetic(msgToSend.replace(key,""));
                        }
                        Object o = NetworkAPI.api.customCommands.get(key);
                        // A String value is a single simulator command. A JSONArray value is a
                        // sequence of steps run on its own thread so its pauses do not block
                        // getLog, with copilotActive set while it runs.
                        if(o instanceof String){
                            String command=(String)o;
                            NetworkAPI.api.receiver.sendToSim("cmd:"+command);
                        }else if(o instanceof JSONArray){
                            final String valueToSet2=valueToSet;
                            final JSONArray commands=(JSONArray)o;
                            new Thread(){
                                public void run(){
                                    NetworkAPI.api.copilotActive=true;
                                    for(int i=0;i<commands.length();i++){
                                        JSONObject command=commands.getJSONObject(i);
                                        try {
                                            if (command.has("command")) {
                                                String txt2 = "cmd:" + command.getString("command");
                                                if(valueToSet2!=null){
                                                    // Each "?" in the command text is replaced by the
                                                    // value given after a "set" key.
                                                    txt2=txt2.replace("?",valueToSet2);
                                                }

                                                NetworkAPI.api.receiver.sendToSim(txt2);
                                            }
                                            if (command.has("say")) {
                                                NetworkAPI.api.planeData.voicePlayer.play("coPilot",command.getString("say"),1.0);
                                            }
                                            if (command.has("pause")) {
                                                // Pauses are given in seconds, so 1.5 waits 1500 ms
                                                // before the next step.
                                                Thread.sleep((long)(command.getDouble("pause")*1000));
                                            }
                                        } catch (Exception e) {
                                            // A failing step is printed and the rest of the
                                            // sequence still runs.
                                            e.printStackTrace();
                                        }
                                    }
                                    NetworkAPI.api.copilotActive=false;
                                };
                            }.start();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else if(!NetworkAPI.api.overIntercom){
                    NetworkAPI.api.activity.sendTransmission(msgToSend);
                }

                MainActivity.broadcastComplete=true;
                msgToSend="";
            }
        }

        for(LogMessage lm:playedmessages){
            // Played messages under 60 s old are appended, except "pshhs" entries; a
            // "quietatchelp" prefix (12 characters) is replaced by two spaces.
            if(millis-lm.time<60000)
                if(!lm.message.equals("pshhs")) {
                    String msg=lm.message+"\n";
                    if(msg.startsWith("quietatchelp")){
                        msg="  "+msg.substring(12);
                    }
                    message += msg;
                }
        }

        notifyAll();
        return message;
    }

    public void getandProcessData(){
        // Runs every X miliseconds to
        // collect information about the plane and queued messages and send it to the server as a JSON message.
        String url=NetworkAPI.api.getURL();
        // A URL of "ignore" turns polling into a 10 s idle wait with no request.
        if(url!=null&&url.equals("ignore")){
            try{
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();;
            }
            return;
        }
        if(!NetworkAPI.api.planeData.ready()||url==null){
            //We're not ready to send a request to the server.
            try{
                Thread.sleep(10000);
            } catch (InterruptedException e) {
            }
            return;
        }
         try {
             long time=System.currentTimeMillis();
             // A request goes out if more than 2 s have passed since the last one, or if the last
             // reply came over 5 s after its request. For example, with a request sent at t=0 and
             // now t=1500, nothing is sent unless received minus sent exceeds 5000.
             if(lastDataRequestReceived-lastDataRequestSent>5000 || time-lastDataRequestSent > 2000) {
                 JSONObject data = NetworkAPI.api.planeData.getPlaneData();
                 NetworkAPI.api.activity.iPanel.setlocation(Float.parseFloat(data.getString("latitude")),Float.parseFloat(data.getString("longitude")));
                 // "seen" tells the server which ids have arrived; the first request of a session
                 // (lastSeen 0) also identifies the client.
                 data.put("seen", lastSeen);
                 if (lastSeen == 0) {
                     data.put("client", "50_"+ BuildConstants.isPluginOnly());
                 }
                 if(NetworkAPI.api.standAloneMode){
                     data.put("sim",false);
                 }else{
                     data.put("sim",true);
                 }
                 JSONArray ja = new JSONArray();
                 ArrayList<Message> msgs = sendingMessages.get(lastSent);
                 String rs = null;

                 // ACARS messages always go out. The first other frequency found becomes com1 for
                 // the request, and the batch stops at the first message on a different frequency,
                 // so that message and later ones are left out of this request.
                 for (Message m : msgs) {
                     if (m.freq != null && m.freq.equals("ACARS")) {
                         JSONObject j2 = new JSONObject();
                         j2.put("msg", m.msg);
                         j2.put("freq", "ACARS");
                         j2.put("id", m.id);
                         ja.put(j2);
                         continue;
                     }
                     if (rs == null && m.freq != null && !m.freq.equals("ACARS")) {
                         rs = m.freq;
                         data.put("com1", rs);
                     } else {
                         if (rs != null && m.freq != null && !rs.equals(m.freq)) {
                             break;
                         }
                     }

                     JSONObject j2 = new JSONObject();
                     j2.put("msg", m.msg);
                     if (m.freq != null) {
                         j2.put("freq", m.freq);
                     }
                     j2.put("id", m.id);
                     ja.put(j2);
                 }
                 data.put("msg", ja);
                 final String t = data.toString();
                 flightModel.setSquawk(NetworkAPI.api.planeData.getSquawk());
                 // The JSON is Base64-encoded and posted on a new thread so the polling loop never
                 // waits on the network.
                 final String val = Base64.encodeString(t);
                 Thread th = new Thread() {
                     public void run() {
                         new GetMethod(null, false).execute(new String[]{NetworkAPI.api.getURL(), "planeData", val});
                     }
                 };
                 th.start();
                 // Set right after the post starts, which begins the 2 s gap before the next
                 // request.
                 lastDataRequestSent = time;
             }
        }catch(Exception e){
            System.out.println("failed to contact server");
            // Any failure while building the request counts as one retry.
            retries++;
        }
    }
    public synchronized void updateFrequencies(JSONObject frequencyInfo){
        /**
         * Update the frequency list and selectable app list.
         */
        frequencies =new Hashtable<Integer, String>();
        // Each key is a station name whose value is a frequency in MHz, except "navaids" and
        // "autoATCPlan", which are handled apart.
        String[] names= JSONObject.getNames(frequencyInfo);
        this.frequencyInfo=frequencyInfo;
        frequencyNamesbyFreq=new JSONObject();
        for(String name:names){
            if(name.equals("navaids")){
                navaids=frequencyInfo.getJSONArray("navaids");
                for(int i=0;i<navaids.length();i++){
                    JSONObject navaid=navaids.getJSONObject(i);
                    // "ll" holds longitude and latitude separated by a tab, in that order.
                    String[] coor=navaid.getString("ll").split("\t");
                    navaid.put("lat",coor[1]);
                    navaid.put("lon",coor[0]);
                }
            }else if(!name.equals("autoATCPlan")) {
                // "Tower":"124.1" becomes key 12410 and is added both to frequencies and to the
                // name list for "12410".
                int freq = Math.round(Float.parseFloat(frequencyInfo.get(name).toString()) * 100);
                frequencies.put(freq, name);
                JSONArray temp=null;
                if(!frequencyNamesbyFreq.has(""+freq)){
                    temp=new JSONArray();
                    frequencyNamesbyFreq.put(""+freq,temp);
                }else{
                    temp=frequencyNamesbyFreq.getJSONArray(""+freq);
                }
                temp.put(name);
            }
        }
        // Once the tables are rebuilt, the radio is retuned and the frequency list on screen is
        // refreshed.
        if(NetworkAPI.api.planeData!=null)
            NetworkAPI.api.planeData.retune();
        if(FreqAdapter.parent!=null&&FreqAdapter.parent.mAdapter!=null)
            FreqAdapter.parent.mAdapter.notifyDataSetChanged();
        notifyAll();
    }
    public synchronized int getFrequency(String frequency){
        /*
            Gets position in frequency list based on the frequency given to it
         */
        if(frequencies.size()==0){
            return 0;
        }
        if(frequency.length()==0){return 0;}
        // Returns the index of the first sorted key at or above the given frequency: with keys
        // 11800, 12410 and 13300, "124.1" gives 1 and "135" gives 3, one past the end.
        Integer integer=Math.round(Float.parseFloat(frequency)*100);
        Object[] objects=frequencies.keySet().toArray();
        if(objects.length==0){return 0;}
        // Hashtable keys have no order, so they are sorted through a TreeSet first.
        TreeSet<Integer> treeSet=new TreeSet<Integer>();
        for(Object ob:objects){
            treeSet.add((Integer)ob);
        }
        objects=treeSet.toArray();
        int cur=0;
        while(cur<frequencies.size()&&(Integer)objects[cur]<integer){
            cur++;
        }
        notifyAll();
        return cur;
    }
    public synchronized String getFrequency(int position){
        /*
            Gets frequency associated with position in frequency list.
         */
        if(position<0) position*=-1;
        Object[] objects=frequencies.keySet().toArray();
        if(objects.length==0){return "121.50";}
        // Keys are sorted as strings, which matches numeric order only when all keys have the same
        // number of digits.
        TreeSet<String> treeSet=new TreeSet<String>();
        for(Object ob:objects){
            treeSet.add(ob.toString());
        }
        objects=treeSet.toArray();
        int pos=position%(treeSet.size());
        String ret= (String) objects[pos];
        notifyAll();
        return ret;
    }
    /**
     * True when both parse and differ by less than 2 units; any unparseable input gives false.
     */
    private boolean nearFreq(String str1,String str2){
        try{
            float f1=Float.parseFloat(str1);
            f1-=Float.parseFloat(str2);
            if(2>Math.abs(f1)){
                return true;
            }
        }catch(Exception e){}
        return false;
    }


    public void serverResponse(String result)throws Exception{
        /*
            Accepts data back from server and processes it:
            messages, frequency list, flight data and ATC mode.
         */
        long now=System.currentTimeMillis();
        // A null result is a failed request; after more than 10 in a row the server is marked as
        // failed.
        if(result==null){
            retries++;
            atcmode="radio problems";
            if(retries>10){
                NetworkAPI.api.planeData.serverFail();
                atcmode="disconnected";
            }
            return;
        }

        //Now we have a response from the server.

        JSONArray data=new JSONArray();
        int failed=retries;
        retries=0;
        // Two reply formats are accepted: a bare array, or an object with result, timestamp and
        // data. An object that fails to parse counts as no reply.
        if(!result.startsWith("[")) {
            try {
                JSONObject jo=new JSONObject(result);
                // A reply object without "result" is ignored but still resets retries. A result
                // other than "success" reports a server failure, yet its data is still processed.
                if(!jo.has("result")){
                    return;
                }
                if(!jo.getString("result").equals("success")){
                    NetworkAPI.api.planeData.serverFail();
                }
                // Timestamps guard against replies arriving out of order: one not newer than the
                // last accepted is dropped.
                if(jo.has("timestamp")){
                    long time=jo.getLong("timestamp");
                    if(time>lastTimestamp){
                        lastTimestamp=time;
                    }else{
                        return;
                    }
                }
                data = jo.getJSONArray("data");

            } catch (JSONException e) {
                System.out.println(result);
                e.printStackTrace();
                // A reply that fails to parse restores the earlier retry count and is then counted
                // as one more failure.
                retries=failed;
                serverResponse(null);
                return;
            }
        }else{
            data =new JSONArray(result);
        }

        JSONArray messages=new JSONArray();
        // forFreq starts null, so messages are accepted until an entry in this same reply sets it.
        // Later messages are kept only if forFreq is within 2 of the last COM1 frequency, so the
        // order of entries matters.
        String forFreq=null;
        String from=NetworkAPI.api.planeData.lastCom1;
        for(int k=0;k<data.length();k++) {

            JSONObject jo=data.getJSONObject(k);

            // An entry without "id" counts as id 1; id 0 restarts the sequence so every message
            // from it onward is accepted.
            int id=1;
            if(jo.has("id")){
                id=jo.getInt("id");
            }
            /* id 0 restarts the message sequence */
            if(id==0){
                lastSeen=0;
            }
            /* Throw out doubly recived messages. */
            if(jo.has("m")&& (id<lastSeen)){
                //We've already recived this message
            }else if(jo.has("m")&&( forFreq==null||nearFreq(forFreq,from))) {
                /* Otherwise get the message */
                messages.put(jo);
            }
            if(jo.has("aiInfo")){
                JSONObject j2=jo.getJSONObject("aiInfo");
                double alt=j2.getDouble("alt");
                // The server's altitude, and latitude and longitude when present, overwrite the
                // plane data and recentre the radar map.
                NetworkAPI.api.planeData.setPlaneData(3,(float)alt);
                if(j2.has("lat")){
                    double lat=j2.getDouble("lat");
                    double lon=j2.getDouble("lon");
                    NetworkAPI.api.planeData.setPlaneData(1,(float)lat);
                    NetworkAPI.api.planeData.setPlaneData(2,(float)lon);
                    RadarMapFragment.lastAutoCenter=System.currentTimeMillis();
                    RadarMapFragment.setCenter(lat,lon);
                }
            }
            if(jo.has("autoATCPlan")){
                JSONObject j2=jo.getJSONObject("autoATCPlan");
                RadarMapFragment.makeFlightPlan(j2);
            }
            if(jo.has("info")) {
                // Info entries also go to the player, update the clock when hours and minutes are
                // given, and rebuild the frequency tables.
                messages.put(jo);
                if(jo.has("mn")&&jo.has("h")){
                    NetworkAPI.api.updateTime(jo.getInt("h"),jo.getInt("mn"));
                }
                updateFrequencies(jo.getJSONObject("info"));
            }
            if(jo.has("sent")) {
                // The simulator is told about an ACARS acknowledgement only when the "sent" value
                // changes.
                if(lastSent!=jo.getInt("sent")){
                    String sendText="cmd:autoatc/acars/received="+jo.getInt("sent");
                    try{NetworkAPI.api.receiver.sendToSim(sendText);}catch(Exception e){};
                }
                lastSent=jo.getInt("sent");
            }
            if(jo.has("flight")){
                JSONObject flight=jo.getJSONObject("flight");
                // Flight data is stamped with the local time it was received before going to the
                // flight model.
                flight.put("timestamp",now);
                flightModel.addPlaneData(flight);
            }

            if(jo.has("atcmode")){
                atcmode=jo.getString("atcmode");
            }
            if(jo.has("hasFreq")){
                /* send the whitenoise message
                */
                if(jo.has("forFreq")){
                    forFreq=jo.getString("forFreq");
                    System.out.println("For Freq "+forFreq);
                    // With forFreq the white noise plays only on an exact match with COM1,
                    // stricter than the nearFreq test used for messages.
                    if(forFreq==null||forFreq.equals(from)) {
                        NetworkAPI.api.player.playWhiteNoise(jo.getBoolean("hasFreq"));
                    }
                }else{
                    NetworkAPI.api.player.playWhiteNoise(jo.getBoolean("hasFreq"));
                }
            }
            // Advances past every entry, with or without a message: with lastSeen 5, id 7 sets it
            // to 8, while id 3 leaves it at 5.
            if(id>=lastSeen){
              lastSeen=id+1;
            }
        }
        if(messages.length()>0) {
            System.out.println(messages.toString());
            // All accepted entries are passed to the player in one batch.
            NetworkAPI.api.player.addMessage(messages);
        }
    }

    public void finish(){
        // The loop stops after its current pass. Resetting the counters makes the next session
        // start again from id 0 and send the client field.
        run=false;
        lastSeen=0;
        lastSent=0;
    }

    public void simClosed() {
        /* This runs when the simulator is closed to shutdown the radio. */
        NetworkAPI.api.planeData.seenSimulator=false;
        // The full shutdown runs only while the loop is still running; calling finish again
        // afterwards changes nothing.
        if(run) {

            finish();
            NetworkAPI.api.activity.simOff();
            flightModel.simClosed();
            try {
                NetworkAPI.api.receiver.finish();
            } catch (Exception e2) {
            }
        }
        finish();
    }
    public synchronized boolean hasFrequencies(){
        boolean ret=frequencies.size()>0;
        notifyAll();
        return ret;
    }

    public synchronized ArrayList<JSONObject> getFrequencies(){
        ArrayList<JSONObject> freqs=new ArrayList<JSONObject>();
        TreeSet<String> sortedNames=new TreeSet<String>();
        // Entries are sorted by station name, leaving out the navaids and plan keys.
        for(String name:JSONObject.getNames(frequencyInfo)){
            if(name.equals("navaids")||name.equals("autoATCPlan")) { //nothing
            }else{
                sortedNames.add(name);
            }
        }

        for(String name:sortedNames) {
            JSONObject freq=new JSONObject();
            freq.put("name",name);
            String val=frequencyInfo.get(name).toString();
            // Values are padded for display: "124" becomes "124." then "124.0", "124.1" becomes
            // "124.10", and "124.10" is left as it is.
            if(val.length()==3){
                val+=".";
            }
            if(val.length()<6){
                val+="0";
            }
            freq.put("val",val);
            freqs.add(freq);
        }
        notifyAll();
        return freqs;
    }
}
