/*
 * Shows a flight-management CDU in a WebView that loads a bundled HTML page, pushes the latest CDU
 * JSON text into that page, and forwards key presses from the page to the simulator. A single
 * shared instance is kept in the static f. setCDU stores the newest JSON text and, once an
 * instance exists, posts it to run on the main thread. run works in two phases: the first call
 * (running false) enables JavaScript, loads the page, exposes this object to the page as "Android"
 * so it can call doKey, wires the page arrows and schedules itself again in five seconds; every
 * later call injects CDUstring and calls the page's updateCDU.
 */
package activities.fragments.styles;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.json.JSONObject;

public class FMCFragment extends Fragment implements Runnable {
    /**
     * Set to true by each setCDU call and never reset in this class.
     */
    public static boolean seenData = false;
    public static FMCFragment f;
    View v;
    WebView webView;
    /**
     * False until run has set up the WebView; run uses it to choose between setup and refresh.
     */
    boolean running=false;
    ArrayList<String> charBuffer;
    boolean active=false;
    ArrayList<String> cdu;
    /**
     * Starting CDU content before any data arrives: an empty execLight and empty large and small
     * line arrays, which the page receives on the first refresh.
     */
    static String CDUstring="{\"execLight\":\"\",\"large\":[\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"]," +
                             "\"small\":[\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"]}";



    @Override @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        // The view is inflated once and reused, so the WebView and its loaded page persist across
        // later calls.
        if (v != null) {
            return v;
        }
        running = false;
        f = this;
        v = inflater.inflate(R.layout.fmcpage, container, false);
        webView = v.findViewById(R.id.fmc_surface);
        WebSettings webSettings = webView.getSettings();
        webSettings.setTextZoom(100);
        // run is posted rather than called because it reads getView(), which is still null until
        // this method has returned the view.
        new Handler(Looper.getMainLooper()).post(this);
        return v;
    }


    public static void setCDU(String text) {
        CDUstring=text;
        seenData=true;
        // no instance yet?
        if (f==null)
            return;
        // Posting keeps run, which touches the WebView, on the main thread whatever thread calls
        // setCDU.
        new Handler(Looper.getMainLooper()).post(f);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.getView()==null)
            return;
        new Handler(Looper.getMainLooper()).post(this);
    }

    //  returns the shared FMC fragment, creating it on first use
    public static @NonNull FMCFragment newInstance(JSONObject choice) {
        if (f == null) {
            f = new FMCFragment();
        }
        return f;
    }


    public void run() {
        View me = this.getView();
        // With no view there is nothing to draw into, and nothing is rescheduled, so refreshes
        // stop until setCDU, onCreateView or onResume posts run again.
        if (me == null) {
            active = false;
            return;
        }
        if (!running) {
            webView = me.findViewById(R.id.fmc_surface);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.loadUrl("file:///android_asset/fmc.html");
            webView.addJavascriptInterface(this, "Android");
            View.OnClickListener pageClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() == null)
                        return;
                    String targetPage = view.getTag().toString();
                    // The button's tag must be an integer page number; any other tag makes
                    // parseInt throw.
                    NetworkAPI.api.activity.setPage(Integer.parseInt(targetPage));
                }
            };
            ImageButton b = me.findViewById(R.id.leftPage);
            b.setOnClickListener(pageClick);
            b = me.findViewById(R.id.rightPage);
            b.setOnClickListener(pageClick);
            running = true;
            // run again after the page has had time to load, to refresh the CDU
            new Handler(Looper.getMainLooper()).postDelayed(this,5000);
        } else {
            // quote turns the JSON text into a JavaScript string literal, so JSON.parse in the
            // page rebuilds the object before updateCDU reads window.newCDU.
            String js = "window.newCDU=JSON.parse(" + org.json.JSONObject.quote(CDUstring) + ");updateCDU();\n";
            webView.evaluateJavascript(js, null);
        }
    }


    @JavascriptInterface
    public void doKey(String key)
    {
        System.out.println(key);
        try {
            // The key from the page is appended to the command prefix as is, e.g. key "EXEC" sends
            // "cmd:laminar/B747/fms2EXEC"; any failure is printed and not passed back to the page.
            NetworkAPI.api.receiver.sendToSim("cmd:laminar/B747/fms2" + key);
        }
        catch(Exception e) {e.printStackTrace();}
    }
}
