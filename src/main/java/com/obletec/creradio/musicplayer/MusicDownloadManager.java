/*
 * Downloads remote audio files into a local directory and keeps the current track and playback
 * state for the rest of the player. download() derives the local file name from the URL, records
 * the URL and its temporary path in a map, submits a DownloadTask to a thread pool and holds a
 * wifi lock. The completion and error callbacks start the playlist service with the result, drop
 * the map entry and release the lock once the map is empty. setDownloadDir must be called first,
 * or download() returns false.
 */
package com.obletec.creradio.musicplayer;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.obletec.creradio.App;
import com.obletec.creradio.data.Track;
import com.obletec.utils.io.ARIO;
import com.obletec.utils.net.DownloadTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MusicDownloadManager implements DownloadTask.DownloadTaskListener
{
	private static final int CORE_POOL_SIZE = 8;
	private static final int MAXIMUM_POOL_SIZE = 8;
	private Context _context;
	private ThreadPoolExecutor _downloadThreadPool;
	private BlockingQueue<Runnable> _downloadQueue;
	private Map<String, String> _downloads;
	protected WifiManager.WifiLock _wifiLock;
	private String _downloadDir;

	private Track _currentTrack;
	private BaseMusicService.State _state;

	public void setCurrentTrack(Track track) { _currentTrack = track;
	};

	public Track getCurrentTrack() {
		return _currentTrack; 
	}


	public void setState(BaseMusicService.State state) { _state = state; }
	public boolean isPlaying() { return _state == BaseMusicService.State.Playing; }		
	public boolean isStopped() { return _state == BaseMusicService.State.Stopped; }
	public boolean isPaused() { return _state == BaseMusicService.State.Paused; }
	public boolean isTrackCurrent(Track track) {
		return _currentTrack != null && _currentTrack.equals(track);
	}

	/**
	 * Matches on the track's playlistId against the enum's numeric value, so any track from that
	 * playlist counts, not only a specific one.
	 */
	public boolean isCurrentPlaylist(PlaylistMusicService.PLAYLIST playlistType) {
		return _currentTrack != null &&	_currentTrack.playlistId == playlistType.getValue();
	}
	
	public MusicDownloadManager(Context context)
	{
		_context = context;
		_wifiLock = ((WifiManager) _context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
		// acquired once per download but released only after the last one
		_wifiLock.setReferenceCounted(false);
		_downloads = new HashMap<String, String>();

		_downloadQueue = new LinkedBlockingQueue<Runnable>();
		// Core and maximum sizes are both 8 and the queue is unbounded, so at most 8 downloads run
		// at once and the rest wait in the queue; the pool never grows past the core size.
		_downloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.MINUTES, _downloadQueue);
	}
	
	public String getDownloadDir() {
		return _downloadDir;
	}

	public void setDownloadDir(String downloadDir) {
		_downloadDir = downloadDir;
	}

	public synchronized boolean download(String fileUrl)
	{
		boolean start = false;

		if (fileUrl != null && fileUrl.length() != 0 && _downloadDir != null && _downloadDir.length() != 0) {
			// A URL whose final file already exists, or that still has a map entry, is skipped, so
			// a second call for the same URL returns false and starts no second task.
			if (!isFileDownloaded(fileUrl) && !isFileDownloading(fileUrl)) {
				DownloadTask dt = new DownloadTask(this);
				String filePath = getLocalFilePath(fileUrl);
				String tempFilePath = filePath + "_temp";
				// The entry goes in before the task starts so the callbacks find it to remove; if
				// start throws, it is taken out again so a later retry is not blocked, and the
				// wifi lock is never acquired.
				_downloads.put(fileUrl, tempFilePath);
				
				try {
					dt.start(_downloadThreadPool, fileUrl, filePath, tempFilePath);
					_wifiLock.acquire();
					start = true;
				} catch (DownloadTask.DownloadTaskException dte) {
					dte.printStackTrace();
					_downloads.remove(fileUrl);
				}
				

			}
		}
		
		return start;
	}

	public boolean isFileDownloading(String fileUrl) {
		return _downloads != null && _downloads.containsKey(fileUrl);
	}

	public boolean isFileDownloaded(String fileUrl) {
		String path = getLocalFilePath(fileUrl);
		// With no download directory the path is null, so nothing counts as downloaded.
		return path == null ? false : ARIO.fileExists(path);
	}

	public String getLocalFileName(String url) {
		return url == null ? null : url.replaceAll("[:/\\{\\}\\[\\]\\,\\.\\(\\)\\&\\%\\&?\\\"\\*\\<\\>\\#]", "_"); // replace occurrences of :/{}[],.()&%?"*<># by _
	}

	public String getLocalFilePath(String fileUrl) {
		String filePath = null;
		if (_downloadDir != null) {
			String fileName = getLocalFileName(fileUrl);

			if (fileName != null) {
				filePath = _downloadDir + "/" + fileName;
			}
		}

		return filePath;
	}

	@Override
	public synchronized void onDownloadComplete(DownloadTask downloadTask) {
		String fileUrl = downloadTask.getUrl();
		String filePath = getLocalFilePath(fileUrl);
		
	
		Intent downloadComplete = new Intent(PlaylistMusicService.ACTION_DOWNLOADTRACK);
		// The result is always tagged with the program playlist, whichever track was downloaded.
		downloadComplete.putExtra(PlaylistMusicService.EXTRA_PLAYLIST, PlaylistMusicService.PLAYLIST.PLAYLISTPROGRAM);
		downloadComplete.putExtra(PlaylistMusicService.EXTRA_URL, fileUrl);
		downloadComplete.putExtra(PlaylistMusicService.EXTRA_FILEPATH, filePath);
	
		downloadComplete.setPackage(_context.getPackageName());
			
		_context.startService(downloadComplete);
		_downloads.remove(fileUrl);
		// Because reference counting is off, this single release undoes every acquire made by
		// download().
		if (_downloads.size() == 0) { // release wifilock when the last download is done
			if (_wifiLock.isHeld()) {
				_wifiLock.release();
			}
		}		
	}


	@Override
	public synchronized void onDownloadError(DownloadTask downloadTask) {
		final String fileUrl = downloadTask.getUrl();

		Intent downloadComplete = new Intent(PlaylistMusicService.ACTION_ERRORDOWNLOADTRACK);
		downloadComplete.putExtra(PlaylistMusicService.EXTRA_PLAYLIST, PlaylistMusicService.PLAYLIST.PLAYLISTPROGRAM);
		downloadComplete.putExtra(PlaylistMusicService.EXTRA_URL, fileUrl);
		
		downloadComplete.setPackage(_context.getPackageName());
		_context.startService(downloadComplete);	
		
		_downloads.remove(fileUrl);
		if (_downloads.size() == 0) { // release wifilock when the last download is done
			if (_wifiLock.isHeld()) {
				_wifiLock.release();
			}
		}		
	}

	public static boolean isPlayed(String fileUrl) {		
		// The flag is keyed by the full URL, not the local path, so it does not depend on the
		// download directory.
		String key = "com.obletec.creradio.SHAREDPREFERENCES_KEY_played_" + fileUrl;
		return App.getStoredBoolVal(key);
	}

	public static void markAsPlayed(String fileUrl) {
		String key = "com.obletec.creradio.SHAREDPREFERENCES_KEY_played_" + fileUrl;
		App.storeBoolVal(key, true);
	}
		
}
