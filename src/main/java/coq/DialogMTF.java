/*
 * A modal dialog for the MTF parameters: pixel size, subpixel size, profile length and angle
 * correction. Before building it, the constructor reads the pixel spacing for DQE.imp and DQE.ip,
 * so DQE's image must already be set. Focus listeners check each field whenever it gains or loses
 * focus, putting back a fallback when the text is invalid. A new pixel size resets the subpixel
 * size to a tenth of it. OK copies the fields into COQ_.vPixelSize and DQE's vMtfSize, vProfLeng
 * and angCor, while closing the window sets COQ_.close to 1.
 */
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
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class DialogMTF implements ActionListener, FocusListener {
	JTextField pixelSize, mtfSize, profLeng;
	JRadioButton yes, no;
	JButton ok;
	JDialog dialog;

	public DialogMTF() {
		COQ_.close = 0;

		String text, spacing = null;
		int start, end;

		double savePixelSize = 0.0;

		Info info = new Info();
		String tag = "0018,1164";
		text = info.getImageInfo(DQE.imp, DQE.ip);
		// Same pixel spacing lookup as in DarkAnalysis. When the tag is missing or zero, the stored
		// value is kept without asking.
		if ((start = text.indexOf(tag)) >= 0) {
			if (COQ_.importLOCI == 1) {
				start = text.indexOf('=', start);
			} else {
				start = text.indexOf(':', start);
			}

			end = text.indexOf('\\', start);
			spacing = text.substring(start + 1, end);
			savePixelSize = Double.valueOf(spacing.trim());
			// A zero spacing in the tag is ignored, and the stored pixel size is kept.
			if (savePixelSize != 0)
				COQ_.vPixelSize = savePixelSize;
		} else {
			savePixelSize = COQ_.vPixelSize;
		}

		dialog = new JDialog(COQ_.frame, "MTF", true);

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
		// Any number of rows of three columns; the fifteen components added below fill five rows.
		buttonPanel.setLayout(new GridLayout(0, 3));

		pixelSize = new JTextField(Double.toString(COQ_.vPixelSize));
		pixelSize.setToolTipText("actual pixel size in the original image");
		pixelSize.addFocusListener(this);
		if (savePixelSize != 0) {
			pixelSize.setText(Double.toString(savePixelSize));
		}

		mtfSize = new JTextField(Double.toString(DQE.vMtfSize));
		mtfSize.setToolTipText("Subsampled pixel size for MTF-calculation");
		mtfSize.addFocusListener(this);

		profLeng = new JTextField(Integer.toString(DQE.vProfLeng));
		profLeng.setToolTipText("Number of subpixels in the line spread function");
		profLeng.addFocusListener(this);

		ButtonGroup choice = new ButtonGroup();
		yes = new JRadioButton("Yes", true);
		no = new JRadioButton("No");
		choice.add(yes);
		choice.add(no);

		ok = new JButton("OK");
		ok.addActionListener(this);

		buttonPanel.add(new JLabel("Pixel size (mm):"));
		buttonPanel.add(new JLabel());
		buttonPanel.add(pixelSize);
		buttonPanel.add(new JLabel("MTF subpixel size (mm):"));
		buttonPanel.add(new JLabel());
		buttonPanel.add(mtfSize);
		buttonPanel.add(new JLabel("Profile length:"));
		buttonPanel.add(new JLabel());
		buttonPanel.add(profLeng);
		buttonPanel.add(new JLabel("Correct MTF for angle"));
		buttonPanel.add(yes);
		buttonPanel.add(no);
		buttonPanel.add(new JLabel());
		buttonPanel.add(ok);
		buttonPanel.add(new JLabel());

		dialog.add(buttonPanel);
		dialog.pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		dialog.setLocation((screen.width - dialog.getWidth()) / 2, (screen.height - dialog.getHeight()) / 2);
		dialog.setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == ok) {
			// A parse error here throws before dispose, so the dialog stays open for correction.
			COQ_.vPixelSize = parseDouble(pixelSize.getText());
			DQE.vMtfSize = parseDouble(mtfSize.getText());
			DQE.vProfLeng = Integer.parseInt(profLeng.getText());
			if (yes.isSelected()) {
				DQE.angCor = 1;
			} else {
				DQE.angCor = 0;
			}
			dialog.dispose();
		} else {
			return;
		}
	}

	public void focusLost(FocusEvent e) {
		if (e.getSource() == pixelSize) {
			// The 0.1 default survives only if parsing fails. In that case the text has already
			// been put back to the stored size, so the check below passes and the stored size is
			// re-read.
			double newPixelSize = 0.1;

			try {
				newPixelSize = parseDouble(pixelSize.getText());
			} catch (NumberFormatException ecc) {
				pixelSize.setText(String.format(Locale.ENGLISH, "%6.3f", COQ_.vPixelSize).trim());
			}

			// The negated comparison also rejects NaN as well as zero and negative sizes.
			if (!(newPixelSize > 0.0))
				pixelSize.setText(String.format(Locale.ENGLISH, "%6.3f", COQ_.vPixelSize).trim());
			COQ_.vPixelSize = parseDouble(pixelSize.getText());

			// Leaving the pixel-size field always resets the subpixel size to a tenth, e.g. 0.1
			// becomes 0.0100, which discards any earlier edit of that field.
			DQE.vMtfSize = COQ_.vPixelSize / 10;
			mtfSize.setText(String.format(Locale.ENGLISH, "%7.4f", DQE.vMtfSize).trim());
		} else if (e.getSource() == mtfSize) {
			double newMtfSize = 0.01;

			try {
				newMtfSize = parseDouble(mtfSize.getText());
			} catch (NumberFormatException ecc) {
				mtfSize.setText(String.format(Locale.ENGLISH, "%7.4f", DQE.vMtfSize).trim());
			}
			// The subpixel size must be positive and no larger than the pixel size; otherwise the
			// previous value is shown again.
			if (!(newMtfSize > 0.0) || (newMtfSize > COQ_.vPixelSize)) {
				mtfSize.setText(String.format(Locale.ENGLISH, "%7.4f", DQE.vMtfSize).trim());
			}
			DQE.vMtfSize = parseDouble(mtfSize.getText());
		} else if (e.getSource() == profLeng) {
			try {
				DQE.vProfLeng = Integer.parseInt(profLeng.getText());
			} catch (NumberFormatException ecc) {
				profLeng.setText(Integer.toString(2048));
			}
			// Unparsable text or a length of 15 or less falls back to 2048. When parsing failed,
			// the earlier vProfLeng is the one tested, and the re-parse below picks up the 2048
			// text.
			if (DQE.vProfLeng <= 15) {
				profLeng.setText(Integer.toString(2048));
			}
			DQE.vProfLeng = Integer.parseInt(profLeng.getText());
		}
	}

	public void focusGained(FocusEvent e) {
		// On gaining focus the checks match focusLost, but the fallbacks are 0.1 and pixel size /
		// 10 rather than the stored values. Focusing the pixel-size field also resets the subpixel
		// field.
		if (e.getSource() == pixelSize) {
			try {
				COQ_.vPixelSize = parseDouble(pixelSize.getText());
			} catch (NumberFormatException ecc) {
				pixelSize.setText("0.1");
			}
			// When parsing above failed, this tests the earlier stored size, not the typed text.
			if (!(COQ_.vPixelSize > 0.0))
				pixelSize.setText("0.1");
			COQ_.vPixelSize = parseDouble(pixelSize.getText());
			DQE.vMtfSize = COQ_.vPixelSize / 10;
			mtfSize.setText(String.format(Locale.ENGLISH, "%7.4f", DQE.vMtfSize).trim());
		} else if (e.getSource() == mtfSize) {
			try {
				DQE.vMtfSize = parseDouble(mtfSize.getText());
			} catch (NumberFormatException ecc) {
				mtfSize.setText(String.format(Locale.ENGLISH, "%7.4f", COQ_.vPixelSize / 10).trim());
			}
			// The same rule as in focusLost applies: the subpixel size must be positive and no
			// larger than the pixel size.
			if (!(DQE.vMtfSize > 0.0) || (DQE.vMtfSize > COQ_.vPixelSize))
				mtfSize.setText(String.format(Locale.ENGLISH, "%7.4f", COQ_.vPixelSize / 10).trim());
			DQE.vMtfSize = parseDouble(mtfSize.getText());

		} else if (e.getSource() == profLeng) {
			try {
				DQE.vProfLeng = Integer.parseInt(profLeng.getText());
			} catch (NumberFormatException ecc) {
				profLeng.setText(Integer.toString(2048));
			}
			if (DQE.vProfLeng <= 15)
				profLeng.setText(Integer.toString(2048));
			DQE.vProfLeng = Integer.parseInt(profLeng.getText());
		}
	}

	/**
	 * All double parsing in the dialog goes through here, so NumberFormatException reaches the
	 * callers, which catch it or let it leave the listener.
	 */
	double parseDouble(String a) throws NumberFormatException {
		return Double.parseDouble(a);
	}
}
