/*
 * Keeps a home description in step with a remote HTTP resource, running all network work off the
 * calling thread with Apache HttpClient. A pull sends a conditional GET with the stored tag, then
 * either marks the home unmodified or replaces it with the returned body. A one-off push POSTs the
 * JSON and loads the home the server sends back. A repeating push PUTs the home every 15 seconds
 * whenever it is dirty. The static pushRunning flag is set by the one-off push and cleared in
 * onPostExecute of both push tasks, and pulls return early while it is set.
 */
package com.midanix.lightwaverf.httpclient;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Home;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

public class LightwaveHttpClient {

    /**
     * The one-off push posts to this base URL; each other request appends "/" and the home key,
     * and the property "homes.url" overrides the default.
     */
    private static final String HOME_RESOURCE_URL = System.getProperty("homes.url", "https://home-sync.example/homes");

    /**
     * Set only by pushRemoteHomeOnce and cleared in onPostExecute of AsyncPushHomeOnce and
     * AsyncPushHome.
     */
    private static Boolean pushRunning = false;



    /**
     * Returns at once; the result reaches Home through its setters, not through a return value.
     */
    public static void pullHome() {

        new AsyncPullHome().execute();
    }


    public static void pushRemoteHomeOnce(String homeJSON) {

        // The flag stays set until AsyncPushHomeOnce clears it when the push finishes, so a second
        // push is not started and a pull is skipped while one is in flight.
        if (pushRunning == false) {
            synchronized (pushRunning) {
                // Tested again inside the lock because another caller may have set the flag
                // between the first test and entering the block.
                if (pushRunning == false) {

                    pushRunning = true;
                    Log.d("http client", "pushRemoteHomeOnce running:");
                    (new AsyncPushHomeOnce()).execute(homeJSON);
                    // Logged once the task is queued, since execute returns before the push has
                    // run.
                    Log.d("http client", "pushRemoteHomeOnce complete:");
                }
            }
        }

    }


    private static class AsyncPullHome extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            String homeId = Home.getKey();
            String eTag = Home.getTag();

            getHomeJSON(homeId,eTag);

            return null;
        }



        private void getHomeJSON(String homeId, String eTag) {

            // With no key there is no resource URL, so a null or empty key fetches nothing.
            if (homeId == null || homeId.length() == 0) {
                return;
            }

            if (true == pushRunning) {
                return;
            }

            Log.d(this.getClass().getName(),"getHomeJSON: homeId = " + homeId + " etag = " + eTag);

            String resourceURL = HOME_RESOURCE_URL + "/" + homeId;

            HttpClient client = new DefaultHttpClient();

            HttpGet request = new HttpGet(resourceURL);

            // Lets the server answer 304 when the stored tag still matches its copy.
            request.addHeader("If-None-Match", eTag);

            Log.d(this.getClass().getName(),"getRequest: setting If-None-Match " + eTag);

            try {
                HttpResponse response = client.execute(request);

                Header[] eTagHeader = response.getHeaders("Etag");

                StatusLine status = response.getStatusLine();

                int returnCode = status.getStatusCode();

                Log.d(this.getClass().getName(),"getHomeJSON: returnCode " + returnCode);

                // On 304 neither the body nor the tag is touched; any status other than 304 or
                // 200, such as 404, leaves the home as it is.
                if (returnCode == 304) {                                                    // Not modified
                    Home.setNotModified();
                } else if (returnCode == 200) {                                             // An error status carries no home

                    String responseString = extractStringFromHttpResponse(response);

                    // The tag is replaced only when the response carries one, and only once its
                    // body has been read. Otherwise the previous tag stays with the new body.
                    if (eTagHeader != null && eTagHeader.length > 0) {
                        eTag = eTagHeader[0].getValue();
                        Home.setTag(eTag);

                        Log.d(this.getClass().getName(),"getRequest: getting response Etag "+eTag);
                    }

                    Home.update(responseString);
                }



            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * Set once by runRemotePush and never reset here, so later calls do nothing while this one
     * task keeps polling.
     */
    static private AsyncPushHome pusher = null;
    /**
     * 1000 ms times 15, which is 15 000 ms.
     */
    private static final long wait15Sec = (1000 * 15);

    public static void runRemotePush() {

        if (pusher == null) {
            pusher = new AsyncPushHome();
            pusher.execute();
        }

    }

    /**
     * doInBackground only schedules the first run of pollTimer and then returns; after that the
     * handler keeps the polling going without the task.
     */
    static class AsyncPushHome extends AsyncTask<Void, Void, Void> {


        /**
         * The Handler is bound to the looper of the thread that constructs the task, so pollTimer
         * runs there, not on the background thread. The push itself runs on a thread of its own.
         */
        Handler handler = new Handler();


        // Pushes the home when it is dirty, then re-schedules itself every 15 seconds
        private Runnable pollTimer = new Runnable() {
            @Override
            public void run() {

                Log.d(this.getClass().getName(),"Async push running:");

                if (Home.dirty()) {
                    Log.d(this.getClass().getName(),"Dirty");

                    String homeJSON = Home.getJsonString();

                    // Built on the handler's thread from the current key, then handed to a worker
                    // thread so the network call does not run on that looper.
                    HttpPut request = new HttpPut(HOME_RESOURCE_URL+"/"+Home.getKey());

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed push leaves the home dirty, so the next check sends it again.
                            if (doPush(homeJSON, request) != null) {
                                Home.setPushed();
                                Log.d(this.getClass().getName(),"Push complete");
                            }
                        }
                    }).start();
                } else {
                    Log.d(this.getClass().getName(),"Not dirty");
                }

                // Rescheduled whether or not the home was dirty and before the worker finishes, so
                // a push that takes longer than 15 seconds may still be running at the next check.
                handler.postDelayed(this, wait15Sec);
            }
        };

        private AsyncPushHome() {
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The first dirty check comes 15 seconds after the task starts, not at once.
            handler.postDelayed(pollTimer, wait15Sec);

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {

            // Runs right after the first check is scheduled, so it clears the shared flag even
            // though polling goes on.
            pushRunning = false;
        }


    }

    /**
     * Returns the response body, or null if any exception occurs or the status is not a success
     * (2xx). The stored tag is overwritten on every successful response, with "" when no Etag
     * comes back.
     */
    protected static String doPush(String homeJSON, HttpEntityEnclosingRequestBase request) {

        Log.d("Http Client:", "doPush:");

        HttpClient client = new DefaultHttpClient();

        String responseString = null;

        try {
            // The JSON is sent with StringEntity's default charset and content type.
            request.setEntity(new StringEntity(homeJSON));

            HttpResponse response = client.execute(request);

            StatusLine status = response.getStatusLine();
            int returnCode = status.getStatusCode();

            Log.d("Http Client:", "doPush: status code "+returnCode);

            // Integer division keeps the whole 2xx range: 204 / 100 is 2 and is accepted, while
            // 304 / 100 is 3 and returns null.
            if (returnCode / 100 != 2) {
                return null;
            }

            Header[] eTagHeader = response.getHeaders("Etag");

            if (eTagHeader != null && eTagHeader.length > 0) {
                Home.setTag(eTagHeader[0].getValue());
            } else {
                Home.setTag("");
            }

            // The tag is already replaced at this point, so an IOException while reading yields
            // null while the new tag stays stored.
            responseString = extractStringFromHttpResponse(response);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseString;
    }


    /**
     * Posts the home once and, on the UI thread, loads the server's reply into Home.
     */
    private static class AsyncPushHomeOnce extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... params) {

            Log.d(this.getClass().getName(), "doInBackground:");
            // Posts to the base URL, without a key.
            return doPush(params[0], new HttpPost(HOME_RESOURCE_URL));
        }

        @Override
        protected void onPostExecute(String remoteHome) {

            Log.d(this.getClass().getName(), "onPostExecute:\n" + remoteHome);

            // A null result from doPush or an empty body skips the update, but the flag below is
            // still cleared.
            if (remoteHome != null && remoteHome.length() > 0) {

                try {
                    // Runs in order: parse, save, mark pushed, show tabs. A JSONException from any
                    // of them skips the remaining steps and shows the remote error message.
                    Home.populateFromJson(remoteHome);
                    Home.save();
                    Home.setPushed();
                    Home.showGuiTabs();
                } catch (JSONException e) {

                    Home.userMessage(R.string.remote_error1);
                    e.printStackTrace();
                }

            }

            // Cleared on success and on failure alike, so pulls and a later one-off push can run
            // again.
            pushRunning = false;
        }

    }



    /**
     * Reads line by line and adds "\n" after each line, so a body "a\r\nb" becomes "a\nb\n" and an
     * empty body gives "". The reader uses the platform default charset with an 8096-character
     * buffer.
     */
    static public String extractStringFromHttpResponse(HttpResponse response)
            throws IOException {

        InputStream in = response.getEntity().getContent();
        BufferedReader bf = new BufferedReader(new InputStreamReader(
                in), 8096);
        String line;
        StringBuilder builder = new StringBuilder();

        while ((line = bf.readLine()) != null) {

            builder.append(line + "\n");
        }

        in.close();

        return builder.toString();

    }

}
