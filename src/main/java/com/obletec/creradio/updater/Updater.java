/*
 * Keeps the station's jingles and ad tracks up to date and serves them to the player.
 * runUpdateRequest asks the server, from a background pool, for the ads archive url, the
 * working-day schedule and six jingle urls. The request listeners store each url under a
 * preference key and pass new or missing files to a Downloader rooted at the base directory.
 * Lookups resolve a jingle to its downloaded file when the stored url's file exists, otherwise to
 * the bundled default. Ad playlists come from the unpacked archive's audioad.json, cached in
 * _adTracks under this object's lock.
 */
package com.obletec.creradio.updater;

import android.content.Context;

import com.obletec.creradio.App;
import com.obletec.creradio.data.Jingle;
import com.obletec.creradio.data.Schedule;
import com.obletec.creradio.netclient.RequestAds;
import com.obletec.creradio.netclient.RequestJingle;
import com.obletec.creradio.netclient.RequestWorkingdays;
import com.obletec.utils.file.Archive;
import com.obletec.utils.file.FileUtils;
import com.obletec.utils.io.ARIO;
import com.obletec.utils.netclient.NetClientRequestBase;
import com.obletec.utils.netclient.NetClientRequestException;
import com.obletec.utils.netclient.NetClientRequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONTokener;

public class Updater implements Downloader.DownloaderListener {

    /**
     * Maps each jingle kind to the integer track type stored on a Jingle; ad tracks built here use
     * -1, the same number as JINGLETYPE_UNKNOWN.
     */
    public enum JINGLETYPE {
        JINGLETYPE_START(100),
        JINGLETYPE_NEWS(0),
        JINGLETYPE_TALK(2),
        JINGLETYPE_NEXT(101),
        JINGLETYPE_POINT(3),
        JINGLETYPE_RESPOND(1),
        JINGLETYPE_UNKNOWN(-1);

        private final int value;
        private JINGLETYPE(int value) {
            this.value = value;
        }

        public int getValue() { return this.value; }

        /**
         * Inverse of getValue; an integer with no matching constant, e.g. 7, yields
         * JINGLETYPE_UNKNOWN.
         */
        public static JINGLETYPE parse(int value)
        {
            switch (value) {
                case 100:
                    return JINGLETYPE_START;
                case 101:
                    return JINGLETYPE_NEXT;
                case 0:
                    return JINGLETYPE_NEWS;
                case 3:
                    return JINGLETYPE_POINT;
                case 2:
                    return JINGLETYPE_TALK;
                case 1:
                    return JINGLETYPE_RESPOND;
                default:
                    return JINGLETYPE_UNKNOWN;
            }
        }
    }

    /**
     * TAG_JINGLE and TAG_ADS double as Downloader subfolders under the base directory;
     * TAG_WORKDAYS is only used as the preference key for the stored schedule.
     */
    public static final String TAG_JINGLE    = "jingle";
    public static final String TAG_ADS       = "ads";
    public static final String TAG_WORKDAYS  = "workingdays";

    /**
     * KEY_JINGLE is a prefix: each jingle's url is stored under it plus the server file name, e.g.
     * KEY_JINGLE + "news.mp3".
     */
    public static final String KEY_JINGLE    = "com.obletec.creradio.updater.jingle";
    public static final String KEY_ADS       = "com.obletec.creradio.updater.ads";


    protected static final int CORE_POOL_SIZE = 8;
    protected static final int MAXIMUM_POOL_SIZE = 8;
    protected static final int KEEPALIVE_TIME = 10; // minutes

    protected BlockingQueue<Runnable> _queue;
    protected ThreadPoolExecutor _threadPool;

    protected Context _context;

    protected String _baseDir;

    protected Downloader _downloader;

    /**
     * Holds the parsed contents of audioad.json with absolute audio paths. Null means not loaded
     * yet or cleared, and every read or write of it happens inside synchronized(this) on the
     * Updater.
     */
    protected List<Jingle> _adTracks;

    protected NetClientRequestListener<Schedule> _netWorkingdaysListener = new NetClientRequestListener<Schedule>() {
        @Override
        public void onSuccess(NetClientRequestBase<Schedule> request, Schedule result) {
            // An empty or missing day list leaves the previously stored schedule in place.
            if (result != null && result.getDays() != null && result.getDays().size() > 0) {
                String data = result.toString();
                App.storeStrVal(Updater.TAG_WORKDAYS, data);
            }
        }

        @Override
        public void onError(NetClientRequestBase<Schedule> request) {

        }
    };

    protected NetClientRequestListener<String> _netAdsListener = new NetClientRequestListener<String>() {
        @Override
        public void onSuccess(NetClientRequestBase<String> request, String result) {
            if (result != null && result.length() > 0) {
                String storedUrl = App.getStoredStrVal(Updater.KEY_ADS, null);
                // A changed url is stored and fetched; an unchanged one is fetched again only if
                // its file is neither on disk nor in progress, e.g. after an earlier download
                // failed.
                if (!result.equals(storedUrl)) {
                    App.storeStrVal(Updater.KEY_ADS, result);
                    downloadAds(result);
                } else if (!_downloader.isFileDownloaded(Updater.TAG_ADS, result) &&
                        !_downloader.isFileDownloading(Updater.TAG_ADS, result))
                        downloadAds(result);
            } else {
                // An empty answer clears the stored url and the cached tracks, so getAdTracks then
                // returns null and the ad playlists get no ad tracks.
                synchronized (Updater.this) {
                    App.storeStrVal(Updater.KEY_ADS, null);
                    _adTracks = null;
                }
            }
        }

        @Override
        public void onError(NetClientRequestBase<String> request) {

        }
    };

    protected NetClientRequestListener<String> _netJingleListener = new NetClientRequestListener<String>() {
        @Override
        public void onSuccess(NetClientRequestBase<String> request, String result) {
            if (result != null && result.length() > 0) {
                // The request carries the server file name, so each jingle keeps its own stored
                // url under KEY_JINGLE plus that name.
                String name = ((RequestJingle) request).getName();
                String key = Updater.KEY_JINGLE + name;
                String storedUrl = App.getStoredStrVal(key, null);
                if (!result.equals(storedUrl)) {
                    App.storeStrVal(key, result);
                    // Files are named by url, not by jingle name, so two names with the same url
                    // share one downloaded file.
                    downloadJingle(name, result);
                } else if (!_downloader.isFileDownloaded(Updater.TAG_JINGLE, result) &&
                    !_downloader.isFileDownloading(Updater.TAG_JINGLE, result))
                downloadJingle(name, result);
            }
        }

        @Override
        public void onError(NetClientRequestBase<String> request) {

        }
    };
    
    public Updater(Context context, String baseDir) {
        _queue = new LinkedBlockingQueue<>();
        _threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEPALIVE_TIME, TimeUnit.MINUTES, _queue);

        _context = context;
        _baseDir = baseDir;
        FileUtils.makeDir(_baseDir);

        String defaultsDir = _baseDir + "/defaults";
        FileUtils.makeDir(defaultsDir);

        copyDefaults("cre_start.mp3");
        copyDefaults("cre_news.mp3");
        copyDefaults("cre_next.mp3");
        copyDefaults("cre_point.mp3");
        copyDefaults("cre_respond.mp3");
        copyDefaults("cre_talk.mp3");

        // The Downloader shares _baseDir, so files land in <baseDir>/jingle/ and <baseDir>/ads/
        // beside the defaults folder.
        _downloader = new Downloader(_context, _baseDir);
        _downloader.setListener(this);
    }

    /**
     * Copies one asset into <baseDir>/defaults; an IOException is only printed, and that default
     * is left uncopied.
     */
    protected void copyDefaults(String name) {
        String defaultsDir = _baseDir + "/defaults";
        try {
            if (!FileUtils.fileExists(name))
                FileUtils.copyFileFromAssets(_context, name, defaultsDir + "/" + name);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void runUpdateRequest() {
        // Runs on the updater's own pool so the caller does not wait; the eight requests are
        // issued one after another in this order, and results arrive through the listener fields.
        _threadPool.execute(new Runnable() {
            @Override
            public void run() {
                requestAds();
                requestWorkingdays();
                requestJingle("start.mp3");
                requestJingle("next.mp3");
                requestJingle("otklik.mp3");
                requestJingle("pogovorim.mp3");
                requestJingle("tochka.mp3");
                requestJingle("news.mp3");
            }
        });
    }

    /**
     * A NetClientRequestException is printed and this jingle is skipped for the pass; the later
     * requests still run because each has its own try block.
     */
    protected void requestJingle(String name) {
        RequestJingle req = new RequestJingle(name);
        req.setListener(_netJingleListener);
        try {
            App.getNetClient().request(req);
        } catch (NetClientRequestException e) {
            e.printStackTrace();
        }
    }

    protected void requestWorkingdays() {
        RequestWorkingdays req = new RequestWorkingdays();
        req.setListener(_netWorkingdaysListener);
        try {
            App.getNetClient().request(req);
        } catch (NetClientRequestException e) {
            e.printStackTrace();
        }
    }

    protected void requestAds() {
        RequestAds req = new RequestAds();
        req.setListener(_netAdsListener);
        try {
            App.getNetClient().request(req);
        } catch (NetClientRequestException e) {
            e.printStackTrace();
        }
    }

    protected void downloadAds(String url) {
        _downloader.download(TAG_ADS, url);
    }

    public void downloadJingle(String name, String url) {
        _downloader.download(TAG_JINGLE, url);
    }


    @Override
    public void onDownload(String tag, String url, String path) {
        // Only the ads archive needs work here: its zip is unpacked into a freshly emptied
        // <baseDir>/ads/data. Jingle files are picked up on the next lookup through
        // isFileDownloaded.
        if(tag != null && tag.equals(TAG_ADS)) {
            //unpack
            String dir = _downloader.getDownloadDir(TAG_ADS) + "/data";
            FileUtils.delete(dir);
            FileUtils.makeDir(dir);
            try {
                Archive.unzip(path, dir);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The old files are gone even when unpacking failed.
            synchronized (this) {
                // Dropping the cache makes the next getAdTracks call parse the new audioad.json.
                if (_adTracks != null)
                    _adTracks.clear();
                _adTracks = null;
            }
        }
    }

    @Override
    public void onDownloadError(String tag, String url) {

    }

    /**
     * Prefers a date-specific news jingle whose url is stored under "newsjingle" + dateStr, and
     * only if its file is on disk; otherwise it falls back to the regular news jingle.
     */
    public Jingle getNewsJingle(String dateStr) {
        Jingle track = null;
        String newsUrl = null;
        if(dateStr != null) {
            String key = "newsjingle" + dateStr;
            newsUrl = App.getStoredStrVal(key, null);
            if (newsUrl != null && newsUrl.length() > 0 && _downloader.isFileDownloaded(TAG_JINGLE, newsUrl)) {
                String path = _downloader.getLocalFilePath(TAG_JINGLE, newsUrl);
                if (path != null && path.length() > 0) {
                    track = new Jingle();
                    track.setAudioPath(path);
                    track.setTrackType(JINGLETYPE.JINGLETYPE_NEWS.getValue());
                }
            }
        }

        if(track == null)
            track = getJingle(JINGLETYPE.JINGLETYPE_NEWS);

        return track;
    }

    /**
     * Returns null only for JINGLETYPE_UNKNOWN, which has no mapping; every mapped type gets a
     * path, downloaded or default.
     */
    public Jingle getJingle(JINGLETYPE jingle) {
        Jingle track = null;

        String path = getJinglePath(jingle);
        if(path != null && path.length() != 0) {
            track = new Jingle();
            track.setAudioPath(path);
            track.setTrackType(jingle.getValue());
        }
        return track;
    }

    protected String getJinglePath(JINGLETYPE jingle) {
        String path;

        // Each type pairs the server file name with its bundled default, e.g. JINGLETYPE_TALK uses
        // "pogovorim.mp3" and falls back to cre_talk.mp3.
        switch (jingle) {
            case JINGLETYPE_START:
                path = getJinglePath("start.mp3", "cre_start.mp3");
                break;
            case JINGLETYPE_POINT:
                path = getJinglePath("tochka.mp3", "cre_point.mp3");
                break;
            case JINGLETYPE_TALK:
                path =  getJinglePath("pogovorim.mp3", "cre_talk.mp3");
                break;
            case JINGLETYPE_NEXT:
                path =  getJinglePath("next.mp3", "cre_next.mp3");
                break;
            case JINGLETYPE_NEWS:
                path =  getJinglePath("news.mp3", "cre_news.mp3");
                break;
            case JINGLETYPE_RESPOND:
                path =  getJinglePath("otklik.mp3", "cre_respond.mp3");
                break;
            default:
                path = null;
        }
        return path;
    }

    /**
     * Looks up an intro clip such as adv.mp3 in the unpacked archive and returns null if that file
     * is absent.
     */
    protected Jingle getAdsJingle(String name) {
        Jingle track = null;

        String path = _downloader.getDownloadDir(TAG_ADS) + "/data/" + name;
        if(FileUtils.fileExists(path)) {
            track = new Jingle();
            track.setAudioPath(path);
            track.setTrackType(-1);
        }
        return track;
    }


    /**
     * The downloaded file is used only when a url is stored for this name and its local file
     * exists; otherwise <baseDir>/defaults/defaultName is returned as is.
     */
    protected String getJinglePath(String name, final String defaultName) {
        String path;
        String key = KEY_JINGLE + name;

        String newsUrl = App.getStoredStrVal(key, null);
        if (newsUrl != null && newsUrl.length() > 0 && _downloader.isFileDownloaded(TAG_JINGLE, newsUrl)) {
            path = _downloader.getLocalFilePath(TAG_JINGLE, newsUrl);
            if (path != null && path.length() > 0)
                return path;
        }
        path = _baseDir + "/defaults/" + defaultName;
        return path;
    }

    /**
     * Returns the start jingle first; if the archive has type-1 tracks, the partner intro follows,
     * then those tracks in random order.
     */
    public List<Jingle> getStartAds() {
        List<Jingle> adsList = new ArrayList<>();

        Jingle track = getJingle(JINGLETYPE.JINGLETYPE_START);
        if(track != null)
            adsList.add(track);

        List<Jingle> bottom = getAdTracks(1);
        if(bottom != null && bottom.size() > 0) {
            track = getAdsJingle("adv_partner.mp3");
            if(track != null)
                adsList.add(track);
            Collections.shuffle(bottom);
            adsList.addAll(bottom);
        }
        return adsList;
    }

    /**
     * Builds one ad break from type-0 tracks (left) and type-2 tracks (bottom). With two left
     * tracks, one bottom track and all intro files present, the result is adv.mp3,
     * adv_partner.mp3, the bottom track, adv_sponsor.mp3 and then both left tracks shuffled, six
     * entries. With neither kind present the list is empty.
     */
    public List<Jingle> getAds(int position) {
        List<Jingle> adsList = new ArrayList<>();

        List<Jingle> left = getAdTracks(0);
        List<Jingle> bottom = getAdTracks(2);

        Jingle track;

        if((left != null && left.size() > 0) || (bottom != null && bottom.size() > 0)) {
            track = getAdsJingle("adv.mp3");
            if(track != null)
                adsList.add(track);
        }

        if(bottom != null && bottom.size() > 0) {
            track = getAdsJingle("adv_partner.mp3");
            if(track != null)
                adsList.add(track);
            // Shuffling reorders only this new list, not the cached _adTracks.
            Collections.shuffle(bottom);
            adsList.addAll(bottom);
        }

        if(left != null && left.size() > 0) {
            track = getAdsJingle("adv_sponsor.mp3");
            if(track != null)
                adsList.add(track);
            Collections.shuffle(left);
            adsList.addAll(left);
        }

        return adsList;
    }


    /**
     * Returns null when no ads url is stored; otherwise it returns a new, possibly empty list of
     * Jingles built from the cached tracks whose type equals the argument.
     */
    protected List<Jingle> getAdTracks(int type) {
        List<Jingle> adTracks = null;

        String adsUrl = App.getStoredStrVal(KEY_ADS, null);
        if(adsUrl != null) {
            adTracks = new ArrayList<>();

            synchronized (this) {
                // The first call after a clear parses <baseDir>/ads/data/audioad.json and prefixes
                // each audio path with the data folder, e.g. "a1.mp3" becomes
                // <baseDir>/ads/data/a1.mp3. A failure while reading or parsing leaves the cache
                // null, so the next call tries again.
                if (_adTracks == null) {
                    try {
                        String path = _downloader.getDownloadDir(TAG_ADS) + "/data/audioad.json";

                        String data = ARIO.getStringFromFile(path);
                        JSONTokener jst = new JSONTokener(data);
                        _adTracks = Jingle.parseItems(jst.nextValue(), "adtracks");
                        if (_adTracks != null && _adTracks.size() > 0) {
                            for (Jingle item : _adTracks)
                                item.setAudioPath(_downloader.getDownloadDir(TAG_ADS) + "/data/" + item.getAudioPath());
                        }
                    } catch (Exception e) {

                    }
                }
                if(_adTracks != null) {
                    for (Jingle item : _adTracks) {
                        if (item.getTrackType() == type) {
                            // The new Jingle gets type -1, while the cached item keeps its own
                            // type for later filtering by type.
                            Jingle track = new Jingle(item);
                            track.setTrackType(-1);
                            adTracks.add(track);
                        }
                    }
                }
            }
        }

        return adTracks;
    }
}
