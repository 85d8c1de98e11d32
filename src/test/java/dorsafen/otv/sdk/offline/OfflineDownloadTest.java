/*
 * Runs the download manager end to end against a local MediaServer. Registering a URL prepares an
 * item, and startDownload fills a cache folder for it. Every listener callback is recorded as a
 * string such as "uuid STATE_PREPARED", and the helpers wait for those strings. Each test gets the
 * manager singleton from open(). close() quits the manager's handler thread, joins its download
 * threads and clears the manager and database singletons by reflection, so the next open() acts
 * like a restarted process reading the database file. setUp registers ample free space with
 * ShadowStatFs, so storage checks pass unless a test shrinks it.
 */
package dorsafen.otv.sdk.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.HandlerThread;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import dorsafen.otv.sdk.OTVMediaPlayer;
import dorsafen.otv.sdk.OTVSDK;
import dorsafen.otv.sdk.OTVVideoView;
import dorsafen.otv.sdk.drm.OTVHttpMediaDrmCallback;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.database.DownloadDatabase;
import dorsafen.otv.sdk.offline.impl.DownloadItemImpl;
import dorsafen.otv.sdk.offline.impl.DownloadManagerImpl;
import dorsafen.otv.sdk.offline.impl.OfflineLicenseDownloader;
import dorsafen.otv.sdk.utility.MpdParser;
import testutil.Loop;
import testutil.MediaServer;
import testutil.Replier;
import testutil.ShadowMediaDrm;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {
    private MediaServer server;
    private Application app;
    private DownloadManagerImpl mgr;
    /**
     * Callbacks can arrive on the manager's threads while the test thread scans the list in
     * Loop.until; a copy-on-write list lets contains and indexOf run during appends without a
     * concurrent modification failure.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final OTVDownloadListener listener = new OTVDownloadListener() {
        @Override
        public void onDownloadAdded(OTVDownloadItem item) {
            events.add(item.getUUID() + " added");
        }

        @Override
        public void onDownloadStateChange(OTVDownloadItem item, OTVDownloadState state) {
            // A failure also records the error's what and extra codes, so a wait can name them,
            // e.g. "uuid STATE_FAILED -2000 -4002".
            events.add(item.getUUID() + " " + state + (state == OTVDownloadState.STATE_FAILED
                    ? " " + item.getError().what() + " " + item.getError().extra() : ""));
        }

        @Override
        public void onDownloadProgress(OTVDownloadItem item, float progress) {
            events.add(item.getUUID() + " progress");
        }

        @Override
        public void onDownloadRemoved(String uuid) {
            events.add(uuid + " removed");
        }
    };

    @Before
    public void setUp() {
        server = new MediaServer();
        app = RuntimeEnvironment.getApplication();
        // The arguments are block count, free blocks and available blocks; the storage test drops
        // them to 1 to make startDownload fail.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        open();
    }

    @After
    public void tearDown() throws Exception {
        close();
        server.stop();
        ShadowMediaDrm.reset();
    }

    /** The manager as an app gets it, with the test's listener registered. */
    private void open() {
        mgr = DownloadManagerImpl.gGetInstance(app);
        mgr.registerDownloadStateListener(listener);
    }

    /**
     * Drops the manager and database singletons, as a stopped process would, once its threads
     * have written their last state.
     */
    private void close() throws Exception {
        Object manager = field(DownloadManagerImpl.class, null, "gDlManagerImplInstance");
        HandlerThread thread = (HandlerThread) field(DownloadManagerImpl.class, manager, "mHandlerThread");
        // quitSafely lets the messages already queued run before the loop ends, and join waits for
        // that. The manager's last state writes therefore reach the database before it is closed
        // below.
        thread.quitSafely();
        thread.join();
        for (Object item : (List<?>) field(DownloadManagerImpl.class, manager, "mStreamDownloaders")) {
            Thread download = (Thread) field(DownloadItemImpl.class, item, "mDownloadThread");
            if (download != null) {
                download.join();
            }
        }
        // The cast makes null the single vararg value, so the field is set to null; an uncast null
        // would be taken as the array itself and fail on value.length.
        field(DownloadManagerImpl.class, null, "gDlManagerImplInstance", (Object) null);
        ((DownloadDatabase) field(DownloadDatabase.class, null, "mDbInstance")).close();
        field(DownloadDatabase.class, null, "mDbInstance", (Object) null);
    }

    /**
     * Reads the named declared field from owner, or the static field when owner is null. When a
     * value is passed, the field is set to it first, so one call both writes and returns the
     * field. An empty varargs array means read only.
     */
    private static Object field(Class<?> type, Object owner, String name, Object... value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        if (value.length > 0) {
            field.set(owner, value[0]);
        }
        return field.get(owner);
    }

    private void await(String event) {
        // Waits with a limit of 30000 until this exact string has been recorded, so the uuid and
        // any error codes must match as well.
        Loop.until(() -> events.contains(event), 30000);
    }

    private String prepare(String url, int type) {
        // The null is the DRM callback. A type of -1 leaves the content type to the manager; the
        // first test shows this gives 1 for DASH and 0 for HLS.
        String uuid = mgr.registerDownload(url, null, type);
        await(uuid + " STATE_PREPARED");
        return uuid;
    }

    private String download(String url, int bitrate) {
        String uuid = prepare(url, -1);
        mgr.startDownload(uuid, bitrate);
        await(uuid + " STATE_SUCCESSFUL");
        return uuid;
    }

    private String pausedWhileDownloading() {
        return pausedWhileDownloading(prepare(server.url("dash/manifest.mpd"), 1));
    }

    /** A DASH item paused while the server holds its last video segment back for a second. */
    private String pausedWhileDownloading(String uuid) {
        // The latch drops to zero once the download asks for this segment. The handler then holds
        // its reply for a second, so the pause below lands while that request is in flight. try
        // (ex; ...) closes both the exchange and the resource stream.
        CountDownLatch asked = new CountDownLatch(1);
        server.handle("/dash/chunk-stream1-00003.m4s", ex -> {
            asked.countDown();
            try (ex; InputStream in = getClass().getResourceAsStream("/media/dash/chunk-stream1-00003.m4s")) {
                Thread.sleep(1000);
                byte[] data = in.readAllBytes();
                ex.sendResponseHeaders(200, data.length);
                ex.getResponseBody().write(data);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        mgr.startDownload(uuid, 12000);
        Loop.until(() -> asked.getCount() == 0, 30000);
        assertTrue(mgr.pauseDownload(uuid));
        await(uuid + " STATE_PAUSED");
        return uuid;
    }

    private long rows(String table) {
        // Opens the database file read-only, beside the manager's own connection, and counts the
        // rows of one table.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                app.getDatabasePath("OTVOffline_database").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, table);
        }
    }

    private int[] bitrates(String uuid) {
        // Gives one bitrate per media info, in the order the asset lists them.
        return Arrays.stream(mgr.getDownloadByUUID(uuid).getAsset().getMediaInfo())
                .mapToInt(OTVDownloadMediaInfo::getBitrate).toArray();
    }

    @Test
    public void registerPreparesOneMediaInfoPerVideoBitrate() {
        // The DASH manifest lists its two video bitrates as 24000 then 12000. The HLS master is
        // fetched through an alias whose URL has no .m3u8 ending, so its type must come from the
        // reply; it lists 39600 then 26400.
        String dash = prepare(server.url("dash/manifest.mpd"), -1);
        server.alias("/hls/stream", "hls/master.m3u8", "application/vnd.apple.mpegurl");
        String hls = prepare(server.url("hls/stream"), -1);
        assertTrue(events.contains(dash + " added"));
        assertArrayEquals(new int[] {24000, 12000}, bitrates(dash));
        assertArrayEquals(new int[] {39600, 26400}, bitrates(hls));
        assertEquals(1, mgr.getDownloadByUUID(dash).getContentType());
        assertEquals(0, mgr.getDownloadByUUID(hls).getContentType());

        // A plain MP4 is refused at once: registerDownload returns null and the failure is already
        // the last recorded event. The text file below does get a uuid and fails later with the
        // same codes.
        assertNull(mgr.registerDownload(server.url("mp4/clip.mp4"), null, -1));
        assertTrue(events.get(events.size() - 1).endsWith(" STATE_FAILED -2000 -4002"));
        server.alias("/subs/text", "subs/en.vtt", "text/vtt");
        String text = mgr.registerDownload(server.url("subs/text"), null, -1);
        await(text + " STATE_FAILED -2000 -4002");
    }

    @Test
    public void startDownloadCachesTheChosenVideoAndTheAudio() {
        String uuid = prepare(server.url("dash/manifest.mpd"), 1);
        assertTrue(mgr.startDownload(uuid, 12000));
        await(uuid + " STATE_SUCCESSFUL");
        // indexOf finds the first occurrence, so the first progress event must come after the
        // first STATE_RUNNING.
        assertTrue(events.indexOf(uuid + " progress") > events.indexOf(uuid + " STATE_RUNNING"));
        OTVDownloadItem item = mgr.getDownloadByUUID(uuid);
        assertEquals(12000, item.getAsset().getSelectedMediaInfo().getBitrate());
        // The item's local URI is its cache folder. Reopening the folder with SimpleCache shows
        // what was stored, because the keys are the full segment URLs that server.url builds.
        SimpleCache cache = new SimpleCache(new File(item.getLocalURI()), new NoOpCacheEvictor(),
                new StandaloneDatabaseProvider(app));
        assertTrue(cache.getKeys().containsAll(Arrays.asList(server.url("dash/chunk-stream1-00003.m4s"),
                server.url("dash/chunk-stream2-00003.m4s"), server.url("dash/chunk-stream3-00003.m4s"))));
        assertFalse(cache.getKeys().contains(server.url("dash/init-stream0.m4s")));
        // The media files of the 64x36 video, both audio and the text; the manifest is not counted.
        assertEquals(33577, item.getBytesDownloaded());
        // Releasing frees the folder lock this second cache instance holds, which would otherwise
        // stay on the item's folder.
        cache.release();
    }

    @Test
    public void pausedDownloadStopsAndResumesToSuccess() throws Exception {
        String uuid = pausedWhileDownloading();
        // The sleep outlasts the one-second hold on the segment, so its reply has come back by
        // now, yet the item must still be paused.
        Thread.sleep(1500);
        assertEquals(OTVDownloadState.STATE_PAUSED, mgr.getDownloadByUUID(uuid).getState());
        assertTrue(mgr.resumeDownload(uuid));
        await(uuid + " STATE_SUCCESSFUL");
        // This is the same total as an uninterrupted download, so the resumed run counts no bytes
        // twice.
        assertEquals(33577, mgr.getDownloadByUUID(uuid).getBytesDownloaded());
    }

    @Test
    public void finishedAndRunningItemsStartAgainAndTheManagerGoesOn() {
        String finished = download(server.url("dash/manifest.mpd"), 12000);
        // The list is cleared so the wait below can only be met by a new STATE_SUCCESSFUL, not by
        // the one from the first download.
        events.clear();
        assertTrue(mgr.startDownload(finished, 12000));
        await(finished + " STATE_SUCCESSFUL");
        String twice = prepare(server.url("hls/master.m3u8"), -1);
        assertTrue(mgr.startDownload(twice, 26400));
        // A second start right after the first still returns true, and the item still finishes.
        assertTrue(mgr.startDownload(twice, 26400));
        await(twice + " STATE_SUCCESSFUL");
        assertTrue(mgr.removeDownload(finished));
        await(finished + " removed");
    }

    @Test
    public void removeDeletesRowsAndCacheAndTellsTheListener() {
        String uuid = download(server.url("hls/master.m3u8"), 26400);
        File folder = new File(mgr.getDownloadByUUID(uuid).getLocalURI());
        assertTrue(folder.exists());
        assertTrue(mgr.removeDownload(uuid));
        await(uuid + " removed");
        assertNull(mgr.getDownloadByUUID(uuid));
        assertFalse(folder.exists());
        // All three tables are summed, so a leftover row in any of them fails the check.
        assertEquals(0, rows("download_item") + rows("download_assets") + rows("MediaInfo"));
    }

    @Test
    public void restartListsItemsWithTheirStateAndResumesThem() throws Exception {
        String paused = pausedWhileDownloading();
        String running = download(server.url("hls/master.m3u8"), 26400);
        long bytes = mgr.getDownloadByUUID(running).getBytesDownloaded();
        // close() waits for both items' threads, so the database holds their final state before
        // the edit below.
        close();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                app.getDatabasePath("OTVOffline_database").getPath(), null, 0)) {
            // as a process stopped while downloading leaves it
            db.execSQL("UPDATE download_item SET state = 2 WHERE uuid = ?", new Object[] {running});
        }
        open();
        // Both rows come back. The row whose state was set to 2 loads as STATE_PAUSED, like the
        // item that really was paused.
        assertEquals(2, mgr.getDownloadItems().length);
        assertEquals(OTVDownloadState.STATE_PAUSED, mgr.getDownloadByUUID(paused).getState());
        assertEquals(OTVDownloadState.STATE_PAUSED, mgr.getDownloadByUUID(running).getState());
        assertTrue(mgr.resumeDownload(paused));
        await(paused + " STATE_SUCCESSFUL");
        // Its files are all cached: the resume fetches nothing and keeps the bytes downloaded.
        events.clear();
        assertTrue(mgr.resumeDownload(running));
        await(running + " STATE_SUCCESSFUL");
        assertEquals(bytes, mgr.getDownloadByUUID(running).getBytesDownloaded());
    }

    @Test
    public void version1DatabaseIsMigratedAndReadBack() throws Exception {
        // Closing and deleting first leaves the hand-made tables below as the only schema, with no
        // open connection on the old file.
        close();
        app.deleteDatabase("OTVOffline_database");
        try (SQLiteDatabase db = app.openOrCreateDatabase("OTVOffline_database", 0, null)) {
            // The version 1 download_item table has no content type column, yet the migrated item
            // must report 1 for its DASH URL.
            db.execSQL("CREATE TABLE download_item (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                    + " uuid TEXT NOT NULL, uri TEXT NOT NULL, local_uri TEXT, private_metadata TEXT,"
                    + " start_time INTEGER NOT NULL, time_elapsed INTEGER NOT NULL,"
                    + " time_remaining INTEGER NOT NULL, bitrate_estimate INTEGER NOT NULL,"
                    + " bits_downloaded INTEGER NOT NULL, progress REAL NOT NULL, state INTEGER,"
                    + " error_what INTEGER NOT NULL, error_extra INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE MediaInfo (infoid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                    + " downloadAssetId INTEGER NOT NULL, bitrate INTEGER NOT NULL, resolution TEXT,"
                    + " totalSizeEstimate INTEGER NOT NULL, totalSizeDownloaded INTEGER NOT NULL,"
                    + " numberOfSegmentsDownloaded INTEGER NOT NULL, selected INTEGER NOT NULL, uri TEXT,"
                    + " FOREIGN KEY(downloadAssetId) REFERENCES download_assets(id)"
                    + " ON UPDATE NO ACTION ON DELETE NO ACTION)");
            db.execSQL("CREATE TABLE download_assets (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                    + " download_item_id INTEGER NOT NULL, duration INTEGER NOT NULL, stream_keys TEXT,"
                    + " is_protected INTEGER NOT NULL, offline_keyset_id BLOB,"
                    + " FOREIGN KEY(download_item_id) REFERENCES download_item(id)"
                    + " ON UPDATE NO ACTION ON DELETE NO ACTION)");
            String url = server.url("dash/manifest.mpd");
            // State 3 is stored here and must read back as STATE_PAUSED after the migration.
            db.execSQL("INSERT INTO download_item VALUES (1, 'old', ?, ?, 'meta', 0, 0, 0, 0, 0, 0, 3, 0, 0)",
                    new Object[] {url, app.getApplicationInfo().dataDir + "/offline/old"});
            db.execSQL("INSERT INTO download_assets VALUES (1, 1, 6, '0.0.1,0.1.0', 0, NULL)");
            db.execSQL("INSERT INTO MediaInfo VALUES (1, 1, 12000, '64x36', 9000, 0, 0, 1, ?)", new Object[] {url});
            // The stored user version of 1 marks the file as the old schema for the opening code
            // to migrate.
            db.setVersion(1);
        }
        open();
        OTVDownloadItem item = mgr.getDownloadByUUID("old");
        assertEquals(1, item.getContentType());
        assertEquals(OTVDownloadState.STATE_PAUSED, item.getState());
        assertEquals("meta", mgr.getPrivateMetadata("old"));
        assertEquals(12000, item.getAsset().getSelectedMediaInfo().getBitrate());
        assertTrue(mgr.resumeDownload("old"));
        await("old STATE_SUCCESSFUL");
    }

    @Test
    public void itemsMetadataAndStorage() throws Exception {
        String external = app.getExternalFilesDir(null).getPath();
        // An arbitrary path is refused, while the app's external files dir is accepted and used
        // for the download that follows.
        assertFalse(mgr.setStorage("/mnt/elsewhere"));
        assertTrue(mgr.setStorage(external));
        String uuid = download(server.url("hls/master.m3u8"), 39600);
        // Each item gets its own folder: the storage root, then "/offline/", then the uuid.
        assertEquals(external + "/offline/" + uuid, mgr.getDownloadByUUID(uuid).getLocalURI());
        mgr.setPrivateMetadata(uuid, "{\"title\":\"a\"}");
        close();
        open();
        assertEquals(uuid, mgr.getDownloadItems()[0].getUUID());
        assertEquals(1, mgr.getDownloadItems().length);
        assertEquals("{\"title\":\"a\"}", mgr.getPrivateMetadata(uuid));
        // Looking up the uuid in upper case still finds the item, so the lookup does not depend on
        // case.
        assertEquals(OTVDownloadState.STATE_SUCCESSFUL, mgr.getDownloadByUUID(uuid.toUpperCase()).getState());
    }

    @Test
    public void downloadedItemPlaysWithTheServerStopped() {
        String uuid = download(server.url("dash/manifest.mpd"), 12000);
        // With the server stopped, every byte played must come from the item's cache.
        server.stop();
        OTVSDK.load(app);
        OTVVideoView view = new OTVVideoView(app);
        view.setOnCompletionListener(mp -> events.add("completed"));
        view.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra));
        view.setVideoPathFromDownloadItem(mgr.getDownloadByUUID(uuid));
        view.start();
        // The first wait ends once playback passes 500 or has already completed, which shows it
        // started; the second wait is for the end.
        Loop.until(() -> view.getCurrentPosition() > 500 || events.contains("completed"), 20000);
        await("completed");
        // Set again on the same player, the item reopens the cache this player opened for it.
        ((OTVMediaPlayer) ReflectionHelpers.getField(view, "mPlayer")).setSource(mgr.getDownloadByUUID(uuid));
        view.stopPlayback();
        // After stopPlayback, nothing may still hold the cache folder, even though the source was
        // set twice.
        assertFalse(SimpleCache.isCacheFolderLocked(new File(mgr.getDownloadByUUID(uuid).getLocalURI())));
        assertFalse(events.stream().anyMatch(e -> e.startsWith("error")));
    }

    @Test
    public void preparationFailuresCarryTheirCodes() {
        server.handle("/dash/denied.mpd", ex -> {
            ex.sendResponseHeaders(403, -1);
            ex.close();
        });
        server.alias("/dash/bad.mpd", "subs/en.vtt", "application/dash+xml");
        // This playlist has no #EXT-X-ENDLIST tag, so it reads as a live stream and its
        // preparation must fail.
        server.handle("/hls/live.m3u8", ex -> {
            byte[] live = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nhi_0.ts\n".getBytes();
            ex.sendResponseHeaders(200, live.length);
            ex.getResponseBody().write(live);
            ex.close();
        });
        // Each pair is a path and the what and extra codes its failure must carry. The paths are
        // none.mpd, which nothing above sets up, a 403 reply, a text file served as a DASH
        // manifest, and the live playlist.
        String[][] cases = {{"dash/none.mpd", "-1000 -1002"}, {"dash/denied.mpd", "-1000 -1001"},
                {"dash/bad.mpd", "-4000 -4001"}, {"hls/live.m3u8", "-4000 -4002"}};
        for (String[] c : cases) {
            // Each registration waits for its own failure before the next one starts.
            await(mgr.registerDownload(server.url(c[0]), null, -1) + " STATE_FAILED " + c[1]);
        }
    }

    @Test
    public void startRefusesUnknownItemsAndShortStorageUntilAStartGoesAhead() {
        String uuid = prepare(server.url("dash/manifest.mpd"), 1);
        assertFalse(mgr.startDownload("none", 12000));
        // One block of room is too little for the chosen media, so the start is refused and the
        // item fails.
        ShadowStatFs.registerStats("/", 1, 1, 1);
        assertFalse(mgr.startDownload(uuid, 12000));
        await(uuid + " STATE_FAILED -2000 -2001");
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // Once room is back, the same failed item can be started again, and after resuming it
        // finishes with its error reset to 0.
        pausedWhileDownloading(uuid);
        assertTrue(mgr.resumeDownload(uuid));
        await(uuid + " STATE_SUCCESSFUL");
        assertEquals(0, mgr.getDownloadByUUID(uuid).getError().what());
    }

    @Test
    @Config(shadows = ShadowMediaDrm.class)
    public void protectedDashGetsAnOfflineLicenceAtPreparationAndRenewsIt() throws Exception {
        // The Replier's requests list is what counts the licence fetches checked below.
        Replier licences = new Replier(200, "0123456789abcdef");
        server.handle("/licence", licences);
        ShadowMediaDrm.serveProtectedDash(server, "/dash/drm.mpd", "<Representation id=\"0\"");
        OTVHttpMediaDrmCallback callback = new OTVHttpMediaDrmCallback(server.url("licence"));
        // Registering with a DRM callback makes preparation fetch an offline licence.
        // STATE_PREPARED therefore already comes with one licence request and a key set id.
        String uuid = mgr.registerDownload(server.url("dash/drm.mpd"), callback, 1);
        await(uuid + " STATE_PREPARED");
        assertTrue(mgr.getDownloadByUUID(uuid).getAsset().isProtected());
        byte[] first = mgr.getDownloadByUUID(uuid).getAsset().getOfflineKeySetId();
        assertNotNull(first);
        assertEquals(1, licences.requests.size());
        // The item must keep its protected flag through a parcel round trip; setDataPosition(0)
        // rewinds the parcel so reading starts at the first written value.
        Parcel parcel = Parcel.obtain();
        mgr.getDownloadByUUID(uuid).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue(OTVDownloadItem.CREATOR.createFromParcel(parcel).getAsset().isProtected());
        parcel.recycle();
        mgr.startDownload(uuid, 12000);
        await(uuid + " STATE_SUCCESSFUL");
        close();
        open();
        // renewLicense runs on its own thread, which leaves the test thread free to run Loop.until
        // until the task is done; get() then returns its result or reports what it threw.
        FutureTask<Boolean> renew = new FutureTask<>(() -> mgr.renewLicense(uuid, callback));
        new Thread(renew).start();
        Loop.until(renew::isDone, 30000);
        assertTrue(renew.get());
        assertEquals(2, licences.requests.size());
        close();
        open();
        // After a restart the stored key set id differs from the first, so the renewal replaced it
        // in the database.
        assertFalse(Arrays.equals(first, mgr.getDownloadByUUID(uuid).getAsset().getOfflineKeySetId()));
        assertEquals(86400L, (long) mgr.getDownloadByUUID(uuid).getAsset().getLicenseDurationRemaining().first);
    }

    @Test
    public void clearDashPeriodGetsNoLicence() throws Exception {
        String mpd = new String(getClass().getResourceAsStream("/media/dash/manifest.mpd").readAllBytes());
        // The plain test manifest has no protection. The private static downloadLicense, reached
        // by reflection with a null receiver, therefore returns null for its period.
        Period period = MpdParser.parseDashManifest(server.url("dash/manifest.mpd"), mpd).getPeriod(0);
        Method load = OfflineLicenseDownloader.class.getDeclaredMethod("downloadLicense",
                Period.class, OTVMediaDrmCallback.class);
        load.setAccessible(true);
        assertNull(load.invoke(null, period, new OTVHttpMediaDrmCallback(server.url("licence"))));
    }

    @Test
    public void hlsKeyWithAPrmValueNotInBase64IsPrepared() {
        server.handle("/hls/aes/prm.m3u8", ex -> {
            // The key URI gains a prm query value, "KID12", whose five characters cannot be
            // base64. Preparation must still succeed and hand the value back unchanged as the PRM
            // syntax.
            byte[] playlist = new String(getClass().getResourceAsStream("/media/hls/aes/media.m3u8").readAllBytes())
                    .replace("URI=\"key.bin\"", "URI=\"key.bin?prm=KID12\"").getBytes();
            ex.sendResponseHeaders(200, playlist.length);
            ex.getResponseBody().write(playlist);
            ex.close();
        });
        String uuid = prepare(server.url("hls/aes/prm.m3u8"), 0);
        assertTrue(mgr.getDownloadByUUID(uuid).getAsset().isProtected());
        assertEquals("KID12", mgr.getDownloadByUUID(uuid).getAsset().getPRMSyntax());
    }

    @Test
    public void finishedDownloadsLeaveNoSegmentThreadsRunning() {
        // These are the threads alive before the downloads. Any later thread whose name starts
        // with "pool-", the default executor thread factory's prefix, must have ended once both
        // downloads finish.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        download(server.url("dash/manifest.mpd"), 12000);
        download(server.url("hls/master.m3u8"), 26400);
        Loop.until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("pool-") && !before.contains(t)), 5000);
    }
}
