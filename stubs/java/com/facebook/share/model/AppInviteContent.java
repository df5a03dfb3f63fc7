/*
 * Stand-in for the Facebook Android SDK 4.x (AppInviteContent). The invite dialog can't show here,
 * so nothing reads the content back.
 */
package com.facebook.share.model;

public final class AppInviteContent {
	private AppInviteContent() {
	}

	public static final class Builder {
		public Builder setApplinkUrl(String applinkUrl) {
			return this;
		}

		public Builder setPreviewImageUrl(String previewImageUrl) {
			return this;
		}

		public AppInviteContent build() {
			return new AppInviteContent();
		}
	}
}
