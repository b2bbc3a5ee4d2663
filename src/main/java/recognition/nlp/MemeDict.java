/*
 * Gives each distinct string a sequential integer id, its index in words, and maps strings back to
 * ids through an access-ordered map of at most 50000 entries whose evicted entries move to an
 * unbounded backup table. Construction, and reset once 90000 words are stored, load the phonetic
 * vocabulary from NetworkAPI.api.trainedWordsv2. Its entries take the lowest ids, up to
 * alphabetID, and each variant listed under a key is mapped to that key's id. multiwordphonetics
 * holds hyphen-joined multi-token entries and their first tokens, so MemeProcessor can spot where
 * one starts.
 */
package recognition.nlp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import networking.NetworkAPI;

import util.StackString;
import util.json.JSONArray;
import util.json.JSONObject;

public class MemeDict {

	int alphabetID;
	/**
	 * The true argument selects access order, so the eldest entry is the least recently used one.
	 * Past 50000 entries it is copied into backupmemeLocations before removal, so lookups still
	 * find its id.
	 */
	final Map<String, Integer> corememeLocations = new LinkedHashMap<String, Integer>(
			25000, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
			if (size() > 50000) {
				backupmemeLocations.put(eldest.getKey(), eldest.getValue());
				return true;
			}
			return false;
		}
	};
	final ArrayList<String> words = new ArrayList<String>();
	final HashSet<String> multiwordphonetics = new HashSet<String>();
	final Hashtable<String, Integer> backupmemeLocations = new Hashtable<String, Integer>();

	int minID = -1;

	public MemeDict() {
		getPhonetics();
	}

	public void cleanUp() {
		words.clear();
		multiwordphonetics.clear();
		corememeLocations.clear();
		backupmemeLocations.clear();

	}

	private void getPhonetics() {
		TreeSet<String> updates = new TreeSet<String>();
		JSONArray phoneticCandidates = new JSONArray();
		String[] phonestatics = JSONObject
				.getNames(NetworkAPI.api.trainedWordsv2);
		if (phonestatics != null) {
			for (String phon : phonestatics) {
				JSONArray options = NetworkAPI.api.trainedWordsv2.getJSONObject(
						phon).getJSONArray("sl");
				phoneticCandidates.put(phon);
				for (int k = 0; k < options.length(); k++) {
					phoneticCandidates.put(options.getString(k));
				}
			}

		}
		for (int i = 0; i < phoneticCandidates.length(); i++) {
			String element = phoneticCandidates.getString(i);
			if (canAdd(element)) {
				// Spaces become hyphens, so a multi-token entry is stored as one dictionary
				// string.
				String fixed = element.replace(" ", "-");
				updates.add(fixed);
			
				if (fixed.contains("-")) {
					multiwordphonetics.add(fixed);
				}
			}
		}
		try {
			// The TreeSet allocates these in sorted order, so the phonetic entries get ids 0, 1, 2
			// and so on ahead of any other word.
			for (String word : updates) {
				getMemeID(word);
			}
		} catch (Exception ea) {
			ea.printStackTrace();
		}

		// ids below alphabetID belong to the phonetic entries added above
		alphabetID = words.size();
		updates.clear();
		// Each token of a multi-token entry gets its own id. First tokens are gathered in updates
		// and only added to multiwordphonetics after this loop, since adding to the set while
		// iterating it would fail.
		for (String longphones : multiwordphonetics) {
			try {
				String[] tokens = longphones.split("-");
				updates.add(tokens[0]);
				for (String token : tokens) {
					getMemeID(token);
				}
			} catch (Exception ey) {
				ey.printStackTrace();
			}

		}
		try {
			for (String double_key : updates) {
				multiwordphonetics.add(double_key);
			}
		} catch (Exception ea) {
			ea.printStackTrace();
		}
		if (phonestatics != null) {
			for (String key : phonestatics) {
				try {
					if (key.contains(" ")) {
						String[] bits = key.split(" ");
						multiwordphonetics.add(bits[0]);
						getMemeID(bits[0]);

						multiwordphonetics.add(key.replace(" ", "-"));
					}
					getMemeID(key.replaceAll(" ", "-"));
				} catch (Exception ef) {
					ef.printStackTrace();
				}

			}
		}

		// This works on a parsed copy, so appending the "slD" strings to "sl" below leaves
		// NetworkAPI.api.trainedWordsv2 as it was.
		JSONObject clone = new JSONObject(NetworkAPI.api.trainedWordsv2.toString());
		String[] stringInfo = JSONObject.getNames(clone);
		if (stringInfo != null) {
			for (int i = 0; i < stringInfo.length; i++) {
				JSONArray details = clone.getJSONObject(stringInfo[i]).getJSONArray(
						"sl");
				if (clone.getJSONObject(stringInfo[i]).has("slD")) {
					JSONArray extra = clone.getJSONObject(stringInfo[i]).getJSONArray(
							"slD");
					for (int j = 0; j < extra.length(); j++) {
						details.put(extra.getString(j));
					}
				}

				try {
					Integer fingerPrint = getMemeID(stringInfo[i].replaceAll(" ",
							"-"));
					for (int k = 0; k < details.length(); k++) {
						String location = details.getString(k).replaceAll(" ", "-");
						// The variant gets its own index in words, but the map then points it at
						// the key's id, so getMemeID on a variant returns the key's id.
						getMemeID(location);
						corememeLocations.put(location, fingerPrint);
					}

				} catch (Exception et) {
					et.printStackTrace();
				}

			}
		}

	}

	/**
	 * A single token is always accepted. A multi-token entry is accepted only if some part is
	 * classed as a word, so "alpha two" is refused while "alpha house" is accepted.
	 */
	private boolean canAdd(String element) {
		String[] parts = element.split(" ");
		if (parts.length == 1) {
			return true;
		}
		boolean canAdd = false;
		for (String part : parts) {
			PhoneticType type = PhoneticTyping.toPhoneticType(part);
			if (type.equals(PhoneticType.word)) {
				canAdd = true;
			}
		}
		return canAdd;
	}

	public synchronized Boolean phoneticCandidate(String word) throws Exception {
		if (multiwordphonetics.contains(word)) {
			return true;
		}
		return false;
	}

	/**
	 * Joins tokens[start] through tokens[end - 1] with hyphens and returns the joined form only if
	 * it is a known multi-token entry, else null. For tokens new, york, city with start 0 and end
	 * 2, the trial is new-york.
	 */
	public synchronized String phoneticCandidate(String[] tokens, int start,
			int end) throws Exception {
		String candidate = "";
		while (start < end) {
			candidate = candidate + tokens[start] + " ";
			start++;
		}
		candidate = candidate.trim().replace(" ", "-");
		if (multiwordphonetics.contains(candidate)) {
			return candidate;
		}
		return null;
	}

	public synchronized Integer getMemeID(String lower_case) throws Exception {
		// ii in any case is looked up as 2.
		if (lower_case.length() < 3 && lower_case.toLowerCase().equals("ii")) {
			lower_case = "2";
		}
		if (words.contains(" ")) {
			System.out.println("help");
		}
		// Markers ([n] and anything starting with !) and hyphen-joined entries are kept as given.
		// Every other string is lower-cased and passed through StackString.charsOnly before
		// lookup.
		if (!lower_case.equals("[n]") && !lower_case.startsWith("!") && !lower_case.contains("-")) {
			lower_case = StackString.charsOnly(lower_case.toLowerCase());
		}

		if (corememeLocations.containsKey(lower_case)) {
			notifyAll();
			return corememeLocations.get(lower_case);
		} else if (backupmemeLocations.containsKey(lower_case)) {
			notifyAll();
			return backupmemeLocations.get(lower_case);
		} else if (corememeLocations.containsKey(lower_case)
				|| backupmemeLocations.containsKey(lower_case)) {
			throw (new Exception("error allocating word"));
		} else {
			// A new string takes the next free index, so ids match positions in words; in an empty
			// dictionary the first new string gets 0.
			int next = words.size();
			words.add(lower_case);
			corememeLocations.put(lower_case, next);
			if (words.size() % 1000 == 0) {
				System.out.println("Dictionary size:" + words.size());
			}
			notifyAll();
			return next;
		}
	}

	public synchronized String convert(Integer id) {
		if (id == null) {
			return null;
		}
		notifyAll();
		if (words == null || words.size() <= id) {
			return null;
		}
		// Ids below alphabetID are shown in brackets with hyphens. A null or out-of-range id gives
		// null.
		if (id >= alphabetID) {
			return words.get(id);
		} else {
			return "[" + words.get(id).replace(" ", "-") + "]";
		}

	}

	public synchronized void reset() {
		// Below 90000 stored words nothing happens.
		if (words.size() < 90000) {
			return;
		}
		// The recently used words follow the phonetic entries, which getPhonetics allocates afresh
		// in the emptied dictionary.
		ArrayList<String> recent = new ArrayList<String>(corememeLocations.keySet());
		words.clear();
		corememeLocations.clear();
		backupmemeLocations.clear();
		getPhonetics();
		for (String key : recent) {
			words.add(key);
		}

		// A key getPhonetics mapped keeps its id, so a variant still gives its key's id; every other
		// recent word is mapped to its new index.
		for (int i = words.size() - 1; i >= 0; i--) {
			if (!corememeLocations.containsKey(words.get(i)) && !backupmemeLocations.containsKey(words.get(i))) {
				corememeLocations.put(words.get(i), i);
			}
		}
	}

}
