package coq;

import ij.gui.Plot;
import ij.measure.CurveFitter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Scanner;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class CalDQE{

    static int val;
    static int max;
    static double param[];
    static double yValueDQE[];
    static double fitMTF;
    static double q = 1;
    static int ret = 0;
    static int pos = 0;
    static int counter = 0;
    static int poly;
    static int cRow = 0;

	/**
	 * Without a previous text report, only missing MTF or NNPS data is requested. With one, both
	 * files are always requested, so the same acquisition can be recomputed.
	 */
	public static void calculateDQE(){

	//Reset variables in case of a second or more execution
	COQ_.reset();

	//If no txt report of previous analysys for the acquisition is present
	if (COQ_.txtDQE == 0){
	    //If no MTF value already imported
	    if (COQ_.valueMTF == 0){
	      //-1 = cancel, 0 = yes, 1 = no
	      val = JOptionPane.showConfirmDialog(COQ_.frame,"No memorized value. \n Insert MTF value from csv file?", "Compute DQE", JOptionPane.YES_NO_OPTION);
	      //Pressing cancel
	      if (val == JOptionPane.CLOSED_OPTION){
		return;
	      }
	      //Negative answer, return to main window
	      if (val == JOptionPane.NO_OPTION){
		return;
	      }
	      //Affermative answer, open file
	      if (val == JOptionPane.YES_OPTION){
		ret = openMTF();
		if (ret == 0){
		  return;
		}
	      }
	    }
	    //If no NNPS value already imported
	    if (COQ_.valueNNPS == 0){
	      //-1 = cancel, 0 = yes, 1 = no
	      val = JOptionPane.showConfirmDialog(COQ_.frame,"No memorized value. \n Insert NNPS value from csv file?", "Compute DQE", JOptionPane.YES_NO_OPTION);
	      //Pressing cancel
	      if (val == JOptionPane.CLOSED_OPTION){
		return;
	      }
	      //Negative answer, return to main window
	      if (val == JOptionPane.NO_OPTION){
		return;
	      }
	      //Affermative answer, open file
	      if (val == JOptionPane.YES_OPTION){
		ret = openNNPS();
		if (ret == 0){
		  return;
		}
	      }
	    }
	    //If there is a previous report already imported (possibility to
	    //recompute the same acquisition with different fitting/extrapolation
	    //option) ask for a double file import (MTF and NNPS)
	}else{
	    //Import MTF value
	    val = JOptionPane.showConfirmDialog(COQ_.frame,"Insert MTF value from csv file?", "Compute DQE", JOptionPane.YES_NO_OPTION);
	    //Pressing cancel
	    if (val == JOptionPane.CLOSED_OPTION){
	      return;
	    }
	    //Negative answer, return to main window
	    if (val == JOptionPane.NO_OPTION){
	      return;
	    }
	    //Affermative answer, open file
	    if (val == JOptionPane.YES_OPTION){
	      ret = openMTF();
	      if (ret == 0){
		return;
	      }
	    }

	    //Import NNPS value
	    val = JOptionPane.showConfirmDialog(COQ_.frame,"Insert NNPS value from csv file?", "Compute DQE", JOptionPane.YES_NO_OPTION);
	    //Pressing cancel
	    if (val == JOptionPane.CLOSED_OPTION){
	      return;
	    }
	    //Negative answer, return to main window
	    if (val == JOptionPane.NO_OPTION){
	      return;
	    }
	    //Affermative answer, open file
	    if (val == JOptionPane.YES_OPTION){
	      ret = openNNPS();
	      if (ret == 0){
		return;
	      }
	    }
	}

	//Dialog to ask for DQE parameter
	new DialogDQE();
	if (COQ_.close == 1){
	    return;
	}

	//q/x * exposure
	q = COQ_.valueQfratX * COQ_.valueExp;

	poly = 3;

	CurveFitter cf = new CurveFitter(COQ_.xValueMTF,COQ_.yValueMTF);
	cf.doFit(poly);

	param = cf.getParams();

	max = COQ_.xValueNNPS.length;
	yValueDQE = new double[max];

	for (int i=0; i < max; i++){
	    // The MTF fit is evaluated at the NNPS frequencies, so both series share one x grid and
	    // need not be sampled alike.
	    fitMTF = cf.f(param, COQ_.xValueNNPS[i]);

	    // DQE = MTF² / (NNPS · q), with the MTF taken from the fitted curve. For example, MTF 0.8,
	    // NNPS 1e-5 and q 75000 give 0.64 / 0.75 ≈ 0.85.
	    yValueDQE[i] = (fitMTF*fitMTF)/((COQ_.yValueNNPS[i])*q);

	}

	//Ouput prompted into the main rusults table
	COQ_.model.setRowCount(cRow+1);
	COQ_.result.setValueAt("Fitting Type:",cRow,0);
	COQ_.result.setValueAt("y=a+bx^1+cx^2+dx^3+ex^4",cRow,1);
	cRow++;
	COQ_.model.setRowCount(cRow+1);
	COQ_.result.setValueAt("kVp:",cRow,0);
	COQ_.result.setValueAt(""+COQ_.valueKVP,cRow,1);
	cRow++;
	COQ_.model.setRowCount(cRow+1);
	COQ_.result.setValueAt("q/x:",cRow,0);
	COQ_.result.setValueAt(""+COQ_.valueQfratX,cRow,1);
	cRow++;
	COQ_.model.setRowCount(cRow+1);
	COQ_.result.setValueAt("Exposure:",cRow,0);
	COQ_.result.setValueAt(""+COQ_.valueExp,cRow,1);
	cRow++;
	COQ_.model.setRowCount(cRow+1);
	COQ_.result.setValueAt("q:",cRow,0);
	COQ_.result.setValueAt(""+q,cRow,1);
	cRow++;
	cRow++;

	//result table
	COQ_.model.setRowCount(cRow+1);
	COQ_.result.setValueAt("f",cRow,0);
	COQ_.result.setValueAt("DQE val",cRow,1);
	cRow++;

        for (int i=0; i < max; i++){

		COQ_.model.setRowCount(cRow+1);
		// Frequencies use Locale.ENGLISH for a decimal point. DQE values use the default locale.
		COQ_.result.setValueAt(""+ String.format(Locale.ENGLISH,"%5.3f",COQ_.xValueNNPS[i]).trim(),cRow,0);
		COQ_.result.setValueAt(""+ String.format("%4.2e",yValueDQE[i]).trim(),cRow,1);
		cRow++;
        }

	COQ_.xValori = COQ_.xValueNNPS;
	COQ_.yValori = yValueDQE;

	//Display resaults graphically
	COQ_.panelPlotC.remove(COQ_.pimc);
	// The old plot canvas is removed and its image closed before the new plot replaces it.
	COQ_.pimp.close();
	COQ_.pw = new Plot("DQE","lp/mm","DQE",COQ_.xValori,COQ_.yValori);
	COQ_.pw.setSize(COQ_.plotW-20,COQ_.canPlotH);

	// search the higher x value
	double maxX = 0;
        for(int i=0; i< COQ_.xValori.length; i++){
            // The while runs at most once per element. Both maxima start at 0, so all-negative
            // data keeps a limit of 0.
            while (COQ_.xValori[i] > maxX){
                 maxX = COQ_.xValori[i];
            }
        }

	// search the higher y value
	double maxY = 0;

	for(int i=0; i< COQ_.yValori.length; i++){
	    while (COQ_.yValori[i] > maxY){
		 maxY = COQ_.yValori[i];
	    }
	}

	//display results
	COQ_.pw.setLimits(0,maxX,0,maxY);
	COQ_.pimp = COQ_.pw.getImagePlus();
	COQ_.pimc = new ImageCanvas2(COQ_.pimp);
	COQ_.panelPlotC.add(COQ_.pimc);

	//Set again to zero the variables, useful if more elaboration are performed
	//during the same COQ execution
	val = 0;
	max = 0;
	fitMTF = 0;
	pos = 0;
	counter = 0;
	cRow = 0;
    }

    // imports the values of the MTF from a csv file
    public static int openMTF(){

	COQ_.fc.updateUI();
	if (COQ_.fc.showDialog(null, "Open MTF") != JFileChooser.APPROVE_OPTION)
	    return 0;
	File file;
	file = COQ_.fc.getSelectedFile();

	BufferedReader bufferedReader = null;
	try{

	    FileInputStream fis;
	    InputStreamReader isr;

	    fis = new FileInputStream(file);
	    isr = new InputStreamReader(fis);
	    bufferedReader = new BufferedReader(isr);
	    String values = null, xValue, yValue;

	    // count number of lines of the file
	    for(int h = 0; h< 10; h++){
		// The tenth read is the first data line. So counter counts every line from line 10 to the
		// end, and the header is the nine lines before it.
		values = bufferedReader.readLine();
	    }

	    counter = 0;

	    while (values != null) {
		counter++;
		values = bufferedReader.readLine();
	    }

	    bufferedReader.close();

	    fis = new FileInputStream(file);
	    isr = new InputStreamReader(fis);
	    bufferedReader = new BufferedReader(isr);

	    //skip the header
	    for(int h = 0; h< 10; h++){
		values = bufferedReader.readLine();
	    }


	    COQ_.xValueMTF = new double[counter];
	    COQ_.yValueMTF = new double[counter];

	    //import data values into two different arrays
	    pos = 0;

	    while (values != null) {
		// A blank or one-token line makes next() throw, and the whole import reports a read error.
		Scanner sc1 = new Scanner(values).useDelimiter("\\s+");
		xValue = sc1.next();
		yValue = sc1.next();
		COQ_.xValueMTF[pos] = Double.valueOf(xValue);
		COQ_.yValueMTF[pos] = Double.valueOf(yValue);
		pos++;
		values = bufferedReader.readLine();
	    }
	    // chiudo il file
	    bufferedReader.close();
	}catch(Exception e){
	    try{ if (bufferedReader != null) bufferedReader.close(); }catch(Exception c){}
	    JOptionPane.showMessageDialog(null, "Read error!");
	    return 0;
	}
	return 1;
    }


    // imports the values of the NNPS from a csv file
    public static int openNNPS(){

	COQ_.fc.updateUI();
	if (COQ_.fc.showDialog(null, "Open NNPS") != JFileChooser.APPROVE_OPTION)
	    return 0;
	File file;
	file = COQ_.fc.getSelectedFile();

	BufferedReader bufferedReader = null;
	try{

	    FileInputStream fis;
	    InputStreamReader isr;

	    fis = new FileInputStream(file);
	    isr = new InputStreamReader(fis);
	    bufferedReader = new BufferedReader(isr);
	    String values = null;

	    // count number of lines of the file
	    for(int h = 0; h< 13; h++){
		// As for MTF, the header is 12 lines and data starts at line 13.
		values = bufferedReader.readLine();
	    }

	    counter = 0;

	    while (values != null) {
		counter++;
		values = bufferedReader.readLine();
	    }
	    bufferedReader.close();


	    fis = new FileInputStream(file);
	    isr = new InputStreamReader(fis);
	    bufferedReader = new BufferedReader(isr);

	    values = bufferedReader.readLine();
	    values = bufferedReader.readLine();
	    Scanner sc = new Scanner(values).useDelimiter("\\s+");
	    sc.next();
	    // Line 2 holds the combo selection as its second whitespace token. Lines 3 and 4 hold q/x
	    // and exposure after a colon and spaces.
	    COQ_.stringCombo = sc.next();

	    values = bufferedReader.readLine();
	    sc = new Scanner(values).useDelimiter(":\\s+");
	    sc.next();
	    COQ_.valueQfratX = Double.valueOf(sc.next());

	    values = bufferedReader.readLine();
	    sc = new Scanner(values).useDelimiter(":\\s+");
	    sc.next();
	    COQ_.valueExp = Double.valueOf(sc.next());

	    //skip the header
	    for (int h = 0; h< 9; h++){
		// Lines 1 to 4 are already consumed, so nine more reads leave line 13, the first data
		// line, in values.
		values = bufferedReader.readLine();
	    }

	    COQ_.xValueNNPS = new double[counter];
	    COQ_.yValueNNPS = new double[counter];

	    //import data values into two different arrays
	    pos = 0;

	    while (values != null) {
		Scanner sc1 = new Scanner(values).useDelimiter("\\s+");
		String xValue = sc1.next();
		// Only the first and fourth columns are kept: frequency and NNPS.
		sc1.next();
		sc1.next();
		String yValue = sc1.next();
		COQ_.xValueNNPS[pos] = Double.valueOf(xValue);
		COQ_.yValueNNPS[pos] = Double.valueOf(yValue);
		pos++;
		values = bufferedReader.readLine();
	    }
	    // close file
	    bufferedReader.close();
	}catch(Exception e){
	    try{ if (bufferedReader != null) bufferedReader.close(); }catch(Exception c){}
	    JOptionPane.showMessageDialog(null, "Read error!");
	    return 0;
	}
	return 1;
    }
}
