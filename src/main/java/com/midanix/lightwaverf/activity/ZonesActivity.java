/*
 * Runs the zones screen. It lists the zones from Home as tappable rows, adds, renames and reorders
 * them in an edit mode, and fires the arrive-home and leave-home events. The home and remote
 * status icons and the at-home checkbox are refreshed by one delayed runnable, which
 * updateRemoteUI and updateHomeUI schedule. onResume registers the activity in Home.zonesActivity
 * and rebuilds the list, and onPause clears that registration. The heating panel appears only for
 * accounts matched by the debug_accounts array and only when a zone has heating; the
 * set-temperature panel sends its result as a UDP command.
 */
package com.midanix.lightwaverf.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.animation.SlideAnimation;
import com.midanix.lightwaverf.customViews.EditableListItem;
import com.midanix.lightwaverf.customViews.HeatingView;
import com.midanix.lightwaverf.customViews.HeatingViewInterface;
import com.midanix.lightwaverf.customViews.SetTempForView;
import com.midanix.lightwaverf.customViews.SetTempForViewInterface;
import com.midanix.lightwaverf.model.DawnDusk;
import com.midanix.lightwaverf.model.Event;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.Zone;
import com.midanix.lightwaverf.rfSettings.RemoteSettings;
import com.midanix.lightwaverf.udp.UdpSend;

import java.util.ArrayList;

public class ZonesActivity extends AbstractActivity implements HeatingViewInterface, SetTempForViewInterface{

	private String TAG = "ZonesActivity";
	public static final int CHANGE_ZONE_ORDER = 20;
	/**
	 * Request code passed with startActivityForResult when a zone row is opened.
	 */
	public static final int VIEW_ZONE_DETAILS = 21;
	private ZonesActivity activity;
	private LinearLayout listItems;
	private ScrollView zoneScrollView;
	private LinearLayout newZone;
	private EditText zoneName;
	private ArrayList<String> zonesList;
	/**
	 * Holds one row per entry of zonesList, in the same order; recreateList replaces it on each
	 * rebuild.
	 */
	private ArrayList<EditableListItem> editableItems;
	/**
	 * While true, row taps do not open a zone; editZones flips it as its last step.
	 */
	private boolean editing = false;
	private Button homeButton;
	private Button awayButton;
	private HeatingView heating_view;
	private ImageView home_img;
	private ImageView remote_img;
	private CheckBox athome_chk;
	private Button switchhome_btn;
	private SetTempForView set_temp_view;
	private SlideAnimation set_temp_anim;
	private ProgressDialog progress;
	private RelativeLayout switch_lyt;

	private int homeAway = 0; // 0=unknown, 1 = home, 2 = away

	/**
	 * remote and home hold the latest reported states; remote_ui is the remote state last drawn,
	 * so the wifi icon is redrawn only on a change.
	 */
	private boolean remote;
	private boolean home;
	private boolean remote_ui = true;
	private boolean home_ui = true;

	/**
	 * Created during activity construction, so the posted runnable runs on the UI thread.
	 */
	private final Handler updateUI_hdlr = new Handler();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zones_view);
		remote_img = (ImageView) findViewById(R.id.remote);
		home_img = (ImageView) findViewById(R.id.home);
		zoneScrollView = (ScrollView) findViewById(R.id.zoneScrollView);
		listItems = (LinearLayout) zoneScrollView.findViewById(R.id.listItems);
		activity = this;
		newZone = (LinearLayout) findViewById(R.id.newZone);
		newZone.setVisibility(View.INVISIBLE);
		athome_chk = (CheckBox) findViewById(R.id.athome_chk);
		athome_chk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Records a manual choice so the refresh runnable keeps the user's value instead
				// of deriving it from the network; checked means local, so remote is set to the
				// inverse.
				Home.atHomeClicked = true;
				Home.atHome = athome_chk.isChecked();
				UdpSend.setRemote(!athome_chk.isChecked());
			}
		});
		homeButton = (Button) findViewById(R.id.zoneHomeProfileButton);
		homeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Arrive Home pressed");
				// Event id 0 is the arrive-home event; if it has no actions yet, the editor opens
				// instead of triggering it.
				Event event = Home.getEventById(0);
				if(event != null){
					if(event.getActions().size() == 0){
						editEvent(event);
					}
					else{
						event.triggerEvent(null);
						updateHomeAway(1);
					}
				}
			}
		});
		awayButton = (Button) findViewById(R.id.zoneAwayProfileButton);
		awayButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Leave Home pressed");
				// Event id 1 is the leave-home event, with the same fallback to the editor when it
				// has no actions.
				Event event = Home.getEventById(1);
				if(event != null){
					if(event.getActions().size() == 0){
						editEvent(event);
					}
					else{
						event.triggerEvent(null);
						updateHomeAway(2);
					}
				}
			}
		});
		switchhome_btn = (Button) findViewById(R.id.switchhome_btn);
		switchhome_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Switch Home pressed");
				final Intent intent = new Intent(activity, HomesActivity.class);
				startActivity(intent);
			}
		});

		zoneName = (EditText) findViewById(R.id.newZoneName);
		heating_view = (HeatingView) findViewById(R.id.heating_vw);
		heating_view.setParent(this);
		heating_view.setTargetTemp(22);
		heating_view.setZoneId(0);
		set_temp_view = (SetTempForView) findViewById(R.id.set_temp_view);
		set_temp_anim = new SlideAnimation(set_temp_view, this, 1000);
		// Stays hidden until setTempPressed slides it in.
		set_temp_view.setVisibility(View.GONE);
		set_temp_view.setParent(this);
		switch_lyt = (RelativeLayout) findViewById(R.id.switch_lyt);
		
	}

	/**
	 * Opens the action editor in EDITING mode, naming the event by its name rather than its id.
	 */
	private void editEvent(Event event) {
		final Intent actions_int = new Intent(this, EventActionsActivity.class);
		actions_int.putExtra("eventName", event.getName());
		actions_int.putExtra("mode", EventActionsActivity.EDITING);
		startActivity(actions_int);
	}

	/**
	 * Mode 1 highlights arrive, mode 2 highlights leave, mode 0 clears both; any other value
	 * leaves the backgrounds unchanged.
	 */
	private void updateHomeAway(int mode) {
		switch(mode){
		case 0:
			homeButton.setBackgroundResource(R.drawable.arrive_btn);
			awayButton.setBackgroundResource(R.drawable.leave_btn);
			break;
		case 1:
			homeButton.setBackgroundResource(R.drawable.arrive_sel_btn);
			awayButton.setBackgroundResource(R.drawable.leave_btn);
			break;
		case 2:
			homeButton.setBackgroundResource(R.drawable.arrive_btn);
			awayButton.setBackgroundResource(R.drawable.leave_sel_btn);
			break;
		}
	}

	public void updateRemoteUI(boolean _remote){
		remote = _remote;
		// Removing before posting merges bursts: updateRemoteUI followed by updateHomeUI within
		// 100 ms gives a single run that uses both new values.
		updateUI_hdlr.removeCallbacks(updateUI_rn);
		updateUI_hdlr.postDelayed(updateUI_rn, 100);
	}

	public void updateHomeUI(boolean _home){
		home = _home;
		updateUI_hdlr.removeCallbacks(updateUI_rn);
		updateUI_hdlr.postDelayed(updateUI_rn, 100);
	}

	private final Runnable updateUI_rn = new Runnable() {
		
		@SuppressLint("NewApi")
		@Override
		public void run() {

			if(remote_img != null){
				if(remote_ui != remote){
					remote_ui = remote;

					if(remote){
						remote_img.setImageResource(R.drawable.icon_wifi0002);
					}
					else{
						remote_img.setImageResource(R.drawable.icon_wifi0001);
					}
				}
			}

			if(home_img != null){
				home_ui = home;

				// Narrows home to true only when the configured SSID equals the current one; this
				// overwrites the field, so later runs reuse the narrowed value until updateHomeUI
				// sets it again.
				if(home)
					home = Home.getSSID().equals(Home.getCurrentSSID());
				
				if(home){
					home_img.setImageResource(R.drawable.icon_home1);
				}
				else{
					home_img.setImageResource(R.drawable.icon_home2);
				}
			}

			// With no SSID configured the checkbox replaces the home icon; it is enabled at full
			// opacity only when UdpSend reports switching is available, otherwise disabled at half
			// opacity, and setAlpha is guarded because it needs Honeycomb.
			if(Home.getSSID().equals("")){
				athome_chk.setVisibility(View.VISIBLE);
				home_img.setVisibility(View.INVISIBLE);
				if(UdpSend.isSwitchAvailable()){
					athome_chk.setEnabled(true);
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
						athome_chk.setAlpha(1.0f);
					}
				}
				else{
					athome_chk.setEnabled(false);
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
						athome_chk.setAlpha(0.5f);
					}
				}

			}
			else{
				home_img.setVisibility(View.VISIBLE);
				// The checkbox is hidden only when wifi use is on and the device is on the home
				// network; no wifi, wifi use off or a different SSID all show it.
				if(Home.getCurrentSSID().equals("") || Home.getCurrentSSID().equals("no wifi") || !Home.getUseWifi() || !Home.getSSID().equals(Home.getCurrentSSID())){
					athome_chk.setVisibility(View.VISIBLE);
				}
				else{
					athome_chk.setVisibility(View.INVISIBLE);
				}
			}

			// A manual choice wins; otherwise the box is checked only when sending locally and
			// connected to the home SSID.
			if(Home.atHomeClicked){
				athome_chk.setChecked(Home.atHome);
			}
			else{
				athome_chk.setChecked(!UdpSend.getRemote() && Home.getSSID().equals(Home.getCurrentSSID()));
			}
		}
	};

	/**
	 * Every call discards all rows and their edit state, so callers that need edit mode must call
	 * setItemsEditable afterwards.
	 */
	public void recreateList(){
		zonesList = Home.getZoneNames();
		listItems.removeAllViews();
		editableItems = new ArrayList<EditableListItem>(zonesList.size());
		// The loop variable hides the zoneName EditText field; the listener captures this string.
		for(final String zoneName : zonesList){
			final Zone zone = Home.getZone(zoneName);
			final EditableListItem item = new EditableListItem(this, zoneName, zone);
			item.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if(!editing){
						launchZone(zoneName);
					}
				}
			});
			editableItems.add(item);
			listItems.addView(item);
		}
	}

	public void setHomeAwayButtons(){
		final String activeProfile = Home.getActiveProfile();
		// Only presses the matching button and never clears the other; any profile name other than
		// the literals Home and Away changes neither.
		if(activeProfile.equals("Home")){
			homeButton.setPressed(true);
		}
		else if(activeProfile.equals("Away")){
			awayButton.setPressed(true);
		}
	}

	protected void launchZone(String zoneName) {
		final Intent zone = new Intent(this, ZoneActivity.class);
		zone.putExtra("zoneName", zoneName);
		startActivityForResult(zone, VIEW_ZONE_DETAILS);		
	}

	/**
	 * Needs zonesList set by recreateList first; an empty list selects the first-zone hint.
	 */
	public void addZone(){
		int hintStringId = R.string.add_another_zone;
		if(zonesList.size() == 0){
			hintStringId = R.string.your_first_zone;
		}
		zoneName.setHint(hintStringId);
		zoneScrollView.setVisibility(View.INVISIBLE);
		newZone.setVisibility(View.VISIBLE);
		heating_view.setVisibility(View.GONE);
	}

	public void cancelAdd(){
		zoneName.setText("");
		zoneScrollView.setVisibility(View.VISIBLE);
		newZone.setVisibility(View.INVISIBLE);
		// Reapplies the heating rule rather than forcing the panel visible.
		setHeatingVisibility();
	}

	public void saveAdd(){
		// Removes every match of the legal_characters resource pattern; a name that ends up empty
		// is not added, and cancelAdd closes the form in both cases.
		final String newZone = zoneName.getText().toString().replaceAll(Home.getString(R.string.legal_characters), "");
		if(newZone != null && newZone.length()>0){
			Home.addZone(newZone);
			zoneName.setText("");
			recreateList();
		}
		cancelAdd();
	}

	public void editZones(){
		if(editing){
			if(editableItems != null){
				for(final EditableListItem item : editableItems){
					item.endEdit();
				}
				// Runs after every row ends editing, so names that clash after renaming are made
				// unique before the list is rebuilt.
				Home.ensureUniqueZoneNames();
				recreateList();
			}
			setHeatingVisibility();
		}
		else{
			heating_view.setVisibility(View.GONE);
			setItemsEditable();
		}
		editing = !editing;
	}

	public void setItemsEditable(){
		boolean first = true;
		for(final EditableListItem item : editableItems){
			// Only the first row receives true.
			item.startEdit(first);
			first = false;
		}
	}

	public void itemWasMoved(){
		// The rebuild drops edit state, so editing is reapplied to the new rows.
		recreateList();
		setItemsEditable();
	}

	public void setEditMode(boolean edit){
		// For example, setEditMode(true) sets editing to false, editZones enters edit mode, and
		// editing ends true.
		editing = !edit; //because the call to editZones() negates editing!
		editZones();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// Paired with decActivityCount in onPause under the same tag.
		Home.incActivityCount(TAG);
		setHeatingVisibility();
		
		recreateList();
		// The header shows the home name, or the email when the name is null or empty.
		String str = Home.getName();
		if(str == null || str.equals("")){
			str = Home.getEmail();
		}
		Home.getMainActivity().setHeader(str);
		Home.zonesActivity = this;

		// The switch panel is shown only when enabled and outside demo mode.
		if(Home.getShowSwitchPanel() && !Home.getDemoMode()){
			switch_lyt.setVisibility(View.VISIBLE);
		}
		else{
			switch_lyt.setVisibility(View.GONE);
		}

		// Repeats the runnable's SSID rule so the screen is right before the first delayed update.
		if(Home.getSSID().equals("")){
			athome_chk.setVisibility(View.VISIBLE);
			home_img.setVisibility(View.INVISIBLE);
			if(UdpSend.isSwitchAvailable()){
				athome_chk.setEnabled(true);
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					athome_chk.setAlpha(1.0f);
			}
			else{
				athome_chk.setEnabled(false);
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					athome_chk.setAlpha(0.5f);
			}

		}
		else{
			home_img.setVisibility(View.VISIBLE);
		}
		Home.removeOutOfDateTimers();
		DawnDusk.init(this);
		// Stored coordinates may use a decimal comma, so "51,5" becomes "51.5" before parsing; a
		// non-numeric value throws NumberFormatException from onResume.
		if(!DawnDusk.checkDawnDusk()){
			//request up to date dawn/dusk times for the home's location
			float lat =  Float.parseFloat(Home.getLat().replace(",", "."));
			float lon =  Float.parseFloat(Home.getLon().replace(",", "."));
			RemoteSettings.getDawnDusk(lat, lon, DawnDusk.getDST());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the reference set in onResume.
		Home.zonesActivity = null;
		Home.decActivityCount(TAG);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void setTempPressed() {
		Log.d(TAG, "setTempPressed");
		// The panel opens at the heating view's current target.
		set_temp_view.init(heating_view.getTargetTemp());
		set_temp_anim.start(SlideAnimation.IN_UP, false);
	}

	@Override
	public void hideTempView() {
		set_temp_anim.start(SlideAnimation.OUT_DOWN, true);
	}

	@Override
	public void setTemp(int temp, int hours, int mins) {
		Log.d(TAG, "setTemp("+temp+","+hours+","+mins+")");
		set_temp_anim.start(SlideAnimation.OUT_DOWN, true);
		heating_view.setTargetTemp(temp);
		// Dividing by 60.0 keeps the fraction: 1 hour 30 mins gives 1.5, whereas integer division
		// would give 1.
		double time = hours  + (mins/60.0);
		// For temp 21, hours 1, mins 30 this yields "R0DhF*tP21,01:30|21 for 1.50 hours".
		String cmd = String.format("R0DhF*tP%d,%02d:%02d|%d for %.2f hours", temp, hours, mins, temp, time);
		UdpSend.send(cmd);
	}

	private void setHeatingVisibility(){
		boolean show = false;
		//accounts allowed to see heating; entries starting with '*' match a whole domain
		final String[] debug_accounts = getResources().getStringArray(R.array.debug_accounts);

		boolean debug_account = false;
		final String accountEmail = Home.getEmail();
		final String[] tokens = accountEmail.split("@");
		if(tokens.length >= 2){
			final String accountDomain =  tokens[1];
			for(int i = 0; i < debug_accounts.length; ++i){
				if(debug_accounts[i].charAt(0)=='*'){
					if(debug_accounts[i].split("@")[1].equals(accountDomain)){
						debug_account = true;
						break;
					}
				}
				else if(debug_accounts[i].equals(accountEmail)){
					debug_account = true;
					break;
				}
			}
			if(debug_account){
				
				final ArrayList<Zone> zones = Home.getZones();
				
				//don't show heating in Zones screen unless we have a heating zone
				for(final Zone zone : zones){
					if(zone.hasHeating()){
						show = true;
						break;
					}
				}
				if(show)
					heating_view.setVisibility(View.VISIBLE);
				else
					heating_view.setVisibility(View.GONE);
			}
			else
				heating_view.setVisibility(View.GONE);
		}
	}

	/**
	 * The dialog is created on the first call and reused afterwards.
	 */
	public void showProgress(){
		if(progress == null)
			progress = ProgressDialog.show(activity, "", Home.getString(R.string.please_wait), true);
		else
			progress.show();
	}

	public void hideProgress(){
		progress.dismiss();
	}

	@Override
	public void startHeatingProfilesActivity(int zoneId) {
		final Intent intent = new Intent(this, HeatingProfilesActivity.class);
		intent.putExtra("zoneId", 0);
		startActivity(intent);
	}

	/**
	 * If an EditText had focus before the touch and the finger lifts outside the focused view, the
	 * soft keyboard is hidden; the normal dispatch result is returned unchanged.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final View v = this.getCurrentFocus();
		final boolean ret = super.dispatchTouchEvent(event);

		if (v instanceof EditText) {
			final View w = this.getCurrentFocus();
			final  int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			// Converts the raw screen point into the view's parent coordinates so it can be
			// compared with getLeft, getRight, getTop and getBottom.
			final float x = event.getRawX() + w.getLeft() - scrcoords[0];
			float y = event.getRawY() + w.getTop() - scrcoords[1];

			if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()) ) { 

				final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
			}
		}
		return ret;
	}
}
