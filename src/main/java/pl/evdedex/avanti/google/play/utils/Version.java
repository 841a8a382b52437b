/*
 * Parses, compares and prints three-part versions; comparison is numeric field by field, so 1.10.0
 * sorts after 1.9.5.
 */
package pl.evdedex.avanti.google.play.utils;

/**
 * A dotted version number: major.minor.patch, missing parts read as 0.
 */
public class Version implements Comparable<Version> {
	private final int _major;
	private final int _minor;
	private final int _patch;

	public Version(int major, int minor) {
		this(major, minor, 0);
	}

	public Version(int major, int minor, int patch) {
		_major = major;
		_minor = minor;
		_patch = patch;
	}

	public static Version fromString(String version) {
		int[] parts = new int[3];
		String[] strings = version.trim().split("\\.");
		for (int i = 0; i < strings.length && i < parts.length; i++) {
			parts[i] = Integer.parseInt(strings[i]);
		}
		return new Version(parts[0], parts[1], parts[2]);
	}

	@Override
	public int compareTo(Version other) {
		int result = Integer.compare(_major, other._major);
		if (result == 0) {
			result = Integer.compare(_minor, other._minor);
		}
		if (result == 0) {
			result = Integer.compare(_patch, other._patch);
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality goes through compareTo, so new Version(1, 2) equals the parse of "1.2.0";
		// hashCode uses the same three fields, so equal versions hash alike.
		return (obj instanceof Version) && compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		return (_major * 31 + _minor) * 31 + _patch;
	}

	@Override
	public String toString() {
		return _major + "." + _minor + "." + _patch;
	}
}
