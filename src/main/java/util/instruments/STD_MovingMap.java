/*
 * Drives a WebView moving map loaded from the bundled map.html and centers it with the page's
 * window.mapObject.setView, using the last position given to setlocation. The map is centered when
 * the page first finishes loading, when the center button is pressed and on resume. update finds
 * the WebView again and has RadarMapFragment redraw into it at most once every 20 seconds.
 */
package util.instruments;

import activities.fragments.styles.RadarMapFragment;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import info.androidhive.speechtotext.MainActivity;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

public class STD_MovingMap {
    WebView map;
    ImageButton center;
    long updatetime;
    float lat, lon;

    public STD_MovingMap(final MainActivity mainActivity) {
        // The code below needs the tablet map view; without it no page is loaded and no listeners
        // are set.
        map = mainActivity.findViewById(R.id.map_surfaceTablet);
        if (map != null) {
            WebSettings settings = map.getSettings();
            // JavaScript must be enabled for the setView calls to reach the page.
            settings.setJavaScriptEnabled(true);
            map.loadUrl("file:///android_asset/map.html");
            center = mainActivity.findViewById(R.id.centerMapTablet);
            final View.OnClickListener centerMap = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (map != null) {
                        // Coordinates are read when the button is clicked, so it centers on the
                        // latest setlocation values.
                        String javascript = "window.mapObject.setView([" + lat + ", " + lon + "]);\n";
                        map.evaluateJavascript(javascript, null);
                    }
                }
            };
            // Mutable holder, because the anonymous WebViewClient can only capture effectively
            // final locals.
            class Bool {
                boolean value;
            }
            final Bool finish = new Bool();
            finish.value = false;


            map.setWebViewClient(new
                                         WebViewClient() {
                                             @Override
                                             public void onPageFinished(WebView view, String url) {
                                                 // onPageFinished can fire more than once, and the
                                                 // flag limits automatic centering to the first call
                                                 // that does not throw.
                                                 if (!finish.value) {

                                                     try {
                                                         String javascript = "window.mapObject.setView([" + lat + ", " + lon + "]);\n";
                                                         map.evaluateJavascript(javascript, null);
                                                         finish.value = true;
                                                     } catch (Exception e) {

                                                     }
                                                 }
                                             }
                                         });
            center.setOnClickListener(centerMap);
        }

    }

    public synchronized void pauseView() {
        map.onPause();
    }

    public synchronized void resumeView() {
        // Looked up again so a replaced view in the activity is picked up before resuming.
        map = NetworkAPI.api.activity.findViewById(R.id.map_surfaceTablet);
        if (map != null) {
            map.onResume();
            String javascript = "window.mapObject.setView([" + lat + ", " + lon + "]);\n";
            map.evaluateJavascript(javascript, null);
        }
    }

    public boolean active() {
        if (map != null)
            return true;
        else
            return false;
    }

    public void update() {
        map = NetworkAPI.api.activity.findViewById(R.id.map_surfaceTablet);
        if (map != null) {
            // Throttles redraws to one per 20000 ms; the first call always draws because
            // updatetime starts at 0.
            if (System.currentTimeMillis() - 20000 > updatetime) {
                RadarMapFragment.drawToWebView(map);
                updatetime = System.currentTimeMillis();
            }
        }
    }

    /**
     * The latitude and longitude take effect at the next centering.
     */
    public void setlocation(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }

}
