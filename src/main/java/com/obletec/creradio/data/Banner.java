/*
 * Maps a banner JSON object onto a link, image URLs and a popup timeout, and reports whether it
 * has any image to show. A missing string key becomes an empty string, so after parse the getters
 * return "" rather than null.
 */
package com.obletec.creradio.data;

import com.obletec.utils.JSON;
import com.obletec.utils.data.Entity;

import java.util.List;

import org.json.JSONObject;

public class Banner extends Entity {
	protected String	href;
	protected String	imageUrl;
	protected String	imageUrl1;
	protected String	imageUrl2;
	protected String	imageUrl3;
	protected String	imageUrl4;
	protected int		timeout;
	protected String	startImageUrl;

	/* (non-Javadoc)
	 * @see com.obletec.utils.data.Entity#parse(org.json.JSONObject)
	 */
	@Override
	public void parse(JSONObject jsonObject) {
		super.parse(jsonObject);
		href = JSON.parseString(jsonObject,  "href", "");
		imageUrl = JSON.parseString(jsonObject,  "imageurl", "");
		imageUrl1 = JSON.parseString(jsonObject,  "imageurl1", "");
		imageUrl2 = JSON.parseString(jsonObject,  "imageurl2", "");
		imageUrl3 = JSON.parseString(jsonObject,  "imageurl3", "");
		imageUrl4 = JSON.parseString(jsonObject,  "imageurl4", "");
		// A missing popup_time key gives a timeout of 10.
		timeout = JSON.parseInt(jsonObject,  "popup_time", 10);
		// The start image is taken from imageurl4, and setImageUrl later does not change it.
		startImageUrl = imageUrl4;
	}
	
	public static List<Banner>parseItems(Object json, String name) {
		return parseItems(Banner.class, json, name);
	}
	
	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public String getStartImageUrl() {
		return startImageUrl;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * True only when both imageUrl and startImageUrl are null or empty, so a banner with just
	 * imageurl4 set is not empty.
	 */
	public boolean isEmpty() {
		return (imageUrl == null || imageUrl.length() <= 0) && (startImageUrl == null || startImageUrl.length() <= 0);
	}

	
}
