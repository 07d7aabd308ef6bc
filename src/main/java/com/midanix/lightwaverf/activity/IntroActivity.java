/*
 * Steps through four intro images with left and right buttons, keeping the current page in
 * introID, from 1 to 4. Moving past the last page closes any login screen, starts UDP on the main
 * activity, closes this screen and shows the first help message.
 */
package com.midanix.lightwaverf.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Home;

public class IntroActivity extends Activity{

	IntroActivity activity;
	private final String TAG = "IntroActivity";
	Button left_btn,right_btn;
	ImageView intro_img;
	int introID;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_view);
		
		left_btn = (Button)findViewById(R.id.left_btn);
		right_btn = (Button)findViewById(R.id.right_btn);
		intro_img = (ImageView)findViewById(R.id.intro_img);
	
		// Page 1 has no previous page, so the left button starts hidden; updateIntroScreen shows
		// it again from page 2.
		introID = 1;
	
		left_btn.setVisibility(View.GONE);
		
		left_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				introID--;
				updateIntroScreen();
			}
		});
		
		right_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				introID++;
				
				// Page 5 has no image, so reaching it ends the intro instead of redrawing.
				if (introID == 5){
					LoginActivity loginActivity = Home.getLoginActivity();
					if (loginActivity!=null){
						loginActivity.finish();
					}
					
					LightWaveRFActivity main = Home.getMainActivity();
					if (main!=null){
						main.startUDP();
					}
					finish();
					// Called after finish, with this activity as the context for the help.
					Home.showHelp(R.string.help1, activity);
				}
				else{
					updateIntroScreen();
				}
								
			}
		});
		
		activity = this;

	}

	protected void updateIntroScreen() {
		
		if (introID==1){
			left_btn.setVisibility(View.GONE);
			intro_img.setImageDrawable(getResources().getDrawable(R.drawable.intro1));
		}
		else if (introID==2){
			left_btn.setVisibility(View.VISIBLE);
			intro_img.setImageDrawable(getResources().getDrawable(R.drawable.intro2));
		}
		else if (introID==3){
			// The label is reset here so that stepping back from page 4 turns Done into Next
			// again; pages 1 and 2 keep whatever label is already shown.
			right_btn.setText("Next");
			intro_img.setImageDrawable(getResources().getDrawable(R.drawable.intro3));
		}
		else if (introID==4){
			right_btn.setText("Done");
			intro_img.setImageDrawable(getResources().getDrawable(R.drawable.intro4));
		}
			
		
				
	}

	@Override
	protected void onResume() {
		super.onResume();
		Home.incActivityCount(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Home.decActivityCount(TAG);
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	
	
}
