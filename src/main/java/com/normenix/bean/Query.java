/*
 * Holds one person's issue query, saved or ad hoc: its filter, shown columns, sort columns and
 * orders, report type and the projects to include. Callers fill it through the setters, and list()
 * then loads the stored filter through QueryEntity unless a filter is already marked loaded, runs
 * the query and sorts each result group. Reads that depend on the report type (column pruning,
 * report axis names) should follow setQueryType. getFilter marks the filter as loaded, so calling
 * it before list() stops list() from fetching the stored filter. Saving and removing are passed to
 * QueryEntity.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.QueryEntity;
import com.normenix.util.ArrayUtil;
import com.normenix.util.BooleanUtil;
import com.normenix.util.Field;
import com.normenix.util.InfoException;
import com.normenix.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Query implements Serializable {

   private Person person;
   private int queryId;
   private String queryName;
   private Filter filter;
   private String[] showColumns;
   /**
    * Built lazily by containsColumn from getShowColumns and never rebuilt, so it reflects the
    * columns present at the first containsColumn call.
    */
   private HashSet showColumnSet = null;
   private int showNumbers;
   private String sortColumn;
   private String sortColumn2;
   private String sortOrder;
   private String sortOrder2;
   private boolean fullTextShown;
   /**
    * Built by setShowProjects; null when the selection leaves no known project.
    */
   private Field showProjects;
   private String showTimeStateOne;
   private String showTimeStateTwo;

   /**
    * Null means a plain list; otherwise the first character picks the report kind, '1' summary,
    * '2' distribution, '3' trend.
    */
   private String queryType;

   private boolean defaultQuery = false;
   private boolean publicQuery = false;
   /**
    * Set by getFilter and loadFilter; list() fetches the stored filter only while this is false.
    */
   private boolean loaded = false;

   private boolean quickQuery = false;

   public static final String QUICK_QUERY = "";
   protected static final String emptyValue = "";


   public Query(Person person) {
      this.person = person;
   }

   public Query(Person person, int queryId) {
      this.person = person;
      this.queryId = queryId;
   }

   /**
    * An unparseable id is ignored and leaves queryId at 0, which remove() treats as never saved.
    */
   public Query(Person person, String queryId) {
      this.person = person;
      if (queryId != null)
         try {
            this.queryId = Integer.parseInt(queryId);
         } catch (Exception ex) {
         }
   }

   public Person getPerson() {
      return person;
   }

   public int getId() {
      return queryId;
   }

   public String getQueryName() {
      return queryName;
   }

   
   public String getQueryType() {
      return queryType;
   }
   
   public void setQueryType(String queryType) {
      // Only values longer than one character are trimmed; a value that ends up empty, for example
      // "  " trimmed to "", is stored as null.
      if(queryType != null && queryType.length() > 1) {
         queryType = queryType.trim();
      }
      if(queryType != null && queryType.length() == 0) {
         queryType = null;
      }
      this.queryType = queryType;
   }
   
   public boolean isReport() {
      return queryType != null && queryType.length() > 0;
   }

   public boolean isSummaryReport() {
      return isReport() && queryType.charAt(0) == '1';
   }

   public boolean isDistributionReport() {
      return isReport() && queryType.charAt(0) == '2';
   }

   public boolean isTrendReport() {
      return isReport() && queryType.charAt(0) == '3';
   }

   public String getReportXName() {
      // For any report the first shown column is the X axis.
      return isReport() && showColumns != null && showColumns.length > 0 ? showColumns[0] : null;
   }

   public String getReportYName() {
      // A Y axis exists only for summary reports with exactly two shown columns.
      return isSummaryReport() && showColumns != null && showColumns.length == 2 ? showColumns[1] : null;
   }

   public String getReportTimePeriod() {
      // A trend report's second column is split at its first space: "7 day" gives period "7" here
      // and unit "day" in getReportTimeUnit; a leading space (index 0) gives null.
      if (isTrendReport() && showColumns != null && showColumns.length == 2 && showColumns[1] != null) {
         int n = showColumns[1].indexOf(' ');
         if (n > 0)
            return showColumns[1].substring(0, n);
      }
      return null;
   }

   public String getReportTimeUnit() {
      if (isTrendReport() && showColumns != null && showColumns.length == 2 && showColumns[1] != null) {
         int n = showColumns[1].indexOf(' ');
         if (n > 0)
            return showColumns[1].substring(n + 1);
      }
      return null;
   }


   public boolean containsColumn(String column) {
      // The set is filled from getShowColumns, so defaults count when no columns were set.
      if (showColumnSet == null) {
         String[] showColumns = getShowColumns();
         showColumnSet = new HashSet(showColumns.length);
         for (int i = 0; i < showColumns.length; i++) {
            showColumnSet.add(showColumns[i]);
         }
      }
      return showColumnSet.contains(column);
   }

   public String[] getShowColumns() {
      // Null and empty both fall back to the computed defaults.
      return (showColumns != null && showColumns.length != 0 ? showColumns : getDefaultShowColumns());
   }

   public Field getShowProjects() {
      return showProjects;
   }

   public String getShowTimeStateOne() {
      return showTimeStateOne;
   }

   public String getShowTimeStateTwo() {
      return showTimeStateTwo;
   }

   public void setShowTimeStateOne(String stateOne) {
      showTimeStateOne = stateOne;
   }

   public void setShowTimeStateTwo(String stateTwo) {
      showTimeStateTwo = stateTwo;
   }

   public boolean isShowTimesRequested() {
      // Time columns are only meaningful when both states are set.
      return showTimeStateOne != null && showTimeStateTwo != null;
   }

   public String getTimeColumnOne() {
      return decodeString("") + showTimeStateOne;
   }

   public String getTimeColumnTwo() {
      return decodeString("") + showTimeStateTwo;
   }

   public int getShowNumbers() {
      return showNumbers;
   }


   public String getSortColumn() {
      return sortColumn;
   }

   public String getSortColumn2() {
      return sortColumn2;
   }

   public String getSortOrder() {
      return sortOrder;
   }


   public String getSortOrder2() {
      return sortOrder2;
   }

   public boolean isDefault() {
      return defaultQuery;
   }

   public boolean isPublic() {
      return publicQuery;
   }

   public boolean isQuickQuery() {
      return quickQuery;
   }

   public void setQuickQuery(boolean quickQuery) {
      this.quickQuery = quickQuery;
   }

   public boolean ignoreClosed() {
      // Closed issues are ignored exactly when the filter holds this key, whatever its value; the
      // getFilter call also marks the filter as loaded.
      return getFilter().containsKey(decodeString(""));
   }

   public void setIgnoreClosed() {
      // Stores the project's closed state as a one-element array under the same key that
      // ignoreClosed tests.
      getFilter().put(decodeString(""), new String[]{person.getProject().getClosedState()});
   }

   public void setIgnoreClosed(boolean ignoreClosed) {
      if (ignoreClosed)
         setIgnoreClosed();
      else
         getFilter().remove(decodeString(""));
   }

   public Filter getFilter() {
      // A new filter is bound to the person's current project and starts empty.
      if (filter == null)
         filter = new Filter(person.getProject());
      loaded = true;
      return filter;
   }

   public boolean isLoaded() {
      return loaded;
   }


   public void setId(int id) {
      queryId = id;
   }

   public void setQueryName(String queryName) {
      this.queryName = queryName;
   }

   public void setShowColumns(String[] showColumns) {
      Project project = person.getProject();
      // Fields denied to the person's roles are removed for plain lists only; reports pass null
      // and keep every column, so the result depends on the query type set beforehand.
      this.showColumns = ArrayUtil.remove(showColumns, isReport() ? null : project.deniedFields(person.getRoles()));
   }

   public void setShowProjects(String[] selected) {
      String[] projects = null;
      Field list = person.getProjectList();
      // Keeps only the selected ids that are in the person's project list; an empty intersection
      // means no project view.
      if (list != null && selected != null && selected.length != 0) {
         projects = ArrayUtil.common(selected, list.getValue());
         if (projects != null && projects.length == 0)
            projects = null;
      }
      if (projects != null) {
         String proj = person.getProjectId();
         // The current project is put first if the selection lacks it: selected {B,C}, list {A,B},
         // current A gives {A,B}.
         if (proj != null) {
            boolean wantedFound = false;
            for (int i = 0; i < projects.length; i++) {
               if (projects[i].equals(proj)) {
                  wantedFound = true;
                  break;
               }
            }
            if (!wantedFound) {
               String[] temp = new String[projects.length + 1];
               temp[0] = proj;
               System.arraycopy(projects, 0, temp, 1, projects.length);
               projects = temp;
            }
         }
         // Each label is looked up in the person's project list by id.
         String[] labels = new String[projects.length];
         for (int i = 0; i < projects.length; i++) {
            labels[i] = list.getText(projects[i]);
         }
         showProjects = new Field(decodeString(""), projects, labels);
      } else
         showProjects = null;
   }

   public String[] getDefaultShowColumns() {
      Project project = person.getProject();
      Set roles = person.getRoles();
      ArrayList list = new ArrayList();
      String[] fields = project.getFields();
      String field = null;
      // With the break at sel > max, a reference-type project shows up to six leading fields and
      // any other up to four.
      int max = (project.isReferenceType() ? 5 : 3);
      for (int i = 0, sel = 0; i < fields.length; i++) {
         field = fields[i];
         if (!project.isFieldEnabled(field, roles))
            continue;
         if (project.isReferenceType() || field.equals(decodeString("")) || project.isIssueField(field)) {
            list.add(field);
            sel++;
            // stop once more fields than the limit have been selected
            if (sel > max)
               break;
         }
      }
      // Reference-type projects get only the leading fields, without the trail and fixed columns
      // below.
      if (project.isReferenceType())
         return (String[]) list.toArray(new String[0]);
      // Trail fields and two role-checked fields are appended, then two columns that are added
      // regardless of roles.
      for (int i = 0; i < Schema.TRAIL_FIELDS.length; i++) {
         if (project.isFieldEnabled(Schema.TRAIL_FIELDS[i], roles))
            list.add(Schema.TRAIL_FIELDS[i]);
      }
      if (project.isFieldEnabled(decodeString(""), roles))
         list.add(decodeString(""));
      if (project.isFieldEnabled(decodeString(""), roles))
         list.add(decodeString(""));
      list.add(decodeString(""));
      list.add(decodeString(""));
      return (String[]) list.toArray(new String[0]);
   }

   public void setShowNumbers(int showNumbers) {
      this.showNumbers = showNumbers;
   }

   public void setSortColumn(String sortColumn) {
      this.sortColumn = sortColumn;
   }

   public void setSortColumn2(String sortColumn2) {
      this.sortColumn2 = sortColumn2;
   }

   public void setSortOrder(String sortOrder) {
      this.sortOrder = sortOrder;
   }

   public void setSortOrder2(String sortOrder2) {
      this.sortOrder2 = sortOrder2;
   }

   public void setSortOrder(boolean sortDesc) {
      // Sorter turns the flag into the stored order string, so both overloads fill the same field.
      sortOrder = Sorter.getDescAsString(sortDesc);
   }

   public void setSortOrder2(boolean sortDesc) {
      sortOrder2 = Sorter.getDescAsString(sortDesc);
   }

   public void setDefault(boolean isDefault) {
      defaultQuery = isDefault;
   }

   public void setPublic(String isPublic) {
      publicQuery = BooleanUtil.getFlagAsBoolean(isPublic, false);
   }

   public void setPublic(boolean isPublic) {
      publicQuery = isPublic;
   }

   public boolean showFullText() {
      return fullTextShown;
   }

   public void setShowFullText(String showfull) {
      fullTextShown = BooleanUtil.getFlagAsBoolean(showfull, false);
   }

   public boolean showOtherProjects() {
      // Since setShowProjects puts the current project in the list, more than one entry means
      // other projects are included.
      return showProjects != null && showProjects.getValue().length > 1;
   }

   public void loadFilter() {
      // loaded is set before the fetch, so after a logged DBException list() will not retry
      // loading the stored filter.
      try {
         loaded = true;
         QueryEntity.loadFilter(this);
      } catch (DBException ex) {
         Log.error(ex);
      }
   }

   public IssueList list() throws DBException {
      if (!loaded)
         QueryEntity.loadFilter(this);
      Issue[][] result = QueryEntity.doQuery(this);
      boolean sorted = false;
      // The secondary order is worked out before sortColumn is given its default below.
      boolean valOrder = isDescending(sortColumn2, sortOrder2);

      // Each result group is sorted by the secondary column first, so the primary sort that
      // follows has the last word on order.
      if (sortColumn2 != null && !sortColumn2.equals(decodeString(""))) {
         for (int i = 0; i < result.length; i++)
            Sorter.sort(result[i], sortColumn2, valOrder);
         sorted = true;
      }
      // A missing primary column is replaced by a default name and kept in the field for later
      // calls.
      if (sortColumn == null) {
         sortColumn = decodeString("");
      }
      boolean strOrder = isDescending(sortColumn, sortOrder);
      // && binds tighter than ||, so the primary sort runs when the column is not the default, or
      // when a secondary sort ran and the primary column differs from it; with no secondary and
      // the default column, groups keep the order doQuery returned.
      if (sorted && !sortColumn.equals(sortColumn2) || !sortColumn.equals(decodeString(""))) {
         for (int i = 0; i < result.length; i++)
            Sorter.sort(result[i], sortColumn, strOrder);
      }
      return new IssueList(result, sortColumn, sortColumn2, strOrder, valOrder);
   }

   public void save() throws InfoException, DBException {
      // QueryEntity decides between insert and update and may raise InfoException.
      QueryEntity.saveStoredQuery(this);
   }

   public void remove() throws InfoException, DBException {
      // Ids of 0 or below mean the query was never stored, so nothing is removed.
      if (queryId > 0)
         QueryEntity.removeStoredQuery(person.getProjectId(), person.getId(), queryId, queryName);
   }


   private boolean isDescending(String field, String order) {
      boolean desc = false;
      // An explicit order always wins; without one, a null field or any of the three named columns
      // defaults to descending.
      if (order == null) {
         if (field == null || decodeString("").equalsIgnoreCase(field) ||
               decodeString("").equalsIgnoreCase(field) ||
               decodeString("").equalsIgnoreCase(field))
            desc = true;
      } else {
         desc = Sorter.getDescAsBoolean(order);
      }
      return desc;
   }

   // XORs each character with a repeating five-value key
   private static String decodeString(String str) {
      // XOR is its own inverse, so running a string through this twice gives back the input.
      char[] chars = str.toCharArray();
      int len = chars.length;
      int i = 0;
      do {
         chars[i] = (char) (chars[i] ^
               (i % 5 == 0 ? 5 :
                i % 5 == 1 ? 122 :
                i % 5 == 2 ? 83 :
                i % 5 == 3 ? 94 : 20));
         i++;
      } while (i < len);
      return new String(chars);
   }
}
