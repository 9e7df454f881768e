/*
 * Writes issue lists and two-dimensional report counts as delimited text to an output stream,
 * choosing comma or tab separation and a character encoding for each call. Both public export
 * methods open a PrintWriter through createWriter and build each row in a StringBuffer. Every cell
 * passes through quote so that delimiters and line breaks are escaped, and every row is ended by
 * writeLine. The issue export repeats its header whenever the project changes in a list that spans
 * several projects, while the report export adds up row, column and grand totals as it writes. A
 * system-property flag, read once at class load, forces tab delimiting for every export.
 */
package com.normenix.bean;

import com.normenix.util.CharSets;
import com.normenix.util.DateTime;
import com.normenix.util.Field;
import com.normenix.util.Label;
import com.normenix.util.StringUtil;
import com.normenix.util.SystemProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Provides functionality to export issue list and distribution reports into csv format.
 */
public class CsvExport {
	
	private static final char TAB = '\t';
	private static final char COMMA = ',';
	private static final String EMPTY = "";
	/**
	 * Read once when the class loads; when true, both export methods switch to tab delimiting and
	 * also replace the caller's encoding.
	 */
	private static boolean useTab = SystemProperties.getPropertyAsBoolean(decodeString(""), false);
	
	/**
	 * Writes one header, then one row per issue. The first cell is the bare issue id, or, when
	 * baseurl has at least two characters, a cell built from the base URL, the project id and the
	 * issue id, with doubled quotes and a closing parenthesis.
	 */
	public static void export(Query query, Issue[] issues, String baseurl, Project project, 
			DateTime since, OutputStream out, String encoding, String locale) {
		
		String pid = project.getId();
		// Tab delimiting is chosen by the global flag or by one particular encoding name; in that
		// case the encoding argument is overwritten as well.
		char delim = COMMA;
		if (useTab || decodeString("").equals(encoding)) {
			encoding = decodeString("");
			delim = TAB;
		}

		PrintWriter csv = null;
		try {
			csv = createWriter(out, encoding);
			writeHeader(csv, delim, query, pid, locale);
			String[] columns = query.getShowColumns();
			for (int i = 0; i < issues.length; i++) {
				Issue issue = issues[i];
				String id = issue.getProjectId();
				// Each change of project id inserts a blank line and a fresh header, so rows are
				// expected to be grouped by project; ungrouped input yields repeated headers.
				if (query.showOtherProjects() && !id.equals(pid)) {
					pid = id;
					writeLine(csv, new StringBuffer());
					writeHeader(csv, delim, query, pid, locale);
				}
				StringBuffer buf = new StringBuffer();
				if (baseurl != null && baseurl.length() >= 2) {
					buf.append(decodeString(""));
					buf.append(baseurl);
					// Avoids a double slash: a base URL that already ends in '/' is used as is,
					// and any other gets '/' appended.
					if (baseurl.charAt(baseurl.length()-1) != '/') {
						buf.append('/');
					}
					buf.append(decodeString("")).append(id).append(decodeString("")).append(issue.getId())
					.append('"').append('"').append(COMMA).append('"').append('"').append(issue.getId())
					.append('"').append('"').append(')').append('"');
				}else {
					buf.append(issue.getId());
				}
				if (query.showOtherProjects()) {
					buf.append(delim).append(quote(issue.getProject().getName(), delim));
				}
				// The cell order here must match writeHeader: id, the optional project name, the
				// shown columns, then the two time columns.
				for (int c = 0; c < columns.length; c++) {
					buf.append(delim).append(quote(issue.getText(columns[c], since, project), delim));
				}
				if (query.isShowTimesRequested()) {
					buf.append(delim).append(quote(issue.getText(query.getTimeColumnOne(), since, project), delim));
					buf.append(delim).append(quote(issue.getText(query.getTimeColumnTwo(), since, project), delim));
				}
				writeLine(csv, buf);
				// Flushing after each row sends data to the stream as it is produced, rather than
				// only at close.
				csv.flush();
			}
		}finally {
			if (csv != null) {
				// Closing the PrintWriter also closes the caller's OutputStream through the
				// wrapped OutputStreamWriter.
				csv.close();
			}
		}
	}
	
	/**
	 * Builds the header in the same column order as the data rows. The first heading is wrapped in
	 * quotes only when it starts with a particular prefix, and the time column names are appended
	 * without quoting.
	 */
	private static void writeHeader(PrintWriter csv, char delim, Query query, String pid, String locale) {
		Label label = Label.getInstance(locale);
		String heading = label.get(decodeString(""), pid);
		StringBuffer header = new StringBuffer(heading);
		if (heading.startsWith(decodeString(""))) {
			header.insert(0, '"').append('"');
		}
		if (query.showOtherProjects()) {
			header.append(delim).append(label.get(decodeString("")));
		}
		String[] columns = query.getShowColumns();
		for (int i = 0; i < columns.length; i++) {
			header.append(delim).append(quote(label.get(columns[i], pid), delim));
		}
		if (query.isShowTimesRequested()) {
			header.append(delim).append(query.getTimeColumnOne());
			header.append(delim).append(query.getTimeColumnTwo());
		}
		writeLine(csv, header);
	}
	
	/**
	 * Writes a cross-tab: a caption line, an axis line, a header of x texts plus a total column,
	 * one line per y value holding its counts and row total, and a final totals line.
	 */
	public static void export(Report report, OutputStream out, String encoding, String locale) {
		Label label = Label.getInstance(locale);
		String xlabel = report.getXName();
		String ylabel = report.getYName();
		String pid = report.getProject().getId();
		char delim = COMMA;
		// Same delimiter rule as the issue export, decided in two steps.
		boolean csvfmt = CsvExport.useTab;
		if (!csvfmt && decodeString("").equals(encoding)) {
			csvfmt = true;
		}
		if (csvfmt) {
			encoding = decodeString("");
			delim = TAB;
		}
		Field x = report.getXField();
		Field y = report.getYField();
		String[] values = x.getValue();
		String[] texts = x.getText();
		String[] ids = y.getValue();
		String[] labels = y.getText();
		// column totals, the last slot holds the grand total
		int[] counts = new int[values.length+1];
		for (int i = 0; i <= values.length; i++) {
			counts[i] = 0;
		}
		PrintWriter csv = null;
		try {
			csv = createWriter(out, encoding);
			StringBuffer caption = new StringBuffer();
			caption.append(quote(new StringBuffer().append(decodeString("")).append(report.getProjectNames()).toString(), delim));
			writeLine(csv, caption);
			
			StringBuffer xheading = new StringBuffer();
			xheading.append(quote(label.get(ylabel, pid), delim)).append(decodeString("")).append(quote(label.get(xlabel, pid), delim));
			writeLine(csv, xheading);
			
			StringBuffer header = new StringBuffer();
			// A blank first cell keeps the x headings aligned above the count columns, past the y
			// label column.
			header.append(' ');
			for (int x_i = 0; x_i < values.length; x_i++) {
				header.append(delim).append(quote(texts[x_i], delim));
			}
			header.append(delim).append(decodeString(""));
			writeLine(csv, header);
			for (int y_i = 0; y_i < ids.length; y_i++) {
				StringBuffer line = new StringBuffer(quote(labels[y_i], delim));
				int rowCount = 0;
				for (int x_i = 0; x_i < values.length; x_i++) {
					// Example: with two x values whose counts for the first y are 3 and 4, the
					// line ends with 3,4,7 and counts becomes [3, 4, 7].
					int count = report.getCount(values[x_i], ids[y_i]);
					rowCount += count;
					counts[x_i] += count;
					counts[values.length] += count;
					line.append(delim).append(count);
				}
				line.append(delim).append(rowCount);
				writeLine(csv, line);
			}
			StringBuffer totals = new StringBuffer(decodeString(""));
			for (int t_i = 0; t_i <= values.length; t_i++) {
				totals.append(delim).append(counts[t_i]);
			}
			writeLine(csv, totals);
			csv.flush();
		}finally {
			csv.close();
		}
	}
	
	/**
	 * Returns an empty string for null. Text that contains the delimiter or a newline is wrapped
	 * in double quotes with each embedded quote doubled, so a"b,c becomes "a""b,c". Any other text
	 * is returned unchanged, even if it holds quotes or carriage returns.
	 */
	private static String quote(String text, char delim) {
		if (text == null) {
			return EMPTY;
		}
		if (text.indexOf(delim) != -1 || text.indexOf('\n') != -1) {
			// Inside a quoted cell, carriage returns become newlines: first a particular sequence
			// is replaced, then any remaining '\r'. The only CRLF pairs left are therefore the row
			// ends.
			if (text.indexOf('\r') != -1) {
				text = StringUtil.replace(StringUtil.replace(text, decodeString(""), "\n"), "\r", "\n");
			}
			StringBuffer quoted = new StringBuffer().append('"');
			int start = 0;
			int quoteIdx = text.indexOf('"');
			// Each pass copies the text up to and including the next quote, then appends a second
			// quote, which doubles it.
			while (quoteIdx != -1) {
				quoted.append(text.substring(start, quoteIdx+1));
				quoted.append('"');
				start = quoteIdx+1;
				quoteIdx = text.indexOf('"', start);
			}
			text = quoted.append(text.substring(start)).append('"').toString();
		}
		return text;
	}
	
	/**
	 * Falls back to the platform default encoding when encoding is null or unsupported. For one
	 * particular encoding, a byte order mark is written straight to the stream before any text,
	 * and a failure while writing it is ignored.
	 */
	private static PrintWriter createWriter(OutputStream out, String encoding) {
		OutputStreamWriter writer = null;
		if (encoding != null) {
			try {
				writer = new OutputStreamWriter(out, encoding);
				if (decodeString("").equals(encoding)) {
					try {
						out.write(CharSets.BOM_16LE);
					}catch (IOException e) {
					}
				}
			}catch (UnsupportedEncodingException e) {
			}
		}
		if (writer == null) {
			writer = new OutputStreamWriter(out);
		}
		return new PrintWriter(writer);
	}
	
	private static void writeLine(PrintWriter csv, StringBuffer line) {
		// Every row ends with CRLF whatever the platform, and the passed buffer itself is
		// modified.
		line.append('\r').append('\n');
		csv.print(line);
	}

	// each character is xor-ed with a five value key
	private static String decodeString(String str) {
		// Because XOR is its own inverse, applying this twice returns the original text; the key
		// position restarts every five characters.
		char[] chars = str.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 68;
					break;
				case 1:
					key = 117;
					break;
				case 2:
					key = 41;
					break;
				case 3:
					key = 26;
					break;
				default:
					key = 110;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}while (i < chars.length);
		return new String(chars);
	}
}
