/*
 * Tests ResManifest directly, without the launch screen, by setting the static game URLs and
 * preload path it reads. One test walks the cycle in the order a caller uses: load local versions,
 * fetch server versions through a failed first connection, delete outdated files, download newer
 * ones and merge a numbered manifest. The other checks that downloads wait while paused.
 */
package com.solvomex.shendu.chaoyougdt1;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvomex.shendu.chaoyougdt1.utils.FileUtils;
import com.solvomex.shendu.chaoyougdt1.utils.PackageUtils;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ResManifestTest extends GameServerTestBase {
    private ResManifest manifest;

    @Before
    public void gameUrls() {
        // The base class nulls these statics, so they are set here to the stub game folder and the
        // preload folder.
        PackageUtils.gameUrl = "http://api.example/game/gameNative.html";
        PackageUtils.gameRootUrl = "http://api.example/game/";
        PackageUtils.preloadAbsPath = preload() + "/";
        manifest = ResManifest.getInstance();
    }

    private String savedManifest() {
        return FileUtils.getInstance().getFileContent(preload() + "/version/resManifest.json");
    }

    @Test
    public void callersFetchCompareDeleteDownloadAndMergeVersions() throws Exception {
        FileUtils.getInstance().writeContent("{\"resource/config.json\":\"3\",\"old.txt\":\"1\"}", preload() + "/version/resManifest.json");
        FileUtils.getInstance().writeContent("old", preload() + "/old_1.txt");
        manifest.fetchLocalVersion(RuntimeEnvironment.getApplication());
        HashMap<String, String> local = ReflectionHelpers.getField(manifest, "localVerMap");
        // The reflected map is the live field, so later assertions see ResManifest change it.
        assertEquals(Map.of("resource/config.json", "3", "old.txt", "1"), local);

        // The first fetch goes to port 1 and fails; after 500 ms the real port is back, and the
        // latch shows the callback ran once a later attempt got through.
        proxyTo(1);
        CountDownLatch fetched = new CountDownLatch(1);
        manifest.fetchServerVersion(fetched::countDown);
        Thread.sleep(500);
        proxyTo(port);
        assertTrue(fetched.await(10, SECONDS));
        HashMap<String, String> newer = manifest.getNewVersionResMap();
        // config.json is listed because the server's version 2 differs from local 3, though it is
        // lower; old.txt is absent on the server, so it is not listed.
        assertEquals(Map.of("resource/config.json", "2"), newer);

        // Files for entries the server no longer lists are deleted, here old_1.txt, and those
        // entries leave the local map.
        manifest.deleteFileList();
        assertFalse(new File(preload(), "old_1.txt").exists());
        assertEquals(Map.of("resource/config.json", "3"), local);

        // A stale .temp left beside the target must not block the download.
        FileUtils.getInstance().writeContent("stale", preload() + "/resource/config.json.temp");
        manifest.batchDownload(newer);
        waitFor(() -> savedManifest().equals("{\"resource/config.json\":\"2\"}"));
        assertEquals("{\"config\":2}\n", read(new File(preload(), "resource/config.json")));
        // The map passed in is emptied, and the saved manifest records version 2.
        assertTrue(newer.isEmpty());

        FileUtils.getInstance().writeContent("{\"b.txt\":\"5\"}", preload() + "/version/resManifest12.json");
        // Merging 12 adds b.txt from resManifest12.json; merging 13, which has no file, changes
        // nothing.
        manifest.mergeVersionManifest(12);
        manifest.mergeVersionManifest(13);
        assertEquals(Map.of("resource/config.json", "2", "b.txt", "5"), local);
    }

    @Test
    public void batchDownloadHoldsWhilePausedAndGoesOnWhenResumed() throws Exception {
        manifest.onPause();
        manifest.batchDownload(new HashMap<>(Map.of("resource/config.json", "2")));
        // No file after half a second shows the download is held while paused; after onResume it
        // runs and saves the manifest.
        Thread.sleep(500);
        assertFalse(new File(preload(), "resource/config.json").exists());
        manifest.onResume();
        waitFor(() -> !savedManifest().isEmpty());
        assertTrue(new File(preload(), "resource/config.json").exists());
    }
}
