/*
 * Stand-in for the Facebook Android SDK 4.x (ShareLinkContent).
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * The SDK's class extends ShareContent and carries further fields; this one holds only these four.
 */
public final class ShareLinkContent {
	private final String title;
	private final String description;
	private final Uri imageUrl;
	private final Uri contentUrl;

	private ShareLinkContent(Builder b) {
		title = b.title;
		description = b.description;
		imageUrl = b.imageUrl;
		contentUrl = b.contentUrl;
	}

	public String getContentTitle() {
		return title;
	}

	public String getContentDescription() {
		return description;
	}

	public Uri getImageUrl() {
		return imageUrl;
	}

	public Uri getContentUrl() {
		return contentUrl;
	}

	public static final class Builder {
		private String title;
		private String description;
		private Uri imageUrl;
		private Uri contentUrl;

		public Builder setContentTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
