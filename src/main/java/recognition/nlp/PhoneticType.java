/*
 * Classes a token can fall into: number, phonetic letter, word.
 */
package recognition.nlp;

public enum PhoneticType {
	numeric, alpha, word;
}
