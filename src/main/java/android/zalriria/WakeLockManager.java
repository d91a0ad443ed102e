package android.zalriria;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Keeps the screen on and dismisses the keyguard, only above Honeycomb. On older levels nothing is
 * acquired and release() does nothing.
 */
public class WakeLockManager {

	Context context = null;
	PowerManager.WakeLock w_lock;
	PowerManager pm;
	KeyguardManager km;
	KeyguardManager.KeyguardLock keyguardLock;
	boolean initialized = false;

	public WakeLockManager(Context context) {
		
		if (context != null) {
			
        // Get the version of the SDK
			SDKConfig os_version = new SDKConfig(context);
 
			if (SDKConfig.sdkVersion() > Build.VERSION_CODES.HONEYCOMB) {
			
				this.context = context;
				pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
				// FULL_WAKE_LOCK keeps the screen and keyboard bright. ACQUIRE_CAUSES_WAKEUP turns
				// the screen on as the lock is taken. It is acquired without a timeout, so it is
				// held until release().
				w_lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
				if (pm != null) {
		            w_lock.acquire();
		        }
				
				km = (KeyguardManager) context.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
	            keyguardLock = km.newKeyguardLock("TAG");
	            // The keyguard lock is kept in a field so that release() can re-enable the
	            // keyguard.
	            keyguardLock.disableKeyguard();
	            
	            initialized = true;
			}
		}		
	}
	
	/**
	 * Releases the wake lock and re-enables the keyguard. A second call would release an already released wake lock,
	 * which throws.
	 */
	public void release() {

		if (initialized) {
            
			if (w_lock != null) {
				w_lock.release();
			}
			if (keyguardLock != null) {
				keyguardLock.reenableKeyguard();
			}
		}	
	}
}
