/*
 * Checks AudiobookDataRealm without a database. The book helper builds books in memory, and tests
 * send them through a Parcel, compare them, and ask for a download state derived from their
 * sections. Section states are set with the application context, and one test reads the broadcasts
 * recorded on it.
 */
package audiobook.realmdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Parcel;

import io.realm.RealmList;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudiobookDataRealmTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Each state adds one section whose audio URL is the identifier, a slash, its index and
     * ".mp3", so "emma" with two states gets emma/0.mp3 and emma/1.mp3.
     */
    private AudiobookDataRealm book(String identifier, int... sectionStates) {
        AudiobookDataRealm book = new AudiobookDataRealm();
        book.setIdentifier(identifier);
        RealmList<SectionDataRealm> sections = new RealmList<>();
        for (int state : sectionStates) {
            SectionDataRealm section = new SectionDataRealm();
            section.setAudioUrl(identifier + "/" + sections.size() + ".mp3");
            section.setDownloadState(state, context);
            sections.add(section);
        }
        book.setSections(sections);
        return book;
    }

    @Test
    public void travelsThroughAParcelWithItsSections() {
        AudiobookDataRealm book = book("alice_wonderland_librivox", 2, 0);
        book.setKey("alice");
        book.setTitle("Alice's Adventures in Wonderland");
        book.getSections().get(0).setFilePath(new File("/data/alice/0.mp3"));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(book, 0);
        // The parcel is marshalled and unmarshalled into a second Parcel, so the copy is read from
        // bytes rather than from the original object.
        byte[] bytes = parcel.marshall();
        Parcel received = Parcel.obtain();
        received.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end, so it must go back to the start before
        // readParcelable.
        received.setDataPosition(0);

        AudiobookDataRealm copy = received.readParcelable(AudiobookDataRealm.class.getClassLoader());

        assertEquals("alice", copy.getKey());
        assertEquals("Alice's Adventures in Wonderland", copy.getTitle());
        // The sections compare equal after the trip, and the first keeps its state 2 and its file
        // path.
        assertEquals(book.getSections(), copy.getSections());
        assertEquals(2, copy.getSections().get(0).getDownloadState());
        assertEquals("/data/alice/0.mp3", copy.getSections().get(0).getFilePath());
    }

    @Test
    public void booksAreEqualByIdentifier() {
        AudiobookDataRealm stored = book("lalka");
        stored.setTitle("Lalka");
        AudiobookDataRealm found = book("lalka", 2);

        // The two books are equal because their identifiers match, even though their title and
        // sections differ, and their hash codes must agree too.
        assertEquals(stored, found);
        assertEquals(stored.hashCode(), found.hashCode());
        assertNotEquals(stored, book("quo-vadis"));
    }

    @Test
    public void downloadStateFollowsTheSections() {
        // No sections gives 0 and all sections in state 2 give 2. A section in state 1 makes the
        // book 1, and a mix of 2 and 0 falls back to 0.
        assertEquals(0, book("none").getDownloadState());
        assertEquals(2, book("all", 2, 2).getDownloadState());
        assertEquals(1, book("some", 2, 1, 0).getDownloadState());
        assertEquals(0, book("part", 2, 0).getDownloadState());

        // None of the two-argument setDownloadState calls above has sent a broadcast.
        assertEquals(List.of(), shadowOf(context).getBroadcastIntents());
        // The three-argument form with true sends COMPLETE_ACTION.
        book("all", 2).getSections().get(0).setDownloadState(0, context, true);
        assertEquals("COMPLETE_ACTION", shadowOf(context).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void removesBracketedPartsFromTheTitle() {
        AudiobookDataRealm book = book("pride_prejudice_librivox");
        book.setTitle("Pride and Prejudice (version 2) (dramatic reading)");
        // Both bracketed parts and the space before them are removed.
        book.removeBracketFromTitle();
        assertEquals("Pride and Prejudice", book.getTitle());

        AudiobookDataRealm untitled = book("untitled");
        untitled.removeBracketFromTitle();
        // A book with no title keeps a null title.
        assertNull(untitled.getTitle());
    }
}
