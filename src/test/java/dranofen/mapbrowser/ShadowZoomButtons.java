package dranofen.mapbrowser;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Host shim: Robolectric's ZoomButtonsController has no buttons, and osmdroid's MapView enables and
 * disables them on every zoom change.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}
}
