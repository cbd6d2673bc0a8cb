/*
 * Lets the user pick up to eight image files, one per PMMA thickness row, then opens them and
 * moves on to the AGD or CNR work. Each Open.. button fills its row from the shared file dialog
 * COQ_.fd and selects it. OK records the selected row labels in AGDcnr.activePMMA and opens each
 * selected path through OpenCloseImage.open. openImage loads one file, sending DICOM files whose
 * tag 0002,0010 value matches searchCompressed through Bio-Formats in openLoci, and stores the
 * header text in COQ_.info and COQ_.dicomInfo.
 */
package coq;

import ij.IJ;
import ij.ImagePlus;
import ij.io.Opener;
import ij.plugin.DICOM;
import ij.plugin.filter.Info;

import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import loci.formats.FormatException;
import loci.plugins.BF;

/** ---------------------------------------------------------------------------
 * This Class opens dialog (multiple images) 
 * 
 */
class OpenDialog implements ActionListener {
	
	/**
	 * These are the labels for the eight rows; each index matches the same index in radio, text
	 * and but.
	 */
	static String[]	pmma = new String[8];
	JButton[]		but;
	JButton			butOK;

	/**
	 * The dialog, radios and text fields are static, so each new OpenDialog replaces the ones that
	 * actionPerformed reads.
	 */
	static JDialog dialogOpen; 
	static JRadioButton[] radio;
	static JTextField[] text;
	JPanel[] panel;

	// ------------------------------------------------------ OpenDialog()
	/* Class Constructor*/
	public OpenDialog() {
		
		// The dialog is modal, so setVisible(true) at the end of the constructor blocks until the
		// dialog is hidden.
		dialogOpen = new JDialog(COQ_.frame,"AGD/CNR",true);
	    dialogOpen.setBackground(SystemColor.control);
	    dialogOpen.setLayout(new GridLayout(0,1));
	     
		pmma[0] = "PMMA 20 mm";	
		pmma[1] = "PMMA 30 mm";	
		pmma[2] = "PMMA 40 mm";	
		pmma[3] = "PMMA 45 mm";	
		pmma[4] = "PMMA 50 mm";	
		pmma[5] = "PMMA 60 mm";	
		pmma[6] = "PMMA 70 mm";	
		pmma[7] = "PMMA 80 mm";

		radio = new JRadioButton[8];
		text = new JTextField[8];
		but = new JButton[8];
		// There are nine panels: one per row, and a ninth for the OK button.
		panel = new JPanel[9];
		
		for (int i=0; i<8; i++) {
			panel[i] = new JPanel();
			panel[i].setBackground(SystemColor.control);
			
			radio[i] = new JRadioButton(pmma[i]);
			radio[i].setEnabled(true);
			
			text[i] = new JTextField(30);		
			
			but[i] = new JButton("Open..");
			but[i].addActionListener(this);
			
			panel[i].add(radio[i]);
			panel[i].add(text[i]);
			panel[i].add(but[i]);
			dialogOpen.add(panel[i]);
		}
		
		// Button OK
		butOK = new JButton("OK");
		butOK.addActionListener(this);
		
		panel[8] = new JPanel();
		panel[8].setBackground(SystemColor.control);
		panel[8].add(butOK);
		dialogOpen.add(panel[8]);
		    
		dialogOpen.pack();
		
		dialogOpen.setVisible(true);


    } // end OpenDialog()

	
	// ----------------------------------------------- actionPerformed()
	public void actionPerformed(ActionEvent ae) {
		int iCount;

		// Button OK
		if (ae.getSource() == butOK) {
			iCount=0;
			for (int i=0; i<8; i++) {
				if (radio[i].isSelected()) {
					iCount++;
					// iCount rises before the store, so labels fill activePMMA from index 1.
					// Example: selecting rows 1 and 4 gives [1] = PMMA 30 mm and [2] = PMMA 45 mm.
					AGDcnr.activePMMA[iCount]= pmma[i];
				}
			}
			// With fewer than two selected the dialog stays open for another OK, and nothing is opened.
			if (iCount <2) {
				JOptionPane.showMessageDialog(COQ_.frame,"Please select at least 2 images");
			} else {
			// Paths are opened in row order, the same order as the labels in activePMMA.
			for (int i=0; i<8; i++) {
				if (radio[i].isSelected())
					OpenCloseImage.open(true, text[i].getText());
			}
			dialogOpen.setVisible(false);
			COQ_.panelImage.setVisible(true);
			// AGD only, or AGD and CNR, leads to AGDdialog. CNR only starts the CNR calculation
			// directly.
			if (AGDcnr.agdCNR ==AGDcnr.agdOnly || AGDcnr.agdCNR ==AGDcnr.agdCnr)  {
				new AGDdialog();
				
			} else 
				AGDcnr.startCalcCNR();
				 
			}
			

		} else {
		// Single radio Button
		    for (int i=0; i<8; i++) {
				if (ae.getSource() == but[i] ) {
					COQ_.fd.setVisible(true);
					// The path is built from directory plus file name, and the row is selected so
					// OK opens it; a cancelled dialog leaves the row as it was.
					if (COQ_.fd.getFile() == null) return;
					text[i].setText(""+COQ_.fd.getDirectory()+COQ_.fd.getFile());
					radio[i].setSelected(true);
				}
		    }
		}

    }


	/* This Method open the image */
	static public void openImage(String pathAndFileName) {
		boolean compressed =false;
		int fileType=0;
		// importLOCI is cleared first, so searchCompressed looks for ':' in the header just read.
		COQ_.importLOCI=0;
		Opener opener = new Opener();
		fileType = opener.getFileType(pathAndFileName);

		if (fileType==Opener.DICOM || fileType==Opener.TIFF_AND_DICOM) {
			DICOM dicom = new DICOM();
			COQ_.info =dicom.getInfo(pathAndFileName);
			compressed = searchCompressed(COQ_.info);
		}
		
		// A failed Bio-Formats open returns without trying ImagePlus. Otherwise ImageJ loads the
		// file, and its info text replaces the DICOM header read above.
		if (compressed) {
			if(openLoci(pathAndFileName) == 0) return;
		} else { 
			COQ_.imp = new ImagePlus(pathAndFileName);
			COQ_.info = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
			// The header is stored at slot COQ_.nImage, which is not advanced here.
			COQ_.dicomInfo[COQ_.nImage] = COQ_.info;
			COQ_.writeLabel(COQ_.dicomInfo[COQ_.nImage]);
		}
		return;
	}


	/**
	 * Looks up tag 0002,0010 and returns true when its value contains 1.2.4 or 1.2.5; a missing
	 * tag gives false.
	 */
	public static boolean searchCompressed(String info) {
	 	int index, indexS;
     	String uid;
 
       	index = info.indexOf("0002,0010");
		if (index >=0) { if (COQ_.importLOCI==1)  indexS = info.indexOf('=',index); else  indexS = info.indexOf(':',index); 
		uid = (info.substring(indexS+1,info.indexOf('\n',indexS)).trim());
		if (uid.indexOf("1.2.4") > -1 || uid.indexOf("1.2.5") > -1 ) return(true);
    	}
       	return(false);
       	
	}

		/**
		 * Keeps the last series that Bio-Formats returns as COQ_.imp, and sets importLOCI to 1 so
		 * later header parsing looks for '='. It returns 1 on success; on a format or I/O error it
		 * shows the message and returns 0.
		 */
		public static int openLoci(String path){
		
		try {
			ImagePlus[] imps = BF.openImagePlus(path);
			int seriesCount = imps.length;
			int i;
			for (i=0; i<seriesCount; i++) {
			COQ_.imp=imps[i];
			}
					
			COQ_.info = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
			COQ_.dicomInfo[COQ_.nImage] = COQ_.info;
			COQ_.importLOCI=1;
			COQ_.writeLabel(COQ_.dicomInfo[COQ_.nImage]);
			return 1;
		} catch (FormatException exc) {
			IJ.error("Sorry, an error occurred: " + exc.getMessage());
		} catch (IOException exc) {
			IJ.error("Sorry, an error occurred: " + exc.getMessage());
		}
		return 0;
	}
	
}
