/*
 * Loads a project's setup (groups, persons, field options and labels, access entries, an
 * assignment table and workflow rules) either from classpath property resources or from XML
 * documents, and saves each part through its bean. create() runs the property-file path in a fixed
 * order: createGroup, createPerson, then createProject. createProjectXml and createPersonXml are
 * the XML counterparts and fill the same beans. Each section's input is optional: a missing
 * resource is logged as a warning and that section is skipped. Read IOExceptions are logged and
 * never thrown, while a DBException from saving a person is rethrown and ends the run. Log texts,
 * resource names and XML tag or attribute names are produced by decodeString.
 */
package com.normenix.persistence;

import com.normenix.bean.Access;
import com.normenix.bean.Assignment;
import com.normenix.bean.FieldBase;
import com.normenix.bean.FieldID;
import com.normenix.bean.FieldSet;
import com.normenix.bean.Group;
import com.normenix.bean.Person;
import com.normenix.bean.Persons;
import com.normenix.bean.Project;
import com.normenix.bean.Schema;
import com.normenix.bean.Workflow;
import com.normenix.util.ClassLoaderUtil;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;
import com.normenix.util.XmlDomParser;
import com.normenix.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds only the project name; every create method fetches its beans afresh through getInstance
 * calls and shares no state with the other methods beyond that name.
 */
public class ProjectFile extends DatabaseEntity {

	private static final String EMPTY = "";
    /**
     * Keys Project.getInstance, forms the property resource names in createProject, and must equal
     * the root attribute checked in createProjectXml.
     */
    private String projectName;
	
	
	public ProjectFile(String projectName) {
        this.projectName = projectName;
    }
	
	/**
	 * Main public interface to create groups, persons and project information.
	 * @throws DBException
	 * @throws InfoException
	 */
	public void create()
	throws DBException, InfoException {
	    // Groups, then persons, then the project; an exception from any step leaves the later
	    // steps unrun, while earlier saves stay in place.
	    createGroup();
	    createPerson();
	    createProject();
	}
	
    /**
     * Main public interface to create project information from flat file.
     * @throws DBException
     * @throws InfoException
     */
    public void createProject()
    throws DBException, InfoException {
		
		Project project = Project.getInstance(projectName);
		
		SanityChecker checker = new SanityChecker();

		// A rejected name is logged with the checker's message and the method returns before any
		// resource is read or any bean is cleared.
		if (!checker.isOK(projectName)) {
			Log.error(new StringBuffer(decodeString(""))
			.append(projectName)
			.append(checker.getMessage())
			.toString()
			);
			return;
		}
        
		Log.info(new StringBuffer(decodeString(""))
				.insert(63, projectName).toString());

        // All four project resources below are looked up through this loader, so they are read
        // from the classpath rather than from a file path.
        ClassLoader loader = ClassLoaderUtil.getClassLoader();
        
        // One Properties object is reused for all four sections and is cleared before each load,
        // so keys from one resource never leak into the next section.
        Properties properties = new Properties();

        String file = null;
        InputStream inputStream = null;

        //
        // FieldSet & FieldBase
        //
        file = new StringBuffer(decodeString("")).append(projectName).append(decodeString("")).toString();
        // When this resource is absent, the field set and labels are neither cleared nor saved,
        // but the order, access, assignment and workflow sections still run.
        inputStream = loader.getResourceAsStream(file);
        if (inputStream == null) {
            Log.warn(new StringBuffer(decodeString("")).append(file).toString());
        } else {
            try {
                properties.clear();
                properties.load(inputStream);

                FieldSet fieldSet = project.getFieldSet();
                // Cleared before filling, so after a successful load the field set holds only the
                // options listed in this resource.
                fieldSet.clearBase();
    
                String field = null;
                String value = null;
    
                // Walk the whole range of field ids
                for (int id = -90; id <= 61; id++) {
                    field = FieldID.getName(id);
                    if (field == null) {
                        continue;
                    }
                    value = properties.getProperty(field);
                    if (value == null) {
                        continue;
                    }
                    if (value.trim().length() <= 0) {
                        continue;
                    }
                    // The value is split by StringUtil.makeArray, and each piece is stored with
                    // its array index as the third argument; three pieces are stored with 0, 1 and
                    // 2 in the order makeArray returns them.
                    String[] optionValue = StringUtil.makeArray(value);
                    for (int i = 0; i < optionValue.length; i++) {
                        fieldSet.put(field, optionValue[i], i, null, null, null, null);
                    }
                }
                
                // FieldBase
                FieldBase fieldBase = project.getFieldBase();
                fieldBase.clear();
                
                String label = null;
    
                for (int id = -90; id <= 61; id++) {
                    field = FieldID.getName(id);
                    if (field == null) {
                        continue;
                    }
                    // The label is read from a second key, made of the field name with a decoded
                    // suffix appended, so options and labels can share one resource.
                    label = properties.getProperty(new StringBuffer(field).append(decodeString("")).toString());
                    if (label == null) {
                        continue;
                    }
                    if (label.trim().length() <= 0) {
                        continue;
                    }
                        fieldBase.setLabel(field, label);
                }
                
                // Save to db
                project.save();

                Log.info(decodeString(""));
            } catch (IOException e) {
                // The error is only logged, and createProject carries on with the next section.
                Log.error(e);
            } finally {
                // Closing happens whether loading succeeded or not; a failure to close is ignored
                // so it cannot hide the earlier outcome.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        //
        // Order
        //
        project.getFieldOrder();
		Log.info(decodeString(""));
		
        //
        // Access
        //
        file = new StringBuffer(decodeString("")).append(projectName).append(decodeString("")).toString();
		inputStream = loader.getResourceAsStream(file);
		if (inputStream == null) {
			Log.warn(new StringBuffer(decodeString("")).append(file).toString());
		} else {
	        try {
	            properties.clear();
	            properties.load(inputStream);
	            
	            Access access = project.getAccess();
	            String name = null;
	            
	    	    // Every key is copied into Access with its untrimmed value, and access.save runs
	    	    // once after the whole resource is read.
	    	    Enumeration enumeration = properties.propertyNames();
	    	    while (enumeration.hasMoreElements()) {
	    	    	name = (String)enumeration.nextElement();
	    	    	access.put(name, properties.getProperty(name));
	    	    }
	            
	            // Save to db
	            access.save();
                Log.info(decodeString(""));
	            
	        } catch (IOException e) {
	            Log.error(e);
	        } finally {
	        	try {
	        		if (inputStream != null) {
	        			inputStream.close();
	        		}
	        	} catch (IOException e) {
	        		// ignore
	        	}
	        }
		}
		
        //
        // Assignment
        //
        Log.info(decodeString(""));
        file = new StringBuffer(decodeString("")).append(projectName).append(decodeString("")).toString();
		inputStream = loader.getResourceAsStream(file);
		if (inputStream == null) {
			Log.warn(new StringBuffer(decodeString("")).append(file).toString());
		} else {
	        try {
	            properties.clear();
	            properties.load(inputStream);
	            
	            Assignment assignment = project.getAssignment();
	            // The field name is set to a fixed decoded constant before any entries are added;
	            // each key is then stored with its value trimmed.
	            assignment.setFieldName(decodeString(""));
	            String field = null;
	            
	    	    Enumeration enumeration = properties.propertyNames();
	    	    while (enumeration.hasMoreElements()) {
	    	    	field = (String)enumeration.nextElement();
	    	    	assignment.put(field, properties.getProperty(field).trim());
	    	    }
	            
	            // Save to database
	            assignment.save();
                Log.info(decodeString(""));
	            
	        } catch (IOException e) {
	            Log.error(e);
	        } finally {
	        	try {
	        		if (inputStream != null) {
	        			inputStream.close();
	        		}
	        	} catch (IOException e) {
	        		// ignore
	        	}
	        }
		}

        //
        // Workflow
        //
        Log.info(decodeString(""));
        file = new StringBuffer(decodeString("")).append(projectName).append(decodeString("")).toString();
		inputStream = loader.getResourceAsStream(file);
		if (inputStream == null) {
			Log.warn(new StringBuffer(decodeString("")).append(file).toString());
		} else {
	        try {
	            properties.clear();
	            properties.load(inputStream);
	            
	            Workflow workflow = project.getWorkflow();
	            String propertyName = null;
	            String propertyValue = null;
	            String name = null;
	    	    Enumeration enumeration = properties.propertyNames();
	    	    while (enumeration.hasMoreElements()) {
	    	    	// Each key is split at its first '.': the prefix picks the kind and the rest
	    	    	// becomes the name. A key "p.rest" whose prefix p matches Schema.STATE
	    	    	// (ignoring case) stores "rest" as kind 1 with the value split into an array.
	    	    	// The second prefix stores kind 2 with the value as a single string, the third
	    	    	// stores kind 3 as an array, and keys with any other prefix are ignored.
	    	    	propertyName = ((String)enumeration.nextElement()).trim();
	    	    	propertyValue = properties.getProperty(propertyName).trim();
	    	    	int index = propertyName.indexOf('.');
	    	    	name = propertyName.substring(0, index);
	    	    	if (Schema.STATE.equalsIgnoreCase(name)) {
	    	    		workflow.put(propertyName.substring(index + 1), 1, StringUtil.makeArray(propertyValue));
	    	    	} else if (decodeString("").equalsIgnoreCase(name)) {
	    	    		workflow.put(propertyName.substring(index + 1), 2, propertyValue);
	    	    	} else if (decodeString("").equalsIgnoreCase(name)){
	    	    		workflow.put(propertyName.substring(index + 1), 3, StringUtil.makeArray(propertyValue));
	    	    	}
	    	    }
	            
	            // Saved once, after every key has been read.
	            workflow.save();
                Log.info(decodeString(""));
	            
	        } catch (IOException e) {
	            Log.error(e);
	        } finally {
	        	try {
	        		if (inputStream != null) {
	        			inputStream.close();
	        		}
	        	} catch (IOException e) {
	        		// ignore
	        	}
	        }
		}
    }
    
    /**
     * Main public interface to create persons from flat file.
     * @throws DBException
     * @throws InfoException
     */
    public void createPerson()
    throws DBException, InfoException {
        Log.info(decodeString(""));
        // The shared cache of persons; each person is added to it only after its own save
        // succeeds.
        Persons persons = Persons.getInstance();
        
        ClassLoader loader = ClassLoaderUtil.getClassLoader();
        Properties properties = new Properties();
        // The persons resource has a fixed decoded name that does not depend on projectName; if it
        // is missing, the method warns and returns without saving anything.
        String file = decodeString("");
        InputStream inputStream = loader.getResourceAsStream(file);
        if (inputStream == null) {
            Log.warn(new StringBuffer(decodeString("")).append(file).toString());
            return;
        }
        
        try {
            properties.clear();
            properties.load(inputStream);
            
    		Enumeration enumeration = properties.propertyNames();
    		while (enumeration.hasMoreElements()) {
    			String username = (String)enumeration.nextElement();
    			// The tokens are read in this order: group, password, full name, email, default
    			// project, each trimmed before use.
    			StringTokenizer token = new StringTokenizer(properties.getProperty(username), "");
	    		Person p = new Person();
	    		p.setUsername(username);
	    		p.setGroup(token.nextToken().trim());
	    		// The password text is handed to hashPassword rather than being set as given.
	    		p.hashPassword(token.nextToken().trim());
	    		p.setFullname(token.nextToken().trim());
	    		p.setEmail(token.nextToken().trim());
	    		p.setDefaultProject(token.nextToken().trim());
	    		
	    		// The DBException is logged and rethrown, so persons saved earlier stay saved and
	    		// the remaining keys are not processed.
	    		try {
	    			p.save();
	    			// Add into cache
	    			persons.add(p);
	    		} catch (DBException e) {
	    			Log.warn(e);
	    			throw e;
	    		}
    		}

            Log.info(decodeString(""));
            
        } catch (IOException e) {
            Log.error(e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Main public interface to create project information from XML file.
     * @throws DBException
     * @throws InfoException
     */
    public void createProjectXml()
    throws DBException, InfoException {
        // XML variant of createProject: the same sanity check, followed by a single parsed
        // document in place of four property resources.
        Project project = Project.getInstance(projectName);
        SanityChecker checker = new SanityChecker();

        if (!checker.isOK(projectName)) {
            Log.error(new StringBuffer(decodeString(""))
            .append(projectName)
            .append(checker.getMessage()).toString()
            );
            return;
        }
        
        Log.info(decodeString(""));
        
        Document document = null;
        // The document name is a fixed decoded constant; a parse exception is logged and then
        // treated the same as a missing document.
        String xml = decodeString("");

        try {
            document = XmlDomParser.getDocument(xml);
        } catch (Exception e) {
            Log.error(e);
        }
        if (document == null) {
            Log.warn(new StringBuffer(decodeString(""))
            .append(xml).toString());
            return;
        }
        
        Element element = document.getDocumentElement();
        // The root element must carry an attribute equal to projectName; on a mismatch the method
        // returns before any bean is cleared.
        String tagName = element.getAttribute(decodeString(""));
        if (!projectName.equals(tagName)) {
            Log.warn(new StringBuffer(decodeString(""))
            .append(tagName).toString());
            return;
        }
    
        // Project name
        project.setName(element.getAttribute(decodeString("")));
    
        //
        // Project Information
        //
        // FieldSet
        FieldSet fieldSet = project.getFieldSet();
        // Both are cleared before the loop, so any field that is absent from the document loses
        // its earlier options and label.
        fieldSet.clearBase();

        // FieldBase
        FieldBase fieldBase = project.getFieldBase();
        fieldBase.clear();
        
        String field = null;
        String label = null;
        int type = 1;
        String value = null;
        NodeList eleField = document.getElementsByTagName(decodeString(""));
        if (eleField == null) {
            return;
        }

        for (int i = 0; i < eleField.getLength(); i++) {
            element = (Element)eleField.item(i);
            field = element.getAttribute(decodeString(""));
            // Sanity check
            if (!project.isValidField(field)) {
                continue;
            }
            label = XmlDomParser.getElementData(element, decodeString(""));
            if (label != null && label.trim().length() > 0) {
    			fieldBase.setLabel(field, label);
            }

            // The type defaults to 1 when the attribute is missing or not a number, because
            // parseInt throws and the exception is ignored; type "abc" gives 1, while "0" gives 0.
            type = 1;
            try {
                type = Integer.parseInt(element.getAttribute(decodeString("")));
            } catch (Exception e) {
                // ignore
            }
            fieldBase.setType(field, type);

            // Only type 0 reads nested value elements. j advances even when a value is null and
            // skipped, so stored indexes can have gaps: values at j of 0 and 2 when item 1 is
            // null.
            if (type == 0) {
                NodeList eleValue = element.getElementsByTagName(decodeString(""));
                if (eleValue == null || eleValue.getLength() == 0) {
                    continue;
                }
                for (int j = 0; j < eleValue.getLength(); j++) {
                    value = XmlDomParser.getElementData((Element)eleValue.item(j));
                    if (value == null) {
                        continue;
                    }
                    fieldSet.put(field, value, j, null, null, null, null);
                }
            }
        }
        // The project is saved once for all fields, before the access, assignment and workflow
        // sections are read.
        project.save();

        Log.info(decodeString(""));

        //
        // FieldOrder
        //
        project.getFieldOrder();
        
        Log.info(decodeString(""));

        //
        // Access
        //
        Access access = project.getAccess();
    
        String group = null;
        eleField = document.getElementsByTagName(decodeString(""));
        if (eleField != null) {
            for (int i = 0; i < eleField.getLength(); i++) {
                element = (Element)eleField.item(i);
                group = element.getAttribute(decodeString(""));
                if (group == null) {
                    continue;
                }
                NodeList eleValue = element.getElementsByTagName(decodeString(""));
                if (eleValue == null || eleValue.getLength() == 0) {
                    continue;
                }
                for (int j = 0; j < eleValue.getLength(); j++) {
                    value = XmlDomParser.getElementData((Element)eleValue.item(j));
                    if (value == null) {
                        continue;
                    }
                    // The text of each value child is the key and the group attribute is the
                    // value, the same shape as the property-file access section.
                    access.put(value, group);
                }
            }
        }
        access.save();
        
        Log.info(decodeString(""));
        
        //
        // Assignment
        //
        Log.info(decodeString(""));
        Assignment assignment = project.getAssignment();
        // Get root attribute
        element = document.getDocumentElement();
        field = element.getAttribute(decodeString(""));
        // Fall back to the default field name; a missing attribute reads as empty
        if (field == null || field.length() == 0) {
        	field = decodeString("");
        }
        // Set before the entries are added, just as in the property-file path.
        assignment.setFieldName(field);
        eleField = document.getElementsByTagName(decodeString(""));
        if (eleField != null) {
            for (int i = 0; i < eleField.getLength(); i++) {
                element = (Element)eleField.item(i);
                // Each element supplies a key and a value from two child elements; an element
                // missing either one is skipped.
                field = XmlDomParser.getElementData(element, decodeString(""));
                value = XmlDomParser.getElementData(element, decodeString(""));
                if (field == null || value == null) {
                    continue;
                }
                assignment.put(field, value);
            }
        }
        assignment.save();

        Log.info(decodeString(""));
    
        //
        // Workflow
        //
        Log.info(decodeString(""));
        Workflow workflow = project.getWorkflow();
    
        eleField = document.getElementsByTagName(decodeString(""));
        if (eleField != null) {
            for (int i = 0; i < eleField.getLength(); i++) {
                element = (Element)eleField.item(i);
                // The branches below mirror the property workflow kinds: the first and third
                // collect nested values into an array (kinds 1 and 3), and the second stores a
                // single value under the Schema.STATE child's text (kind 2).
                String type1 = element.getAttribute(decodeString(""));
                if ("".equals(type1)) {
                    field = XmlDomParser.getElementData(element, decodeString(""));
                    NodeList eleValue = element.getElementsByTagName(decodeString(""));
                    if (field == null || eleValue == null || eleValue.getLength() == 0) {
                        continue;
                    }
                    ArrayList list = new ArrayList();
                    for (int j = 0; j < eleValue.getLength(); j++) {
                        value = XmlDomParser.getElementData((Element)eleValue.item(j));
                        if (value == null) {
                            continue;
                        }
                        list.add(value);
                    }
                    // A list whose values were all null is not stored, so the workflow never gets
                    // an empty array for a field.
                    if (!list.isEmpty()) {
                        workflow.put(field, 1, (String[])list.toArray(new String[0]));
                    }
                } else if ("".equals(type1)) {
                    String name = XmlDomParser.getElementData(element, Schema.STATE);
                    value = XmlDomParser.getElementData(element, decodeString(""));
                    workflow.put(name, 2, value);
                } else if ("".equals(type1)) {
                    field = XmlDomParser.getElementData(element, decodeString(""));
                    NodeList eleValue = element.getElementsByTagName(decodeString(""));
                    if (field == null || eleValue == null || eleValue.getLength() == 0) {
                        continue;
                    }
                    ArrayList list = new ArrayList();
                    for (int j = 0; j < eleValue.getLength(); j++) {
                        value = XmlDomParser.getElementData((Element)eleValue.item(j));
                        if (value == null) {
                            continue;
                        }
                        list.add(value);
                    }
                    if (!list.isEmpty()) {
                        workflow.put(field, 3, (String[])list.toArray(new String[0]));
                    }
                }
            }
        }
        workflow.save();
        
        Log.info(decodeString(""));
    }

    
    /**
     * Main public interface to create persons from XML file.
     * @throws DBException
     * @throws InfoException
     */
    public void createPersonXml()
    throws DBException, InfoException {
        // XML variant of createPerson: each matching element yields one person, saved and cached
        // in the same way.
        Log.info(decodeString(""));
        Persons persons = Persons.getInstance();
    
        Document document = null;
        String xml = decodeString("");
        try {
            document = XmlDomParser.getDocument(xml);
        } catch (Exception e) {
            Log.error(e);
        }
        if (document == null) {
            Log.warn(new StringBuffer(decodeString(""))
            .append(xml).toString());
            return;
        }

        Element element = null;
        NodeList eleValue = document.getElementsByTagName(decodeString(""));
        if (eleValue == null) {
            return;
        }
        String username = null;
        String password = null;
        String group = null;
        String fullname = null;
        String email = null;
        String defaultProject = null;
        Person p = null;
        for (int i = 0; i < eleValue.getLength(); i++) {
            element = (Element)eleValue.item(i);
            // The six person fields are read from named child elements of the same element; they
            // are applied below in the same order as the property path, with the password going
            // through hashPassword.
            username = XmlDomParser.getElementData(element, decodeString(""));
            password = XmlDomParser.getElementData(element, decodeString(""));
            group = XmlDomParser.getElementData(element, decodeString(""));
            fullname = XmlDomParser.getElementData(element, decodeString(""));
            email = XmlDomParser.getElementData(element, decodeString(""));
            defaultProject = XmlDomParser.getElementData(element, decodeString(""));
            p = new Person();
            p.setUsername(username);
            p.setGroup(group);
            p.hashPassword(password);
            p.setFullname(fullname);
            p.setEmail(email);
            p.setDefaultProject(defaultProject);
            // As in createPerson, a DBException is logged and rethrown, which stops the loop with
            // earlier persons already saved.
            try {
                p.save();
                // Add into cache
                persons.add(p);
            } catch (DBException e) {
                Log.warn(e);
                throw e;
            }
        }
        
        Log.info(decodeString(""));
    }
    
    /**
     * Main public interface to create the default groups.
     * @throws DBException
     * @throws InfoException
     */
    public void createGroup()
    throws DBException, InfoException {
        // Replaces the Group instance's contents with the four decoded names through reload, then
        // saves them.
        Log.info(decodeString(""));
        Group group = Group.getInstance();
        group.reload(new String[] {
        		decodeString(""),
        		decodeString(""),
        		decodeString(""),
                decodeString(""),
        });
        group.save();
        Log.info(decodeString(""));
    }




    /**
     * XORs each character with a repeating five-value key.
     */
    private static String decodeString(String s){
    	// The key cycles by index modulo 5 through 90, 75, 106, 33 and 78; the character at index
    	// 7 uses 7 % 5 = 2, so key 106. Because XOR undoes itself, running the same function on
    	// the output gives back the input.
    	char[] chars = s.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 90;
				break;
			case 1:
				key = 75;
				break;
			case 2:
				key = 106;
				break;
			case 3:
				key = 33;
				break;
			default:
				key = 78;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
    }
}
