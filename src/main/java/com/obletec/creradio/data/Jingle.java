/*
 * Holds one audio clip entry with its file path, type and timing fields for ad blocks. parse reads
 * only the path and type; duration, block timing and the ad flag stay 0 or false until they are
 * set.
 */
package com.obletec.creradio.data;

import com.obletec.utils.JSON;
import com.obletec.utils.data.Entity;

import java.util.List;

import org.json.JSONObject;

public class Jingle extends Entity {
	protected String		audioPath;
	protected int			trackType;
	protected long			duration;
	protected long			blockDuration;
	protected long			blockStart;
	protected boolean		isAd;

	
	/**
	 * Copies the id and each field one by one, so later setter calls on the copy leave the source
	 * unchanged.
	 */
	public Jingle(Jingle copy) {
		setId(copy.getId());
		setAudioPath(copy.getAudioPath());
		setTrackType(copy.getTrackType());
		setIsAd(copy.isAd());
		setBlockDuration(copy.getBlockDuration());
		setBlockStart(copy.getBlockStart());
		setDuration(copy.getDuration());
	}
	
	public Jingle() {
	}
	
	@Override
	public void parse(JSONObject jsonObject) {
		super.parse(jsonObject);
		audioPath = JSON.parseString(jsonObject, "audiofile", "");
		// A missing type key gives 0.
		trackType = JSON.parseInt(jsonObject, "type", 0);
	}

	/**
	 * Delegates to the Entity helper with this class, so each element is parsed into a Jingle.
	 */
	public static List<Jingle>parseItems(Object json, String name) {
		return parseItems(Jingle.class, json, name);
	}

	
	public String getAudioPath() {
		return audioPath;
	}


	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}


	public int getTrackType() {
		return trackType;
	}


	public void setTrackType(int trackType) {
		this.trackType = trackType;
	}


	public long getDuration() {
		return duration;
	}


	public void setDuration(long duration) {
		this.duration = duration;
	}


	public long getBlockDuration() {
		return blockDuration;
	}


	public void setBlockDuration(long blockDuration) {
		this.blockDuration = blockDuration;
	}


	public long getBlockStart() {
		return blockStart;
	}


	public void setBlockStart(long blockStart) {
		this.blockStart = blockStart;
	}


	public boolean isAd() {
		return isAd;
	}


	public void setIsAd(boolean isAd) {
		this.isAd = isAd;
	}
	
	
}
