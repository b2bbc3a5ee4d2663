/*
 * Runs the main radio screen: it shows power, microphone and signal state, hosts a four-page pager
 * and an instrument panel, and exchanges "cmd:" strings and data arrays with a simulator through
 * the shared NetworkAPI.api object. onCreate sends the user back to Initial_Activity when
 * NetworkAPI.api is null; otherwise it builds the instrument panel, hooks push-to-talk to a
 * Debouncer, and either starts the simulator receiver or begins standalone mode from a flight
 * plan. A single static background thread polls NetworkAPI.api.dataCollector for log and
 * notification text and posts it to the UI. showSimFreq takes each simulator data array and
 * updates plane data, instruments, frequency and transponder fragments, and steps the standby
 * frequency toward a requested target. onResume must run before touch input is handled, because it
 * creates the Debouncer that onPause finishes.
 */
package info.androidhive.speechtotext;

import activities.FeedbackView;
import activities.Initial_Activity;
import activities.Settings;
import activities.fragments.MainPagerAdapter;
import activities.fragments.styles.FrequencyFragment;
import activities.fragments.styles.LogWindowFragment;
import activities.fragments.styles.RadarMapFragment;
import activities.fragments.styles.TransponderFragment;
import activities.recyclers.views.FrequencyView;
import activities.recyclers.views.TheoryAdapterView;
import activities.recyclers.views.TrainingView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import instruments.InstrumentPanel;
import instruments.opengles.engine.ContentUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import networking.NetworkAPI;
import networking.NetworkCallback;

import org.galtarel.atctrans.R;

import recognition.ListeningActivity;
import recognition.VoiceRecognitionControl;

import util.DataCollector;
import util.Debouncer;
import util.PlaneData;
import util.json.JSONObject;

public class MainActivity extends ListeningActivity implements NetworkCallback, VoiceRecognitionControl {

	/**
	 * Filled in onCreate, and only when NetworkAPI.api exists.
	 */
	public SensorManager sensorManager;
	/**
	 * Static so the values outlive the activity; beginStandAloneMode stores the com1 value here,
	 * divided by 100 and padded to six characters.
	 */
	static String liveFS = "", standbyFS = "";
	/**
	 * Set by onPause and onResume and read by windowThread, which stops posting text to the UI
	 * while it is true.
	 */
	static boolean isPaused;
	/**
	 * Last state given to rSignal, reused when rSignal is called with null.
	 */
	private boolean signalLit;
	private final int REQ_CODE_SPEECH_INPUT = 100, REQUEST_MICROPHONE = 101;
	private DialogFragment newFragment;
	private MainPagerAdapter pageradapter;
	private Debouncer deBouncer;
	/**
	 * Loaded from MainApplication in onCreate only when no dataCollector exists yet; showSimFreq
	 * writes squawk into plane data slot 0.
	 */
	static Integer squawk, uid;
	/**
	 * Static so only one polling loop exists per process, however many times the activity is
	 * recreated.
	 */
	static Thread windowThread;
	public boolean startActive;
	public boolean listenBegan;
	public InstrumentPanel iPanel;
	Handler handler;
	static WifiManager wm;
	/**
	 * Created once per process with reference counting; each onResume acquires it and each onPause
	 * releases it.
	 */
	static WifiManager.MulticastLock multicastLock;
	private long lastPan = 0L;
	boolean glitched = false, logVisible = true;
	/**
	 * Standby-frequency stepping state used by showSimFreq; an empty targetStandbyFreq means no
	 * stepping is in progress, hitStandbyFreq is the standby value at the last NextCom command,
	 * and startStandbyFreq is the first value seen, used to detect a full cycle.
	 */
	String targetStandbyFreq = "", hitStandbyFreq = "", startStandbyFreq = "";
	/**
	 * Number of NextCom commands sent for the current target; reset by setTargetStandy and after a
	 * direct set.
	 */
	int freqTries;

	boolean hasVoice;
	/**
	 * Text currently shown in the notification box; non-empty means the box is visible.
	 */
	String sayText = "";

	/* initialize switch buttons */
	public void setPower() {

		// When off, the signal icon is also reset to "none"; when on, it is left for rSignal to
		// set.
		if (NetworkAPI.api.radioHasPower) {

			((ImageView) findViewById(R.id.btnPwrI))
					.setImageResource(R.drawable.poweron);
			((ImageView) findViewById(R.id.btnSpeakI))
					.setImageResource(R.drawable.microfoneon);
			
			((TextView) findViewById(R.id.onoff3)).setTextColor(getResources()
					.getColor(R.color.litGreen,null));
			((TextView) findViewById(R.id.onoff1)).setTextColor(getResources()
					.getColor(R.color.grey,null));

		} else {

			((ImageView) findViewById(R.id.btnPwrI))
					.setImageResource(R.drawable.poweroff);
			((ImageView) findViewById(R.id.btnSpeakI))
					.setImageResource(R.drawable.microfoneoff);
			((ImageView) findViewById(R.id.signalI))
					.setImageResource(R.drawable.radiosignalnone);
			
			((TextView) findViewById(R.id.onoff3)).setTextColor(getResources()
					.getColor(R.color.grey,null));
			((TextView) findViewById(R.id.onoff1)).setTextColor(getResources()
					.getColor(R.color.litGreen,null));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The isHeld check keeps a reference-counted lock from being released more times than it
		// was acquired.
		if (multicastLock != null && multicastLock.isHeld())
			multicastLock.release();
		iPanel.pauseView();
		// Makes windowThread switch to its slow paused loop.
		MainActivity.isPaused = true;
		if (NetworkAPI.api.dataCollector != null)
			NetworkAPI.api.dataCollector.isPaused = true;
		// The Debouncer is not reused; onResume builds a new one.
		deBouncer.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// touchFreqSetup and startRemoteSpeechInput read the field at call time, so they reach the
		// Debouncer made by the latest resume.
		deBouncer = new Debouncer(this);
		deBouncer.start();
		MainActivity.isPaused = false;

		// wm and multicastLock are static and created once, then reused by later activity
		// instances.
		if (MainActivity.wm == null)
			MainActivity.wm = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
		if (MainActivity.multicastLock == null) {
			MainActivity.multicastLock = MainActivity.wm
					.createMulticastLock("AutoATC multicast lock");
			MainActivity.multicastLock.setReferenceCounted(true);
		}

		// One acquire per resume, matched by the release in onPause.
		if (multicastLock != null && !multicastLock.isHeld())
			multicastLock.acquire();

		if (NetworkAPI.api.dataCollector != null) {
			// Points the collector at this instance, which may be a new one after recreation.
			NetworkAPI.api.dataCollector.setActivity(this);
			
			NetworkAPI.api.dataCollector.isPaused = false;
		}

		NetworkAPI.api.setActivity(this);
		// If a broadcast was still lit on resume, the speak button background is cleared, playback
		// interrupted and pending say text dropped.
		if (NetworkAPI.api.broadcastLit && NetworkAPI.api.dataCollector != null) {
			btnSpeak.setBackgroundResource(0);
			NetworkAPI.api.player.interrupt();
			NetworkAPI.api.dataCollector.clearSay();

		}
		final FragmentManager fragmentManager = getSupportFragmentManager();
		// A new adapter is built on every resume.
		pageradapter = new MainPagerAdapter(fragmentManager);
		ViewPager pager = findViewById(R.id.mainPager);
		// The listener of the last resume is replaced, not added to.
		pager.clearOnPageChangeListeners();
	pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				
				 // Exactly one of the four fragments' static isPaused flags is false for the
				 // selected page: 0 frequency, 1 transponder (its clock is also refreshed), 2 log
				 // window, 3 radar map (its centre is redrawn).
				 switch(position) {
				 case 0: 
					 FrequencyFragment.isPaused = false;
					 TransponderFragment.isPaused = true;
					 LogWindowFragment.isPaused = true;
					 RadarMapFragment.isPaused = true;
					 break;
				 case 1:
					 FrequencyFragment.isPaused = true;
					 TransponderFragment.isPaused = false;
					 TransponderFragment.f.updateClock();
					 LogWindowFragment.isPaused = true;
					 RadarMapFragment.isPaused = true;
					 break;
				 case 2:
					 FrequencyFragment.isPaused = true;
					 TransponderFragment.isPaused = true;
					 LogWindowFragment.isPaused = false;
					 RadarMapFragment.isPaused = true;
					 break;
				 case 3:
					 FrequencyFragment.isPaused = true;
					 TransponderFragment.isPaused = true;
					 LogWindowFragment.isPaused = true;
					 RadarMapFragment.isPaused = false;
					 RadarMapFragment.drawncenter = false;
					 break;
				 }
			}

			@Override
			public void onPageScrollStateChanged(int state) {
		

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
				
			}
	
		});
	
		// The adapter gets the pager before it is attached; setPage, showFreq and getNumPages
		// later work through pageradapter.page and getCount.
		pageradapter.setPager(pager);
		
		pager.setAdapter(pageradapter);

		// In standalone mode the simulator receiver is stopped if it is running.
		if (NetworkAPI.api.standAloneMode) {
			if (NetworkAPI.api.receiver.running)
				NetworkAPI.api.receiver.finish();
		}
		setPower();

		// windowThread's runnables and enableNotificationBox find views through
		// NetworkAPI.api.activity, so it must name the live instance.
		if (NetworkAPI.api.activity != this)
			NetworkAPI.api.activity = this;
		handler = new Handler(getMainLooper());

		iPanel.resumeView();
		// Hands the panel the handler made for this resume.
		iPanel.update(this, handler);

	}

	 /**
	  * Works on the activity registered in NetworkAPI.api rather than on this instance;
	  * windowThread calls it from a runnable on the UI thread.
	  */
	 public void enableNotificationBox(final boolean en) {
		 final RelativeLayout notifyBox = NetworkAPI.api.activity.findViewById(R.id.sendingTextBox);
		 
		 if (en) {
			 notifyBox.setVisibility(View.VISIBLE);
				
		 } else  {
			 notifyBox.setVisibility(View.GONE);
			 
		 }
	 }
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		ContentUtils.provideAssets(this);

		// The return skips all setup, so iPanel, handler and the buttons stay unset for this
		// instance.
		if (NetworkAPI.api == null) {

			Intent intent = new Intent(MainActivity.this, Initial_Activity.class);
			intent.putExtra("goto", "StartFlight_Activity");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			// The task is cleared and Initial_Activity is told, through the "goto" extra, to
			// continue to StartFlight_Activity.
			finish();
			startActivity(intent);

			return;
		}

		handler = new Handler(getMainLooper());

		iPanel = new InstrumentPanel(handler, this);

		// iPanel is a Runnable; it first runs 100 ms after creation on the main looper.
		handler.postDelayed(iPanel, 100);
		
		startActive = false;

		Intent intent = getIntent();
		
		NetworkAPI.api.setActivity(this);

		// Only the exact value "standalone" turns on startActive; a missing or other value leads
		// to waiting for the simulator.
		String fType = intent.getStringExtra("flightType");

		if (fType != null) {
			if (fType.equals("standalone"))
				startActive = true;
		}

		sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);

		MainApplication ma = (MainApplication) getApplication();

		// Fields from ListeningActivity; the button views must be found before touchFreqSetup
		// attaches its listener.
		broadcastComplete = true;
		logVisible = true;

		
		btnSpeak = findViewById(R.id.btnSpeak);
		btnPwr = findViewById(R.id.btnPwr);
		signal = findViewById(R.id.signal);
		barRMS = findViewById(R.id.barRMS);

		NetworkAPI.api.setWindowtext("");
		context = getApplicationContext();

		/* initialize push-to-talk handling of the speak button */
		touchFreqSetup();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// An existing collector means a session is already running after recreation, so squawk
		// loading, the permission check, thread start and receiver or standalone start are
		// skipped.
		if (NetworkAPI.api.dataCollector != null) {

			return;
		}

		MainActivity.squawk = ma.getSquawk();
		MainActivity.uid = ma.getUID();
		
		CheckForMicPermission();

		if (MainActivity.windowThread == null) {
			MainActivity.windowThread = new Thread() {

				@Override
				public void run() {

					// The outer loop never ends: it waits in one-second steps for a collector,
					// runs the inner loop until the collector becomes null, reports
					// "Disconnected", resets plane data and waits again.
					while (true) {

						long before = System.currentTimeMillis();

						try {

							while (NetworkAPI.api.dataCollector == null) {

								Thread.sleep(1000);
							}
						} catch (InterruptedException e1) {

							e1.printStackTrace();
						}
						while (NetworkAPI.api.dataCollector != null) {

							try {
								
								// While paused the log is fetched every second but not shown.
								while (MainActivity.isPaused) {

									NetworkAPI.api.dataCollector.getLog();

									Thread.sleep(1000);
								}
								long now = System.currentTimeMillis();

								// With 300 ms sleeps and a 500 ms threshold, text is posted about
								// every 600 ms: before=0, now=300 skips, now=600 posts and sets
								// before=600.
								if ((now - before) > 500
										&& MainActivity.isPaused == false) {
							
									NetworkAPI.api
											.setWindowtext(NetworkAPI.api.dataCollector
													.getLog());

									// Runs on the UI thread; it reads the collector's say text and
									// shows it in the notification box, or hides the box once the
									// text becomes empty.
									Runnable newSay = new Runnable() {

										@Override
										public void run() {
											
											if (NetworkAPI.api.dataCollector != null) {
												
												

												String m = NetworkAPI.api.dataCollector
														.getSay();
												
												TextView msg = NetworkAPI.api.activity
														.findViewById(R.id.sendingText);

												if (m != null && m.length() > 0) {
													
													enableNotificationBox(true);
													
													msg.setText(m);
													
													sayText = m;
													
													// Only messages with this phrase make the text
													// tappable, opening TrainingView.
													if (m.contains("voice recognition will be inaccurate")) {
														msg.setOnClickListener(new View.OnClickListener() {
															
															@Override
															public void onClick(View v) {
																Intent intent = new Intent (NetworkAPI.api.activity, TrainingView.class);
																MainActivity.this.startActivity(intent);
															}
														});
													}
												}

												else {
													
													// The box is cleared once per transition to empty,
													// and the no-op listener removes any earlier
													// TrainingView link.
													if (sayText.length() > 0) {
														sayText ="";
														msg.setText("");
														enableNotificationBox(false);
														msg.setOnClickListener(new View.OnClickListener() {
															
															@Override
															public void onClick(View v) {
																
															}
														});
													}
												}

											}
										}
									};

									if (NetworkAPI.api.dataCollector != null) {
										if (NetworkAPI.api.activity != null)
											NetworkAPI.api.activity
												.runOnUiThread(newSay);
									}

									before = now;
								}

								Thread.sleep(300);
							} catch (Exception e) {

								e.printStackTrace();
							}
						}
						NetworkAPI.api.appendWindowtext("\nDisconnected");
						NetworkAPI.api.planeData.reset();

					}
				}
			};
			MainActivity.windowThread.start();
		}

		// Without standalone, the receiver is started only if not running; a start failure is
		// printed and the screen keeps waiting.
		if (!startActive) {
			if (!NetworkAPI.api.receiver.running) {

				Toast.makeText(this, "Waiting for simulator", Toast.LENGTH_LONG)
						.show();
				

				try {
					if (!NetworkAPI.api.receiver.running)
						NetworkAPI.api.receiver.start();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		else {
			String flightPlan = intent.getStringExtra("flightPlan");
			// Standalone start expects the "flightPlan" extra to hold JSON text.
			beginStandAloneMode(new JSONObject(flightPlan));
		}
	}

	public void touchFreqSetup() {
		
		btnSpeak.setOnTouchListener(new View.OnTouchListener() {
			
			// Reset on release but not read by this listener.
			long lastActive = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Press turns the Debouncer on only while the radio has power; release or cancel
				// always turns it off. Returning true consumes every touch event.
				switch (event.getAction()) {
				
				case (MotionEvent.ACTION_DOWN): {
					
					if (NetworkAPI.api.radioHasPower)
						deBouncer.set(true);
					break;
				}
				
				case (MotionEvent.ACTION_UP):
					case (MotionEvent.ACTION_CANCEL):
					deBouncer.set(false);
					lastActive = 0;
					break;
								
				}
				
								
				return true;
			}
		});
	
	
	}

	@SuppressLint("NewApi")
	private void beginStandAloneMode(JSONObject flightPlan) {

		// When the URL is null only a toast is shown; standalone setup needs both a URL and
		// canStandalone.
		if (NetworkAPI.api.getURL() == null)
			Toast.makeText(this, "please wait for AI API to respond",
					Toast.LENGTH_SHORT).show();

		else if (!BuildConstants.canStandalone()) {
			Toast.makeText(this, "Waiting for simulator", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		else {

			((ImageView) findViewById(R.id.btnSpeakI))
					.setImageResource(R.drawable.microfoneoff);
			((ImageView) findViewById(R.id.signalI))
					.setImageResource(R.drawable.radiosignalnone);
			// Fallback position and com1 used when no departure airport matches and nothing was
			// saved before; altitude -9999.
			JSONObject planeData = new JSONObject();

			planeData.put("latitude", "44.8205");
			planeData.put("longitude", "20.2917");
			planeData.put("altitude", "-9999");
			planeData.put("com1", "121.50");

			boolean nearby = false;

			if (flightPlan.has("filedAt")) {

				JSONObject pd = flightPlan.getJSONObject("planData");

				String depart = pd.getString("depart");

				// Spaces around the code make contains match a whole word in the airports entries,
				// for example "abc" becomes " ABC ".
				depart = " " + depart.toUpperCase() + " ";

				if (depart.length() > 0) {

					String[] airports = getResources().getStringArray(
							R.array.airports);

					// R.array.airports and R.array.airportdata are parallel by index, each
					// airportdata entry being "latitude,longitude,altitude"; the loop does not
					// stop on a match, so the last matching entry wins and each match is saved to
					// shared preferences.
					for (int i = 0; i < airports.length; i++) {

						if (airports[i].contains(depart)) {

							String[] airportData = getResources()
									.getStringArray(R.array.airportdata);

							String[] posData = airportData[i].split(",");

							// Plane data slots: 0 squawk, 1 latitude, 2 longitude, 3 altitude, 4
							// com1, the same slots showSimFreq fills.
							NetworkAPI.api.planeData.setPlaneData(1,
									Float.parseFloat(posData[0]));
							NetworkAPI.api.planeData.setPlaneData(2,
									Float.parseFloat(posData[1]));
							NetworkAPI.api.planeData.setPlaneData(3,
									Float.parseFloat(posData[2]));

							JSONObject currentData = NetworkAPI.api.planeData
									.getPlaneData();
							String lastAirport = airports[i];
							SharedPreferences.Editor editor = NetworkAPI.api.sharedPref
									.edit();

							editor.putString("lastAirport", lastAirport);
							editor.putString("lastPlaneData",
									currentData.toString());

							editor.commit();
							planeData.put("latitude", posData[0]);
							planeData.put("longitude", posData[1]);

							nearby = true;
						}
					}
				}
			}

			if (!nearby) {

				// Without a match the last saved plane data is used, with the fallback object as
				// the default.
				planeData = new JSONObject(NetworkAPI.api.sharedPref.getString(
						"lastPlaneData", planeData.toString()));

			}
			MainPagerAdapter.setCenter(
					Float.parseFloat(planeData.getString("latitude")),
					Float.parseFloat(planeData.getString("longitude")));
			// The com1 value is divided by 100 and padded to six characters, for example 11800
			// gives "118.0" and then "118.00".
			liveFS = (Float.parseFloat(planeData.getString("com1")) / 100)
					+ "";
			NetworkAPI.api.planeData.setPlaneData(4, Float.parseFloat(planeData
					.getString("com1")));

			if (liveFS.length() < 6)
				liveFS = liveFS + "0";

			// Power is turned off and a new collector started; windowThread, waiting for a
			// collector, then begins its inner loop.
			NetworkAPI.api.standAloneMode = true;
			NetworkAPI.api.radioHasPower = false;
			NetworkAPI.api.dataCollector = new DataCollector();
			NetworkAPI.api.dataCollector.start();

			NetworkAPI.api.checkTraining();
		}
	}

	@SuppressLint("NewApi")
	private boolean CheckForMicPermission() {
		// Both permission calls go through reflection; any exception leaves hasPermission false.
		// The method returns true on every path, including while a request is still pending.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean hasPermission = false;
			try {
				Method cm = Activity.class.getMethod("checkSelfPermission",
						String.class);
				Object o = cm.invoke(this, Manifest.permission.RECORD_AUDIO);

				// The reflected checkSelfPermission returns a boxed int, read back through its
				// string form.
				int res = Integer.parseInt(o.toString());

				hasPermission = (res == PackageManager.PERMISSION_GRANTED);
			} catch (Exception e) {

			}
			if (hasPermission)
				return hasPermission;

			// Ask for the permission
			try {
				Method cm = Activity.class.getMethod("requestPermissions",
						String[].class, int.class);
				cm.invoke(this,
						new String[] { Manifest.permission.RECORD_AUDIO },
						74565);

			} catch (Exception e) {

			}
		}
		return true;
	}

	public void sendTransmission(String finalString) {

		// Returns early only when plane data is not ready and a collector exists; freq stays null
		// when FrequencyFragment has no instance.
		if (!NetworkAPI.api.planeData.ready()
				&& NetworkAPI.api.dataCollector != null)
			return;

		String freq = null;

		if (FrequencyFragment.f != null) {

			freq = FrequencyFragment.f.lFreq;

		}
		NetworkAPI.api.dataCollector.queueToSend(finalString, freq);

	}

	/**
	 * Renders the exception's stack trace into a string.
	 */
	public static String stack(Exception e) {

		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		return result.toString();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		
		// The item index depends on canStandalone: 2 when true, 1 when false; it is enabled only
		// when the collector reports frequencies.
		int ind = 2;
		if (!BuildConstants.canStandalone())
			ind = 1;
		if (NetworkAPI.api.dataCollector != null
				&& NetworkAPI.api.dataCollector.hasFrequencies())
			menu.getItem(ind).setEnabled(true);
		else
			menu.getItem(ind).setEnabled(false);
		return true;

	}

	public void rSignal(Boolean lit) {

		// A null argument keeps the remembered state, so callers can just redraw it.
		if (lit != null)
			this.signalLit = lit;

		// Copied to a final local for the runnable, since this method may be called off the UI
		// thread.
		final boolean lLit = this.signalLit;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (lLit) {

					((ImageView) findViewById(R.id.signalI))
							.setImageResource(R.drawable.radiosignalon);

				} else {
					((ImageView) findViewById(R.id.signalI))
							.setImageResource(R.drawable.radiosignaloff);
				}
			}
		});

	}

	@Override
	public void lostSignal() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((ImageView) findViewById(R.id.signalI))
						.setImageResource(R.drawable.radiosignalnone);
			}
		});
	}

	/**
	 * Remote push-to-talk also works over the intercom; otherwise a toast is shown on the UI
	 * thread.
	 */
	public void startRemoteSpeechInput() {

		if (NetworkAPI.api.radioHasPower || NetworkAPI.api.overIntercom)
			deBouncer.set(true);
		else
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					Toast.makeText(MainActivity.this,
							"Radio not switched on", Toast.LENGTH_SHORT).show();
				}
			});

	}

	public void endRemoteSpeechInput() {
		deBouncer.set(false);
		
	}

	@Override
	public synchronized void stopSpeechInputRepeater() {

		
		NetworkAPI.api.broadcastLit = false;

		btnSpeak.setBackgroundColor(Color.parseColor("#aa0000"));
		endListening();
		
		notifyAll();
	}

	@Override
	public synchronized void startSpeechInputRepeater() {
		
		// Playback is stopped and broadcastLit set before the checks below, so both stay that way
		// even when a check returns early.
		NetworkAPI.api.player.pauseTrack();
		NetworkAPI.api.player.interrupt();

		NetworkAPI.api.broadcastLit = true;

		if (!NetworkAPI.api.standAloneMode && !PlaneData.seenSimulator) {
			Toast.makeText(this, "Waiting for simulator", Toast.LENGTH_SHORT)
					.show();
			return;

		}

		else if (!NetworkAPI.api.radioHasPower && !NetworkAPI.api.overIntercom) {
			Toast.makeText(this, "Radio not switched on", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		else

		{

			broadcastComplete = false;

		

			// A new broadcast first sends "ATC Mode:" plus the collector's atcmode and
			// transmitText to the simulator, clears pending say text, then starts listening; when
			// already lit locally, listening just begins again.
			if (!localBroadcastLit) {
				
				String msgPrefix = "ATC Mode:"
						+ NetworkAPI.api.dataCollector.atcmode;
	
				String message = msgPrefix + transmitText;
			
				try {
					NetworkAPI.api.receiver.sendToSim(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
				listenBegan = true;
				NetworkAPI.api.player.interrupt();
				NetworkAPI.api.dataCollector.clearSay();

				if (CheckForMicPermission()) {
					btnSpeak.setBackgroundColor(Color.parseColor("#aa0000"));
					listener.newMessage();
					beginListening();
				}
			}
	
			else {
				listenBegan = true;
				
				beginListening();
			}
		
			notifyAll();

		}

	}

	@Override
	public void processVoiceCommands(String... voiceCommands) {

		// Only the first recognised string is used; it is cleaned and appended with a leading
		// space, and listening stops once broadcastLit has been cleared.
		String recog = voiceCommands[0];

		if (recog.length() > 0) {

			message = message + " " + NetworkAPI.api.cleanMessage(recog);
		}
		
		if (!NetworkAPI.api.broadcastLit)
		stopListening();
	}

	/**
	 * Expected fields: 1 squawk, 2 com1, 5 to 7 latitude, longitude and altitude, 8 ICAO, 9
	 * standby frequency in hundredths, 10 a value passed with altitude for short arrays, and 11 to
	 * 18 instruments and radio power when the array has 19 fields.
	 */
	public void showSimFreq(final String[] freqs) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// The first data array creates and starts the collector, which wakes windowThread.
				if (NetworkAPI.api.dataCollector == null) {
					NetworkAPI.api.dataCollector = new DataCollector();
					NetworkAPI.api.dataCollector.start();
				}

				// On first sight of the simulator it sleeps one second on the UI thread, turns the
				// simulator's ATIS off and sets its zulu time.
				if (!PlaneData.seenSimulator) {

					PlaneData.seenSimulator = true;

					try {
						
						Thread.sleep(1000);
						NetworkAPI.api.receiver.sendToSim("cmd:sim/atc/atis_enabled=0");

						Calendar calendar = Calendar
								.getInstance(TimeZone.getTimeZone("UTC"));

						Date currentzuluTime = new Date();

						calendar.setTime(currentzuluTime);

						int h = calendar.get(Calendar.HOUR_OF_DAY) + NetworkAPI.api.hourOffset;
						int m = calendar.get(Calendar.MINUTE) + NetworkAPI.api.minOffset;
						
						long mms = System.currentTimeMillis() % 60000;
						
						long s = mms / 1000;
						
						// For 10:30:45 UTC with zero offsets the total is 1+45+1800+36000 = 37846
						// seconds; offsets are added without wrapping past 24 hours.
						long total = 1+s+ m*60 + h*3600;
						
						NetworkAPI.api.receiver
								.sendToSim("cmd:sim/time/zulu_time_sec=" + Math.round(total));
					} catch (Exception e) {
						
						e.printStackTrace();
					}

				}

				String freq = freqs[2];
				// The squawk arrives as a float string and is truncated, for example "1200.0"
				// gives "1200".
				Integer sq = (int) Float.parseFloat(freqs[1]);

				String squawk = sq + "";

				NetworkAPI.api.planeData.setPlaneData(0,
						MainActivity.squawk.intValue());

				float latitude = Float.parseFloat(freqs[5]);
				float longitude = Float.parseFloat(freqs[6]);
				float altitude = Float.parseFloat(freqs[7]);

				NetworkAPI.api.planeData.setPlaneData(4,
						Float.parseFloat(freq));

				NetworkAPI.api.planeData.setPlaneData(1, latitude);

				NetworkAPI.api.planeData
						.setPlaneData(2, longitude);

				NetworkAPI.api.planeData.setPlaneData(3, altitude);
				try {

					// A 19-field array carries the full instrument set and the radio power flag,
					// which setPower(String) reads.
					if (freqs.length == 19) {

						iPanel.setAirspeed(Float.parseFloat(freqs[11]));
						iPanel.setheading(Float.parseFloat(freqs[12]));
						iPanel.setAltimeter(Float.parseFloat(freqs[13]));
						iPanel.setAltimeterPressure(Float.parseFloat(freqs[14]));
						iPanel.setFPM(Float.parseFloat(freqs[15]));
						iPanel.setPitch(Float.parseFloat(freqs[16]));
						iPanel.setRoll(Float.parseFloat(freqs[17]));
						NetworkAPI.api.activity.setPower(freqs[18]);
						iPanel.setlocation(latitude,longitude);
						
						if (NetworkAPI.api.radioHasPower)
							((ImageView) findViewById(R.id.btnSpeakI))
								.setImageResource(R.drawable.microfoneon);
						else
							((ImageView) findViewById(R.id.btnSpeakI))
						         .setImageResource(R.drawable.microfoneoff);
						
					
						
					}

					else
						iPanel.setAltimeter(altitude, Long.parseLong(freqs[10]));

					
				} catch (Exception e) {
					e.printStackTrace();
				}
				NetworkAPI.api.planeData.setICAO(freqs[8]);

				MainPagerAdapter.setCenter(latitude, longitude);

				String standbyFreq = null;

				try {
					// Example: "11800" gives "118.0", padded below to "118.00".
					standbyFreq = (Float.parseFloat(freqs[9]) / 100) + "";
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				if (standbyFreq.length() < 6)
					standbyFreq = standbyFreq + "0";

				// The squawk is shown only with power; otherwise four spaces blank it.
				if (NetworkAPI.api.radioHasPower)
					TransponderFragment.f.setSquawk(squawk);
				else
					TransponderFragment.f.setSquawk("    ");

				FrequencyFragment.f.setRemoteFreq(freq);
				FrequencyFragment.f.setRemoteStnbyFreq(standbyFreq);

				// step the sim through its standby list towards the target, or set it directly when that fails
				if (targetStandbyFreq.length() > 0) {
					// Reaching the target clears all stepping state.
					if (targetStandbyFreq.equals(standbyFreq)) {
						targetStandbyFreq = "";
						hitStandbyFreq = "";
						startStandbyFreq = "";
					} else {
						try {
							// Acts only when the standby value has changed since the last NextCom,
							// so one command is sent per observed change.
							if (hitStandbyFreq.length() == 0
									|| !hitStandbyFreq.equals(standbyFreq)) {

								// Stepping gives up and sets the frequency directly when the cycle
								// returns to its start, or tries exceed the known frequency count
								// or 7; "121.50" is sent as 12150 Hz units.
								if (startStandbyFreq.equals(standbyFreq)
										|| freqTries > NetworkAPI.api.dataCollector.getFrequencies()
												.size() || freqTries > 7) {
									NetworkAPI.api.receiver
											.sendToSim("cmd:sim/cockpit/radios/com1_stdby_freq_hz="
													+ Math.round(Float.parseFloat(targetStandbyFreq) * 100));
									targetStandbyFreq = "";
									hitStandbyFreq = "";
									startStandbyFreq = "";
									freqTries = 0;
								} else {
									// Trace: target "121.50", standby "118.00": start becomes
									// "118.00", NextCom is sent, hit becomes "118.00", tries 1; a
									// repeat of "118.00" sends nothing.
									if (startStandbyFreq.length() == 0)
										startStandbyFreq = standbyFreq;

									NetworkAPI.api.receiver
											.sendToSim("cmd:AutoATC/NextCom");
									hitStandbyFreq = standbyFreq;
									freqTries += 1;
								}

							}

						} catch (Exception e) {
							// Any failure abandons the target; freqTries is left for
							// setTargetStandy to reset.
							targetStandbyFreq = "";
							hitStandbyFreq = "";
							startStandbyFreq = "";
						}
					}
				}

			}
		});
	}

	/**
	 * Ends a lit remote broadcast, forgets the simulator, pauses playback and the frequency
	 * fragment, then turns power off on the UI thread.
	 */
	public void simOff() {

		if (NetworkAPI.api.broadcastLit)
			endRemoteSpeechInput();

		PlaneData.seenSimulator = false;

		NetworkAPI.api.player.userpauseTrack();
		
	if (FrequencyFragment.f != null) 
		FrequencyFragment.f.pausefromDisconnect();

	runOnUiThread(new Runnable() {
			
			public void run() {
				NetworkAPI.api.radioHasPower = false;
				FrequencyFragment.f.setRadioOn();
		}});
		
	}

	public void showSettings(MenuItem item) {

		startActivity(new Intent(this, Settings.class));

	}
	
	public void showGroundSchool(MenuItem item) {
		
		// Without NetworkAPI.api only a snackbar is shown.
		if (NetworkAPI.api == null) {
			
			Snackbar snackbar = Snackbar.make(
						findViewById(R.id.intialActivity),
						"One moment please", Snackbar.LENGTH_LONG);

				snackbar.setActionTextColor(Color.YELLOW);
				snackbar.show();
			
				return;
		} 
		
		startActivity(new Intent(this, TheoryAdapterView.class));
	}

	public void showPractice(MenuItem item) {

		startActivity(new Intent(this, TrainingView.class));
	}

	
		/**
		 * Passes the tap to the collector's acceptNotification when both the API and collector
		 * exist.
		 */
		public void toggleShow(View view) {
		
			NetworkAPI api = NetworkAPI.api;
			
			if (api != null) {
			DataCollector dc = api.dataCollector;
			
			if (dc != null) {
			dc.acceptNotification();

			}
		}
	}

	public void togglePwr(View view) {
		
		if (!NetworkAPI.api.standAloneMode && !PlaneData.seenSimulator) {
			Toast.makeText(this, "Waiting for simulator", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Power changes are ignored while a local broadcast is lit.
		if (localBroadcastLit)
			return;

		if (PlaneData.seenSimulator) {

			try {
				// With the simulator connected, power is requested through commands: off only when
				// powered and the plugin version is above 50, otherwise battery, transponder and
				// com1 on. The new state returns through showSimFreq.
				if (NetworkAPI.api.radioHasPower
						&& NetworkAPI.api.activePluginVersion > 50) {
					NetworkAPI.api.receiver
							.sendToSim("cmd:sim/radios/power_com1_off");
					NetworkAPI.api.receiver
							.sendToSim("cmd:sim/transponder/transponder_off");
				} else {
					
					NetworkAPI.api.receiver
							.sendToSim("cmd:sim/electrical/battery_1_on");
					NetworkAPI.api.receiver
							.sendToSim("cmd:sim/electrical/battery_2_on");
					NetworkAPI.api.receiver
							.sendToSim("cmd:sim/transponder/transponder_on");
					NetworkAPI.api.receiver
							.sendToSim("cmd:sim/radios/power_com1_on");
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		} else {
			// Without the simulator the local power flag is flipped directly.
			NetworkAPI.api.radioHasPower = !(NetworkAPI.api.radioHasPower);
			FrequencyFragment.f.setRadioOn();
		}
		

	}

	public void showFreq(View view) {

		if (!NetworkAPI.api.standAloneMode && !PlaneData.seenSimulator) {
			Toast.makeText(this, "Waiting for simulator", Toast.LENGTH_SHORT)
					.show();
			return;
		} 
		
		// Moves to the frequency page before opening the dialog; the menu overload below does the
		// same.
		pageradapter.page.setCurrentItem(0, true);
		
		DialogFragment newFragment = new FrequencyView();

		newFragment.setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Holo);

		newFragment.show(getSupportFragmentManager(), "frequencies");
	}

	public void showFreq(MenuItem item) {

		if (!NetworkAPI.api.standAloneMode && !PlaneData.seenSimulator) {
			Toast.makeText(this, "Waiting for simulator", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		pageradapter.page.setCurrentItem(0, true);
		
		DialogFragment newFragment = new FrequencyView();

		newFragment.setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Holo);

		newFragment.show(getSupportFragmentManager(), "frequencies");

	}

	public void showFeedback(MenuItem item) {

		startActivity(new Intent(this, FeedbackView.class));
	}

	public void showAbout(MenuItem item) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertThemeNoTitle);
		dialog.setTitle("About:");

		// The "%%version%%" placeholder in the about text is replaced with the version string.
		String aboutText = getString(R.string.about_message)
				.replace("%%version%%", getString(R.string.version_string));

		String versions = "\nAPI: " + NetworkAPI.api.getVersion()
				+ "\nPlatform: " + NetworkAPI.api.getPlatformVersion()
				+ "\nVFR Support: " + NetworkAPI.api.getVFRVersion()
				+ "\nIFR Support: " + NetworkAPI.api.getIFRVersion() + "\n\n\n";

		dialog.setMessage(aboutText + versions);
		dialog.setPositiveButton("Close", null);
		dialog.create().show();
	}

	
	public void setPower(String pwr) {
	
		// Only the exact string "1.0" means on; "1" or "1.00" turn power off.
		if (pwr.equals("1.0")) 
			NetworkAPI.api.radioHasPower = true;
		else
			NetworkAPI.api.radioHasPower = false;
		FrequencyFragment.f.setRadioOn();
	}
	
	public void setPage(int page) {
		
			pageradapter.page.setCurrentItem(page,true);
			
	}
	
	public int getNumPages() {
		// Index of the last page, one less than the adapter's count.
		return pageradapter.getCount()-1;
	}


	@Override
	public void updateText(String msg, String type) {
		
	}
	
	/**
	 * Starts the stepping done in showSimFreq; hitStandbyFreq and startStandbyFreq are not reset
	 * here.
	 */
	public void setTargetStandy(String freq) {
		targetStandbyFreq = freq;
		freqTries = 0;
		
	}
}
