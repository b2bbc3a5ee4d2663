/*
 * Hosts a RadarView inflated from the radar layout and exposes it in the public surface field,
 * which is null until the view is first built and is replaced each time it is built again.
 * newInstance returns the single shared fragment held in f, creating it on first use.
 */
package activities.fragments.styles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.galtarel.atctrans.R;

import util.instruments.RadarView;
import util.json.JSONObject;

public class RadarFragment extends Fragment {
	public static RadarFragment f;
	public RadarView surface;

	//*************************************************************************************************
	//             onCreateView
	//************************************************************************************************
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view=inflater.inflate(R.layout.radar_fragment, container, false);
		surface=view.findViewById(R.id.surface);
		return view;
	}

	//  returns the shared radar fragment, creating it on first use
	public static @NonNull RadarFragment newInstance(JSONObject choice) {
		if (f == null) {
			f = new RadarFragment();
		}
		return f;
	}



}
