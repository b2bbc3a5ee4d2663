/*
 * Builds the recogniser from a stored word map that lists "alfa" under "alpha" and gives "bravo"
 * no variants. It then checks three things: tokenise maps the variant to its word, getDesc chains
 * compare by words and their order, and PhoneticTyping spells text letter by letter.
 */
package recognition.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import java.util.Arrays;
import java.util.Collections;
import networking.NetworkAPI;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The trained words as the recogniser's dictionary: "alfa" was heard for "alpha" in word training. */
@RunWith(RobolectricTestRunner.class)
public class TrainedWordsTest {
    MemeProcessor words;

    @Before
    public void trained() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Committed before NetworkAPI is constructed, so the processor taken from it two lines
        // down starts from this map.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("wordmap_r42", "{\"alpha\":{\"sl\":[\"alfa\"]},\"bravo\":{\"sl\":[]}}").commit();
        NetworkAPI.api = new NetworkAPI(PreferenceManager.getDefaultSharedPreferences(activity), activity);
        words = NetworkAPI.api.processor;
    }

    @Test
    public void heardVariantGivesItsWordAlsoOnceTheDictionaryRenumbers() throws Exception {
        assertEquals(Arrays.asList("[alpha]"), words.tokenise("alfa", false));
        // the dictionary has reached 90000 words (allocating them one by one takes minutes)
        words.dict.words.addAll(Collections.nCopies(90000, "heard"));
        // The same lookup, after the list has grown past 90000 entries, must still resolve to
        // alpha.
        assertEquals(Arrays.asList("[alpha]"), words.tokenise("alfa", false));
    }

    @Test
    public void chainsAreEqualOnlyWithTheSameWordsInOrder() throws Exception {
        // Equal because "alfa" resolves to alpha, making both chains alpha then bravo; the next
        // line swaps the order and must differ.
        assertTrue(words.getDesc("alpha bravo".split(" ")).equals(words.getDesc("alfa bravo".split(" "))));
        assertFalse(words.getDesc("alpha bravo".split(" ")).equals(words.getDesc("bravo alpha".split(" "))));
    }

    @Test
    public void spellingSkipsLettersWithoutAPhoneticWord() {
        // Traced: Z zulu, ü skipped, r romeo, i india, c charlie, h hotel, the space adds nothing,
        // 1 wun; every word is followed by a space, the last one too.
        assertEquals("zulu romeo india charlie hotel wun ", PhoneticTyping.toPhonetic("Zürich 1"));
    }
}
