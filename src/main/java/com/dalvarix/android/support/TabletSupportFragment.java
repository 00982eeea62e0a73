/*
 * Shows the tablet support screen: lists on the left like the phone screen, and a right pane of
 * static support info with a call layout. When a ticket is created, a child fragment replaces the
 * content of that right pane. onCreateView marks the support item selected in the activity, fills
 * the general list with FAQ and, for unrestricted accounts, ticket rows, and gives the contact
 * list one version row; the phone number lives in the call layout. onStart reports a screen view
 * to analytics.
 */
package com.dalvarix.android.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvarix.android.CreateTicketFragment;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.fragment.CameraFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.prosegur.android.R;

import java.util.ArrayList;

public class TabletSupportFragment extends CameraFragment {

    private View rootView;
    private LinearLayout infoContainer, callLayout;
    private FrameLayout rightContainer;

    private ArrayList<TabletSupportRow> generalItems;
    private ArrayList<TabletSupportRow> contactItems;
    private TabletSupportOptionsAdapter generalAdapter;
    private TabletSupportInfoAdapter contactAdapter;

    private ListView generalList;
    private ListView contactList;

    private ConnectivityManager connectivityManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.support_fragment_tablet, container, false);
        ((FragmentTabsActivity) getActivity()).selectMenuItem(R.id.item_menu_support);

        generalList = (ListView) rootView.findViewById(R.id.support_list_1);
        contactList = (ListView) rootView.findViewById(R.id.support_list_2);

        // The row lists outlive the view, so they are emptied before refilling; otherwise a
        // rebuilt view would show duplicate rows.
        generalItems.clear();
        generalItems.add(new TabletSupportRow(0,1));
        // getAccountInfo() must not be null here; restricted accounts see only the FAQ row.
        if (!getCameraManager().getAccountInfo().isRestricted()) {
            generalItems.add(new TabletSupportRow(1,1));
        }

        contactItems.clear();
        // The contact list holds just the version row here; the phone number is offered through
        // callLayout instead.
        contactItems.add(new TabletSupportRow(0,1));

        generalAdapter = new TabletSupportOptionsAdapter(this.rootView.getContext(), generalItems);
        contactAdapter = new TabletSupportInfoAdapter(this.rootView.getContext(), contactItems);

        generalList.setAdapter(generalAdapter);
        contactList.setAdapter(contactAdapter);

        generalList.setClickable(true);

        generalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch(position){
                    case 0:
                        String url = rootView.getResources().getString(R.string.url_faq);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        return;
                    case 1:
                        // The ticket form opens in this fragment's right pane rather than as a new
                        // screen in the activity.
                        showRightFragment(new CreateTicketFragment());
                }
            }
        });

        ((FragmentTabsActivity) getActivity()).setBackPressListener(null);
        // showRightFragment needs all three views, so they must be found before any ticket tap can
        // arrive.
        infoContainer = (LinearLayout) rootView.findViewById(R.id.support_info_right_container);
        rightContainer = (FrameLayout) rootView.findViewById(R.id.fragments_container_right_support);
        callLayout = (LinearLayout) rootView.findViewById(R.id.support_call_layout);

        connectivityManager = (ConnectivityManager) rootView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // As on phones, the call layout only gets a click listener when the device reports a mobile network
        if(connectivityManager != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null){
            callLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent= new Intent(Intent.ACTION_DIAL,Uri.parse(rootView.getResources().getString(R.string.phone_number_support)));
                    startActivity(intent);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Capacity 2 matches the largest number of rows either list gets.
        generalItems = new ArrayList<TabletSupportFragment.TabletSupportRow>(2);
        contactItems = new ArrayList<TabletSupportFragment.TabletSupportRow>(2);
    }

    /**
     * Replace the current view in the right side with the one provided
     */
    public void showRightFragment(CameraFragment fragment) {
        // A layout without the right container makes this a no-op; when it exists, infoContainer
        // and callLayout are expected to exist too.
        if (rightContainer != null) {
            infoContainer.setVisibility(View.GONE);

            // Once the pane shows the ticket form, the call layout no longer dials when tapped.
            callLayout.setOnClickListener(null);
            // replace keeps a single fragment in the right pane. It uses this fragment's child
            // fragment manager, and no back-stack entry is recorded.
            getChildFragmentManager().beginTransaction().replace(R.id.fragments_container_right_support, fragment).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker tracker = EasyTracker.getInstance(getActivity());
        // Recorded under its own screen name, so tablet and phone support views are counted apart.
        tracker.set("&cd", "SupportFragmentTablet");
        tracker.send(MapBuilder.createAppView().build());
    }

    /**
     * Row model for both lists; the adapters pick text by position and do not read kind or
     * enabled.
     */
    private class TabletSupportRow{

        public TabletSupportRow(int kind, int enabled){
            this.kind = kind;
            this.enabled = enabled;
        }

        public int kind;
        public int enabled;
    }

    protected class TabletSupportInfoAdapter extends ArrayAdapter<TabletSupportRow> {
        private final Context context;
        private final ArrayList<TabletSupportRow> items;

        public TabletSupportInfoAdapter(Context context, ArrayList<TabletSupportRow> items) {
            super(context, R.layout.settings_main_row, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View rowView = inflater.inflate(R.layout.settings_main_row, parent, false);

            TextView label = (TextView)rowView.findViewById(R.id.title_main_settings);
            ImageView arrow = (ImageView)rowView.findViewById(R.id.arrow_main_settings);
            ImageView image = (ImageView)rowView.findViewById(R.id.image_main_setting);
            image.setVisibility(View.GONE);

            switch (position) {
                case 0:{
                    // Add version number
                    PackageInfo pInfo = null;
                    try {
                        // If the package lookup fails, pInfo stays null and the label shows no
                        // version.
                        pInfo = getCameraManager().getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // A found version is appended after two spaces following the ticket_support
                    // text.
                    String version = pInfo != null ? "  " + pInfo.versionName : "";

                    label.setText(getResources().getString(R.string.ticket_support) + version);
                    arrow.setVisibility(View.GONE);}
                    break;
            }


            return rowView;
        }
    }

    protected class TabletSupportOptionsAdapter extends ArrayAdapter<TabletSupportRow> {
        private final Context context;
        private final ArrayList<TabletSupportRow> items;

        public TabletSupportOptionsAdapter(Context context, ArrayList<TabletSupportRow> items) {
            super(context, R.layout.settings_main_row, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View rowView = inflater.inflate(R.layout.settings_main_row, parent, false);

            TextView label = (TextView)rowView.findViewById(R.id.title_main_settings);
            ImageView image = (ImageView)rowView.findViewById(R.id.image_main_setting);
            image.setVisibility(View.GONE);

            // Text by position: 0 is the manuals title and 1 the create-ticket title, matching the
            // general list's click cases.
            switch (position) {
                case 0:
                    label.setText(R.string.Title_Manuals);
                    break;
                case 1:
                    label.setText(R.string.SupportViewController_CreateTicket);
                    break;
            }
            return rowView;
        }
    }
}
