/*
 * Shows a live radar map in a WebView that loads a bundled page and is driven by JavaScript
 * strings built here. drawPlanes(JSONObject) takes each network scan, classifies the aircraft,
 * keeps a short position history per callsign in NetworkAPI.api.planeScans, and then calls
 * drawToWebView. drawToWebView turns those histories and the user's own position into an item list
 * for the page. setCenter and the centre the page reports back keep the static center, heading and
 * zoom in step, while touch handling holds off automatic re-centring. Nearly all state is static
 * and shared through f, the instance the static methods draw to, so newInstance or setPager must
 * run before any drawing can reach a view.
 */
package activities.fragments.styles;

import activities.fragments.MainPagerAdapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;
import java.util.Map;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.GeoCalc;
import util.LatLong;
import util.json.JSONArray;
import util.json.JSONException;
import util.json.JSONObject;

/**
 * Implements Runnable so it can post itself to the main thread; run builds the map once the view
 * exists.
 */
public class RadarMapFragment extends Fragment implements Runnable {
    View rootView;
    WebView webView;
    String html;
    MainPagerAdapter pager;
    boolean paused;
    /**
     * True once setCenter has actually panned the page to center; it is cleared on resume and on
     * every new centre, so the next setCenter call pans even if the coordinates are unchanged.
     */
    public static boolean drawncenter;
    /**
     * mapTouched is true between a finger going down and its up or cancel; lastmaptouched is the
     * time of the last touch-down, and together they stop setCenter from panning for 10 s after a
     * touch.
     */
    public static boolean mapTouched;
    public static long lastmaptouched;
    static double heading;
    static LatLong center;
    /**
     * A process-wide pause flag set outside this class; drawing needs both this flag and the
     * instance's paused field to be false.
     */
    public static boolean isPaused;
    /**
     * The instance all static methods draw to; setPager, onCreateView and onResume each make the
     * current instance f.
     */
    public static RadarMapFragment f;
    /**
     * Zoom used whenever the map is re-centred; the centre button resets it to 10, and it is
     * overwritten by the zoom the page reports.
     */
    static int zoom = 10;
    /**
     * Holds only the flight objects of the latest scan and is replaced by every drawPlanes call.
     */
    static JSONArray planeSrc;
    /**
     * The route as [lat, lon] pairs; it is sent to the page once each time addedflightPlan is
     * cleared.
     */
    static JSONArray flightPlan;
    static boolean addedflightPlan;
    /**
     * Compared against a 10 s window in drawToWebView; a touch sets it to 4 s before now, so
     * reading the centre back from the page resumes about 6 s after the touch.
     */
    public static long lastAutoCenter;
    /**
     * Marker class for the user's own aircraft, looked up from the type "af" in tClasses; it stays
     * "default" when there is no match.
     */
    static String userTypeClass = "default";


    @Override
    public void finalize() {
        rootView = null;
        webView = null;
    }

    /**
     * Also makes this instance the static f, so later static draws go to it.
     */
    public void setPager(MainPagerAdapter adapter) {
        this.f = this;
        this.pager = adapter;
    }

    /**
     * Resolves the user's marker class, skipping the lookup silently while the network API or its
     * plane data is not yet available.
     */
    public RadarMapFragment() {
        this.addedflightPlan=false;
        if (NetworkAPI.api == null)
            return;
        if (NetworkAPI.api.planeData == null ) {
            return;
        }
        String af = NetworkAPI.api.planeData.getPlaneData().getString("af");
        if (NetworkAPI.api.tClasses.containsKey(af))
            userTypeClass = NetworkAPI.api.tClasses.get(af);
    }

    /**
     * Converts the "enroute" waypoints into [lat, lon] pairs, the form the route polyline takes,
     * and clears addedflightPlan so the next drawToWebView sends the new route once. Example: two
     * waypoints give [[lat1,lon1],[lat2,lon2]].
     */
    public static void makeFlightPlan(JSONObject item) {
        flightPlan = new JSONArray();
        JSONArray array = item.getJSONArray("enroute");

        for (int i = 0; i < array.length(); i++) {
            JSONObject point = array.getJSONObject(i);
            JSONArray newPoint = new JSONArray();
            newPoint.put(point.get("lat"));
            newPoint.put(point.get("lon"));
            flightPlan.put(newPoint);
        }
        addedflightPlan = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // reuse an existing view
        if (rootView != null)
            return rootView;
        mapTouched = false;
        if (this.f != null) {
            this.center = center;
            this.heading = 0;
        }
        this.f = this;

        View view = inflater.inflate(R.layout.radar_map_fragment, container, false);
        WebView.setWebContentsDebuggingEnabled(true);
        webView = view.findViewById(R.id.map_surface);

        // Building the map is queued on the main thread, so it runs after this view has been
        // returned and getView() can find it; run returns early if there is still no view.
        new Handler(Looper.getMainLooper()).post(this);
        return view;
    }

    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        this.f = this;
        mapTouched = false;
        // Clearing these flags makes the next drawToWebView resend the route and the next
        // setCenter pan even to an unchanged position.
        addedflightPlan =false;
        this.drawncenter = false;
        // Repeats the constructor's lookup, which was skipped if plane data was not available when
        // the constructor ran.
        if (NetworkAPI.api != null && NetworkAPI.api.planeData != null) {
            String af = NetworkAPI.api.planeData.getPlaneData().getString("af");
            if (NetworkAPI.api.tClasses.containsKey(af))
                userTypeClass = NetworkAPI.api.tClasses.get(af);
        }

        View view = this.getView();
        // The WebView is looked up again from the current view, so the static drawing code uses
        // the one now shown.
        webView = view.findViewById(R.id.map_surface);
    }

    /**
     * Last known heading per callsign, used when a plane's position gives no bearing. It is
     * access-ordered and capped at 100, so adding a 101st callsign drops the one read or written
     * least recently.
     */
    static final Map<String, Double> lastHeadings = new LinkedHashMap<String, Double>(100, .75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Double> eldest) {
            return size() > 100;
        }
    };


    /**
     * Runs on the main thread after onCreateView: it enables JavaScript, loads the bundled map
     * page, and wires the touch, centre, page-load and page-navigation handlers.
     */
    public void run() {

        View view = this.getView();
        if(view==null)
            return;
        webView = this.getView().findViewById(R.id.map_surface);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/map.html");
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Keeps the parent from taking over drags, so panning stays with the map.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        mapTouched = true;
                        lastmaptouched = System.currentTimeMillis();
                        // Setting lastAutoCenter 4 s in the past delays the centre read-back in
                        // drawToWebView until 6 s after this touch.
                        lastAutoCenter = System.currentTimeMillis() - 4000;
                        break;
                    case MotionEvent.ACTION_UP:
                        mapTouched = false;
                        // On release or cancel, the page reruns its item refresh in the same
                        // three-step order that drawToWebView uses.
                        webView.evaluateJavascript("" +
                                "cacheOldItems();\n" +
                                "addNewItems();\n" +
                                "deleteOldItems();", null);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mapTouched = false;
                        webView.evaluateJavascript("" +
                                "cacheOldItems();\n" +
                                "addNewItems();\n" +
                                "deleteOldItems();", null);
                        break;
                }
                // The WebView has had the event here, so it is consumed rather than handled twice.
                webView.onTouchEvent(event);

                return true;
            }
        });


        ImageButton button = view.findViewById(R.id.centerMap);
        View.OnClickListener toCenter = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recentres on the user at zoom 10 and also resets the stored zoom, so later
                // automatic pans use 10.
                if (f != null && f.webView != null && center != null) {
                    String loadJson = "window.mapObject.setView([" + f.center.lat + ", " + f.center.lon + "],10);\n";
                    zoom = 10;
                    f.webView.evaluateJavascript(loadJson, null);
                }
            }
        };
        // A mutable holder, because the anonymous client below can only capture effectively final
        // locals; it makes the first-load centring happen once per run.
        class Bool
        {
            boolean value= false;
        }
        final Bool finish = new Bool();

        f.webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {

                // Only the first finished load is centred; if center is not known yet, it returns
                // without setting the flag, so a later load can still centre.
                if (!finish.value) {
                    if (f == null || f.center == null)
                        return;
                    String loadJson = "window.mapObject.setView([" + f.center.lat + ", " + f.center.lon + "]," + zoom + ");\n";
                    f.webView.evaluateJavascript(loadJson, null);
                    // Cleared so the route is sent again to the freshly loaded page.
                    addedflightPlan = false;
                    finish.value = true;
                }
            }
        });
        button.setOnClickListener(toCenter);

        // Each button carries its target page in its tag: "last" means the page count, and a
        // number above the count wraps to 0. Example: with 5 pages, tag "7" gives page 0 and
        // "last" gives page 5.
        View.OnClickListener pageChanger = (v) -> {
            if (v.getTag() == null)
                return;
            String targetPage = v.getTag().toString();
            int numPages = NetworkAPI.api.activity.getNumPages();
            if (targetPage.equals("last"))
                targetPage = numPages + "";
            int pageNum = Integer.parseInt(targetPage);

            if (pageNum > numPages)
                pageNum = 0;
            NetworkAPI.api.activity.setPage(pageNum);
        };
        ImageButton leftPage = view.findViewById(R.id.leftPage);
        leftPage.setOnClickListener(pageChanger);
        ImageButton rightPage = view.findViewById(R.id.rightPage);
        rightPage.setOnClickListener(pageChanger);
    }

    /**
     * Reuses the static instance when one exists, so repeated calls return the same fragment and
     * only rebind its pager.
     */
    public static RadarMapFragment newInstance(MainPagerAdapter pager) {
        if (f == null)
            f = new RadarMapFragment();

        f.setPager(pager);
        f.pager = pager;


        return f;
    }

    /**
     * The scan must carry "data" and "timestamp". Each plane's "flight" object is stamped with the
     * scan time, given an aircraft class, added to planeSrc and appended to its per-callsign
     * history. The histories are then handed to planeScans and drawn if the map is live.
     */
    static public void drawPlanes(JSONObject scan) {
        if (!scan.has("data"))
            return;
        JSONArray planes = scan.getJSONArray("data");
        long timestamp = scan.getLong("timestamp");


        // Planes absent from this scan are not drawn by drawToWebView, even if their history
        // remains.
        planeSrc = new JSONArray();
        // Collects the histories touched in this scan, keyed by callsign and capped at 200 by
        // evicting the least recently accessed entry.
        final Map<String, JSONArray> newScans = new LinkedHashMap<String, JSONArray>(200, .75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, JSONArray> eldest) {
                return size() > 200;
            }
        };
        for (int i = 0; i < planes.length(); i++) {
            JSONObject planeData = planes.getJSONObject(i);
            if (!planeData.has("flight"))
                continue;
            JSONObject planeFlight = planeData.getJSONObject("flight");
            planeFlight.put("timestamp", timestamp);
            // Without a given "afclass", the type code "af" is matched by substring, defaulting to
            // "Jet"; each later list overwrites an earlier match, so heli wins over GA and GA over
            // prop. Example: "C172" gives "GA".
            String acclass = "Jet";
            if (!planeFlight.has("afclass")) {
                String af = planeFlight.getString("af");

                for (String prop : new String[]{"AT7", "AT4", "DH4", "DH8", "D32", "SB20"})
                    if (af.contains(prop)) {
                        acclass = "Prop";
                        break;
                    }
                for (String ga : new String[]{"C172", "B58"})
                    if (af.contains(ga)) {
                        acclass = "GA";
                        break;
                    }
                for (String heli : new String[]{"RH44", "S76"})
                    if (af.contains(heli)) {
                        acclass = "Heli";
                        break;
                    }
            } else {
                acclass = planeFlight.getString("afclass");
            }
            planeFlight.put("afclass", acclass);

            planeSrc.put(planeFlight);

            // getCallsign for scans
            String call;
            // Planes are keyed by callsign "cs", or by squawk when there is none; drawToWebView
            // and drawPlanes(JSONArray) use the same rule.
            if (!planeFlight.has("cs"))
                call = planeFlight.getString("squawk");
            else
                call = planeFlight.getString("cs");
            JSONArray scanPlane = NetworkAPI.api.planeScans.get(call);

            if (scanPlane == null) {
                scanPlane = new JSONArray();
                scanPlane.put(planeFlight);
                newScans.put(call, scanPlane);
            } else {
                // we only need the most recent scans
                if (scanPlane.length() > 10)
                    scanPlane.remove(0);
                scanPlane.put(planeFlight);
                newScans.put(call, scanPlane);
            }
        }

        NetworkAPI.api.planeScans.update(newScans);

        // f is read once, so the checks and the draw use the same instance.
        final RadarMapFragment inst = f;
        if (inst != null && !RadarMapFragment.isPaused && !inst.paused && inst.webView != null) {
            // if there's an active + visible planeMap, draw to it
            drawToWebView(inst.webView);
        }

    }

    /**
     * Builds one JavaScript batch for the page: every history point of each plane in planeSrc,
     * then the user's marker, with navaids as beacons. Afterwards it may read the page's centre
     * back and send the route if it has not been sent since the last reset. It does nothing until
     * the data collector exists.
     */
    static public void drawToWebView(WebView webView) {
        JSONArray planequeue = new JSONArray();


        if (NetworkAPI.api.dataCollector == null)
            return;

        //
        // Draw planes on active page
        //

        if (planeSrc != null) {

            // for each plane
            for (int i = 0; i < planeSrc.length(); i++) {
                JSONObject planeFlight =
                        planeSrc.getJSONObject(i);

                String call;
                if (!planeFlight.has("cs"))
                    call = planeFlight.getString("squawk");
                else
                    call = planeFlight.getString("cs");

                JSONArray scanPlane = NetworkAPI.api.planeScans.get(call);
                if (scanPlane == null) {
                    continue;
                }
                // draw reverse, so the newest scan is drawn last
                for (int h = scanPlane.length() - 1; h >= 0; h--) {

                    JSONObject json = scanPlane.getJSONObject(h);

                    double lat = json.getDouble("lat");
                    double lon = json.getDouble("lon");
                    // Only the newest point (h = length - 1) reaches 1, and every older point is
                    // then set to 0.2. Example: with 4 scans, h = 3 gives 1.0, while h = 0..2 give
                    // 0.25, 0.5 and 0.75, which each become 0.2.
                    double opacity = (h + 1.0) / (scanPlane.length() * 1.0);

                    JSONObject potentialCluster = new JSONObject();

                    if (opacity < 1) {
                        opacity = .2;
                    } else {
                        // Heading and class are attached only to the newest point, and only when
                        // the history has at least three points (h > 1).
                        if (h > 1) {
                            JSONObject prev = scanPlane.getJSONObject(h - 1);
                            double prevlat = prev.getDouble("lat");
                            double prevlon = prev.getDouble("lon");

                            // When either coordinate repeats, no bearing is computed: the cached
                            // heading is used, else the scan's own "h" (cached only if non-zero),
                            // else 0.
                            if (prevlat == lat || prevlon == lon) {
                                double hde;
                                if (lastHeadings.containsKey(call)) {
                                    hde = lastHeadings.get(call);
                                    potentialCluster.put("heading", hde + "");
                                } else {

                                    if (!json.has("h"))
                                        potentialCluster.put("heading", 0 + "");
                                    else {
                                        hde = json.getInt("h") * 1.0;

                                        if (hde != 0)
                                            lastHeadings.put(call, hde);
                                        potentialCluster.put("heading", hde + "");
                                    }
                                }
                            } else {
                                // Otherwise the bearing from the previous point to this one
                                // becomes the heading and is cached.
                                double heading = GeoCalc.getHeading(prevlat, prevlon, lat, lon);
                                lastHeadings.put(call, heading);
                                potentialCluster.put("heading", heading + "");
                            }
                            potentialCluster.put("afclass", json.getString("afclass"));
                        }
                    }

                    potentialCluster.put("user", false);
                    potentialCluster.put("lat", lat + "");
                    potentialCluster.put("lon", lon + "");
                    potentialCluster.put("opacity", opacity);

                    planequeue.put(potentialCluster);
                }
            }
        }
        // The user's marker has full opacity and uses the static heading derived from centre
        // moves.
        if (center != null) {
            JSONObject potentialCluster = new JSONObject();
            potentialCluster.put("afclass", userTypeClass);
            potentialCluster.put("user", true);
            potentialCluster.put("heading", heading + "");
            potentialCluster.put("lat", center.lat + "");
            potentialCluster.put("lon", center.lon + "");
            potentialCluster.put("opacity", 1);
            planequeue.put(potentialCluster);
        }

        // Nothing is sent when there are no items and no navaids; with navaids alone, the beacons
        // are still refreshed.
        if (planequeue.length() <= 0) {
            if (NetworkAPI.api.dataCollector.navaids == null)
                return;
            if (NetworkAPI.api.dataCollector.navaids.length() <= 0)
                return;
        }
        String beacons = NetworkAPI.api.dataCollector.navaids != null ? NetworkAPI.api.dataCollector.navaids.toString() : "[]";

        // items and beacons are set as page globals between cacheOldItems and addNewItems.
        String script = "cacheOldItems();\n" +
                "items=" + planequeue.toString() + ";\n" +
                "beacons=" + beacons + ";\n" +
                "addNewItems();\n" +
                "deleteOldItems();\n";

        webView.evaluateJavascript(script, null);

        // Reads the page centre back only when the map is not being touched, the user position is
        // known and the 10 s window on lastAutoCenter has passed.
        if (!mapTouched && center != null && lastAutoCenter < System.currentTimeMillis() - 10000) {
            if (f.webView != null) {
                f.webView.evaluateJavascript("(function() {" +
                        "var retVal=window.mapObject.getCenter();" +
                        "retVal.zoom=window.mapObject.getZoom();" +
                        " return retVal;})();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // The script's result arrives as a JSON string; "null" means the page
                        // returned nothing.
                        if (s.equals("null"))
                            return;
                        try {


                            // The value is the Leaflet map's LatLng with zoom added, so longitude
                            // arrives as "lng".
                            JSONObject newCenter = new JSONObject(s);
                            double lat = newCenter.getDouble("lat");
                            double lon = newCenter.getDouble("lng");
                            // A centre within 0.01 degrees of 0,0 on both axes is ignored.
                            // Otherwise it is written into plane data slots 1 and 2, and a moved
                            // centre updates the heading by the bearing from the old centre to the
                            // new one.
                            if (center != null && (lat > .01 || lat < -.01 || lon < -.01 || lon > .01)) {
                                NetworkAPI.api.planeData.setPlaneData(1,(float)lat);
                                NetworkAPI.api.planeData.setPlaneData(2,(float)lon);
                                if (center != null) {
                                    if (center.lat != lat || center.lon != lon)
                                        heading = GeoCalc.getHeading(center.lat, center.lon, lat, lon);

                                }
                                center = new LatLong(lat, lon);
                                zoom = newCenter.getInt("zoom");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }


        }
        // The route is sent once per reset; the script first removes any earlier line, so repeated
        // sends do not stack lines.
        if (flightPlan != null && flightPlan.length() > 0)
            if (!addedflightPlan)
                if (f.webView != null) {
                    String flightPlanFeed = "if(spiralLine !== undefined)spiralLine.removeFrom(window.mapObject) ;\n" +
                            "var flightPlan=" +flightPlan.toString() + ";\n" +
                            "var spiralLine = L.polyline(flightPlan).addTo(window.mapObject);";
                    f.webView.evaluateJavascript(flightPlanFeed, null);
                    addedflightPlan = true;
                }
    }

    /**
     * Returns, rather than draws, the history points of the given planes as a JSON string, oldest
     * first, with opacity rising to 1. Example: 4 scans give 0.25, 0.5, 0.75 and 1.0. Each plane
     * must already have a history in planeScans.
     */
    static public String drawPlanes(JSONArray planes) {

        JSONArray planequeue = new JSONArray();

        if (planes.length() > 0) {
            for (int i = 0; i < planes.length(); i++) {
                JSONObject planeFlight =
                        planes.getJSONObject(i);


                String call;
                if (!planeFlight.has("cs"))
                    call = planeFlight.getString("squawk");
                else
                    call = planeFlight.getString("cs");
                JSONArray scanPlane = NetworkAPI.api.planeScans.get(call);
                for (int h = 0; h < scanPlane.length(); h++) {

                    JSONObject json = scanPlane.getJSONObject(h);

                    double lat = json.getDouble("lat");
                    double lon = json.getDouble("lon");
                    double opacity = (h + 1.0) / (scanPlane.length() * 1.0);
                    JSONObject potentialCluster = new JSONObject();
                    potentialCluster.put("lat", lat + "");
                    potentialCluster.put("lon", lon + "");
                    potentialCluster.put("opacity", opacity);
                    planequeue.put(potentialCluster);
                }
            }
        }


        System.out.println(planequeue.toString());
        return planequeue.toString();
    }

    /**
     * Acts when the position changed or has not been drawn yet, ignores points within 0.01 degrees
     * of 0,0, and updates the heading from the old position. It pans the page only if the map has
     * not been touched for 10 s, the pager is on item 3, nothing is paused and a WebView exists.
     */
    static public void setCenter(double lat, double lon) {
        if (center == null || center.lat != lat || center.lon != lon || !drawncenter) {


            if (lat > -0.01 && lat < 0.01 && lon > -.01 && lon < .01)
                return;
            if(center!=null)
            heading = GeoCalc.getHeading(center.lat, center.lon, lat, lon);

            RadarMapFragment.center = new LatLong(lat, lon);
            drawncenter = false;
            if (!mapTouched && (lastmaptouched <= (System.currentTimeMillis() - 10000))) {

                if (f == null)
                    return;
                if (f.pager != null)
                    if (f.pager.page != null) {
                        if (f.pager.page.getCurrentItem() == 3) {
                            if (isPaused) {
                                mapTouched = false;
                                return;
                            }

                            if (f.webView != null) {
                                String loadJson =
                                        "window.mapObject.setView([" + center.lat + ", " + center.lon + "]," + zoom + ");\n";
                                f.webView.evaluateJavascript(loadJson, null);
                                // Marks the centre as drawn, so repeated calls with the same
                                // position do nothing.
                                drawncenter = true;


                            }
                        }
                    }
            }
        }
    }
}
