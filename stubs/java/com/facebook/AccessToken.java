/*
 * Stand-in for the Facebook Android SDK 4.x (AccessToken). There is no Facebook sign-in here: the
 * current token is the session that a run or a test sets.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
	private static AccessToken current;

	private final String token;
	private final String applicationId;
	private final String userId;
	private final Set<String> permissions;
	private final Set<String> declinedPermissions;
	private final Date expires;

	/** A null expirationTime means the token does not expire. */
	public AccessToken(String token, String applicationId, String userId, Collection<String> permissions,
			Collection<String> declinedPermissions, Date expirationTime) {
		this.token = token;
		this.applicationId = applicationId;
		this.userId = userId;
		this.permissions = Collections.unmodifiableSet(new HashSet<String>(
				permissions == null ? Collections.<String>emptySet() : permissions));
		this.declinedPermissions = Collections.unmodifiableSet(new HashSet<String>(
				declinedPermissions == null ? Collections.<String>emptySet() : declinedPermissions));
		this.expires = expirationTime;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return current;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public Set<String> getDeclinedPermissions() {
		return declinedPermissions;
	}

	public boolean isExpired() {
		return expires != null && new Date().after(expires);
	}
}
