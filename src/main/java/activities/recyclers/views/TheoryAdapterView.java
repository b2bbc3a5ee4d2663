package activities.recyclers.views;

import android.app.Activity;
import java.util.ArrayList;
import util.json.JSONArray;
import util.json.JSONObject;

// SKELETON (issue 6): replaced by the real class
public class TheoryAdapterView extends Activity {
    public static ArrayList<JSONObject> theoryItems = new ArrayList<JSONObject>();
    public static JSONArray allTheoryItems;
    public static JSONArray getTheoryItems(int sectionPos) { return null; }
    public static String gettheoryItemDataContent(String name, int pos) { return null; }
}
