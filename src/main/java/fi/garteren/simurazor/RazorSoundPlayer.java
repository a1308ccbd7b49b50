/*
 * Wraps a single-stream SoundPool with one loaded sound, which RazorActivity's fades start, stop
 * and adjust in volume. Looping sounds are paused and later resumed on the same stream, while
 * one-shot sounds are stopped and their pool rebuilt, so the next start plays from the beginning.
 */
package fi.garteren.simurazor;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

public class RazorSoundPlayer
{
    private SoundPool soundPool;
    private int soundID;
    private boolean playing;
    /**
     * -1 loops indefinitely and 0 plays once, as in SoundPool's loop argument.
     */
    private int loopable;
    private Activity context;
    /**
     * Stream of the latest play call; setVolume, resume, pause and stop all act on it.
     */
    private int streamID;
	RazorActivity parent;
	private int soundResource;
    
    // Constructor
    @SuppressWarnings("deprecation")
    public RazorSoundPlayer(RazorActivity context, int soundResource, boolean loopable)
    {
        // Set up sound pool
    	soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        
        this.soundID = this.soundPool.load(context, soundResource, 1);
        
        if (loopable)
        	this.loopable = -1;
        else
        	this.loopable = 0;
        
        this.soundResource = soundResource;
        
        this.context = context;
        
    }    
    
    
    public void setVolume(float volume)
    {
    	this.soundPool.setVolume(this.streamID, volume, volume);
    }    
    
    
    public void start(float volume) 
    {
    	// A paused loop resumes at the given volume rather than starting a second stream.
    	if (this.loopable == -1 && this.playing)
    	{
        	this.soundPool.setVolume(this.streamID, volume, volume);
        	this.soundPool.resume(this.streamID);        	
    	}    
    	else
    	{
    		this.streamID = this.soundPool.play(this.soundID, volume, volume, 1, this.loopable, 1.0f);  
    		this.playing = true;
    	}
    }    

    @SuppressWarnings("deprecation")
	public void stop() 
    {
    	if (this.playing) {
	        // Looping sounds are only paused and stay marked as playing, so start resumes them.
	        if (this.loopable == -1){        	
	        	this.soundPool.pause(this.streamID);        	       	
	        }
	        else {
	        	this.soundPool.stop(this.streamID);	        	
	    		
	    		// The pool is released and rebuilt with the sound reloaded, and playing is cleared
	    		// so the next start plays afresh.
	    		this.soundPool.release();  
	    		
	    		this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	    		
	    		this.soundID = this.soundPool.load(context, this.soundResource, 1);
	    	    
	    		this.playing = false;
	        }
    	}
    }    
    
}
