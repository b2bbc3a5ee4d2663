/*
 * Sends an error text to a server on a background thread: doInBackground posts it as one form
 * field named error to the URL given first, and readStream gathers the reply body when the status
 * is 200. The reply is kept in server_response and logged, while the task's own result is null, so
 * onPostExecute receives null.
 */
package util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ReportError extends AsyncTask<String, Void, String>{
	/**
	 * Body of the last 200 reply; it stays null when no request got that far.
	 */
	String server_response;
	
	@Override
	protected String doInBackground(String... parm) {
		URL url;
		HttpURLConnection urlConnection = null;
		try {			
			url = new URL(parm[0]);
			String post_data = parm[1];
			urlConnection = (HttpURLConnection) url.openConnection();
			// Both limits are ten seconds, so a stalled server ends the task with an IOException
			// instead of blocking the worker thread for good.
			urlConnection.setReadTimeout(10000 /* milliseconds */);
			urlConnection.setConnectTimeout(10000 /* milliseconds */);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			System.out.println("error="+post_data);

			OutputStream outStream = urlConnection.getOutputStream();
			BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outStream,"UTF-8"));
			// The body is "error=" plus the raw text, e.g. "error=Crash in save".
			bufferedWriter.write("error="+post_data);
			bufferedWriter.flush();
			bufferedWriter.close();
			outStream.close();
			urlConnection.connect();

			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				server_response = readStream(urlConnection.getInputStream());
				Log.v("CatalogClient", "error=:="+server_response);
			}


		}catch (MalformedURLException e) {
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}finally {
			// Runs after success and failure alike, so the connection is released either way.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}


		// The result is null whatever the server answered.
		return null;
	}    

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}


	/**
	 * Joins every line of the stream with the line breaks dropped, so "ok\nsaved" becomes
	 * "oksaved". A read error is printed and the text read so far is returned; the reader, and
	 * with it the stream, is closed in each case.
	 */
	public static String readStream(InputStream inputStream) {
		BufferedReader bufferedReader = null;
		StringBuffer response = new StringBuffer();
		String line = "";
		try{
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			while((line = bufferedReader.readLine()) != null){
				response.append(line);
			}
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if(bufferedReader != null){
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return response.toString();
	}

}
