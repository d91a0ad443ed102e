/*
 * A Vector of Child records built from a server reply. parse expects an object with a boolean
 * "status" and a "data" array, and appends one Child for each array entry.
 */
package com.zalriria.common.child;

import android.util.Log;

import com.zalriria.common.misc.ProfileUri;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildVector extends Vector<Child>{
	
	public static final String TAG = "DEBUG--Child Vector";
	public static final long serialVersionUID = 100000;
	
	public ChildVector() {
		super();
	}
	
	/**
	 * Appends to any children already held. Each entry must have childname, childid and parentid;
	 * a missing one ends parsing with false, and entries added before it stay in the list. Each
	 * optional field has its own catch, so an absent one is skipped. A non-numeric age throws
	 * NumberFormatException, which only the outer catch handles.
	 */
	public boolean parse(String json) {
		
		boolean retstatus = false;
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			retstatus = jsonObject.getBoolean("status");
			
			// When status is false, nothing is added and false is returned.
			if ( retstatus == true ) {
				
				JSONArray jsonChildren = jsonObject.getJSONArray("data");
				String val;
				
				for (int i=0, l = jsonChildren.length();i< l;i++) {
					Child tChild = new Child(jsonChildren.getJSONObject(i).getString("childname"),
							            jsonChildren.getJSONObject(i).getString("childid"),
							            jsonChildren.getJSONObject(i).getString("parentid")
									   );
					
					try {
						if ( (val = jsonChildren.getJSONObject(i).getString(Child.KEY_CHILD_DOB)) != null) tChild.dob(val);
					} catch (JSONException e) {};
					
					try {
						if ( (val = jsonChildren.getJSONObject(i).getString(Child.KEY_CHILD_GENDER)) !=  null) tChild.gender(val);  
					} catch (JSONException e) {}; 
					
					try {
						if ( (val = jsonChildren.getJSONObject(i).getString(Child.KEY_CHILD_UPDATED_AT)) !=  null) tChild.updated_at(val);  
					} catch (JSONException e) {}; 
					try {									
						if ( (val = jsonChildren.getJSONObject(i).getString(Child.KEY_CHILD_CREATED_AT)) !=  null) tChild.created_at(val);  
					} catch (JSONException e) {}; 
					
					try {									
						if ( (val = jsonChildren.getJSONObject(i).getString(Child.KEY_CHILD_AGE)) !=  null) tChild.age(Integer.parseInt(val));  
					} catch (JSONException e) {}; 
					
					try {
						if ( (val = jsonChildren.getJSONObject(i).getString(Child.KEY_CHILD_PROFILE_IMAGE)) != null) {
							JSONObject jo = new JSONObject(val);
							ProfileUri uri = new ProfileUri(jo.getString("filename"),jo.getString("folder_path"),jo.getString("full_image_path")); 
							tChild.profile_image(uri);
						}
					} catch (JSONException e) {};
					
					try {
						if  ( (val = jsonChildren.getJSONObject(i).getString(Child.KEY_CHILD_FASTFILL)) != null) 
						{
							// Boolean parsing yields true only for a case-insensitive "true"; any
							// other text stores "false".
							tChild.fastFill(new Boolean(val).booleanValue());
						}
					} catch (JSONException e) {};
					
					this.add(tChild);
				}
			}
		} catch(Exception jsone) {
			
			// Any exception, not only a JSON error, ends up here and makes parse return false.
			Log.d(TAG,"Malformed JSON [" + jsone +"]");
			jsone.printStackTrace();
			return(false);
		}
		return(retstatus);
	}
}
