package uk.ac.ed.inf.reproma;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

public class StyledTextIndenting implements VerifyListener {

	public void verifyText(VerifyEvent e) {
		StyledText styledText = (StyledText) e.getSource();

		// Only act when a newline is inserted
		if( e.end - e.start == 0 && Utils.isNewLineChar(e.text) ){

			// Retrieve start of the line containing the event.
			int lineStart = styledText.getOffsetAtLine(styledText.getLineAtOffset(e.start));

			// A newline typed at column 0 has no indentation to copy.
			if(lineStart == e.start) return;

			// StyledText.getText(start, end) includes end, so this takes the line up to just
			// before the caret.
			String s = styledText.getText(lineStart, e.start - 1);

			int i;

			for (i = 0; (i < s.length()) && (s.charAt(i) == ' ' || s.charAt(i) == '\t'); i++);

			String whiteSpace;

			// Carry the leading whitespace of the current line over to the new line
			whiteSpace = s.substring(0, i);
			e.text = e.text + whiteSpace;
		}
	}
}
