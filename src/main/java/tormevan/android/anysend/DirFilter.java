/*
 * Accepts a name only when String.matches finds that the stored pattern covers all of it; the
 * directory is ignored.
 */
package tormevan.android.anysend;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Keeps the names that match the whole regular expression it is given.
 */
public class DirFilter implements FilenameFilter {

	private String regex;

	public DirFilter(String regex) {
		this.regex = regex;
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.matches(regex);
	}
}
