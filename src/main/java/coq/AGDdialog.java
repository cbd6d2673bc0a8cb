/*
 * Builds a modal dialog with one row for each image checked in OpenDialog, pre-fills each row from
 * the image's DICOM header, and keeps the row's HVL, uGy/mAs and ESAK fields recomputed as the
 * user edits. Per-row results go into the static arrays of AGDcnr: valSID, valC and orgDose from
 * the header, and gFact, cFact and sFact from the row's settings. Within a row the order is
 * setHVL, then setUM, then setESAC, because setESAC parses the text the other two write. Pressing
 * OK recomputes every row, hides the dialog so the blocking constructor returns, and calls
 * AGDcnr.resultAGD().
 */
package coq;

import ij.ImagePlus;
import ij.plugin.filter.Info;
import ij.process.ImageProcessor;

import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

class AGDdialog implements ActionListener, FocusListener {
	static JDialog dialogAGD; // Dialog for AGD configuration
	/**
	 * Slots 0 to 7 hold image rows; slot 8 holds the OK button.
	 */
	JPanel[] panel = new JPanel[9]; // Panel for GUI
	JComboBox[] comboA = new JComboBox[8]; // ComboBox for setting
											// anode
	JComboBox[] comboF = new JComboBox[8]; // ComboBox for setting
											// filter
	JComboBox[] comboKvP = new JComboBox[8]; // ComboBox for setting KVp
	JTextField[] textHVL = new JTextField[8]; // TextField for HVL
												// setting
	JTextField[] textmAs = new JTextField[8]; // TextField for mAs
												// setting
	JTextField[] textuGy = new JTextField[8]; // TextField for uGy/mAs
												// setting
	static JTextField[] textESAC = new JTextField[8]; // TextField for
														// ESAC
														// calculation
	static JTextField[] textESACc = new JTextField[8]; // TextField for
														// entrance dose
	JRadioButton[] radio = new JRadioButton[8]; // RadioButton for ESAC
	JRadioButton[] radioC = new JRadioButton[8]; // RadioButton for entrance
													// dose
	ButtonGroup[] groupESAC = new ButtonGroup[8]; // Group for
													// esacRadioButton
	JButton butOK; // OK button
	String[] agdA = new String[4]; // Anode choices
	String[] agdF = new String[4]; // Filter choices
	/**
	 * Index j holds the text of j + 24, so index 1 is "25" and index 10 is "34". The lookup tables
	 * are read at indexKvP - 1, so table entry 0 belongs to 25 kVp.
	 */
	String[] agdKvP = new String[11]; // kVp choices
	String infoS; // String for result of info
	String infoS2; // reduced String
	int index1; // first index for String
	int index2; // second index for String
	Info info = new Info();
	ImagePlus imp;
	ImageProcessor ip;
	String key;
	double value = 0;

	public AGDdialog() {
		// Modal, so setVisible(true) at the end of the constructor blocks until OK hides the
		// dialog.
		dialogAGD = new JDialog(COQ_.frame, "AGD", true);
		dialogAGD.setBackground(SystemColor.control);
		dialogAGD.setLayout(new GridLayout(0, 1));

		agdA[0] = "No Value";
		agdA[1] = "MOLYBDENUM";
		agdA[2] = "RHODIUM";
		agdA[3] = "TUNGSTEN";

		agdF[0] = "No Value";
		agdF[1] = "MOLYBDENUM";
		agdF[2] = "RHODIUM";
		agdF[3] = "Al";

		agdKvP[0] = "No Value";
		for (int i = 1; i < 11; i++) {
			agdKvP[i] = Integer.toString(i + 24);
		}

		for (int i = 0; i < 8; i++) {
			// Rows of unchecked images are never built and their array slots stay null. A null
			// slot never equals an event source, and the radio handler checks for null explicitly.
			if (OpenDialog.radio[i].isSelected()) {
				panel[i] = new JPanel();
				panel[i].setLayout(new GridLayout(2, 9));

				comboA[i] = new JComboBox<String>(agdA);
				comboA[i].addActionListener(this);
				comboA[i].addFocusListener(this);

				comboF[i] = new JComboBox<String>(agdF);
				comboF[i].addActionListener(this);
				comboF[i].addFocusListener(this);

				comboKvP[i] = new JComboBox<String>(agdKvP);
				comboKvP[i].addActionListener(this);
				comboKvP[i].addFocusListener(this);

				textHVL[i] = new JTextField("0.0");
				textmAs[i] = new JTextField("0.0");
				textmAs[i].addFocusListener(this);
				textmAs[i].addActionListener(this);
				textuGy[i] = new JTextField("0.0");
				textuGy[i].addFocusListener(this);
				textuGy[i].addActionListener(this);
				textESAC[i] = new JTextField("0.0");
				textESACc[i] = new JTextField("0.0");

				radio[i] = new JRadioButton("ESAK [mGy]");
				radio[i].setSelected(true);
				// Kept in step with the default ESAK selection of each row.
				AGDcnr.calcWithEsac = true;
				radio[i].addActionListener(this);
				radioC[i] = new JRadioButton("Entr. Dose [mGy]");
				radioC[i].addActionListener(this);
				groupESAC[i] = new ButtonGroup();
				groupESAC[i].add(radio[i]);
				groupESAC[i].add(radioC[i]);

				// get information from images (metadata)
				imp = new ImagePlus(OpenDialog.text[i].getText());
				// catchValue reads imp and ip, so both must be set before any tag is looked up.
				ip = imp.getProcessor();

				String anode = catchValue("0018,1191");
				// Needs an exact text match; an unknown value leaves index 0, "No Value".
				for (int j = 0; j < agdA.length; j++) {
					if (anode.equals(agdA[j])) {
						comboA[i].setSelectedIndex(j);
					}
				}

				String filter = catchValue("0018,7050");
				for (int j = 0; j < agdF.length; j++) {
					if (filter.equals(agdF[j])) {
						comboF[i].setSelectedIndex(j);
					}
				}

				String kvpValue = catchValue("0018,0060");
				// catchValue returns the literal text "null" for a missing tag. A present but
				// non-numeric value makes Double.valueOf throw.
				if (!kvpValue.equals("null")) {
					double doubleValue = Double.valueOf(kvpValue);
					int intValue = (int) doubleValue;
					// Rounds to the nearest whole kVp, with halves going down: 28.7 gives 28.2 >
					// 28, so 29, while 28.5 gives 28.0 > 28 false, so 28. A result outside 25 to
					// 34 leaves "No Value".
					if (doubleValue - 0.5 > intValue) {
						intValue++;
					}
					String kvpText = Integer.toString(intValue);

					for (int j = 0; j < agdKvP.length; j++) {
						if (kvpText.equals(agdKvP[j])) {
							comboKvP[i].setSelectedIndex(j);
						}
					}
				}

				// Must run before setESAC, which parses the HVL text.
				setHVL(i);

				// A tag the image lacks gives 0, not the value of an earlier run's image.
				AGDcnr.valSID[i] = AGDcnr.valC[i] = AGDcnr.orgDose[i] = 0;
				String sidText = catchValue("0018,1110");
				if (!sidText.equals("null")) {
					AGDcnr.valSID[i] = Double.valueOf(sidText);
				}

				String chargeText = catchValue("0018,11A0");
				if (!chargeText.equals("null")) {
					AGDcnr.valC[i] = Double.valueOf(chargeText);
				}

				String doseText = catchValue("0040,0316");
				if (!doseText.equals("null")) {
					// The header value is scaled by 100 before it is stored.
					AGDcnr.orgDose[i] = Double.valueOf(doseText) * 100;
				}

				String mAsText = catchValue("0018,1153");
				if (!mAsText.equals("null")) {
					double mAsValue = Double.valueOf(mAsText);
					// The header value is divided by 1000 for the mAs field, e.g. 56000 becomes
					// "56.0".
					String mAsValueS = Double.toString(mAsValue / 1000);
					textmAs[i].setText(mAsValueS);
				}

				// Uses valSID and valC, so it must follow the lines that set them.
				setUM(i);

				String esacText = catchValue("0040,8302");
				if (!esacText.equals("null")) {
					// setESAC never writes this field, so the header value stays as shown.
					textESACc[i].setText(esacText);
				}

				setESAC(i);

				// With GridLayout(2, 9), the first nine adds fill the header row and the next nine
				// fill the data row beneath it.
				panel[i].add(new JLabel());
				panel[i].add(new JLabel("Anode", JLabel.CENTER));
				panel[i].add(new JLabel("Filter", JLabel.CENTER));
				panel[i].add(new JLabel("kVp", JLabel.CENTER));
				panel[i].add(new JLabel("HVL", JLabel.CENTER));
				panel[i].add(new JLabel("mAs", JLabel.CENTER));
				panel[i].add(new JLabel("uGy/mAs", JLabel.CENTER));
				panel[i].add(radio[i]);
				panel[i].add(radioC[i]);

				panel[i].add(new JLabel(OpenDialog.pmma[i]));
				panel[i].add(comboA[i]);
				panel[i].add(comboF[i]);
				panel[i].add(comboKvP[i]);
				panel[i].add(textHVL[i]);
				panel[i].add(textmAs[i]);
				panel[i].add(textuGy[i]);
				panel[i].add(textESAC[i]);
				panel[i].add(textESACc[i]);

				dialogAGD.add(panel[i]);
			}
		}
		butOK = new JButton("OK");
		butOK.addActionListener(this);
		panel[8] = new JPanel();
		panel[8].setBackground(SystemColor.control);
		panel[8].add(butOK);
		dialogAGD.add(panel[8]);
		dialogAGD.pack();
		dialogAGD.setVisible(true);
	}

	/**
	 * Builds the full image info text again on every call and takes the first place the key
	 * occurs. The value runs from the next '=' (LOCI import) or ':' (otherwise) up to the end of
	 * that line and is trimmed. Returns "null" when the key is absent.
	 */
	public String catchValue(String key) {
		this.key = key;
		infoS = info.getImageInfo(imp, ip);
		index1 = infoS.indexOf(this.key);
		if (index1 >= 0) {
			if (COQ_.importLOCI == 1) {
				index1 = infoS.indexOf('=', index1);
			} else {
				index1 = infoS.indexOf(':', index1);
			}
			index2 = infoS.indexOf('\n', index1);
			infoS2 = infoS.substring(index1 + 1, index2).trim();
			return infoS2;
		} else {
			return "null";
		}
	}

	/**
	 * Anode index 1, 2, 3 means MOLYBDENUM, RHODIUM, TUNGSTEN; filter index 1, 2, 3 means
	 * MOLYBDENUM, RHODIUM, Al. Only six anode/filter pairs with a chosen kVp have a table. Any
	 * other choice leaves the HVL text as it was, so a stale value can stay.
	 */
	public void setHVL(int i) {
		int indexA = comboA[i].getSelectedIndex();
		int indexF = comboF[i].getSelectedIndex();
		int indexKvP = comboKvP[i].getSelectedIndex();

		if ((indexA == 1) && (indexF == 1) && (indexKvP > 0)) {
			textHVL[i].setText("" + AGDcnr.hvlMoMo[indexKvP - 1]);
		} else if ((indexA == 1) && (indexF == 2) && (indexKvP > 0)) {
			textHVL[i].setText("" + AGDcnr.hvlMoRh[indexKvP - 1]);
		} else if ((indexA == 2) && (indexF == 2) && (indexKvP > 0)) {
			textHVL[i].setText("" + AGDcnr.hvlRhRh[indexKvP - 1]);
		} else if ((indexA == 2) && (indexF == 3) && (indexKvP > 0)) {
			textHVL[i].setText("" + AGDcnr.hvlRhAl[indexKvP - 1]);
		} else if ((indexA == 3) && (indexF == 2) && (indexKvP > 0)) {
			textHVL[i].setText("" + AGDcnr.hvlWRh[indexKvP - 1]);
		} else if ((indexA == 3) && (indexF == 3) && (indexKvP > 0)) {
			textHVL[i].setText("" + AGDcnr.hvlWAl[indexKvP - 1]);
		}
	}

	public void setUM(int i) {
		int indexA = comboA[i].getSelectedIndex();
		int indexF = comboF[i].getSelectedIndex();
		int indexKvP = comboKvP[i].getSelectedIndex();
		// 500 squared; K rescales the table value by inverse square from 500 to SID − valC. For
		// example, SID 650 and valC 50 give 250000 / 360000 ≈ 0.694. When SID equals valC, as when
		// both tags are missing, K is infinite in double arithmetic.
		double pow500 = Math.pow(500, 2);

		double K = pow500 / (Math.pow(AGDcnr.valSID[i] - AGDcnr.valC[i], 2));

		if ((indexA == 1) && (indexF == 1) && (indexKvP > 0)) {
			// Locale.ENGLISH keeps a decimal point, so setESAC can parse the text back with
			// Double.parseDouble.
			textuGy[i].setText(String.format(Locale.ENGLISH, "%6.3f",
					(AGDcnr.umMoMo[indexKvP - 1] * K)));
		} else if ((indexA == 1) && (indexF == 2) && (indexKvP > 0)) {
			textuGy[i].setText(String.format(Locale.ENGLISH, "%6.3f",
					(AGDcnr.umMoRh[indexKvP - 1] * K)));
		} else if ((indexA == 2) && (indexF == 2) && (indexKvP > 0)) {
			textuGy[i].setText(String.format(Locale.ENGLISH, "%6.3f",
					(AGDcnr.umRhRh[indexKvP - 1] * K)));
		} else if ((indexA == 2) && (indexF == 3) && (indexKvP > 0)) {
			textuGy[i].setText(String.format(Locale.ENGLISH, "%6.3f",
					(AGDcnr.umRhAl[indexKvP - 1] * K)));
		} else if ((indexA == 3) && (indexF == 2) && (indexKvP > 0)) {
			textuGy[i].setText(String.format(Locale.ENGLISH, "%6.3f",
					(AGDcnr.umWRh[indexKvP - 1] * K)));
		} else if ((indexA == 3) && (indexF == 3) && (indexKvP > 0)) {
			textuGy[i].setText(String.format(Locale.ENGLISH, "%6.3f",
					(AGDcnr.umWAl[indexKvP - 1] * K)));
		}
	}

	/**
	 * ESAK = mAs × uGy/mAs / 1000, e.g. 56 × 100 = 5600 gives "5.600". A non-numeric entry in any
	 * field it parses makes parseDouble throw.
	 */
	public void setESAC(int i) {
		double mAs = Double.parseDouble(textmAs[i].getText());
		double uGy = Double.parseDouble(textuGy[i].getText());

		// The second argument is the row number i + 1, not the kVp choice. Row 0 therefore uses
		// the gf20/cf20 coefficients and row 7 uses gf80/cf80.
		AGDcnr.gFact[i] = calG(Double.parseDouble(textHVL[i].getText()), i + 1);
		AGDcnr.cFact[i] = calC(Double.parseDouble(textHVL[i].getText()), i + 1);
		AGDcnr.sFact[i] = calS(i);
		textESAC[i].setText(String.format(Locale.ENGLISH, "%6.3f", (mAs * uGy)
				/ 1000));
	}

	/**
	 * Evaluates a quadratic a·h² + b·h + c in the HVL, with one coefficient triple chosen by the
	 * index. Indexes 0 and 1 share gf20, and any index outside 0 to 8 gives 0.
	 */
	public double calG(double value, int indexKvP) {
		double result = 0;

		if (indexKvP == 0) {
			result = AGDcnr.gf20[0] * (value * value) + AGDcnr.gf20[1] * value + AGDcnr.gf20[2];
		} else if (indexKvP == 1) {
			result = AGDcnr.gf20[0] * (value * value) + AGDcnr.gf20[1] * value + AGDcnr.gf20[2];
		} else if (indexKvP == 2) {
			result = AGDcnr.gf30[0] * (value * value) + AGDcnr.gf30[1] * value + AGDcnr.gf30[2];
		} else if (indexKvP == 3) {
			result = AGDcnr.gf40[0] * (value * value) + AGDcnr.gf40[1] * value + AGDcnr.gf40[2];
		} else if (indexKvP == 4) {
			result = AGDcnr.gf45[0] * (value * value) + AGDcnr.gf45[1] * value + AGDcnr.gf45[2];
		} else if (indexKvP == 5) {
			result = AGDcnr.gf50[0] * (value * value) + AGDcnr.gf50[1] * value + AGDcnr.gf50[2];
		} else if (indexKvP == 6) {
			result = AGDcnr.gf60[0] * (value * value) + AGDcnr.gf60[1] * value + AGDcnr.gf60[2];
		} else if (indexKvP == 7) {
			result = AGDcnr.gf70[0] * (value * value) + AGDcnr.gf70[1] * value + AGDcnr.gf70[2];
		} else if (indexKvP == 8) {
			result = AGDcnr.gf80[0] * (value * value) + AGDcnr.gf80[1] * value + AGDcnr.gf80[2];
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Same scheme as calG, using the cf coefficient triples.
	 */
	public double calC(double value, int indexKvP) {
		double result = 0;

		if (indexKvP == 0) {
			result = AGDcnr.cf20[0] * (value * value) + AGDcnr.cf20[1] * value + AGDcnr.cf20[2];
		} else if (indexKvP == 1) {
			result = AGDcnr.cf20[0] * (value * value) + AGDcnr.cf20[1] * value + AGDcnr.cf20[2];
		} else if (indexKvP == 2) {
			result = AGDcnr.cf30[0] * (value * value) + AGDcnr.cf30[1] * value + AGDcnr.cf30[2];
		} else if (indexKvP == 3) {
			result = AGDcnr.cf40[0] * (value * value) + AGDcnr.cf40[1] * value + AGDcnr.cf40[2];
		} else if (indexKvP == 4) {
			result = AGDcnr.cf45[0] * (value * value) + AGDcnr.cf45[1] * value + AGDcnr.cf45[2];
		} else if (indexKvP == 5) {
			result = AGDcnr.cf50[0] * (value * value) + AGDcnr.cf50[1] * value + AGDcnr.cf50[2];
		} else if (indexKvP == 6) {
			result = AGDcnr.cf60[0] * (value * value) + AGDcnr.cf60[1] * value + AGDcnr.cf60[2];
		} else if (indexKvP == 7) {
			result = AGDcnr.cf70[0] * (value * value) + AGDcnr.cf70[1] * value + AGDcnr.cf70[2];
		} else if (indexKvP == 8) {
			result = AGDcnr.cf80[0] * (value * value) + AGDcnr.cf80[1] * value + AGDcnr.cf80[2];
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Covers the same six anode/filter pairs as setHVL and ignores kVp; any other pair gives 0.
	 */
	public double calS(int i) {
		int indexA = comboA[i].getSelectedIndex();
		int indexF = comboF[i].getSelectedIndex();
		double result = 0;

		if ((indexA == 1) && (indexF == 1)) {
			result = AGDcnr.sf[0];
		} else if ((indexA == 1) && (indexF == 2)) {
			result = AGDcnr.sf[1];
		} else if ((indexA == 2) && (indexF == 2)) {
			result = AGDcnr.sf[2];
		} else if ((indexA == 2) && (indexF == 3)) {
			result = AGDcnr.sf[3];
		} else if ((indexA == 3) && (indexF == 2)) {
			result = AGDcnr.sf[4];
		} else if ((indexA == 3) && (indexF == 3)) {
			result = AGDcnr.sf[5];
		} else {
			result = 0;
		}
		return result;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Every checked row is recomputed first, so values typed without Enter or a focus change
		// are still used. Hiding the dialog ends the modal block in the constructor.
		if (e.getSource() == butOK) {
			for (int i = 0; i < 8; i++) {
				if (OpenDialog.radio[i].isSelected()) {
					setESAC(i);
				}
			}
			dialogAGD.setVisible(false);
			AGDcnr.resultAGD();
		}
		for (int i = 0; i < 8; i++) {
			if ((e.getSource() == comboA[i]) || (e.getSource() == comboF[i])
					|| (e.getSource() == comboKvP[i])) {
				// The combos first refresh the table-derived fields, then ESAK, which parses them.
				setUM(i);
				setHVL(i);
				setESAC(i);
			} else if ((e.getSource() == textmAs[i]) || (e.getSource() == textuGy[i])) {
				setESAC(i);
			} else if ((e.getSource() == radio[i]) || (e.getSource() == radioC[i])) {
				// calcWithEsac is one global flag, so switching mode in any row switches every
				// built row to match.
				AGDcnr.calcWithEsac = radio[i].isSelected();
				for (int j = 0; j < 8; j++) {
					// only rows of selected images have buttons
					if (radio[j] != null) {
						radio[j].setSelected(AGDcnr.calcWithEsac);
						radioC[j].setSelected(!AGDcnr.calcWithEsac);
					}
				}
			}
		}
	}

	/**
	 * Focus changes repeat the action recomputation, so an edited field is applied even when Enter
	 * is never pressed.
	 */
	@Override
	public void focusGained(FocusEvent e) {
		for (int i = 0; i < 8; i++) {
			if ((e.getSource() == comboA[i]) || (e.getSource() == comboF[i])
					|| (e.getSource() == comboKvP[i])) {
				setUM(i);
				setHVL(i);
				setESAC(i);
			}
		}
		for (int i = 0; i < 8; i++) {
			if ((e.getSource() == textmAs[i]) || (e.getSource() == textuGy[i])) {
				setESAC(i);
			}
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
		for (int i = 0; i < 8; i++) {
			if ((e.getSource() == comboA[i]) || (e.getSource() == comboF[i])
					|| (e.getSource() == comboKvP[i])) {
				setUM(i);
				setHVL(i);
				setESAC(i);
			}
		}
		for (int i = 0; i < 8; i++) {
			if ((e.getSource() == textmAs[i]) || (e.getSource() == textuGy[i])) {
				setESAC(i);
			}
		}
	}
}
