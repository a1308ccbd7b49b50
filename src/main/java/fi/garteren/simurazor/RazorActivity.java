/*
 * Simulates an electric razor: a vertical drag on the switch image turns it on or off, touching
 * the razor image switches to the on-chin sound and vibration, and a one-second countdown drains
 * chargePoints while the razor runs. Sound changes go through Crossfader tasks held in
 * currentTask, which playOnChin, playNormal and stopRazor cancel first, and a two-stage fade puts
 * its second stage into currentTask when the first ends. BatteryTask decrements the charge on the
 * UI thread, saves it and switches the razor off at zero. Recharging loads an interstitial ad and
 * adds seconds when the ad loads or the ad server has no fill. The charge and both vibration flags
 * persist in the razorPreferences store.
 */
package fi.garteren.simurazor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class RazorActivity extends Activity{ 
	/**
	 * Seconds added per recharge, and also the threshold below which the battery light turns red.
	 */
	private static final int SHAVING_TIME_AWARD = 30;				
	private ImageView razorView;
	private ImageView switchView;
	private ImageView batteryLightView;
	private TextView secondsView;
	private Vibrator vibrator; public static final int SOUND_POOL_DELAY = 65;
	/**
	 * on follows the switch position; onChin is true while the razor image is held down with the
	 * razor on and charged.
	 */
	boolean on;
	boolean onChin;
	
	/**
	 * Remaining shaving seconds: BatteryTask spends one per tick and each recharge adds
	 * SHAVING_TIME_AWARD.
	 */
	private int chargePoints;	
	private boolean vibrate;
	private boolean interactiveVibration;
	private RazorSoundPlayer startPlayer, onChinPlayer, fromChinPlayer, toChinPlayer, onPlayer, offPlayer;
	private int onChinSound, fromChinSound, toChinSound, stopSound; private int currentStreamId;
	private GestureDetectorCompat gestureDetector;
	private ProgressDialog progressDialog;
	/**
	 * The running fade; playOnChin, playNormal and stopRazor cancel it before replacing it or
	 * stopping the sounds.
	 */
	private AsyncTask<Void, Float, Void> currentTask;
	private BatteryTask batteryTask;
	private InterstitialAd interstitial;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_razor);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		
		SharedPreferences preferences = getSharedPreferences("razorPreferences", MODE_PRIVATE);
		
		// Stored values take priority; the charge key is written on every tick and recharge, so
		// its presence marks a store that has already been used.
		if (preferences.contains("chargePoints"))
		{
			chargePoints = preferences.getInt("chargePoints", 60);
			vibrate = preferences.getBoolean("vibrate", true);
			interactiveVibration = preferences.getBoolean("touch_sensitivity", true);
		}
		else
		{
			// Without a stored charge, a saved instance state can still supply it; otherwise the
			// defaults are 60 seconds with both vibration options on.
			if (savedInstanceState != null)
			{
				chargePoints = savedInstanceState.getInt("chargePoints", 60);
				vibrate = preferences.getBoolean("vibrate", true);
				interactiveVibration = preferences.getBoolean("touch_sensitivity", true);
			}
			else //first run
			{
				chargePoints = 60;
				vibrate = true; interactiveVibration = true;
			}			
		}		
		
		
		razorView = findViewById(R.id.razorView);
		switchView = findViewById(R.id.switchView);
		batteryLightView = findViewById(R.id.batteryLightView);
		secondsView = findViewById(R.id.secondsView);
		// Needs secondsView and batteryLightView, which are looked up just above.
		showSecondsLeft();
		
		gestureDetector = new GestureDetectorCompat(this, new SwitchSwipeListener());
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		//SoundPool players
		startPlayer = new RazorSoundPlayer(this, R.raw.start, false);
		// Only the on and on-chin sounds loop; the others are one-shot transitions that Crossfader
		// fades out of.
		onPlayer = new RazorSoundPlayer(this, R.raw.on, true);
		toChinPlayer = new RazorSoundPlayer(this, R.raw.to_chin, false);
		onChinPlayer = new RazorSoundPlayer(this, R.raw.on_chin, true);
		fromChinPlayer = new RazorSoundPlayer(this, R.raw.from_chin, false);
		offPlayer = new RazorSoundPlayer(this, R.raw.stop, false);
		
		initializeAd();
	}
	
	@Override
	protected void onDestroy() {
		// A load still pending must not call back into this destroyed activity.
		interstitial.setAdListener(null);
		interstitial = null;
		super.onDestroy();
	}

	
	private void initializeAd()
	{
		// Create the interstitial.
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    
	    // Create ad listener.
	    interstitial.setAdListener(new MyAdListener());	    
	}
	
	/**
	 * Returns true when the event's x and y lie inside the view's on-screen rectangle, edges
	 * included; for a 50 by 80 view at (100, 200), x from 100 to 150 and y from 200 to 280 pass.
	 */
	boolean isMotionEventWithinViewBounds(MotionEvent e, View v)
	{
		float xPoint = e.getX();
		float yPoint = e.getY();
		
		
		//get the views width and height
		int w = v.getWidth();
		int h = v.getHeight();
		
		//get the views x and y position
		int[] l = new int[2];
		v.getLocationOnScreen(l);
		int x = l[0];
		int y = l[1];
		
		if ((xPoint >= x) && (xPoint <= (x+w)) && (yPoint >= y) && (yPoint<=(y+h)))
		{
			return true;
		}
		else
		{
        	return false;
		}
		
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		// Switching off stops every looping sound, the vibrator and the countdown while the
		// activity is not in front; the charge is already saved on each tick.
		setOff();
		
		saveVibratorBooleans();
		
		super.onPause();		
	}

	/**
	 * A press inside the razor image starts the on-chin effect; a press outside it, a release, or
	 * a move that leaves the razor goes back to the normal sound. The gesture detector gets every
	 * event except moves that stay on the razor, so switch drags are only seen outside it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean eventHandled = false;

		switch (e.getAction()) {
		    case MotionEvent.ACTION_DOWN:	
		    	gestureDetector.onTouchEvent(e);
		    	if (isMotionEventWithinViewBounds(e, razorView))
		    	{
		    		playOnChin(); eventHandled = true;
		    		break;
		    	}
		    	// outside the razor: falls through to ACTION_UP
		        
		    case MotionEvent.ACTION_UP:
		    	gestureDetector.onTouchEvent(e);
		    	playNormal();
		        break;
		       
		    case MotionEvent.ACTION_MOVE:
		    	if (!isMotionEventWithinViewBounds(e, razorView))
		    	{		    	
		    		gestureDetector.onTouchEvent(e);
		    		playNormal();
		    	}
		    	break;
		        
		    default:
		    	gestureDetector.onTouchEvent(e);		    	
		    	eventHandled = super.onTouchEvent(e);
		        break;
		}
		
		return eventHandled;
	}
	
	
	/**
	 * Plays the on onChin effect.
	 */
	private void playOnChin()
	{
		// Acts only on the change into the on-chin state, so repeated presses do not restart the
		// fade.
		if (!onChin && on && chargePoints > 0)
		{
			if (currentTask != null)
			{
				currentTask.cancel(true);
			}
			
			onChin = true;
			
			// Two-stage fade: on to to_chin over 50 ms (5 ms per step), then onPostExecute chains
			// to_chin into the looping on_chin over 150 ms.
			currentTask = new Crossfader(onPlayer, toChinPlayer, onChinPlayer, true, 50, 150);
			currentTask.execute();
			
			// Cancelling first replaces whatever pattern was repeating.
			vibrator.cancel();			
			if (vibrate) {vibrateOnChin();}
		}
	}
	
	
	private void vibrateOnChin()
	{
		if (interactiveVibration)
		{
			// The pattern starts with 0 ms off and 10 ms on, then repeats from index 2, so 5 ms
			// off and 10 ms on alternate until cancelled.
			vibrator.vibrate(new long[]{0,10,5,10}, 2);
		}
		else
		{
			// A 120000000 ms pulse repeated from index 0 keeps the motor running without a break.
			vibrator.vibrate(new long[]{0,120000000}, 0);
		}
	}
	
	
	/**
	 * Plays the from onChin effect and switches to on sound.
	 */
	private void playNormal()
	{
		// Mirror of playOnChin: acts only when leaving the on-chin state.
		if (onChin && on && chargePoints > 0)
		{
			if (currentTask != null)
			{
				currentTask.cancel(true);
			}
			
			onChin = false;
			currentTask.cancel(true);
			// The reverse fade is stored in currentTask, so turning off cancels it before its
			// onPostExecute stores the follow-up fade there.
			currentTask = new Crossfader(onChinPlayer, fromChinPlayer, onPlayer, true, 50, 150);
			// Reverse path: on_chin fades into from_chin in 50 ms, then from_chin into the looping
			// on sound in 150 ms.
			currentTask.execute();
			vibrator.cancel();
			if (vibrate) {vibrateOffChin();}
		}
	}	
	
	private void vibrateOffChin()
	{
		if (interactiveVibration)
		{
			// 0 ms off and 10 ms on, repeated from index 0, gives a steady buzz of back-to-back
			// pulses.
			vibrator.vibrate(new long[]{0,10}, 0);
		}
		else
		{
			vibrator.vibrate(new long[]{0,120000000}, 0);
		}
	}
	
	
	private void setOn()
	{
		// Only a real change from off to on redraws the switch and starts the razor; with no
		// charge the switch shows on but the razor image stays unlit.
		if (!on)
		{
			on = true; 
			switchView.setImageResource(R.drawable.on);
			if (chargePoints > 0)
			{				
			razorView.setImageResource(R.drawable.razor_on);				
			}
			startRazor();			
		}
	}	
	
	private void setOff()
	{
		// Only a real change from on to off stops the razor, so the off sound plays once per
		// switch-off.
		if (on)
		{
		    on = false; 
			switchView.setImageResource(R.drawable.off);			
			razorView.setImageResource(R.drawable.razor);
			stopRazor();
		}
	}	

	
	/**
	 * Takes the clicked view as a click handler does; the charge itself is granted in MyAdListener
	 * once the ad request ends.
	 */
	public void onRechargeClick(View v) {
		showAd();
	}

	/**
	 * Starts the ad load and shows a spinner; MyAdListener dismisses it on load or failure, and
	 * onResume dismisses it again on return from the ad.
	 */
	private void showAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);	
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Charging...");
		progressDialog.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.razor, menu);
		
		// Titles follow item positions 0 and 1 of the inflated menu.
		if (vibrate)
			menu.getItem(0).setTitle("Vibration on") ;
		else
			menu.getItem(0).setTitle("Vibration off") ;
		
		if (interactiveVibration)
			menu.getItem(1).setTitle("Touch sensitivity on") ;
		else
			menu.getItem(1).setTitle("Touch sensitivity off") ;
		
		return true;
	}
		
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (vibrate)
		{
			menu.getItem(0).setTitle("Vibration on") ;
		}
		else
		{
			menu.getItem(0).setTitle("Vibration off") ;
		}
		
		if (interactiveVibration)
		{
			menu.getItem(1).setTitle("Touch sensitivity on") ;
		}
		else
		{
			menu.getItem(1).setTitle("Touch sensitivity off");
		}
		
		// When vibration is active, restarts the pattern for the current chin state and reports
		// the event as handled; otherwise the default handling decides.
		if (vibrate && on && chargePoints > 0)
		{
			if (onChin) {vibrateOnChin();}
			else {vibrateOffChin();}			
		}
		else
		{
			return super.onMenuOpened(featureId, menu);
		}
		
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Each item toggles its own flag, and the toast names the new state.
		if (item.getItemId() == R.id.vibration_item)
		{
			vibrate = !vibrate;
			
			if (!vibrate)
			{			
				vibrator.cancel();
				Toast.makeText(RazorActivity.this, "Vibration off", Toast.LENGTH_SHORT).show();
				item.setTitle("Vibration on");
			}
			else
			{
				Toast.makeText(RazorActivity.this, "Vibration on", Toast.LENGTH_SHORT).show();
				item.setTitle("Vibration off");
				
				if (on && chargePoints > 0)
				{
					if (onChin) {vibrateOnChin();}
					else {vibrateOffChin();}
				}
			}
		}
		else if (item.getItemId() == R.id.interactive_vibration_item)
		{
			interactiveVibration = !interactiveVibration;
			
			if (interactiveVibration)
			{
				Toast.makeText(RazorActivity.this, "Touch sensitivity on", Toast.LENGTH_SHORT).show();
				item.setTitle("Touch sensitivity off");
			}
			else
			{				
				Toast.makeText(RazorActivity.this, "Touch sensitivity off", Toast.LENGTH_SHORT).show();
				item.setTitle("Touch sensitivity on");
			}
		}		
			
		//Force vibration restart
		if (!vibrate)
		{			
			vibrator.cancel();
		}
		else
		{
			// With vibration on, the pattern is rebuilt from onChin and interactiveVibration, so a
			// touch-sensitivity change takes effect at once.
			if (on && chargePoints > 0)
			{
				if (onChin) {vibrateOnChin();}
				else {vibrateOffChin();}
			}
		}
		
		// Saved immediately as well as in onPause.
		saveVibratorBooleans();
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	
	/**
	 * commit writes synchronously; this runs on every battery tick and on every recharge.
	 */
	private void saveChargePoints() {
		SharedPreferences preferences = getSharedPreferences("razorPreferences", MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("chargePoints", chargePoints);
		editor.commit();
	}
	
	private void saveVibratorBooleans() {
		SharedPreferences preferences = getSharedPreferences("razorPreferences", MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("vibrate", vibrate);
		editor.putBoolean("touch_sensitivity", interactiveVibration);
		editor.commit();
	}
	
	/**
	 * Plays the start effect and starts to fade to the on sound.
	 */
	private void startRazor()
	{		
		// A razor switched on with no charge goes straight to the stop path, which plays the off
		// sound.
		if (chargePoints > 0)
		{
			// Plays start once, waits 200 ms, then fades into the looping on sound over 400 ms (40
			// ms per step).
			currentTask = new Crossfader(startPlayer, onPlayer, false, 400, 200);
			currentTask.execute();
			if (vibrate) {vibrateOffChin();}
			batteryTask = new BatteryTask();
			// The countdown loops until it is cancelled, so on the default serial executor it
			// would hold back every later Crossfader; the thread pool lets both run side by side.
			batteryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			stopRazor();
		}
	}
	
	private void stopRazor()
	{		
		// Cancelling interrupts a fade's sleep and its onCancelled later stops its players; every
		// player is also stopped here directly.
		if (currentTask != null)
			currentTask.cancel(true);
		
		// The off sound starts before the looping players are paused.
		offPlayer.start(1.0f);
		onPlayer.stop();
		onChinPlayer.stop();
		toChinPlayer.stop();
		fromChinPlayer.stop();
		startPlayer.stop();
		if (batteryTask != null)
			batteryTask.cancel(true);
		vibrator.cancel();
	}
	
	/**
	 * Each call returns a new Runnable that sleeps about one second and ignores interruption.
	 */
	private Runnable createOneSecondSleepThread() {
		return new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {

				}
			}
		};
	}
	
	/**
	 * For example, 29 shows "29 s" with the red light, and 30 shows "30 s" with the green one.
	 */
	private void showSecondsLeft() {
		secondsView.setText("" + chargePoints + " s");
		if (chargePoints < SHAVING_TIME_AWARD) {
			batteryLightView.setImageResource(R.drawable.red);
		}
		else {
			batteryLightView.setImageResource(R.drawable.green);
		}
	}
	
	private void addChargePoints() {
		// For example, 12 seconds become 42, which is saved and displayed at once.
		chargePoints += SHAVING_TIME_AWARD;
		saveChargePoints();
		Toast.makeText(this, "Charging successful!", Toast.LENGTH_SHORT).show();
		showSecondsLeft();
	}
	
	/**
	 * Turns vertical drags and flings that start on the switch image into on (upward) or off
	 * (downward).
	 */
	class SwitchSwipeListener extends GestureDetector.SimpleOnGestureListener {

	    private static final int SWIPE_MIN_DISTANCE = 20;
	    private static final int SWIPE_MAX_OFF_PATH = 20;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 1;
	    private MotionEvent lastEvent;
	    
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent e) {	    	
	    	return super.onSingleTapConfirmed(e);
	    }

	    @Override
	    public boolean onDown(MotionEvent e) {	    	
	    	// A new drag measures from its own start.
	    	lastEvent = null;
	        // Returning true from onDown lets the detector go on to report scrolls and flings.
	        return true;
	    }

	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	    {
	        try {
	        	MotionEvent e1NoHistory;
	        	// lastEvent holds the point where the previous toggle happened, so each further 20
	        	// px of the same drag can toggle again. Before any toggle, e1 is used.
	        	if (lastEvent != null) {e1NoHistory = lastEvent;} else {e1NoHistory = e1;}
	        	
	        	// The start of the whole gesture, not lastEvent, decides whether the drag belongs
	        	// to the switch.
	        	if (isMotionEventWithinViewBounds(e1, switchView))
	        	{
		        	boolean up; 
		        	// Screen y grows downward, so a smaller y at e2 means an upward move: a drag
		        	// from y 300 to 275 travels 25 px, more than 20, turns the razor on and makes
		        	// 275 the new reference.
		        	if (e1NoHistory.getY() > e2.getY()) {up = true;} else {up = false;}
		        	
		            if (Math.abs(e1NoHistory.getY() - e2.getY()) > SWIPE_MIN_DISTANCE)
		            {	            	
		            	if (up)
		        		{
		        			setOn();	        			
		        		}
		        		else
		        		{
		        			setOff();           		
		        		}
		            	lastEvent = MotionEvent.obtain(e2);
		            }
		        }
	        } 
	        catch (Exception e) 
	        {
	            // nothing
	        }
	        // Returning false leaves the scroll unconsumed.
	        return false;
	    }

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        try {
	        	if (isMotionEventWithinViewBounds(e1, switchView))
	        	{
		        	boolean up; if (e1.getY() > e2.getY()) {up = true;} else {up = false;}
		        	
		            // A fling needs the same 20 px of travel and a vertical speed above 1 px per
		            // second.
		            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
		            {		                
		        		if (up)
		        		{
		        			setOn();	        			
		        		}
		        		else
		        		{
		        			setOff();            		
		        		}
		            }
	        	}
	        } 
	        catch (Exception e) 
	        {
	            // nothing
	        }
	        
	        // The gesture ends with the fling, so the next drag measures from its own e1.
	        lastEvent = null;
	        return false;
	    }
	}
	
	
	/**
	 * Turns the outcome of the ad request into a charge result.
	 */
	private class MyAdListener extends AdListener {

		    @Override
		    public void onAdClosed() {
		    	super.onAdClosed();
		    }

		    @Override
		    public void onAdFailedToLoad(int errorCode) {
		      // A no-fill answer still grants the charge; network and other errors only show a
		      // message.
		      if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR)
		      {
		    	  Toast.makeText(RazorActivity.this, "Charging failed. Check your internet connection and try again.", Toast.LENGTH_LONG).show();
		      }
		      else if (errorCode == AdRequest.ERROR_CODE_NO_FILL)
		      {
		    	  addChargePoints();	    	  
		      }
		      else
		      {
		    	  Toast.makeText(RazorActivity.this, "Charging failed due to an unknown error.", Toast.LENGTH_LONG).show();
		      }
		      
		      // Every failure branch reaches this line, so the spinner closes in each case.
		      progressDialog.dismiss();
		    }

		    @Override
		    public void onAdLeftApplication() {
		    	super.onAdLeftApplication();
		    }

		    @Override
		    public void onAdLoaded() {
		    	// The charge is granted before the ad is shown, so closing the ad early keeps the
		    	// seconds.
		    	addChargePoints();
		    	progressDialog.dismiss();
		    	interstitial.show();
		    	super.onAdLoaded();
		    }

		    @Override
		    public void onAdOpened() {
		    	super.onAdOpened();
		    }
	
	}
	
	/**
	 * Ticks about once a second on a pool thread; each tick is applied on the UI thread in
	 * onProgressUpdate.
	 */
	private class BatteryTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			while(!isCancelled() && chargePoints > 0) {
				Thread thread = new Thread(createOneSecondSleepThread());
				// run() is called directly, so the sleep happens on this task's own thread and
				// paces the loop at about one tick per second.
				thread.run();
				publishProgress();
			}
				
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			// At zero the charge is clamped and the razor switched off; setOff's stop path also
			// cancels this task, so the display stops at 0 s.
			chargePoints--;
			if (chargePoints <= 0) {
				chargePoints = 0;
				setOff();
				this.cancel(true);
			}

			saveChargePoints();
			showSecondsLeft();
			
			super.onProgressUpdate(values);
		}
		
	}	
	
	/**
	 * Fades from one player to another in ten volume steps, and can chain a second fade into
	 * finalPlayer.
	 */
	private class Crossfader extends AsyncTask<Void, Float, Void> {

		private static final int FADE_STEP_COUNT = 10;
		
		RazorSoundPlayer fromPlayer, toPlayer;
		private RazorSoundPlayer finalPlayer;
		private int fadeTime, fadeTime2, waitBeforeCrossfade;
		private boolean firstIsAlreadyPlaying;
		
		/**
		 * One-stage fade that first waits waitBeforeCrossfade ms.
		 */
		public Crossfader(RazorSoundPlayer fromPlayer, RazorSoundPlayer toPlayer,
				boolean firstIsAlreadyPlaying, int fadeTime, int waitBeforeCrossfade) {
			super();
			this.fromPlayer = fromPlayer;
			this.toPlayer = toPlayer;
			this.firstIsAlreadyPlaying = firstIsAlreadyPlaying;
			this.fadeTime = fadeTime;
			this.waitBeforeCrossfade = waitBeforeCrossfade;
		}
		
		/**
		 * Two-stage fade with no initial wait; fadeTime2 is the length of the chained stage.
		 */
		public Crossfader(RazorSoundPlayer fromPlayer, RazorSoundPlayer toPlayer,
				RazorSoundPlayer finalPlayer, boolean firstIsAlreadyPlaying, int fadeTime, int fadeTime2) {
			super();
			this.fromPlayer = fromPlayer;
			this.toPlayer = toPlayer;
			this.finalPlayer = finalPlayer;
			this.firstIsAlreadyPlaying = firstIsAlreadyPlaying;
			this.fadeTime = fadeTime;
			this.fadeTime2 = fadeTime2;
		}

		@Override
		protected Void doInBackground(Void... params) {	
			try {
				Thread.sleep(this.waitBeforeCrossfade);
				// Integer division: 50 ms gives 5 ms steps and 400 ms gives 40 ms steps.
				int timeBetweenSteps = fadeTime / FADE_STEP_COUNT;
				for (float i = 1.0f; i <= FADE_STEP_COUNT; i++)
				{
					Thread.sleep(timeBetweenSteps);
					// Publishes the values 1 to 10, which onProgressUpdate passes through log10.
					publishProgress(10 * (i/FADE_STEP_COUNT));
				}
				publishProgress(10.0f);
			} 
			catch (InterruptedException e) 
			{
				// cancel(true) interrupts the sleep and ends the fade here; onCancelled then stops
				// the players.
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// The source is silenced and stopped; a looping source is only paused, so a later
			// start resumes it.
			fromPlayer.setVolume(0.0f);
			fromPlayer.stop();
			if (finalPlayer != null)
			{				
				// The second stage takes this task's place in currentTask so that later cancels
				// reach it.
				currentTask = new Crossfader(toPlayer, finalPlayer, true, this.fadeTime2, 0);
				currentTask.execute();
			}
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {			
			// An already playing source keeps running, and the target starts silent before the
			// first step.
			if (!this.firstIsAlreadyPlaying) {this.fromPlayer.start(1.0f);}
			fromPlayer.setVolume(1.0f);
			this.toPlayer.start(0.0f);			
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Float... values) {
			
			// A step value of 5 gives volumeIn 0.699 and volumeOut 0.301; a step value of 10 gives
			// 1 and 0.
			float volumeIn = (float) Math.log10(values[0]);
			float volumeOut = 1 - volumeIn; 
			
			
			fromPlayer.setVolume(volumeOut);
			toPlayer.setVolume(volumeIn);
			
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			// A cancelled fade stops both sides, and looping players are paused rather than
			// released.
			fromPlayer.stop();
			toPlayer.stop();
			super.onCancelled();
		}
		
		
		
	}
}
