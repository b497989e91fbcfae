/*
 * Extends the Unity player activity with a pool of static-mode PCM audio tracks and a thin billing
 * bridge, both driven by calls from the game side. initializeAudios sizes the track array, a
 * register method fills one slot with sample data, and playAudio and stopAudio rewind and start or
 * pause that slot. One shared listener stops each track when its marker or period position is
 * reached. mAudioVolume is a single volume for every track, overwritten by each register call or
 * two-argument play. Billing calls go straight to the payment object, so initializePayment has to
 * run before buy, restore, onActivityResult or onDestroy.
 */
package com.unity3d.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;

public class ExtendUnityPlayerActivity extends UnityPlayerActivity {

	/**
	 * Set in onCreate so static code, such as the alert runnable, can reach the running activity.
	 */
	public static ExtendUnityPlayerActivity mInst;
	private UnityGooglePlayPaymment mPaymment=null;

	static final float DEFAULT_VOLUME_VALUE = 1.0f;
	
	public static float mAudioVolume=DEFAULT_VOLUME_VALUE;
	/**
	 * Created in onCreate on the activity's thread, so runnables posted by alert run on that
	 * thread.
	 */
	private static Handler mHandler;
	
	/**
	 * Number of usable slots in mAudioTracks; every slot check compares against it, and it drops
	 * back to 0 when the array is released.
	 */
	private int mAudioNum;
	private AudioTrack[] mAudioTracks;
	
	private AudioTrack.OnPlaybackPositionUpdateListener mAudioTrackCallback;

	// logging is disabled in this build
	public static void myLog(String log){
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		myLog("onCreate has throught");
		
		mInst=this;
		
		mHandler=new Handler();
		
		initialize();

	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		stopAudio(0);
		
		releaseAudios();
		
		mPaymment.destroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    // The billing helper sees each activity result first; only results it does not claim are
	    // passed on to the base class.
	    if(!mPaymment.handleActivityResult(requestCode, resultCode, data)){
	    	super.onActivityResult(requestCode, resultCode, data);
	    };
	}
	
	void initialize(){
		mAudioVolume=DEFAULT_VOLUME_VALUE;
		// One listener is shared by all tracks; it maps the track that fired back to its slot
		// through stopAudio(AudioTrack), which scans the array by reference.
		mAudioTrackCallback = new AudioTrack.OnPlaybackPositionUpdateListener(){
		
		@Override
		public void onPeriodicNotification(AudioTrack track) {
			stopAudio(track);
			myLog("onPeriodicNotification!");
			}
		@Override
		public void onMarkerReached(AudioTrack track) {
			stopAudio(track);
			myLog("onMarkerReached!");
			}
		};
		
	}

	public void initializeAudios(int audio_num){
		myLog("initializeAudios");
		// Existing tracks are released first, so calling this again drops every registered sound;
		// the new slots start empty until a register call fills them.
		releaseAudios();
		System.gc();
		mAudioTracks=new AudioTrack[audio_num];
		for(int i=0;i<audio_num;i++){		
			mAudioTracks[i]=null;
		}
		mAudioNum=audio_num;
	}
	
	public void releaseAudios(){
		myLog("release!");
		if(mAudioTracks!=null){
			myLog("audio_tracks!");
			for(int i=0;i<mAudioNum;i++){	
				myLog("release ---- "+i);
				releaseAudio(i);	
			}
		}
		
		// Clearing the array and count after the loop makes later slot checks return early instead
		// of reaching released tracks.
		mAudioTracks=null;
		mAudioNum=0;
		
		myLog("end release !! ");
	}
	
	void releaseAudio(int track_id){

		if(track_id<0||track_id>=mAudioNum){
			return ;
		}


		if(mAudioTracks[track_id]!=null)
		{
				mAudioTracks[track_id].release();
				mAudioTracks[track_id]=null;
		}
	}

	public void registerAudio8Bit(int track_id,byte[] waveData,float volume,int samplingrate,int channelcount){
		if(track_id<0||track_id>=mAudioNum){
			return ;
		}
		
		
		if(mAudioTracks[track_id]!=null)
		{
				mAudioTracks[track_id].release();
				mAudioTracks[track_id]=null;
		}

		
		// The track buffer is sized from the byte count; createBasicAudioTrack then multiplies
		// that by the channel count and 2.
		final int array_size=waveData.length;
		final int bit_size=waveData.length;
		
		mAudioTracks[track_id]=createBasicAudioTrack(samplingrate,bit_size,channelcount);
		if(mAudioTracks[track_id]==null){
			return ;
		}
		
		// Volume goes into the shared field, so the latest registration sets the volume used by
		// every later playAudio.
		mAudioVolume=volume;
		
		mAudioTracks[track_id].write(waveData,0,array_size);
		

		// Marker and period both sit at the data length, so the shared listener pauses and rewinds
		// the track once that position is reached.
		mAudioTracks[track_id].setNotificationMarkerPosition(array_size);
		mAudioTracks[track_id].setPositionNotificationPeriod(array_size);
	}

	public void registerAudio16Bit(int track_id,short[] waveData,float volume,int samplingrate,int channelcount){
		if(track_id<0||track_id>=mAudioNum){
			return ;
		}
		
		myLog("registerAudio16Bit "+track_id);
		
		if(mAudioTracks[track_id]!=null)
		{
				mAudioTracks[track_id].release();
				mAudioTracks[track_id]=null;
		}

		
		final int array_size=waveData.length;
		// The buffer request is the sample count plus one second of 16-bit frames: 44100 Hz stereo
		// adds 44100*2*2 = 176400, and createBasicAudioTrack multiplies the total again by
		// channels and 2.
		final int bit_size=waveData.length+samplingrate*channelcount*2;
		myLog("array_size "+array_size);
		myLog("bit_size "+bit_size);
		
		mAudioTracks[track_id]=createBasicAudioTrack(samplingrate,bit_size,channelcount);
		if(mAudioTracks[track_id]==null){
			return ;
		}
		
		mAudioVolume=volume;
		
		mAudioTracks[track_id].write(waveData,0,array_size);
		

		// Markers count frames, not samples: 88200 stereo samples give 44100 frames, so the end
		// notification fires after the last frame.
		final int frames=array_size/mAudioTracks[track_id].getChannelCount();
		mAudioTracks[track_id].setNotificationMarkerPosition(frames);
		mAudioTracks[track_id].setPositionNotificationPeriod(frames);
		
	}
		
	public boolean registerAudioOfWaveFile(int track_id,byte[] waveData){
		myLog("register! "+track_id);
		// Unlike the other register methods, this one needs a track already created in the slot
		// and only writes new data into it.
		if(track_id<0||track_id>=mAudioNum||mAudioTracks[track_id]==null){
			return false;
		}
		final int size=waveData.length;
		// skip the 44-byte WAV header
		mAudioTracks[track_id].write(waveData,44,size-44);
		

		// Marker in frames: bytes after the header, divided by 2 bytes per sample and by the
		// channel count; 176444 bytes in stereo give 176400/2/2 = 44100.
		mAudioTracks[track_id].setNotificationMarkerPosition((size-44)/2/mAudioTracks[track_id].getChannelCount());
		return true;
	}
	
	

	public void playAudio(int track_id){
		myLog("play "+track_id);
		myLog("volume " +mAudioVolume);
		
		if(track_id<0||track_id>=mAudioNum){
			return ;
		}
		
		if(mAudioTracks[track_id]!=null)
		{
			// Stopping first pauses a track that is still playing, so the rewind and restart
			// replay the sound from its start.
			stopAudio(track_id);
			mAudioTracks[track_id].setPlaybackHeadPosition(0);
			mAudioTracks[track_id].setStereoVolume(mAudioVolume, mAudioVolume);
			mAudioTracks[track_id].play();
		}
			
	}
	
	public void playAudio(int track_id,float volume){
		mAudioVolume=volume;
		playAudio(track_id);
	}
	
	public boolean stopAudio(int track_id){
		boolean result=false;
		
		myLog("stop! "+track_id);
		
		// Only a track that is actually playing is touched; the return value tells the caller
		// whether anything was stopped.
		if( mAudioTracks!=null && 
			mAudioTracks[track_id] != null && 
			mAudioTracks[track_id].getPlayState()==AudioTrack.PLAYSTATE_PLAYING)
		{
			// Volume is muted before the pause and the head reset to 0; playAudio sets the volume
			// again before the next play.
			mAudioTracks[track_id].setStereoVolume(0.0f,0.0f);
			mAudioTracks[track_id].pause();
			mAudioTracks[track_id].setPlaybackHeadPosition(0);

			result=true;

		}
		
		return result;		
	}
	
	void stopAudio(AudioTrack track){
		// Finds the slot holding this exact track object; a track not in the array is ignored.
		for(int i=0;i<mAudioNum;i++)
		{
			if(mAudioTracks[i]==track){
				stopAudio(i);
				break;
			}
		}
	}

	public void stopAllAudio(){
		if(mAudioTracks!=null){
			myLog("audio_tracks!");
			for(int i=0;i<mAudioNum;i++){	
				myLog("stopAudio! ---- "+i);
				stopAudio(i);	
			}
		}
	}

	
	AudioTrack createBasicAudioTrack(int sampling_late,int buffer_size,int channelcount){
		// Any channel count above 1 becomes stereo; 1 or less is mono.
		int channel=AudioFormat.CHANNEL_OUT_MONO;
		if(channelcount>1){
			channel=AudioFormat.CHANNEL_OUT_STEREO;
		}
		
		AudioTrack track=null;
		try{
		// Static mode holds the whole sound in one buffer that is written once, which is why each
		// register call writes all its data before play; the size in bytes is buffer_size times
		// channels times 2 bytes per 16-bit sample.
		track=new AudioTrack(
			AudioManager.STREAM_MUSIC,
			sampling_late,
			channel,
			AudioFormat.ENCODING_PCM_16BIT,
			buffer_size*channelcount*2,
			AudioTrack.MODE_STATIC
			);
			track.setPlaybackPositionUpdateListener(mAudioTrackCallback);		
		}catch(IllegalArgumentException e){
			Log.d("Error","failed to create AudioTrack in native plugin:"+e.toString());
		}
		
		return track;
	}

	// Google Play billing
	public void initializePayment(String publickey){
		myLog("initializePayment");
	   mPaymment= new UnityGooglePlayPaymment(this,publickey);
	}
	
	public boolean buy(String productId){
	    return mPaymment.buy(productId);
	}
	
	public int getRequest(){
	    return mPaymment.getRequest();
	}

	public int getPurchaseState(){
	    return mPaymment.getPurchaseState();
	}
	
	public int getResponseCode(){
	    return mPaymment.getResponseCode();
	}
	
	public boolean restore(){
	    return mPaymment.restore();
	}

	public int getRestoreResponseCode(){
	    return mPaymment.getRestoreResponseCode();
	}

	public String getSignedData(){
	    return mPaymment.getSignedData();
	}

	public String getValue(String productId){
	    return mPaymment.getValue(productId);
	}

	public boolean product(String[] productIds,int count){
	    return mPaymment.product(productIds,count);
	}

	public int getRestoreCount(){
	    return mPaymment.getRestoreCount();
	}

	public String getRestoreProductId(int num){
	    return mPaymment.getRestoreProductId(num);
	}
	
	public void consumeAll(){
		mPaymment.consumeAll();
	}

	// utility functions
	
	public void alert(final String message,final String title){
		// Posting to the handler moves dialog creation onto the thread that created the handler;
		// the Thread object serves only as a Runnable and is never started.
		mHandler.post(new Thread(){
			@Override
			public void run(){
				AlertDialog.Builder bld = new AlertDialog.Builder(ExtendUnityPlayerActivity.mInst);
				bld.setTitle(title);
				bld.setMessage(message);
				bld.setNeutralButton("OK",null);
				myLog("Showing alert dialog: " + message);
				AlertDialog dialog = bld.create();
				dialog.show();
			}
		});
	}

    public void logNativeHeap(){
    	Runtime.getRuntime().maxMemory();
		// Sizes are reported in kilobytes through integer division.
		Log.d("NativeHeapMax", Long.toString(Debug.getNativeHeapSize()/1024)+"KB");
		Log.d("NativeHeapUsage", Long.toString(Debug.getNativeHeapAllocatedSize()/1024)+"KB");	
	}
}
