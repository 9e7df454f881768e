/*
 * Builds option-list markup strings from value arrays, a Field or a Collection. The public
 * makeOptionList overloads handle null input, then dispatch on the type of selected: null or
 * String goes to a single-selection builder, String[] goes to a multi-selection builder, and
 * anything else logs a warning and returns "". Labeled variants take display text from
 * Label.get(value, section). The others use a parallel text array or the values themselves. Every
 * value and text passes through HtmlParser escaping before it is appended.
 */
package com.normenix.util;

import com.normenix.util.log.Log;

import java.util.Collection;
import java.util.Iterator;

public final class ListMaker {
	
	public static final String SELECTED = "";

	public static final String makeOptionList(String value[]) {
		return makeOptionList(value, null, null);
	}

	public static final String makeOptionList(Label label, String value[]) {
		return makeOptionList(label, value, null);
	}
	
	public static final String makeOptionList(String value[], Object selected) {
		return makeOptionList(value, null, selected);
	}
	
	/**
	 * A null Field yields ""; otherwise its values and texts are used as the parallel arrays.
	 */
	public static final String makeOptionList(Field listField, Object selected) {
		if (listField == null) {
			return "";
		}
		return makeOptionList(listField.getValue(), listField.getText(), selected);
	}
	
	public static final String makeOptionList(String value[], String text[], Object selected) {
		// Only when there are no values and no selection is the result empty; a selection alone
		// still produces its own entry.
		if ((value == null || value.length == 0) && selected == null) {
			return "";
		}
		// A null value array becomes empty so the builders can loop over it without a null check.
		if (value == null && selected != null) {
			value = new String[0];
		}
		if (selected == null) {
			return buildOptions(value, text, (String) null);
		} else if (selected instanceof String) {
			return buildOptions(value, text, (String) selected);
		} else if (selected instanceof String[]) {
			return buildMultiOptions(value, text, (String[]) selected);
		} else {
			Log.warn(decode(""));
			return "";
		}
	}
	
	public static final String makeOptionList(Label label, String value[], Object selected) {
		return makeOptionList(label, null, value, selected);
	}
	
	public static final String makeOptionList(Label label, String section, String value[], Object selected) {
		if ((value == null || value.length == 0) && selected == null) {
			return "";
		}
		if (value == null && selected != null) {
			value = new String[0];
		}
		if (selected == null) {
			return buildLabeledOptions(label, section, value, (String) null);
		} else if (selected instanceof String) {
			return buildLabeledOptions(label, section, value, (String) selected);
		} else if (selected instanceof String[]) {
			return buildLabeledMultiOptions(label, section, value, (String[]) selected);
		} else {
			Log.warn(decode(""));
			return "";
		}
	}
	
	/**
	 * Each non-null element's toString serves as both the quoted value and the escaped visible
	 * text; null elements are skipped, and nothing is marked selected.
	 */
	public static String makeOptionList(Collection values) {
		if (values == null || values.isEmpty()) {
			return "";
		}
		Iterator it = values.iterator();
		StringBuffer sb = new StringBuffer();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null) {
				continue;
			}
			String value = o.toString();
			sb.append(decode(""))
				.append(HtmlParser.escapeQuotation(value))
				.append((char) 34)
				.append((char) 62)
				.append(HtmlParser.escapeTag(value))
				.append(decode(""));
		}
		return sb.toString();
	}

	private static String buildOptions(String value[], String text[], String selected) {
		String selectedAttribute;
		// Texts are used only if there are at least as many as values; for example, 3 values with
		// 2 texts show the values themselves.
		if (text == null || text.length < value.length){
			text = value;
		}
		StringBuffer flag = new StringBuffer();
		for (int i = 0; i < value.length; i++) {
			if (value[i] == null) {
				continue;
			}
			// Matching ignores case and marks every equal entry; with selected null,
			// equalsIgnoreCase returns false, so nothing is marked.
			if (value[i].equalsIgnoreCase(selected)) {
				selectedAttribute = decode("");
			} else {
				selectedAttribute = "";
			}
			flag.append(decode("")).append(HtmlParser.escapeQuotation(value[i])).append('"').append(selectedAttribute).append((char) 62).append(HtmlParser.escapeTag(text[i])).append(decode(""));
		}
		// A selection that matches no value is appended last as a marked entry, and its visible
		// text goes through MaskingUtil.maskEmail.
		if (selected != null && indexOfIgnoreCase(value, selected) == -1) {
			flag.append(decode("")).append(HtmlParser.escapeQuotation(selected)).append('"').append(decode("")).append((char) 62).append(HtmlParser.escapeTag(MaskingUtil.maskEmail(selected))).append(decode(""));
		}
		return flag.toString();
	}

	private static String buildLabeledOptions(Label label, String section, String value[], String selected) {
		String selectedAttribute;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < value.length; i++) {
			if (value[i] == null) {
				continue;
			}
			if (value[i].equalsIgnoreCase(selected)) {
				selectedAttribute = decode("");
			} else {
				selectedAttribute = "";
			}
			buffer.append(decode("")).append(HtmlParser.escapeQuotation(value[i])).append('"').append(selectedAttribute).append((char) 62).append(HtmlParser.escapeTag(label.get(value[i], section))).append(decode(""));
		}
		// An unmatched selection is appended last with its text looked up through the label, not
		// masked.
		if (selected != null && indexOfIgnoreCase(value, selected) == -1) {
			buffer.append(decode("")).append(HtmlParser.escapeQuotation(selected)).append('"').append(decode("")).append((char) 62).append(HtmlParser.escapeTag(label.get(selected, section))).append(decode(""));
		}
		return buffer.toString();
	}
	
	private static String buildMultiOptions(String value[], String text[], String selected[]) {
		if (text == null || text.length < value.length){
			text = value;
		}
		StringBuffer buffer = new StringBuffer();
		// Selected entries come first, in the order of the selected array, using the stored
		// spelling value[k]; selections with no matching value are dropped, and a selection
		// repeated in the array is emitted again. Example: values {a,b,c} and selected {C,a} give
		// c and a marked, then b.
		for (int i = 0; i < selected.length; ++i) {
			if (selected[i] == null) {
				continue;
			}
			int k = indexOfIgnoreCase(value, selected[i]);
			if (k == -1) {
				continue;
			}
			buffer.append(decode("")).append(HtmlParser.escapeQuotation(value[k])).append('"').append(decode("")).append((char) 62).append(HtmlParser.escapeTag(text[k])).append(decode(""));
		}
		// The second pass emits the unselected values in their original order, so every non-null
		// value appears.
		for (int j = 0; j < value.length; ++j) {
			if (value[j] == null || indexOfIgnoreCase(selected, value[j]) != -1) {
				continue;
			}
			buffer.append(decode("")).append(HtmlParser.escapeQuotation(value[j])).append('"').append((char) 62).append(HtmlParser.escapeTag(text[j])).append(decode(""));
		}
		return buffer.toString();
	}
	
	/**
	 * Same ordering as buildMultiOptions, but the text always comes from label.get, so no length
	 * check is needed.
	 */
	private static String buildLabeledMultiOptions(Label label, String section, String value[], String selected[]) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < selected.length; ++i) {
			if (selected[i] == null) {
				continue;
			}
			int k = indexOfIgnoreCase(value, selected[i]);
			if (k == -1) {
				continue;
			}
			buffer.append(decode("")).append(HtmlParser.escapeQuotation(value[k])).append('"').append(decode("")).append((char) 62).append(HtmlParser.escapeTag(label.get(value[k], section))).append(decode(""));
		}
		for (int j = 0; j < value.length; ++j) {
			if (value[j] == null || indexOfIgnoreCase(selected, value[j]) != -1) {
				continue;
			}
			buffer.append(decode("")).append(HtmlParser.escapeQuotation(value[j])).append('"').append((char) 62).append(HtmlParser.escapeTag(label.get(value[j], section))).append(decode(""));
		}
		return buffer.toString();
	}

	/**
	 * Returns the first index whose entry equals selected ignoring case, or -1; null array entries
	 * never match, and selected itself must not be null.
	 */
	private static int indexOfIgnoreCase(String value[], String selected) {
		for (int i = 0; i < value.length; ++i) {
			if (selected.equalsIgnoreCase(value[i])) {
				return i;
			}
		}
		return -1;
	}
	
	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(String enc_string) {
		char c[] = enc_string.toCharArray();
		for (int i = 0; i < c.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 12;
					break;
				case 1:
					key = 88;
					break;
				case 2:
					key = 127;
					break;
				case 3:
					key = 38;
					break;
				default:
					key = 76;
					break;
			}
			c[i] = (char) (c[i] ^ key);
		}
		return new String(c);
	}
}
