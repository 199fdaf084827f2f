package dranofen.mapbrowser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The info bar of the main screen (ProgressBar01, pb_download, pbText, iv_data).
 */
public class InfoBarFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.infobar_layout, container, false);
	}
}
