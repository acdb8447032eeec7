/*
 * Holds a fixed-capacity list of track ids for one numbered slot, filled in order through add and
 * read back by index, while comparatorByPosition sorts slots by position ascending.
 */
package com.obletec.creradio.data;

import com.obletec.utils.data.Entity;

import java.util.Comparator;

public class SchedulePosition extends Entity {
	
	public static Comparator<SchedulePosition> comparatorByPosition = new Comparator<SchedulePosition>(){
		@Override
		public int compare(SchedulePosition obj1, SchedulePosition obj2) {
			return obj1.getPosition() == obj2.getPosition() ? 0 : obj1.getPosition() < obj2.getPosition() ? -1 : 1;
		}
	};
	
	protected int position, numberOfTracks, tracksSize;
	/**
	 * Allocated only when numberOfTracks is positive; otherwise it stays null, so add ignores
	 * every id and getTrackId always returns -1.
	 */
	protected int[] tracks;
	
	public SchedulePosition(int position, int numberOfTracks){
		super();
		this.position = position;
		this.numberOfTracks = numberOfTracks;
		tracksSize = 0;
		if(this.numberOfTracks > 0){
			tracks = new int[this.numberOfTracks];
		}
	}
	
	public int getPosition(){
		return position;
	}
	
	public int getTracksSize(){
		return tracksSize;
	}
	
	public int getNumberOfTracks(){
		return numberOfTracks;
	}
	
	/**
	 * Ids past the capacity given to the constructor are dropped without error.
	 */
	public void add(int trackId){
		if(tracks != null && tracksSize < numberOfTracks){
			tracks[tracksSize] = trackId;
			tracksSize++;
		}
	}
	
	/**
	 * Returns -1 for an index below 0 or at or past the count added so far; e.g. capacity 5 with 2
	 * ids added gives -1 for index 2.
	 */
	public int getTrackId(int position){
		if(tracks != null && position >= 0 && position < tracksSize){
			return tracks[position];
		}
		return -1;
	}
}
