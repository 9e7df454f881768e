/*
 * Keeps issues both as groups by project and as one flat array, and keeps the two in step.
 * setIssues with groups flattens them, while setIssues with a flat array splits runs of equal
 * project ids into groups. Sorting is done inside each group and the flat array is then rebuilt,
 * so each group's issues stay together. The list also holds a primary and a secondary sort column
 * with their directions, a paging window and a refresh time that expires after 60 seconds.
 */
package com.normenix.bean;

import java.io.Serializable;

/**
 * A sortable list of issues, also kept grouped by project.
 */
public class IssueList implements Serializable {

	/**
	 * Always the length of the flat array, or zero when there is none.
	 */
	private int issueCount;

	private boolean desc;

	private boolean desc2;

	private String sortColumn;

	private String sortColumn2;

	private Issue[] issues;

	private Issue[][] issueGroups;

	private long lastRefreshed;

	private int start;

	private int end;

	public IssueList(Issue[][] issues) {
		setIssues(issues);
	}

	public IssueList(Issue[] issues) {
		setIssues(issues);
	}

	public IssueList(Issue[][] issues, String sortColumn, String sortColumn2, boolean desc, boolean desc2) {
		setIssues(issues);
		this.sortColumn = sortColumn;
		this.sortColumn2 = sortColumn2;
		this.desc = desc;
		this.desc2 = desc2;
	}

	public String getSortColumn() {
		return sortColumn;
	}

	public String getSortColumn2() {
		return sortColumn2;
	}

	public boolean isDesc() {
		return desc;
	}

	public boolean isDesc2() {
		return desc2;
	}

	public int getStart() {
		return start;
	}

	/**
	 * Returns the stored start only when the requested start lies strictly between the stored
	 * start and end. With start 20 and end 40, a request of 25 gives 20, while 40 gives 40 and 10
	 * gives 10.
	 */
	public int getStart(int start) {
		if ((start <= this.start) || (start >= this.end)) {
			return start;
		}
		return this.start;
	}

	public int getEnd() {
		return end;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int size() {
		return issueCount;
	}

	/**
	 * The index must lie in 0..size()-1, because unlike getId and getProjectId this method does no
	 * range check.
	 */
	public Issue get(int index) {
		return issues[index];
	}

	public Issue[] getIssues() {
		return issues;
	}

	public int getId(int index) {
		int i = 0;
		// Returns 0 for an index outside the list, and getProjectId returns null in the same case.
		if (index > -1 && index < issueCount) {
			i = issues[index].getId();
		}
		return i;
	}

	public String getProjectId(int index) {
		if (index > -1 && index < issueCount) {
			return issues[index].getProjectId();
		}
		return null;
	}

	public boolean isExpired() {
		// Expires once more than 60000 ms (60 s) have passed since the last setIssues or refresh
		// call.
		return System.currentTimeMillis() - lastRefreshed > 60000;
	}

	public void refresh() {
		lastRefreshed = System.currentTimeMillis();
	}

	public void setIssues(Issue[][] issues) {
		issueGroups = issues;
		if (issues != null) {
			issueCount = 0;
			for (int i = 0, n = issues.length; i < n; i++) {
				issueCount += issues[i].length;
			}

			// The flat array is sized to the total count first, and flatten then copies the groups
			// into it in order.
			this.issues = new Issue[issueCount];
			flatten();
			refresh();
		} else {
			issueCount = 0;
			this.issues = null;
		}
	}

	public void setIssues(Issue[] issues) {
		// Keeps the caller's array itself as the flat list.
		this.issues = issues;
		if (issues != null) {
			issueCount = issues.length;
			groupByProject();
			refresh();
		} else {
			issueCount = 0;
			issueGroups = null;
		}
	}

	private void flatten() {
		if (issueCount <= 0) {
			return;
		}
		int index = 0;
		for (int i = 0, n = issueGroups.length; i < n; i++) {
			if (issueGroups[i] != null) {
				Issue[] group = issueGroups[i];
				for (int j = 0; j < group.length; j++) {
					issues[index++] = group[j];
				}
			}
		}
	}

	private void groupByProject() {
		if (issueCount <= 0) {
			return;
		}

		int cpIndex = -1;
		String cp = null;
		// Sized to the issue count, because each issue can start at most one group.
		int[] counter = new int[issueCount];
		String value;
		for (int i = 0; i < issues.length; i++) {
			value = issues[i].getProjectId();
			// Groups only runs that sit next to each other. Projects A, A, B, A give counts [2, 1,
			// 1] and three groups.
			if (value.equals(cp)) {
				counter[cpIndex]++;
			} else {
				cp = value;
				cpIndex++;
				counter[cpIndex]++;
			}
		}

		// Turns the last group index into the number of groups.
		cpIndex++;

		issueGroups = new Issue[cpIndex][];
		for (int i = 0, index = 0; i < issueGroups.length; i++) {
			issueGroups[i] = new Issue[counter[i]];
			for (int j = 0; j < issueGroups[i].length; j++) {
				issueGroups[i][j] = issues[index++];
			}
		}
	}

	public void sort(String sortColumn) {
		if (issueGroups == null) {
			return;
		}

		// For a new column, the old primary column and its direction become the secondary ones,
		// and the new column is sorted in the current direction. Choosing the same column again
		// flips the direction instead.
		if (this.sortColumn == null || !this.sortColumn.equals(sortColumn)) {
			sortColumn2 = this.sortColumn;
			desc2 = desc;

			this.sortColumn = sortColumn;

			for (int i = 0; i < issueGroups.length; i++) {
				Sorter.sort(issueGroups[i], this.sortColumn, desc);
			}
		} else { // inverse
			desc = !desc;
			for (int i = 0; i < issueGroups.length; i++) {
				Sorter.sort(issueGroups[i], this.sortColumn, desc);
			}
		}
		// Rebuilds the flat array from the sorted groups, so indexes into it follow the new order.
		flatten();
	}

	private void reverse() {
		if (issueGroups != null) {
			for (int i = 0; i < issueGroups.length; i++) {
				Sorter.reverse(issueGroups[i]);
			}
			desc = !desc;
		}
	}
}
