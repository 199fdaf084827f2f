package dranofen.mapbrowser;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

/**
 * The README's start command (not part of the test suite): starts the content server stand-in,
 * launches MainActivity in Robolectric pointed at it, lets the start-up run and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

	@Test
	public void start() throws Exception {
		ContentServer server = new ContentServer(new File(System.getProperty("basedir", ".."), "stubs/contentserver/data"), 0);
		server.start();
		MainActivity main = AppHost.launch(new String[] { server.hostListUrl() });
		StringBuilder on = new StringBuilder();
		TableLayout tl = (TableLayout) main.findViewById(R.id.tl_cat_container);
		for (int i = 0; i < tl.getChildCount(); i++) {
			TableRow row = (TableRow) tl.getChildAt(i);
			for (int col = 0; col < row.getChildCount(); col++) {
				ImageButton ib = (ImageButton) row.getChildAt(col);
				// A button counts as on only when its tag, stored under the button's own id, is
				// Boolean.TRUE. A null tag or any other value prints =off.
				on.append(' ').append(main.getResources().getResourceEntryName(ib.getId()))
						.append(Boolean.TRUE.equals(ib.getTag(ib.getId())) ? "=on" : "=off");
			}
		}
		StringBuilder out = new StringBuilder("== Main screen ==\n");
		out.append("title:          " + main.getTitle()).append('\n');
		out.append("tv_coord:       " + text(main, R.id.tv_coord)).append('\n');
		out.append("tb_zoom_text:   " + text(main, R.id.tb_zoom_text) + " (map zoom " + main.getMapView().getZoomLevel() + ")").append('\n');
		out.append("pbText:         " + text(main, R.id.pbText)).append('\n');
		out.append("categories:    " + on).append('\n');
		// Child 1 of the sliding menu is reported by its width against the whole menu's width.
		out.append("left menu:      " + shown(main, R.id.tl_cat_container) + " (" + main.mSlidingMenu.getChildAt(1).getWidth() + " of "
				+ main.mSlidingMenu.getWidth() + " px), right menu: " + shown(main, R.id.ib_exit)
				+ " (menu showing: " + main.mSlidingMenu.isMenuShowing() + ")").append('\n');
		// Each control flipper is reported by the index of the child it displays and by whether it
		// is on screen.
		out.append("control panels: left child " + main.mLeftCtrlFlipper.getDisplayedChild() + " "
				+ shown(main, R.id.left_flipper) + ", right child " + main.mRightCtrlFlipper.getDisplayedChild() + " "
				+ shown(main, R.id.right_flipper)).append('\n');
		out.append("iv_data:        " + shown(main, R.id.iv_data) + " (content server " + server.baseUrl() + ")").append('\n');
		System.out.print(out);
		server.stop();
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static String shown(MainActivity main, int id) {
		View v = main.findViewById(id);
		// isShown is true only when the view and every ancestor are visible, so a hidden menu
		// hides the views inside it.
		return v.isShown() ? "shown" : "hidden";
	}
}
