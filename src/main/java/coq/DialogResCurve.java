/*
 * Shows a modal dialog that lists every slice of ResponseCurve.ims with a toggle and an air kerma
 * field, plus a choice of fitting formula. On OK, the selected slices are wrapped as
 * ImageProcessor2 objects carrying their kerma as dose. The results go into
 * ResponseCurve.ipResCurve, dose, nSlice and fitFunc. COQ_.close is reset to 0 when the dialog is
 * built and set to 1 only when the window's close cross is used, so callers can tell a cancel
 * apart from OK.
 */
package coq;

import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

class DialogResCurve implements ActionListener {
	JDialog 	dialog;
	JButton     ok;
	JTextField 	kerma[];
	JTextField 	custom; 
	JRadioButton 	fittingLinear;
	JRadioButton 	fittingLog2;
	JRadioButton 	fittingLog3;
	JRadioButton 	fittingSqrt;
	JRadioButton 	fittingCustom;
	
	/**
	 * These toggles are not in a ButtonGroup, so any subset of slices can be chosen; index r pairs
	 * sliceName[r] with kerma[r] and stack slice r+1.
	 */
	JRadioButton 	sliceName[];
	
	public DialogResCurve() {
	
		// Reset first so a cancel from an earlier dialog does not carry over to this one.
		COQ_.close=0;
		
		dialog = new JDialog(COQ_.frame, "Response Curve", true);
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
		
		kerma= new JTextField[ResponseCurve.ims.getSize()];
				
		fittingLinear= new JRadioButton("Linear [y=a+b*x]");
		// Linear is preselected and the ButtonGroup keeps one fitting choice selected at a time.
		fittingLinear.setSelected(true);
		fittingLog2= new JRadioButton("Logarithmic 2 [y=a+b*log(1+c*x)]");
		fittingLog3= new JRadioButton("Logarithmic 3 [y=a+b*log(x)]");
		fittingSqrt= new JRadioButton("Square Root [y=a+b*sqrt(x)]");
		fittingCustom= new JRadioButton("Custom -->");

		ButtonGroup method = new ButtonGroup( );
		method.add(fittingLinear);
		method.add(fittingLog2);		
		method.add(fittingLog3);		
		method.add(fittingSqrt);
		method.add(fittingCustom);
		
		custom= new JTextField("y=a+b*x");
		ok = new JButton ("OK");
		
		ok.addActionListener(this);

		sliceName= new JRadioButton[ResponseCurve.ims.getSize()];	
		
		// Stack slices are numbered from 1, hence r+1 for the label while the arrays start at 0.
		for (int r=0; r<ResponseCurve.ims.getSize(); r++) {
		kerma[r]= new JTextField("0.0");
		kerma[r].selectAll();
		sliceName [r]= new JRadioButton(""+ResponseCurve.ims.getSliceLabel(r+1));
		sliceName [r].setSelected(true);
		panel.add(sliceName[r]);
		panel.add(new JLabel("<html>Air Kerma  [&#956Gy] --></html>"));
		panel.add(kerma[r]);
		}
		
		panel.add(new JSeparator());
		panel.add(new JSeparator());
		panel.add(new JSeparator());
		panel.add(fittingLinear);		
		panel.add(new JLabel());
		panel.add(new JLabel());		
		panel.add(fittingLog2);		
		panel.add(new JLabel());
		panel.add(new JLabel());		
		panel.add(fittingLog3);		
		panel.add(new JLabel());
		panel.add(new JLabel());	
		panel.add(fittingSqrt);		
		panel.add(new JLabel());
		panel.add(new JLabel());
		panel.add(new JLabel());
		panel.add(ok);		
		panel.add(new JLabel());
		dialog.add(panel);
		dialog.pack();
		// Because the dialog is modal, this call blocks until dispose() runs, so the constructor
		// returns only after OK or close.
		dialog.setVisible(true);
		
		
		
	}
	
	/**
	 * Listens for a button is pressed and performs relative action.
	 *
	 * @param e Button pressed.
	 */
	public void actionPerformed(ActionEvent e){
		if(e.getSource() == ok) {
		// The number of selected slices
		int count=0;
		for (int k=0; k<ResponseCurve.ims.getSize(); k++){
			if (sliceName[k].isSelected()) {count +=1;}
		}
		ResponseCurve.ipResCurve= new ImageProcessor2[count];
		ResponseCurve.dose=new double[count];
		ResponseCurve.nSlice=count;

		// count2 packs the selected slices densely, so ipResCurve[i] is the i-th selected slice,
		// not stack slice i+1.
		int count2=0;
		for (int k=0; k<ResponseCurve.ims.getSize(); k++){ 
			if (sliceName[k].isSelected()) {
			ResponseCurve.ip=ResponseCurve.ims.getProcessor(k+1);
			ResponseCurve.ipResCurve[count2]=new ImageProcessor2(ResponseCurve.ip);
			ResponseCurve.ipResCurve[count2].setDose(Double.parseDouble(kerma[k].getText()));
			count2+=1;
			}
		}

		// Only one button in the group can be selected, so one of these assignments sets fitFunc.
		if (fittingLinear.isSelected()) {ResponseCurve.fitFunc="y=a+b*x";};
		if (fittingLog2.isSelected()) {ResponseCurve.fitFunc="y=a+b*log(1+c*x)";};
		if (fittingLog3.isSelected()) {ResponseCurve.fitFunc="y=a+b*log(x)";};
		if (fittingSqrt.isSelected()) {ResponseCurve.fitFunc="y=a+b*sqrt(x)";};
		if (fittingCustom.isSelected()) {ResponseCurve.fitFunc=custom.getText();};

		dialog.dispose();
		}

	}
}
