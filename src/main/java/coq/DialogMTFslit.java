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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 *	This is a dialog box element to create dialog window for ImageJ plugins.
 */
public class DialogMTFslit implements ActionListener, FocusListener {
	JTextField 	pixelSize;
	JButton         ok;
	JDialog 	dialog;

	/** Construct a new DialogMTFslit object.
	 */
	public DialogMTFslit() {
				
		// The constructor blocks until the modal dialog is disposed. Afterwards COQ_.close is 0
		// after OK and 1 after closing the window, so it is reset here before the dialog is shown.
		COQ_.close=0;
		
		// Dialog box variables
		double pixelSizeValue=0; 
		
		// Extracting information from the file header:
		Info info=new Info();
		// The pixel size comes from the header entry under this key. The value runs from the
		// separator after the key up to the next backslash, so ": 0.139\0.139" gives 0.139. A
		// missing or zero entry keeps the stored COQ_.vPixelSize.
		String key= "0018,1164";
		int  tagStart, tagEnd, valueStart;	
		String text=info.getImageInfo(MTFslit.imp, MTFslit.ip);
		tagStart = text.indexOf(key);
	
		
		if (tagStart>=0) {
			// LOCI-imported headers separate key and value with '=', other headers use ':'.
			if (COQ_.importLOCI==1) {
			valueStart=text.indexOf('=',tagStart);
			}
			else {valueStart=text.indexOf(':',tagStart);}
			tagEnd= text.indexOf('\\',valueStart);
			pixelSizeValue=Double.valueOf(text.substring(valueStart+1,tagEnd).trim());		
			// A nonzero value is put into respective global variables:
			if (pixelSizeValue!=0) {COQ_.vPixelSize=pixelSizeValue;}
		}
		else {pixelSizeValue=COQ_.vPixelSize;}

		dialog = new JDialog(COQ_.frame,"MTF",true);

		dialog.setBackground(SystemColor.control);
		// Closing goes through the listener below, so a cancelled dialog can be told apart from
		// OK.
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

		ok = new JButton ("OK");
		ok.addActionListener(this);		
		
		panel.add(new JLabel("Pixel size (mm):"));
		panel.add(new JLabel());
		panel.add(pixelSize);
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
			// Unparseable text throws NumberFormatException here, and nothing catches it.
			COQ_.vPixelSize=parseDouble(pixelSize.getText()); 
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
			// Starting positive means a parse failure, which already reverted the text, is not
			// reverted a second time. NaN also fails the positivity test, because comparisons with
			// NaN are false.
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
}
