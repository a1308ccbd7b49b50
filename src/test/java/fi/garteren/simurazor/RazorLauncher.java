package fi.garteren.simurazor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches RazorActivity as Android's launcher does, saves the screen as a PNG and
 * prints the seconds left. Run with mvn test -Dtest=RazorLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RazorLauncher {
	@Test
	public void launch() throws Exception {
		// setup() lays the window out, so the decor has a size; createBitmap throws on zero width
		// or height.
		RazorActivity activity = Robolectric.buildActivity(RazorActivity.class).setup().get();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode makes draw() render real pixels.
		decor.draw(new Canvas(bitmap));
		// Relative to the working directory; target must already exist, as after a Maven build.
		File png = new File("target/razor.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Seconds left: " + ((TextView) activity.findViewById(R.id.secondsView)).getText());
		System.out.println("Screen: " + png.getAbsolutePath());
	}
}
