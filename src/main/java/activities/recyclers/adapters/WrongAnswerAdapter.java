/*
 * Shows the entries of WrongAnswerView.badAnswers as rows with the question, the correct answer,
 * and the given answer struck through. A row click maps the displayed question back to an entry in
 * TheoryAdapterView.allTheoryItems by exact "Question" text. It then opens a full-screen dialog
 * that renders that entry's title and content, plus any train phrase info from trainedWordsv2, and
 * uses the first section as the dialog title. The bind step writes the "Question: " prefix that
 * the click handler strips, so both must change together.
 */
package activities.recyclers.adapters;

import activities.recyclers.views.TheoryAdapterView;
import activities.recyclers.views.WrongAnswerView;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import networking.NetworkAPI;

import org.galtarel.atctrans.R;

import util.StackString;
import util.json.JSONArray;
import util.json.JSONObject;

public class WrongAnswerAdapter  extends RecyclerView.Adapter<WrongAnswerAdapter.MyAnswerViewHolder> {
    public class MyAnswerViewHolder extends RecyclerView.ViewHolder {

        public TextView question;
        public TextView correctanswer;
        public TextView  givenAnswer;
        public JSONObject src;
        public MyAnswerViewHolder(View view) {
            super(view);
            question = view.findViewById(R.id.question);
            correctanswer = view.findViewById(R.id.correctAnswer);
            givenAnswer = view.findViewById(R.id.yourAnswer);
            // Strike-through is set once per holder; OR-ing keeps the view's other paint flags.
            givenAnswer.setPaintFlags(givenAnswer.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject currObj = null;
                    // Strip the "Question: " prefix
                    String questionSearch = question.getText().toString().substring(10);

                    // The first entry whose "Question" equals the text wins; on each mismatch
                    // currObj is reset to null, so it stays null when nothing matches or the array
                    // is empty.
                    for(int i = 0; i < TheoryAdapterView.allTheoryItems.length();i++){
                        currObj = TheoryAdapterView.allTheoryItems.getJSONObject(i);
                        if(currObj.has("Question") && currObj.getString("Question").equals(questionSearch)) {
                            break;
                        }else
                            currObj = null;
                    }
                    // No matching theory entry means no dialog is shown.
                    if(currObj==null) {
                        return;
                    }
                    Dialog dialog = new Dialog(view.getContext(), R.style.FullscreenContentTheme);
                    dialog.setContentView(R.layout.title_content_frag);

                    ((TextView)dialog.findViewById(R.id.title_frag)).setText(currObj.getString("Title").replace("\n"," ").replace("  "," "));

                    // Content is used as HTML, and the train phrase is appended with BR tags below
                    // it.
                    String content = currObj.getString("Content");
                    if(currObj.has("Train phrase")&&currObj.getString("Train phrase").length()>0){
                        String trainPhrase = currObj.getString("Train phrase");
                        // When charsOnly leaves a non-empty string, the phrase is shown as a
                        // heading with a colon, followed by any non-blank info from its
                        // trainedWordsv2 entry; otherwise only the phrase itself is appended.
                        if(StackString.charsOnly(trainPhrase).length()>0) {
                            content += "<BR><BR>" + trainPhrase + ":<BR>";
                            if (NetworkAPI.api.trainedWordsv2.has(trainPhrase)) {
                                JSONObject entry = NetworkAPI.api.trainedWordsv2.getJSONObject(trainPhrase);
                                if(entry.has("info")&&entry.getString("info").trim().length()>0) {
                                    content += entry.getString("info") + "<BR>";
                                }

                            }
                        }else
                            content += "<BR><BR>" + trainPhrase + "<BR>";
                    }

                    // Masking with 0xFFFFFF drops the alpha byte so only the RGB part of the
                    // tileBack and tileEdge colours is written as hex into the page's background
                    // and border.
                    String header = "<html><body  bgcolor=\"#" + Integer.toHexString(0xFFFFFF & view.getResources().getColor(R.color.tileBack))+"\""+ " style=\"\n" +
                            "    border-color: #" + Integer.toHexString(0xFFFFFF & view.getResources().getColor(R.color.tileEdge))+";\n" +
                            "    border-style: solid;\n" +
                            "    padding: 5px;\n" +
                            "    margin-bottom: 5px;" +
                            "\">" +

                            "<style>"+
                            ".container {\n" +
                            "  display: flex;\n" +
                            "  justify-content: center;\n" +
                            "}"+
                            "img{width:95%;height: 95%;}"+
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
                            "<font color='#fff'>";
                    String footer = "</font></body></html>";
                    // The content sits inside the header's white font tag and body, and the footer
                    // closes both.
                    String html = header + content + footer;



                    WebView wfrag =  dialog.findViewById(R.id.content_webfrag);

                    wfrag.setVerticalScrollBarEnabled(true);
                    wfrag.setBackgroundColor(Color.TRANSPARENT);
                    wfrag.getSettings().setDefaultFontSize(16);
                    WebView.setWebContentsDebuggingEnabled(true);
                    // The base URL makes relative image or link paths in the content resolve
                    // against the app's asset folder.
                    wfrag.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
                    // "Section" holds JSON array text, and its first element becomes the dialog
                    // title.
                    JSONArray sections = new JSONArray(currObj.getString("Section"));
                    dialog.setTitle(sections.getString(0));
                    dialog.show();

                }
            });
        }

    }

    @Override
    public WrongAnswerAdapter.MyAnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wrong_answer, parent, false);

        return new WrongAnswerAdapter.MyAnswerViewHolder(itemView);
    }

    /**
     * Returns the wrong-answer entry at pos from the shared array.
     */
    public JSONObject get(int pos){
        return WrongAnswerView.badAnswers.getJSONObject(pos);
    }
    @Override
    public void onBindViewHolder(WrongAnswerAdapter.MyAnswerViewHolder holder, int position) {
        JSONObject ans = WrongAnswerView.badAnswers.getJSONObject(position);
        // This prefix is exactly what the click handler cuts off with substring(10) before
        // searching.
        holder.question.setText("Question: " + ans.getString("Question"));

        holder.correctanswer.setText("Correct Answer: " + ans.getString("CorrectAnswer"), TextView.BufferType.SPANNABLE);
        holder.givenAnswer.setText(ans.getString("GivenAnswer"), TextView.BufferType.SPANNABLE);
        holder.src = ans;
    }

    @Override
    public int getItemCount() {
        // Counts the shared array directly, so the rows follow its current length.
        return WrongAnswerView.badAnswers.length();
    }
}
