/*
 * Exercises opening, browsing and closing images through OpenCloseImage, checking the static COQ_
 * fields and widgets after each step. Files are chosen by answering the Open dialog from a helper
 * thread. The imageD and imageS buttons step forward and back through the slices. The delCurSlice,
 * modImageStack and importVal flags change what close and open do, and cleanup resets them before
 * closing anything still open. Adding files to an open image, cropping by shutter tags, refusing
 * files that cannot stack, and raw import by path are each covered.
 */
package coq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Open, browse and Close, through OpenCloseImage as the main window joins it. */
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class OpenCloseImageTest {

	@TempDir
	File dir;

	/**
	 * a and b are both 40 x 30 but have pixel values 10 and 20 and different header lines. A slice
	 * can therefore be identified by either.
	 */
	File a, b;

	@BeforeEach
	void images() {
		Gui.start();
		a = Gui.tiff(dir, "a", 40, 30, "0018,1164  Imager Pixel Spacing: 0.1\\0.1\nfirst header\n", (x, y) -> 10);
		b = Gui.tiff(dir, "b", 40, 30, "0018,1164  Imager Pixel Spacing: 0.1\\0.1\nsecond header\n", (x, y) -> 20);
	}

	@AfterEach
	void clean() {
		// The flags are cleared first, so that close removes the whole image rather than one
		// slice. Close runs only when something is open.
		COQ_.modImageStack = 0;
		COQ_.importVal = 0;
		COQ_.delCurSlice = 0;
		if (COQ_.nImage > 0)
			OpenCloseImage.close();
		Gui.noDialog();
	}

	void openBoth() throws Exception {
		open(a, b);
	}

	/**
	 * The answering thread must start before open, which blocks on the dialog, and it is joined
	 * once open returns.
	 */
	void open(File... files) throws Exception {
		Thread t = Gui.answer(Gui.step("Open", Gui.files(files)));
		OpenCloseImage.open();
		Gui.done(t);
	}

	@Test
	void twoFilesOpenAsAStackAndBrowse() throws Exception {
		openBoth();
		assertEquals(2, COQ_.nImage);
		assertEquals(2, COQ_.imp.getStackSize());
		assertTrue(COQ_.imageD.isEnabled());
		// Stepping forward from slice 1 makes b current: index 2, pixel value 20, title "b.tif
		// (2/2)".
		COQ_.imageD.doClick();
		assertEquals(2, COQ_.index);
		assertEquals(20, COQ_.imp.getProcessor().getPixelValue(5, 5), 0);
		assertEquals("b.tif (2/2)", COQ_.imageTitle.getText());
		assertTrue(COQ_.labelText.getText().contains("second header"));
		COQ_.imageS.doClick();
		assertTrue(COQ_.labelText.getText().contains("first header"));
		// the slice deleted takes its header along
		COQ_.delCurSlice = 1;
		// imageS made slice 1 (a) current, so this close removes a. b is left with value 20, and
		// its header moves to dicomInfo[0].
		OpenCloseImage.close();
		assertEquals(20, COQ_.imp.getProcessor().getPixelValue(5, 5), 0);
		assertTrue(COQ_.dicomInfo[0].contains("second header"));
		COQ_.delCurSlice = 0;
		// With the flag cleared, close removes the whole stack and disables the browse button.
		OpenCloseImage.close();
		assertEquals(0, COQ_.nImage);
		assertFalse(COQ_.imageD.isEnabled());
	}

	@Test
	void addedImageJoinsTheStackAndCloseRemovesOnlyTheCurrentSlice() throws Exception {
		openBoth();
		// c has the same 40 x 30 size, so it is appended as a third slice even though it has no
		// spacing tag.
		File c = Gui.tiff(dir, "c", 40, 30, "third header\n", (x, y) -> 30);
		Thread t = Gui.answer(Gui.step("Open", Gui.files(c)));
		OpenCloseImage.open();
		Gui.done(t);
		assertEquals(3, COQ_.nImage);
		COQ_.imageD.doClick();
		COQ_.imageD.doClick();
		assertEquals("c.tif (3/3)", COQ_.imageTitle.getText());
		assertTrue(COQ_.labelText.getText().contains("third header"));
		COQ_.delCurSlice = 1;
		// Removing slice 3 leaves b current. The next close, with delCurSlice still set, removes
		// b, leaving a with value 10.
		OpenCloseImage.close();
		assertEquals(2, COQ_.nImage);
		assertEquals(2, COQ_.imp.getStackSize());
		assertEquals("b.tif (2/2)", COQ_.imageTitle.getText());
		OpenCloseImage.close();
		assertEquals(1, COQ_.nImage);
		assertEquals(10, COQ_.imp.getProcessor().getPixelValue(5, 5), 0);
		// the single image keeps the stack's fitted magnification
		assertEquals(COQ_.magnific, COQ_.canv.getMagnification(), 1e-9);
		COQ_.delCurSlice = 0;
		OpenCloseImage.close();
		assertEquals(0, COQ_.nImage);
		// a new stack starts at its first slice
		openBoth();
		COQ_.imageD.doClick();
		assertEquals("b.tif (2/2)", COQ_.imageTitle.getText());
	}

	@Test
	void filesAddedToOneImageAreEachCroppedByTheirTags() throws Exception {
		open(a);
		// 50 x 40 pixels: 99 inside the shutter x 5-45, y 5-35, 0 outside
		String tags = "0018,1600  Shutter Shape: RECTANGULAR\n0018,1602  Shutter Left Vertical Edge: 5\n"
				+ "0018,1604  Shutter Right Vertical Edge: 45\n0018,1606  Shutter Upper Horizontal Edge: 5\n"
				+ "0018,1608  Shutter Lower Horizontal Edge: 35\n";
		Gui.Pixel f = (x, y) -> x >= 5 && x < 45 && y >= 5 && y < 35 ? 99 : 0;
		// With this flag, each added 50 x 40 file is cropped to its shutter rectangle: 45 − 5 = 40
		// by 35 − 5 = 30, a's size. Pixel (0, 0) of each file then reads 99.
		COQ_.modImageStack = 1;
		open(Gui.tiff(dir, "c", 50, 40, tags, f), Gui.tiff(dir, "d", 50, 40, tags, f));
		assertEquals(3, COQ_.nImage);
		for (int i = 2; i <= 3; i++) {
			COQ_.showSlice(i);
			assertEquals(99, COQ_.imp.getProcessor().getPixelValue(0, 0), 0);
		}
	}

	@Test
	void aFileThatCannotStackIsNeitherShownNorMeasured() throws Exception {
		// c is 50 x 40, unlike a and b. Opening a with c keeps nothing. Opening a, b and c keeps a
		// 2-slice stack. Adding c alone leaves that stack unchanged.
		File c = Gui.tiff(dir, "c", 50, 40, "", (x, y) -> 30);
		openRefused(a, c);
		assertEquals(0, COQ_.nImage);
		openRefused(a, b, c);
		assertEquals(2, COQ_.nImage);
		assertEquals(2, COQ_.imp.getStackSize());
		openRefused(c);
		assertEquals(2, COQ_.imp.getStackSize());
	}

	void openRefused(File... files) throws Exception {
		// A second step answers the refusal message with OK.
		Thread t = Gui.answer(Gui.step("Open", Gui.files(files)), Gui.step("Impossible to create a Stack!", Gui.OK));
		OpenCloseImage.open();
		Gui.done(t);
	}

	@Test
	void rawImportOfAGivenPath() throws Exception {
		// 1200 bytes of value 7 are one 8-bit 40 x 30 image.
		byte[] raw = new byte[40 * 30];
		Arrays.fill(raw, (byte) 7);
		File r = new File(dir, "r.raw");
		Files.write(r.toPath(), raw);
		COQ_.importVal = 1;
		Thread t = Gui.answer(Gui.step("Import>Raw", d -> {
			Gui.all(d, Choice.class).get(0).select("8-bit");
			List<TextField> f = Gui.all(d, TextField.class);
			// The fields are filled in dialog order: 40, 30, 0, 1, 0.
			for (int i = 0; i < 5; i++)
				f.get(i).setText(new String[] {"40", "30", "0", "1", "0"}[i]);
			for (Button ok : Gui.all(d, Button.class))
				if ("OK".equals(ok.getLabel().trim()))
					ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
		}));
		// The path is given directly, so no Open dialog is answered and only the raw-import dialog
		// appears.
		OpenCloseImage.open(true, r.getPath());
		Gui.done(t);
		assertEquals(1, COQ_.nImage);
		assertEquals(40, COQ_.imp.getWidth());
		assertEquals(7, COQ_.imp.getProcessor().getPixel(5, 5));
	}
}
