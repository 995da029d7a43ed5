/*
 * Parses the string once, in the constructor, into major, minor, service and qualifier.
 * Comparison, equality and hashing work on those parts, not on the raw text. equals holds exactly
 * when the full compareTo returns zero.
 */
package com.melnodor.liveview.server.core.dashboard.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version "major.minor.service" optionally followed by a qualifier (".42", "-SNAPSHOT", ...).
 * A version with a qualifier is an internal build's.
 */
public final class Version implements Comparable<Version> {

    /**
     * The service group is optional, so "1.4" is accepted. The last group captures its leading
     * separator as well.
     */
    private static final Pattern PATTERN = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?([.\\-_+].+)?");

    private final String value;
    private final int major;
    private final int minor;
    private final int service;
    private final String qualifier;

    /**
     * @throws IllegalArgumentException when the value is not a version, such as "dev"
     */
    public Version(String value) {
        if (value == null) {
            throw new IllegalArgumentException("version must not be null");
        }
        Matcher matcher = PATTERN.matcher(value.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("invalid version - " + value);
        }
        // The trimmed text is kept, so toString of " 1.4.0 " returns "1.4.0".
        this.value = value.trim();
        this.major = Integer.parseInt(matcher.group(1));
        this.minor = Integer.parseInt(matcher.group(2));
        // A missing service part counts as 0, so "1.4" and "1.4.0" compare equal.
        this.service = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        this.qualifier = matcher.group(4) == null ? null : matcher.group(4).substring(1);
    }

    public String getValue() {
        return value;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getService() {
        return service;
    }

    public boolean isInternal() {
        return qualifier != null;
    }

    @Override
    public int compareTo(Version other) {
        return compareTo(other, false);
    }

    /**
     * Compares major, minor and service and, unless majorMinorServiceOnly, then the qualifiers: no
     * qualifier comes first, numeric parts compare as numbers.
     */
    public int compareTo(Version other, boolean majorMinorServiceOnly) {
        int result = Integer.compare(major, other.major);
        if (result == 0) {
            result = Integer.compare(minor, other.minor);
        }
        if (result == 0) {
            result = Integer.compare(service, other.service);
        }
        if (result != 0 || majorMinorServiceOnly) {
            return result;
        }
        if (qualifier == null || other.qualifier == null) {
            // A version without a qualifier sorts first: 1.4.0 is less than 1.4.0-SNAPSHOT, and
            // two unqualified versions with equal numbers tie.
            return qualifier == null ? (other.qualifier == null ? 0 : -1) : 1;
        }
        String[] mine = qualifier.split("[.\\-_+]");
        String[] theirs = other.qualifier.split("[.\\-_+]");
        // Qualifier parts are compared pairwise. For "beta.10" against "beta.9", "beta" ties and
        // then 10 > 9 numerically, whereas plain string order would put "10" first.
        for (int i = 0; i < Math.min(mine.length, theirs.length); i++) {
            if (mine[i].matches("\\d+") && theirs[i].matches("\\d+")) {
                result = Long.compare(Long.parseLong(mine[i]), Long.parseLong(theirs[i]));
            } else {
                result = mine[i].compareTo(theirs[i]);
            }
            if (result != 0) {
                return result;
            }
        }
        // When every shared part ties, the qualifier with fewer parts sorts first, so "rc" comes
        // before "rc.1".
        return Integer.compare(mine.length, theirs.length);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * (31 * major + minor) + service) + (qualifier == null ? 0 : qualifier.hashCode());
    }

    @Override
    public String toString() {
        return value;
    }
}
