/*
 * Checks Playlist's navigation, shuffle and saving, and the AudioItem parcel round trip, on small
 * playlists built in memory with no service involved. The navigation tests step the current index
 * with advance and previous and assert where it lands. The shuffle test also reloads the playlist
 * through PlaylistFile and walks both copies.
 */
package com.briritra.hazemsadeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds size tracks whose URLs end in 0.mp3, 1.mp3 and so on, titled T0, T1 and so on, each
     * of type file, all under one fixed id.
     */
    private Playlist playlist(int size) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "Audio592464/playlist_test";
        for (int i = 0; i < size; i++) {
            builder.addTrack("http://audio.example/" + i + ".mp3", "T" + i, "", "file");
        }
        return builder.build();
    }

    @Test
    public void onlyAPlaylistWithAPodcastFeedIsExpandable() {
        // The Audio592464 arrays are expected to hold a podcast feed and the Audio592465 ones not.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio592464_track_types, R.array.Audio592464_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio592465_track_types, R.array.Audio592465_track_files));
    }

    @Test
    public void aUsersNextAndPreviousWrapAroundAndNextLeavesARepeatedTrack() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // From the last of three tracks, a manual next wraps round: index 2 goes to 0.
        assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK repeat, a manual next still moves on, from 0 to 1.
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(0);
        // previous wraps the other way, 0 to 2, then steps back from 2 to 1.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModePlaysEveryTrackOnceStartingFromTheCurrentOne() throws Exception {
        Playlist playlist = playlist(6);
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // and so does the playlist reloaded from its saved file
        new Playlist.PlaylistFile(playlist).save(RuntimeEnvironment.getApplication(), "shuffled.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(RuntimeEnvironment.getApplication(), "shuffled.json");

        // toPlaylist(null) rebuilds from the file; both copies must visit each of the six indices
        // once, beginning at index 4, until advance returns false.
        for (Playlist p : List.of(file.toPlaylist(null), playlist)) {
            Set<Integer> played = new HashSet<>();
            played.add(p.getCurrentIndex());
            while (p.advance(Playlist.AdvanceMode.AUTOMATIC)) {
                assertTrue(played.add(p.getCurrentIndex()));
            }
            assertEquals(6, played.size());
        }

        // the shuffled order is no longer the other instance's
        assertFalse(playlist.hasSameItems(playlist(6)));
        // isSamePlaylist still holds against an unshuffled copy with the same id.
        assertTrue(playlist.isSamePlaylist(playlist(6)));
        // After the loop the current index sits on the last shuffled track, so it is reset to 4
        // before the sequential step to 5.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(4);
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("intro.mp3", "Welcome", "A tone", AudioItem.MediaType.fromTypeName("Stream"));
        item.artist = "Band";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from where writing began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        assertTrue(copy.matches(item));
        assertEquals("Welcome", copy.title);
        assertEquals("A tone", copy.description);
        assertEquals("Band", copy.artist);
        // album was never set and must come back null.
        assertEquals(null, copy.album);
        assertEquals("2001", copy.year);
        assertTrue(copy.mediaType.isLive());
    }
}
