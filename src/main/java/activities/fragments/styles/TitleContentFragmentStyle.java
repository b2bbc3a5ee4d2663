/*
 * Shows one lesson item in a fragment. The item JSON travels as a string argument: onCreateView
 * parses it and sets the title, and onViewCreated builds a styled HTML page from its content and
 * loads it into a WebView. The content may be fetched from TheoryAdapterView and may gain a
 * practice phrase with listen and record buttons; links that leave the page are handed to other
 * apps. item is set in onCreateView and read in onViewCreated, so it depends on that lifecycle
 * order.
 */
package activities.fragments.styles;

import activities.Initial_Activity;
import activities.recyclers.views.TheoryAdapterView;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.StackString;
import util.json.JSONObject;


public class TitleContentFragmentStyle extends Fragment {

    View rootView;

    JSONObject item;

    public TitleContentFragmentStyle() {
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onResume();
        // Without the network API, the app is sent back to its start activity and the view stays
        // unfilled.
        if (NetworkAPI.api == null) {
            startActivity(new Intent(getActivity(), Initial_Activity.class));
            return;
        }
        String Content = item.getString("Content");
        // A "getContent" object replaces the inline text with the content looked up by its name
        // and pos.
        if (item.has("getContent")) {
            JSONObject getContent = item.getJSONObject("getContent");
            Content = TheoryAdapterView.gettheoryItemDataContent(getContent.getString("name"), getContent.getInt("pos"));
        }


        // A non-empty "Train phrase" shows a listen button carrying the phrase in its tag; the
        // record button and the trained info are added only when StackString.charsOnly leaves
        // something of the phrase.
        if(item.has("Train phrase")) {
            if(item.getString("Train phrase").length()>0) {
                String phrase = item.getString("Train phrase");

                ImageButton listen = view.findViewById(R.id.listen);
                listen.setVisibility(View.VISIBLE);
                listen.setTag(phrase);
                if(StackString.charsOnly(phrase).length()>0) {
                    ImageButton record = view.findViewById(R.id.record);
                    record.setVisibility(View.VISIBLE);
                    record.setTag(phrase);
                    Content += "<BR><BR>" + phrase + ":<BR>";

                 // Extra info stored for this phrase in trainedWordsv2 is appended only when it is
                 // non-blank.
                 if(NetworkAPI.api.trainedWordsv2.has(phrase))
                     { JSONObject trained =  NetworkAPI.api.trainedWordsv2.getJSONObject(phrase);
                         if(trained.has("info")) {
                             if ( trained.getString("info").trim().length() > 0 ){
                            Content+=trained.getString("info")+"<BR>";
                         }
                         }
                     }
                }else{
                    // Phrases that charsOnly leaves empty are shown without the colon and info.
                    Content += "<BR><BR>" + phrase + "<BR>";

                }

            }
        }

        // Blank lines pad the end of the page below the content.
        Content += "<BR><BR><BR><BR><BR>";

        // With embedTitle, the title goes inside the HTML as a heading and onCreateView hides the
        // separate title view. Newlines become spaces, and each pair of spaces becomes one in a
        // single pass, so four spaces end up as two.
        if (item.has("embedTitle") && item.getBoolean("embedTitle")) {
            String title = item.getString("Title").replace("\n", " ").replace("  ", " ");
            Content = "<h3>" + title + "</h3>" + Content;
        }
        // The mask drops the alpha byte, so only the RGB part is written into the colour, as six
        // hex digits.
        String encodedHtml = "<html><body  bgcolor=\"#"+String.format("%06x", view.getResources().getColor(R.color.tileBack)&0xffffff)+"\" style=\"\n" +
                "    border-color: #"+String.format("%06x", view.getResources().getColor(R.color.tileEdge)&0xffffff)+";\n" +
                "    border-style: solid;\n" +
                "    padding: 5px;\n" +
                "    margin-bottom: 5px;"+
                "font-size: "+16+";\">"+
                "<style>"+
                "p {\n" +
                "   margin-bottom:25px;\n" +
                "}\n" +
                ".container {\n" +
                "  display: flex;\n" +
                "  justify-content: center;\n" +
                "}\n" +
                "img{width:95%;}" +
                "h3{color:#b5dc1f}"+
                ".center{width: 95%;}"+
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
                "}"+
                "</style>"+
                "<font color='#fff'>" +
                Content+"</font></body></html>";
        WebView webView = view.findViewById(R.id.content_webfrag);

        webView.setVerticalScrollBarEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setDefaultFontSize(20);
        // Decides per link: "market" links open the store listing in the store app, falling back
        // to the browser package if none handles it; http and https links open in an outside app;
        // anything else loads here.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();

                if (scheme.equals("market")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.galtarel.atctranspro"));
                        intent.setPackage("com.android.vending");
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.galtarel.atctranspro"));
                        intent.setPackage("com.android.chrome");
                        startActivity(intent);
                    }
                    return true;
                }

                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    // tell the WebView you take care of the link - by returning 'true'
                    return true;
                }
                // let the WebView load any other link itself
                return false;
            }
        });
        webView.setWebContentsDebuggingEnabled(true);
        // The asset base URL lets relative links and images in the content resolve to the app's
        // bundled assets.
        webView.loadDataWithBaseURL("file:///android_asset/", encodedHtml, "text/html", "utf-8", null);

       // Items in the "Grading" style also show the grade button.
       if (item.has("style") && item.getString("style").equals("Grading")) {
           ImageButton grade = view.findViewById(R.id.grade);
           grade.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.title_content_frag, container, false);

        TextView title = rootView.findViewById(R.id.title_frag);
        // Parsed from the argument string that newInstance stored; onViewCreated reads this field
        // later.
        item = new JSONObject(getArguments().getString("item"));

        if (item.has("embedTitle") && item.getBoolean("embedTitle")) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(item.getString("Title").replace("\n", " ").replace("  ", " "));
        }
        return rootView;
    }

    /**
     * Stores the article as a JSON string in the arguments bundle, which the fragment keeps when
     * it is recreated.
     */
    public static TitleContentFragmentStyle newInstance(JSONObject article) {


        TitleContentFragmentStyle f = new TitleContentFragmentStyle();

        Bundle args = new Bundle();
        args.putString("item", article.toString());

        f.setArguments(args);

        return f;
    }

}
