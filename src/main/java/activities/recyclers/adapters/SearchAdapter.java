/*
 * Shows search hits from the static SearchView.results array and opens a full-screen dialog with a
 * hit's HTML content when its row is tapped. Binding stores each row's JSON object on its holder,
 * so the click listener, created once per holder, acts on whichever result is currently bound.
 * Each result carries Title and a Section field holding a JSON array as text, and may also carry
 * found, Content and Train phrase. The dialog combines Content with the training phrase and any
 * stored info from NetworkAPI.api.trainedWordsv2 into a styled page loaded into a WebView.
 */
package activities.recyclers.adapters;

import activities.recyclers.views.SearchView;

import android.app.Dialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.StackString;
import util.json.JSONArray;
import util.json.JSONObject;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MySearchViewHolder> {
    @Override
    public MySearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_result, parent, false);
        return new MySearchViewHolder(itemView);
    }

    public JSONObject get(int i) {
        // No bounds check: i must be below results.length().
        return SearchView.results.getJSONObject(i);
    }

    @Override
    public void onBindViewHolder(MySearchViewHolder holder, int position) {
        JSONObject result = SearchView.results.getJSONObject(position);
        holder.src = result;
        // Newlines become spaces and a single pass collapses double spaces, so "a\n b" becomes "a
        // b" and then "a b"; a run of three spaces ends up as two.
        String title = result.getString("Title").replace("\n", " ").replace("  ", " ");
        holder.title.setText(title);
        // Section holds a JSON array as text, and only its first element is shown, so an empty
        // array throws here.
        JSONArray sections = new JSONArray(result.getString("Section"));
        holder.section.setText(sections.getString(0), TextView.BufferType.SPANNABLE);

        // A non-empty found snippet is shown; otherwise the view is set GONE so a recycled holder
        // does not keep an earlier snippet.
        if (result.optString("found").length() > 0) {
            holder.found.setVisibility(View.VISIBLE);
            holder.found.setText(result.getString("found"), TextView.BufferType.SPANNABLE);
        } else {
            holder.found.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return SearchView.results.length();
    }

    public class MySearchViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView section;
        public TextView found;
        public JSONObject src;

        public MySearchViewHolder(View view) {
            super(view);
            title = view.findViewById(androidx.loader.R.id.title);
            section = view.findViewById(R.id.section);
            found = view.findViewById(R.id.found);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Results without Content open nothing.
                    if (!src.has("Content")) {
                        return;
                    }
                    Dialog dialog = new Dialog(view.getContext(), R.style.FullscreenContentTheme);
                    dialog.setContentView(R.layout.title_content_frag);
                    TextView titleView = dialog.findViewById(R.id.title_frag);
                    String title = src.getString("Title").replace("\n", " ").replace("  ", " ");
                    titleView.setText(title);
                    String content = src.getString("Content");
                    if (src.has("Train phrase")) {
                        if (src.getString("Train phrase").length() > 0) {
                            String trainPhrase = src.getString("Train phrase");
                            ImageButton listen = dialog.findViewById(R.id.listen);
                            listen.setVisibility(View.VISIBLE);
                            listen.setTag(trainPhrase);
                            // When StackString.charsOnly leaves anything of the phrase, it gets a
                            // colon heading plus any non-blank info stored for it in
                            // trainedWordsv2; otherwise the phrase is appended on its own.
                            if (StackString.charsOnly(trainPhrase).length() > 0) {
                                content += "<BR><BR>" + trainPhrase + ":<BR>";
                                if (NetworkAPI.api.trainedWordsv2.has(trainPhrase)) {
                                    JSONObject info = NetworkAPI.api.trainedWordsv2.getJSONObject(trainPhrase);
                                    if (info.has("info") && info.getString("info").trim().length() > 0)
                                        content += info.getString("info") + "<BR>";
                                }
                            } else {
                                content += "<BR><BR>" + trainPhrase + "<BR>";
                            }
                        }
                    }
                    // Resource colors have their alpha byte masked off for the CSS hex value, so
                    // 0xFF202020 becomes 0x202020 and prints as 202020; content goes in as raw
                    // HTML inside white text, and links are kept white in every state.
                    String html = "<html><body  bgcolor=\"#" + Integer.toHexString(view.getResources().getColor(R.color.tileBack) & 0x00ffffff) + "\" style=\"\n" +
                            "    border-color: #" + Integer.toHexString(view.getResources().getColor(R.color.tileEdge) & 0x00ffffff) + ";\n" +
                            "    border-style: solid;\n" +
                            "    padding: 5px;\n" +
                            "    margin-bottom: 5px;\"><style>" +
                            ".container {\n" +
                            "  display: flex;\n" +
                            "  justify-content: center;\n" +
                            "}\n" +
                            "img{width:95%;height: 95%;}.center{width: 95%;}" +
                            "a:link {\n" +
                            "  text-decoration: underline;\n" +
                            "  color: white;\n" +
                            "}\n" +
                            "\n" +
                            "a:visited {\n" +
                            "  text-decoration: none;\n" +
                            "  color: white;\n" +
                            "}\n" +
                            "\n" +
                            "a:hover {\n" +
                            "  text-decoration: none;\n" +
                            "  color: white;\n" +
                            "}\n" +
                            "\n" +
                            "a:active {\n" +
                            "  color: white;\n" +
                            "  text-decoration: underline;\n" +
                            "}</style><font color='#fff'>" + content + "</font></body></html>";

                    WebView contentView = dialog.findViewById(R.id.content_webfrag);
                    contentView.setVerticalScrollBarEnabled(true);
                    contentView.setBackgroundColor(Color.TRANSPARENT);
                    contentView.getSettings().setDefaultFontSize(16);
                    // This static switch turns on remote WebView debugging for every WebView in
                    // the process, not only this one.
                    WebView.setWebContentsDebuggingEnabled(true);

                    // The asset base URL lets relative paths in the content, such as images,
                    // resolve against the app's assets folder.
                    contentView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
                    JSONArray sections = new JSONArray(src.getString("Section"));


                    // The dialog title uses the same first Section element that the row shows.
                    dialog.setTitle(sections.getString(0));

                    dialog.show();

                }
            });
        }
    }
}
