/*
 * Shows one zone's devices, lets the user add, edit and reorder them, controls the zone's heating
 * target and strips a removed device from stored events and timers. onCreate reads the "zoneName"
 * extra, looks the zone up in Home and wires the header buttons; onResume looks it up again and
 * buildDisplay rebuilds the device rows into zoneView, refilling editableDevices in display order.
 * The left button toggles edit mode over that list, and leaving edit mode writes mood positions
 * back and saves Home. The heating panel and the slide-in temperature panel call back through the
 * two implemented interfaces, and setTemp sends the result over UDP.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midanix.lightwaverf.Constants;
import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.animation.SlideAnimation;
import com.midanix.lightwaverf.customViews.BaseDeviceView;
import com.midanix.lightwaverf.customViews.DeviceViewFactory;
import com.midanix.lightwaverf.customViews.EditableView;
import com.midanix.lightwaverf.customViews.HeatingView;
import com.midanix.lightwaverf.customViews.HeatingViewInterface;
import com.midanix.lightwaverf.customViews.MoodView;
import com.midanix.lightwaverf.customViews.SetTempForView;
import com.midanix.lightwaverf.customViews.SetTempForViewInterface;
import com.midanix.lightwaverf.customViews.StatusBar;
import com.midanix.lightwaverf.model.Action;
import com.midanix.lightwaverf.model.Device;
import com.midanix.lightwaverf.model.Event;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.LTimer;
import com.midanix.lightwaverf.model.Mood;
import com.midanix.lightwaverf.model.Zone;
import com.midanix.lightwaverf.udp.UdpSend;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements the callbacks that HeatingView and SetTempForView call through setParent, so those
 * views drive profile screens and temperature changes through this activity.
 */
public class ZoneActivity extends Activity implements HeatingViewInterface, SetTempForViewInterface {
	private final String TAG = "ZoneActivity";
	private HeatingView heating_view;
	protected Zone zone;
	protected String zoneName;
	protected String editString;
	protected String doneString;
	protected String plusString;
	protected ListView deviceTypePicker;
	protected View zoneItemsScrollView;
	protected String deviceName;
	protected LinearLayout zoneView;
	/**
	 * Holds this activity so the inner task and progress dialog can reach it as a context; it is
	 * set at the end of onCreate.
	 */
	protected ZoneActivity activity;
	private LayoutInflater inflater;
	/**
	 * Rebuilt by every buildDisplay in the order rows are added, which is also the order
	 * makeDevicesNormal uses for mood listing positions.
	 */
	private ArrayList<EditableView> editableDevices;
	protected ViewGroup.LayoutParams layoutParams;
	private LinearLayout heatingViewLayout;
	private LinearLayout productViewLayout;
	/**
	 * The task started by the latest removeDeviceFromEvents call; a new call replaces it.
	 */
	private RemoveDeviceFromEvents removeDeviceFromEventsAS;
	private SlideAnimation set_temp_anim;
	private SetTempForView set_temp_view;
	private StatusBar statusBar;
	/**
	 * Created on the first showProgress call and reused afterwards.
	 */
	private ProgressDialog progress;
	
	/**
	 * Builds an indeterminate "please wait" dialog the first time and re-shows that same dialog on
	 * later calls.
	 */
	public void showProgress(){
		if(progress == null) {
			progress = ProgressDialog.show(activity, "", Home.getString(R.string.please_wait), true);
		}
		else {
			progress.show();
		}
	}
	
	/**
	 * Needs showProgress to have run first, because progress is only created there.
	 */
	public void hideProgress(){
		progress.dismiss();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is inflated so that anything built in this method has Constants
        // ready.
        Constants.init(this);
        
        Bundle extras = getIntent().getExtras();

        editString = getString(R.string.edit);
        doneString = getString(R.string.done);
        plusString = getString(R.string.plus);
        
        // The intent must carry the "zoneName" extra; getZone may return null, which the heating
        // code below checks for.
        zoneName = extras.getString("zoneName");
        zone = Home.getZone(zoneName);
        inflater = LayoutInflater.from(getBaseContext());

        setContentView(R.layout.zone_view);
        TextView zoneNameView = (TextView) findViewById(R.id.headingTextView);
        zoneNameView.setText(zoneName);
        zoneItemsScrollView = findViewById(R.id.zoneItemsScrollView);
        zoneView = (LinearLayout) findViewById(R.id.zoneItems);
        
        Button headingBackButton = (Button) findViewById(R.id.headingBackButton);
        headingBackButton.setVisibility(View.VISIBLE);
        headingBackButton.setText(getString(R.string.home));
        headingBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        Button headingLeftButton = (Button) findViewById(R.id.headingLeftButton);
        headingLeftButton.setText(editString);
        headingLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleEdit((TextView) v);
            }
        });

        Button headingRightButton = (Button) findViewById(R.id.headingRightButton);
        headingRightButton.setText(plusString);
        headingRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addDevice();
            }
        });
        Home.showHelp(R.string.help2, this);
        
        
    	heating_view = (HeatingView)findViewById(R.id.heating_vw);
    	heating_view.setParent(this);
    	// The target starts at 22 until setTemp replaces it; setTempPressed uses it to preload the
    	// temperature panel.
    	heating_view.setTargetTemp(22);
    	if (zone!=null){
    		// The heating view's zone id is one more than the model's zone id.
    		heating_view.setZoneId(zone.getId() + 1);
    	}
    	// Needs zone to be set already, since visibility depends on the zone having heating.
    	setHeatingVisibility();
        
        set_temp_view = (SetTempForView)findViewById(R.id.set_temp_view);
        set_temp_anim = new SlideAnimation(set_temp_view,this,1000);
        // Kept hidden until setTempPressed slides it in.
        set_temp_view.setVisibility(View.GONE);
        set_temp_view.setParent(this);
        
        statusBar = (StatusBar)findViewById(R.id.status_bar);
        
        // Registers this activity with Home so Home can call back into it; onDestroy clears it
        // again.
        Home.zoneActivity = this;
        activity = this;
    }

    /**
     * Shows the progress dialog and runs the removal on a background task, so the event and timer
     * scan does not block the UI thread.
     */
    public void removeDeviceFromEvents(Device device){
    	Log.d(TAG, "removeDeviceFromEvents "+device.getName());
    	if (removeDeviceFromEventsAS != null){
    		removeDeviceFromEventsAS = null;
    	}
    	showProgress();
    	removeDeviceFromEventsAS = new RemoveDeviceFromEvents();
    	removeDeviceFromEventsAS.execute(device);
    }
    
    /**
     * Clears zoneView and starts a fresh editableDevices list, so views from a previous build are
     * dropped before new ones are added; 10 is only the initial capacity.
     */
    private void buildDisplay() {
    	editableDevices = new ArrayList<EditableView>(10);
    	zoneView.removeAllViews();
        
        // The shared layout params are created once and then reused by every divider and section.
        if (this.layoutParams==null){
        	layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        
        //add a layout containing the products if there are any
        if (zone.getDevices().size() > 0){
        	createProductView();
        }
    }
    
	/**
	 * Device rows and their dividers are added straight to zoneView by addDevicesToDisplay, and
	 * productViewLayout is appended after them.
	 */
	protected void createProductView() {
		//create a layout to hold all the devices
		productViewLayout = new LinearLayout(this);
		productViewLayout.setOrientation(LinearLayout.VERTICAL);
		productViewLayout.setLayoutParams(layoutParams);
		
        //add all the devices
        ArrayList<Device> devices = zone.getDevices();
        if (devices.size() > 0) {
        	addDevicesToDisplay(zoneView, devices);
        }
        
		zoneView.addView(productViewLayout);
	}
    
    /**
     * Only the first heating device of the zone gets a view; with none, the whole section, divider
     * included, is hidden. It needs layoutParams and editableDevices from buildDisplay.
     */
    private void createHeatingView(){
    	//add a layout containing the heating devices if there are any
    	ArrayList<Device> heatingDeviceList = zone.getDevicesForType(Device.HEATING);
		heatingViewLayout = new LinearLayout(this);
		heatingViewLayout.setOrientation(LinearLayout.VERTICAL);
		heatingViewLayout.setLayoutParams(layoutParams);
		
        //add a divider
		heatingViewLayout.addView(createDivider(getString(R.string.heating), layoutParams));

        //add a view for the heating controller (if one exists)
        if (heatingDeviceList.size() > 0){
        	View heatingView = DeviceViewFactory.getDeviceView(this, heatingDeviceList.get(0));
        	heatingView.setBackgroundColor(Color.WHITE);
        	editableDevices.add((EditableView)heatingView);
        	heatingViewLayout.addView(heatingView);
        } else {
        	//don't show the divider
        	heatingViewLayout.setVisibility(View.GONE);
        }
        
		zoneView.addView(heatingViewLayout);
    }
    
    /**
     * The current mode is read from the button text: showing the edit string means the screen is
     * in normal mode. The add button is made invisible rather than gone, so the header keeps its
     * layout while editing.
     */
    protected void toggleEdit(TextView v) {
        Button right_btn = (Button) findViewById(R.id.headingRightButton);
        if (v.getText().toString().equals(editString)) {
            v.setText(doneString);
            makeDevicesEditable();
            right_btn.setVisibility(View.INVISIBLE);
        } else {
            v.setText(editString);
            makeDevicesNormal();
            right_btn.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Null or empty text leaves the TextView blank but it is still styled and sized. The width and
     * height copied from the given params are overwritten with full width and wrap content.
     */
    private TextView createDivider(String text, ViewGroup.LayoutParams layoutParams) {
    	//add a divider with the heading text
		TextView theDivider;
		theDivider = new TextView(this); 
		if (text != null && text.length()>0){
			theDivider.setText(text);
		}
		RelativeLayout.LayoutParams dividerLayout = new RelativeLayout.LayoutParams(layoutParams);
		dividerLayout.width = ViewGroup.LayoutParams.FILL_PARENT;
		dividerLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		theDivider.setTextAppearance(this, R.style.heading);
		theDivider.setLayoutParams(dividerLayout);
		return theDivider;
    }

    /**
     * Heating devices are skipped here because they belong in the heating section. A divider goes
     * before the first row and after each row, so devices A, a heater and B give divider, A,
     * divider, B, divider. Each factory view is cast to EditableView, so the factory must return
     * one.
     */
    private void addDevicesToDisplay(LinearLayout zoneView, ArrayList<Device> devices) {
    	addHorizontalDivider(zoneView);
        for (Iterator<Device> i =  devices.iterator(); i.hasNext(); ) {
            Device device = i.next();
            
            if (!device.isHeating()){
            
	            //add a device view
	            View deviceView = DeviceViewFactory.getDeviceView(this, device);
	            editableDevices.add((EditableView)deviceView);
	            
	            //if the device is in a state of error, then show this
	            if (device.isError()) {
	            	// A device already flagged as in error keeps its pink background across
	            	// rebuilds, matching what setDeviceError paints.
	            	deviceView.setBackgroundColor(getResources().getColor(R.color.Pink));
	            } else {
	            	deviceView.setBackgroundColor(Color.WHITE);
	            }
	            zoneView.addView(deviceView);
	            addHorizontalDivider(zoneView);
            }
        }
    }   

    /**
     * OK passes the typed name on to the type picker; Cancel closes the dialog and leaves the zone
     * unchanged.
     */
    private void addDevice() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.device_mood));
        View addDeviceView = inflater.inflate(R.layout.add_device_view, null); 
        alert.setView(addDeviceView);

        final TextView deviceNameTextView = (TextView) addDeviceView.findViewById(R.id.deviceName);
        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                displayDeviceTypePicker(deviceNameTextView.getText().toString());
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });
        alert.show();
    }

    /**
     * Every match of the pattern held in the legal_characters string resource is removed from the
     * typed name before it is used.
     */
    protected void displayDeviceTypePicker(String _deviceName) {
        deviceName = _deviceName.replaceAll(Home.getString(R.string.legal_characters), "");
        Log.d(TAG, "displayDeviceTypePicker deviceName=" + deviceName);
        // The picker and its adapter are built once and reused, so whether the debug list is used
        // is decided by debugAccount on the first call only.
        if (deviceTypePicker == null) {
            deviceTypePicker = (ListView) findViewById(R.id.deviceTypePicker);
            ArrayAdapter<CharSequence> deviceTypeAdapter;
            if (debugAccount()) {
		        deviceTypeAdapter = ArrayAdapter
		                .createFromResource(getApplication(), R.array.device_type_friendly_names_debug,
		                        R.layout.device_type_view);
            }
            else {
		        deviceTypeAdapter = ArrayAdapter
		                .createFromResource(getApplication(), R.array.device_type_friendly_names,
		                        R.layout.device_type_view);
            }
            deviceTypePicker.setAdapter(deviceTypeAdapter);
            deviceTypePicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // For an ArrayAdapter the item id equals the row position, so the device type
                    // passed on is the index in the chosen array resource.
                    Home.addDeviceToZone(zoneName, (int) id, deviceName);
                    // The zone is fetched again after the add, and heating visibility and the rows
                    // are rebuilt from it, so the new device shows at once.
                    zone = Home.getZone(zoneName);
                    deviceTypePicker.setVisibility(View.GONE);
                    zoneItemsScrollView.setVisibility(View.VISIBLE);
                    setHeatingVisibility();
                    buildDisplay();
                }
            });
        }
        // The picker replaces the device list until a type is chosen in the item click handler.
        zoneItemsScrollView.setVisibility(View.GONE);
        deviceTypePicker.setVisibility(View.VISIBLE);
    }
    
    /**
     * buildDisplay creates fresh views in normal mode, so edit mode is switched on again to keep
     * the screen editable after a move.
     */
    public void itemWasMoved() {
    	buildDisplay();
    	makeDevicesEditable();
    }
   
    public void hideHeatingDivider() {
        // heatingViewLayout only exists after createHeatingView has run, hence the null check.
        if(heatingViewLayout != null) {
        	heatingViewLayout.setVisibility(View.GONE);
    	}
    }

    private void makeDevicesEditable() {
    	// Only the first view gets true from startEdit; all later views get false.
    	boolean first = true;
        if(heating_view.getVisibility() == View.VISIBLE)
        	heating_view.showEditable(true);
        for(EditableView deviceView : editableDevices){
        	deviceView.startEdit(first);
        	first = false;
        }
    }

    private void makeDevicesNormal() {
        if(heating_view.getVisibility() == View.VISIBLE)
        	heating_view.showEditable(false);
        // The index counts every editable view, not only moods, so views Device, Mood, Mood give
        // the two moods positions 1 and 2.
        int index = 0;
        for(EditableView deviceView : editableDevices){
        	deviceView.endEdit();
        	deviceView.checkPairing();
        	if(deviceView instanceof MoodView)
        	{
        		Log.d("ZoneActivity.makeDevicesNormal","Updating Mood listingPosition to "+index);
        		MoodView view = (MoodView)deviceView;
        		Mood mood = view.getMood();
        		if(mood!=null){
        			mood.setListingPosition(index);
        		}
        	}
        	index++;
        }
        // The new positions are written back first, and when ensureUniqueDeviceNames returns true
        // the rows are rebuilt so they show the changed names.
        zone.updateDevicesAndMoods();
        if(zone.ensureUniqueDeviceNames())
        	buildDisplay();
    	//keep the software keyboard hidden when switching from editing to normal mode
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Saving here makes leaving edit mode persist renames and reordering.
        Home.save();
    }

    /**
     * Same rebuild-then-edit sequence as itemWasMoved, so rebuilt views stay in edit mode.
     */
    public void refreshDisplayDuringEdit(){
    	buildDisplay();
    	makeDevicesEditable();
    }
    
    /**
     * Draws a full-width gray line one scaled unit high. It uses layoutParams, so buildDisplay
     * must have created them first.
     */
    private void addHorizontalDivider(LinearLayout addDividerTo) {
        TextView divider = new TextView(this);
        RelativeLayout.LayoutParams dividerLayout = new RelativeLayout.LayoutParams(layoutParams);
        dividerLayout.width = ViewGroup.LayoutParams.FILL_PARENT;
        dividerLayout.height = Constants.scaled(1);
        divider.setLayoutParams(dividerLayout);
        divider.setBackgroundColor(Color.GRAY);
        addDividerTo.addView(divider);
    }
    
    /**
     * Views are matched to the device by reference and only the first match is changed. The model
     * flag is set too, so a later rebuild keeps the pink background; a device with no row here
     * changes nothing, not even the flag.
     */
    public void setDeviceError(Device device) {
        for(EditableView v : editableDevices){
        	BaseDeviceView view = (BaseDeviceView)v;
        	if (device == view.getDevice()) {
                device.setError(true);
                View myView = (View)v;
            	myView.setBackgroundColor(getResources().getColor(R.color.Pink));
                break;
        	}
        }

    }

    /**
     * Mirror of setDeviceError: clears the flag and repaints the first matching row white from the
     * color resource.
     */
    public void clearDeviceError(Device device) {
        for(EditableView v : editableDevices){
        	BaseDeviceView view = (BaseDeviceView)v;
        	if (device == view.getDevice()) {
                device.setError(false);
                View myView = (View)v;
            	myView.setBackgroundColor(getResources().getColor(R.color.White));
                break;
        	}
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Home.incActivityCount("ZoneActivity");
        // The status bar is handed to Home only while the activity is in the foreground; onPause
        // takes it back with null.
        Home.setStatusBar(statusBar);
        Constants.init(this);
        // The zone is looked up again after the count, which may have reloaded the home, and the
        // display is rebuilt from it so it picks up changes made in other activities.
        zone = Home.getZone(zoneName);
        buildDisplay();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
        // Balances the count raised in onResume, drops the status bar and saves any changes made
        // on this screen.
        Home.decActivityCount("ZoneActivity");
        if (removeDeviceFromEventsAS!=null){
        	removeDeviceFromEventsAS = null;
        }
        Home.setStatusBar(null);
        Home.save();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // Clears the reference that onCreate registered with Home.
        Home.zoneActivity = null;
    }
    
	@Override
	public void hideTempView() {
        // Slides the temperature panel out downward without changing anything.
        set_temp_anim.start(SlideAnimation.OUT_DOWN,true);
	}

	@Override
	public void setTemp(int temp,int hours,int mins) {
		Log.d(TAG,"setTemp("+temp+","+hours+","+mins+")");
        // The panel slides away and the heating view takes the new target even when zone is null;
        // only the UDP command needs the zone.
        set_temp_anim.start(SlideAnimation.OUT_DOWN,true);
        heating_view.setTargetTemp(temp);
        // Dividing by 60.0 keeps the fraction, so 30 minutes adds 0.5 instead of the 0 that
        // integer division would give.
        double time =hours + mins/60.0;
        if (zone!=null){
        	// The room is the heating view's, as its boost and standby send it. For example, 21
        	// degrees for 1 hour 30 minutes gives "P21,01:30" and "1.50 hours".
        	String cmd = String.format("R%dDhF*tP%d,%02d:%02d|%d for %4.2f hours", zone.getId() + 1, temp, hours, mins, temp,time);
        	UdpSend.send(cmd);
        }
	}
	
	@Override
	public void setTempPressed() {
        // Preloads the panel with the current target before sliding it in from below.
        set_temp_view.init(heating_view.getTargetTemp());
        set_temp_anim.start(SlideAnimation.IN_UP,false);
	}
	
    /**
     * An entry starting with '*' matches any account whose part after the first '@' equals the
     * entry's part after its '@'; any other entry must equal the whole email. An email without '@'
     * never matches, and false is returned when no entry matches.
     */
    private boolean debugAccount() {
    	String[] debug_accounts = getResources().getStringArray(R.array.debug_accounts);
    	boolean debug_account = false;
    	String accountEmail = Home.getEmail();
    	String[] tokens = accountEmail.split("@");
    	if (tokens.length >= 2) {
    		String accountDomain = tokens[1];
        	for (int i=0;i<debug_accounts.length;i++) {
        		if (debug_accounts[i].charAt(0)=='*') {
        			if (debug_accounts[i].split("@")[1].equals(accountDomain))
        				return true;
        			}
        		else {
        			if (debug_accounts[i].equals(accountEmail))
        				return true;
        		}
        	}
    	}
		return debug_account;
	}
    
    /**
     * The heating view is shown only when the account passes debugAccount and the zone exists and
     * has heating; every other case hides it.
     */
    private void setHeatingVisibility(){
    	boolean debug_account = debugAccount();
    	if(debug_account){
    		if((zone != null)&&(zone.hasHeating()))
    			heating_view.setVisibility(View.VISIBLE);
    		else
    			heating_view.setVisibility(View.GONE);
    	} else {
    		heating_view.setVisibility(View.GONE);
    	}    	
    }

	/**
	 * Passes the zone id it was given as the "zoneId" extra of the profiles screen.
	 */
	@Override
	public void startHeatingProfilesActivity(int zoneId) {
        Intent intent = new Intent(this, HeatingProfilesActivity.class);
        intent.putExtra("zoneId", zoneId);
        startActivity(intent);
	}
    
    /**
     * The event is dispatched first, so views still get the touch. If an EditText had focus, the
     * raw touch is moved into the parent's coordinates: raw 100, view screen x 120 and left 20
     * give 100 + 20 - 120 = 0, which is left of 20, so the touch is outside. On a finger lift
     * outside the field's bounds the soft keyboard is hidden.
     */
    @Override
    public boolean dispatchTouchEvent( MotionEvent event ) {
    	View v = getCurrentFocus();
    	boolean ret = super.dispatchTouchEvent(event);

    	if (v instanceof EditText) {
    		View w = getCurrentFocus();
    		int scrcoords[] = new int[2];
    		w.getLocationOnScreen(scrcoords);
    		float x = event.getRawX() + w.getLeft() - scrcoords[0];
    		float y = event.getRawY() + w.getTop() - scrcoords[1];

    		if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()) ) { 
    			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
    		}
    	}
    	return ret;
    }

    
    /**
     * Takes the device to remove; the Integer progress type is not used, and the Long result is
     * always 0.
     */
    private class RemoveDeviceFromEvents extends AsyncTask<Device, Integer, Long> {

    	/**
    	 * Collects the name of each event that lost an action. An event with two matching actions
    	 * is listed twice, once for each pass that removed one.
    	 */
    	ArrayList<String> eventsAffected = new ArrayList<String>();
    	
    	
        @Override
		protected Long doInBackground(Device... devices) {
        	Device device = devices[0];
            if (device!=null){
                String hwKey = device.getHwKey();
                boolean found;
                
            	do{
		        	Log.d(TAG, "removeDeviceFromEvents AsyncTask "+device.getName());
		            found = false;
		            
		            try {
			            for (Event event : Home.getEvents()) {
			                for (Action action : event.getActions()) {
			                	Device actionDevice = action.getDevice();
			                	// Actions with no device cannot match and are skipped.
			                	if (actionDevice == null) continue;
		                		String actionHwKey = actionDevice.getHwKey();
		                		Log.d(TAG,String.format("removeDeviceFromEvents AS %s %s >> %s",actionDevice.getName(),actionHwKey,hwKey));
		                        if(actionHwKey.equals(hwKey))
		                        {
		                        	found = true;
		                        	eventsAffected.add(event.getName());
		                            event.removeAction(action);
		                            // Breaking right after removeAction stops iterating the action
		                            // list that was just changed.
		                            break;
		                        }
			                }
			                if(found)
			                {
			                	// Only the changed event is stored, and the outer loop stops so
			                	// the next pass starts the scan again.
			                	event.storeEvent();
			                	break;
			                }
			            }
		            }
		            catch (RuntimeException e){
		            	Log.d(TAG,"RemoveDeviecFromEvents RuntimeException "+e.toString());
		            }
		            if (!found && Home.getTimers() != null)
		            {
		                for (LTimer timer : Home.getTimers()) {
		                    // Timers with a null or empty command cannot start with the key and
		                    // are skipped.
		                    if( timer.cmd == null || timer.cmd.equals(""))
		                    	continue;
		                    Log.d(TAG,String.format("removing timers that include this device AS %s >> %s",timer.cmd,hwKey));
		                    if (timer.cmd.startsWith(hwKey)){
		                        found = true;
		                        Home.removeTimer(timer);
		                        // Along with removing the timer locally, a delete command naming
		                        // the timer is sent over UDP.
		                        UdpSend.send(String.format("FxP\"%s\"|Delete Timer", timer.name));
		                        break;
		                    }
		                }
		            }
		            try {
		                Thread.sleep(1000);
		            } catch (InterruptedException e) {
		                e.printStackTrace();
		            }
		            
            	} while(found && !isCancelled());
            	
            	// Saves once, after the last pass, instead of after each removal.
            	Home.save();
            	hideProgress();
            	return 0L;
            }
            
            return 0L;
        }

        @Override
		protected void onProgressUpdate(Integer... progress) {  
        }

        @Override
		protected void onPostExecute(Long result) {
        	if(eventsAffected.size() > 0){
		    	String events_str = "";
	        	for(String name : eventsAffected){
	        		if(events_str.equals(""))
	        			events_str = name;
	        		else
	        			events_str += ", "+name;
	        	}
	        	String message = getString(R.string.events_removed1) + events_str + getString(R.string.events_removed2);
	        	Log.d(TAG,"removeDeviceFromEvents ended "+message);
	    		Home.showError(Home.getString(R.string.error), message, activity);
        	}
        }
    }

}
