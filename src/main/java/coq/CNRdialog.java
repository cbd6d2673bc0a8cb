/*
 * Modal dialog for the CNR settings: it fills its fields from the main window's ROI size and
 * distance fields and from COQ_.numROI, and on OK parses them into AGDcnr's static fields. The
 * dialog is modal and made visible at the end of the constructor, so the constructor blocks until
 * the dialog closes, and the caller can then read AGDcnr.
 */
package coq;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class CNRdialog implements ActionListener{

		JButton ok;
		JDialog dialogCNR = new JDialog(COQ_.frame,"CNR",true);
		JPanel panel;
		JTextField textROIw;
		JTextField textROIh;
		JTextField textROIdist;
		JRadioButton roi2;
		JRadioButton roi5;

		public CNRdialog(){

			dialogCNR.setBackground(SystemColor.control);

			panel = new JPanel();
			panel.setLayout(new GridLayout(0,3));

			textROIw = new JTextField(COQ_.roiCNRw.getText());
			textROIh = new JTextField(COQ_.roiCNRh.getText());
			textROIdist = new JTextField(COQ_.distROI.getText());

			roi2 = new JRadioButton("2");
			roi5 = new JRadioButton("5");

			// Any value other than 2 selects the five-ROI button, so exactly one choice always
			// starts selected.
			if (COQ_.numROI == 2){
				roi2.setSelected(true);
			}else{
				roi5.setSelected(true);
			}

			ButtonGroup group = new ButtonGroup();
			group.add(roi2);
			group.add(roi5);

			ok = new JButton("OK");
			ok.addActionListener(this);

			panel.add(new JLabel("Number of ROIs:"));
			panel.add(roi2);
			panel.add(roi5);
			panel.add(new JLabel("Size of ROIs:"));
			panel.add(textROIw);
			panel.add(textROIh);
			panel.add(new JLabel("Distance between ROIs:"));
			panel.add(textROIdist);

			// Blank labels fill the spare grid cells, so OK sits in the middle column of the
			// fourth row.
			panel.add(new JLabel());
			panel.add(new JLabel());
 			panel.add(ok);
 			panel.add(new JLabel());

			dialogCNR.add(panel);
			dialogCNR.pack();

			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

			dialogCNR.setLocation((dim.width-dialogCNR.getWidth())/2, (dim.height-dialogCNR.getHeight())/2);
			dialogCNR.setVisible(true);
		}

		public void actionPerformed(ActionEvent e){

			if (e.getSource() == ok) {

				if (roi2.isSelected()){
					AGDcnr.numROI = 2;
				}else{
					AGDcnr.numROI = 5;
				}

				// A non-integer entry throws NumberFormatException before dispose, leaving the
				// dialog open and any earlier fields already assigned.
				AGDcnr.roiW = Integer.parseInt(textROIw.getText());
				AGDcnr.roiH = Integer.parseInt(textROIh.getText());
				AGDcnr.distROI = Integer.parseInt(textROIdist.getText());
				dialogCNR.dispose();
			}
		}
	}
