// Stand-in for the Google+ API (see PlayServicesStandIn): the signed-in account and the people
// visible to it come from the in-memory service.
package com.google.android.gms.plus;

import com.google.android.gms.PlayServicesStandIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public final class Plus {
	public static final String API = "plus";
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

	public static final class AccountApi {
		/** The next connect needs the user to choose an account again. */
		public static void clearDefaultAccount(GoogleApiClient client) {
			PlayServicesStandIn.account = null;
		}
	}

	public static final class PeopleApi {
		public static Person getCurrentPerson(GoogleApiClient client) {
			return client.isConnected() ? PlayServicesStandIn.account : null;
		}

		public static PendingResult<People.LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
			// Ignores pageToken and returns every visible person at once, unlike Google+, which
			// pages the results.
			return load(client, (List<String>) null);
		}

		public static PendingResult<People.LoadPeopleResult> load(GoogleApiClient client, String... personIds) {
			return load(client, Arrays.asList(personIds));
		}

		/** Answers SIGN_IN_REQUIRED unless connected with an account; ids null means all visible. */
		private static PendingResult<People.LoadPeopleResult> load(final GoogleApiClient client, final List<String> ids) {
			return new PendingResult<People.LoadPeopleResult>(new Callable<People.LoadPeopleResult>() {
				public People.LoadPeopleResult call() {
					boolean signedIn = client.isConnected() && PlayServicesStandIn.account != null;
					final List<Person> found = new ArrayList<Person>();
					for (Person person : PlayServicesStandIn.people) {
						if (signedIn && (ids == null || ids.contains(person.getId()))) {
							found.add(person);
						}
					}
					final Status status = new Status(signedIn ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED);
					return new People.LoadPeopleResult() {
						public Status getStatus() {
							return status;
						}

						public PersonBuffer getPersonBuffer() {
							return new PersonBuffer(found);
						}

						// Empty in this stub, whereas the real result frees its buffer's data.
						public void release() {
						}
					};
				}
			});
		}
	}
}
