/*
 * Runs a Swing setup wizard of eight numbered steps (0 to 7) in one fixed-size frame. Texts come
 * from two property sets read at construction, and the frame then shows one step at a time in
 * stepPanel, rebuilding that step's form each time showStep is called. Listener classes drive
 * navigation through the static accessors at the bottom, which read and change the shared step
 * counter and call saveStep, applyStep, showStep, highlightSteps and updateButtons. saveStep
 * copies the current form into the database, mail and engine installer objects, and applyStep
 * triggers their save and setup calls at steps 3, 4 and 6.
 */
package com.normenix.install;

import com.normenix.util.PropertyLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class InstallManager extends JFrame {
	/**
	 * One Insets instance, shared as the inner margin of every text area that createTextArea
	 * builds.
	 */
	private static final Insets textMargin = new Insets(10,10,10,10);
	/**
	 * Created once in the constructor and reused on every visit to steps 1 and 6, so the user's
	 * choice survives moving back and forth; saveStep indexes the installers' getList arrays by
	 * the selected position, so the item order must match.
	 */
	private JComboBox databaseCombo,engineCombo;
	/**
	 * Rebuilt by the panel builders each time their step is shown; saveStep reads them by fixed
	 * index, so the order here must match the order in which the builders fill them.
	 */
	private JTextField[] databaseFields,mailFields,adminFields;
	private JTextField driverPathField;
	private JLabel headerLabel;
	private JLabel[] stepLabels;
	private String nextText,finishText;
	private JButton cancelButton,backButton,nextButton;
	private String browseText,driverTitle,selectTitle,completeText,stepHint,summaryTitle;
	private String userLabel,passwordLabel,adminEmailLabel,driverLabel,databaseLabel,hostLabel,portLabel;
	private String mailHostLabel,mailUserLabel,mailPasswordLabel,mailReturnLabel;
	/**
	 * Single container whose contents showStep replaces for each step; it stays in the same place
	 * in the frame.
	 */
	private JPanel stepPanel = new JPanel(new BorderLayout());
	private JCheckBox adminCheckBox;
	private InstallDB dbInstaller;
	private InstallMail mailInstaller;
	private InstallSE seInstaller;

	/**
	 * Current step, 0 to lastStep; it starts at 0 by default, which matches the showStep(0) call
	 * in buildLayout, and changes only through incrementStep and decrementStep.
	 */
	private int step;

	private String title;

	private String stepTitles[];
	private String accessDescription,pointBaseDescription,deployedText;
	private String notDeployedText,footerText,stepDescriptions[];
	/**
	 * Index of the final step; the title and description arrays hold lastStep + 1 = 8 entries, and
	 * on this step Next shows the finish text and Cancel is disabled.
	 */
	private final int lastStep = 7;

	Container contentPane;
	
	private WindowListener windowListener = new WindowCloseListener(this);

	/**
	 * loadProperties must run first because it creates the three buttons and the title and label
	 * texts that the rest of the constructor and buildLayout use. Any failure there or while
	 * creating the installers prints the trace and ends the process with status -1.
	 */
	public InstallManager(){
		try{
			loadProperties();
			mailInstaller = new InstallMail();
			dbInstaller = new InstallDB();
			seInstaller = new InstallSE();
		}catch(Exception e){
			e.printStackTrace();
System.exit(-1);
		}
		setTitle(title);
		databaseCombo = new JComboBox(dbInstaller.getList());
		engineCombo = new JComboBox(seInstaller.getList());
		Image image = new ImageIcon(ClassLoader.getSystemResource(decodeString(""))).getImage();
		setIconImage(image);
		setBackground(Color.lightGray);
		setSize(640,540);
		setResizable(false);
		setLocation(200,100);
		headerLabel = new JLabel();
		// One label per step title; they are created before buildLayout because it positions and
		// colors them.
		stepLabels = new JLabel[stepTitles.length];
		for(int i=0;i<stepLabels.length;i++)
			stepLabels[i] = new JLabel(stepTitles[i]);
		buildLayout();
	}

	/**
	 * Reads two property sets. The first supplies the button texts, field labels and admin
	 * checkbox text; the second supplies the window title, the alternative step-2 descriptions,
	 * the deploy and footer texts and the per-step titles and descriptions. A key absent from a
	 * set yields null from getProperty.
	 */
	private void loadProperties()throws Exception{
	Properties properties = PropertyLoader.getProperties(decodeString(""),decodeString(""));
		nextText = properties.getProperty(decodeString(""));
		finishText = properties.getProperty(decodeString(""));
		nextButton = new JButton(nextText);
		cancelButton = new JButton(properties.getProperty(decodeString("")));
		backButton = new JButton(properties.getProperty(decodeString("")));
		browseText = properties.getProperty(decodeString(""));
		driverTitle = properties.getProperty(decodeString(""));
		selectTitle = properties.getProperty(decodeString(""));
		completeText = properties.getProperty(decodeString(""));
		stepHint = properties.getProperty(decodeString(""));
		summaryTitle = properties.getProperty(decodeString(""));
		userLabel = properties.getProperty(decodeString(""));
		passwordLabel = properties.getProperty(decodeString(""));
		adminEmailLabel = properties.getProperty(decodeString(""));
		driverLabel = properties.getProperty(decodeString(""));
		databaseLabel = properties.getProperty(decodeString(""));
		hostLabel = properties.getProperty(decodeString(""));
		portLabel = properties.getProperty(decodeString(""));
		mailHostLabel = properties.getProperty(decodeString(""));
		mailUserLabel = properties.getProperty(decodeString(""));
		mailPasswordLabel = properties.getProperty(decodeString(""));
		mailReturnLabel = properties.getProperty(decodeString(""));
		adminCheckBox = new JCheckBox(properties.getProperty(decodeString("")));

		// Sized from lastStep, so each step index from 0 to 7 has one title and one description.
		stepTitles = new String[lastStep + 1];
		stepDescriptions = new String[lastStep + 1];
		// Reassigning properties switches to the second set; every key below is looked up in that
		// set only.
		properties = PropertyLoader.getProperties(decodeString(""),decodeString(""));
		for(int i=0;i<stepTitles.length;i++){
			// Each key is a fixed prefix followed by the step number, so step 3 reads the prefix
			// with "3" appended.
			stepTitles[i] = properties.getProperty(decodeString("") + i);
			stepDescriptions[i] =	properties.getProperty(decodeString("") + i);
		}
		title = properties.getProperty(decodeString(""));
		accessDescription = properties.getProperty(decodeString(""));
		pointBaseDescription = properties.getProperty(decodeString(""));
		deployedText = properties.getProperty(decodeString(""));
		notDeployedText = properties.getProperty(decodeString(""));
		footerText = properties.getProperty(decodeString(""));
	}

	/**
	 * Assembles the frame: the header label, a 165-pixel-wide column of step labels, the step
	 * content and the Cancel, Back and Next buttons. It puts the wizard into its step-0 state
	 * through showStep, highlightSteps and updateButtons before any listener is attached.
	 */
	private void buildLayout(){
		contentPane = getContentPane();

		JPanel headerPanel = new JPanel(new BorderLayout());
		
		headerLabel.setFont(new Font(null,Font.BOLD,16));
		headerLabel.setBorder(BorderFactory.createEmptyBorder(5,0,5,12));
		headerPanel.add(headerLabel,decodeString(""));
		
		showStep(0);
		
		JPanel stepsPanel = new JPanel();	
		// With a null layout each step label is placed by absolute bounds, 20 pixels apart from y
		// = 20, so the eighth label (i = 7) sits at y = 160.
		stepsPanel.setLayout(null);		
		stepsPanel.setPreferredSize(new Dimension(165,0));
		
		for(int i=0;i<stepLabels.length;i++){
			stepsPanel.add(stepLabels[i]);						
			stepLabels[i].setBounds(15,20 + 20 * i,150,20);
		}
		stepsPanel.setBorder(BorderFactory.createEtchedBorder());		
		highlightSteps(0);

		JPanel buttonPanel = new JPanel(new BorderLayout());
		JPanel p1 = new JPanel(),p2 = new JPanel();
		p1.add(cancelButton);
		p2.add(backButton);
		p2.add(nextButton);
		// Cancel sits alone in one sub-panel, while Back and Next share the other.
		buttonPanel.add(p1,decodeString(""));
		buttonPanel.add(p2,decodeString(""));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5,135,5,8));
		updateButtons(0);
		
		contentPane.add(buttonPanel,decodeString(""));
		
		contentPane.add(stepsPanel,decodeString(""));
		
		contentPane.add(stepPanel,decodeString(""));
				
		contentPane.add(headerPanel,decodeString(""));		
		
		JPanel spacerPanel = new JPanel();
		contentPane.add(spacerPanel,decodeString(""));
		
		headerPanel.setBackground(Color.lightGray);
		stepsPanel.setBackground(Color.lightGray);
		spacerPanel.setBackground(Color.lightGray);
		
		// One listener serves all three buttons, and it is attached only after the initial step
		// state is set.
		WizardButtonListener listener = new WizardButtonListener(this);
		cancelButton.addActionListener(listener);
		backButton.addActionListener(listener);
		nextButton.addActionListener(listener);

		addWindowListener(windowListener);
	}
	
	/**
	 * Disposes of the frame before ending the process with status 0.
	 */
	private void exitApplication(){
		dispose();
		System.exit(0);
	}
	
	/**
	 * Copies the form of the given step into the installer objects; steps 0 and 7 have no form and
	 * are ignored. It reads the field arrays from the last showStep call, so it must run while
	 * that step's panel is still current.
	 */
	private void saveStep(int step){
		if(step == 1){
			String system = dbInstaller.getList()[databaseCombo.getSelectedIndex()].name;
			dbInstaller.setSystem(system);
		}else if(step == 2){
			// This branch must match the one createDatabasePanel took, and both test the same
			// installer flags: 3 fields (database, user, password) for Access or PointBase,
			// otherwise 5 fields (host, port, database, user, password).
			if(dbInstaller.isAccess() || dbInstaller.isPointBase()){
				String database = databaseFields[0].getText().trim();
				String username = databaseFields[1].getText().trim();
				String password = databaseFields[2].getText().trim();
				dbInstaller.setDatabase(database);
				dbInstaller.setUsername(username);
				dbInstaller.setPassword(password);
			}else{
				String host = databaseFields[0].getText().trim();
				String port = databaseFields[1].getText().trim();
				String database = databaseFields[2].getText().trim();
				String username = databaseFields[3].getText().trim();
				String password = databaseFields[4].getText().trim();
				dbInstaller.setHost(host);
				dbInstaller.setPort(port);
				dbInstaller.setDatabase(database);
				dbInstaller.setUsername(username);
				dbInstaller.setPassword(password);
			}
		}else if(step == 3){
			String driver = driverPathField.getText().trim();
			dbInstaller.setDriverPath(driver);
		}else if(step == 4){
			// Index 0 is the fixed, read-only user field and is not saved; the email is stored as
			// typed, without trimming.
			String adminPassword = adminFields[1].getText().trim();
			dbInstaller.setAdminPassword(adminPassword);
			String adminEmail = adminFields[2].getText();
			dbInstaller.setAdminEmail(adminEmail);
		}else if(step == 5){
			String host = mailFields[0].getText().trim();
			String username = mailFields[1].getText().trim();
			String password = mailFields[2].getText().trim();
			String ret = mailFields[3].getText().trim();
			mailInstaller.setHost(host);
			mailInstaller.setUsername(username);
			mailInstaller.setPassword(password);
			mailInstaller.setReturn(ret);
		}else if(step == 6){
			String engine = seInstaller.getList()[engineCombo.getSelectedIndex()].name;
			seInstaller.setEngine(engine);
		}
	}
	
	/**
	 * Performs the installer actions tied to a step and may throw; only steps 3, 4 and 6 do
	 * anything. These calls act on the installer objects that saveStep fills from the form fields.
	 */
	private void applyStep(int step)throws Exception{
		if(step == 3){
			dbInstaller.setDriverJar();
		}else if(step == 4){
			dbInstaller.save();
			// A checked admin box skips table creation after the database settings are saved.
			if(!adminCheckBox.isSelected())
				dbInstaller.createTable();
		}else if(step == 6){
			mailInstaller.save();
			dbInstaller.copyDriver();
		}
	}
	
	/**
	 * Back is disabled on the first step and on step 5, the step that follows step 4, whose
	 * applyStep saves the database settings. On lastStep, Next shows the finish text and Cancel is
	 * disabled; every other step restores the normal Next text and enables Cancel.
	 */
	private void updateButtons(int step){
		if(step == 0 || step == 5)
			backButton.setEnabled(false);
		else
			backButton.setEnabled(true);
		if(step == lastStep){
			nextButton.setText(finishText);
			cancelButton.setEnabled(false);
		}else{
			nextButton.setText(nextText);
			cancelButton.setEnabled(true);
		}
	}
	
	/**
	 * Colors labels 0 through highlightTo blue and the rest white; for example, highlightTo = 2
	 * makes labels 0 to 2 blue and 3 to 7 white. highlightTo must be below the label count, or the
	 * first loop indexes past the array.
	 */
	private void highlightSteps(int highlightTo){
		for(int i=0;i<highlightTo + 1;i++)
			stepLabels[i].setForeground(Color.blue);
		for(int i=highlightTo + 1;i<stepLabels.length;i++)
			stepLabels[i].setForeground(Color.white);
	}	
	
	/**
	 * Sets the header to the step's title and rebuilds stepPanel from scratch. Steps 1 to 6 use a
	 * two-row grid with the description above and the step's form below. Each form builder creates
	 * new fields filled from the installers' current values, so returning to a step shows what was
	 * saved.
	 */
	private void showStep(int step){
		headerLabel.setText(stepTitles[step]);
		String description = stepDescriptions[step];
		stepPanel.removeAll();
		if(step == 0)
			stepPanel.add(createTextArea(description),decodeString(""));
		if(step == 1){
			JPanel p = new JPanel(new GridLayout(2,1));			
			p.add(createTextArea(description));
			p.add(createDatabaseSelectPanel());
			stepPanel.add(p,decodeString(""));
		}
		if(step == 2){			
			// The step-2 description is swapped for the Access or PointBase text when the database
			// installer reports that system; other systems keep the step's own description.
			if(dbInstaller.isAccess())
				description = accessDescription;
			else if(dbInstaller.isPointBase())
				description = pointBaseDescription;
			JPanel p = new JPanel(new GridLayout(2,1));
			p.add(createTextArea(description));
			p.add(createDatabasePanel());
			stepPanel.add(p,decodeString(""));
		}
		if(step == 3){
			JPanel p = new JPanel(new GridLayout(2,1));
			p.add(createTextArea(description));		
			p.add(createDriverPanel());
			stepPanel.add(p,decodeString(""));
		}
		if(step == 4){			
			JPanel p = new JPanel(new GridLayout(2,1));
			p.add(createTextArea(description));
			p.add(createAdminPanel());
			stepPanel.add(p,decodeString(""));
		}
		if(step == 5){			
			JPanel p = new JPanel(new GridLayout(2,1));
			p.add(createTextArea(description));
			p.add(createMailPanel());
			stepPanel.add(p,decodeString(""));
		}
		if(step == 6){			
			JPanel p = new JPanel(new GridLayout(2,1));
			p.add(createTextArea(description));
			p.add(createEngineSelectPanel());
			stepPanel.add(p,decodeString(""));
		}
		if(step == 7){				
			// The summary text comes from the engine installer and is shown, scrollable, in the
			// lower half.
			String text = seInstaller.getText();
			JPanel p1 = new JPanel(new BorderLayout());
			p1.add(new JScrollPane(createTextArea(text)),decodeString(""));
			p1.setBorder(BorderFactory.createTitledBorder(summaryTitle));
			p1.setBackground(Color.white);
			
			JPanel p = new JPanel(new GridLayout(2,1));			
			// The upper half holds the step description, three line breaks, the deployed or
			// not-deployed text chosen by the engine installer, three spaces, and then the footer.
			StringBuffer descriptionBuffer = new StringBuffer(description).
								append('\n').append('\n').append('\n');
			if(!seInstaller.isDeployed())
				descriptionBuffer.append(notDeployedText);
			else
				descriptionBuffer.append(deployedText);
			descriptionBuffer.append(' ').append(' ').append(' ').append(footerText);
			p.add(createTextArea(descriptionBuffer.toString()));
			p.add(p1);
			stepPanel.add(p,decodeString(""));
		}
	}
	
	/**
	 * Builds a read-only, word-wrapping text area; setting the caret to 0 keeps a surrounding
	 * scroll pane showing the start of the text.
	 */
	private JTextArea createTextArea(String text){
		JTextArea textArea = new JTextArea(text);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setMargin(textMargin);
		textArea.setEditable(false);
		textArea.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		textArea.setCaretPosition(0);
		return textArea;
	}

	private JPanel createDatabaseSelectPanel(){
		JPanel selectDatabasePanel = new JPanel();		
		selectDatabasePanel.add(databaseCombo);
		selectDatabasePanel.setBorder(BorderFactory.createTitledBorder(selectTitle));
		// Preselects the installer's current index each time the step is shown.
		databaseCombo.setSelectedIndex(dbInstaller.selectedIndex());
		
		databaseCombo.setBackground(Color.white);
		selectDatabasePanel.setBackground(Color.white);
		return selectDatabasePanel;
	}

	private JPanel createEngineSelectPanel(){
		JPanel selectEnginePanel = new JPanel();		
		selectEnginePanel.add(engineCombo);
		selectEnginePanel.setBorder(BorderFactory.createTitledBorder(selectTitle));
		// As with the database combo, the engine installer's current index is preselected on each
		// visit.
		engineCombo.setSelectedIndex(seInstaller.selectedIndex());
		
		engineCombo.setBackground(Color.white);
		selectEnginePanel.setBackground(Color.white);
		return selectEnginePanel;
	}
		
	private JPanel createDriverPanel(){		
		JPanel driverPanel = new JPanel();		
		driverPanel.setLayout(null);
		// A new field replaces the previous one on every visit; saveStep(3) and getDriverPathField
		// use whichever field was created last.
		driverPathField = new JTextField(dbInstaller.getDriverPath());
		JButton browseButton = new JButton(browseText);
		// Each visit attaches a chooser to a new Browse button, so listeners do not pile up on one
		// button.
		browseButton.addActionListener(new DriverPathChooser(this, driverPanel));
		driverPanel.add(driverPathField);
		driverPanel.add(browseButton);

		// The path field spans x 60 to 320, and Browse starts 5 pixels after it at x 325.
		driverPathField.setBounds(60,60,260,24);
		browseButton.setBounds(325,60,80,24);
		driverPanel.setBorder(BorderFactory.createTitledBorder(driverTitle));
		
		driverPanel.setBackground(Color.white);
		return driverPanel;
	}
		
	/**
	 * Builds the database form with 3 or 5 rows, chosen by the same installer flags that
	 * saveStep(2) tests, and prefills every field from the installer.
	 */
	private JPanel createDatabasePanel(){				
		JPanel textFieldPanel = new JPanel();		
		textFieldPanel.setLayout(null);
		String databaseLabelText = null;
		JLabel labels[] = null; 
		if(dbInstaller.isAccess() || dbInstaller.isPointBase()){
			databaseFields = new JTextField[3];
			// Field 0's label depends on the system: PointBase shows the database label, while the
			// other short-form system keeps the text set here.
			databaseLabelText = decodeString("");
			if(dbInstaller.isPointBase()){
				databaseLabelText = databaseLabel;
			}
			labels = new JLabel[3];
			labels[0] = new JLabel(databaseLabelText);
			labels[1] = new JLabel(userLabel);
			labels[2] = new JLabel(passwordLabel);
			
			databaseFields[0] = new JTextField();
			databaseFields[1] = new JTextField();
			databaseFields[2] = new JPasswordField();
			
			databaseFields[0].setText(dbInstaller.getDatabase());
			databaseFields[1].setText(dbInstaller.getUsername());
			databaseFields[2].setText(dbInstaller.getPassword());
			((JPasswordField)databaseFields[2]).setEchoChar('*');
		}else{
			databaseFields = new JTextField[5];
			databaseLabelText = databaseLabel;

			labels = new JLabel[5];
			labels[0] = new JLabel(hostLabel);
			labels[1] = new JLabel(portLabel);
			labels[2] = new JLabel(databaseLabelText);
			labels[3] = new JLabel(userLabel);
			labels[4] = new JLabel(passwordLabel);
			
			databaseFields[0] = new JTextField();
			databaseFields[1] = new JTextField();
			databaseFields[2] = new JTextField();
			databaseFields[3] = new JTextField();
			databaseFields[4] = new JPasswordField();
			
			databaseFields[0].setText(dbInstaller.getHost());
			databaseFields[1].setText(dbInstaller.getPort());
			databaseFields[2].setText(dbInstaller.getDatabase());
			databaseFields[3].setText(dbInstaller.getUsername());
			databaseFields[4].setText(dbInstaller.getPassword());
			((JPasswordField)databaseFields[4]).setEchoChar('*');
		}
		
		// The top row shows the installer's driver name as a plain label rather than an editable
		// field.
		JLabel driverLabel1 = new JLabel(driverLabel);
		JLabel driverLabel2 = new JLabel(dbInstaller.getDriver());
		textFieldPanel.add(driverLabel1);
		textFieldPanel.add(driverLabel2);
		driverLabel1.setBounds(20,10,100,24);
		driverLabel2.setBounds(120,10,240,24);
		
		for(int i=0;i<databaseFields.length;i++){
			textFieldPanel.add(labels[i]);
			textFieldPanel.add(databaseFields[i]);
			// Rows start at y = 38, below the driver row at y = 10, and are 28 pixels apart, so
			// with 5 rows the last one is at y = 150.
			labels[i].setBounds(20,38 + 28 * i,100,24);
			databaseFields[i].setBounds(120,38 + 28 * i,240,24);
		}
				
		textFieldPanel.setBorder(BorderFactory.createEtchedBorder());
		
		textFieldPanel.setBackground(Color.white);
		return textFieldPanel;
	}
		
	/**
	 * Four rows for host, user, password and return address, prefilled from the mail installer;
	 * saveStep(5) reads them in the same order.
	 */
	private JPanel createMailPanel(){				
		JPanel textFieldPanel = new JPanel();		
		textFieldPanel.setLayout(null);
		
		JLabel[] labels = new JLabel[4];
		mailFields = new JTextField[4];
		
		labels[0] = new JLabel(mailHostLabel);
		labels[1] = new JLabel(mailUserLabel);
		labels[2] = new JLabel(mailPasswordLabel);
		labels[3] = new JLabel(mailReturnLabel);
		mailFields[0] = new JTextField();
		mailFields[1] = new JTextField();
		mailFields[2] = new JPasswordField();
		mailFields[3] = new JTextField();
		mailFields[0].setText(mailInstaller.getHost());
		mailFields[1].setText(mailInstaller.getUsername());
		mailFields[2].setText(mailInstaller.getPassword());
		((JPasswordField)mailFields[2]).setEchoChar('*');
		mailFields[3].setText(mailInstaller.getReturn());
		
		for(int i=0;i<mailFields.length;i++){
			textFieldPanel.add(labels[i]);
			textFieldPanel.add(mailFields[i]);
			// Rows are 30 pixels apart from y = 10, so the fourth row is at y = 100; labels get
			// 160 pixels because the fields start at x 180.
			labels[i].setBounds(20,10 + 30 * i,160,24);
			mailFields[i].setBounds(180,10 + 30 * i,240,24);
		}
				
		textFieldPanel.setBorder(BorderFactory.createEtchedBorder());
		
		textFieldPanel.setBackground(Color.white);
		return textFieldPanel;
	}
	
	/**
	 * Puts the admin checkbox on top, with three rows below it from y = 60: a fixed read-only user
	 * name, the password and the email.
	 */
	private JPanel createAdminPanel(){				
		JPanel textFieldPanel = new JPanel();		
		textFieldPanel.setLayout(null);
		
		JLabel[] labels = new JLabel[3];
		adminFields = new JTextField[3];
		
		labels[0] = new JLabel(userLabel);
		labels[1] = new JLabel(passwordLabel);
		labels[2] = new JLabel(adminEmailLabel);
		adminFields[0] = new JTextField();
		adminFields[1] = new JPasswordField();
		adminFields[2] = new JTextField();
		// The user name is fixed and cannot be edited, so saveStep(4) never reads it.
		adminFields[0].setText(decodeString(""));
		adminFields[0].setEditable(false);
		adminFields[1].setText(dbInstaller.getAdminPassword());
		((JPasswordField)adminFields[1]).setEchoChar('*');
		adminFields[2].setText(dbInstaller.getAdminEmail());
		
		textFieldPanel.add(adminCheckBox);
		adminCheckBox.setBackground(Color.white);
		adminCheckBox.setBounds(20,20,180,24);
		
		for(int i=0;i<adminFields.length;i++){
			textFieldPanel.add(labels[i]);
			textFieldPanel.add(adminFields[i]);
			labels[i].setBounds(20,60 + 30 * i,100,24);
			adminFields[i].setBounds(120,60 + 30 * i,200,24);
		}
				
		textFieldPanel.setBorder(BorderFactory.createEtchedBorder());
		
		textFieldPanel.setBackground(Color.white);
		return textFieldPanel;
	}
	
	/**
	 * The look and feel is set before the frame is created so that its components use it; if that
	 * fails, the trace is printed and the default look is kept.
	 */
	public static void main(String args[]){
                try{
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }catch(Exception e){
	                e.printStackTrace();
                }
		InstallManager installManager = new InstallManager();
		installManager.setVisible(true);
	}

	// Accessors used by the wizard's listener classes
	static int getStep(InstallManager manager){
		return manager.step;
	}

	static JButton getCancelButton(InstallManager manager){
		return manager.cancelButton;
	}

	static void exitApplication(InstallManager manager){
		manager.exitApplication();
	}

	static void saveStep(InstallManager manager,int step){
		manager.saveStep(step);
	}

	static JButton getNextButton(InstallManager manager){
		return manager.nextButton;
	}

	static void applyStep(InstallManager manager,int step)throws Exception{
		manager.applyStep(step);
	}

	static String getStepHint(InstallManager manager){
		return manager.stepHint;
	}

	static String getCompleteText(InstallManager manager){
		return manager.completeText;
	}

	/**
	 * Post-increment returns the step from before the increase, for example 3 when moving from
	 * step 3 to 4.
	 */
	static int incrementStep(InstallManager manager){
		return manager.step++;
	}

	static InstallDB getDbInstaller(InstallManager manager){
		return manager.dbInstaller;
	}

	static JButton getBackButton(InstallManager manager){
		return manager.backButton;
	}

	/**
	 * Post-decrement returns the step from before the decrease, for example 4 when moving back
	 * from step 4 to 3.
	 */
	static int decrementStep(InstallManager manager){
		return manager.step--;
	}

	static void updateButtons(InstallManager manager,int step){
		manager.updateButtons(step);
	}

	static void highlightSteps(InstallManager manager,int highlightTo){
		manager.highlightSteps(highlightTo);
	}

	static void showStep(InstallManager manager,int step){
		manager.showStep(step);
	}

	static String getDriverTitle(InstallManager manager){
		return manager.driverTitle;
	}

	static JTextField getDriverPathField(InstallManager manager){
		return manager.driverPathField;
	}

	static String getPointBaseText(InstallManager manager){
		return manager.pointBaseDescription;
	}

	// XOR-decodes an obfuscated string literal with a five-character repeating key
	private static String decodeString(String input){
		// The output has the same length as the input, and passing it through again restores the
		// input, since XOR with the same key character undoes itself.
		char[] p = input.toCharArray();
		for(int i=0;i<p.length;i++)p[i] = (char)(p[i] ^
			(i%5==0?'X':(i%5==1?'\031':(i%5==2?'4':(i%5==3?'c':'6')))));
		return new String(p);
	}
}
