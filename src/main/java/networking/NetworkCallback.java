/*
 * Callbacks a network layer uses to deliver responses and report signal loss.
 */
package networking;

public interface NetworkCallback {
	
	public void updateText(String r, String info);
	
	public void lostSignal();
}
