package com.zalriria.android.monsters.web;

import android.content.Context;
import android.util.Log;

import com.zalriria.common.misc.ScreenDimensions;

/**
 * Chooses page-specific JavaScript, returned as a "javascript:" URL for loading into the WebView.
 */
public class WebContentFilter {	
	public static boolean DEBUG = false;
	
	//Private Data Access Objects
	Context mContext = null;
	ScreenDimensions mScreenDimensions = null;
	
	/**
	 * Contructor for WebContentFilter
	 * 
	 * @param aContext
	 */
	public WebContentFilter(Context aContext) {
		this.mContext = aContext;
		this.mScreenDimensions = new ScreenDimensions (mContext); 
	}
	
	/**
	 * Determines what Javascript to inject into the WebView based on the URL
	 * passed into the method.
	 * 
	 * @param url 
	 * 				Name of the web page
	 * @return A string of JavaScript statement to be run on the web page
	 */
	public String jsInjection(String url) {
		String script = null; // stays null if there is no javascript to inject
		// Blast Effect and Castle Solitaire must match the whole URL, ignoring case. Coconut Beach
		// matches by prefix.
		String blast_effect_url = "https://flash-arcade.example/blast-effect/";
		String castle_solitaire_url = "http://m.gamesgames.com/game/Castle+Solitaire/en_US/index.html";
		String coconut_beach_url = "http://m.gamesgames.com/game/en_US/Coconut+Beach";
		
		// Null or empty URLs get no script.
		if (url == null || (url != null && url.length() < 1))
			return script;
		
		//We have a URL worth looking at .. let's see what works
		if (DEBUG)
			Log.d("DEBUG -- WebContentFilter", "entering 'ContentFilter' with url: " + url);

		// The zoom is the inline height of divs[1] divided by that of divs[2], or divs[3] when
		// divs[2] has no height set. For example, 900px / 600px gives a zoom of 1.5. Ratios of 1
		// or below leave the page unchanged.
		if(url.equalsIgnoreCase(castle_solitaire_url)) {
			//script scales the page body by the ratio of two div heights.
			script = "javascript:(window.onload = function() { var div = document.createElement(\"div\");"+
			"div.id = \"redDiv\";"+ 
			"div.style.width = \"500px\";"+
			"div.style.height = \"150px\";"+
			"div.style.background = \"red\";"+
			"div.style.color = \"white\";"+
			"div.style.fontSize = \"10px\";"+ 
			"var divs = document.getElementsByTagName('div');"+
			"divs[2].style.float = \"left\";"+
			"var firstHeight = (divs[1].style.height).substring(0, ((divs[1].style.height).length - 2));" + // takes the height of the div 1 tag and trims off the 'px' so this number can be used to calculate scale
			"var secondHeight;" +
			"if((divs[2].style.height).length > 2) { "+ // Checks whether divs[2] has a height set
				"secondHeight = (divs[2].style.height).substring(0, ((divs[2].style.height).length - 2)); "+ // cuts the px off of divs[2]'s height so it can be a divisor for the scaler
			"}else { "+
				"secondHeight = (divs[3].style.height).substring(0, ((divs[3].style.height).length - 2)); "+ // cuts the px off of divs[3]'s height so it can be a divisor for the scaler
			"}"+
			"var scaler = ((firstHeight)/secondHeight);"+ // just some quick division to create a scalar for the page
			"if(scaler > 1) { "+ // only zoom in when the scaler is above 1
				"document.body.style.zoom = scaler; "+
			"}})";
		} else if (url.equalsIgnoreCase(blast_effect_url)) {
			//Remove the ad banner and enlarge the page on wide screens
			if (mScreenDimensions.mScreenWidth >= 1024 ) {
				// Screens 1024 px or wider get the script. Narrower screens return null.
				Log.d("DEBUG -- WebContentFilter", "greater than 1024 --> "+mScreenDimensions.mScreenWidth);
				script = "javascript:(function() {var divs = document.getElementsByTagName('div');if(divs[0].className == \"ad-banner\") {divs[0].parentNode.removeChild(divs[0]);}document.body.style.zoom = 1.3;}) ()";
			} else {
				Log.d("DEBUG -- WebContentFilter", "less than 1000 --> "+mScreenDimensions.mScreenWidth);
			}
		} 
		else if(url.startsWith(coconut_beach_url)) {
			// Logs the viewport and game iframe sizes to the console
			script = "javascript:(function() {var vp = document.getElementsByName('viewport');"+
			"console.log('Viewport size is ['+vp[0].getAttribute('content')+']');"+
			"var frm = document.getElementsByClassName('gameiframe');"+
			"console.log('iFrame size is ['+frm[0].getAttribute('width')+'] ['+frm[0].getAttribute('height')+']');"+
			"}) ()";

		}


		return script;
	}
	
	
}
