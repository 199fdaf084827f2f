/*
 * MapListener whose scroll and zoom handlers do nothing with the event and return false; gesture
 * callbacks keep the defaults of SimpleOnGestureListener.
 */
package dranofen.mapbrowser.map;

import android.view.GestureDetector;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

public class TNMapListener extends GestureDetector.SimpleOnGestureListener implements MapListener {
	
	@Override
	public boolean onScroll(ScrollEvent e) 
	{
		return false;
	}

	@Override
	public boolean onZoom(ZoomEvent event) 
	{
   	 	event.toString();
    		
		return false;
	}
	
}
