/*
 * Extends RingtoneManager, adding only a constructor that passes on the context.
 */
package dranofen.mapbrowser;

import android.content.Context;
import android.media.RingtoneManager;

public class TNRingtoneManager extends RingtoneManager{

	public TNRingtoneManager(Context context) {
		super(context);
	}

}
