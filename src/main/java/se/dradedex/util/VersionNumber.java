/*
 * Wraps a version string and orders versions by walking both normalized strings in step. Digit
 * runs compare as numbers, other characters compare by char value, and on a tie the longer string
 * is greater. The String, double and BigDecimal overloads wrap their argument in a new instance;
 * equals and hashCode use the raw string.
 */
package se.dradedex.util;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Utility class for dealing with versions like 2.0, 1.66.2A
 * 
 */
public class VersionNumber implements Comparable<VersionNumber> {
	private String version;
	
	
	public VersionNumber(String version) {
		this.version = version;
	}

	public String toString() {
		return version;
	}
	
	private int countDots() {
		char[] ca = version.toCharArray();
		int n = 0;
		for (char c : ca) {
			if (c == '.')
				n++;
		}
		return n;
	}
	
	private String getNormalized() {
		final int length = 3;
		String v = version.toLowerCase();
		
		int left = length - countDots();
		for (int i = 0; i < left; i++)
			v = v + ".0";
		return v;
	}
	
	public int compareTo(VersionNumber other) {
		char[] c1 = getNormalized().toCharArray();
		char[] c2 = other.getNormalized().toCharArray();
		
		int diff = 0;
		int i = 0, j = 0;
		while (i < c1.length && j < c2.length) {
			if (Character.isDigit(c1[i]) && Character.isDigit(c2[j])) {
				int startI = i, startJ = j;
				for (; i < c1.length; i++) {
					if (!Character.isDigit(c1[i]))
						break;
				}
				for (; j < c2.length; j++) {
					if (!Character.isDigit(c2[j]))
						break;
				}
				long num1 = Long.parseLong(new String(c1, startI, i - startI));
				long num2 = Long.parseLong(new String(c2, startJ, j - startJ));
				
				// A number followed by anything but '.' or '_' counts one lower. For example,
				// "1.66.2a" sorts below "1.66.2" because the 2 before 'a' compares as 1.
				if (i < c1.length && c1[i] != '.' && c1[i] != '_')
					num1--;
				if (j < c2.length && c2[j] != '.' && c2[j] != '_')
					num2--;
				
				if (num1 < num2)
					diff = -1;
				else if (num1 > num2)
					diff = 1;
				if (diff != 0)
					break;
			} else {
				diff = c1[i] - c2[j];
				if (diff != 0)
					break;
				i++;j++;
			}
		}
		
		// If equal so far, determine which is least based on length
		if (diff == 0)
			diff = c1.length - c2.length;
		
		return diff;
	}
	
	public int compareTo(String other) {
		return compareTo(new VersionNumber(other));
	}
	
	public int compareTo(double other) {
		// Goes through Double.toString, so 2.0 compares as "2.0".
		return compareTo(new VersionNumber(Double.toString(other)));
	}
	
	public int compareTo(BigDecimal other) {
		return compareTo(other.doubleValue());
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 67 * hash + Objects.hashCode(this.version);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final VersionNumber other = (VersionNumber) obj;
		return Objects.equals(this.version, other.version);
	}
}
