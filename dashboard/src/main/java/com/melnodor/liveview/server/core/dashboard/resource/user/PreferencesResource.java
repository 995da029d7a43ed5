/*
 * Declares an empty public class in the user resource package, with no members, annotations or
 * endpoints.
 */
package com.melnodor.liveview.server.core.dashboard.resource.user;

public class PreferencesResource {
}
