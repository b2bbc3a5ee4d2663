/*
 * Acts as the app-wide hub between the simulator link, the speech pipeline and the UI. The
 * constructor restores the last aircraft position and frequency from shared preferences, starts
 * the audio player, registers itself in the static api field and calls init. init loads the
 * trained word map and parses the bundled airport and airframe-class resources on a background
 * thread. Responses arrive through updateText, which routes plane data to the data collector and
 * radar and feeds configuration replies to apiData. updateWordmap merges the base dictionary into
 * the trained word map, flags words trained under several phrases and rebuilds the processor that
 * cleanMessage uses.
 */
package networking;

import activities.fragments.styles.FMCFragment;
import activities.fragments.styles.FrequencyFragment;
import activities.fragments.styles.RadarMapFragment;
import activities.recyclers.views.TheoryAdapterView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import flightmodel.xplane.aiplanes.PlaneScans;

import info.androidhive.speechtotext.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import org.galtarel.atctrans.R;

import recognition.nlp.MemeDescriptor;
import recognition.nlp.MemeProcessor;

import util.AirportInfo;
import util.DataCollector;
import util.PlaneData;
import util.StackString;
import util.audio.AudioPlayer;
import util.audio.MorseCodePlayer;
import util.json.JSONArray;
import util.json.JSONException;
import util.json.JSONObject;
import util.networking.BroadcastReceiver;

/**
 * Implements NetworkCallback so the networking layer can push responses and report signal loss;
 * the static api field exposes the most recently constructed instance.
 */
public class NetworkAPI implements NetworkCallback {
	/**
	 * Difference between a supplied clock time and current UTC, set by updateTime; either can be
	 * negative, e.g. 02:10 supplied at 23:50 UTC gives hourOffset -21 and minOffset -40.
	 */
	public int hourOffset;
	public int minOffset;

	
	public MainActivity activity;

	public static int activePluginVersion=50;

	/*** setting for min plugin version ***/
	public static final int minPluginVersion = 50;
	/**
	 * Assigned in the constructor just before init; checkTraining, apiData, updateText and
	 * doCommand reach state through it rather than through this.
	 */
	public static NetworkAPI api;
	public static final int maxPluginVersion = 51;
	/**
	 * These version strings stay null until apiData receives a configuration reply, and gsver
	 * stays null if that reply has no gs entry.
	 */
	String apiver = null;
	String platformver = null;
	String vfrver = null;
	String ifrver=null;
	String gsver=null;

	
	/**
	 * Filled together by the background loader in init, so index n of airportCodes is the id of
	 * airportData at n; both may still be filling right after construction.
	 */
	public final List<AirportInfo> airportData = new ArrayList<AirportInfo>(); 
	public final List<String> airportCodes = new ArrayList<String>(); 

	/**
	 * Maps the field before the pipe of each airframe-class resource entry to the field after it.
	 */
	public final Hashtable<String,String> tClasses =new Hashtable<String,String>();
	
	public BroadcastReceiver receiver;
	public  MemeProcessor processor;
	public String appVersion;

	

	public boolean copilotActive;
	/**
	 * Keyed by a trained word found more than once; the value is "conflicts with" followed by
	 * every phrase holding that word, rebuilt on each updateWordmap call.
	 */
	public Hashtable<String, String> conflictedWordMapping;
		/**
		 * Read from the atcvoiceSpeed preference in init, defaulting to 0.
		 */
		public int sendDelay;
	public SharedPreferences sharedPref;
	public AudioPlayer player;
	public JSONObject customCommands;
	public DataCollector dataCollector;
	public PlaneData planeData;
	public PlaneScans planeScans=null;
	public boolean standAloneMode;
	/**
	 * Phrase to object map with info, optional say, sl (trained words) and optional slD
	 * (autocorrects); persisted under wordmap_r42.
	 */
	public JSONObject trainedWordsv2;
	public boolean broadcastLit;
	public boolean radioHasPower;
	/**
	 * Only read or written inside synchronized methods, each of which calls notifyAll so threads
	 * waiting on this object can re-check it.
	 */
	private String windowtext;
	public boolean active;
	/**
	 * JSON text of the base dictionary, persisted under dictionary_r42 and merged again on every
	 * updateWordmap call.
	 */
	private String default_dictionary;
	public boolean overIntercom;
	Activity initActivity;
	/**
	 * Starts true and is cleared once a reply reports active.
	 */
	public boolean configoffline;
	/**
	 * Set true by init and false by apiData; read through the synchronized isOffline.
	 */
	boolean offline;
	/**
	 * default_dictionary must be loaded before init runs, because init falls back to it when no
	 * word map is stored.
	 */
	public NetworkAPI(final SharedPreferences sharedPref, final Activity initActivity) {
		this.sharedPref = sharedPref;
		conflictedWordMapping= new Hashtable<String, String>();



		planeData = new PlaneData(sharedPref,initActivity);
		planeScans=new PlaneScans();
		
			

		this.initActivity = initActivity;
		PlaneData.seenSimulator =false;
		windowtext ="";
		active=true;
		configoffline=true;
		// Fallback used when no lastPlaneData preference exists; values are strings because they
		// are read with getString and parsed below.
		JSONObject d = new JSONObject();
		d.put("latitude", "44.8205");
		d.put("longitude", "20.2917");
		d.put("altitude", "-9999");

		d.put("com1", "11810");

		JSONObject j = new JSONObject(sharedPref.getString("lastPlaneData", d.toString()));
		// Slots 1 to 4 receive latitude, longitude, altitude and com1, in that order.
		planeData.setPlaneData(1, Float.parseFloat(j.getString("latitude")));
		planeData.setPlaneData(2, Float.parseFloat(j.getString("longitude")));
		planeData.setPlaneData(3, Float.parseFloat(j.getString("altitude")));

		planeData.setPlaneData(4, Float.parseFloat(j.getString("com1")));

		String ai = sharedPref.getString("useAirframe", "default");
		// Only the text before the first space is used as the ICAO code, e.g. "B738 Boeing" gives
		// "B738".
		planeData.setICAO(ai.split(" ")[0]);

		default_dictionary = sharedPref.getString("dictionary_r42", "{}");

		customCommands = new JSONObject();
		player = new AudioPlayer();
		player.start();
		api = this;
		init();
	}
	/**
	 * Replaces the text and wakes every thread waiting on this object.
	 */
	public synchronized void setWindowtext(String windowtext) {
		this.windowtext = windowtext;
		notifyAll();
	}

	/**
	 * Rebinds initActivity so the dialog and its Settings button attach to the caller's activity.
	 */
	public void TTSErrorWindow(Activity activity, String mustSay) {
		initActivity =activity;
		TTSErrorWindow();
	}
	static long firstTime=0;
	static long failTime = 0;
	/**
	 * The first call schedules a failure 15 to 20 seconds later; a call past that time throws and
	 * schedules the next failure 50 to 55 seconds on, e.g. a throw at 17 s sets the next one near
	 * 67 to 72 s. The timers are static, so every caller shares them.
	 */
	public static void networkFailTester()throws Exception

	{
		if(firstTime==0){
			firstTime=System.currentTimeMillis();
			failTime=(long)(firstTime+15000+Math.random()*5000);

		}
		long curTime = System.currentTimeMillis();
		if(curTime>failTime){
			failTime=(long)(curTime+50000+Math.random()*5000);
			throw new Exception("connect fail test");
		}

	}
	void TTSErrorWindow(){

		// Nothing is shown while inactive or after the user chose Ignore, which stores
		// noSettingWarning as the string "true".
		if (!active)
			return;
		if (sharedPref.getString("noSettingWarning", "false").equals("true"))
			return;

		DialogInterface.OnClickListener settingsClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// The return from accessibility settings reaches initActivity's onActivityResult
				// with request code 1.
				initActivity.startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 1);
				

			}
		};
		DialogInterface.OnClickListener ignoreClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				SharedPreferences.Editor e = sharedPref.edit();
				e.putString("noSettingWarning", "true");
				// commit writes synchronously, so the flag is stored before the next check.
				e.commit();
				

			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(initActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		builder.setTitle("Text To Speech:");
		

		WebView wv = new WebView(initActivity);

		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {  
			@Override  
			public boolean shouldOverrideUrlLoading(WebView view, String url) {  
				// Keeps every followed link inside the same WebView instead of handing it to
				// another app.
				view.loadUrl(url);  

				return false;

			}  
		}); 
		 wv.loadUrl("file:///android_asset/tts.html");  
		 
		 builder.setView(wv);

		builder.setPositiveButton("Settings", settingsClickListener);
		builder.setNegativeButton("Close", null);
		builder.setNeutralButton("Ignore", ignoreClickListener);

		final AlertDialog dialog = builder.create();
		// Showing a dialog on a finishing activity would fail, so it is only shown while the
		// activity is alive.
		if (!initActivity.isFinishing())
			dialog.show();

	}

	public void rSignal(boolean b) {
		if (activity != null)
			activity.rSignal(b);
	}

	/**
	 * Shows the bundled purchase page in a full-screen dialog and sends market links to the store
	 * listing.
	 */
	public void buyWindow(final Activity src) {
		if (!active)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(src, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		builder.setTitle("AutoATC Pro:");
		

		WebView wv = new WebView(src);

		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {  
			@Override  
			public boolean shouldOverrideUrlLoading(WebView view, String url) {  


				Uri uri = Uri.parse(url);
				// Only market links are intercepted; returning false lets the WebView load any
				// other URL itself.
				if (uri.getScheme().equals("market")) {
					try {
						Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=org.galtarel.atctranspro"));
						// Targets the store app package first; if that activity is missing, the
						// catch retries with a browser package.
						goToMarket.setPackage("com.android.vending");
						src.startActivity(goToMarket);
						return true;

					} catch (ActivityNotFoundException e) {
						// Market (Google play) app seems not installed, let's try to open a webbrowser
						Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=org.galtarel.atctranspro"));
						goToMarket.setPackage("com.android.chrome");
						src.startActivity(goToMarket);
						return true;
					}


				}  				       
				return false;

			}  
		}); 
		 wv.loadUrl("file:///android_asset/buypage.html");  
		 
		 builder.setView(wv);

		builder.setNegativeButton("Close", null);
			
		final AlertDialog dialog = builder.create();
		if (!src.isFinishing())
			dialog.show();

	}
	public synchronized void appendWindowtext(String windowtext) {
		this.windowtext += windowtext;
		notifyAll();
	}

	/**
	 * Gets windowtext synchronized.
	 * 
	 * @return the windowtext
	 */
	public synchronized String getWindowtext() {

		// Reads under the object lock, so a concurrent append is seen either fully or not at all.
		String ret = new String(windowtext);
		notifyAll();
		return ret;
	}

	/**
	 * The activity is stored even when inactive, but the receiver is only created or rebound when
	 * active; an existing receiver is reused and pointed at the new activity.
	 */
	public void setActivity(MainActivity activity) {
		this.activity = activity;
		if (!active)
			return;

		if (receiver == null)
			receiver = new BroadcastReceiver(activity);
		if (api.dataCollector != null)
			dataCollector.setActivity(activity);

		receiver.setActivity(activity);

	}
	/**
	 * Needs setActivity to have run, because activity is used both to build a missing receiver and
	 * to show the toast.
	 */
	public void restartSimListener() {
		
		
		if(receiver==null)
			receiver = new BroadcastReceiver(activity);
			receiver.start();
			Runnable r = new Runnable() {
				

				@Override
				public void run() {
					Toast.makeText(activity, "Waiting for simulator", Toast.LENGTH_LONG).show();
					

				}
			};

			// Toasts must be shown from the UI thread, so the message is posted there in case this
			// runs on a background thread.
			activity.runOnUiThread(r);
	}
	
	/**
	 * Rebuilds the base dictionary from rows with Phrase, Description, say and autocorrects,
	 * persists it and merges it into the trained word map.
	 */
	public void newDictionary(JSONArray d) {
		JSONObject alldata = new JSONObject();

		for(int n =0; n<d.length();n++){

			JSONObject jo = d.getJSONObject(n);
			String di = jo.getString("Phrase");	
			String desc = jo.getString("Description");
			String say = jo.getString("say");
			
			JSONObject o = new JSONObject();
			o.put("info",desc);
			// Empty say or autocorrects fields are left out so the merge does not copy them;
			// autocorrects holds JSON array text, e.g. ["tower","power"].
			if(say.length()>0)
				o.put("say",say);
			// sl starts empty; a phrase already in the trained map keeps its own entry, so its
			// trained words survive this rebuild.
			o.put("sl",new JSONArray());
			String sd = jo.getString("autocorrects");
			if(sd.length()>0)
				o.put("slD",new JSONArray(sd));

			alldata.put(di, o);
		}

		default_dictionary = alldata.toString();

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("dictionary_r42", default_dictionary);
		editor.commit();


		updateWordmap(trainedWordsv2);

	}

	void init() {



		// Uses the stored word map if present, otherwise the base dictionary.
		trainedWordsv2 = new JSONObject(sharedPref.getString("wordmap_r42", default_dictionary));
		updateWordmap(trainedWordsv2);

		offline=true;
		
		sendDelay = sharedPref.getInt("atcvoiceSpeed", 0);
		new Thread() {
			public void run() {
				
					// Skips the load when airportData already has entries; the two resource arrays
					// are matched by index, so names[n] goes with dats[n].
					if (airportData.size() == 0) {
						
					String[] dats = initActivity.getResources().getStringArray(R.array.airportdata);
					String[] names = initActivity.getResources().getStringArray(R.array.airports);
					for(int n =0; n<names.length;n++){
						try{
							AirportInfo ai = new AirportInfo(names[n]);
							// Entries that fail to parse or throw are skipped, so airportData can
							// be shorter than the resource arrays.
							if(!ai.setData(dats[n]))continue;
							airportData.add(ai);
							airportCodes.add(ai.id);
						}
						catch(Exception e){
						}
					}

					
					dats = initActivity.getResources().getStringArray(R.array.airframetypeClasses);
					for(String tex:dats){
						// Splits on a literal pipe; each entry needs one or text[1] is out of
						// range.
						String[] text = tex.split("\\|");
					 
						tClasses.put(text[0], text[1]);
						
					}
				
					
				}

				
			};
		}.start();

	}
	/**
	 * Expects a 9-character prefix before a JSON array; each recognise phrase is registered for
	 * training and mapped to a command or, failing that, a commandArray, and objects without
	 * recognise are ignored.
	 */
	public void addCommands(String recog) {
		try{

			JSONArray jsa = new JSONArray(recog.substring(9));
			for(int n =0;n<jsa.length();n++){
				JSONObject jo = jsa.getJSONObject(n);
				if(jo.has("recognise")){
					String rec = jo.getString("recognise");
					checkTraining(rec);
					if(jo.has("command")){
						customCommands.put(rec, jo.getString("command"));
					} else
						if(jo.has("commandArray")){
							customCommands.put(rec, jo.getJSONArray("commandArray"));
						}
				}
			}
		} catch(JSONException e){
			// A malformed element stops the loop, so commands added before it stay in
			// customCommands.
			dataCollector.showNotify("adding simulator commands failed");
		}
	}

	/**
	 * A new non-empty phrase gets an empty untrained entry and triggers a merge, which persists
	 * the map and rebuilds the processor; known phrases are left alone.
	 */
	private void checkTraining(String rec) {
		if(rec.length()>0)
			if(!api.trainedWordsv2.has(rec)){
				JSONObject d = new JSONObject();
				d.put("sl", new JSONArray());
				d.put("info", "Custom simulator command");
				api.trainedWordsv2.put(rec, d);
				api.updateWordmap(api.trainedWordsv2);
			}

	}
	/**
	 * Returns at the first phrase with an empty sl list, so at most one notice is shown and the
	 * conflict notice is skipped in that case.
	 */
	public void checkTraining() {
		
		String[] names = JSONObject.getNames(trainedWordsv2);

		if (names != null)
			for (String name : names) {
				JSONArray twev = trainedWordsv2.getJSONObject(name).getJSONArray("sl");

				if (twev.length() == 0) {
					dataCollector.showNotify("\nNotice:Incomplete autocorrection - voice recognition will be inaccurate.\nPress here to complete");
					return;
				}
			}
		if(conflictedWordMapping.size()>0){

			dataCollector.showNotify("\nNotice:Training conflict- voice recognition will be inaccurate\n");

		}




	}
	/**
	 * Update the wordmap with new training information
	 * 
	 * @param twv2
	 */
	public void updateWordmap(JSONObject twv2) {

		// Accepts null so callers can rebuild from the base dictionary alone.
		if(twv2==null)		twv2 = new JSONObject();

		JSONObject ndic = new JSONObject(default_dictionary);

		String[] names = JSONObject.getNames(ndic);

		if (names != null)
			for (String name : names) {

				// Base entries are copied only where the phrase is missing or not an object, so
				// trained sl lists survive, while say and slD are always overwritten from the
				// base.
				if (!twv2.has(name) || (!(twv2.get(name) instanceof JSONObject)))
					twv2.put(name, ndic.get(name));
				JSONObject jo = ndic.getJSONObject(name);
				if(jo.has("say"))
					twv2.getJSONObject(name).put("say",jo.get("say"));
				if(jo.has("slD"))
					twv2.getJSONObject(name).put("slD",jo.get("slD"));

			}

		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putString("wordmap_r42", twv2.toString());
		prefEditor.commit();
		trainedWordsv2 = twv2;
		HashSet<String> sometrained = new HashSet<String>();
		names = JSONObject.getNames(twv2);

		// First pass: every word seen a second time, under the same or another phrase, is marked
		// as conflicting.
		conflictedWordMapping = new Hashtable<String, String>();

		if (names != null) {
			for (String name : names) {
				JSONArray twev = twv2.getJSONObject(name).getJSONArray("sl");
				for (int n = 0; n < twev.length(); n++) {
					String els = twev.get(n).toString();
					// Each element is stored back as its string form, so later passes and lookups
					// compare text.
					twev.put(n, els);
					
					if (sometrained.contains(els))
						conflictedWordMapping.put(els, "conflicts with");
					sometrained.add(els);
				}

			}
		}
		
		// Second pass appends each phrase holding a conflicting word, including the first, e.g.
		// "runway" under "cleared to land" and "line up" yields "conflicts with, cleared to land,
		// line up".
		if (names != null) {
			
		for (String name : names) {
			JSONArray twe = twv2.getJSONObject(name).getJSONArray("sl");
			for (int n = 0; n < twe.length(); n++) {
				
				String els = twe.get(n).toString();
				
				if (conflictedWordMapping.containsKey(els)) {
					
					String add = conflictedWordMapping.get(els);
					add =add+", "+name;
					conflictedWordMapping.put(els,add );
				}
				
			}
			}
		}
		// The processor is replaced after the map is saved; cleanMessage uses whichever processor
		// is current.
		if(processor!=null)processor.cleanUp();
		processor = new MemeProcessor();

	}


	/**
	 * Clean spoken message and split numbers from preceding characters
	 * @param sm the text to be cleaned
	 * @return cleaned text
	 */
	public String cleanMessage(String sm) {

		String od = sm;

		// A space is appended before each replacement so a value at the end still matches, e.g.
		// "3000ft" becomes "3000 feet".
		od = (od + " ").replace("0 ft ", "0 feet ");

		od = (od + " ").replace("0ft ", "0 feet ");


		char[] wl = od.toCharArray();

		String res = "";
		boolean lastSpace = true;

		// Keeps letters, digits and whitespace and puts a space before any digit that follows a
		// non-space character, e.g. "fl350" becomes "fl 3 5 0"; punctuation is dropped without
		// counting as a space.
		for (char w : wl) {
			if (Character.isLetter(w)) {
				res += w;
				lastSpace = false;
			}
			if (Character.isDigit(w)) {
				if (!lastSpace)
					res += " ";
				res += w;
				lastSpace = false;

			}

			if (Character.isWhitespace(w)) {
				res += w;
				lastSpace = true;
			}
		}
	
		// Any failure here is printed and the last value assigned to res is returned, so the
		// result may skip processing, including when processor is null.
		try {
			res = StackString.charsAndSpacesOnly(res.toLowerCase());
			MemeDescriptor md = processor.getDesc(res.split(" "));
			md.getTypes();
			// Hyphens in the descriptor text become spaces before the final filter.
			res=StackString.charsAndSpacesOnly(md.toString().replaceAll("\\-"," "));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;

	}
	
	public String getURL()
	{
		// Any exception from the property lookup is returned as null.
		try {return NetworkProperties.getURL();} catch (Exception e) {return null;}


	}
	public String getVersion() {
		return apiver;
	}


	public String getPlatformVersion() {
		return platformver;
	}
	public String getVFRVersion() {
		return vfrver;
	}
	public String getIFRVersion() {

		return ifrver;
	}	public String getGSVersion() {

		return gsver;
	}

	/**
	 * Persists the raw reply under defaultAPI first, reads active from the top level, then takes
	 * versions from a nested versions object if present, else from the top level; gs is the only
	 * optional field.
	 */
	public synchronized void apiData( JSONObject j)
	{

		SharedPreferences.Editor e = api.sharedPref.edit();
		e.putString("defaultAPI", j.toString());
		e.commit();

		active = j.getBoolean("active");
		if(active){

			configoffline=false;
		}

		if(j.has("versions"))
			j=j.getJSONObject("versions");

		apiver = j.getString("apiver");
		platformver = j.getString("platformver");
		vfrver = j.getString("vfr");
		ifrver = j.getString("ifr");
		if(j.has("gs"))
			gsver = j.getString("gs");

		// Cleared last, after the version fields have been read.
		offline=false;

	}

	/**
	 * Checks if is offline.
	 * 
	 * @return true, if is offline
	 */
	public  synchronized  boolean isOffline(){
		return offline;
	}

	/** audio connections */

	public void newAudioPlayer(){
		player.newFrequency();
	}

	/**
	 * Hours and minutes are offset separately, with no carry between them.
	 */
	public void updateTime(int hours, int minutes) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int curHours = utc.get(Calendar.HOUR_OF_DAY);
		int curMinutes = utc.get(Calendar.MINUTE);
		this.hourOffset = hours- curHours;
		this.minOffset = minutes- curMinutes;
		
	}

	public  void drawPlanes(String r)
	{
		
		// Parses the response and hands it to the radar fragment's static drawer.
		RadarMapFragment.drawPlanes(new JSONObject(r));
		
	}
	/**
	 * Update text given a response
	 * @param r - the response text
	 * @param info - what this text represents
	 */
	public  void updateText(final String r,final String info) {


		try {
			// Plane data goes to the collector and radar only when a collector exists; the signal
			// still turns true without one, and any failure sets it false.
			if (info.equals("planeData") && r != null) {
				try {
					if(api.dataCollector!=null){
					
					api.dataCollector.serverResponse(r);
						
				
					drawPlanes(r);
					}
					api.activity.rSignal(true);

				} catch (Exception e) {
					e.printStackTrace();
					api.activity.rSignal(false);
				}

				return;
			}

			// A null reply of any other kind counts as an interrupted transmission.
			if (r == null) {

				api.activity.rSignal(false);
				api.appendWindowtext("\nTransmission Interupted");
				return;

			}

			try {
				api.activity.rSignal(null);
			}

			catch (Exception e1) {
			}

			try {

				// Only replies with active true reach apiData; unparseable replies are ignored.
				JSONObject json = new JSONObject(r);

				if (json.has("data")) {
					
					json.getString("data");
				
				}
				else if (json.has("active")) {
						
					
					if (json.getBoolean("active")) {
						configoffline=false;
						apiData(json);
					}
					
				}
				
			} catch (Exception f) {

			}

		} catch (Exception e) {
			// Unexpected failures are shown by appending the stack text to the window.
			api.appendWindowtext(MainActivity.stack(e));
			
		}
	
	}
	/**
	 * Reads resources through activity, so setActivity must have run first.
	 */
	public String[] getAirframeMap(){
		return activity.getResources().getStringArray(R.array.airframeMap);
	
	}
	
	public String[] getCallsignICAO(){
		return activity.getResources().getStringArray(R.array.callsignICAO);
	
	}
	public void lostSignal() {
		activity.lostSignal();
		
	}
	/** handle commands received externally */
	public void doCommand(String command) {
		
		// The action is the second colon-separated field, e.g. "x:playMorse:sos" plays "sos"; a
		// command without a colon leaves l[1] out of range.
		final String[] l=command.split(":");
		String action =l[1];
		if(action.equals("playpause")){
			// Toggles playback, then swaps the play and pause buttons on the UI thread, skipping
			// the swap when those buttons do not exist yet.
			if(api.player.isuserPaused()){
				api.player.playTrack();
				final Runnable r = new Runnable() {
					

					@Override
					public void run() {
						if(FrequencyFragment.playButton==null)return;
						if(FrequencyFragment.pauseButton==null)return;
						FrequencyFragment.playButton.setVisibility(View.GONE);
						FrequencyFragment.pauseButton.setVisibility(View.VISIBLE);

					}
				};

				activity.runOnUiThread(r);
				
			}
			else{
				api.player.userpauseTrack();
				final Runnable r = new Runnable() {
					

					@Override
					public void run() {
						if(FrequencyFragment.playButton==null)return;
						if(FrequencyFragment.pauseButton==null)return;
						FrequencyFragment.playButton.setVisibility(View.VISIBLE);
						FrequencyFragment.pauseButton.setVisibility(View.GONE);

					}
				};

				activity.runOnUiThread(r);
				
			}
			
		}
		else
			if(action.equals("nextTrack")){
				api.player.nextTrack();
				
			}
			else
				if(action.equals("backTrack")){
					api.player.backTrack();
					
				}
				else	if(action.equals("playMorse")){
					System.out.println(l[1]);
					final String text=l[2];
					// The Morse player is built and run on the UI thread.
					Runnable r2 = new Runnable() {
					
					@Override
					public void run() {
						try {
							MorseCodePlayer morse=new MorseCodePlayer(activity,text);
							morse.execute();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				};
				activity.runOnUiThread(r2);
					
				}
				else if(action.equals("stopMorse")){
					MorseCodePlayer.cancelPlayback();
				}
				else
					if(action.equals("sendAcars")){
						// Skipping 20 characters removes the action with both colons when the
						// first field is 9 characters: 9 + 1 + 9 + 1.
						String toSend = command.substring(20);
						System.out.println(toSend);
						api.dataCollector.queueToSend(toSend,"ACARS");
						
					}
					else
						if(action.equals("CDU")){
							// Likewise 9 + 1 + 3 + 1 = 14 characters precede the CDU payload.
							FMCFragment.setCDU(command.substring(14));
							
						}
		
	}
	/**
	 * Item text is lowercased but the search term is used as given, so callers must pass it in
	 * lower case; matches are copied so added fields do not touch the shared list.
	 */
	public JSONArray searchGroundSchool(String lowerCase) {


	
		JSONArray ret = new JSONArray();
		if(TheoryAdapterView.allTheoryItems!=null){
			for(int n =0;n<TheoryAdapterView.allTheoryItems.length();n++){
				JSONObject jsonObject = TheoryAdapterView.allTheoryItems.getJSONObject(n);
				if(
						(jsonObject.has("Content")&&jsonObject.getString("Content").toLowerCase().contains(lowerCase))||
						(jsonObject.has("Title")&&jsonObject.getString("Title").toLowerCase().contains(lowerCase))
						){
					JSONObject jso = new JSONObject(jsonObject.toString());
					// A content-only match gets an excerpt of up to 20 characters either side from
					// the markup-free text, e.g. a 5-letter term at 50 gives 30 to 75; a term
					// found only inside markup gives idx -1 and an excerpt from 0.
					if(!jsonObject.has("Title")||!jsonObject.getString("Title").toLowerCase().contains(lowerCase)){
						String content = Html.fromHtml(jso.getString("Content")).toString().toLowerCase();


						int idx = content.indexOf(lowerCase);
						int start =idx-20;
						if(start<0) start=0;
						int end=start+20+lowerCase.length()+20;
						if(end>=content.length())end=content.length();
						content= content.substring(start,end);
						jso.put("found", "....."+content+".....");
						}
						
							ret.put(jso);
					}
				}
			}

	
		
		

		return ret ;

		
		
		
	}
}
