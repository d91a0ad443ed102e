/*
 * An in-memory child record kept as a String-keyed map whose keys are the database column names,
 * so a Child can be filled from server JSON and read back by key. Each setter replaces one entry
 * and each getter casts that entry back to its type. Dates, age and the fast-fill flag are stored
 * as text; age() and fastFill() convert that text on every read. The profile image is stored as a
 * JSON string, and profile_image() turns it back into a ProfileUri or falls back to a default
 * image chosen by gender().
 */
package com.zalriria.common.child;

import com.zalriria.common.misc.ProfileUri;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The child objects represents an entry in the database as well
 * as the model for an in memory representation.
 */
public class Child extends HashMap<String, Object> {
	
	//=========================================================
	// Static Variables 
	//=========================================================
	
	public static final String KEY_CHILD_ID        = "childid";
	public static final String KEY_CHILD_NAME      = "childname"; // This is the name
	public static final String KEY_CHILD_PARENT_ID = "parentid";  // The parent for this child
	public static final String KEY_CHILD_DOB       = "dob";       // Date of Birth 
	public static final String KEY_CHILD_GENDER    = "gender";    // Gender  
	public static final String KEY_CHILD_FASTFILL  = "fastfill";  // LIB Fastfill Setting 
	public static final String KEY_CHILD_CREATED_AT = "created_at";  
	public static final String KEY_CHILD_UPDATED_AT = "updated_at";  
	public static final String KEY_CHILD_PROFILE_IMAGE = "profile_image";  
	/**
	 * Age is stored as decimal text, not as an Integer, so the map holds only strings apart from
	 * what is put in directly.
	 */
	public static final String KEY_CHILD_AGE        = "age";
	
	public static final String CHILD_GENDER_MALE    = "male";
	public static final String CHILD_GENDER_FEMALE  = "female";
	
	/**
	 * These default image locations are used only by profile_image() when no image is stored; each
	 * full path is the folder, a slash and the file name.
	 */
	public static final String defaultProfileImgUNKFolder = "res/drawable/default";
	public static final String defaultProfileImgUNKFname  = "icon_default.png";
	public static final String defaultProfileImgUNKFull   = defaultProfileImgUNKFolder + "/" + defaultProfileImgUNKFname;
	
	public static final String defaultProfileImgBoyFolder = "res/drawable/default";
	public static final String defaultProfileImgBoyFname  = "icon_boy.png";
	public static final String defaultProfileImgBoyFull   = defaultProfileImgBoyFolder + "/" + defaultProfileImgBoyFname;
	
	public static final String defaultProfileImgGirlFolder = "res/drawable/default";
	public static final String defaultProfileImgGirlFname  = "icon_girl.png";
	public static final String defaultProfileImgGirlFull   = defaultProfileImgGirlFolder + "/" + defaultProfileImgGirlFname;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Puts the three identifying values into the map as given; HashMap accepts null values, so a
	 * null argument is stored as a null entry.
	 */
	public Child(String name, String id, String parent ) {
		super();
		
		this.remove(Child.KEY_CHILD_NAME);
		this.put   (Child.KEY_CHILD_NAME, name);
		this.remove(Child.KEY_CHILD_ID);
		this.put   (Child.KEY_CHILD_ID,   id );
		this.remove(Child.KEY_CHILD_PARENT_ID);
		this.put   (Child.KEY_CHILD_PARENT_ID, parent);
	}
	
	public Child() {
		super();
		// The no-argument form gives the record a preset child id string; name and parent id stay
		// absent, so their getters return null.
		this.put(Child.KEY_CHILD_ID, "3639");
	}
	
	public void name(String aText) {
		this.remove(Child.KEY_CHILD_NAME);
		this.put   (Child.KEY_CHILD_NAME, aText);
	}
	
	public String name() {
		return ((String) this.get(Child.KEY_CHILD_NAME));
	}
	
	public void childId (String aText) {
		this.remove(Child.KEY_CHILD_ID);
		this.put   (Child.KEY_CHILD_ID, aText);
	}
	
	public String childId() {
		return((String) this.get(Child.KEY_CHILD_ID));
	}
	
	public void parentId(String aText) {
		this.remove(Child.KEY_CHILD_PARENT_ID);
		this.put   (Child.KEY_CHILD_PARENT_ID, aText);
	}
	
	public String parentId() {
		return((String) this.get(Child.KEY_CHILD_PARENT_ID));
	}
	
	public void dob(String aText) {
		this.remove(Child.KEY_CHILD_DOB);
		this.put   (Child.KEY_CHILD_DOB, aText);
	}
	
	public String dob() {
		return((String) this.get(Child.KEY_CHILD_DOB));
	}
	
	/**
	 * Only a case-insensitive match on male or female is stored, and always in the lowercase
	 * canonical form, so "MALE" becomes "male". Any other text leaves the earlier value in place,
	 * and a null argument throws NullPointerException.
	 */
	public void gender(String aText) {
		if( aText.equalsIgnoreCase(CHILD_GENDER_MALE)) {
			this.remove(Child.KEY_CHILD_GENDER);
			this.put   (Child.KEY_CHILD_GENDER, CHILD_GENDER_MALE);
		}
		else if ( aText.equalsIgnoreCase(CHILD_GENDER_FEMALE)) {
			this.remove(Child.KEY_CHILD_GENDER);
			this.put   (Child.KEY_CHILD_GENDER, CHILD_GENDER_FEMALE);
		}
	}
	
	public String gender() {
		return((String) this.get(Child.KEY_CHILD_GENDER));
	}
	
	/**
	 * The flag is always stored as the text "true" or "false" so that all three overloads and the
	 * getter agree on one form.
	 */
	public void fastFill(boolean aText) {
		this.remove(Child.KEY_CHILD_FASTFILL);
		this.put   (Child.KEY_CHILD_FASTFILL, ((aText) ? "true" : "false"));
	}
	
	/**
	 * Only exactly 1 counts as true; for example 2 or -1 stores "false".
	 */
	public void fastFill(int aText) {
		this.remove(Child.KEY_CHILD_FASTFILL);
		this.put   (Child.KEY_CHILD_FASTFILL, ((aText == 1) ? "true" : "false"));
	}
	
	public void fastFill(String aText) {
		this.remove(Child.KEY_CHILD_FASTFILL);
		this.put   (Child.KEY_CHILD_FASTFILL, ((aText.equalsIgnoreCase("true") == true) ? "true" : "false"));
	}
	
	/**
	 * Reads the stored text back as a Boolean; if the flag was never set, the cast value is null
	 * and the call throws NullPointerException.
	 */
	public Boolean fastFill() {
		return( (((String) this.get(Child.KEY_CHILD_FASTFILL)).equalsIgnoreCase("true")) ? true : false);
	}

	/**
	 * Converts the number to text before storing, for example 7 becomes "7", so age() can parse it
	 * back.
	 */
	public void age(int aText) {
		String tempStr =  new Integer(aText).toString();
		this.remove(Child.KEY_CHILD_AGE);
		this.put   (Child.KEY_CHILD_AGE, tempStr);
	}
	
	public void age(String aText) {
		this.remove(Child.KEY_CHILD_AGE);
		this.put   (Child.KEY_CHILD_AGE, aText);
	}
	
	/**
	 * Throws NumberFormatException when age was never set or holds non-numeric text.
	 */
	public int age() {
		String ret = (String) this.get(Child.KEY_CHILD_AGE);
		return (Integer.parseInt(ret));
	}
	
	public void created_at(String aText) {
		this.remove(Child.KEY_CHILD_CREATED_AT);
		this.put   (Child.KEY_CHILD_CREATED_AT, aText);
	}
	
	public String created_at() {
		return((String) this.get(Child.KEY_CHILD_CREATED_AT));
	}
	
	public void updated_at(String aText) {
		this.remove(Child.KEY_CHILD_UPDATED_AT);
		this.put   (Child.KEY_CHILD_UPDATED_AT, aText);
	}
	
	public String updated_at() {
		return((String) this.get(Child.KEY_CHILD_UPDATED_AT));
	}
	
	/**
	 * Serializes the ProfileUri through the JSONObject constructor and stores the resulting text;
	 * profile_image() later reads it back expecting the keys filename, folder_path and
	 * full_image_path.
	 */
	public void profile_image(ProfileUri aProfile) {
		this.remove(Child.KEY_CHILD_PROFILE_IMAGE);
		JSONObject jo = new JSONObject(aProfile);
		this.put   (Child.KEY_CHILD_PROFILE_IMAGE, jo.toString());
	}
	
	public void profile_image(String aFilename, String aFolder, String aFull) {
		// The old value is removed before the JSON is built, so if building fails the key ends up
		// absent and the getter falls back to a default.
		this.remove(Child.KEY_CHILD_PROFILE_IMAGE);
		JSONObject jo = new JSONObject();
		try {
			jo.accumulate("filename", aFilename);
			jo.accumulate("folder_path", aFolder);
			jo.accumulate("full_image_path", aFull);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		this.put   (Child.KEY_CHILD_PROFILE_IMAGE, jo.toString());
	}
	
	/**
	 * Returns the stored image, or a default when none is stored or the stored text is "{}". With
	 * gender "female" and no image, the result is icon_girl.png in res/drawable/default. If the
	 * stored text is not valid JSON or lacks one of the three fields, the JSONException is caught
	 * and null is returned.
	 */
	public ProfileUri profile_image() {
		JSONObject jo = null;
		ProfileUri uri = null;
		try {
			if ( get(KEY_CHILD_PROFILE_IMAGE) != null) 
				jo = new JSONObject((String) this.get(KEY_CHILD_PROFILE_IMAGE));
			// The null test on jo comes first, so the cast-and-compare never runs on a missing
			// entry.
			if ( jo == null || ((String) this.get(KEY_CHILD_PROFILE_IMAGE)).equalsIgnoreCase("{}"))  {
				// Provide a default
				String gender = gender();
				
				if ( gender == null) {
					uri = new ProfileUri(defaultProfileImgUNKFname, defaultProfileImgUNKFolder, defaultProfileImgUNKFull);
				}
				else if ( gender.equalsIgnoreCase("male") ) {
					uri = new ProfileUri(defaultProfileImgBoyFname, defaultProfileImgBoyFolder, defaultProfileImgBoyFull);
				}
				else if ( gender.equalsIgnoreCase("female") ) {
					uri = new ProfileUri(defaultProfileImgGirlFname, defaultProfileImgGirlFolder, defaultProfileImgGirlFull);
				}
				else {
					uri = new ProfileUri(defaultProfileImgUNKFname, defaultProfileImgUNKFolder, defaultProfileImgUNKFull);
				}
			}
			else {
				uri = new ProfileUri(jo.getString("filename"),jo.getString("folder_path"),jo.getString("full_image_path")); 
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return(uri);
	}
		
}
