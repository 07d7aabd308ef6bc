/*
 * Shows present power and today's and yesterday's energy from Home.meterValues, either as kW
 * figures or as costs, with a segment gauge for each; a tap on the layout toggles between the two.
 * onResume requests a reading over UDP from the hub or, in remote mode, starts a GetMeterWeb task.
 * Each reading goes to updateMeter, which stores it in Home, redraws and schedules the next
 * request ten seconds later. onPause and onDestroy cancel the timer and the task, and
 * Home.energyActivity and the status bar are registered only while resumed.
 */
package com.midanix.lightwaverf.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.customViews.SegmentView;
import com.midanix.lightwaverf.customViews.StatusBar;
import com.midanix.lightwaverf.httpclient.LightwaveHttpClient;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.udp.UdpSend;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class EnergyActivity extends Activity {

	private TextView kw1_txt, today1_txt, yesterday1_txt;
	private TextView kw2_txt, today2_txt, yesterday2_txt;
	private TextView kw_lbl, today_lbl, yesterday_lbl;
	SegmentView kw_svw, today_svw, yesterday_svw;
	private StatusBar statusBar;
	private LinearLayout kw_lyt;
	private LinearLayout today_lyt;
	private LinearLayout yesterday_lyt;
	/**
	 * Created lazily by updateMeter and set to null on pause, so polling after a resume gets a
	 * fresh timer.
	 */
	Timer timer;
	private EnergyActivity activity;
	
	/**
	 * Holds the running web fetch, so that starting a new one can cancel the previous one first.
	 */
	private AsyncTask<String, Void, Void> getMeterWeb;

	/**
	 * Price per unit from Home.getElecRate, read in onCreate and again on every resume, and used
	 * for every cost and gauge scale.
	 */
	float rate;
	private float maxToday;  
	private float maxPence;
	/**
	 * Present reading that fills the top gauge completely; higher readings are clamped to a full
	 * gauge.
	 */
	private final float maxCurrent = 3000.0f;
	/**
	 * True shows kW figures, false shows costs.
	 */
	private boolean cost = true;

	private final String TAG = "EnergyActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.energy_view);
		
		RelativeLayout energy_lyt = (RelativeLayout) findViewById(R.id.energy_lyt);
		energy_lyt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "clicked");
				cost = !cost;
				updateScreen();
	    		// A tap also hides the soft keyboard if some view has focus.
	    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    		View focus = getWindow().getCurrentFocus();
    			if (focus != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
		}); 

		ImageView view = (ImageView) findViewById(R.id.bg);

		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "digital.ttf");
		
		kw_lyt = (LinearLayout) findViewById(R.id.disk1_lyt);
		today_lyt = (LinearLayout) findViewById(R.id.perhour_lyt);
		yesterday_lyt = (LinearLayout) findViewById(R.id.today_lyt);
		
        today1_txt = (TextView) findViewById(R.id.disk2_txt);
        yesterday1_txt = (TextView) findViewById(R.id.disk3_txt);

		today1_txt.setTypeface(myTypeface);
		yesterday1_txt.setTypeface(myTypeface);

		// The cost layouts start hidden; updateScreen then swaps visibility between the kW text
		// views and these layouts.
		kw_lyt.setVisibility(View.GONE);
		today_lyt.setVisibility(View.GONE);
		yesterday_lyt.setVisibility(View.GONE);
		
		kw_lbl = (TextView) findViewById(R.id.kw_lbl);
        today_lbl = (TextView) findViewById(R.id.perhour_lbl);
        yesterday_lbl = (TextView) findViewById(R.id.costtoday_lbl);

		kw1_txt = (TextView) findViewById(R.id.kw_txt);
		kw1_txt.setTypeface(myTypeface);
        kw2_txt = (TextView) findViewById(R.id.cph1_txt);
		kw2_txt.setTypeface(myTypeface);

		today2_txt = (TextView) findViewById(R.id.perhour_txt);
		today2_txt.setTypeface(myTypeface);
		TextView pence_lbl = (TextView) findViewById(R.id.pence_txt);
		pence_lbl.setTypeface(myTypeface);
		yesterday2_txt = (TextView) findViewById(R.id.costtoday_txt);
		yesterday2_txt.setTypeface(myTypeface);
         
        kw_svw = (SegmentView) findViewById(R.id.segmentView1);
        today_svw = (SegmentView) findViewById(R.id.segmentView2);
        yesterday_svw = (SegmentView) findViewById(R.id.segmentView3);
         
        rate = Home.getElecRate();
    	maxPence = rate * maxCurrent / 1000.0f; 
		// Full-scale cost for the two daily gauges: 25 units at the current rate, for example 375
		// at a rate of 15.
		maxToday = rate * 25.0f; 

        statusBar = (StatusBar) findViewById(R.id.status_bar);
		statusBar.hideBackground(true);
		
		updateScreen();
		
		Home.showHelp(R.string.help8, this);

		activity = this;

	}
	
	/**
	 * Reads meterValues slots 0, 2 and 3 and divides each by 1000 for display and pricing; gauge
	 * fractions are clamped at 1. Example at rate 15: current 1500 shows 1.50, costs 22.5 and
	 * fills half the gauge (1500/3000); today 10000 shows 10.00, costs 150 and fills 150/375 = 0.4
	 * of its gauge.
	 */
	public void updateScreen() {
		float current = Home.meterValues[0];
		float today = Home.meterValues[2];
		float yesterday = Home.meterValues[3];
		
		
		float pence = current / 1000.0f * rate;
		
		float kw = current / maxCurrent; 
		if (kw > 1.0f) kw = 1.0f;
		
		float cost_today = today / 1000.0f * rate;
		float today_kw = cost_today / maxToday; 
		if (today_kw > 1.0f) today_kw = 1.0f;
		
		float cost_yesterday = yesterday / 1000.0f * rate;
		float yesterday_kw = cost_yesterday / maxToday; 
		if (yesterday_kw > 1.0f) yesterday_kw = 1.0f;

		// Only the text, labels and visibility depend on the mode; the gauges below are set the
		// same way in both.
		if (cost) {
			kw1_txt.setVisibility(View.VISIBLE);
			today1_txt.setVisibility(View.VISIBLE);
			yesterday1_txt.setVisibility(View.VISIBLE);
			
			kw_lyt.setVisibility(View.INVISIBLE);
			today_lyt.setVisibility(View.INVISIBLE);
			yesterday_lyt.setVisibility(View.INVISIBLE);
			
			kw_lbl.setText(R.string.kw_h);
			today_lbl.setText(R.string.kw_used_today);
			yesterday_lbl.setText(R.string.kw_used_yesterday);

			if (kw1_txt != null) kw1_txt.setText(String.format("%4.2f", current/1000.0f));
			if (today1_txt != null) today1_txt.setText(String.format("%3.2f", today/1000.0f));
			if (yesterday1_txt != null) yesterday1_txt.setText(String.format("%3.2f", yesterday/1000.0f));
		}
		else {
			kw1_txt.setVisibility(View.INVISIBLE);
			today1_txt.setVisibility(View.INVISIBLE);
			yesterday1_txt.setVisibility(View.INVISIBLE);
			
			kw_lyt.setVisibility(View.VISIBLE);
			today_lyt.setVisibility(View.VISIBLE);
			yesterday_lyt.setVisibility(View.VISIBLE);
			
			kw_lbl.setText(R.string.cost_per_hour);
			today_lbl.setText(R.string.cost_today);
			yesterday_lbl.setText(R.string.cost_yesterday);

			if (kw2_txt != null) kw2_txt.setText(String.format("%4.1f", pence));
			if (today2_txt != null) today2_txt.setText(String.format("%3.1f", cost_today));
			if (yesterday2_txt != null) yesterday2_txt.setText(String.format("%3.1f", cost_yesterday));
		}
		
		if (kw_svw != null) kw_svw.setValue(kw);
		if (today_svw != null) today_svw.setValue(today_kw);
		if (yesterday_svw != null) yesterday_svw.setValue(yesterday_kw);

	}
	
	/**
	 * Each call schedules one request ten seconds later, so polling continues only while each
	 * request leads to another updateMeter call.
	 */
	public void updateMeter(String meterData) {
		
		Home.setMeterValues(meterData, false);
		updateScreen();

		// A cancelled Timer cannot take new tasks, which is why onPause also nulls it and a new
		// one is made here.
		if (timer == null) timer = new Timer();	
		// The task runs on the Timer's thread, not on the UI thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d(TAG, "getMeter Calling getMeter");
				if (UdpSend.getRemote()) {
					if (getMeterWeb != null) getMeterWeb.cancel(true);
					getMeterWeb = new GetMeterWeb(activity).execute("");
				}
				else UdpSend.getMeter(); // ask the hub for a meter update
			}
		}, 10000);

	}

	@Override
	public void onPause() { 
		Log.d(TAG, "onPause called");
		super.onPause();           
 		Home.energyActivity = null;  
 		// Cancelling the timer and the task stops polling while the screen is hidden; onResume
 		// starts it again.
 		if (timer != null) timer.cancel();
 		timer = null;
 		if (getMeterWeb != null) getMeterWeb.cancel(true); 
 		getMeterWeb = null;
		// Paired with the incActivityCount call in onResume.
		Home.decActivityCount(this.TAG);
		Home.setStatusBar(null);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		Home.energyActivity = this;
        rate = Home.getElecRate();
    	maxPence = rate * maxCurrent / 1000.0f; 
		maxToday = rate * 25.0f;

    	// Starts the first request of the poll cycle; later requests are scheduled by updateMeter.
    	if (UdpSend.getRemote()) {
    		if (getMeterWeb != null) getMeterWeb.cancel(true);
    		getMeterWeb = new GetMeterWeb(this.activity).execute("");
    	}
    	else UdpSend.getMeter();

		Home.incActivityCount(this.TAG);
		Home.setStatusBar(statusBar);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override 
	public void onDestroy() {   
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Repeats the cleanup from onPause, so no timer or task is left when the activity goes
		// away.
		if (timer != null) timer.cancel();
		timer = null;
		if (getMeterWeb != null) getMeterWeb.cancel(true); 
		getMeterWeb = null;  
	}      
	
	// Fetches meter readings from the web server when the hub is not reachable locally
	private class GetMeterWeb extends AsyncTask<String, Void, Void> {
	
		private final String PRODUCTION_WEBSERVER = "prod.example";
		private final String DEVELOPMENT_WEBSERVER = "dev.example";
		private final String ACTIVE_WEBSERVER = "prod.example";
		/**
		 * The meter.url system property, when set, replaces the default URL.
		 */
		private final String GET_METER_URL = System.getProperty("meter.url", "https://" + DEVELOPMENT_WEBSERVER + "/android/meter_free_load.php");
		private final String TEST_METER_URL = "https://prod.example/mobile/meter_free_load.php";
		private final String TAG = "GetMeterWeb";
		
		private String Error = null;
		/**
		 * Receives the reading in onPostExecute, which runs on the UI thread.
		 */
		private EnergyActivity activity;
		private String Content;

		public GetMeterWeb(EnergyActivity energyActivity) {
			activity = energyActivity;
		}

        protected void onPreExecute() { 
            Log.d(TAG, "onPreExecute");

        }

		/**
		 * On an HTTP or I/O failure the error message is kept. A failure or a response other than
		 * 200 leaves Content null; the screen then keeps its last reading and polls again.
		 */
		protected Void doInBackground(String... urls) {
			if (isCancelled()) return null;

			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httppost = new HttpPost(GET_METER_URL);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("email", Home.getEmail()));
		    	// The stored MAC uses dashes; it is sent with colons instead.
		    	String mac = Home.getMac().replace('-',':');
				nameValuePairs.add(new BasicNameValuePair("mac", mac));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
	            StatusLine status = response.getStatusLine();
	            int returnCode = status.getStatusCode();
	            String returnString = LightwaveHttpClient.extractStringFromHttpResponse(response);
	            Log.d(TAG,"getMeter returned:" + returnString + " status:"+returnCode);

	            if (returnCode == HttpURLConnection.HTTP_OK) {
					// Only an HTTP 200 reply sets Content, with the meter ID and ",data=" placed
					// before the body.
					Content = UdpSend.METER_ID + ",data=" +  returnString;
				}
			} catch (ClientProtocolException e) {
				Error = e.getMessage();
			} catch (IOException e) {
				Error = e.getMessage();
			}

			return null;
		}

		protected void onPostExecute(Void unused) {

			// An empty message leaves the readings as they are but still schedules the next poll.
			if (activity != null) activity.updateMeter(Content != null ? Content : "");

		}

    } 
}
