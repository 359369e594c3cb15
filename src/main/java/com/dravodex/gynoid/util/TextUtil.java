package com.dravodex.gynoid.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {
	/**
	 * Both %s become the quoted artist. The first branch strips a leading 1–2 digit track number
	 * and an artist prefix. A number followed by a word ending in s, as in "99 Problems", is kept.
	 * The second branch strips a trailing artist and audio extensions.
	 */
	private static String cleanupFormatString = "^\\s*((\\d{1,2}(?!\\d|([\\s-:]+\\w+)+s)[_\\.\\s]+))?(%s([_\\.\\s-])*)?|[_\\s-]*(%s)?(\\.(mp3|wma|mp4|m4a|m4p|wav|aiff))*\\s*$";

	private static Pattern wordPattern = Pattern.compile("[\\w&`'ëí\"ì.@:\\/\\{\\(\\[<>_]+-?\\s*");

	// exceptions
	private static Pattern bigwordPattern = Pattern.compile("^(dj|mc|abba)[\\s-]?", Pattern.CASE_INSENSITIVE);
	private static Pattern smallwordPattern = Pattern.compile("^(imeem[\\s-]?|(a(nd?|s|t)?|b(ut|y)|de|en|f(or|t\\.?|eat\\.)|i[fn]|o[fnr]|t(he|o)|vs?\\.?|via)[\\s-])", Pattern.CASE_INSENSITIVE);
	private static Pattern startQPattern = Pattern.compile("^['`\"\\(\\[]\\w+.*");
	private static Pattern lowercasePattern = Pattern.compile("^.*[a-z]+.*$");
	private static Pattern camelcasePattern = Pattern.compile("^[\\w]+[A-Z]+|^[\\w]+&|^[\\w]+[._][\\w]+");
	private static Pattern stopwordPattern = Pattern.compile("^(the|a|an)[\\s-]+", Pattern.CASE_INSENSITIVE);

	private static Pattern endSentencePattern = Pattern.compile(".{10,}?\\.(?=\\s)");

	public static String cleanupSongTitle(String artist, String title) {
		// Quoting makes regex characters in the artist name match literally.
		String qArtist = Pattern.quote(artist);
		String patternString = String.format(cleanupFormatString, qArtist, qArtist);        
		Pattern titleCleanupPattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
		String cleanTitle = toTitleCase(titleCleanupPattern.matcher(title).replaceAll(""));
		return cleanTitle;
	}
	
	// Convert a string to title case.
	public static String toTitleCase(String input) {
		// Only all-caps inputs longer than 5 characters are lowercased, so short ones like "ABC"
		// stay as they are.
		if(input.length()>5 && !lowercasePattern.matcher(input).matches()) {
			// no lowercase letters at all, so lowercase it before capitalizing
			input = input.toLowerCase();
		}
		
		// word pattern
		Matcher wm = wordPattern.matcher(input);
		// buffer
		StringBuilder title = new StringBuilder(input.length());
		int next = 0;
		while (wm.find()) {
			int pos = wm.start();

			// word
			String word = wm.group();

			// get anything we skipped over
			if (pos > next) {
				title.append(input.substring(next, pos));
			}
			next = wm.end();

			// keep small words lowercase unless this is the first word
			// or the word following a colon
			if (pos > 0 && (pos < 2 || input.charAt(pos - 2) != ':') && smallwordPattern.matcher(word).matches()) {
				title.append(word.toLowerCase());
			}
			// in all other cases, we should actually be properly capitalizing
			else if (bigwordPattern.matcher(word).matches()) {
				title.append(word.toUpperCase());
			} 
			else if (startQPattern.matcher(word).matches()) {
				// startQPattern guarantees a word character after the quote or bracket, so index 1
				// exists.
				title.append(word.charAt(0));
				title.append(Character.toUpperCase(word.charAt(1)));
				title.append(word.substring(2));
			} 
			else if (camelcasePattern.matcher(word).lookingAt()) {
				// just append if it's already in camel case
				title.append(word);
			} 
			else {
				title.append(Character.toUpperCase(word.charAt(0)));
				title.append(word.substring(1));
			}
		}
		// get anything at the end we skipped over
		if (next < input.length()) {
			title.append(input.substring(next));
		}
		return title.toString();
	}

	public static String getSortname(String title) {
		// Stop words match in any case, so "The Beatles" sorts as "Beatles".
		String result = stopwordPattern.matcher(title).replaceFirst("");
		// If stripping leaves nothing, the original title is returned.
		return (result.length()>0)?result:title;
	}

	public static String getFirstSentence(String source) {
		Matcher m = endSentencePattern.matcher(source);
		if(m.find()) {
			// The match includes the period. A period at the very end, with no whitespace after
			// it, is not a match, so the whole source is returned.
			return m.group();
		}
		else {
			return source;
		}
	}
	
}
