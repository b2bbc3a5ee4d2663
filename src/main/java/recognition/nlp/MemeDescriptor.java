/*
 * Represents a phrase as a singly linked chain of integer ids issued by a MemeDict, one link per
 * token, with the head standing for the whole chain. Hashing and equality cover the whole chain.
 * getTypes tags each link from the dictionary's id ranges, and toString(), which reads those tags,
 * hyphenates runs of phonetic letters only after getTypes has run.
 */
package recognition.nlp;

import util.StackString;

public class MemeDescriptor {

	public enum Type {
		stopword, alphabet, word
	};

	Integer id;
	MemeDescriptor next;
	Type type;
	final MemeDict dict;

	public MemeDescriptor(MemeDict dict) {
		this.dict = dict;
	}

	/**
	 * Two chains are equal when they hold the same ids in the same order. Matching hashCode()
	 * values come first, but different chains can share one, so the ids are compared link by link.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MemeDescriptor)) {
			return false;
		}
		boolean flag = false;
		int hashMine = hashCode();
		int hashOther = obj.hashCode();
		if (hashMine == hashOther)
			flag = true;
		MemeDescriptor head = this;
		MemeDescriptor other = (MemeDescriptor) obj;
		while (flag && head != null && other != null) {
			flag = head.id.equals(other.id);
			head = head.next;
			other = other.next;
		}
		return flag && head == other;
	}

	public int hashCode() {
		int result = 0;
		int offset = 0;
		MemeDescriptor head = this;
		while (head != null) {
			// Each position adds 80000 more than the one before it, but the offset depends only on
			// position, so [3, 5] and [5, 3] both hash to 80008; this is why equals still compares
			// ids link by link.
			result += head.id + offset;
			offset += 80000;
			head = head.next;
		}
		return result;
	}

	public void getTypes() {
		MemeDescriptor head = next;
		// Ids below dict.minID are stopwords, ids below alphabetID are the dictionary's phonetic
		// entries, and the rest are words; the head and each following link are tagged the same
		// way.
		if (id < dict.minID) {
			type = Type.stopword;
		} else if (id < dict.alphabetID) {
			type = Type.alphabet;
		} else {
			type = Type.word;
		}

		while (head != null) {
			if (head.id == null) {
				System.out.println("help no next id");
			}
			if (head.id < dict.minID) {
				head.type = Type.stopword;
			} else if (head.id < dict.alphabetID) {
				head.type = Type.alphabet;
			} else {
				head.type = Type.word;
			}
			head = head.next;
		}
	}

	public String toString() {
		String result = dict.convert(id);
		MemeDescriptor head = next;
		// Consecutive alphabet-tagged links are joined with a hyphen and all others with a space;
		// untagged links always get a space.
		boolean lastAlphabet = type == Type.alphabet;
		while (head != null) {
			if (head.type == Type.alphabet && lastAlphabet) {
				result += "-" + dict.convert(head.id);
			} else {
				result += " " + dict.convert(head.id);
			}
			lastAlphabet = head.type == Type.alphabet;
			head = head.next;
		}
		result += " ";
		// Only results mentioning feet are rewritten: three bracketed zeros after a token become
		// [tousand], and two become [hundred].
		if (result.contains("feet")) {
			result = result.replace("-[feet]", " feet");
			result = result.replace("-[zero]-[zero]-[zero] ", "-[tousand] ").replace(" [zero]-[zero]-[zero] ", "-[tousand] ");
			if (result.contains("-[zero]-[zero] ") || result.contains("-[zero]-[zero]-")){
				result = result.replace("-[zero]-[zero] ", "-[hundred] ").replace("-[zero]-[zero]-", "-[hundred] ");
				String[] parts = result.split("\\-\\[hundred\\] ");
				String spokens = StackString.charsAndSpacesOnly(parts[0].replace("-", " "));
				String[] bits = spokens.split(" ");
				// Runs at most once, on the second-to-last spoken word. If it is numeric, the
				// result is rebuilt as the words up to it, tousand, the remaining words, hundred,
				// then the text after [hundred]; spoken words wun two give "wun tousand two
				// hundred ".
				for (int i=bits.length-2;i>=bits.length-2 && i>=0;i--){
					if (PhoneticTyping.toPhoneticType(bits[i])!=PhoneticType.numeric){
						break;
					}
					String spoken = "";
					for (int k=0;k<=i;k++){
						spoken = spoken + bits[k] + " ";
					}
					spoken = spoken + "tousand ";
					for (int k=i+1;k<bits.length;k++){
						spoken = spoken + bits[k] + " ";
					}
					spoken = spoken + "hundred ";
					result = spoken + parts[1];
				}
			}
		}
		return result.trim();
	}

	public int getLength() {
		MemeDescriptor head = next;
		int result = 1;
		while (head != null) {
			result++;
			head = head.next;
		}
		return result;
	}
	
	/**
	 * Any id above dict.minID makes the chain a non-stop meme.
	 */
	public boolean isStopMeme(){
		MemeDescriptor head = this;
		while (head!=null){
			if (head.id>dict.minID){
				return false;
			}
			head = head.next;
		}
		return true;
	}

	/**
	 * Joins at most depth ids with single spaces, with no hyphenation or rewriting; the n-gram
	 * keys in MemeProcessor come from this.
	 */
	public String toString(int depth) {
		int count = 1;
		String result = dict.convert(id);
		MemeDescriptor head = next;
		while (head != null && count < depth) {
			result += " " + dict.convert(head.id);
			head = head.next;
			count++;
		}
		return result;
	}
	
	public void finalize(){
		id = null;
		MemeDescriptor head = this;
		while (head.next!=null){
			MemeDescriptor link = head.next;
			head.next = null;
			link.id = null;
			head = link;
		}
	}


}
