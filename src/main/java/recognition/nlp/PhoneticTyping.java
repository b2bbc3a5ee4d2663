/*
 * Converts between characters and spoken phonetic words using one list: positions 0 to 25 hold
 * words for A to Z, 26 to 35 words for 0 to 9, and 36 the word for a decimal point. toPhoneticType
 * classifies a single token, dePhonetic turns spoken words back into characters, and toPhonetic
 * spells text out.
 */
package recognition.nlp;

import java.util.ArrayList;
import java.util.Arrays;

public class PhoneticTyping {

	public static ArrayList<String> alphabet = new ArrayList<String>(Arrays.asList(
			"alpha", "bravo", "charlie", "delta", "echo", "foxtrot", "golf",
			"hotel", "india", "juliett", "kilo", "lima", "mike", "november", "oscar",
			"papa", "quibek", "romeo", "sierra", "tango", "uniform", "victor",
			"wiskey", "xray", "yankee", "zulu", "zero", "wun", "two", "tree",
			"fower", "fife", "six", "seven", "ait", "niner", "decimal"));

	/**
	 * Classifies a token as a number, a phonetic letter or a plain word.
	 **/

	public static PhoneticType toPhoneticType(String element) {
		try {
			Integer.parseInt(element);
			return PhoneticType.numeric;
		} catch (Exception e) {

		}
		// Single characters other than digits count as words. Listed words below index 26 are
		// letters, and the rest, decimal included, are numeric.
		if (element.length() == 1) {
			return PhoneticType.word;
		}
		int id = alphabet.indexOf(element.toLowerCase());
		if (id < 0) {
			return PhoneticType.word;
		} else {
			if (id < 26) {
				return PhoneticType.alpha;
			} else {
				return PhoneticType.numeric;
			}
		}
	}

	public static String dePhonetic(String body) {
		String[] tokens = body.toLowerCase().split(" ");
		String result = "";
		for (String token : tokens) {
			if (token.contains("-")) {
				result += dePhonetic(token.replace("-", " ")).replace(" ", "")+" ";
				continue;
			} else {
				int id = alphabet.indexOf(token.toLowerCase());
				if (id < 0) {
					result += token + " ";
				} else {
					if (id < 26) {
						// Letters and digits are appended with no space, so alpha bravo two gives
						// AB2, while unlisted words keep a trailing space. A hyphenated token is
						// converted on its own and its spaces removed.
						result += (char) (id + 65);
					} else if (id == 36) {
						result += ".";
					} else {
						result += (char) ((id - 26) + 48);
					}
				}
			}
		}
		result = result.trim();

		return result;
	}

	public static String toPhonetic(String body) {
		char[] chars = body.toUpperCase().toCharArray();
		// body must hold at least one character, since the first one is read up front.
		char last = chars[0];
		String result = "";
		for (int i = 0; i < chars.length; i++) {
			char current = chars[i];
			// Only A-Z and 0-9 have a phonetic word; other letters and digits are skipped.
			if ((current >= 'A' && current <= 'Z') || (current >= '0' && current <= '9')) {
				// Letters index from 'A' and digits through minus 22, so '1' (49) maps to 27, wun.
				int phone = current - 65;
				if (current < 'A') {
					phone = current - 22;
				}
				if (current == '.') {
					phone = 36;
				}
				result += alphabet.get(phone) + " ";
			} else if (current == '.') {
				result += alphabet.get(36) + " ";
			}
		}
		return result;
	}

}
