/*
 * Lets the user edit a server address and its HTTP, HTTPS and RTSP ports, by hand or by picking a
 * preset from a spinner, and returns the values through a listener. The onSubmit factory puts the
 * previous values in the arguments, onCreate copies them into fields, and onCreateView shows them
 * in the edit fields. Submit refuses any empty field, showing an error for the first one, and
 * otherwise calls the listener and closes. Each start of the dialog also sends an app-view hit to
 * analytics.
 */
package com.dalvarix.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.welrozo.android.framework.cache.ResourceUtils;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.util.ArrayList;
import java.util.List;

public class ServerParametersDialog extends android.support.v4.app.DialogFragment {

    /**
     * Captured in onCreate and used as the host for error dialogs shown from the submit handler.
     */
    private android.support.v4.app.FragmentActivity activity;
    private View rootView;
    private EditText globalUrlEdit;
    private EditText httpPortEdit;
    private EditText httpsPortEdit;
    private EditText rtspPortEdit;
    private TextView cancelButton;
    private TextView submitButton;
    private Spinner serverSpinner;

    /**
     * Read from the arguments in onCreate and used only to fill the edit fields when the view is
     * built.
     */
    private String url;
    private String httpPort;
    private String httpsPort;
    private String rtspPort;

    private ServerParametersListener listener;

    /**
     * Parameter order is url, https, http, rtsp, unlike the listener's url, http, https, rtsp;
     * passing ports in the listener's order would swap HTTP and HTTPS.
     */
    public static ServerParametersDialog onSubmit(String urlPrev,
                                                  String httpsPrev,
                                                  String httpPrev,
                                                  String rtpsPrev){
        ServerParametersDialog dialog = new ServerParametersDialog();
        Bundle args = createArguments(urlPrev, httpsPrev, httpPrev, rtpsPrev);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * These keys are the ones onCreate reads, including the spelling "rtpsPrev"; a missing value
     * comes back as null and leaves its field empty.
     */
    public static Bundle createArguments(String urlPrev,
                                         String httpsPrev,
                                         String httpPrev,
                                         String rtpsPrev){
        Bundle args = new Bundle();
        args.putString("urlPrev", urlPrev);
        args.putString("httpsPrev", httpsPrev);
        args.putString("httpPrev", httpPrev);
        args.putString("rtpsPrev", rtpsPrev);
        return args;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // inflate the layout from xml and save its reference
        rootView = inflater.inflate(R.layout.connection_server_parameters_dialog, container,
                false);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        globalUrlEdit = (EditText) rootView.findViewById(R.id.global_url_edit_text);
        httpPortEdit = (EditText) rootView.findViewById(R.id.http_port_edit_text);
        httpsPortEdit = (EditText) rootView.findViewById(R.id.https_port_edit_text);
        rtspPortEdit = (EditText) rootView.findViewById(R.id.rtsp_port_edit_text);
        cancelButton = (TextView) rootView.findViewById(R.id.buttonCancel);
        submitButton = (TextView) rootView.findViewById(R.id.buttonSubmit);
        serverSpinner = (Spinner) rootView.findViewById(R.id.spinner_server);

        // Index 0 is a prompt that applies no preset; indexes 1 and 2 match the branches in
        // onItemSelected, so this order and those positions must change together.
        List<String> servers = new ArrayList<String>(3);
        servers.add("Select a server:");
        servers.add("Acceptance");
        servers.add("Production");

        ServerSpinnerAdapter adapter =
                new ServerSpinnerAdapter(rootView.getContext(),
                        android.R.layout.simple_spinner_dropdown_item, servers);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverSpinner.setAdapter(adapter);
        // The spinner reports position 0 when it is first laid out, which changes nothing, so the
        // values from the arguments stay; picking a server later overwrites all four fields.
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // fill in the preset parameters of the chosen server
                if(position == 1){
                    globalUrlEdit.setText("203.0.113.23");
                    httpsPortEdit.setText("19443");
                    httpPortEdit.setText("3081");
                    rtspPortEdit.setText("554");
                } else if(position == 2){
                    globalUrlEdit.setText("api.service.example");
                    httpsPortEdit.setText("443");
                    httpPortEdit.setText("80");
                    rtspPortEdit.setText("6554");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        globalUrlEdit.setTextAppearance(rootView.getContext(), R.style.row_title_style);
        httpPortEdit.setTextAppearance(rootView.getContext(), R.style.row_title_style);
        httpsPortEdit.setTextAppearance(rootView.getContext(), R.style.row_title_style);
        rtspPortEdit.setTextAppearance(rootView.getContext(), R.style.row_title_style);

        // Fills in the previous values passed through the arguments.
        globalUrlEdit.setText(url);
        httpPortEdit.setText(httpPort);
        httpsPortEdit.setText(httpsPort);
        rtspPortEdit.setText(rtspPort);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the four fields at the moment of the click; these locals shadow the fields
                // of the same names, which stay unchanged.
                String url = ResourceUtils.getTrimmedText(globalUrlEdit);
                String httpPort = ResourceUtils.getTrimmedText(httpPortEdit);
                String httpsPort = ResourceUtils.getTrimmedText(httpsPortEdit);
                String rtspPort = ResourceUtils.getTrimmedText(rtspPortEdit);

                // Fields are checked in the order url, HTTP, HTTPS, RTSP, and only the first empty
                // one gets an error while the dialog stays open; with url filled and both HTTP and
                // RTSP empty, only the HTTP message shows.
                if(url.length()<1){
                    new LoadingDialog(getString(R.string.Error), getString(R.string.please_enter_global_url)).show(activity);
                } else if(httpPort.length()<1){
                    new LoadingDialog(getString(R.string.Error), getString(R.string.please_enter_http_port)).show(activity);
                } else if(httpsPort.length()<1){
                    new LoadingDialog(getString(R.string.Error), getString(R.string.please_enter_https_port)).show(activity);
                } else if(rtspPort.length()<1){
                    new LoadingDialog(getString(R.string.Error), getString(R.string.please_enter_rtsp_port)).show(activity);
                } else {
                    // setListener must have been called before a valid submit, since the listener
                    // is called without a check.
                    listener.onSubmit(url, httpPort, httpsPort, rtspPort);
                    dismiss();
                }

            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        // Arguments must be set, as onSubmit does; a dialog made with the bare constructor has
        // none.
        Bundle args = getArguments();

        url = args.getString("urlPrev");
        httpPort = args.getString("httpPrev");
        httpsPort = args.getString("httpsPrev");
        rtspPort = args.getString("rtpsPrev");
    }

    public void setListener(ServerParametersListener listener) {
        this.listener = listener;
    }

    public interface ServerParametersListener {

        public void onSubmit(String url, String httpPort, String httpsPort, String rtspPort);

    }

    @Override
    public void onStart() {
        super.onStart();

        // "&cd" is the screen name parameter of the analytics measurement protocol, so each start
        // reports a view of this screen.
        EasyTracker tracker = EasyTracker.getInstance((Context) getActivity());
        tracker.set("&cd", "ConnectionServerParameterDelegate");
        tracker.send(MapBuilder.createAppView().build());
    }

    /**
     * Turns every spinner row, closed or in the drop-down, into white text without a check mark;
     * the cast relies on the row layout being a CheckedTextView, which the platform's
     * simple_spinner_dropdown_item is.
     */
    private class ServerSpinnerAdapter extends ArrayAdapter {

            public ServerSpinnerAdapter(Context context, int resource, List<String> servers) {
                super(context, resource, servers);
            }

            public CheckedTextView getStyledView(int position, View convertView, ViewGroup parent) {
                CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
                v.setCheckMarkDrawable(null);
                v.setTextColor(getResources().getColor(R.color.white));
                return v;
            }

            /**
             * Builds the drop-down row through super.getView, so it uses the same resource as the
             * closed view; both are the drop-down item layout here.
             */
            public CheckedTextView getStyledDropDownView(int position, View convertView, ViewGroup parent){
                CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
                v.setCheckMarkDrawable(null);
                v.setTextColor(getResources().getColor(R.color.white));
                return v;
            }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getStyledDropDownView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getStyledView(position, convertView, parent);
        }
    }

}
