// Stand-in for the Google Play services app: the in-memory service behind the gms stand-in classes.
// The real client only connects through that app, which is not here. Tests and the launcher play
// the user by choosing the account and setting the people.
package com.google.android.gms;

import com.google.android.gms.plus.model.people.Person;

import java.util.*;

public final class PlayServicesStandIn {
	/** The account the user chose in the sign-in screen, null until then. */
	public static Person account;
	/** The people visible to the user. */
	public static final List<Person> people = new ArrayList<Person>();
	public static final Map<String, Long> scores = new HashMap<String, Long>();
	public static final Map<String, Integer> steps = new HashMap<String, Integer>();
	public static final Set<String> unlocked = new HashSet<String>();

	public static void reset() {
		account = null;
		people.clear();
		scores.clear();
		steps.clear();
		unlocked.clear();
	}
}
