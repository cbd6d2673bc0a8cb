package coq;

import ij.plugin.filter.Info;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 *	This is a dialog box element to create dialog window for 
 *	setting parameters needed for NNPS calculation.
 */
public class DialogNNPS implements ActionListener, FocusListener {
	JTextField pixelSize;
	JTextField cutSize;
	JTextField nnpsLeave;
	JTextField nnpsCount;
	
	JRadioButton yes;
	JRadioButton no;	
	
	JButton 	ok;
	JDialog 	dialog;
	String 		key;
	/** 
	 * Creates a new DialogNNPS object.
	 */
	public DialogNNPS() {
				
		// The constructor blocks until the modal dialog is disposed. On return, COQ_.close is 0
		// after OK and 1 after the window was closed, and DQE's fields hold the accepted values.
		COQ_.close=0;
		
		// Dialog box variables
		double pixelSizeValue=0; 
		double kvpValue;
		double expValue;
		int  tagStart, tagEnd, valueStart;	
		
		// Extracting information from the file header:
		Info info=new Info();
		String text=info.getImageInfo(DQE.imp, DQE.ip);
		// pixel size:
		key ="0018,1164";
		// The pixel size is taken from the header entry under this key. If the image info lacks
		// it, the global COQ_.info text is searched instead.
		tagStart = text.indexOf(key);			
		// In case that this metadata does not exists (e.g. time serie) we check for global metadata:
		if (tagStart<0) {
			// From here on, the voltage and exposure lookups below also search COQ_.info rather
			// than the image header.
			text=COQ_.info;
			tagStart = text.indexOf(key);
		}	
		if (tagStart>=0) {
			if (COQ_.importLOCI==1) {
			valueStart=text.indexOf('=',tagStart);
			}
			else {valueStart=text.indexOf(':',tagStart);}
			tagEnd= text.indexOf('\\',valueStart);
			// The value runs from the separator to the next backslash, so ": 0.139\0.139" gives
			// 0.139.
			pixelSizeValue=Double.valueOf(text.substring(valueStart+1,tagEnd).trim());		
			// A nonzero pixel size is put into respective global variables:
			if (pixelSizeValue!=0) {COQ_.vPixelSize=pixelSizeValue;}
		}
		else {pixelSizeValue=COQ_.vPixelSize;}

		// X-ray tube voltage from the file header:
		key= "0018,0060";
		tagStart = text.indexOf(key);
		if (tagStart>=0) {
			if (COQ_.importLOCI==1) {
			valueStart=text.indexOf('=',tagStart);
			}
			else {valueStart=text.indexOf(':',tagStart);}
			// Unlike the pixel size, this value ends at the next line break. A missing entry
			// stores 0.0.
			tagEnd= text.indexOf('\n',valueStart);
			kvpValue=Double.valueOf(text.substring(valueStart+1,tagEnd).trim());		
			// Value is put into respective global variables:
			COQ_.valueKVP=kvpValue;		
		}
		else {COQ_.valueKVP=0.0;}
		
		// Exposure from the file header:
		key= "0018,1152";
		// Parsed like the voltage: the value ends at the line break, and a missing entry stores
		// 0.0.
		tagStart = text.indexOf(key);
		if (tagStart>=0) {
			if (COQ_.importLOCI==1) {
			valueStart=text.indexOf('=',tagStart);
			}
			else {valueStart=text.indexOf(':',tagStart);}
			tagEnd= text.indexOf('\n',valueStart);
			expValue=Double.valueOf(text.substring(valueStart+1,tagEnd).trim());		
			// Value is put into respective global variables:
			COQ_.valueExp=expValue;		
		}
		else {COQ_.valueExp=0.0;}
		
		//----------------------------------------------------------------------
		// Dialog box creation
		dialog = new JDialog(COQ_.frame,"NNPS",true);

		dialog.setBackground(SystemColor.control);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// Closing the window with the cross in the corner marks the dialog as cancelled:
		dialog.addWindowListener(new WindowAdapter() {
                               public void windowClosing(WindowEvent e) {
				dialog.dispose();
				COQ_.close=1;
                              }
	               });
		
		// Creating the content pane of the dialog box.
		JPanel panel = new JPanel();
		panel.setBackground(SystemColor.control);
		panel.setLayout(new GridLayout(0, 3));
		
		// The field starts with the stored global, and a nonzero header value then replaces it.
		pixelSize = new JTextField (Double.toString(COQ_.vPixelSize));
		pixelSize.setToolTipText("actual pixel size in the original image");
		pixelSize.addFocusListener(this);
		// Initializing the values of pixel size from the file header
		if (pixelSizeValue!=0) {pixelSize.setText(Double.toString(pixelSizeValue));}
		
		// Requested fragment cut to perform NNPS
		cutSize= new JTextField (Integer.toString(DQE.vCutSize));
		cutSize.setToolTipText("Size of fragments for NNPS calculation, expressed in pixels. Power of 2 is required!");

		// number of central lines to omit for NNPS.
		nnpsLeave= new JTextField (Integer.toString(DQE.vNNPSleave));
		nnpsLeave.setToolTipText("Number of central lines to omit for NNPS");

		// number of central lines to use for NNPS.
		nnpsCount= new JTextField (Integer.toString(DQE.vNNPScount));
		nnpsCount.setToolTipText("Number of central lines to use for NNPS");
		
		// Grouping makes Yes and No exclusive. No is preselected, so 2D NNPS stays off unless
		// chosen.
		ButtonGroup showNNPS = new ButtonGroup( );
		yes = new JRadioButton("Yes");
		no = new JRadioButton("No",true);
		showNNPS.add(yes);
		showNNPS.add(no);

		ok = new JButton ("OK");
		ok.addActionListener(this);		
		
		panel.add(new JLabel("Pixel size (mm):"));
		panel.add(new JLabel());
		panel.add(pixelSize);

		panel.add(new JLabel("NNPS fragment size:"));
		panel.add(new JLabel());
		panel.add(cutSize);	
		panel.add(new JLabel("Number of lines to omit for NNPS:"));
		panel.add(new JLabel());
		panel.add(nnpsLeave);
		panel.add(new JLabel("Number of lines to use for NNPS:"));
		panel.add(new JLabel());
		panel.add(nnpsCount);
		panel.add(new JLabel("Show 2D NNPS"));
		panel.add(yes);
		panel.add(no);
		panel.add(new JLabel());
		panel.add(ok);
		panel.add(new JLabel());
		
		dialog.add(panel);
		dialog.pack();
		// Window centralizing:
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		dialog.setLocation ((d.width - dialog.getWidth()) / 2, (d.height - dialog.getHeight()) / 2);
		dialog.setVisible(true);
	}
	
	/**
	 * Listens for a button is pressed and performs relative action.
	 *
	 * @param e Button pressed.
	 */
	public void actionPerformed(ActionEvent e){
		if(e.getSource() == ok) {
		
		// A parse failure leaves cut at 0, which also fails the check below, so the field reverts
		// to DQE.vCutSize either way.
		int cut=0;
		COQ_.vPixelSize=parseDouble(pixelSize.getText()); 
		try{
			cut = Integer.parseInt(cutSize.getText());
		} catch (NumberFormatException t) { 
			// Displays the default value
			cutSize.setText(Integer.toString(DQE.vCutSize)); 
		}
		// Accepts only powers of 2 larger than 31!
		if (!(powerOf2(cut)) || !(cut>31)) {
		// Only powers of 2 from 32 up are kept (32, 64, 128, and so on). For example, 16 or 48
		// reverts.
		cutSize.setText(Integer.toString(DQE.vCutSize)); 
		}
		
		//checking the number of omitted lines:
		int leave = 1;
		try{
			// leave defaults to 1 so that a parse failure is not rejected twice. Zero lines to
			// omit is allowed.
			leave = Integer.parseInt(nnpsLeave.getText());
		} catch (NumberFormatException t) { 
			// Displays the default value
			nnpsLeave.setText(Integer.toString(DQE.vNNPSleave)); 
		}
		// Accepts only values not smaller than 0!
		if (leave<=-1) {
		nnpsLeave.setText(Integer.toString(DQE.vNNPSleave)); 
		}
		
		//checking the number of counted lines:
		int count = 1;
		try{
			// At least one line must be used, so 0 and negative counts revert to DQE.vNNPScount.
			count = Integer.parseInt(nnpsCount.getText());
		} catch (NumberFormatException t) { 
			// Displays the default value
			nnpsCount.setText(Integer.toString(DQE.vNNPScount)); 
		}
		// Accepts only values larger than 0!
		if (count<=0) {
		nnpsCount.setText(Integer.toString(DQE.vNNPScount)); 
		}		
		
		// Each field now holds either accepted input or the previous global value, so these parses
		// read the corrected text.
		COQ_.vPixelSize=parseDouble(pixelSize.getText());
		DQE.vCutSize=Integer.parseInt(cutSize.getText());
		DQE.vNNPSleave=Integer.parseInt(nnpsLeave.getText());
		DQE.vNNPScount=Integer.parseInt(nnpsCount.getText());
		if (yes.isSelected()) {DQE.nnps2D=1;} else {DQE.nnps2D=0;}						
		dialog.dispose();
		}
	}

	/**
	 * Listens for lossing focus to the text field.
	 *
	 * @param focus the focus of text field lost
	 */
	public void focusLost(FocusEvent focus){
		if(focus.getSource() == pixelSize) {
			// Starting positive means a parse failure, already reverted, is not reverted again.
			// NaN also fails the test below.
			double value=0.1;
			try{
				value = parseDouble(pixelSize.getText());
			} catch (NumberFormatException e) {
				// Displays the default value
				pixelSize.setText(Double.toString(COQ_.vPixelSize)); 
			}
			// Accepts only values larger than 0!
			if (!(value>0)) {
			pixelSize.setText(Double.toString(COQ_.vPixelSize)); 
			}
			COQ_.vPixelSize=parseDouble(pixelSize.getText()); 
		}

	}
	
	/**
	 * Listens for getting focus to the text field.
	 *
	 * @param focus the focus to text field
	 */
	public void focusGained(FocusEvent focus){
		if(focus.getSource() == pixelSize) {
			try{
				// On entering the field, unparseable or non-positive content is replaced by 0.1.
				COQ_.vPixelSize = parseDouble(pixelSize.getText());
			} catch (NumberFormatException e) {
				// Displays the default value
				pixelSize.setText("0.1"); 
			}
			// Accepts only values larger than 0!
			if (!(COQ_.vPixelSize>0)) {
			pixelSize.setText("0.1"); 
			}
			COQ_.vPixelSize=parseDouble(pixelSize.getText()); 
		}
	}
	
//--------------- extra functions ---------------------------------------------	
	/**
	 * Reads the value of a filed as double value.
	 *
	 * @return The value of the field as double.
	 */
	double parseDouble(String text) throws NumberFormatException {
		return Double.parseDouble(text);
	}	

	/**
	 * Checks whether a number is a power of 2 (starting from 2).
	 *
	 * @return true if the number is a power of 2.
	 */
	boolean powerOf2(int number) {
		int power;
		// Doubles from 2 until it reaches or passes number. For example, 64 stops at 64 (true) and
		// 48 stops at 64 (false). Numbers below 2 give false, and 2 gives true.
		for (power=2; power<number; power*=2) {}
		return power==number;
	}

}
