/*
 * Receives the resulting stream Uri once a query posts its result.
 */
package com.zalriria.android.monsters.youtube;

import android.net.Uri;

interface QueryYouTubeDelegate {

	public void onPostResult(Uri streamUri);

}
