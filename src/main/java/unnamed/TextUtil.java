package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextUtil
{
	/**
	 * Breaks at breakChar and wherever the next character would pass width. Chinese text has no
	 * spaces, so a line may break between any two characters.
	 */
	public static String[] wrap(String text, Font font, int width, char breakChar) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineW = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int charW = font.charWidth(c);
			// A non-empty line is required, so a character wider than width still gets a line of
			// its own.
			if (c == breakChar || (lineW + charW > width && line.length() > 0)) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineW = 0;
				// The break character ends the line and is dropped; two in a row give an empty
				// line.
				if (c == breakChar)
					continue;
			}
			line.append(c);
			lineW += charW;
		}
		// An empty last line is dropped, so text ending in breakChar gives no blank line at the
		// end.
		if (line.length() > 0)
			lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
