package coq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Open, browse and Close, through OpenCloseImage as the main window joins it. */
class OpenCloseImageTest {

	@TempDir
	File dir;

	File a, b;

	@BeforeEach
	void images() {
		Gui.start();
		a = Gui.tiff(dir, "a", 40, 30, "0018,1164  Imager Pixel Spacing: 0.1\\0.1\nfirst header\n", (x, y) -> 10);
		b = Gui.tiff(dir, "b", 40, 30, "0018,1164  Imager Pixel Spacing: 0.1\\0.1\nsecond header\n", (x, y) -> 20);
	}

	void openBoth() throws Exception {
		Thread t = Gui.answer(Gui.step("Open", Gui.files(a, b)));
		OpenCloseImage.open();
		Gui.done(t);
	}

	@Test
	void twoFilesOpenAsAStackAndBrowse() throws Exception {
		openBoth();
		assertEquals(2, COQ_.nImage);
		assertEquals(2, COQ_.imp.getStackSize());
		assertTrue(COQ_.imageD.isEnabled());
		COQ_.imageD.doClick();
		assertEquals(2, COQ_.index);
		assertEquals(20, COQ_.imp.getProcessor().getPixelValue(5, 5), 0);
		assertEquals("b.tif (2/2)", COQ_.imageTitle.getText());
		assertTrue(COQ_.labelText.getText().contains("second header"));
		COQ_.imageS.doClick();
		assertTrue(COQ_.labelText.getText().contains("first header"));
		OpenCloseImage.close();
		assertEquals(0, COQ_.nImage);
		assertFalse(COQ_.imageD.isEnabled());
	}

	@Test
	void closeWithDelCurSliceRemovesOnlyTheCurrentSlice() throws Exception {
		openBoth();
		COQ_.delCurSlice = 1;
		COQ_.imageD.doClick();
		OpenCloseImage.close();
		assertEquals(1, COQ_.nImage);
		assertEquals(1, COQ_.imp.getStackSize());
		assertEquals(10, COQ_.imp.getProcessor().getPixelValue(5, 5), 0);
		COQ_.delCurSlice = 0;
		OpenCloseImage.close();
		assertEquals(0, COQ_.nImage);
	}
}
