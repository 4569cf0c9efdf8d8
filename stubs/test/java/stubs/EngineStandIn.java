/*
 * Stand-in for the game's native engine: a Robolectric shadow of the social library that receives
 * its five native callbacks and keeps what they carried, in order, for tests and the start to read.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubs;

import com.solsatra.android.ANMP.GloftGTFM.glsociallib.facebook.FacebookAndroidGLSocialLib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FacebookAndroidGLSocialLib.class)
public class EngineStandIn {

	/** Each callback's name, and for nativeOnFBDataLoad a space and the response. */
	public static final List<String> calls = new CopyOnWriteArrayList<>();

	@Implementation
	protected static void nativeInit() {
		calls.add("nativeInit");
	}

	/**
	 * Under Robolectric this replaces the library's own method, so the response only lands in
	 * calls and no engine receives it.
	 */
	@Implementation
	protected static void nativeOnFBDataLoad(String response) {
		calls.add("nativeOnFBDataLoad " + response);
	}

	@Implementation
	protected static void nativeOnFBFailWithError() {
		calls.add("nativeOnFBFailWithError");
	}

	@Implementation
	protected static void nativeOnFBDialogDidComplete() {
		calls.add("nativeOnFBDialogDidComplete");
	}

	@Implementation
	protected static void nativeOnFBDialogDidNotComplete() {
		calls.add("nativeOnFBDialogDidNotComplete");
	}
}
