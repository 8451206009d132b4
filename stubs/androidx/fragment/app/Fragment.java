// Stand-in for androidx.fragment.app.Fragment: each fragment is carried by a platform
// android.app.Fragment (its host), whose manager runs the lifecycle, menus, back stack and results.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    final Host host = new Host();

    public Fragment() {
        host.owner = this;
    }

    /** The platform fragment that carries an androidx one and hands it each call. */
    public static class Host extends android.app.Fragment {
        Fragment owner;

        @Override public void onAttach(Context context) { super.onAttach(context); owner.onAttach(context); }
        @Override public void onCreate(Bundle state) { super.onCreate(state); owner.onCreate(state); }
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) { return owner.onCreateView(inflater, container, state); }
        @Override public void onViewCreated(View view, Bundle state) { owner.onViewCreated(view, state); }
        @Override public void onActivityCreated(Bundle state) { super.onActivityCreated(state); owner.onActivityCreated(state); }
        @Override public void onViewStateRestored(Bundle state) { super.onViewStateRestored(state); owner.onViewStateRestored(state); }
        @Override public void onStart() { super.onStart(); owner.onStart(); }
        @Override public void onResume() { super.onResume(); owner.onResume(); }
        @Override public void onPause() { super.onPause(); owner.onPause(); }
        @Override public void onStop() { super.onStop(); owner.onStop(); }
        @Override public void onDestroyView() { super.onDestroyView(); owner.onDestroyView(); }
        @Override public void onDestroy() { super.onDestroy(); owner.onDestroy(); }
        @Override public void onSaveInstanceState(Bundle state) { owner.onSaveInstanceState(state); }
        @Override public void onConfigurationChanged(Configuration config) { super.onConfigurationChanged(config); owner.onConfigurationChanged(config); }
        @Override public void onLowMemory() { owner.onLowMemory(); }
        @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { owner.onCreateOptionsMenu(menu, inflater); }
        @Override public void onPrepareOptionsMenu(Menu menu) { owner.onPrepareOptionsMenu(menu); }
        @Override public boolean onOptionsItemSelected(MenuItem item) { return owner.onOptionsItemSelected(item); }
        @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) { owner.onCreateContextMenu(menu, v, info); }
        @Override public boolean onContextItemSelected(MenuItem item) { return owner.onContextItemSelected(item); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { owner.onActivityResult(requestCode, resultCode, data); }

        void superCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) { super.onCreateContextMenu(menu, v, info); }
    }

    static Fragment ownerOf(android.app.Fragment fragment) {
        return fragment instanceof Host ? ((Host) fragment).owner : null;
    }

    public void onAttach(Context context) {
        if (context instanceof Activity) {
            onAttach((Activity) context);
        }
    }

    @Deprecated
    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onLowMemory() {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public void onPrepareOptionsMenu(Menu menu) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        host.superCreateContextMenu(menu, v, menuInfo);
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public final FragmentActivity getActivity() {
        return (FragmentActivity) host.getActivity();
    }

    public Context getContext() {
        return host.getContext();
    }

    public final Resources getResources() {
        return host.getResources();
    }

    public final String getString(int resId) {
        return host.getString(resId);
    }

    public View getView() {
        return host.getView();
    }

    public void setArguments(Bundle args) {
        host.setArguments(args);
    }

    public final Bundle getArguments() {
        return host.getArguments();
    }

    public final boolean isAdded() {
        return host.isAdded();
    }

    public final boolean isVisible() {
        return host.isVisible();
    }

    public boolean getUserVisibleHint() {
        return host.getUserVisibleHint();
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        host.setUserVisibleHint(isVisibleToUser);
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        host.setHasOptionsMenu(hasMenu);
    }

    public void setMenuVisibility(boolean menuVisible) {
        host.setMenuVisibility(menuVisible);
    }

    public void setRetainInstance(boolean retain) {
        host.setRetainInstance(retain);
    }

    public void registerForContextMenu(View view) {
        host.registerForContextMenu(view);
    }

    public void startActivity(Intent intent) {
        host.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        host.startActivityForResult(intent, requestCode);
    }

    public final Fragment getParentFragment() {
        return ownerOf(host.getParentFragment());
    }

    public final FragmentManager getFragmentManager() {
        return host.getFragmentManager() == null ? null : new FragmentManager(host.getFragmentManager());
    }

    public final FragmentManager getChildFragmentManager() {
        return new FragmentManager(host.getChildFragmentManager());
    }
}
