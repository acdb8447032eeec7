/*
 * Builds the ad blocks a radio player plays at numbered schedule positions. checkAdTracks reads a
 * downloaded JSON file, measures each audio file's length and splits the ads into a logo map and a
 * regular track map. The two setup methods then assign shuffled ad ids to schedule positions.
 * getStartAds and getAds look up one position in both schedules, add a partner jingle and stamp
 * each ad with its offset inside the block and the block's total length. Both getters call
 * checkAdTracks first, so the maps and schedules exist before they are read.
 */
package com.obletec.creradio.updater;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.SparseArray;

import com.obletec.creradio.App;
import com.obletec.creradio.data.Jingle;
import com.obletec.creradio.data.SchedulePosition;
import com.obletec.utils.JSON;
import com.obletec.utils.io.ARIO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Updater2 extends Updater {

	/**
	 * Regular ads keyed by jingle id; every parsed ad whose track type is not 1 lands here.
	 */
	protected SparseArray<Jingle>			_tracks = null;
	/**
	 * Maps a schedule position to the ids of the regular ads played there; built by
	 * setupTracksSchedule.
	 */
	protected SparseArray<SchedulePosition>	_tracksSchedule = null;
	/**
	 * Ads whose track type is 1, keyed by jingle id.
	 */
	protected SparseArray<Jingle>			_logos = null;
	protected SparseArray<SchedulePosition>	_logosSchedule = null;
	/**
	 * Every parsed ad; a non-null value marks a finished load, so checkAdTracks skips reloading.
	 */
	protected List<Jingle>					_ads = null;

	public Updater2(Context context, String baseDir) {
		super(context, baseDir);
	}

	@Override
	public List<Jingle> getStartAds() {
		checkAdTracks();

		List<Jingle> jingles = new ArrayList<Jingle>();

		{	// Add standard start ad
			Jingle jingle = getJingle(JINGLETYPE.JINGLETYPE_START);
			if (jingle!=null)
				jingles.add(jingle);
		}

		if (_logosSchedule!=null) {
			// Add logos Ads for position #0
			SchedulePosition sp = _logosSchedule.get(0);
			if (sp!=null)
				for (int i=0; i<sp.getTracksSize(); i++) {
					Jingle jingle = _logos.get(sp.getTrackId(i));
					if (jingle!=null)
						jingles.add(jingle);
				}
		}

		if (_tracksSchedule!=null) {
			// Add tracks Ads for position #0
			SchedulePosition sp = _tracksSchedule.get(0);
			if (sp!=null)
				for (int i=0; i<sp.getTracksSize(); i++) {
					Jingle jingle = _tracks.get(sp.getTrackId(i));
					if (jingle!=null)
						jingles.add(jingle);
				}
		}

		// Inserting at index 1 needs at least two entries, so [start, ad1, ad2] becomes [start,
		// partner, ad1, ad2] while a lone entry gets no partner.
		if (jingles.size()>1) {
			// Add partner jingle after the start ad
			Jingle jingle = getAdsJingle("adv_partner.mp3");
			if (jingle!=null)
				jingles.add(1, jingle);
		}

		{
			// Set ads durations
			long duration = 0;
			for (Jingle jingle : jingles)			// First iteration: get overall duration of ads
				if (jingle.isAd())
					duration += jingle.getDuration();

			// Only jingles flagged as ads count, e.g. ads of 10000 and 5000 ms give a block of
			// 15000 ms with starts 0 and 10000.
			long start = 0;
			for (Jingle jingle : jingles)			// Second iteration: set blocks start and duration
				if (jingle.isAd()) {
					// These values are written into the shared Jingle objects held in _tracks and
					// _logos, so a later call for another position overwrites them.
					jingle.setBlockDuration(duration);
					jingle.setBlockStart(start);
					start += jingle.getDuration();
				}
		}

		return jingles;
	}

	@Override
	public List<Jingle> getAds(int position) {
		checkAdTracks();

		List<Jingle> jingles = new ArrayList<Jingle>();

		if (_logosSchedule!=null) {
			// Add individual Ads
			SchedulePosition sp = _logosSchedule.get(position);
			if (sp!=null)
				for (int i=0; i<sp.getTracksSize(); i++) {
					Jingle jingle = _logos.get(sp.getTrackId(i));
					if (jingle!=null)
						jingles.add(jingle);
				}
		}

		if (_tracksSchedule!=null) {
			// Add individual Ads
			SchedulePosition sp = _tracksSchedule.get(position);
			if (sp!=null)
				for (int i=0; i<sp.getTracksSize(); i++) {
					Jingle jingle = _tracks.get(sp.getTrackId(i));
					if (jingle!=null)
						jingles.add(jingle);
				}
		}

		// Here the partner jingle leads the block, unlike getStartAds where it follows the first
		// entry; it is added only when the position has at least one ad.
		if (jingles.size()>0) {
			// Add intro Ad
			Jingle jingle = getAdsJingle("adv_partner.mp3");
			if (jingle!=null)
				jingles.add(0, jingle);
		}

		{
			// Set ads durations
			long duration = 0;
			for (Jingle jingle : jingles)			// First iteration: get overall duration of ads
				if (jingle.isAd())
					duration += jingle.getDuration();

			long start = 0;
			for (Jingle jingle : jingles)			// Second iteration: set blocks start and duration
				if (jingle.isAd()) {
					jingle.setBlockDuration(duration);
					jingle.setBlockStart(start);
					start += jingle.getDuration();
				}
		}

		return jingles;
	}

	/**
	 * Loads once: when no ads URL is stored, _ads stays null and every call retries. Any exception
	 * ends loading and sets _ads back to null, so the next call retries too.
	 */
	protected void checkAdTracks() {
		if (_ads==null) {	// Not yet loaded
			String adsJsonUrl = App.getStoredStrVal(KEY_ADS, null);
			if (adsJsonUrl!=null) {	// If Ads JSON url is known...
				synchronized (this) {
					try {
						// A missing file or malformed JSON throws here and lands in the catch
						// below.
						String jsonStr = ARIO.getStringFromFile(_downloader.getDownloadDir(TAG_ADS)+"/data/audioad.json");
						Object json = new JSONTokener(jsonStr).nextValue();
						_ads = Jingle.parseItems(json, "adtracks");
						_logos = new SparseArray<Jingle>();
						_tracks = new SparseArray<Jingle>();
						// With no parsed ads the schedules stay null, which both getters treat as
						// a position without ads.
						if (_ads!=null && _ads.size()>0) {										// Load ads
							for (Jingle jingle : _ads) {
								// Audio paths in the JSON are relative to the data folder; they
								// are made absolute so the retriever can open them.
								jingle.setAudioPath(_downloader.getDownloadDir(TAG_ADS)+"/data/"+jingle.getAudioPath());
								MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
								metaRetriever.setDataSource(jingle.getAudioPath());
								// The duration comes back as a millisecond string; a null result
								// makes parseLong throw and aborts the whole load.
								String out = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
								metaRetriever.release();
								long millSeconds = Long.parseLong(out);
								jingle.setDuration(millSeconds);
								jingle.setIsAd(true);

								System.out.println("duration = "+millSeconds);

								if (jingle.getTrackType()==1)	// Logo track
									_logos.append(jingle.getId(), jingle);
								else
									_tracks.append(jingle.getId(), jingle);
							}

							// Both maps must be filled before these calls because the schedules
							// draw ids from them; the cast throws if the top-level JSON is not an
							// object.
							setupTracksSchedule((JSONObject)json);
							setupLogosSchedule((JSONObject)json);

							System.out.println("");
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Loaded again on the next call.
						_ads = null;
					}
				}
			}
		}
	}

	/**
	 * Each valid entry of schedule.jingles gets up to numberoftracks logos drawn without
	 * replacement from one shuffled pool, so once the pool runs dry later positions get fewer or
	 * none; e.g. 3 logos with entries (0,2) and (5,2) give position 0 two logos and position 5
	 * one. Entries with a negative position, a count below 1 or a parse failure are skipped.
	 */
	private void setupLogosSchedule(JSONObject json) {
		_logosSchedule = new SparseArray<SchedulePosition>();

		if (_logos==null || _logos.size()==0)
			return;

		List<Jingle> tracks = shuffledArray(_logos);

		JSONObject scheduleObj = JSON.parseJSONObject(json, "schedule", null);
		if (scheduleObj==null) return;

		JSONArray tracksArray = JSON.parseJSONArray(scheduleObj, "jingles");
		if (tracksArray==null) return;

		for (int i=0; i<tracksArray.length(); i++) {
			try {
				JSONObject trackObj = (JSONObject)tracksArray.get(i);

				int position = JSON.parseInt(trackObj, "position", -1);
				int numberoftracks = JSON.parseInt(trackObj, "numberoftracks", 0);
				if (position<0 || numberoftracks<=0) continue;

				SchedulePosition sp = new SchedulePosition(position, numberoftracks);
				_logosSchedule.append(position, sp);

				for (int ti=0; ti<numberoftracks; ti++)
					if (tracks.size()>0) {
						Jingle track = tracks.remove(0);
						sp.add(track.getId());
					} else
						break;

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Expands each schedule.adtracks entry into positions, then fills them in ascending order from
	 * a shuffled pool of regular ads. The pool is reshuffled whenever it empties, so every
	 * SchedulePosition receives exactly numberoftracks ids.
	 */
	private void setupTracksSchedule(JSONObject json) {
		_tracksSchedule = new SparseArray<SchedulePosition>();

		if (_tracks==null || _tracks.size()==0)
			return;

		List<Jingle> tracks = shuffledArray(_tracks);
		// Id of the most recently scheduled ad, carried across reshuffles; it starts at -1 before
		// any ad is scheduled.
		int lastId = -1;

		JSONObject scheduleObj = JSON.parseJSONObject(json, "schedule", null);
		if (scheduleObj==null) return;

		int	step = JSON.parseInt(scheduleObj, "step", 0);

		JSONArray tracksArray = JSON.parseJSONArray(scheduleObj, "adtracks");

		List<SchedulePosition> sps = new ArrayList<SchedulePosition>();

		if (tracksArray!=null)
		for (int i=0; i<tracksArray.length(); i++) {
			try {
				JSONObject trackObj = (JSONObject)tracksArray.get(i);

				int position = JSON.parseInt(trackObj, "position", -1);
				int numberoftracks = JSON.parseInt(trackObj, "numberoftracks", 0);
				if (position<0 || numberoftracks<=0) continue;

				// A step of 0 yields one position per entry; otherwise there are 1000 repeats at
				// position + k*step, e.g. position 2 with step 10 gives 2, 12, ..., 9992.
				int i1 = step==0 ? 1 : 1000;
				for (int si=0; si<i1; si++) {
					int pos = position + (si*step);
					SchedulePosition sp = new SchedulePosition(pos, numberoftracks);
					// When a key is already present, append replaces the earlier entry in the map,
					// though both objects stay in sps and are still filled.
					_tracksSchedule.append(pos, sp);
					sps.add(sp);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Sorting makes the pool be consumed in playback order, so the no-repeat check compares
		// neighbouring positions.
		Collections.sort(sps, SchedulePosition.comparatorByPosition);

		for (SchedulePosition sp : sps) {

			for (int ti=0; ti<sp.getNumberOfTracks(); ti++) {
				if (tracks.size()==0) {
					do {
						tracks = shuffledArray(_tracks);
					} while (!(tracks.size()==1 || tracks.get(0).getId()!=lastId));	// Reshuffle until the first track differs from the last scheduled one, unless there is only one track
				}
				Jingle track = tracks.remove(0);
				sp.add(track.getId());
				lastId = track.getId();
			}
		}
	}

	/**
	 * Copies the values in key order into a new list and shuffles it, so callers can remove from
	 * it without touching the map; a null map gives an empty list.
	 */
	protected List<Jingle> shuffledArray(SparseArray<Jingle> array) {
		List<Jingle> list = new ArrayList<Jingle>();

		if (array!=null) {
			for (int i=0; i<array.size(); i++) {
				int k = array.keyAt(i);
				Jingle track = array.get(k);
				list.add(track);
			}
			Collections.shuffle(list);
		}

		return list;
	}

}
