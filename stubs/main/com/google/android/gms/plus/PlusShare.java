// Stand-in for the Google+ share builder (see PlayServicesStandIn): it builds the intent of the
// share screen.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public final class PlusShare {
	public static final String ACTION_SHARE = "com.google.android.apps.plus.SHARE_GOOGLE";

	public static Person createPerson(String id, String displayName) {
		return new Person(id, displayName, null);
	}

	public static class Builder {
		private final Intent mIntent = new Intent(ACTION_SHARE);

		public Builder(Activity launchingActivity) {
		}

		public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
			mIntent.putExtra("callToActionLabel", label).putExtra("callToActionUrl", uri).putExtra("callToActionDeepLinkId", deepLinkId);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			mIntent.putExtra("contentUrl", uri);
			return this;
		}

		/**
		 * Title, description and thumbnail are dropped here, while the Play services builder
		 * passes them on to the share screen.
		 */
		public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
			mIntent.putExtra("contentDeepLinkId", deepLinkId);
			return this;
		}

		public Builder setRecipients(Person user, List<Person> recipients) {
			ArrayList<String> ids = new ArrayList<String>();
			for (Person person : recipients) {
				ids.add(person.getId());
			}
			mIntent.putStringArrayListExtra("recipientIds", ids);
			return this;
		}

		public Builder setText(CharSequence text) {
			mIntent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Intent getIntent() {
			return mIntent;
		}
	}
}
