/*
 * Shows the phone support screen as two lists: general options, which are an FAQ link plus ticket
 * creation for unrestricted accounts, and contact info, which is the app version and a support
 * phone row. onCreate allocates the row lists once. Each onCreateView clears and refills them,
 * binds one adapter per list and wires click handlers by list position. SupportRow carries kind
 * and enabled values, but both adapters choose text only from the position. onStart reports a
 * screen view to analytics.
 */
package com.dalvarix.android.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvarix.android.CreateTicketFragment;
import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.fragment.CameraFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.prosegur.android.R;

import java.util.ArrayList;

public class SupportFragment extends CameraFragment {

    private View rootView;

    private ArrayList<SupportRow> generalItems;
    private ArrayList<SupportRow> contactItems;
    private SupportOptionsAdapter generalAdapter;
    private SupportInfoAdapter contactAdapter;

    private ListView generalList;
    private ListView contactList;

    private ConnectivityManager connectivityManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // setupHamburgerButton is given the inflated root so the menu button on this layout is
        // wired before the lists are filled.
        rootView = inflater.inflate(R.layout.support_fragment, container, false);
        setupHamburgerButton(rootView);

        generalList = (ListView) rootView.findViewById(R.id.support_list_1);
        contactList = (ListView) rootView.findViewById(R.id.support_list_2);

        // The lists live as long as the fragment while the view can be rebuilt, so they are
        // emptied first; without this each rebuild would add duplicate rows.
        generalItems.clear();
        generalItems.add(new SupportRow(0,1));
        // getAccountInfo() must not be null here; a restricted account gets only the FAQ row, so
        // position 1 (create ticket) never appears for it.
        if (!getCameraManager().getAccountInfo().isRestricted()) {
            generalItems.add(new SupportRow(1,1));
        }

        contactItems.clear();
        // Contact rows by position: 0 is the version label, 1 is the support phone number.
        contactItems.add(new SupportRow(0,1));
        contactItems.add(new SupportRow(1,1));

        generalAdapter = new SupportOptionsAdapter(this.rootView.getContext(), generalItems);
        contactAdapter = new SupportInfoAdapter(this.rootView.getContext(), contactItems);

        generalList.setAdapter(generalAdapter);
        contactList.setAdapter(contactAdapter);

        generalList.setClickable(true);

        generalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match SupportOptionsAdapter's rows: 0 opens the FAQ URL with
                // ACTION_VIEW in whatever app handles it, 1 opens CreateTicketFragment in the host
                // activity.
                switch(position){
                    case 0:
                        String url = rootView.getResources().getString(R.string.url_faq);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        return;
                    case 1:
                        // The ticket screen opens only when the host is a FragmentTabsActivity;
                        // otherwise the tap does nothing.
                        if (getActivity() instanceof FragmentTabsActivity) {
                            ((FragmentTabsActivity) getActivity()).addFragment(new CreateTicketFragment(), true);
                        }
                }
            }
        });

        contactList.setClickable(true);

        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch(position){
                    // Only the phone row reacts; ACTION_DIAL opens the dialer with the number
                    // filled in and does not place the call. Tapping the version row does nothing.
                    case 1:
                        Intent intent= new Intent(Intent.ACTION_DIAL,Uri.parse(rootView.getResources().getString(R.string.phone_number_support)));
                        startActivity(intent);
                        return;
                }
            }
        });

        ((FragmentTabsActivity) getActivity()).setBackPressListener(null);

        // SupportInfoAdapter.getView reads this field; rows are drawn during layout, after this
        // method has returned, so the adapter sees the value set here.
        connectivityManager = (ConnectivityManager) rootView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Capacity 2 matches the largest number of rows either list gets.
        generalItems = new ArrayList<SupportFragment.SupportRow>(2);
        contactItems = new ArrayList<SupportFragment.SupportRow>(2);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker tracker = EasyTracker.getInstance(getActivity());
        // "&cd" sets the screen name on the tracker, so the app-view hit that follows is recorded
        // under SupportFragment.
        tracker.set("&cd", "SupportFragment");
        tracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Row model for both lists; the adapters do not read kind or enabled.
     */
    private class SupportRow{

        public SupportRow(int kind, int enabled){
            this.kind = kind;
            this.enabled = enabled;
        }

        public int kind;
        public int enabled;
    }

    /**
     * Inflates a fresh settings_main_row for every call without reusing convertView, hides the
     * leading image and fills the label from the row position.
     */
    protected class SupportInfoAdapter extends ArrayAdapter<SupportRow> {
        private final Context context;
        private final ArrayList<SupportRow> items;

        public SupportInfoAdapter(Context context, ArrayList<SupportRow> items) {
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
                    PackageInfo pInfo = null;
                    // Add version number
                    try {
                        // If the package lookup fails, pInfo stays null and the label is shown
                        // without a version.
                        pInfo = getCameraManager().getApplicationContext().getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // A found version is appended after two spaces, giving the ticket_support
                    // text, two spaces, then versionName.
                    String version = pInfo != null ? "  " + pInfo.versionName : "";

                    label.setText(getResources().getString(R.string.ticket_support) + version);
                    arrow.setVisibility(View.GONE);
                }
                    break;
                case 1:
                    // Without a mobile network on the device the call row is disabled
                    if(connectivityManager != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null){
                        rowView.setClickable(false);
                        // Removing the list's listener stops the whole contact list from reacting,
                        // not just this row, until onCreateView sets the listener again.
                        contactList.setOnItemClickListener(null);
                    }
                    label.setText(rootView.getResources().getString(R.string.phone_number_support_formatted));
                    // The arrow slot is reused to show a phone icon on the call row.
                    arrow.setImageResource(R.drawable.phone);
                    break;
            }
            return rowView;
        }
    }

    /**
     * Text only, by position: 0 is the manuals title and 1 the create-ticket title, matching the
     * cases of the general list's click handler.
     */
    protected class SupportOptionsAdapter extends ArrayAdapter<SupportRow> {
        private final Context context;
        private final ArrayList<SupportRow> items;

        public SupportOptionsAdapter(Context context, ArrayList<SupportRow> items) {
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
