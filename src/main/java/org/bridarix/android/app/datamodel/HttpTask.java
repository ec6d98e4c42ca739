/*
 * Runs one JSON request off the main thread through JSONParserArray. It then reports the outcome
 * to a single handler on the main thread, through AsyncTask's onPostExecute. The handler must be
 * set before execute is called.
 */
package org.bridarix.android.app.datamodel;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;
import org.bridarix.android.app.Data.JsonParsing.JSONParserArray;

public class HttpTask extends AsyncTask<String, Void, ArrayList<JSONObject>> {

  private static final String TAG = "HTTP_TASK";

  HttpTaskHandler taskHandler;

  public interface HttpTaskHandler {
    public void taskSuccessful(ArrayList<JSONObject> json);
    public void taskFailed();
  }

  @Override
  protected void onPreExecute() {
     Log.d(TAG, "On pre Exceute......");
  }

  @Override
  protected ArrayList<JSONObject> doInBackground(String... params) {

      Log.d(TAG, "On doInBackground...");

      // Only the first URL passed to execute is used.
      String request = params[0];

      ArrayList<JSONObject> response = null;
      try {

        JSONParserArray jParser = new JSONParserArray();
        response = jParser.getJSONFromUrl(request);

      } catch (Exception e) {
        Log.e(TAG, e.toString());
      }
      return response;
  }

  @Override
  protected void onPostExecute(ArrayList<JSONObject> result) {

        // A null result means failure. An empty list still counts as success and reaches
        // taskSuccessful with zero entries.
        if (result != null ) {
            if (result.size() > 0) {
                Log.d(TAG, result.get(0).toString());
                // An empty first object marks a failed request.
                if (result.get(0).length() == 0){
                    taskHandler.taskFailed();
                    return;
                }
            }
            taskHandler.taskSuccessful(result);
        } else {
            taskHandler.taskFailed();
        }
  }

  public void setTaskHandler(HttpTaskHandler taskHandler) {
    this.taskHandler = taskHandler;
  }

}
