package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.FieldSetEntity;
import com.normenix.util.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper for editing a project's field set.
 */
public class FieldEdit {

	/** Project */
	private Project project;

	/** Disabled selections */
	private Map disabled;

	/** Mandatory selections */
	private Map mandatory;

	/** Dirty flag */
	private boolean dirty = false;

	/**
	 * Constructor
	 * @param project the project
	 */
	public FieldEdit(Project project) {
		this.project = project;
	}

	/**
	 * Clone
	 * @param source the source set of disabled and mandatory selections
	 */
	public void clone(FieldEdit source) {
		disabled = copySelections(source.disabled);
		mandatory = copySelections(source.mandatory);
		dirty = (disabled!=null) || (mandatory!=null);
	}

	/**
	 * Is a field option enabled for a specified field selection?
	 * @param fldOption the field option
	 * @param fldName the field
	 * @param sel (optional) field selection (default = field default)
	 * @return true if enabled otherwise false
	 */
	public boolean isFieldEnabledOnFieldSelection(String fldOption, String fldName, String sel) {
		if (disabled!=null) {
			Map map = (Map)disabled.get(fldName);
			if (map!=null) {
				if ((sel==null) && (!project.isFieldMandatory(fldName))) {
					sel = project.getField(fldName).getDefault();
				}
				if (sel!=null) {
					List list = (List)map.get(sel);
					if (list!=null) {
						return !list.contains(fldOption);
					}
				}
				else {
					//Check every selection of the field
					String[] selections = project.getField(fldName).getValue();
					if (selections!=null) {
						for (int i=0; i < selections.length; i++) {
							if ((selections[i]!=null) && (!isFieldEnabledOnFieldSelection(fldOption, fldName, selections[i]))) {
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Is a field option mandatory for a specified field selection?
	 * @param fldOption the field option
	 * @param fldName the field
	 * @param sel (optional) field selection
	 * @return true if mandatory otherwise false
	 */
	public boolean isFieldMandatoryOnFieldSelection(String fldOption, String fldName, String sel) {
		if (mandatory!=null) {
			Map map = (Map)mandatory.get(fldName);
			if (map!=null) {
				List list = (List)map.get(sel);
				if (list!=null) {
					return list.contains(fldOption);
				}
			}
		}
		return false;
	}

	/**
	 * Is a field ever sometimes mandatory
	 * @param fldName the field
	 * @return true if mandatory otherwise false
	 */
	public boolean isFieldEverMandatory(String fldName) {
		if ((mandatory!=null) && (!mandatory.isEmpty())) {
			for (Iterator i=mandatory.keySet().iterator(); i.hasNext(); ) {
				String key = (String)i.next();
				Map map = (Map)mandatory.get(key);
				if ((map!=null) && (!map.isEmpty())) {
					for (Iterator k=map.keySet().iterator(); k.hasNext(); ) {
						String sel = (String)k.next();
						List list = (List)map.get(sel);
						if ((list!=null) && (list.contains(fldName))) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Get the list of field selections for which the field is mandatory
	 * @param fldName the field
	 * @return list of String arrays (field, selection)
	 */
	public List getMandatoryFieldAndOption(String fldName) {
		List ary = null;
		if ((mandatory!=null) && (!mandatory.isEmpty())) {
			for (Iterator i=mandatory.keySet().iterator(); i.hasNext(); ) {
				String key = (String)i.next();
				Map map = (Map)mandatory.get(key);
				if ((map!=null) && (!map.isEmpty())) {
					for (Iterator k=map.keySet().iterator(); k.hasNext(); ) {
						String sel = (String)k.next();
						List list = (List)map.get(sel);
						if ((list!=null) && (list.contains(fldName))) {
							if (ary==null) {
								ary = new ArrayList();
							}
							ary.add(new String[] { key, sel });
						}
					}
				}
			}
		}
		return ary;
	}

	/**
	 * Is a field option mandatory according to the field(set) drive fields and issue
	 * @param fldOption the field option
	 * @param issue the issue (or null)
	 * @return true if mandatory otherwise false
	 */
	public boolean isFieldMandatory(String fldOption, Issue issue) {
		if ((mandatory!=null) && (!mandatory.isEmpty())) {
			for (Iterator i=mandatory.keySet().iterator(); i.hasNext(); ) {
				String fldName = (String)i.next();
				String sel = (issue!=null) ? issue.get(fldName) : null;
				if (sel==null) {
					if (fldName.equals(Schema.STATE)) {
						sel = project.getNewState();
					}
					else if (!project.isFieldMandatory(fldName)) {
						sel = project.getField(fldName).getDefault();
					}
				}
				//Check if mandatory on selection
				if (isFieldMandatoryOnFieldSelection(fldOption, fldName, sel)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get drive fields for disabled elements
	 * @return iterator of drive fields (null if none)
	 */
	public Iterator getDriveFieldsForDisabled() {
		if ((disabled!=null) && (!disabled.isEmpty())) {
			return disabled.keySet().iterator();
		}
		return null;
	}

	/**
	 * Is a field a drive field for disabled elements
	 * @param field the field
	 * @return true or false
	 */
	public boolean isDriveFieldForDisabled(String field) {
		if (disabled!=null) {
			return disabled.containsKey(field);
		}
		return false;
	}

	/**
	 * Get drive fields for mandatory elements
	 * @return iterator of drive fields (null if none)
	 */
	public Iterator getDriveFieldsMandatory() {
		if ((mandatory!=null) && (!mandatory.isEmpty())) {
			return mandatory.keySet().iterator();
		}
		return null;
	}

	/**
	 * Is a field a drive field for mandatory elements
	 * @param field the field
	 * @return true or false
	 */
	public boolean isDriveFieldForMandatory(String field) {
		if (mandatory!=null) {
			return mandatory.containsKey(field);
		}
		return false;
	}

	/**
	 * Get disabled elements for a drive field
	 * @param drive the drive field
	 * @param sel the drive field selection
	 * @return list of disabled fields for the drive field (null if none)
	 */
	public List getDisabled(String drive, String sel) {
		if (disabled!=null) {
			Map map = (Map)disabled.get(drive);
			return (map!=null) ? (List)map.get(sel) : null;
		}
		return null;
	}

	/**
	 * Get mandatory elements for a drive field
	 * @param drive the drive field
	 * @param sel the drive field selection
	 * @return list of mandatory fields for the drive field (null if none)
	 */
	public List getMandatory(String drive, String sel) {
		if (mandatory!=null) {
			Map map = (Map)mandatory.get(drive);
			return (map!=null) ? (List)map.get(sel) : null;
		}
		return null;
	}

	/**
	 * Clear disabled selections for a drive field
	 * @param drive the drive field
	 * @return true if some selections were cleared
	 */
	public boolean clearDisabled(String drive) {
		if (disabled!=null) {
			Object obj = disabled.remove(drive);
			return (obj!=null);
		}
		return false;
	}

	/**
	 * Set disabled fields for a drive field
	 * @param drive the drive field
	 * @param sel the drive field selection
	 * @param list the list of disabled field options for the drive field
	 */
	public void setDisabled(String drive, String sel, List list) {
		if ((drive!=null) && (sel!=null) && (list!=null) && (!list.isEmpty())) {
			if (disabled==null) {
				disabled = new HashMap();
			}
			Map map = (Map)disabled.get(drive);
			if (map==null) {
				map = new HashMap();
				disabled.put(drive, map);
			}
			map.put(sel, list);
		}
	}

	/**
	 * Clear mandatory selections for a drive field
	 * @param drive the drive field
	 * @return true if some selections were cleared
	 */
	public boolean clearMandatory(String drive) {
		if (mandatory!=null) {
			Object obj = mandatory.remove(drive);
			return (obj!=null);
		}
		return false;
	}

	/**
	 * Set mandatory fields for a drive field
	 * @param drive the drive field
	 * @param sel the drive field selection
	 * @param list the list of mandatory field options for the drive field
	 */
	public void setMandatory(String drive, String sel, List list) {
		if ((drive!=null) && (sel!=null) && (list!=null) && (!list.isEmpty())) {
			if (mandatory==null) {
				mandatory = new HashMap();
			}
			Map map = (Map)mandatory.get(drive);
			if (map==null) {
				map = new HashMap();
				mandatory.put(drive, map);
			}
			map.put(sel, list);
		}
	}

	/**
	 * Get list of fields that may be used as drive fields
	 * @param notIncl (optional) field not to include
	 * @return list of fields that may be used as drive fields (null if none)
	 */
	public List getAvailableFields(String notIncl) {
		String[] fields = project.getFields();
		List ary = null;
		for (int i=0; i < fields.length; i++) {
			if ((!fields[i].equals(notIncl)) &&
			    (!fields[i].equals(applyXorMask(""))) &&
				(!fields[i].equals(applyXorMask(""))) &&
				(!fields[i].equals(applyXorMask(""))) &&
				(!fields[i].equals(applyXorMask(""))) &&
				(!fields[i].equals(applyXorMask(""))) &&
				(!fields[i].equals(applyXorMask(""))) &&
			    //Already included on drive field elsewhere
			    (!isListedElsewhere(notIncl, fields[i]))) {
				if (ary==null) {
					ary = new ArrayList(fields.length);
				}
				ary.add(fields[i]);
			}
		}
		return ary;
	}

	/**
	 * Is field listed elsewhere? (i.e. on another drive field)
	 * @param drive the drive field
	 * @param fld the field
	 * @return true or false
	 */
	private boolean isListedElsewhere(String drive, String fld) {
		if ((disabled!=null) && (!disabled.isEmpty())) {
			for (Iterator i=disabled.keySet().iterator(); i.hasNext(); ) {
				String field = (String)i.next();
				Map map = (Map)disabled.get(field);
				if ((map!=null) && (!map.isEmpty())) {
					for (Iterator k=map.keySet().iterator(); k.hasNext(); ) {
						String sel = (String)k.next();
						List list = (List)map.get(sel);
						if (field.equals(drive)) {
							if ((list!=null) && (list.contains(fld))) {
								return false;
							}
						}
						else {
							if ((list!=null) && (list.contains(fld))) {
								return true;
							}
						}
					}
				}
			}
		}
		if ((mandatory!=null) && (!mandatory.isEmpty())) {
			for (Iterator i=mandatory.keySet().iterator(); i.hasNext(); ) {
				String field = (String)i.next();
				Map map = (Map)mandatory.get(field);
				if ((map!=null) && (!map.isEmpty())) {
					for (Iterator k=map.keySet().iterator(); k.hasNext(); ) {
						String sel = (String)k.next();
						List list = (List)map.get(sel);
						if (field.equals(drive)) {
							if ((list!=null) && (list.contains(fld))) {
								return false;
							}
						}
						else {
							if ((list!=null) && (list.contains(fld))) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Save set for a drive field
	 * @param drive the drive field
	 * @throws DBException on error
	 */
	public void save(String drive)
    	throws DBException {
		Map d1 = (disabled!=null) ? (Map)disabled.get(drive) : null;
		Map d2 = (mandatory!=null) ? (Map)mandatory.get(drive) : null;
		if (((d1!=null) && (!d1.isEmpty())) || ((d2!=null) && (!d2.isEmpty()))) {
			FieldSetEntity.save(this, drive);
		}
		else {
			FieldSetEntity.delete(this, drive);
		}
	}

	/**
	 * Delete set for a drive field
	 * @param drive the drive field
	 * @return true if the set was deleted
	 * @throws DBException on error
	 */
	public boolean delete(String drive)
    	throws DBException {
		boolean b1 = clearDisabled(drive);
		boolean b2 = clearMandatory(drive);
		if ((b1) || (b2)) {
			FieldSetEntity.delete(this, drive);
			return true;
		}
		return false;
	}

	/**
	 * Get associated project
	 * @return project
	 */
	public Project getProject() {
		return project;
	}

	/**
	 * Reset field set
	 * @throws DBException on error
	 */
	protected void reset()
		throws DBException {
		//Validate sets
		boolean b1 = pruneInvalidEntries(disabled);
		boolean b2 = pruneInvalidEntries(mandatory);
		if ((dirty) || (b1) || (b2)) {
			//Save sets
			Set done = null;
			if ((disabled!=null) && (!disabled.isEmpty())) {
				for (Iterator i=disabled.keySet().iterator(); i.hasNext(); ) {
					String key = (String)i.next();
					if (done==null) {
						done = new HashSet();
					}
					if (!done.contains(key)) {
						done.add(key);
						save(key);
					}
				}
			}
			if ((mandatory!=null) && (!mandatory.isEmpty())) {
				for (Iterator i=mandatory.keySet().iterator(); i.hasNext(); ) {
					String key = (String)i.next();
					if (done==null) {
						done = new HashSet();
					}
					if (!done.contains(key)) {
						done.add(key);
						save(key);
					}
				}
			}
			dirty = false;
		}
	}

	/**
	 * Prune invalid entries from a field set
	 * @param map the field set
	 * @return true if entries were pruned
	 */
	private boolean pruneInvalidEntries(Map map) {
		boolean b = false;
		//Validate
		if ((map!=null) && (!map.isEmpty())) {
			for (Iterator i=map.keySet().iterator(); i.hasNext(); ) {
				String key = (String)i.next();
				Field fld = project.getFieldNoCreate(key);
				if ((fld==null) || (!fld.isTextField())) {
					//Text fields are kept as they are
					Map items = project.getFieldSet().getItems(key);
					if ((items==null) || (items.isEmpty())) {
						i.remove();
						b = true;
					}
					else {
						Map selections = (Map)map.get(key);
						if ((selections!=null) && (!selections.isEmpty())) {
							for (Iterator k=selections.keySet().iterator(); k.hasNext(); ) {
								String sel = (String)k.next();
								if (!items.containsKey(sel)) {
									k.remove();
									b = true;
								}
								else {
									List list = (List)selections.get(sel);
									if ((list!=null) && (!list.isEmpty())) {
										//Enabled fields only
										for (Iterator l=list.iterator(); l.hasNext(); ) {
											String fieldOption = (String)l.next();
											if (!project.isFieldEnabled(fieldOption)) {
												l.remove();
												b = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return b;
	}

	/**
	 * Copy disabled/mandatory selections for a drive field
	 * @param map the selections
	 * @return the copy or null if no selections
	 */
	private Map copySelections(Map map) {
		Map copy = null;
		if ((map!=null) && (!map.isEmpty())) {
			copy = new HashMap(map.size());
			for (Iterator i=map.keySet().iterator(); i.hasNext(); ) {
				String drive = (String)i.next();
				Map selections = (Map)map.get(drive);
				if ((selections!=null) && (!selections.isEmpty())) {
					Map dup = (Map)copy.get(drive);
					if (dup==null) {
						dup = new HashMap();
						copy.put(drive, dup);
					}
					for (Iterator k=selections.keySet().iterator(); k.hasNext(); ) {
						String sel = (String)k.next();
						List fields = (List)selections.get(sel);
						if ((fields!=null) && (!fields.isEmpty())) {
							List listcopy = (List)dup.get(sel);
							if (listcopy==null) {
								listcopy = new ArrayList(fields.size());
								dup.put(sel, listcopy);
							}
							listcopy.addAll(fields);
						}
					}
				}
			}
		}
		return copy;
	}

	/**
	 * Apply XOR mask
	 * @param str the string to mask/unmask
	 * @return the masked/unmasked string
	 */
	private static String applyXorMask(String str) {
		char[] ary = str.toCharArray();
		int i = 0;
		do {
			int n;
			switch (i%5) {
				case 0: n = 0x67; break;
				case 1: n = 0x67; break;
				case 2: n = 0x2e; break;
				case 3: n = 0x29; break;
				default: n = 0x1a; break;
			}
			ary[i] ^= n;
			i++;
		} while (i < ary.length);
		return new String(ary);
	}

}
