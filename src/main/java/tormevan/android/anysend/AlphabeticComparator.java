/*
 * Compares two strings one character at a time, but when both sides reach a digit it reads each
 * whole run of digits and compares the runs as BigInteger values, so runs of any length never
 * overflow.
 */
package tormevan.android.anysend;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders names alphabetically, except that runs of digits compare by their value, so "a(9)" comes
 * before "a(10)".
 */
public class AlphabeticComparator implements Comparator<String> {

	@Override
	public int compare(String a, String b) {
		int i = 0, j = 0;
		while (i < a.length() && j < b.length()) {
			if (Character.isDigit(a.charAt(i)) && Character.isDigit(b.charAt(j))) {
				int startA = i, startB = j;
				while (i < a.length() && Character.isDigit(a.charAt(i))) i++;
				while (j < b.length() && Character.isDigit(b.charAt(j))) j++;
				// Leading zeros vanish in the value, so "a07" and "a7" tie on the run and the scan
				// goes on past both runs.
				int result = new BigInteger(a.substring(startA, i)).compareTo(new BigInteger(b.substring(startB, j)));
				if (result != 0) return result;
			} else {
				if (a.charAt(i) != b.charAt(j)) return a.charAt(i) - b.charAt(j);
				i++;
				j++;
			}
		}
		// Compares what is left after the loop: "ab" against "ab1" gives 0 - 1 = -1, so the prefix
		// comes first.
		return (a.length() - i) - (b.length() - j);
	}
}
