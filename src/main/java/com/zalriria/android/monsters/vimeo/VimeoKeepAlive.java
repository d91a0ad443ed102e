package com.zalriria.android.monsters.vimeo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.ClassUtils;

/**
 * Manages the sending of keep alive webclient packets to Vimeo.
 */
public class VimeoKeepAlive {

  private final String      TAG                                = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
  public static boolean     DEBUG                              = false;
  private static int        UPDATE_SECONDS                     = 5;
  /**
   * 5 * 1024000 = 5,120,000 bytes.
   */
  private static int        MIN_BYTES_BETWEEN_KEEP_ALIVE       = UPDATE_SECONDS * 1024000;
  /**
   * 6 * 5 = 30 seconds.
   */
  private static int        MIN_SECONDS_BETWEEN_KEEP_ALIVE     = 6 * UPDATE_SECONDS;

  // hardcoded constants
  private static final String HEADER_USER_AGENT          = "User-Agent";
  private static final String HEADER_USER_AGENT_VALUE    = "Android Mozilla/5.0 AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";

  private static final int    MSG_SET_THREAD             = 101;

  Context                     mContext                   = null;
  String                      mTargetUrl                 = null;                          // url of service we'll
                                                                                           // call (ie.
                                                                                           // player.vimeo.com/...)
  String                      mSignature                 = null;                          // extracted signature
  String                      mClipId                    = null;                          // extracted clip id
  String                      mKeepAliveUrl              = null;                          // Full keep alive URL
  URL                         mKeepAliveURL              = null;
  KeepAliveTask               mTask                      = null;                          // Async doing the work
  int                         mUpdateMillis              = UPDATE_SECONDS * 1000;         // update every few
                                                                                           // seconds
  public int                  mLoopCounter               = 0;
  private long                mStartTime                 = 0;
  private long                mLastKeepAliveSent         = 0;
  private Thread              mWorkThread                = null;                          // thread keep alive is
                                                                                           // running on
  HttpURLConnection           mUrlConnection             = null;
  CookieHandler               mCookieHandler             = null;
  private int                 mLastReportedBytes         = 0;
  private int                 mCurrentBytes              = 0;
  private Handler             mHandler                   = null;
  private boolean             mTesting                   = false;                         // True if we don't actually
                                                                                           // send to a real URL
  private boolean             mKeepRunning               = false;                         // True if we're running
                                                                                           // our loop.

  /**
   * Constructor
   * 
   * @param aContext
   */
  public VimeoKeepAlive(Context aContext) {
    this.mContext = aContext;
    mStartTime = Calendar.getInstance().getTimeInMillis();
  }

  /**
   * Set the URL for the service that wants us to send keep alives (ie. http://player.vimeo.com/)
   * 
   * @param aTargetUrl
   * @throws IOException
   */
  public void setTargetURL(String aTargetUrl) throws IOException {

    this.mTargetUrl = aTargetUrl;

    // The argument is ignored for the endpoint; the target URL only selects which browser cookies
    // are copied.
    this.mKeepAliveUrl = "https://player.vimeo.com/log/partial";

    try {
      this.mKeepAliveURL = new URL(mKeepAliveUrl);
    } catch (MalformedURLException e) {
      this.mTargetUrl = null;
      this.mKeepAliveURL = null;

      throw new IOException("Invalid URL [" + mKeepAliveUrl + "] [" + e + "]");
    }
  }

  public String getTargetURL() {
    return this.mTargetUrl;
  }

  /**
   * Bypass the Target URL and just set the Keep Alive URL
   * 
   * @param aKeepAliveUrl
   * @throws IOException
   */
  public void setKeepAliveUrl(String aKeepAliveUrl) throws IOException {
    this.mKeepAliveUrl = aKeepAliveUrl;
    try {
      this.mKeepAliveURL = new URL(mKeepAliveUrl);
    } catch (MalformedURLException e) {
      this.mTargetUrl = null;
      this.mKeepAliveURL = null;

      throw new IOException("Invalid URL [" + mKeepAliveUrl + "] [" + e + "]");
    }
  }

  public String getKeepAliveUrl() {
    return this.mKeepAliveUrl;
  }

  /**
   * Set the signature needed for keep alive packets
   * 
   * @param aSignature
   */
  public void setSignature(String aSignature) {
    this.mSignature = aSignature;
  }

  public String getSignature() {
    return this.mSignature;
  }

  /**
   * Set the ClipId needed for keep alive packets.
   * 
   * @param aClipId
   */
  public void setClipId(String aClipId) {
    this.mClipId = aClipId;
  }

  public String getClipId() {
    return this.mClipId;
  }

  /**
   * Return our running state
   */
  public boolean getIsRunning() {
    return this.mKeepRunning;
  }

  /**
   * @return the thread the keep alive loop runs on
   */
  public Thread getThread() {
    return this.mWorkThread;
  }

  /**
   * Set test mode where an actual URL connection is not created and packets aren't sent.
   */
  public void setTestMode() {
    this.mTesting = true;
  }

  /**
   * Used to force us into a keep alive call.
   */
  public void updateProgress(int bytes) {
    this.mCurrentBytes = bytes;

    // Fires only past 5 * 5,120,000 = 25,600,000 bytes since the last report, well above the
    // throttle in sendKeepAlive, so the forced send is never skipped.
    if (bytes - mLastReportedBytes > (MIN_BYTES_BETWEEN_KEEP_ALIVE * 5)) {
      fireKeepAlive();
    }
  }

  /**
   * Start the keep alive process.
   */
  public boolean start() {
    boolean started = false;
    if (preflight()) {
      mTask = new KeepAliveTask();

      if (DEBUG)
        Log.i(TAG, "   ^^^ Executing Keep Alive Thread   ===>  Thread [" + Thread.currentThread().getName() + "]");
      mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

      started = true;
    }
    return started;
  }

  /**
   * Do a quick send-now.
   */
  public boolean fireKeepAlive() {
    // While the loop runs, interrupting cuts its sleep short so the next pass sends at once.
    // Otherwise the send happens on the caller's thread.
    Thread worker = this.mWorkThread;
    if (worker != null) {
      worker.interrupt();
    } else {
      sendKeepAlive();
      this.mLastReportedBytes = this.mCurrentBytes;
    }

    return true;

  }

  /**
   * Check Parameters and settings before kicking off the processing task, return true if we're good!
   */
  public boolean preflight() {
    boolean ready = false;

    Log.w(TAG, "  ^^^ Starting KeepAlive Thread");


    // Floor of 100 ms between sends.
    if (this.mUpdateMillis < 100) {
      Log.e(TAG, "Update Milliseconds are too small [" + this.mUpdateMillis + "]");
      tidyUpOnExit();
    } else if (this.mKeepAliveUrl == null) {
      Log.e(TAG, "Keep Alive URL is null!");
      tidyUpOnExit();
    } else if (this.mSignature == null) {
      Log.e(TAG, "Signature is null!");
      tidyUpOnExit();
    } else if (this.mClipId == null) {
      Log.e(TAG, "ClipId is null!");
      tidyUpOnExit();
    } else {
      ready = true;
      // Set only once the checks pass; only stop() or a failed send clears it.
      this.mKeepRunning = true;

      // setup cookie
      if (!mTesting)
        setupCookies();
    }

    return ready;
  }

  /**
   * Stop the keep alive process.
   */
  public void stop() {
    this.mKeepRunning = false;
    if (this.mTask != null) {
      // cancel(true) interrupts the worker, so a sleeping loop sees the cleared flag at once
      // instead of after up to mUpdateMillis.
      this.mTask.cancel(true);
    }
  }

  /**
   * Set the number of Milliseconds between keep alive sends. 5000 by default.
   * 
   * @param millis
   */
  public void setUpdateMillis(int millis) {
    this.mUpdateMillis = millis;
  }

  public int getUpdateMillis() {
    return this.mUpdateMillis;
  }

  /**
   * Return the signature found in a query parameter. Needed to do keep-alive.
   * 
   * @param path
   *          URL path
   */
  public static String extractSignature(String path) {
    String ret = null;
    if (path != null && path.length() >= 1) {
      StringTokenizer st = new StringTokenizer(path, "&");
      while (st.hasMoreTokens()) {
        String nt = st.nextToken();
        if (nt.contains("sig=")) {
          // The first token containing "sig=" wins; the value is everything after its first '='.
          // Example: "clip_id=42&sig=ab12" gives "ab12". A null or empty path, or no match,
          // returns null.
          ret = nt.substring(nt.indexOf('=') + 1);
          break;
        }
      }
    }
    return ret;
  }

  /**
   * Return the clip id found in a query parameter. Needed to do keep-alive.
   * 
   * @param path
   *          URL path
   */
  public static String extractClipId(String path) {
    String ret = null;
    if (path != null && path.length() >= 1) {
      StringTokenizer st = new StringTokenizer(path, "&");
      while (st.hasMoreTokens()) {
        String nt = st.nextToken();
        if (nt.contains("clip_id=")) {
          // Example: "clip_id=42&sig=ab12" gives "42". A null or empty path, or no match, returns
          // null.
          ret = nt.substring(nt.indexOf('=') + 1);
          break;
        }
      }
    }
    return ret;
  }

  /**
   * Build and send the keep alive packet
   */
  private boolean sendKeepAlive() {
    boolean ok = true;
    // Holds epoch milliseconds despite its name.
    long nowSeconds = Calendar.getInstance().getTimeInMillis();
    // mLastKeepAliveSent starts at 0, so the first call sees a huge gap and always passes the
    // throttle.
    int secondsSinceLast = (int) ((nowSeconds - this.mLastKeepAliveSent) / 1000);
    int elapsedSeconds = (int) ((nowSeconds - this.mStartTime) / 1000);
    int bytesSinceLast = mCurrentBytes - mLastReportedBytes;
    // Throttle. Nothing is sent until 5,120,000 bytes or 30 seconds have passed since the last
    // send, yet ok stays true so the loop keeps sleeping. At the 5 s default the loop sends about
    // every sixth pass.
    if (bytesSinceLast < MIN_BYTES_BETWEEN_KEEP_ALIVE && secondsSinceLast < MIN_SECONDS_BETWEEN_KEEP_ALIVE) {
      // packet too small to matter yet
    } else if (mKeepAliveURL == null) {
      Log.e(TAG, "Cannot send KeepAlive, URL is null!");
      ok = false;
    } else {
      DataOutputStream dataout = null;
      BufferedReader in = null;

      try {
        mUrlConnection = (HttpURLConnection) mKeepAliveURL.openConnection();

        if (mUrlConnection == null) {
          Log.e(TAG, "Connection is null, aborting send");
          ok = false;
        } else {
          mUrlConnection.setRequestMethod("POST");
          mUrlConnection.setDoOutput(true);
          mUrlConnection.setDoInput(true);
          mUrlConnection.setUseCaches(false);
          mUrlConnection.setAllowUserInteraction(false);

          mUrlConnection.setRequestProperty(HEADER_USER_AGENT, HEADER_USER_AGENT_VALUE);
          mUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          mUrlConnection.setRequestProperty("Origin", "https://vimeo.com");
          mUrlConnection.setRequestProperty("Referer", "https://vimeo.com/" + mClipId);
          mUrlConnection.setRequestProperty("Connection", "keep-alive");
          mUrlConnection.setRequestProperty("Host", "player.vimeo.com");

          String quality = "hd";
          // Values are joined without URL encoding; the signature must already be form-safe.
          // seconds counts from construction, not from start().
          String encodedData = "request_signature=" + this.mSignature + "&seconds=" + elapsedSeconds + "&quality="
              + quality;

          // Test mode skips all network I/O but still updates the timestamp and byte baseline, so
          // throttling behaves the same.
          if (!mTesting) {
            dataout = new DataOutputStream(mUrlConnection.getOutputStream());
            // Output the stream
            dataout.writeBytes(encodedData);

            // Forces the request to complete. A non-2xx status makes getInputStream below throw
            // IOException, so the send reports failure and the background loop stops.
            mUrlConnection.getResponseCode();

            // Read and echo the response
            in = new BufferedReader(new InputStreamReader(mUrlConnection.getInputStream()), 8096);

            String line;
            while ((line = in.readLine()) != null) {
              System.out.println(line);
            }
            in.close();
          }
          mLastKeepAliveSent = Calendar.getInstance().getTimeInMillis();
          mLastReportedBytes = mCurrentBytes;

          mUrlConnection.disconnect();
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        // Any failure returns false, which ends the background loop.
        ok = false;
      } catch (ProtocolException e) {
        e.printStackTrace();
        ok = false;
      } catch (IOException e) {
        e.printStackTrace();
        ok = false;
      } finally {
        if (dataout != null) {
          try {
            dataout.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (mUrlConnection != null) {
          mUrlConnection.disconnect();
        }
      }
    }
    return ok;
  }

  /**
   * Close Connections and reset task for next instance.
   */
  private void tidyUpOnExit() {
    if (mUrlConnection != null) {
      mUrlConnection.disconnect();
    }

    // set to null so we can restart (hopefully)
    mTask = null;
  }

  /**
   * Copy Cookies from Webkit browser.
   */
  private void setupCookies() {
    CookieManager mWKCookieManager = CookieManager.getInstance();
    java.net.CookieManager mCookieManager = new java.net.CookieManager();
    // Replaces the process-wide default handler on every preflight. HttpURLConnection uses it, so
    // the copied cookies go out with each POST.
    CookieHandler.setDefault(mCookieManager);

    if (mWKCookieManager != null) {
      String c = mWKCookieManager.getCookie(mTargetUrl);
      // With no browser cookies for the target URL, the freshly installed store stays empty.
      if (c == null) {
        return;
      }
      URI aUri = null;

      try {
        aUri = new URI("https://player.vimeo.com");
      } catch (URISyntaxException e) {
        Log.e(TAG, "Problem setting up URI [" + e + "]");
        return;
      }

      // nv pairs separated by semis
      StringTokenizer tok = new StringTokenizer(c);
      while (tok.hasMoreTokens()) {
        String aTok = tok.nextToken();
        String key = aTok.substring(0, aTok.indexOf('='));
        String val = aTok.substring(aTok.indexOf('=') + 1, (aTok.indexOf(';') > 0 ? aTok.indexOf(';') : aTok.length()));
        if (key != null && val != null) {
          HttpCookie cookie = new HttpCookie(key, val);
          cookie.setDomain(".vimeo");
          cookie.setVersion(0);
          cookie.setPath("/");
          // 100000 seconds, about 27.8 hours.
          cookie.setMaxAge(100000);
          mCookieManager.getCookieStore().add(aUri, cookie);
        }
      }
    }
  }

  private void tossCookies() {
    Log.w(TAG, "  >>> Tossing Cookies");
    CookieHandler hand = CookieHandler.getDefault();
    Map<String, List<String>> map = null;
    try {
      map = hand.get(new URI("https://player.vimeo.com"), mUrlConnection.getHeaderFields());
    } catch (IOException e) {
      e.printStackTrace();
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }
    for (String key : map.keySet()) {
      Log.w(TAG, "     >>> Key [" + key + "]");
      for (String cook : map.get(key)) {
        Log.w(TAG, "       >>> cookie [" + cook + "]");
      }
    }
  }

  /**
   * Sends, then sleeps mUpdateMillis, until stopped or a send fails. mLoopCounter also counts
   * interrupted passes.
   */
  private class KeepAliveTask extends AsyncTask<String, URL, String> {

    @Override
    protected String doInBackground(String... params) {
      // Recorded so fireKeepAlive can wake the sleep; it is cleared when the loop ends.
      mWorkThread = Thread.currentThread();
      mWorkThread.setName("VimeoKeepAlive");
      while (mKeepRunning) {
        try {
          if (sendKeepAlive()) {
            Thread.sleep(mUpdateMillis);
          } else {
            mKeepRunning = false;
            break;
          }
        } catch (InterruptedException e) {}
        mLoopCounter++;
      }
      mWorkThread = null;
      tidyUpOnExit();

      return null;
    }
  }
}
