/*
 * Opens image files into the display state kept in static fields of COQ_, and closes images or
 * deletes single slices from them. open takes files from a given path, a JFileChooser or a
 * FileDialog. It reads each file through ImageJ's raw import, ImageJ's own opener, or Bio-Formats
 * when the DICOM header text passes searchCompressed. Every read image then goes through
 * cropImageIfNecessary, which needs COQ_.info set for that same image, and is shown alone in an
 * ImageWindow or joined to a StackWindow whose canvas sits in COQ_.panelImage. COQ_.nImage counts
 * the images shown and decides whether a call starts fresh or appends. COQ_.importLOCI, set by the
 * read step, tells the header parsers whether values follow '=' or ':'.
 */
package coq;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.gui.StackWindow;
import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.io.ImportDialog;
import ij.io.Opener;
import ij.plugin.DICOM;
import ij.plugin.filter.Info;
import ij.process.ImageProcessor;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import loci.formats.FormatException;
import loci.plugins.BF;

public class OpenCloseImage {
	
	/**
	 * Without a given path, the file comes from whichever dialog the settings select.
	 */
	public static void open() {
		open(false, null);
	}

	
	// Open images
	public static void open(boolean importOM, String OMPath) {
		
		// Settings and components are copied into locals: assigning omFiles, omDirectory, info or
		// fi below changes only these locals, not COQ_, while calls on the objects they refer to
		// act on the shared ones.
		int jfc = COQ_.jfc, importVal = COQ_.importVal, modImageStack = COQ_.modImageStack;
		JFileChooser fc = COQ_.fc;
		File[] omFiles = COQ_.omFiles;
		String omDirectory = COQ_.omDirectory, info = COQ_.info;
		JTextField imageTitle= COQ_.imageTitle;
		
		ImageJ imJ = COQ_.imJ;
		JFrame frame = COQ_.frame;
		FileDialog fd = COQ_.fd;
		FileInfo fi = COQ_.fi;
		
		COQ_.panelImage.setVisible(true);
		// The free display area is recomputed on every call from the ImageJ bar and the screen
		// height. Example: a bar 810 wide and 100 high on a 1000-high screen gives 800 by
		// 1000-150-200-10 = 640.
		COQ_.imW=imJ.getWidth()-10;
		COQ_.imH=(COQ_.maxWindow.height-150-imJ.getHeight()*2)-10;
		
		// A given path (importOM) skips every dialog; otherwise jfc 1 picks the multi-file
		// JFileChooser and any other value the single-file FileDialog.
		if (jfc == 1 || importOM) {
			if (importOM) {
				omFiles = new File[] {new File(OMPath).getAbsoluteFile()};
				omDirectory = omFiles[0].getParent()+File.separator;
			}

			if (!importOM) {
				fc.updateUI();
				fc.setMultiSelectionEnabled(true);
				if (fc.showOpenDialog(null)==JFileChooser.APPROVE_OPTION) {
					omFiles = fc.getSelectedFiles();
					// If the chooser returns no files in multi-selection, the single selected file
					// is used instead.
					if(omFiles.length==0) {
						omFiles=new File[1];
						omFiles[0]=fc.getSelectedFile();
					}
					omDirectory=fc.getCurrentDirectory().getPath()+File.separator;
					if (omDirectory== File.separator)
						return;
				}
				else
					return;
			}

			// nImage 0 means nothing is shown, so one file becomes a single image and two or more
			// build a new stack.
			if (COQ_.nImage == 0) {
				if (omFiles.length < 2) {
					if (importOM) {
						COQ_.path = OMPath;
					} else {
						COQ_.path = omDirectory+omFiles[0].getName();
					}

					// importVal 1 reads the file as raw data with settings from ImageJ's import
					// dialog and stores its header text by hand; otherwise openImage chooses the
					// reader and stores it.
					if (importVal == 1) {
						fi = new ImportDialog(omFiles[0].getName(),omDirectory).getFileInfo();
						COQ_.imp = new FileOpener(fi).open(false);
						info = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
						COQ_.dicomInfo[COQ_.nImage] = info;
						COQ_.writeLabel(COQ_.dicomInfo[COQ_.nImage]);
					} else {
						if (!openImage(true)) return;
					}

					COQ_.info = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
					// cropImageIfNecessary parses COQ_.info, so the line above must compute it for
					// this image first.
					cropImageIfNecessary();

					// The image is scaled by the tighter of the two ratios so it fits the area
					// whole. Example: 1000 by 500 in an 800 by 640 area gives ratios 1.25 and
					// 0.78, so magnific is 0.8 and the fitted size 800 by 400.
					if (COQ_.imp.getHeight()/COQ_.imH > COQ_.imp.getWidth()/COQ_.imW) {
						COQ_.magnific = 1/(COQ_.imp.getHeight()/COQ_.imH);
					} else {
						COQ_.magnific = 1/(COQ_.imp.getWidth()/COQ_.imW);
					}
					// imW and imH now hold the fitted size, not the free area. That is why the
					// area is recomputed at the start of every open.
					COQ_.imW = COQ_.imp.getWidth()*COQ_.magnific;
					COQ_.imH = COQ_.imp.getHeight()*COQ_.magnific;
					
					// Canvas and window get the fitted size as their fixed size; the window stays
					// hidden and only the canvas is shown, inside panelImage.
					COQ_.canv= new ImageCanvas2(COQ_.imp);
					COQ_.canv.setMagnification(COQ_.magnific);
					COQ_.canv.setDrawingSize((int)COQ_.imW,(int)COQ_.imH);
					COQ_.canv.setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.canv.setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					
					COQ_.iw = new ImageWindow(COQ_.imp,COQ_.canv);
					COQ_.iw.setLocationAndSize((int)COQ_.imX, (int)COQ_.imY, (int)COQ_.imW, (int)COQ_.imH);
					COQ_.iw.setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.iw.setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.iw.getCanvas().setMagnification(COQ_.magnific);
					COQ_.iw.getCanvas().setDrawingSize((int)COQ_.imW, (int)COQ_.imH);
					COQ_.iw.getCanvas().setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.iw.getCanvas().setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.iw.getCanvas().setLocation(0, 0);
					COQ_.iw.setVisible(false);

					COQ_.panelImage.add(COQ_.canv,0.5f);

					imageTitle.setText(COQ_.iw.getTitle());

					if (importVal == 1) {
						imJ.setVisible(true);
						imJ.setVisible(false);
					}

					// nImage 1 marks one shown image; the next open appends to it and turns it
					// into a stack.
					COQ_.nImage++;
				} else {
					// Open the first file.
					COQ_.path = omDirectory+omFiles[0].getName();
					if (importVal == 1) {
						fi = new ImportDialog(omFiles[0].getName(),omDirectory).getFileInfo();
						COQ_.imp = new FileOpener(fi).open(false);
						info = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
						COQ_.dicomInfo[COQ_.nImage]=info;
						COQ_.writeLabel(COQ_.dicomInfo[COQ_.nImage]);
					} else {
						if (!openImage(true)) return;
					}

					COQ_.info=new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
					cropImageIfNecessary();
					// The first image becomes slice 1 of an empty stack made to its type and size,
					// and nImage counts it.
					COQ_.ims = COQ_.imp.createEmptyStack();
					COQ_.ims.addSlice(COQ_.imp.getTitle(),COQ_.imp.getProcessor());
					COQ_.nImage ++;

					// stack the other images
					COQ_.path=omDirectory+omFiles[1].getName();
					// imp keeps the first image as the size reference for the second file.
					ImagePlus imp = COQ_.imp;

					if (importVal == 1) {
						// Later raw reads reuse the settings chosen in the import dialog for the
						// first file and change only the file name, so every file is read with one
						// layout.
						fi.fileName=omFiles[1].getName();
						COQ_.imp = new FileOpener(fi).open(false);
						COQ_.dicomInfo[COQ_.nImage] = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
						COQ_.writeLabel(COQ_.dicomInfo[COQ_.nImage]);
					} else {
						// A failed second read resets nImage to 0; nothing is shown.
						if (!openImage(true)) {
							COQ_.nImage = 0;
							return;
						}
					}

					COQ_.info = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
					cropImageIfNecessary();

					// Every slice must match the reference size. Without modImageStack the method
					// returns at once, and the first image, not yet shown, is dropped.
					if (COQ_.imp.getHeight()!=imp.getHeight() || COQ_.imp.getWidth()!=imp.getWidth()) {
						// With modImageStack 1 the reference and the new image go to
						// Utility.imageToStack, whose result replaces COQ_.imp before it becomes a
						// slice.
						if (modImageStack == 1)  COQ_.imp = Utility.imageToStack(imp,COQ_.imp);
						else {
							JOptionPane.showMessageDialog(frame,"Impossible to create a Stack!");
							COQ_.nImage = 0;
							return;
						}
					}
					COQ_.ims.addSlice(COQ_.imp.getTitle(),COQ_.imp.getProcessor());

					// The two slices are wrapped in one ImagePlus titled "stack", which is what
					// gets fitted and shown.
					COQ_.imp =  new ImagePlus("stack",COQ_.ims);

					if (COQ_.imp.getHeight()/COQ_.imH > COQ_.imp.getWidth()/COQ_.imW) {
						COQ_.magnific = 1/(COQ_.imp.getHeight()/COQ_.imH);
					} else {
						COQ_.magnific = 1/(COQ_.imp.getWidth()/COQ_.imW);
					}
					COQ_.imW = COQ_.imp.getWidth()*COQ_.magnific;
					COQ_.imH = COQ_.imp.getHeight()*COQ_.magnific;
					
					COQ_.canv= new ImageCanvas2(COQ_.imp);
					COQ_.canv.setMagnification(COQ_.magnific);
					COQ_.canv.setDrawingSize((int)COQ_.imW,(int)COQ_.imH);
					COQ_.canv.setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.canv.setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));

					COQ_.sw  = new StackWindow(COQ_.imp,COQ_.canv);
					COQ_.sw.setLocationAndSize((int)COQ_.imX, (int)COQ_.imY, (int)COQ_.imW, (int)COQ_.imH);
					COQ_.sw.setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.sw.setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.sw.getCanvas().setMagnification(COQ_.magnific);
					COQ_.sw.getCanvas().setDrawingSize((int)COQ_.imW, (int)COQ_.imH);
					COQ_.sw.getCanvas().setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.sw.getCanvas().setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.sw.getCanvas().setLocation(0, 0);
					COQ_.sw.setVisible(false);

					COQ_.panelImage.add(COQ_.canv,0.5f);
					imageTitle.setText(COQ_.sw.getTitle());

					// These two controls are enabled whenever a stack is shown; close disables
					// them again.
					COQ_.imageS.setEnabled(true);
					COQ_.imageD.setEnabled(true);

					COQ_.nImage++;
					// Files from the third on are added straight to COQ_.ims, already shown by sw,
					// each compared with the image read before it (the stack itself for the
					// third). A failed read or a refused size mismatch ends the loop and keeps the
					// slices added so far.
					for (int j=2;j<omFiles.length;j++) {
						ImagePlus imp2 = COQ_.imp;

						COQ_.path=omDirectory+omFiles[j].getName();
						if (importVal == 1) {
							fi.fileName=omFiles[j].getName();
							COQ_.imp = new FileOpener(fi).open(false);
							COQ_.dicomInfo[COQ_.nImage]=new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
							COQ_.writeLabel(COQ_.dicomInfo[COQ_.nImage]);
						} else {
							if (!openImage(true)) break;
						}

						COQ_.info = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
						cropImageIfNecessary();

						if (COQ_.imp.getHeight()!=imp2.getHeight() || COQ_.imp.getWidth()!=imp2.getWidth()) {
							if (modImageStack == 1)  COQ_.imp = Utility.imageToStack(imp2,COQ_.imp);
							else {
								JOptionPane.showMessageDialog(frame,"Impossible to create a Stack!");
								break;
							}
						}
						COQ_.ims.addSlice(COQ_.imp.getTitle(),COQ_.imp.getProcessor());
						COQ_.nImage++;
					}					
				}
			} else {
				// Open an additional image, a stack of an additional image or an additional stack of images
				ImagePlus imp = WindowManager.getCurrentImage();

				// imp, the image ImageJ reports as current, is the size reference for the first
				// new file.
				if (importOM) {
					COQ_.path = OMPath;					
				} else {
					COQ_.path = omDirectory+omFiles[0].getName();
				}

				if (importVal == 1) {
					fi = new ImportDialog(omFiles[0].getName(),omDirectory).getFileInfo();
					COQ_.imp = new FileOpener(fi).open(false);
					COQ_.dicomInfo[COQ_.nImage] = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
				} else {
					if (!openImage(false)) return;
				}
				COQ_.info=new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
				cropImageIfNecessary();

				// A mismatch without modImageStack puts the shown image back in COQ_.imp and adds
				// nothing.
				if (COQ_.imp.getHeight()!=imp.getHeight() || COQ_.imp.getWidth()!=imp.getWidth()) {
					if (modImageStack == 1) {
						COQ_.imp = Utility.imageToStack(imp,COQ_.imp);
					} else {
						JOptionPane.showMessageDialog(frame,"Impossible to create a Stack!");
						COQ_.imp = imp;
						return;
					}
				}

				// With one image shown, it and the new file become a two-slice stack: the single
				// window is closed and its canvas removed before the StackWindow and its new
				// canvas take their place.
				if (COQ_.nImage == 1) {
					COQ_.ims = imp.createEmptyStack();
					COQ_.ims.addSlice(imp.getTitle(),imp.getProcessor());

					COQ_.iw.close();
					COQ_.panelImage.remove(COQ_.canv);

					COQ_.ims.addSlice(COQ_.imp.getTitle(),COQ_.imp.getProcessor());

					COQ_.imp =  new ImagePlus("stack",COQ_.ims);
					if (COQ_.imp.getHeight()/COQ_.imH > COQ_.imp.getWidth()/COQ_.imW) {
						COQ_.magnific = 1/(COQ_.imp.getHeight()/COQ_.imH);
					} else {
						COQ_.magnific = 1/(COQ_.imp.getWidth()/COQ_.imW);
					}
					COQ_.imW = COQ_.imp.getWidth()*COQ_.magnific;
					COQ_.imH = COQ_.imp.getHeight()*COQ_.magnific;
					COQ_.canv= new ImageCanvas2(COQ_.imp);
					COQ_.canv.setMagnification(COQ_.magnific);
					COQ_.canv.setDrawingSize((int)COQ_.imW,(int)COQ_.imH);
					COQ_.canv.setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.canv.setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));

					COQ_.sw  = new StackWindow(COQ_.imp,COQ_.canv);
					COQ_.sw.setLocationAndSize((int)COQ_.imX, (int)COQ_.imY, (int)COQ_.imW, (int)COQ_.imH);
					COQ_.sw.setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.sw.setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.sw.getCanvas().setMagnification(COQ_.magnific);
					COQ_.sw.getCanvas().setDrawingSize((int)COQ_.imW, (int)COQ_.imH);
					COQ_.sw.getCanvas().setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.sw.getCanvas().setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.sw.getCanvas().setLocation(0, 0);
	
					COQ_.sw.setVisible(false);

					COQ_.panelImage.add(COQ_.canv,0.5f);
					imageTitle.setText(COQ_.sw.getTitle());
					COQ_.imageS.setEnabled(true);
					COQ_.imageD.setEnabled(true);
					COQ_.nImage++;

					// The remaining chosen files are appended one by one, each checked against the
					// image read before it; a failure ends the loop.
					if (omFiles.length > 1) {
						for (int j=1;j<omFiles.length;j++) {
							ImagePlus imp2 = COQ_.imp;

							COQ_.path=omDirectory+omFiles[j].getName();
							if (importVal == 1) {
								fi.fileName=omFiles[j].getName();
								COQ_.imp = new FileOpener(fi).open(false);
								COQ_.dicomInfo[COQ_.nImage] = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
							} else {
								if (!openImage(false)) break;
							}
							COQ_.info = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
							cropImageIfNecessary();

							if (COQ_.imp.getHeight()!=imp2.getHeight() || COQ_.imp.getWidth()!=imp2.getWidth()) {
								if (modImageStack == 1) {
									COQ_.imp = Utility.imageToStack(imp2,COQ_.imp);
								} else {
									JOptionPane.showMessageDialog(frame,"Impossible to create a Stack!");
									break;
								}
							}

							COQ_.ims.addSlice(COQ_.imp.getTitle(),COQ_.imp.getProcessor());
							COQ_.nImage++;
						}
					}
				} else {
					// With a stack already shown, the chosen files become extra slices of COQ_.ims
					// and nImage counts each one; no new window is made.
					ImagePlus imp2=COQ_.imp;

					if (importOM) {
						COQ_.path = OMPath;
					} else {
						COQ_.path = omDirectory+omFiles[0].getName();
					}

					if (importVal == 1) {
						fi.fileName=omFiles[0].getName();
						COQ_.imp = new FileOpener(fi).open(false);
						COQ_.dicomInfo[COQ_.nImage] = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
					} else {
						if (!openImage(false)) return;
					}

					COQ_.info = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
					cropImageIfNecessary();

					if (COQ_.imp.getHeight()!=imp2.getHeight() || COQ_.imp.getWidth()!=imp2.getWidth()) {
						if (modImageStack == 1) {
							COQ_.imp = Utility.imageToStack(imp2, COQ_.imp);
						} else {
							JOptionPane.showMessageDialog(frame,"Impossible to create a Stack!");
							return;
						}
					}

					COQ_.ims.addSlice(COQ_.imp.getTitle(),COQ_.imp.getProcessor());
					COQ_.nImage++;

					for (int j=1;j<omFiles.length;j++) {
						ImagePlus imp3 = COQ_.imp;

						COQ_.path=omDirectory+omFiles[j].getName();
						if (importVal == 1) {
							fi.fileName=omFiles[j].getName();
							COQ_.imp = new FileOpener(fi).open(false);
							COQ_.dicomInfo[COQ_.nImage] = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
						} else {
							if (!openImage(false)) break;
						}
						COQ_.info = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
						cropImageIfNecessary();

						if (COQ_.imp.getHeight()!=imp3.getHeight() || COQ_.imp.getWidth()!=imp3.getWidth()) {
							if (modImageStack == 1) {
								COQ_.imp = Utility.imageToStack(imp3,COQ_.imp);
							} else {
								JOptionPane.showMessageDialog(frame,"Impossible to create a Stack!");
								break;
							}
						}

						COQ_.ims.addSlice(COQ_.imp.getTitle(),COQ_.imp.getProcessor());
						COQ_.nImage++;
					}
				}
			}
		}
		else
		{

			// The FileDialog path handles one file; a cancelled dialog leaves getFile null and
			// nothing changes.
			fd.setVisible(true);
			if(fd.getFile() == null)
				return;
			COQ_.path = fd.getDirectory()+fd.getFile();
			if (COQ_.nImage == 0) {
				if (importVal == 1) {
					fi = new ImportDialog(fd.getFile(),fd.getDirectory()).getFileInfo();
					COQ_.imp = new FileOpener(fi).open(false);					
					info = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
					COQ_.dicomInfo[COQ_.nImage]=info;
					COQ_.writeLabel(COQ_.dicomInfo[COQ_.nImage]);
				} else {
					if (!openImage(true)) return;
				}
				COQ_.info = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
				cropImageIfNecessary();
				// A null processor means the file gave no image: the title field says so and
				// nImage stays 0.
				if (COQ_.imp.getProcessor() != null) {
					// A one-slice file is shown alone, while a multi-slice file is used as the
					// stack directly and nImage takes its slice count, e.g. 12 for a 12-slice
					// file. If the crop tags were present, the crop above has already reduced the
					// file to one image.
					if (COQ_.imp.getImageStackSize() == 1) {

						COQ_.nImage++;

						if (COQ_.imp.getHeight()/COQ_.imH > COQ_.imp.getWidth()/COQ_.imW) {
							COQ_.magnific = 1/(COQ_.imp.getHeight()/COQ_.imH);
						} else {
							COQ_.magnific = 1/(COQ_.imp.getWidth()/COQ_.imW);
						}
						COQ_.imW = COQ_.imp.getWidth()*COQ_.magnific;
						COQ_.imH = COQ_.imp.getHeight()*COQ_.magnific;
						COQ_.canv= new ImageCanvas2(COQ_.imp);
						COQ_.canv.setMagnification(COQ_.magnific);
						COQ_.canv.setDrawingSize((int)COQ_.imW,(int)COQ_.imH);
						COQ_.canv.setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
						COQ_.canv.setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));

						COQ_.iw = new ImageWindow(COQ_.imp, COQ_.canv);
						COQ_.iw.setLocationAndSize((int)COQ_.imX, (int)COQ_.imY, (int)COQ_.imW, (int)COQ_.imH);
						COQ_.iw.setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
						COQ_.iw.setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
						COQ_.iw.getCanvas().setMagnification(COQ_.magnific);
						COQ_.iw.getCanvas().setDrawingSize((int)COQ_.imW, (int)COQ_.imH);
						COQ_.iw.getCanvas().setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
						COQ_.iw.getCanvas().setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
						COQ_.iw.getCanvas().setLocation(0, 0);
						COQ_.iw.setVisible(false);

						COQ_.panelImage.add(COQ_.canv, 0.5f);
						imageTitle.setText(COQ_.iw.getTitle());
					} else {

						COQ_.ims = COQ_.imp.getStack();
						COQ_.imp = new ImagePlus("stack", COQ_.ims);
						COQ_.nImage = COQ_.imp.getStackSize();

						if (COQ_.imp.getHeight()/COQ_.imH > COQ_.imp.getWidth()/COQ_.imW) {
							COQ_.magnific = 1/(COQ_.imp.getHeight()/COQ_.imH);
						} else {
							COQ_.magnific = 1/(COQ_.imp.getWidth()/COQ_.imW);
						}
						COQ_.imW = COQ_.imp.getWidth()*COQ_.magnific;
						COQ_.imH = COQ_.imp.getHeight()*COQ_.magnific;
						COQ_.canv= new ImageCanvas2(COQ_.imp);
						COQ_.canv.setMagnification(COQ_.magnific);
						COQ_.canv.setDrawingSize((int)COQ_.imW,(int)COQ_.imH);
						COQ_.canv.setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
						COQ_.canv.setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));

						COQ_.sw  = new StackWindow(COQ_.imp,COQ_.canv);
						COQ_.sw.setLocationAndSize((int)COQ_.imX, (int)COQ_.imY, (int)COQ_.imW, (int)COQ_.imH);
						COQ_.sw.setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
						COQ_.sw.setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
						COQ_.sw.getCanvas().setMagnification(COQ_.magnific);
						COQ_.sw.getCanvas().setDrawingSize((int)COQ_.imW, (int)COQ_.imH);
						COQ_.sw.getCanvas().setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
						COQ_.sw.getCanvas().setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
						COQ_.sw.getCanvas().setLocation(0, 0);
						COQ_.sw.setVisible(false);
						imageTitle.setText(COQ_.sw.getTitle());
						COQ_.panelImage.add(COQ_.canv);
						COQ_.imageS.setEnabled(true);
						COQ_.imageD.setEnabled(true);
					}
				} else {
					imageTitle.setText("No valid Image!");
				}

			} else {
				// Open an additional Image
				ImagePlus imp = WindowManager.getCurrentImage();

				if (importVal == 1) {
					fi = new ImportDialog(fd.getFile(),fd.getDirectory()).getFileInfo();
					COQ_.imp = new FileOpener(fi).open(false);
					COQ_.dicomInfo[COQ_.nImage] = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
				} else {
					if (!openImage(false)) return;
				}

				COQ_.info = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
				cropImageIfNecessary();

				// The image ImageJ reports as current is the size reference for the added file.
				if (COQ_.imp.getHeight()!=imp.getHeight() || COQ_.imp.getWidth()!=imp.getWidth()) {
					if (modImageStack == 1) {
						COQ_.imp = Utility.imageToStack(imp,COQ_.imp);
					} else {
						// On a mismatch without modImageStack the user chooses: No keeps what is
						// shown, Yes closes the current window and shows the new file alone, with
						// nImage and index back to 1.
						if (JOptionPane.showConfirmDialog(frame, "Impossible to create a Stack. \n I close the current image?","Open...",JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
							COQ_.imp = imp;
							return;
						} 
						// nImage above 1 means a StackWindow is open, so that window is closed and
						// the stack controls disabled.
						if (COQ_.nImage > 1) {
							COQ_.sw.close();
							COQ_.imageS.setEnabled(false);
							COQ_.imageD.setEnabled(false);
						} else {
							COQ_.iw.close();
						}
						COQ_.panelImage.remove(COQ_.canv);
						COQ_.nImage = 1;
						COQ_.index = 1;
						if (COQ_.imp.getHeight()/COQ_.imH > COQ_.imp.getWidth()/COQ_.imW) {
							COQ_.magnific = 1/(COQ_.imp.getHeight()/COQ_.imH);
						} else {
							COQ_.magnific = 1/(COQ_.imp.getWidth()/COQ_.imW);
						}
						COQ_.imW = COQ_.imp.getWidth()*COQ_.magnific;
						COQ_.imH = COQ_.imp.getHeight()*COQ_.magnific;
						COQ_.canv= new ImageCanvas2(COQ_.imp);
						COQ_.canv.setMagnification(COQ_.magnific);
						COQ_.canv.setDrawingSize((int)COQ_.imW,(int)COQ_.imH);
						COQ_.canv.setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
						COQ_.canv.setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));

						COQ_.iw = new ImageWindow(COQ_.imp,COQ_.canv);
						COQ_.iw.setLocationAndSize((int)COQ_.imX, (int)COQ_.imY, (int)COQ_.imW, (int)COQ_.imH);
						COQ_.iw.setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
						COQ_.iw.setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
						COQ_.iw.getCanvas().setMagnification(COQ_.magnific);
						COQ_.iw.getCanvas().setDrawingSize((int)COQ_.imW, (int)COQ_.imH);
						COQ_.iw.getCanvas().setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
						COQ_.iw.getCanvas().setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
						COQ_.iw.getCanvas().setLocation(0, 0);
						COQ_.iw.setVisible(false);

						COQ_.panelImage.add(COQ_.canv,0.5f);
						imageTitle.setText(COQ_.iw.getTitle());
						return;
					}
				}

				// A second image turns the single image into a two-slice stack; with a stack
				// already shown the file is just appended to COQ_.ims.
				if (COQ_.nImage == 1) {
					COQ_.ims = imp.createEmptyStack();
					COQ_.ims.addSlice(imp.getTitle(), imp.getProcessor());
					COQ_.iw.close();
					COQ_.panelImage.remove(COQ_.canv);
					COQ_.ims.addSlice(COQ_.imp.getTitle(), COQ_.imp.getProcessor());

					COQ_.imp = new ImagePlus("stack",COQ_.ims);

					if (COQ_.imp.getHeight()/COQ_.imH > COQ_.imp.getWidth()/COQ_.imW) {
						COQ_.magnific = 1/(COQ_.imp.getHeight()/COQ_.imH);
					} else {
						COQ_.magnific = 1/(COQ_.imp.getWidth()/COQ_.imW);
					}
					COQ_.imW = COQ_.imp.getWidth()*COQ_.magnific;
					COQ_.imH = COQ_.imp.getHeight()*COQ_.magnific;

					COQ_.canv = new ImageCanvas2(COQ_.imp);
					COQ_.canv.setMagnification(COQ_.magnific);
					COQ_.canv.setDrawingSize((int)COQ_.imW, (int)COQ_.imH);
					COQ_.canv.setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.canv.setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));

					COQ_.sw = new StackWindow(COQ_.imp, COQ_.canv);
					COQ_.sw.setLocationAndSize((int)COQ_.imX, (int)COQ_.imY, (int)COQ_.imW, (int)COQ_.imH);
					COQ_.sw.setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.sw.setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.sw.getCanvas().setMagnification(COQ_.magnific);
					COQ_.sw.getCanvas().setDrawingSize((int)COQ_.imW,(int)COQ_.imH);
					COQ_.sw.getCanvas().setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.sw.getCanvas().setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
					COQ_.sw.getCanvas().setLocation(0, 0);
					COQ_.sw.setVisible(false);
					imageTitle.setText(COQ_.sw.getTitle());
					COQ_.panelImage.add(COQ_.canv);
					COQ_.imageS.setEnabled(true);
					COQ_.imageD.setEnabled(true);
				} else {
					COQ_.ims.addSlice(COQ_.imp.getTitle(),COQ_.imp.getProcessor());
				}
				COQ_.nImage++;
			}
		}
		// The loops above leave COQ_.imp on the last file read: a stack is shown by its window's image.
		if (COQ_.nImage > 1) COQ_.imp = COQ_.sw.getImagePlus();
	}

	// Close image
	public static void close() {
		// delCurSlice 1 with a stack shown removes only the current slice; anything else closes
		// the whole image.
		if(COQ_.delCurSlice == 1  && COQ_.nImage > 1) {
			COQ_.ims = COQ_.imp.getStack();
			COQ_.index = COQ_.imp.getCurrentSlice();
			int size = COQ_.imp.getNSlices();

			// delete current slice, and its header text
			COQ_.ims.deleteSlice(COQ_.index);
			// dicomInfo holds slice k's header text at slot k-1, so entries after the deleted
			// slice move down one. Example: 4 images, slice 2 deleted: slots 2 and 3 move to 1 and
			// 2, and slot 3 keeps its old text.
			System.arraycopy(COQ_.dicomInfo, COQ_.index, COQ_.dicomInfo, COQ_.index-1, COQ_.nImage-COQ_.index);
			size--;

			// Update title
			if (COQ_.ims.getSize()==1) {
				String label = COQ_.ims.getSliceLabel(1);
				if (label!=null)
					COQ_.imp.setProperty("Label", label);
			}
			COQ_.imp.setStack(null, COQ_.ims);
			// The index is held at 1 or more so setSlice gets a valid slice number.
			if (COQ_.index<2)
				COQ_.index = 1;
			COQ_.imp.setSlice(COQ_.index);
			COQ_.imp.unlock();

			COQ_.nImage--;

			// Down to one slice, that slice is shown alone in a new ImageWindow at the existing
			// magnification and fitted size, and the stack window is closed last.
			if (COQ_.nImage==1) {
				COQ_.imp = new ImagePlus(COQ_.ims.getSliceLabel(1),COQ_.ims.getProcessor(1));
				COQ_.index = 1;

				COQ_.imageS.setEnabled(false);
				COQ_.imageD.setEnabled(false);

				COQ_.panelImage.remove(COQ_.canv);

				COQ_.canv = new ImageCanvas2(COQ_.imp);
				COQ_.canv.setDrawingSize((int)COQ_.imW,(int)COQ_.imH);
				
				COQ_.iw = new ImageWindow(COQ_.imp, COQ_.canv);
				COQ_.iw.setLocationAndSize((int)COQ_.imX, (int)COQ_.imY, (int)COQ_.imW, (int)COQ_.imH);
				COQ_.iw.setMinimumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
				COQ_.iw.setMaximumSize(new Dimension((int)COQ_.imW, (int)COQ_.imH));
				COQ_.iw.getCanvas().setMagnification(COQ_.magnific);
				COQ_.iw.getCanvas().setDrawingSize((int)COQ_.imW, (int)COQ_.imH);
				COQ_.iw.setVisible(false);

				COQ_.panelImage.add(COQ_.canv,0.0f);

				COQ_.imageTitle.setText(COQ_.iw.getTitle());
				COQ_.sw.close();
			} else {
				// Deleting the last slice moves to the new last one. Example: 3 slices with slice
				// 3 deleted gives index 2 and a title ending "(2/2)".
				if (COQ_.index>size)
					COQ_.index = size;
				COQ_.imp.setSlice(COQ_.index);
				COQ_.sw.showSlice(COQ_.index);
				COQ_.imageTitle.setText(COQ_.ims.getSliceLabel(COQ_.index)+" ("+COQ_.index+"/"+COQ_.imp.getNSlices()+")");
			}
		} else {
			// Which window to close follows nImage: above 1 means the StackWindow.
			if (COQ_.nImage > 1) {
				COQ_.sw.close();
				COQ_.imageS.setEnabled(false);
				COQ_.imageD.setEnabled(false);
			} else {
				COQ_.iw.close();
			}

			COQ_.panelImage.remove(COQ_.canv);
			// With nImage at 0, the next open starts a new image instead of adding to this one; a
			// new stack shows its first slice.
			COQ_.nImage = 0;
			COQ_.index = 1;
			COQ_.imageTitle.setText(" Titled  of  image "); 
		}
	}

	
	// Apertura file compressi
	public static int openLoci(boolean doLabel) {
		// Reads COQ_.path with Bio-Formats; if the file yields several images the loop leaves the
		// last in COQ_.imp, and an empty result keeps the previous image. importLOCI 1 tells the
		// header parsers that values follow '='. Returns 1 on success and 0 after reporting a
		// FormatException or IOException; other exceptions reach the caller.
		try {
			ImagePlus[] imps = BF.openImagePlus(COQ_.path);
			int len =imps.length;
			for(int i=0; i<len; i++) {
				COQ_.imp = imps[i];
			}
			COQ_.info = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
			COQ_.dicomInfo[COQ_.nImage]=COQ_.info;
			COQ_.importLOCI = 1;
			if(doLabel)
				COQ_.writeLabel(COQ_.dicomInfo[COQ_.nImage]);
			return 1;
		} catch (FormatException e) {
			 IJ.error("Sorry, an error occurred: " + e.getMessage());
			 return 0;
		} catch (IOException e) {
			 IJ.error("Sorry, an error occurred: " + e.getMessage());
			 return 0;
		}
	}

	
	/**
	 * Finds tag 0002,0010 in the header text and takes its value: the text after the next
	 * separator up to the end of that line, trimmed. The separator is '=' after a Bio-Formats read
	 * and ':' otherwise. The file counts as compressed when that value contains "1.2.4" or
	 * "1.2.5"; without the tag the answer is false.
	 */
	public static boolean searchCompressed(String info) {
		int index;
		String tag="0002,0010",s;
		index=info.indexOf(tag);
		if (index>=0) {
			if (COQ_.importLOCI == 1) {
				index=info.indexOf('=', index);
			} else {
				index=info.indexOf(':', index);
			}
			s=info.substring(index+1, info.indexOf('\n',index)).trim();

			if (s.indexOf("1.2.4")>-1) return true; 
			if (s.indexOf("1.2.5")>-1) return true;
		}
		return false;
	}

	// Apertura file semplici e delegazione alla parte compressa
	public static boolean openImage(boolean doLabel) {
		DICOM dicom;
		// importLOCI is reset first, so that an earlier Bio-Formats read does not make the parsers
		// look for '=' in an ImageJ header.
		COQ_.importLOCI = 0;

		boolean compressed = false;

		Opener o = new Opener();
		int type;
		type = o.getFileType(COQ_.path);

		// Only DICOM files are checked for compression; every other type goes to ImageJ's
		// ImagePlus(path) opener.
		if (type == Opener.DICOM || type == Opener.TIFF_AND_DICOM) {
			dicom = new DICOM();
			COQ_.info = dicom.getInfo(COQ_.path);
			compressed = searchCompressed(COQ_.info);
		}

		if (compressed) {
			// On failure openLoci has already reported the error, COQ_.imp is left as it was, and
			// the caller opens nothing more.
			if (openLoci(doLabel) == 0) {
				return false;
			}
		} else {
			// The header text is stored at slot nImage of dicomInfo, the slot of the slice this
			// image will fill.
			COQ_.imp = new ImagePlus(COQ_.path);
			COQ_.info = new Info().getImageInfo(COQ_.imp, COQ_.imp.getProcessor());
			COQ_.dicomInfo[COQ_.nImage]=COQ_.info;

			if(doLabel)
				COQ_.writeLabel(COQ_.dicomInfo[COQ_.nImage]);
		}
		return true;
	}

	
	/**
	 * When COQ_.info has tag 0018,1600, reads four values from tags 0018,1602, 0018,1604,
	 * 0018,1606 and 0018,1608 and crops COQ_.imp to x = first, w = second - x, y = third, h =
	 * fourth - y. Example: 10, 500, 20 and 400 give a 490 by 380 region at (10, 20). A missing
	 * later tag leaves the image uncropped, and a value that is not an integer throws
	 * NumberFormatException to the caller.
	 */
	public static void cropImageIfNecessary() {
		if (COQ_.info.indexOf("0018,1600") < 0)
			return;

		int index,x,y,w,h;
		String tag="0018,1602",s,s0;
		s0 = COQ_.info;
		index=s0.indexOf(tag);
		if (index >= 0) {
			if (COQ_.importLOCI == 1) {
				index=s0.indexOf('=', index);
			} else {
				index=s0.indexOf(':', index);
			}
			// Each value is the text after the first separator following the tag, up to the end of
			// that line, trimmed.
			s=s0.substring(index+1, s0.indexOf('\n',index)).trim();
			x=Integer.parseInt(s);

			tag="0018,1604";
			// The later tags are searched from the start of the text, not from the previous match.
			index=s0.indexOf(tag,0);
			if (index >= 0) {
				if (COQ_.importLOCI == 1) {
					index=s0.indexOf('=', index);
				} else {
					index=s0.indexOf(':', index);
				}
				s=s0.substring(index+1, s0.indexOf('\n',index)).trim();
				w=Integer.parseInt(s)-x;
			} else {
				return;
			}

			tag="0018,1606";
			index=s0.indexOf(tag,0);
			if (index >= 0) {	    
				if (COQ_.importLOCI == 1) {
					index=s0.indexOf('=', index);
				} else {
					index=s0.indexOf(':', index);
				}
				s=s0.substring(index+1, s0.indexOf('\n',index)).trim();
				y=Integer.parseInt(s);
			} else {
				return;
			}

			tag="0018,1608";
			index=s0.indexOf(tag,0);
			if (index >= 0) {    
				if (COQ_.importLOCI == 1) {
					index=s0.indexOf('=', index);
				} else {
					index=s0.indexOf(':', index);
				}
				s=s0.substring(index+1, s0.indexOf('\n',index)).trim();
				h=Integer.parseInt(s)-y;
			} else {
				return;
			}

			// The crop uses only the current processor, and the new ImagePlus keeps just the
			// title, so a multi-slice image becomes a single image.
			ImageProcessor ip2 = COQ_.imp.getProcessor();
			ip2.setRoi(x,y,w,h);
			ip2 = ip2.crop();
			String nome = COQ_.imp.getTitle();
			COQ_.imp = new ImagePlus(nome,ip2);
		} else {
			return;
		}
	}
}
