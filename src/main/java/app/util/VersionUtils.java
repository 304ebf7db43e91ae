/*
 * Decides whether a remote dotted version string is newer than the local one by comparing up to
 * four numeric parts in order: major, minor, patch, build.
 */
package app.util;

public abstract class VersionUtils {

	public static boolean isNewerVersion(String currentVersion, String remoteVersion) {
		String[] local = currentVersion.split("\\.");
		String[] remote = remoteVersion.split("\\.");

		int localMajor = local.length > 0 ? parseVersionPart(local[0]) : 0;
		int localMinor = local.length > 1 ? parseVersionPart(local[1]) : 0;
		int localPatch = local.length > 2 ? parseVersionPart(local[2]) : 0;
		int localBuild = local.length > 3 ? parseVersionPart(local[3]) : 0;

		int remoteMajor = remote.length > 0 ? parseVersionPart(remote[0]) : 0;
		int remoteMinor = remote.length > 1 ? parseVersionPart(remote[1]) : 0;
		int remotePatch = remote.length > 2 ? parseVersionPart(remote[2]) : 0;
		int remoteBuild = remote.length > 3 ? parseVersionPart(remote[3]) : 0;

		if (remoteMajor > localMajor) return true;
		if (remoteMajor < localMajor) return false;

		if (remoteMinor > localMinor) return true;
		if (remoteMinor < localMinor) return false;

		if (remotePatch > localPatch) return true;
		if (remotePatch < localPatch) return false;

		if (remoteBuild > localBuild) return true;

		return false;
	}

	private static int parseVersionPart(String part) {
		try {
			// A non-numeric part such as "3-beta" counts as 0.
			return Integer.parseInt(part);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
