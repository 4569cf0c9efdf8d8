/*
 * Records each ad callback as a word plus the interstitial flag, such as didLoad true, and drops
 * the network name and the failure message. The copy-on-write list lets callbacks from other
 * threads be read safely by the test thread.
 */
package testing;

import com.rentavik.lib.component.IRentavikAdaptorListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An ad listener that keeps what it heard: "didLoad|failed|clicked" and the interstitial flag. */
public class HeardListener implements IRentavikAdaptorListener {
	public final List<String> heard = new CopyOnWriteArrayList<>();

	public void didLoad(String network, boolean interstitial) {
		heard.add("didLoad " + interstitial);
	}

	public void failedToLoad(String network, boolean interstitial, String message) {
		heard.add("failed " + interstitial);
	}

	public void adWasClicked(String network, boolean interstitial) {
		heard.add("clicked " + interstitial);
	}
}
