/*
 * Pairs a message text with a numeric time.
 */
package util;

class LogMessage {
    long time;
    String message;
}
