/*
 * A horizontally scrolling container adding nothing to HorizontalScrollView beyond its two
 * layout-inflation constructors, so XML layouts can name it.
 */
package dranofen.mapbrowser.images;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class TNSlideShowView extends HorizontalScrollView{

	public TNSlideShowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TNSlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
