/*
 * Turns text into MemeDescriptor chains through a shared MemeDict, counts every contiguous
 * sub-phrase of added sentences, and splits text into the longest known phrases. addSentance fills
 * memeBlocks and pings the MemeNormalisor thread that the constructor starts. That thread later
 * takes the counts through getBlocks and returns chosen phrases through addMemes into memes_core.
 * tokenise matches against memes_core, the replaceable memes_temp set and caller-given stops. Each
 * public method other than the constructor is synchronized on this object.
 */
package recognition.nlp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;

/**
 * Converts sentances into chains of meme ids and tokenises text into known
 * memes.
 **/

public class MemeProcessor {

	

	Hashtable<String, Integer> memeBlocks = new Hashtable<String, Integer>();
	final MemeDict dict = new MemeDict();
	final LinkedHashSet<String> memes_core = new LinkedHashSet<String>(80000,
			.75f);
	LinkedHashSet<String> memes_temp = new LinkedHashSet<String>(10000, 0.75f);
	MemeNormalisor watcher;

	public MemeProcessor() {
		watcher = new MemeNormalisor(this);
		watcher.setName("Meme Watcher");
		watcher.start();
	}

	/**
	 * constructs a meme descriptor from an array of words
	 */
	public synchronized MemeDescriptor getDesc(String[] tokens) throws Exception {
		MemeDescriptor head = new MemeDescriptor(dict);
		MemeDescriptor desc = head;

		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].length() != 0) {
				// A token holding commas or periods is split with !pause and !longpause markers in
				// their place, turned into a chain recursively and spliced in; an empty link is
				// then appended for the next token to fill.
				if (tokens[i].contains(",") || tokens[i].contains(".")) {
					String[] subtoken = tokens[i].replace(",", " !pause ")
							.replace(".", " !longpause ").split(" ");
					MemeDescriptor portion = getDesc(subtoken);
					desc.id = portion.id;
					desc.next = portion.next;
					while (desc.next != null) {
						desc = desc.next;
					}
					desc.next = new MemeDescriptor(dict);
					desc = desc.next;
				} else {
					String candidate = tokens[i];
					if (tokens.length > i + 1) {
						// If the token can start a multi-token entry, spans from i to the end are
						// tried longest first. A hit covering more than one token moves i to the
						// span's last token, so for new york city with new-york known, york is
						// skipped.
						if (dict.phoneticCandidate(candidate)) {
							int bigmeme = tokens.length;
							while (bigmeme > i) {
								String trial = dict.phoneticCandidate(tokens, i,
										bigmeme);
								if (trial != null) {
									candidate = trial;
									break;
								}
								bigmeme--;
							}
							if (bigmeme - i > 1) {
								i = bigmeme - 1;
							}
						}
					}

					desc.id = dict.getMemeID(candidate);
					// A link for the next token is made ahead of time, and the next pass writes
					// its id into that same link.
					if (i < tokens.length - 1) {
						if (tokens[i + 1].length() > 0) {
							desc.next = new MemeDescriptor(dict);
							desc = desc.next;

							desc.id = dict.getMemeID(tokens[i + 1]);

						}
					}

				}
			}

		}

		notifyAll();
		return head;
	}

	public synchronized void learn() {
		watcher.pong();
		notifyAll();
	}

	public synchronized void addSentance(String sentance) throws Exception {

		// Past 80000 counted phrases, new sentences are dropped and the normaliser is asked to
		// run.
		if (memeBlocks.size() > 80000) {
			watcher.pong();
			notifyAll();
			return;
		}
		do {
			sentance = sentance.replace("  ", " ");
		} while (sentance.contains("  "));
		String[] tokens = sentance.split(" ");
		if (tokens.length < 2) {
			return;
		}

		MemeDescriptor desc = getDesc(tokens);
		while (desc != null) {
			int length = desc.getLength();
			// Every prefix from every start is counted, so a b c adds a, a b, a b c, b, b c and c;
			// links are detached as the start moves on.
			for (int i = 1; i <= length; i++) {
				String candidate = desc.toString(i);

				if (memeBlocks.containsKey(candidate)) {
					int score = memeBlocks.get(candidate);
					score++;
					memeBlocks.put(candidate, score);
				} else {
					memeBlocks.put(candidate, 1);
				}

			}
			MemeDescriptor next = desc.next;
			desc.next = null;
			desc = next;

		}
		if (memeBlocks.size() > 15000) {
			watcher.ping();
		}

		notifyAll();
	}

	public synchronized ArrayList<String> tokenise(String body) throws Exception {
		return tokenise(body, true);
	}

	public synchronized ArrayList<String> tokenise(String body, boolean depth)
			throws Exception {
		return tokenise(body, depth, new HashSet());
	}

	public synchronized ArrayList<String> tokenise(String body, boolean depth,
			HashSet stops) throws Exception {
		ArrayList<String> results = new ArrayList<String>();

		if (body.length() == 0) {
			return results;
		}

		// Markup characters and brackets become periods, which getDesc turns into !longpause
		// links, and line breaks become spaces.
		body = body.replaceAll("[<=\"/>:\\[\\]|{}.]", ".");
		body = body.replaceAll("\\n()", " ");
		body = body.replaceAll("\\r()", " ");
		do {
			body = body.replace("  ", " ");
		} while (body.contains("  "));

		// This may rebuild the dictionary, if it holds 90000 words or more, before this text gets
		// ids.
		dict.reset();
		String[] tokens = body.split(" ");
		MemeDescriptor desc = getDesc(tokens);
		while (desc != null) {
			int count = desc.getLength();
			if (!depth && count > 7) {
				count = 7;
			}
			String candidate = null;
			// Greedy longest match: the longest prefix from this link found in memes_temp,
			// memes_core or stops is taken, and its links are consumed.
			while (count > 0 && candidate == null) {
				String cand_n = "";
				if (desc.id != null) {
					cand_n = desc.toString(count).trim();
				}
				if (memes_temp.contains(cand_n) || memes_core.contains(cand_n)
						|| stops.contains(cand_n)) {
					int used = 0;
					while (used < count) {
						MemeDescriptor link = desc.next;
						desc.next = null;
						desc.id = null;
						desc = link;
						used++;
					}
					candidate = cand_n;
					break;
				}
				count--;
			}
			// When no phrase matches, the single token is emitted if its id is above dict.minID,
			// and the chain moves on one link.
			if (candidate == null) {
				if (desc != null && desc.id != null) {
					if (desc.id>dict.minID){
						results.add(dict.convert(desc.id));
					}
				}
				MemeDescriptor link = desc.next;
				desc.next = null;
				desc.id = null;
				desc = link;
				continue;
			}
			if (candidate != null ) {
				if (candidate.length()>0){
				// The match is rebuilt as a chain so its ids can be checked; a phrase made only of
				// stop ids is dropped.
				MemeDescriptor trimmed = getDesc(candidate.split(" "));
				
				try {
					if (!trimmed.isStopMeme()) {
						int originalLength = trimmed.getLength();
						int[] ids = new int[originalLength];
						MemeDescriptor head = trimmed;
						for (int i = 0; i < originalLength; i++) {
							ids[i] = head.id;
							head = head.next;
						}

						// strip leading and trailing stopwords from the match
						int start = 0;
						while (ids[start] <= dict.minID) {
							trimmed = trimmed.next;
							start++;
						}

						int end = originalLength;
						while (ids[end - 1] <= dict.minID) {
							end--;
						}

						// For ids stop, 12, 30, stop, start is 1 and end is 3, so the two middle
						// tokens are emitted.
						results.add(trimmed.toString(end - start).trim());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			}

		}
		notifyAll();
		return results;
	}

	public synchronized void addMemes(ArrayList<String> memes) throws Exception {
		for (String meme : memes) {
			// getDesc gives every token of the meme a dictionary id; commas are removed first, so
			// no pause markers are made.
			getDesc(meme.replace(",", "").split(" "));
			memes_core.add(meme.replace(",", ""));
		}
		notifyAll();
	}

	public synchronized void addTempMemes(ArrayList<String> memes) {
		// The set is replaced rather than cleared, so each call discards the previous temporary
		// memes.
		memes_temp = new LinkedHashSet<String>(10000, 0.75f);
		for (String meme : memes) {
			memes_temp.add(meme);
		}
		notifyAll();
	}

	public synchronized Hashtable<String, Integer> getBlocks() {
		// Hands the current counts to the caller and starts an empty map, so counting can go on
		// while the normaliser works.
		Hashtable<String, Integer> toclear = memeBlocks;
		memeBlocks = new Hashtable<String, Integer>();
		notifyAll();
		return toclear;
	}

	public synchronized void cleanUp() {
		memes_temp.clear();
		memes_core.clear();
		memeBlocks.clear();
		
		// The normaliser thread leaves its loop after its current sleep.
		watcher.finished();
		dict.cleanUp();

	}

}
