/*
 * Draws a top-down traffic radar on a SurfaceView: a black background with a scale label, then
 * each aircraft's recent positions as fading circles, labelled with its callsign and altitude.
 * Positions are mapped linearly into a lat/lon box around a center point, and the box grows with a
 * zoom factor that each touch doubles. drawPlanes(JSONObject) merges a new network payload into
 * the per-aircraft histories in NetworkAPI.api.planeScans and then draws them, while touches
 * redraw every stored history. setCenter should run before drawing, because the initial bounds
 * give a negative span.
 */
package util.instruments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import info.androidhive.speechtotext.BuildConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import networking.NetworkAPI;

import util.json.JSONArray;
import util.json.JSONObject;

public class RadarView extends SurfaceView {
    /**
     * Static, so every RadarView instance shares one center.
     */
    static double centerLat, centerLon;
    /**
     * Visible box; these starting values give negative spans until setCenter or a touch sets real
     * bounds.
     */
    double minLat = 180, maxLat = -180, minLon = 180, maxLon = -180;
    /**
     * Canvas size in pixels, refreshed by drawRadar on each redraw.
     */
    int maxX, maxY;
    /**
     * Zoom factor; the box is ±0.005° latitude and ±0.01° longitude times this value.
     */
    int scale = 1;

    public RadarView(Context context) {
        super(context);

        init(context);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public void init(Context context) {

    }

    /**
     * Example: center 51.0, 7.0 at scale 4 gives latitudes 50.98 to 51.02 and longitudes 6.96 to
     * 7.04.
     */
    public void setCenter(double lat, double lon) {
        centerLat = lat;
        centerLon = lon;

        maxLat = centerLat + (0.005 * scale);
        minLat = centerLat - (0.005 * scale);

        maxLon = centerLon + (0.01 * scale);
        minLon = centerLon - (0.01 * scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Cycles 1, 2, 4 ... 1024, then 2048 wraps back to 1, giving an 11-step zoom-out loop.
            scale *= 2;
            if (scale > 1024) {
                scale = 1;
            }
            // Recomputes the bounds as setCenter does, so the new scale applies to this redraw.
            maxLat = centerLat + (0.005 * scale);
            minLat = centerLat - (0.005 * scale);

            maxLon = centerLon + (0.01 * scale);
            minLon = centerLon - (0.01 * scale);
            SurfaceHolder holder = getHolder();
            // Drawing is skipped while the surface is not created or is already destroyed.
            if (holder.getSurface().isValid()) {
                Canvas canvas = holder.lockCanvas();
                drawRadar(canvas);
                // Redraws every stored history, since a touch brings no new data.
                ArrayList<JSONArray> scans = NetworkAPI.api.planeScans.getAllScans();
                double latSpan = maxLat - minLat;
                double lonSpan = maxLon - minLon;
                for (JSONArray a : scans) {
                    drawPlane(canvas, a, latSpan, lonSpan);
                }
                // Unlock the canvas and draw the view/buffer onto the view.
                holder.unlockCanvasAndPost(canvas);
            } else
                return true;
        }
        return true;
    }

    public void drawPlanes(JSONObject data) {
        // Payloads without "data" are ignored; when it is present, "timestamp" is also required.
        if (data.has("data")) {
            JSONArray planes = data.getJSONArray("data");
            long time = data.getLong("timestamp");
            JSONArray flights = new JSONArray();
            // Access-ordered map holding at most 20 entries.
            Map<String, JSONArray> staggered = new LinkedHashMap<String, JSONArray>(20, .75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, JSONArray> eldest) {
                    return size() > 20;
                }
            };
            for (int i = 0; i < planes.length(); i++) {
                JSONObject f = planes.getJSONObject(i);
                if (!f.has("flight")) {
                    continue;
                }
                f = f.getJSONObject("flight");

                // Stamps each flight record with the payload time, so a stored history records
                // when each position was seen.
                f.put("timestamp", time);
                flights.put(f);
                String key = "";
                // Aircraft are keyed by callsign, falling back to squawk code; drawPlanes and
                // drawPlane use the same rule.
                if (!f.has("cs")) {
                    key = f.getString("squawk");
                } else
                    key = f.getString("cs");
                JSONArray sc = NetworkAPI.api.planeScans.get(key);
                if (sc == null) {
                    sc = new JSONArray();
                    sc.put(f);
                    staggered.put(key, sc);
                } else {
                    // Drops the oldest position before appending once a history holds 11, so
                    // histories stay at most 11 long.
                    if (sc.length() > 10)
                        sc.remove(0);
                    sc.put(f);
                    staggered.put(key, sc);
                }
            }
            NetworkAPI.api.planeScans.update(staggered);
            // Draws only the aircraft in this payload, each with its full stored history.
            drawPlanes(flights);
        }
    }

    public void drawPlanes(JSONArray planes) {
        if (planes.length() > 0) {
            SurfaceHolder holder = getHolder();
            if (holder.getSurface().isValid()) {
                Canvas canvas = holder.lockCanvas();
                maxY = canvas.getHeight();
                maxX = canvas.getWidth();
                drawRadar(canvas);
                double latSpan = maxLat - minLat;
                double lonSpan = maxLon - minLon;
                for (int i = 0; i < planes.length(); i++) {
                    JSONObject f = planes.getJSONObject(i);
                    String key = "";
                    if (!f.has("cs")) {
                        key = f.getString("squawk");
                    } else
                        key = f.getString("cs");
                    // The history comes from planeScans after update, and drawPlane skips a null
                    // one.
                    drawPlane(canvas, NetworkAPI.api.planeScans.get(key), latSpan, lonSpan);
                }
                // Unlock the canvas and draw the view/buffer onto the view.
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Draws one circle per position in the history, oldest first, then labels the last position
     * with its callsign and altitude in olive text.
     */
    private void drawPlane(Canvas canvas, JSONArray array, double latSpan, double lonSpan) {
        if (array == null) {

            return;
        }

        int x = 0;
        int y = 0;
        JSONObject flight = null;
        for (int i = 0; i < array.length(); i++) {
            flight = array.getJSONObject(i);
            double latit = flight.getDouble("lat");
            double longit = flight.getDouble("lon");
            // Fraction of the latitude span measured from the south edge: 0 is the bottom, 1 the
            // top.
            double lats = (latit - minLat) / (latSpan);
            // Linear projection, e.g. the center longitude lands at maxX / 2; points outside the
            // box fall off the canvas.
            x = (int) (((longit - minLon) / (lonSpan)) * maxX);
            // Screen y grows downward, so maxY - lats * maxY puts north at the top; a fraction of
            // 0.25 lands three quarters of the way down.
            y = (int) (((0 - lats) * maxY) + maxY);
            Path p = new Path();

            p.moveTo(x - 10, y - 10);
            p.addCircle(x, y, 20, Path.Direction.CCW);
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setTextSize(12);
            // Older positions are drawn more transparent.
            mPaint.setColor(Color.argb(255 * (i + 1) / array.length(), 255, 255, 255));
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(p, mPaint);
        }
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(35);
        mPaint.setColor(Color.argb(255, 189, 183, 107));
        mPaint.setStyle(Paint.Style.FILL);

        String cs = "";
        if (!flight.has("cs")) {
            cs = flight.getString("squawk");
        } else
            cs = flight.getString("cs");
        // x and y still hold the last loop position, so the label sits on the newest circle, with
        // the altitude 40 px below it.
        canvas.drawText(cs, x, y, mPaint);
        cs = "(" + flight.get("alt").toString() + ")";
        canvas.drawText(cs, x, y + 40, mPaint);
    }

    private void drawRadar(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // Captured here so drawPlane projects onto the current surface size.
        maxY = canvas.getHeight();
        maxX = canvas.getWidth();

        Path p = new Path();
        p.moveTo(0, 0);
        p.addRect(0, 0, maxX, maxY, Path.Direction.CCW);


        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(30);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(p, mPaint);
        mPaint.setColor(Color.WHITE);
        // Standalone-capable builds show the current zoom; other builds show an upgrade notice.
        if (BuildConstants.canStandalone()) {
            canvas.drawText("scale:" + scale + "x", 30, 30, mPaint);
        } else {
            canvas.drawText("get radar view in AutoATC Pro", 30, 30, mPaint);

        }
    }
}
