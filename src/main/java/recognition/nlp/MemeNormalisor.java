/*
 * Runs as a background thread that checks every five seconds whether MemeProcessor has flagged new
 * counts and whether 20 seconds have passed since the last ping. When both hold, it takes the
 * processor's n-gram counts and subtracts one from each sub-phrase contained in a repeated phrase.
 * It then hands the phrases still worth keeping back through addMemes.
 */
package recognition.nlp;

import java.util.ArrayList;
import java.util.Hashtable;

import util.KeyValuePair;
import util.StringQueue;

public class MemeNormalisor extends Thread {

	MemeProcessor proc;
	volatile boolean normalise;
	volatile long updateTime;
	volatile boolean finished;

	public MemeNormalisor(MemeProcessor proc) {
		this.proc = proc;
		normalise = false;
		updateTime = System.currentTimeMillis();
		finished = false;
	}

	public void run() {
		while (!finished) {
			try {
				sleep(5000);
				long elapsed = System.currentTimeMillis() - updateTime;
				if (normalise && elapsed > 20000) {
					// Cleared first, so a ping() while normalising flags the next round.
					normalise = false;
					 getMemes();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println("Normalisor finished");
	}

	public synchronized void finished() {
		finished = true;
	}

	public synchronized void ping() {
		normalise = true;
		updateTime = System.currentTimeMillis();
	}

	/**
	 * Flags a run without refreshing updateTime, so the run starts at the next check once 20
	 * seconds have passed since the last ping.
	 */
	public synchronized void pong() {
		normalise = true;
	}

	private void getMemes() throws Exception {

		Hashtable<String, Integer> blocks = proc.getBlocks();
		// getBlocks hands over the processor's map and starts a fresh one, so this thread works on
		// the old counts alone.
		StringQueue queue = new StringQueue(blocks.keySet().size());
		queue.descending = true;
		for (String key : blocks.keySet()) {
			queue.put(key, blocks.get(key));
		}
		normalise(queue.get(), blocks);
	}

	private void normalise(ArrayList<KeyValuePair> list,
			Hashtable<String, Integer> blocks) throws Exception {
		StringQueue keep = new StringQueue(blocks.keySet().size());
		keep.descending = true;
		for (KeyValuePair pair : list) {
			// Phrases seen only once, and single-token phrases, remove nothing.
			if ((int) pair.getValue() == 1) {
				continue;
			}
			String key = pair.getKey().toString();
			String[] parts = key.split(" ");
			MemeDescriptor desc = proc.getDesc(parts);
			if (desc.getLength() == 1) {
				continue;
			}
			// From each link as a start, every shorter prefix loses one count. For the phrase a b
			// c, the keys a, a b, b and c each lose one.
			while (desc != null) {
				int levels = desc.getLength();
				int i = 1;
				while (i < levels || i == 1) {

					String candidate = desc.toString(i);
					if (blocks.containsKey(candidate)) {
						blocks.put(candidate, blocks.get(candidate) - 1);
					}

					i++;
				}
				MemeDescriptor link = desc.next;
				desc.next = null;
				desc = link;
			}
		}
		ArrayList<String> updates = new ArrayList<String>();
		for (String candidate : blocks.keySet()) {
			// Keeps phrases whose count is still above 2, plus every single-token key.
			if (blocks.get(candidate) > 2 || !candidate.contains(" ")) {
				updates.add(candidate);
			}
		}
		proc.addMemes(updates);
		System.out.println("Processed " + updates.size() + " memes");
	}

}
