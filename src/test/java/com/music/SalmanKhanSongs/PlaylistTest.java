/*
 * Checks Playlist's navigation and identity rules on small playlists built fresh in each test. The
 * rules are wrap-around of advance and previous, a shuffle that keeps the current track and visits
 * each track once per cycle, and isSamePlaylist matching on id and name only.
 */
package com.music.SalmanKhanSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The Playlist rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds n tracks named t0.wav upward and passes the same array three times to addTracks, with
     * one "asset" type. For n = 3 the files are t0.wav, t1.wav and t2.wav.
     */
    private static Playlist list(String id, String name, int n) {
        String[] files = new String[n];
        for (int i = 0; i < n; i++) files[i] = "t" + i + ".wav";
        return new Playlist.PlaylistBuilder(id, name).addTracks(files, files, files, new String[] {"asset"}).build();
    }

    @Test
    public void advanceAndPreviousWrapAround() {
        Playlist p = list("a", "b", 3);
        // A new playlist starts at index 0, so previous wraps to the last index, 2 of 3, and
        // advance then wraps back to 0.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndVisitsEveryTrackOnce() {
        Playlist p = list("a", "b", 8);
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertEquals(5, p.getCurrentIndex());
        assertEquals("t5.wav", p.getCurrentItem().uri);
        Set<Integer> seen = new HashSet<>();
        // Eight advances from index 5 must reach eight distinct indices and end on 5 again, so the
        // shuffled order is one cycle through all tracks.
        for (int i = 0; i < 8; i++) {
            p.advance(Playlist.AdvanceReason.MANUAL);
            seen.add(p.getCurrentIndex());
        }
        assertEquals(8, seen.size());
        assertEquals(5, p.getCurrentIndex());
        p.previous();
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(5, p.getCurrentIndex());
    }

    @Test
    public void samePlaylistComparesIdAndName() {
        Playlist p = list("owner", "list", 2);
        Playlist rebuilt = list("owner", "list", 3);
        assertTrue(p.isSamePlaylist(rebuilt));
        assertFalse(p.isSamePlaylist(list("owner", "other", 2)));
        assertFalse(p.isSamePlaylist(null));
    }
}
