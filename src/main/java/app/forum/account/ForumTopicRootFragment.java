/*
 * Hosts one topic-list tab: on first creation it puts a ForumTopicFragment tagged "ForumTopicList"
 * into its frame. It then keeps that list's visible hint in step with its child back stack and
 * registers a ForumFragmentBinder with the activity on every resume.
 */
package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.sales.deals.coupons.R;

import app.core.binder.ForumFragmentBinder;
import app.core.config.Enums.DisplayMode;

/**
 * A forum section holding one topic list (Subscribed, Unread, Timeline, Participated): the list
 * lies in forum_browse_root_frame, and forums opened from its forum rows go into this fragment's
 * frames, as under ForumBrowseRootFragment. Arguments: ARG_MODULE_ID and ARG_DISPLAY_MODE.
 */
public class ForumTopicRootFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The tag check keeps a second list from being added when the child fragment manager has
        // restored the first, such as after activity recreation.
        if (getChildFragmentManager().findFragmentByTag("ForumTopicList") == null) {
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getArguments().getLong("ARG_MODULE_ID"));
            args.putSerializable("ARG_DISPLAY_MODE", (DisplayMode) getArguments().getSerializable("ARG_DISPLAY_MODE"));
            fragment.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_browse_root_frame, fragment, "ForumTopicList")
                    .commitAllowingStateLoss();
        }
        // The tab's list answers its context menu only while no screen is open over it.
        getChildFragmentManager().addOnBackStackChangedListener(() -> {
            Fragment list = getChildFragmentManager().findFragmentByTag("ForumTopicList");
            if (list != null) {
                // A count of 0 means no opened forum lies over the list; for example, opening one
                // forum gives 1 and hides the hint, and Back returns it to 0.
                list.setUserVisibleHint(getChildFragmentManager().getBackStackEntryCount() == 0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to be a MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        activity.setFragmentBinder(new ForumFragmentBinder(activity, this));
    }
}
