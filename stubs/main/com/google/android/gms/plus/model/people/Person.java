// Stand-in for the Google+ person (see PlayServicesStandIn): id, display name and image URL.
package com.google.android.gms.plus.model.people;

/**
 * A concrete class here, while Play services defines Person as an interface.
 */
public class Person {
	public static class Image {
		private final String mUrl;

		Image(String url) {
			mUrl = url;
		}

		public String getUrl() {
			return mUrl;
		}
	}

	private final String mId, mName;
	private final Image mImage;

	public Person(String id, String displayName, String imageUrl) {
		mId = id;
		mName = displayName;
		mImage = imageUrl == null ? null : new Image(imageUrl);
	}

	public String getId() {
		return mId;
	}

	public String getDisplayName() {
		return mName;
	}

	public boolean hasImage() {
		return mImage != null;
	}

	public Image getImage() {
		return mImage;
	}
}
