/*
 * Hosts the forum browse list as a child fragment inside the root frame and hands it the module id
 * read from this fragment's arguments. The child is created in a runnable posted with zero delay,
 * so it runs after onActivityCreated has returned. The isAdded check drops the work if this
 * fragment was detached first, and the tag lookup stops a second child being added when one
 * already exists. Each resume registers a ForumFragmentBinder for this fragment with the host
 * MainActivity.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.sales.deals.coupons.R;

import app.core.binder.ForumFragmentBinder;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
	public long moduleId;
	public ApplicationContext appContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Get Params
		moduleId = getArguments().getLong("ModuleId");
		
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) this.getActivity().getApplicationContext();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		
		try {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {

					if (!isAdded()) {
						return;
					}

					Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
					if (fragment == null) {
						fragment = new ForumBrowseFragment();
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						fragment.setArguments(args);
						
						fragment.setRetainInstance(true);
						
						// Replace fragment
						FragmentTransaction ft = getChildFragmentManager().beginTransaction();
						ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						// The commit happens later than the lifecycle call that scheduled it,
						// possibly after state is saved, so allowing state loss avoids the
						// exception a plain commit would raise then.
						ft.commitAllowingStateLoss();
					}
				}
			}, 0);		
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			this.setMenuVisibility(true);
			MainActivity activity = (MainActivity)getActivity();
			// The cast fails for any host other than MainActivity; that failure is caught and only
			// logged.
			activity.setFragmentBinder(new ForumFragmentBinder(activity, this));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}	
}
