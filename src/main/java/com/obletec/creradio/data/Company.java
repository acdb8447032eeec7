/*
 * Parses a company with its title, logo, optional banner and track list, and orders companies so
 * that titles starting with a digit come after all others. Tracks parsed with the company get ids
 * of zero or below and carry the company title. An index value, set only through setIndex, turns
 * an entry into a section header.
 */
package com.obletec.creradio.data;

import com.obletec.creradio.App;
import com.obletec.utils.JSON;
import com.obletec.utils.data.Entity;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Company extends Entity {
	protected String	title;
	protected String	imageUrl;
	protected Banner	banner;
	protected List<Track>	tracks;
	protected String	index;
	private static Pattern numberPattern = Pattern.compile("[0-9]");
	/**
	 * Within each group, titles are ordered by a Collator for App.getLocale(); e.g. "Zeta" sorts
	 * before "7 Days".
	 */
	public static Comparator<Company> comparator = new Comparator<Company>()
	{
	    public int compare(Company entry1, Company entry2) {
	    	boolean n1 = startsFromNumber(entry1.title);
	    	boolean n2 = startsFromNumber(entry2.title);
	        if( n1 && !n2 ) {
	        	return 1;
	        } else if(n1 && n2) {
	        	return Collator.getInstance(App.getLocale()).compare(entry1.title, entry2.title);
	        } else if(!n1 && !n2) {
	        	return Collator.getInstance(App.getLocale()).compare(entry1.title, entry2.title);
	        }else if(!n1 && n2) {
	        	return -1;
	        }
        	return Collator.getInstance(App.getLocale()).compare(entry1.title, entry2.title);
	    }
	};
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obletec.utils.data.Entity#parse(org.json.JSONObject)
	 */
	@Override
	public void parse(JSONObject jsonObject) {
		super.parse(jsonObject);
		title = JSON.parseString(jsonObject, "title", "");
		imageUrl = JSON.parseString(jsonObject,  "imageurl", "");
		
		JSONObject bannerObject = JSON.parseJSONObject(jsonObject,  "banner", null);
		if(bannerObject != null) {
			Banner bnr = new Banner();
			bnr.parse(bannerObject);
			// A banner is kept only if it has a positive id and a non-empty image URL; otherwise
			// banner stays null.
			if(bnr.getId() > 0 && bnr.getImageUrl() != null && bnr.getImageUrl().length() > 0) {
				banner = bnr;
			}
		}
		
		tracks = Track.parseItems(jsonObject, "tracks");
		if(tracks != null && tracks.size() > 0) {System.out.println("company tracks");
			for (Track track : tracks) {
				// Forces each id to zero or below: 12 becomes -12, and -12 stays -12.
				track.setId(-Math.abs(track.getId()));
				track.setCompanyName(title);
			}
		}
	}


	public static List<Company>parseItems(Object json, String name) {
		return parseItems(Company.class, json, name);
	}

	/**
	 * Checks only whether the first character is an ASCII digit from 0 to 9; null or empty input
	 * gives false.
	 */
	static public boolean startsFromNumber(String str) {
		if(str == null || str.length() == 0)
			return false;
		String first = str.substring(0, 1);
		return numberPattern.matcher(first).matches();
    }
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Banner getBanner() {
		return banner;
	}

	public void setBanner(Banner banner) {
		this.banner = banner;
	}

	public List<Track> getTracks() {
		return tracks;
	}

	public void setTracks(List<Track> tracks) {
		this.tracks = tracks;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	
	/**
	 * Any non-null index, even an empty one, marks the entry as a section header.
	 */
	public boolean isIndex() {
		return index != null;
	}

	
}
