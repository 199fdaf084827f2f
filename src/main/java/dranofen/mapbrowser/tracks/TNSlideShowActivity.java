package dranofen.mapbrowser.tracks;

import android.app.Activity;
import android.os.Bundle;

import dranofen.mapbrowser.R;
import dranofen.mapbrowser.images.TNSlideShowView;

public class TNSlideShowActivity extends Activity {
    TNSlideShowView mSlideView;

    public TNSlideShowActivity(TNSlideShowView v) {
        this.mSlideView = v;
    }

    /**
     * The constructor the system uses when the activity is started by an intent.
     */
    public TNSlideShowActivity() {
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the view passed to the constructor, or a new one when started by an intent.
        if (mSlideView == null)
            mSlideView = new TNSlideShowView(this, null);
        setContentView(mSlideView);
        // Replaces the default transition with the slide-in/slide-out pair.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

}
