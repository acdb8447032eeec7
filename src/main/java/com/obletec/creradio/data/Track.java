/*
 * Models one audio item read from JSON (title, date, sort key, content type ids, audio and expert
 * details) and writes it back through getJSONObject, so lists can be stored as strings and re-read
 * with parseItems. setDate derives a seconds timestamp from the date string, and setContentTypes
 * keeps the comma string and the id list in step. Two comparators order tracks by numeric sort key
 * or by date, newest first. playlistId, moreButton and the played flag are kept in memory only and
 * are not written by getJSONObject.
 */
package com.obletec.creradio.data;

import android.annotation.SuppressLint;

import com.obletec.utils.JSON;
import com.obletec.utils.Str;
import com.obletec.utils.data.Entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Track extends Entity {
	
	/**
	 * Checked in equals and by the row view to pick a background; not part of the JSON this class
	 * writes.
	 */
	public int playlistId;
	public boolean moreButton;
	
	/**
	 * Compares sort strings as integers via Str.parseInt, so "10" follows "9" instead of preceding
	 * it as plain string order would.
	 */
	public static Comparator<Track> comparatorBySort = new Comparator<Track>(){
		@Override
		public int compare(Track obj1, Track obj2) {
			int sort1 = Str.parseInt(obj1.getSort());
			int sort2 = Str.parseInt(obj2.getSort());
			return sort1 < sort2 ? -1 : sort1 > sort2 ? 1 : 0;
		}
	};
	
	/**
	 * Newest first: date strings are compared in reverse string order, which matches time order
	 * for the fixed-width year-month-day hour-minute-second layout; equal dates fall back to sort
	 * ascending.
	 */
	public static Comparator<Track> comparatorByDateDesc = new Comparator<Track>(){
		@Override
		public int compare(Track obj1, Track obj2) {
			int res = obj2.getDate().compareTo(obj1.getDate());
			if(res == 0){
				int sort1 = Str.parseInt(obj1.getSort());
				int sort2 = Str.parseInt(obj2.getSort());
				res = sort1 < sort2 ? -1 : sort1 > sort2 ? 1 : 0;
			}
			return res;
		}
	};
	
	protected String title, date;
	protected double time;
	protected String sort; // sorting
	protected int type;
	protected String contentTypes; // items values separated by comma
	protected String expertName;
	protected String expertImageUrl;
	protected String expertPosition;
	protected String expertCompany;
	protected String companyName;
	protected String audioUrl, audioPath;
	protected String audioDuration;
	protected int audioSize;
	protected String shareUrl;
	/**
	 * Kept in step with contentTypes by both content type setters.
	 */
	protected List<Integer> contentTypeIds;
	protected boolean pushed;
	
	//items which no need to store
	protected boolean isPlayed;
	
	@Override
	public void parse(JSONObject jsonObject) {
		super.parse(jsonObject);
		this.title = JSON.parseString(jsonObject, "title", "");
		// Goes through setDate so time is recomputed from the new string.
		setDate(JSON.parseString(jsonObject, "date", ""));
		this.sort = JSON.parseString(jsonObject, "sort", "");
		this.type = JSON.parseInt(jsonObject, "type", 0);
		// Goes through setContentTypes so entries that are not integers are dropped and the id
		// list is rebuilt.
		setContentTypes(JSON.parseString(jsonObject, "contenttype", ""));
		// The nested audio and expert objects may be absent, in which case null is passed to the
		// JSON helpers along with the defaults given.
		JSONObject audio = JSON.parseJSONObject(jsonObject, "audio", null);
		setAudioUrl(JSON.parseString(audio, "url", ""));
		audioDuration = JSON.parseString(audio, "duration", "00:00");
		audioSize = JSON.parseInt(audio, "size", 0);
		JSONObject expert = JSON.parseJSONObject(jsonObject, "expert", null);
		expertName = JSON.parseString(expert, "name", "");
		expertImageUrl = JSON.parseString(expert, "imageurl", "");
		expertPosition = JSON.parseString(expert, "position", "");
		expertCompany = JSON.parseString(expert, "company", "");
		companyName = JSON.parseString(jsonObject, "companyName", "");
		shareUrl = JSON.parseString(jsonObject, "url", "");
		// Only the integer 1 means pushed; getJSONObject writes it back as 1 or 0.
		pushed = JSON.parseInt(jsonObject, "pushed", 0) == 1;
	}
	
	@Override
	public JSONObject getJSONObject() {
		JSONObject obj = super.getJSONObject();
		try{
			obj.put("title", title);
			obj.put("date", date);
			obj.put("sort", sort);
			obj.put("type", type);
			obj.put("contenttype", contentTypes);
			JSONObject audioObj = new JSONObject();
			audioObj.put("url", audioUrl);
			audioObj.put("duration", audioDuration);
			audioObj.put("size", audioSize);
			obj.put("audio", audioObj);
			JSONObject expertObj = new JSONObject();
			expertObj.put("name", expertName);
			expertObj.put("imageurl", expertImageUrl);
			expertObj.put("position", expertPosition);
			expertObj.put("company", expertCompany);
			obj.put("expert", expertObj);
			obj.put("url", shareUrl);
			obj.put("pushed", pushed ? 1 : 0);
			// A null company name leaves the key out of the output.
			if(companyName != null)
				obj.put("companyName", companyName);
		}
		catch(JSONException e){
			// Any put failure yields null instead of a half-filled object; getJSONArray skips such
			// nulls.
			obj = null;
		}
		return obj;
	}
	
	/**
	 * Copies through a JSON round trip, so only fields that getJSONObject writes and parse reads
	 * carry over; playlistId, moreButton, isPlayed and audioPath keep their defaults in the copy.
	 */
	public static Track cloneTrack(Track track){
		Track obj = new Track();
		obj.parse(track.getJSONObject());
		return obj;
	}
	
	public static JSONArray getJSONArray(List<Track> items) {
		JSONArray arr = new JSONArray();
		if (items != null && items.size() > 0) {
			for (Track item : items) {
				JSONObject obj = item.getJSONObject();
				if (obj != null)
					arr.put(obj);
			}
		}
		return arr;
	}
	
	public String getJSONString() {
		JSONObject obj = getJSONObject();
		if (obj != null)
			return obj.toString();
		return null;
	}
	
	/**
	 * getJSONArray never returns null, so a null or empty list gives "[]".
	 */
	public static String getJSONString(List<Track> items) {
		JSONArray arr = getJSONArray(items);
		if (arr != null)
			return arr.toString();
		return null;
	}
	
	/**
	 * Returns null for a null or empty string or text that is not valid JSON; otherwise the parsed
	 * value goes to the inherited parseItems with no field name.
	 */
	public static List<Track> parseItems(String src) {
		List<Track> items = null;
		if (src != null && src.length() != 0) {
			try{
				items = parseItems(Track.class, new JSONTokener(src).nextValue(), null);
			}
			catch(JSONException e){}
		}
		return items;
	}
	
	/**
	 * Returns null unless the text parses to a JSON object, so a top-level array also gives null.
	 */
	public static Track parseItem(String src) {
		Track obj = null;
		if (src != null && src.length() != 0) {
			try{
				Object res = new JSONTokener(src).nextValue();
				if (res instanceof JSONObject) {
					obj = new Track();
					obj.parse((JSONObject)res);
				}
			}
			catch(JSONException e){}
		}
		return obj;
	}
	
	public static List<Track> parseItems(Object json, String name){
		return parseItems(Track.class, json, name);
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
		// time is in seconds, as TableTrack reads it. It stays 0 when the date string does not
		// match the expected format.
		time = 0;
		Date dt = Track.getDateFromString(this.date);
		if(dt != null)
			time = dt.getTime() / 1000L;
	}
	
	public double getTime() {
		return time;
	}

	public String getSort() {
		return sort;
	}
	
	public void setSort(String sort) {
		this.sort = sort;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public String getContentTypes() {
		return contentTypes;
	}
	
	/**
	 * Splits on commas and keeps entries that parse as integers, using -999 as the failure marker,
	 * then rebuilds a normalized string; e.g. "3,abc,5" gives ids [3, 5] and contentTypes "3,5",
	 * while null or empty gives an empty list and "".
	 */
	public void setContentTypes(String contentTypes) {
		List<Integer> ids = new ArrayList<Integer>();
		StringBuilder sb = new StringBuilder("");
		if(contentTypes != null && contentTypes.length() > 0){
			String[] types = contentTypes.split(",");
			if(types != null){
				for(String type : types){
					int id = Str.parseInt(type, -999);
					if(id != -999){
						ids.add(id);
						if(sb.length() > 0){
							sb.append(",");
						}
						sb.append(id + "");
					}
				}
			}
		}
		this.contentTypes = sb.toString();
		contentTypeIds = ids;
	}
	
	public List<Integer> getContentTypeIds() {
		return contentTypeIds;
	}
	
	/**
	 * Keeps the given list itself and joins its ids with commas; a null or empty list gives ""
	 * while contentTypeIds takes that same null or empty value.
	 */
	public void setContentTypeIds(List<Integer> contentTypeIds) {
		StringBuilder sb = new StringBuilder("");
		if(contentTypeIds != null && contentTypeIds.size() > 0){
			for(Integer id : contentTypeIds){
				if(sb.length() > 0){
					sb.append(",");
				}
				sb.append(id + "");
			}
		}
		this.contentTypes = sb.toString();
		this.contentTypeIds = contentTypeIds;
	}
	
	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}
	
	public String getAudioPath() {
		return audioPath;
	}

	public String getAudioDuration() {
		return audioDuration;
	}

	public void setAudioDuration(String audioDuration) {
		this.audioDuration = audioDuration;
	}

	public int getAudioSize() {
		return audioSize;
	}

	public void setAudioSize(int audioSize) {
		this.audioSize = audioSize;
	}

	public String getExpertName() {
		return expertName;
	}
	
	public void setExpertName(String expertName) {
		this.expertName = expertName;
	}

	public String getExpertImageUrl() {
		return expertImageUrl;
	}

	public void setExpertImageUrl(String expertImageUrl) {
		this.expertImageUrl = expertImageUrl;
	}

	public String getExpertPosition() {
		return expertPosition;
	}

	public void setExpertPosition(String expertPosition) {
		this.expertPosition = expertPosition;
	}
	
	public String getExpertCompany() {
		return expertCompany;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}
	
	public String getShareUrl() {
		return shareUrl;
	}
	
	public void setExpertCompany(String expertCompany) {
		this.expertCompany = expertCompany;
	}
	
	public boolean isPlayed() {
		return isPlayed;
	}
	
	public void setPlayed(boolean isPlayed) {
		this.isPlayed = isPlayed;
	}
	
	private static SimpleDateFormat dateFormat;
	
	@SuppressLint("SimpleDateFormat")
	protected static synchronized SimpleDateFormat getDateFormat(){
		if(dateFormat == null){
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
		}
		return dateFormat;
	}
	
	/**
	 * Returns null when the text does not match the yyyy-MM-dd HH:mm:ss pattern.
	 */
	public static Date getDateFromString(String src){
		SimpleDateFormat dateFormat = getDateFormat();
		Date date = null;
		try {
			date = dateFormat.parse(src);
		}
		catch (ParseException e) {}
		return date;
	}
	
	/**
	 * Tracks match only with the same playlistId and id; when either has an audio URL both must
	 * have one and the URLs must be equal, so a track with a URL never matches one without.
	 */
	public boolean equals(Track sObj){
		boolean res = false;
		if(sObj != null && sObj.playlistId == playlistId){
			String url = sObj.getAudioUrl();
			if(audioUrl != null || url != null){
				if(audioUrl != null && url != null)
					res = getId() == sObj.getId() && audioUrl.equals(url);
			}
			else{
				res = getId() == sObj.getId();
			}
		}
		return res;
	}
	
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	
	
	/**
	 * Gives title_company for a negative id with a company name, and id_title otherwise; e.g. id
	 * 42 titled News gives 42_News.
	 */
	public String getGALabel() {
		if (companyName != null && getId() < 0)
			return title + "_" + companyName;
		return getId() + "_" + title;
	}
	
	public void setPushed(boolean pushed) {
		this.pushed = pushed;
	}
	
	public boolean isPushed() {
		return pushed;
	}
}
