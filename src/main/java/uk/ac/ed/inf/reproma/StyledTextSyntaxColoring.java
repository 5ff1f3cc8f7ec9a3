/*
 * Recolors text in a StyledText after each edit by reparsing the lines the change touched plus the
 * next one. Single punctuation characters become bold dark cyan, keyword occurrences blue, and
 * everything from // to the end of the line dark gray. Styles are collected with absolute offsets,
 * sorted by start, and written back over the reparsed span in one replaceStyleRanges call.
 */
package uk.ac.ed.inf.reproma;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;

public class StyledTextSyntaxColoring implements ExtendedModifyListener {

	private StyledText styledText;
	private String[] keywords = null;

	public StyledTextSyntaxColoring(StyledText t) {
		styledText = t;
	}
	
	public StyledTextSyntaxColoring(StyledText t, String[] keywords) {
		styledText = t;
		this.keywords = keywords;
	}

	public void modifyText(ExtendedModifyEvent e) {

		// A pure deletion reports zero inserted length and is ignored, so styles are refreshed
		// only when text is inserted.
		if (e.length <= 0)
			return;

		int startLine = styledText.getLineAtOffset(e.start);
		int endLine = styledText.getLineAtOffset(e.start + e.length - 1);

		int firstLineOffset = styledText.getOffsetAtLine(startLine);

		int lastOffset;

		// Extends the span to the start of the line after the change when at least two more lines
		// follow; otherwise it runs to the last character.
		if (endLine + 2 < styledText.getLineCount()) {
			lastOffset = styledText.getOffsetAtLine(endLine + 1);
		} else {
			lastOffset = styledText.getCharCount()-1;
		}

		String s = styledText.getText(firstLineOffset, lastOffset);

		ArrayList<StyleRange> modifiedStyles = new ArrayList<StyleRange>();

		String[] lines = s.split("\n");
		int posLine = 0;

		for (String l : lines) {
			int pos;

			int commentPos = l.indexOf("//");

			if (commentPos == -1)
				commentPos = l.length();

			// Only characters before the comment marker count as punctuation.
			for (int i = 0, LEN = l.length(); i < LEN && i < commentPos; i++) {
				if ("{};:()=+*-><[]".indexOf(l.charAt(i)) > -1) {
					StyleRange r = new StyleRange(firstLineOffset + posLine + i, 1, Display.getCurrent().getSystemColor(SWT.COLOR_DARK_CYAN), null, SWT.BOLD);
					modifiedStyles.add(r);
				}
			}

			if (keywords != null) {
				for (String keyword: keywords) {
					pos = 0;
					// Matches are plain substrings with no word-boundary check, so a keyword
					// inside a longer word is also colored; matches starting at or after // are
					// skipped.
					while ((pos = l.indexOf(keyword, pos)) != -1 && pos < commentPos) {
						StyleRange r = new StyleRange(firstLineOffset + posLine + pos, keyword.length(), Display.getCurrent().getSystemColor(SWT.COLOR_BLUE), null, SWT.NORMAL);
						modifiedStyles.add(r);
						pos += keyword.length();
					}
				}
			}

			if (commentPos < l.length()) {
				StyleRange r = new StyleRange(firstLineOffset + posLine + commentPos, l.length() - commentPos, Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY), null, SWT.NORMAL);
				modifiedStyles.add(r);
			}
			// Assumes lines are separated by a single \n when turning positions within a line back
			// into document offsets.
			posLine += l.length() + "\n".length();
		}

		System.out.println(e.start);
		System.out.println(e.length);
		System.out.println(lastOffset);
		System.out.println(modifiedStyles);

		// replaceStyleRanges expects the ranges ordered by start offset.
		Collections.sort(modifiedStyles, new CompareStyleRange());

		if (!modifiedStyles.isEmpty()) {
			styledText.replaceStyleRanges(firstLineOffset, lastOffset-firstLineOffset,modifiedStyles.toArray(new StyleRange[0]));
		}
	}

	private class CompareStyleRange implements Comparator<StyleRange> {

		public CompareStyleRange() {

		}

		public int compare(StyleRange arg0, StyleRange arg1) {
			return new Integer(arg0.start).compareTo(arg1.start);
		}

	}
}
