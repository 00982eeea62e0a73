/*
 * Builds the navigation drawer menu for the tabbed activity and sends each entry either to a
 * screen or to logout. onCreate stores the host activity. onCreateView creates the six MenuItem
 * subclasses and calls populateMenu, which fills the ListView through MainMenuAdapter. A click
 * takes the item at that list position, runs its onSelect and closes the drawer. Five of the six
 * entries go through showFragment, which empties the back stack before adding the new fragment to
 * FragmentTabsActivity. onResume shows a welcome name from cached or fetched account details, and
 * logout races a server call against a 2500 ms timer, guarded by the static loggingOut flag.
 */
package com.dalvarix.android.menu;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.LoginFragment;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.activity.LoginActivity;
import com.dalvarix.android.adapter.MainMenuAdapter;
import com.dalvarix.android.dashboard.DashboardFragment;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.support.BrandedSupportFragment;
import com.dalvarix.android.support.SupportFragment;
import com.dalvarix.android.model.AccountDetails;
import com.dalvarix.android.model.ResponseStatus;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.settings.SettingsMainFragment;
import com.dalvarix.android.utilities.CamerasService;
import com.dalvarix.android.utilities.ServerCallTask;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.LogUtils;
import com.welrozo.android.framework.http.Response;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.List;

public class MainMenuFragment extends CameraFragment {

    /**
     * The adapter is given this same list object, so a clicked list position maps straight to the
     * entry whose onSelect runs; order of adding decides what is shown where.
     */
    private List<MenuItem> menuItems = new ArrayList<MenuItem>();
    private ListView menuList = null;
    private View menuView = null;
    /**
     * Static, so one value is shared by every instance of this fragment; logout resets it before
     * each attempt, and the first callback to see false sets it to true.
     */
    public static boolean loggingOut = false;

    /**
     * These instances are created once in onCreateView and added to menuItems by reference, so
     * remove(supportItem) or remove(footageItem) drops exactly that object.
     */
    private DashboardItem dashboardItem;
    private LiveItem liveItem;
    private FootageItem footageItem;
    private SupportItem supportItem;
    private SettingsItem settingsItem;
    private LogoutItem logoutItem;

    /**
     * Set in onCreate and then used as the Context for server tasks, the notification service, the
     * menu adapter and the LoginActivity intent.
     */
    private FragmentActivity hostActivity;

    private LoginFragment.LoginStateListener menuListener = new LoginFragment.LoginStateListener() {
        @Override
        public void onLoggedIn() {
            populateMenu();
        }

        @Override
        public void onLoggedOut() {
            populateMenu();
        }
    };

    private void clearBackStack() {
        // Remove all fragments from the back stack.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // popBackStack only queues a pop, so the count read on each pass does not drop inside the
        // loop and one pop is queued per entry.
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
    }

    private void clearSession() {
        // Clear user session data
        getCameraManager().saveUser(null);
        getCameraManager().logout();
        CamerasService.resetCache();
        // The stored email and password are overwritten with empty strings rather than removed.
        getCameraManager().getEditor().putString("currentEmail", "").putString("currentPassword", "").commit();
        NotificationManager notificationManager = (NotificationManager) hostActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, so alerts for the old session
        // do not stay after logout.
        notificationManager.cancelAll();

        // The activity's camera list is cleared only while the fragment is still attached and that
        // list exists; otherwise this step is skipped.
        if ((FragmentTabsActivity) getActivity() != null && ((FragmentTabsActivity) getActivity()).cameraItems != null) {
            ((FragmentTabsActivity) getActivity()).cameraItems.clear();
        }
    }

    /**
     * Does nothing unless the host is a FragmentTabsActivity; otherwise it pops each back-stack
     * entry, then pops all states inclusive with a null name, so the chosen screen is added on an
     * empty back stack.
     */
    private void showFragment(CameraFragment fragment) {

        if (getActivity() != null && getActivity() instanceof FragmentTabsActivity) {
            clearBackStack();
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ((FragmentTabsActivity) getActivity()).addFragment(fragment, false);
        }
    }

    /**
     * Appends all six entries in fixed order, then removes the ones that should not show; it adds
     * to the existing list and does not empty it first.
     */
    private void populateMenu() {
        // Add menu items
        menuItems.add(dashboardItem);
        menuItems.add(liveItem);
        menuItems.add(footageItem);
        menuItems.add(supportItem);
        menuItems.add(settingsItem);
        menuItems.add(logoutItem);
        // When the support_url string resource is empty the Support entry is taken out, so
        // SupportItem.onSelect is only reachable with a non-empty URL.
        if (getResources().getString(R.string.support_url).equals("")) {
            menuItems.remove(supportItem);
        }
        // Conditionally remove items based on special cases
        if (getCameraManager().getAccountInfo() != null) {
            // Footage is hidden only when account info exists, the account lacks
            // FOOTAGE_ACCESS_RIGHTS and the app is not in DEMO_CAMERAS data mode; with null
            // account info or demo mode it stays.
            if (!getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.FOOTAGE_ACCESS_RIGHTS)  && ((CameraManager)getActivity().getApplication()).dataMode != CameraListType.DEMO_CAMERAS) {
                menuItems.remove(footageItem);
            }
        }
        // Populate the list
        MainMenuAdapter adapter = new MainMenuAdapter(hostActivity, R.layout.list_item_main_menu, menuItems);
        menuList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        // Get the menu views
        v = inflater.inflate(R.layout.menu_list, container, false);
        menuList = (ListView) v.findViewById(R.id.menuListView);
        menuView = v;

        // Add menu items
        dashboardItem = new DashboardItem();
        liveItem = new LiveItem();
        footageItem = new FootageItem();
        supportItem = new SupportItem();
        logoutItem = new LogoutItem();
        settingsItem = new SettingsItem();
        // Must run after the six items are created and menuList is found, since populateMenu adds
        // those fields and sets the adapter on that view.
        populateMenu();

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the adapter built over menuItems, so get(position) is
                // the tapped entry; the drawer closes after its action has started.
                menuItems.get(position).onSelect();
                ((FragmentTabsActivity) getActivity()).closeDrawer();
            }
        });

        // Applies the current configuration once at creation, through the same handler that
        // receives later configuration changes.
        onConfigurationChanged(getResources().getConfiguration());

        // The logo view stays visible only when the should_show_Panasonic_logo boolean resource is
        // true.
        if (!getResources().getBoolean(R.bool.should_show_Panasonic_logo)) {
            v.findViewById(R.id.eagleeye_logo).setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Uses cached account details when the manager already has them; otherwise it starts a server
     * request, and the welcome text is set only once a response with an AccountDetails element
     * arrives.
     */
    public void loadAccountDetails() {
        try{
            if (getCameraManager() != null) {
                AccountDetails details = getCameraManager().getAccountDetails();
                // A null result means nothing is cached yet, which triggers the getAccountDetails
                // call.
                if (details == null) {
                    // Retrieve account data
                    ServerCallTask task = new ServerCallTask(hostActivity, "api/account/", "getAccountDetails", getCameraManager().getUserParams(), "");
                    task.setResponseListener(new ServerCallTask.ResponseListener() {
                        @Override
                        public void onResponse(Response response, ResponseStatus status) {
                            // A response without an AccountDetails child is ignored, leaving the
                            // saved details and the welcome text unchanged.
                            if (status.asElement().findChild("AccountDetails") != null) {
                                getCameraManager().saveAccountDetails(new AccountDetails(status.asElement()));
                                TextView text = (TextView) menuView.findViewById(R.id.name_customer);
                                // The first name is read back from the manager after saving, so
                                // the text shows the details just stored.
                                text.setText(getResources().getString(R.string.WelcomeMessage, getCameraManager().getAccountDetails().getFirstName()));
                            }
                        }
                    });
                    task.execute();
                } else {
                    TextView text = (TextView) menuView.findViewById(R.id.name_customer);
                    text.setText(getResources().getString(R.string.WelcomeMessage, getCameraManager().getAccountDetails().getFirstName()));
                }
            }

        }
        catch(Exception e){
            // Failures are printed, logged, and sent to the analytics tracker as a non-fatal
            // exception; the fragment carries on without a welcome name.
            e.printStackTrace();
            LogUtils.error("Error loading the GetAccountDetails");
            CameraManager.getTracker().send(MapBuilder.createException(new StandardExceptionParser(hostActivity, null).getDescription(Thread.currentThread().getName(), e),false).build());
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here, before onCreateView runs, so populateMenu's adapter already has its
        // Context.
        hostActivity = getActivity();
    }

    class DashboardItem extends MenuItem {
        protected DashboardItem() {
            super(1, R.string.Title_Dashboard, R.drawable.icon_dashboard);
        }

        @Override
        public void onSelect() {
            showFragment(new DashboardFragment());
        }
    }

    class LiveItem extends MenuItem {

        protected LiveItem() {
            super(2, R.string.Title_Live, R.drawable.menu_live);
        }

        @Override
        public void onSelect() {
            // Live shows the live list only when neither the activity's current tab nor the app's
            // data mode is DEMO_CAMERAS; for example, currentTab DEMO with a live data mode still
            // opens the demo list.
            FragmentTabsActivity activity = ((FragmentTabsActivity) getActivity());
            // Conditionally add fragment
            if (activity.currentTab != CameraListType.DEMO_CAMERAS && ((CameraManager)MainMenuFragment.this.getActivity().getApplication()).dataMode != CameraListType.DEMO_CAMERAS) {
                activity = ((FragmentTabsActivity) getActivity());
                // currentTab is set before the list fragment is created; only this branch sets
                // LIVE_CAMERAS, so once the tab is DEMO every later Live tap stays on demo.
                activity.currentTab = CameraListType.LIVE_CAMERAS;

                showFragment(((FragmentTabsActivity) getActivity()).createListFragment(CameraListType.LIVE_CAMERAS));
            } else {
                // Show the demo list
                activity = ((FragmentTabsActivity) getActivity());
                activity.currentTab = CameraListType.DEMO_CAMERAS;
                showFragment(((FragmentTabsActivity) getActivity()).createListFragment(CameraListType.DEMO_CAMERAS));
            }

        }
    }

    class FootageItem extends MenuItem {

        protected FootageItem() {
            super(3, R.string.Title_Footage, R.drawable.menu_footage);
        }

        @Override
        public void onSelect() {
            FragmentTabsActivity activity = ((FragmentTabsActivity) getActivity());
            // The tab is switched to RECORDING_CAMERAS before the list fragment is created,
            // keeping the activity's state in step with the shown list.
            activity.currentTab = CameraListType.RECORDING_CAMERAS;

            showFragment(((FragmentTabsActivity) getActivity()).createListFragment(CameraListType.RECORDING_CAMERAS));
        }
    }

    class SupportItem extends MenuItem {

        protected SupportItem() {
            super(4, R.string.Title_Support, R.drawable.menu_support);
        }

        @Override
        public void onSelect() {
            // The branded screen needs both the isbranding flag and a non-empty support_url; if
            // either is missing the plain SupportFragment is shown.
            if (getResources().getBoolean(R.bool.isbranding) && !getResources().getString(R.string.support_url).equals("")) {
                showFragment(new BrandedSupportFragment());
            }
            else {
                showFragment(new SupportFragment());
            }
        }
    }

    class SettingsItem extends MenuItem {

        protected SettingsItem() {
            super(5, R.string.Title_Settings, R.drawable.menu_settings);
        }

        @Override
        public void onSelect() {
            showFragment(new SettingsMainFragment());
        }
    }

    class LogoutItem extends MenuItem {

        protected LogoutItem() {
            // The entry carries the Title_MyAccount label, but selecting it runs logout straight
            // away.
            super(6, R.string.Title_MyAccount, R.drawable.menu_logout);
        }

        @Override
        public void onSelect() {
            logout();
        }
    }

    public void logout() {
        // loggingOut makes sure the local logout runs only once, whether the server answers
        // or the delayed fallback below fires first.
        loggingOut = false;

        // The last argument is the logging-out progress text, while setSuppressDialogs(true) is
        // set on the same task.
        ServerCallTask task = new ServerCallTask(hostActivity, "api/user/", "logout", getCameraManager().getUserParams(), getString(R.string.pd_logging_out));
        task.setSuppressDialogs(true);
        task.setResponseListener(new ServerCallTask.ResponseListener() {
            @Override
            public void onResponse(Response response, ResponseStatus status) {
                if (!loggingOut) {
                    loggingOut = true;
                    clearSession();
                    // Starts the login screen with NEW_TASK, CLEAR_TOP and NO_ANIMATION flags,
                    // then finishes the host activity.
                    startActivity(new Intent(hostActivity, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                    getActivity().finish();
                }
            }
        });
        // On a server error the session is cleared at once without touching the flag or
        // navigating; returning true marks the error as handled, and the timer below still moves
        // the user to the login screen.
        task.setErrorHandler(new ServerCallTask.ErrorHandler() {
            @Override
            public boolean handle(ResponseStatus status) {
                clearSession();
                return true;
            }
        });
        task.execute();

        // Log the user out locally after 2500ms even if the server has not answered the logout request.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loggingOut) {
                    loggingOut = true;
                    clearSession();
                    startActivity(new Intent(hostActivity, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                    getActivity().finish();
                }
            }
        }, 2500);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the welcome name is refreshed from the cache or fetched if
        // still missing.
        loadAccountDetails();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((FragmentTabsActivity) hostActivity).setBackPressListener(null);
    }
}
