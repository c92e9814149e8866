/*
 * Drives the md-main module's media methods under Robolectric, using real files made by the ffmpeg
 * program and checked with ffprobe. The device's media reader knows only what describe registers,
 * so each test registers metadata for the exact path the module will read, often an output path
 * predicted from the device clock before the call. A pick is played by registering a content uri
 * in a fake MediaStore provider and calling onActivityResult with the request code that chooseFile
 * used; Replies collects the answers, and last() waits for the final one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.md.lib.main;
import com.md.lib.uniapp;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Jobs 9-15: video cover, picked and recorded media, ffmpeg. Test media is made by the ffmpeg
 * program; the device's media reader knows what these tests register with its shadow. The
 * plug-in's classes read the device's clock, so the names it gives its copies are known here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.md.lib")
public class MediaTest {
    /**
     * A fresh temporary directory for each test; all made media live under it, and it is deleted
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private main module;
    /**
     * The page's external cache directory, where the expected copies of picked video and audio are
     * placed.
     */
    private String cache;

    @Before
    public void start() throws Exception {
        Host.start();
        module = (main) Host.module("md-main");
        cache = Host.page.getExternalCacheDir().getPath();
        // The map is static and outlives each test, so it is cleared before the provider is
        // registered again under the media authority; picked numbers its uris by the map's size.
        MediaStoreProvider.paths.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** The device's MediaStore: the _data path of each uri. */
    public static class MediaStoreProvider extends QueryOnlyProvider {
        static final Map<Uri, String> paths = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The one-value row suits only a one-column projection; an unknown uri gets an empty
            // cursor rather than null.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (paths.containsKey(uri)) cursor.addRow(new Object[] {paths.get(uri)});
            return cursor;
        }
    }

    private File make(String name, String... ffmpegArgs) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Creates nested folders such as Movies or DCIM/Camera, so made files sit under paths like
        // those on a device.
        file.getParentFile().mkdirs();
        // -v error keeps ffmpeg quiet unless it fails, and -y overwrites an existing output; the
        // output path is added last, where ffmpeg expects it.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(ffmpegArgs));
        command.add(file.getPath());
        // inheritIO shows ffmpeg's own errors in the test log, and a nonzero exit fails the test
        // here rather than later with a missing file.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return file;
    }

    private File video(String name, int seconds) throws Exception {
        // Two lavfi inputs give a 64x48 test pattern at 10 frames per second and a sine tone, so
        // the file has a video and an audio stream; -t cuts both to the given seconds.
        return make(name, "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-f", "lavfi", "-i", "sine",
                "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p");
    }

    private File audio(String name, int seconds) throws Exception {
        // A sine tone only, so the file has a single audio stream in the container named by the
        // extension, such as m4a or mp3.
        return make(name, "-f", "lavfi", "-i", "sine", "-t", String.valueOf(seconds));
    }

    /** Registers what the device's media reader says of path. */
    private static void describe(String path, long durationMs, boolean video) {
        // Duration is in milliseconds, while replies are checked in whole seconds: 2400 ms is
        // expected as "2" and 3100 ms as "3".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        // Audio needs only a duration; video also gets width, height, rotation and a frame at time
        // 0 for the cover.
        if (!video) return;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        // A blank bitmap is enough, since the tests check only that a JPEG data URI comes back.
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    }

    private static String probe(String path, String entries, String separator) throws Exception {
        // csv with p=0 drops the section name and s sets the field separator, so width and height
        // of one stream print as 64x48 when the separator is x.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "csv=p=0:s=" + separator, path).start();
        // Each stream prints on its own line, and the lines are joined with commas, giving
        // "video,audio" for a file with both streams.
        return new String(probe.getInputStream().readAllBytes()).trim().replace('\n', ',');
    }

    private static String streams(String path) throws Exception {
        return probe(path, "stream=codec_type", ",");
    }

    private static String dimensions(String path) throws Exception {
        return probe(path, "stream=width,height", "x");
    }

    /**
     * Starts a pick through chooseFile and checks the request code the module used, which the test
     * then passes back to onActivityResult; every choice here sends maxDuration 15.
     */
    private Replies choose(String sourceType, String fileTag, int requestCode) {
        Replies replies = new Replies();
        module.chooseFile(JSON.parseObject("{\"sourceType\":\"" + sourceType + "\",\"fileTag\":\"" + fileTag
                + "\",\"maxDuration\":\"15\"}"), replies);
        ShadowActivity.IntentForResult started = shadowOf(Host.page).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return replies;
    }

    private Intent picked(File file) {
        // Uri ids come from the map's size, so successive picks in one test get ids 0, 1, 2 and
        // never collide.
        Uri uri = Uri.parse("content://media/external/file/" + MediaStoreProvider.paths.size());
        MediaStoreProvider.paths.put(uri, file.getPath());
        return new Intent().setData(uri);
    }

    /**
     * Expects the values that describe registered: 2400 ms gives duration "2", and 64, 48 and 90
     * give width, height and rotation, while size is the real file's length.
     */
    private static void assertVideoDescribed(JSONObject reply, String pathreal) {
        assertEquals("1", reply.getString("code"));
        assertEquals(pathreal, reply.getString("pathreal"));
        assertEquals("2", reply.getString("duration"));
        assertEquals("64", reply.getString("width"));
        assertEquals("48", reply.getString("height"));
        assertEquals("90", reply.getString("rotation"));
        assertEquals(String.valueOf(new File(pathreal).length()), reply.getString("size"));
        assertTrue(reply.getString("cover").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void videoCoverIsTheFirstFrameOrNone() throws Exception {
        // Nothing is registered for this path yet, so the reader has no frame and the first call
        // is expected to reply code 0.
        String path = video("v.mp4", 1).getPath();
        Replies none = new Replies();
        module.getVideooncepic(JSON.parseObject("{\"src\":\"" + path + "\"}"), none);
        assertEquals("0", none.last().getString("code"));

        // Once a frame is registered, the same path is expected to give a JPEG data URI.
        describe(path, 1000, true);
        Replies cover = new Replies();
        module.getVideooncepic(JSON.parseObject("{\"src\":\"" + path + "\"}"), cover);
        assertEquals("1", cover.last().getString("code"));
        assertTrue(cover.last().getString("path").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void pickedImageRepliesItsUri() throws Exception {
        Replies replies = choose("album", "image", 100);
        // This image uri is not in MediaStoreProvider, and the reply is expected to carry it back
        // unchanged.
        module.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        assertEquals("1", replies.last().getString("code"));
        assertEquals("content://media/external/images/media/3", replies.last().getString("path"));
    }

    @Test
    public void pickedVideoIsCopiedIntoTheCache() throws Exception {
        File picked = video("Movies/v.mp4", 2);
        // The copy's name is predicted from the device clock that the module also reads, and it is
        // described before the pick so that the module finds metadata for it.
        String copy = cache + "/VID_" + ShadowSystem.currentTimeMillis() + ".mp4";
        describe(copy, 2400, true);
        Replies replies = choose("album", "video", 101);
        module.onActivityResult(101, Activity.RESULT_OK, picked(picked));
        assertVideoDescribed(replies.last(), copy);
        // The copy is expected to match the picked file byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(copy).toPath())));
    }

    @Test
    public void recordedVideoIsDescribedInPlace() throws Exception {
        File recorded = video("DCIM/Camera/v.mp4", 2);
        // A recorded video is described at its own path, since the reply is expected to name that
        // path rather than a copy.
        describe(recorded.getPath(), 2400, true);
        Replies replies = new Replies();
        module.chooseFile(JSON.parseObject("{\"sourceType\":\"camera\",\"fileTag\":\"video\",\"maxDuration\":\"15\"}"), replies);
        ShadowActivity.IntentForResult camera = shadowOf(Host.page).getNextStartedActivityForResult();
        assertEquals(103, camera.requestCode);
        // maxDuration 15 is expected to reach the camera as its duration limit extra.
        assertEquals(15, camera.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        module.onActivityResult(103, Activity.RESULT_OK, picked(recorded));
        assertVideoDescribed(replies.last(), recorded.getPath());
    }

    @Test
    public void pickedAudioIsCopiedAsMp3() throws Exception {
        File picked = audio("Music/a.m4a", 3);
        // Audio is described at the picked path, not at the copy; the copy is expected to keep the
        // picked file's exact length despite its mp3 name.
        describe(picked.getPath(), 3100, false);
        String copy = cache + "/" + ShadowSystem.currentTimeMillis() + ".mp3";
        Replies replies = choose("album", "audio", 104);
        module.onActivityResult(104, Activity.RESULT_OK, picked(picked));
        JSONObject reply = replies.last();
        assertEquals("1", reply.getString("code"));
        assertEquals(copy, reply.getString("pathreal"));
        assertEquals("3", reply.getString("duration"));
        assertEquals(String.valueOf(picked.length()), reply.getString("size"));
        assertEquals(picked.length(), new File(copy).length());
    }

    /**
     * Makes a fresh album video pick and returns its failed reply; requestCode may differ from the
     * one chooseFile used, as with 103, 104 or 105.
     */
    private JSONObject result(int requestCode, Intent data) throws Exception {
        Replies replies = new Replies();
        module.chooseFile(JSON.parseObject("{\"sourceType\":\"album\",\"fileTag\":\"video\"}"), replies);
        module.onActivityResult(requestCode, Activity.RESULT_OK, data);
        assertEquals("0", replies.last().getString("code"));
        return replies.last();
    }

    @Test
    public void badPicksReplyCodeZero() throws Exception {
        // The cases in turn: no intent, a path that does not exist, an empty file, a video with no
        // registered metadata, and an unknown request code.
        assertEquals("失败,文件地址不存在", result(101, null).getString("msg"));
        assertEquals("失败,文件不存在", result(103, picked(new File(folder.getRoot(), "gone.mp4"))).getString("msg"));
        assertEquals("失败,文件有破损", result(104, picked(folder.newFile("empty.mp3"))).getString("msg"));
        assertEquals("失败,文件不完整或格式不正确", result(103, picked(video("DCIM/Camera/unknown.mp4", 1))).getString("msg"));
        assertEquals("失败", result(105, null).getString("msg"));
        module.onActivityResult(105, Activity.RESULT_OK, null); // no pick waits for it
    }

    @Test
    public void downloadsPicksReadRawPathsAndMissOtherIds() throws Exception {
        // Registers the system downloads documents provider, so that DocumentsContract treats uris
        // under this authority as document uris.
        String authority = "com.android.providers.downloads.documents";
        ComponentName downloads = new ComponentName("com.android.providers.downloads", "DownloadStorageProvider");
        ProviderInfo provider = new ProviderInfo();
        provider.authority = authority;
        provider.packageName = downloads.getPackageName();
        provider.name = downloads.getClassName();
        shadowOf(Host.page.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(Host.page.getPackageManager()).addIntentFilterForProvider(downloads, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));

        File song = audio("Download/a.mp3", 1);
        describe(song.getPath(), 1000, false);
        Replies raw = choose("album", "audio", 104);
        // The document id is raw: followed by the file path, and the pick is expected to succeed
        // without any MediaStore entry.
        module.onActivityResult(104, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(authority, "raw:" + song)));
        assertEquals("1", raw.last().getString("code"));

        Replies bare = choose("album", "video", 101);
        // A bare numeric id holds no path, and no provider answers for it, so the pick is expected
        // to fail as a missing file.
        module.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(authority, "42")));
        assertEquals("失败,文件不存在", bare.last().getString("msg"));
    }

    private Replies ffmpeg(String options) throws Exception {
        Replies replies = new Replies();
        module.ffmpeg(JSON.parseObject(options), replies);
        // Blocks up to 60 seconds for the final reply, so the polling below starts only after the
        // run has answered.
        replies.last();
        while (uniapp.ffmpegCallback != null) Thread.sleep(10); // the run lets go of its callback just after replying
        return replies;
    }

    /**
     * Predicts ffmpeg's output name: the input path without its extension, then _, the clock
     * millis and _out, so big.mp4 at clock 5000 becomes big_5000_out.mp4.
     */
    private static String out(File input, String extension) {
        String path = input.getPath();
        return path.substring(0, path.lastIndexOf('.')) + "_" + ShadowSystem.currentTimeMillis() + "_out." + extension;
    }

    @Test
    public void resizeMakesTheVideoAndReportsProgress() throws Exception {
        File input = make("big.mp4", "-f", "lavfi", "-i", "testsrc=size=128x96:rate=10", "-t", "10", "-pix_fmt", "yuv420p");
        // The input gets only a duration, since 10000 ms is the total that progress messages are
        // expected to report.
        describe(input.getPath(), 10000, false);
        String output = out(input, "mp4");
        // The output is described as video, so that the reply can give width, height and a cover.
        describe(output, 10000, true);
        Replies replies = ffmpeg("{\"opt\":\"resize\",\"path\":\"" + input + "\",\"width\":\"64\",\"height\":\"48\"}");
        assertVideoResult(replies.last(), output);
        // The input had no audio, so the resized output is expected to hold a single video stream
        // at 64x48.
        assertEquals("video", streams(output));
        assertEquals("64x48", dimensions(output));
        // Progress arrives through invokeAndKeepAlive, and at least one such message must carry
        // the 10000 ms total.
        assertTrue(replies.keptAlive.stream().anyMatch(m -> m.containsKey("progress") && m.getIntValue("durationTotal") == 10000));
    }

    @Test
    public void soundtrackIsRemovedOrAdded() throws Exception {
        File withSound = video("a.mp4", 2);
        String silent = out(withSound, "mp4");
        describe(silent, 2000, true);
        assertVideoResult(ffmpeg("{\"opt\":\"clearmusic\",\"path\":\"" + withSound + "\"}").last(), silent);
        assertEquals("video", streams(silent));

        File music = audio("m.mp3", 2);
        File silentInput = new File(silent);
        // addmusic takes the silent output as its input, so its name builds on silent's:
        // a_5000_out.mp4 becomes a_5000_out_5000_out.mp4 at clock 5000.
        String withMusic = out(silentInput, "mp4");
        describe(withMusic, 2000, true);
        assertVideoResult(ffmpeg("{\"opt\":\"addmusic\",\"path\":\"" + silent + "\",\"musicpath\":\"" + music + "\"}").last(), withMusic);
        assertEquals("video,audio", streams(withMusic));
    }

    @Test
    public void clipmusicKeepsClipsWithinTheirDuration() throws Exception {
        File song = audio("song.mp3", 5);
        // Clips are expected in the cache directory rather than beside the song, named by the
        // clock millis plus _out.mp3.
        String clip = cache + "/" + ShadowSystem.currentTimeMillis() + "_out.mp3";
        describe(clip, 2050, false);
        // Clips 1 to 3 seconds with clipduration 3; the clip is described as 2050 ms, which is
        // expected back as duration "2".
        JSONObject reply = ffmpeg("{\"opt\":\"clipmusic\",\"path\":\"" + song + "\",\"time_s\":\"1\",\"time_e\":\"3\",\"clipduration\":\"3\"}").last();
        assertEquals("1", reply.getString("code"));
        assertEquals(clip, reply.getString("path"));
        assertEquals("2", reply.getString("duration"));
        assertEquals(String.valueOf(new File(clip).length()), reply.getString("size"));

        // Moves the clock so that the second clip gets a new name, which is described with the
        // same 2050 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        describe(cache + "/" + ShadowSystem.currentTimeMillis() + "_out.mp3", 2050, false);
        // The same clip against clipduration 1 is expected to reply code 0, while clipduration 3
        // above passed.
        reply = ffmpeg("{\"opt\":\"clipmusic\",\"path\":\"" + song + "\",\"time_s\":\"1\",\"time_e\":\"3\",\"clipduration\":\"1\"}").last();
        assertEquals("0", reply.getString("code"));
        assertEquals("裁剪失败", reply.getString("msg"));
    }

    @Test
    public void ffmpegErrorsReplyCodeZero() throws Exception {
        JSONObject missing = ffmpeg("{\"opt\":\"clearmusic\",\"path\":\"" + folder.getRoot() + "/gone.mp4\"}").last();
        assertEquals("0", missing.getString("code"));
        assertTrue(missing.getString("msg").startsWith("文件不存在"));

        File notMedia = folder.newFile("text.mp4");
        // The file exists but holds text, so ffmpeg is expected to fail on it.
        Files.write(notMedia.toPath(), "not a video".getBytes());
        JSONObject failed = ffmpeg("{\"opt\":\"clearmusic\",\"path\":\"" + notMedia + "\"}").last();
        assertEquals("0", failed.getString("code"));
        assertEquals("ffmpeg fail", failed.getString("msg"));
    }

    /**
     * Checks the reply against the output file: width and height come from describe, size from the
     * file actually written.
     */
    private static void assertVideoResult(JSONObject reply, String output) {
        assertEquals("1", reply.getString("code"));
        assertEquals(output, reply.getString("path"));
        assertEquals("64", reply.getString("width"));
        assertEquals("48", reply.getString("height"));
        assertEquals(String.valueOf(new File(output).length()), reply.getString("size"));
        assertTrue(reply.getString("cover").startsWith("data:image/jpeg;base64,"));
    }
}
