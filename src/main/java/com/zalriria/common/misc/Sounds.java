/*
 * Plays a short click sound from the app's raw resources, with a minimum gap between plays. The
 * constructor loads the resource as a Ringtone on the music stream and stores it statically, so
 * soundFX_carousel does nothing until an instance exists. The constructor also uses reflection to
 * pull the ringtone's internal player into mAudio.
 */
package com.zalriria.common.misc;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.apache.commons.lang.ClassUtils;

public class Sounds {

	private final String TAG = "DEBUG -- "+ClassUtils.getShortClassName(getClass());
	private Context mContext = null;
	
	public static Ringtone soundSwipe;
	/**
	 * Minimum gap in milliseconds between plays; lastFx holds the time of the last play.
	 */
	public static long THRESHOLD_MILLIS = 500;
	public static long lastFx = 0;
	public static Field mAudioField=null;
	public static MediaPlayer mAudio=null;
	
	public Sounds(Context aContext)  { 
		mContext = aContext; 
		Uri uri = Uri.parse("android.resource://" + aContext.getPackageName() + "/raw/cameraclick"); 
		soundSwipe = RingtoneManager.getRingtone(mContext.getApplicationContext(), uri); 
		soundSwipe.setStreamType(AudioManager.STREAM_MUSIC);
		findMediaPlayer(soundSwipe);
	}
	
	public static void soundFX_carousel() {
		if (soundSwipe!=null && soundSwipe.isPlaying()==false) {
			Calendar c = Calendar.getInstance();
			long now = c.getTimeInMillis();
			// With lastFx at 1000, a call at 1400 is skipped because 400 is not above 500, while a
			// call at 1501 plays and becomes the new lastFx.
			if (now - lastFx > THRESHOLD_MILLIS) {
				lastFx = now;
				soundSwipe.play();
			}
		}
	}
	
	// Reads the ringtone's private "mAudio" MediaPlayer via reflection
	private void findMediaPlayer(Ringtone rt) {
		Class rtClass = rt.getClass();
		Field[] rtFields = rtClass.getDeclaredFields();
		
		for (int i=0; i<rtFields.length; i++) {
			// If no declared field has this name, mAudioField and mAudio keep their earlier
			// values.
			if (rtFields[i].getName().equals("mAudio")) {
				mAudioField = rtFields[i];
				mAudioField.setAccessible(true);
				try {
					mAudio = (MediaPlayer)mAudioField.get(rt);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return;
				}
				if (mAudio != null) {
					mAudio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
						}
					});	
				}
				break;
			}
		}
	}	
}
