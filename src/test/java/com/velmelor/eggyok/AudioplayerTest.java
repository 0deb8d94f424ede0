/*
 * Runs each player screen under Robolectric against fake MP3 files and checks the info dialog for
 * a tapped playlist row. start builds the activity, lets StartedServices run the services it
 * started, and takes the ListView from the content root. tap clicks a row and waits out the
 * progress dialog. audioFile writes the file the screen reads into the public music folder,
 * optionally ending in a 128-byte ID3v1 tag.
 */
package com.velmelor.eggyok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Each player screen, started as the launcher starts it, listing its playlist and showing a track's info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The second value is the fourth info line each screen shows for the tagged file: one
        // shows the tag's year, the other an empty comment, since the tag's comment bytes stay
        // zero.
        return Arrays.asList(
                new Object[] {Audioplayer_1606828099_8485804dc0.class, "Year: 1999"},
                new Object[] {Audioplayer_1606828366_8c4d9a6d6c.class, "Comment: "});
    }

    private final Class<? extends Activity> screen;
    private final String yearOrComment;
    private final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

    public AudioplayerTest(Class<? extends Activity> screen, String yearOrComment) {
        this.screen = screen;
        this.yearOrComment = yearOrComment;
    }

    private ListView start() {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        StartedServices.run();
        // The cast needs the screen's ListView to be the first child of the content frame.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Taps row position and returns the info text that dialog 2 shows once the lookup has run. */
    private String tap(ListView list, int position) throws InterruptedException {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Waits up to 10 s for another dialog to replace the progress one. Each pass sleeps so
        // background work can finish, then idles the main looper so any posted result runs.
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == progress && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private File audioFile(String name, boolean tagged) throws Exception {
        music.mkdirs();
        File file = new File(music, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 2048 zero bytes stand for the audio; with tagged set, a 128-byte ID3v1 tag
            // follows at the end of the file.
            out.write(new byte[2048]);
            if (tagged) {
                // ID3v1 layout: "TAG" at 0, 30-byte title at 3, artist at 33, album at 63, 4-byte
                // year at 93, comment from 97, genre index at 127; zero bytes pad each field.
                byte[] tag = new byte[128];
                put(tag, 0, "TAG");
                put(tag, 3, "Morning Song");
                put(tag, 33, "The Gulls");
                put(tag, 63, "Coast");
                put(tag, 93, "1999");
                tag[127] = 17;
                out.write(tag);
            }
        }
        return file;
    }

    private static void put(byte[] tag, int offset, String text) {
        // Copies text.length() bytes, which equals the encoded length only for ASCII text like
        // these strings.
        System.arraycopy(text.getBytes(), 0, tag, offset, text.length());
    }

    @Test
    public void listsTheTracksAndShowsTheTagOfATappedOne() throws Exception {
        File file = audioFile("morning.mp3", true);
        ListView list = start();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Morning", list.getAdapter().getItem(0));
        assertEquals("Night Train", list.getAdapter().getItem(2));

        // The title is the row's "Morning", not the tag's "Morning Song"; genre index 17 shows as
        // Rock.
        assertEquals("Title: Morning\nArtist: The Gulls\nAlbum: Coast\n" + yearOrComment + "\nGenre: Rock\nPath: "
                + file.getPath(), tap(list, 0));
    }

    @Test
    public void showsWhatIsKnownWhereTheFileHasNoTagOrIsMissing() throws Exception {
        File file = audioFile("harbour.mp3", false);
        ListView list = start();
        String untagged = tap(list, 1);
        assertTrue(untagged, untagged.startsWith("Title: Harbour\nArtist: \nAlbum: "));
        assertTrue(untagged, untagged.endsWith("\nGenre: \nPath: " + file.getPath()));

        String missing = tap(list, 2);
        String path = new File(music, "night_train.mp3").getPath();
        assertTrue(missing, missing.startsWith("Title: Night Train\n"));
        // night_train.mp3 is never written, so the third row ends with a not-found line after its
        // path.
        assertTrue(missing, missing.endsWith("\nPath: " + path + "\nFile not found: " + path));
    }
}
