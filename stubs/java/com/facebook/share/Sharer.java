/*
 * Stand-in for the Facebook Android SDK 4.x (Sharer and its Result).
 */
package com.facebook.share;

public interface Sharer {
	final class Result {
		private final String postId;

		Result(String postId) {
			this.postId = postId;
		}

		public String getPostId() {
			return postId;
		}
	}
}
