package vallelin.sdk;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdFragment extends Fragment
{
	/**
	 * An empty constructor is required for the fragment manager.
	 */
	public AdFragment() { }

	/**
	 * Arguments are left empty because the fragment needs no state to rebuild itself.
	 */
	public static AdFragment newInstance()
	{
		AdFragment fragment = new AdFragment();
		Bundle args = Bundle.EMPTY;
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState)
	{
		// Since this fragment does not render any views itself, all we need to do
		// here is create a container which the host fragment will use to render the ad view.
		ViewGroup result = new FrameLayout(getContext());
		result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		result.setBackgroundColor(Color.BLACK);
		// The host is found by its canonical class name in this fragment's own manager, so it must
		// be added there under that tag. Without it, the empty container is still returned.
		FragmentManager parentManager = getFragmentManager();
		Class<AdHostFragment> xappFragmentClass = AdHostFragment.class;
		String xappFragmentTag = xappFragmentClass.getCanonicalName();
		Fragment fragment = parentManager.findFragmentByTag(xappFragmentTag);
		if (fragment != null)
		{
			AdHostFragment adHostFragment = (AdHostFragment) fragment;
			adHostFragment.setContainer(result);
		}

		return result;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Clearing the host's container stops it from adding the ad view to a layout that is being
		// torn down.
		FragmentManager parentManager = getFragmentManager();
		Class<AdHostFragment> xappFragmentClass = AdHostFragment.class;
		String xappFragmentTag = xappFragmentClass.getCanonicalName();
		Fragment fragment = parentManager.findFragmentByTag(xappFragmentTag);
		if(fragment != null)
		{
			AdHostFragment adHostFragment = (AdHostFragment) fragment;
			adHostFragment.setContainer((ViewGroup) null);
		}
	}
}
