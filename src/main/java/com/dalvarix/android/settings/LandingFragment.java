/*
 * Lets the user choose which screen opens first (dashboard, live or footage) and stores that
 * choice in the user preferences under "landing_page". onCreate creates two parallel lists.
 * onCreateView fills them, shows the titles in a ListView through LandingAdapter, replays a click
 * on the stored choice, and only then attaches the click handler that saves a new choice. A save
 * either informs the registered LandingListener on a tablet or pops the back stack. Every touch on
 * the settings layout goes to a GestureDetector.
 */
package com.dalvarix.android.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvarix.android.CameraManager;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.list.UserRight;
import com.dalvarix.android.landing.LandingPage;
import com.dalvarix.android.ui.GestureListener;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.List;

public class LandingFragment extends CameraFragment
{
    // Member attributes
    private List<LandingPage> landingPages;
    private View rootView;
    private ListView listView;
    private TextView titleView;
    private GestureDetector gestureDetector = null;

    /**
     * Parallel to landingPages: the title at index i is shown for the page at index i, so one
     * clicked row position selects both.
     */
    private List<String> titles;
    // Member attributes
    private LandingAdapter adapter;
    /**
     * Filled from string resources in onCreateView before populateTitles reads them; until then
     * each is an empty string.
     */
    private String dashboardTitle = "", liveTitle = "", footageTitle = "";

    /**
     * Set through setListener; while it is null, saving always falls back to popping the back
     * stack.
     */
    private LandingListener listener;

    public static LandingFragment newInstance()
    {
        return new LandingFragment();
    }

    /**
     * Stores the page in its toString form, the same form onCreateView reads back through
     * LandingPage.parse, and commit writes it before navigation starts. On a tablet with a
     * listener the host gets onSettingsSaved. Every other case pops this fragment off the back
     * stack, including a tablet with no listener.
     */
    private void saveLandingPage(LandingPage option)
    {
        getCameraManager().getUserEditor().putString("landing_page", option.toString()).commit();
        if (CameraManager.isTablet() && listener != null)
            listener.onSettingsSaved();
        else
            getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Appends to both lists in matching order: dashboard at 0, live at 1, and footage at 2 only
     * when account info exists and grants FOOTAGE_ACCESS_RIGHTS. It relies on onCreate having
     * created the lists.
     */
    private void populateTitles()
    {
        titles.add(dashboardTitle);
        titles.add(liveTitle);
        landingPages.add(LandingPage.LANDING_PAGE_DASHBOARD);
        landingPages.add(LandingPage.LANDING_PAGE_LIVE);
        if (getCameraManager().getAccountInfo() != null && getCameraManager().getAccountInfo().getAccountRights().hasRight(UserRight.FOOTAGE_ACCESS_RIGHTS))
        {
            titles.add(footageTitle);
            landingPages.add(LandingPage.LANDING_PAGE_FOOTAGE);
        }

    }

    private void setItemClickListener()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row position indexes landingPages directly, which works because the adapter
                // shows titles in the same order as populateTitles added the pages.
                saveLandingPage(landingPages.get(position));
            }
        });
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.settings_camera_down, container, false);
        ((TextView) rootView.findViewById(R.id.bar_title)).setText(R.string.Landing_Page);

        dashboardTitle = getResources().getString(R.string.Title_Dashboard);
        liveTitle = getResources().getString(R.string.Title_Live);
        footageTitle = getResources().getString(R.string.Title_Footage);

        listView = (ListView) rootView.findViewById(R.id.settings_listview);
        titleView = (TextView) rootView.findViewById(R.id.title_settings);

        // Must follow the three resource lookups above, or the rows would hold the empty default
        // titles.
        populateTitles();

        titleView.setText(getResources().getString(R.string.Landing_Page));

        adapter = new LandingAdapter(rootView.getContext(), titles);
        listView.setAdapter(adapter);

        // Falls back to the dashboard when no landing page has been stored yet.
        String defaultOption = getCameraManager().getUserPreferences().getString("landing_page", LandingPage.LANDING_PAGE_DASHBOARD.toString());
        // Replays a click on the stored page's row; for example, a stored live page clicks
        // position 1. This runs before setItemClickListener, so the replay never reaches
        // saveLandingPage and cannot close the fragment while it opens.
        switch (LandingPage.parse(defaultOption))
        {
            case LANDING_PAGE_DASHBOARD:
                listView.performItemClick(listView.getAdapter().getView(0, null, null), 0, listView.getItemIdAtPosition(0));
                break;
            case LANDING_PAGE_LIVE:
                listView.performItemClick(listView.getAdapter().getView(1, null, null), 1, listView.getItemIdAtPosition(1));
                break;
            case LANDING_PAGE_FOOTAGE:
                // Footage sits at position 2 only when the account has the footage right; without
                // that right, no row is clicked.
                if (landingPages.contains(LandingPage.LANDING_PAGE_FOOTAGE))
                    listView.performItemClick(listView.getAdapter().getView(2, null, null), 2, listView.getItemIdAtPosition(2));
                break;
            default:
        }

        setItemClickListener();

        gestureDetector = new GestureDetector(rootView.getContext(), new GestureListener(getFragmentManager(), true));
        rootView.findViewById(R.id.settings_camera_sd_down_layout).setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Every touch on the layout is handed to the detector and then reported as
                // consumed, so the views beneath never receive it.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The lists are built here because onCreate runs before onCreateView, which fills them.
        landingPages = new ArrayList<LandingPage>();
        titles = new ArrayList<String>();
    }

    public void setListener(LandingListener listener)
    {
        this.listener = listener;
    }

    public interface LandingListener
    {
        public void onSettingsSaved();
    }

    /**
     * Shows each title in a row layout with its subtitle hidden; an item's id is its position,
     * matching the ids that onCreateView passes to performItemClick.
     */
    public class LandingAdapter extends BaseAdapter
    {

        Context     context;
        List<String> items;
        LayoutInflater inflater;

        LandingAdapter(Context context, List<String> items)
        {

            this.context = context;
            this.items = items;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Reuses the recycled row when one is given and inflates a new one only when
            // convertView is null, as in the direct getView calls from onCreateView.
            View itemView = convertView;
            if (itemView == null)
            {
                itemView = inflater.inflate(R.layout.mode_list_view_item, parent, false);
            }

            TextView title = (TextView) itemView.findViewById(R.id.title_textview);
            title.setText(items.get(position));
            TextView subtitle = (TextView) itemView.findViewById(R.id.subtitle_textview);
            subtitle.setVisibility(View.GONE);
            return itemView;
        }
    }
}
