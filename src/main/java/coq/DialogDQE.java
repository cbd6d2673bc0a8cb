/*
 * A modal dialog that edits the DQE beam settings: beam type, SNR_in² and air kerma. The
 * constructor builds and shows it and blocks until it is dismissed. OK copies the fields into
 * COQ_.stringCombo, valueQfratX and valueExp. Closing the window instead sets COQ_.close to 1 and
 * leaves those values unchanged.
 */
package coq;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.WindowConstants;

import loci.plugins.config.SpringUtilities;

public class DialogDQE implements ActionListener {
	JButton ok;
	JDialog dialog;
	JComboBox combo;
	JTextField qFRATx, xExp;

	public DialogDQE() {
		// Cleared on each opening, so the caller can read a 1 after the dialog returns as "closed
		// without OK".
		COQ_.close = 0;

		dialog = new JDialog(COQ_.frame, "DQE", true);

		dialog.setBackground(SystemColor.control);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dialog.dispose();
				COQ_.close = 1;
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(SystemColor.control);
		buttonPanel.setLayout(new SpringLayout());

		// mammo 0 or 2 uses the XRAY list; any other value uses XRAY2. actionPerformed reads the
		// value array of the same list by index, so each list and its value array must stay
		// aligned.
		if (COQ_.mammo == 0 || COQ_.mammo == 2) {
			combo = new JComboBox(COQ_.XRAY);
		} else {
			combo = new JComboBox(COQ_.XRAY2);
		}
		combo.setSelectedItem(COQ_.stringCombo);
		combo.addActionListener(this);

		qFRATx = new JTextField();
		qFRATx.setText(Double.toString(COQ_.valueQfratX));

		xExp = new JTextField();
		xExp.setText(Double.toString(COQ_.valueExp));

		ok = new JButton("OK");
		ok.addActionListener(this);

		buttonPanel.add(new JLabel("X-RAY BEAM"));
		buttonPanel.add(combo);
		buttonPanel.add(new JLabel("<html>SNR<sub>in</sub><sup>2</sup>  [1/(mm<sup>2</sup>*&#956Gy)]</html>"));
		buttonPanel.add(qFRATx);
		buttonPanel.add(new JLabel("<html>Air Kerma  [&#956Gy]</html>"));
		buttonPanel.add(xExp);
		buttonPanel.add(new JLabel());
		buttonPanel.add(new JLabel());
		buttonPanel.add(new JLabel());
		buttonPanel.add(ok);

		// Five rows of two columns hold the ten components added above; the blank labels pad the
		// grid so OK falls in the last cell.
		SpringUtilities.makeCompactGrid(buttonPanel, 5, 2, 6, 6, 6, 6);

		dialog.add(buttonPanel);
		dialog.pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		dialog.setLocation((screen.width - dialog.getWidth()) / 2, (screen.height - dialog.getHeight()) / 2);
		dialog.setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == combo) {
			if (COQ_.mammo == 0 || COQ_.mammo == 2) {
				// Choosing a beam overwrites any typed SNR value with the tabulated one for that
				// beam.
				qFRATx.setText(Double.toString(COQ_.valueXRAY[combo.getSelectedIndex()]));
			} else {
				qFRATx.setText(Double.toString(COQ_.valueXRAY2[combo.getSelectedIndex()]));
			}
		}
		if (e.getSource() == ok) {
			COQ_.stringCombo = (String) combo.getSelectedItem();
			// Non-numeric text makes parseDouble throw here, so dispose is skipped and the dialog
			// stays open.
			COQ_.valueQfratX = Double.parseDouble(qFRATx.getText());
			COQ_.valueExp = Double.parseDouble(xExp.getText());
			dialog.dispose();
		}
	}
}
