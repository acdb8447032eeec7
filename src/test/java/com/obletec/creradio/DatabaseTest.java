/*
 * Checks that program days and tracks written through the app's database survive closing it and
 * reopening the same file in a new DBEngine, and that opening a file that does not exist creates
 * it.
 */
package com.obletec.creradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obletec.creradio.data.ProgramDay;
import com.obletec.creradio.data.Track;
import com.obletec.creradio.db.DBEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void storedDaysAndTracksOutliveTheNextStart() throws Exception {
        String dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        App.getDB().getTableProgramDay().insertOrUpdate(day("2026-12-16"));
        // The app's handle is closed before a second engine opens the same file, so the reads
        // below see only what was stored.
        App.getDB().close();

        DBEngine db = new DBEngine();
        db.open(dir, App.DBFILENAME);
        assertEquals(1, db.getTableProgramDay().getAll().size());
        // A stored 16th counts as unplayed for the 17th but not for the 15th, so days after the
        // given date are excluded.
        assertEquals(1, db.getTableProgramDay().getUnplayedDayCount("2026-12-17"));
        assertEquals(0, db.getTableProgramDay().getUnplayedDayCount("2026-12-15"));

        Track track = new Track();
        track.setId(7);
        track.setDate("2026-12-16 10:00:00");
        // 1797404400 is Unix seconds for 07:00 UTC on 16 December 2026, so the 10:00 string is
        // read in a zone three hours ahead of UTC.
        assertEquals(1797404400L, (long) track.getTime());
        db.getTableTrack().insert(track);
        // A day reads as played only once a track stored with that date has been marked played.
        assertFalse(db.getTableTrack().isDayPlayed("2026-12-16 10:00:00"));
        db.getTableTrack().markTrackAsPlayed(7);
        assertTrue(db.getTableTrack().isDayPlayed("2026-12-16 10:00:00"));
    }

    @Test
    public void aMissingDatabaseFileIsCreated() throws Exception {
        DBEngine db = new DBEngine();
        // A file name the cache directory does not yet hold must still give an open database.
        db.open(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath(), "new.db");
        assertTrue(db.isOpen());
    }

    private static ProgramDay day(String date) {
        ProgramDay day = new ProgramDay();
        day.setDateStr(date);
        return day;
    }
}
