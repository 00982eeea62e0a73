/*
 * Shows a support-ticket form, checks its input, posts it as JSON over HTTPS on a background
 * thread and shows the outcome in a dialog. onCreateView builds the form and, inside the tabs
 * activity, prefills contact details. A submit click runs validateAndSend, which records the
 * chosen department, then sendTicket, which builds the JSON body and starts SendTicketTask. The
 * task returns one string that carries either the success message or a code for the kind of
 * failure. showResult decodes it on the main thread, picks a dialog and re-enables the submit
 * button. progressDialog, submitButton and departmentIndex are shared across these steps.
 */
package com.dalvarix.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.dalvarix.android.activity.FragmentTabsActivity;
import com.dalvarix.android.activity.LoginActivity;
import com.dalvarix.android.fragment.CameraFragment;
import com.dalvarix.android.model.AccountDetails;
import com.dalvarix.android.model.list.CameraListType;
import com.dalvarix.android.utilities.AppConstants;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.welrozo.android.framework.cache.ResourceUtils;
import com.welrozo.android.framework.cache.TreeNode;
import com.welrozo.android.framework.ui.LoadingDialog;
import com.prosegur.android.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CreateTicketFragment extends CameraFragment {
	

	/**
	 * Captured in onCreate and used as the context for every dialog and as the target of the
	 * activity casts in onResume and showResult.
	 */
	private FragmentActivity hostActivity;
	private View rootView;
	private EditText emailEditText;
	private EditText subjectEditText;
	private EditText descriptionEditText;
	private EditText telephoneEditText;
	private Spinner departmentSpinner;
	/**
	 * Reset to 0 in onCreateView and set from the spinner in validateAndSend just before
	 * sendTicket uses it to pick the department string from AppConstants.departments.
	 */
	private int departmentIndex;
	private TextView submitButton;
	private SendTicketTask sendTask;
	/**
	 * Created by sendTicket and dismissed by showResult, so it exists only between a send and its
	 * result.
	 */
	public ProgressDialog progressDialog;
	TicketTypeAdapter ticketTypeAdapter;
	/**
	 * Labels that TicketTypeAdapter reads back by position when it draws each row.
	 */
	ArrayList<String> ticketTypes;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = (View) inflater.inflate(
				R.layout.create_ticket_fragment, container,
				false);
		
		// Menu button
		if(getActivity() instanceof FragmentTabsActivity){
			// Inside the tabs activity, phones get the hamburger button, and tablets hide the
			// whole top bar and its separator.
			if(!CameraManager.isTablet()){
				setupHamburgerButton(rootView);
			}
			else{
				rootView.findViewById(R.id.top_bar_layout).setVisibility(View.GONE);
				rootView.findViewById(R.id.separator_ticket_support).setVisibility(View.GONE);
			}
		}
		else{
			// In any other host the top bar is still set up, but its hamburger button is hidden.
			setupHamburgerButton(rootView);
			rootView.findViewById(R.id.top_bar_hamburger_button).setVisibility(View.GONE);
		}		
	
		
		emailEditText = (EditText) rootView
				.findViewById(R.id.email_edit_text);

		subjectEditText = (EditText) rootView
				.findViewById(R.id.subject_edit_text);
		
		descriptionEditText = (EditText) rootView
				.findViewById(R.id.description_edit_text);
		
		telephoneEditText = (EditText) rootView
				.findViewById(R.id.telephone_edit_text);
		
		emailEditText.setTextAppearance(rootView.getContext(),
				R.style.row_title_style);
		subjectEditText.setTextAppearance(rootView.getContext(),
				R.style.row_title_style);
		descriptionEditText.setTextAppearance(rootView.getContext(),
				R.style.row_title_style);
		telephoneEditText.setTextAppearance(rootView.getContext(),
				R.style.row_title_style);
		
		emailEditText.setTypeface(getCameraManager()
				.getRobotoRegular());
		subjectEditText.setTypeface(getCameraManager()
				.getRobotoRegular());
		descriptionEditText.setTypeface(getCameraManager()
				.getRobotoRegular());
		telephoneEditText.setTypeface(getCameraManager()
				.getRobotoRegular());
		
		departmentSpinner = (Spinner) rootView
				.findViewById(R.id.department_spinner);

		// Defaults to the first department, so a send reads a valid index even before the spinner
		// has been touched.
		departmentIndex = 0;
		if(getActivity() instanceof FragmentTabsActivity){
			// Prefill happens only in the tabs activity; null or empty account values leave the
			// field blank.
			AccountDetails accountDetails = getCameraManager().getAccountDetails();
		if(accountDetails != null){
		
			//Load details	
			if (accountDetails.getEmail() != null && !accountDetails.getEmail().equals("")) {
				emailEditText.setText(accountDetails.getEmail());
			}
			if (accountDetails.getTelephone() != null && !accountDetails.getTelephone().equals("")) {
				telephoneEditText.setText(accountDetails.getTelephone());
			}
		}
		}
		
		// The spinner labels are localized strings in the order of AppConstants.departments, whose
		// value at the selected position is what gets sent as the department.
		String[] ticketTypeNames = new String[] {getString(R.string.Title_Support), getString(R.string.TicketViewController_Sales), getString(R.string.TicketViewController_Administration), getString(R.string.TicketViewController_Ideas)};
		// Kept as a list so the adapter and its row views can look labels up by spinner position.
		ticketTypes = new ArrayList<String>(Arrays.asList(ticketTypeNames));
		ticketTypeAdapter = new TicketTypeAdapter(hostActivity, android.R.layout.simple_spinner_dropdown_item, ticketTypes);
		ticketTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		departmentSpinner.setAdapter(ticketTypeAdapter);
		
		submitButton = (TextView) rootView
				.findViewById(R.id.buttonSubmitTicket);
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				validateAndSend();
			}
		});
		// In demo data mode this second listener replaces the first one, so a tap shows a
		// feature-not-available message and nothing is sent.
		if(getActivity() instanceof FragmentTabsActivity && getCameraManager().dataMode == CameraListType.DEMO_CAMERAS){
			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LoadingDialog loadingDialog = new LoadingDialog(getString(R.string.demo_message_title), getString(R.string.Alert_FeatureNotAvailable_Message));
					loadingDialog.show(rootView.getContext());
				}
			});

		}
		
	
		return rootView;
	}

	/**
	 * Runs the checks in order (email empty, email format, subject empty, description empty),
	 * shows the error for the first one that fails and returns; the telephone is optional. Only
	 * the empty-email dialog passes the extra true flag to LoadingDialog.
	 */
	private void validateAndSend() {

		String email, subject, description, telephone;

		email = ResourceUtils.getTrimmedText( emailEditText
				);
		subject = ResourceUtils.getTrimmedText( subjectEditText
				);
		description = ResourceUtils.getTrimmedText( descriptionEditText
				);
		telephone= ResourceUtils.getTrimmedText( telephoneEditText
				);

		if (email.length() <= 0) {
			(new LoadingDialog(getString(R.string.Error),getString(R.string.error_empty_email_input),true)).show(hostActivity);
			return;
		} else if (!isValidEmail(email)) {
			(new LoadingDialog(getString(R.string.Error),getString(R.string.error_email_input))).show(hostActivity);
			return;
		} else if (subject.length() <= 0) {
			(new LoadingDialog(getString(R.string.Error),getString(R.string.error_empty_subject_input))).show(hostActivity);
			return;
		} else if (description.length() <= 0) {
			(new LoadingDialog(getString(R.string.Error),getString(R.string.error_empty_description_input))).show(hostActivity);
			return;
		}
		// Read right before sending so the department matches what the spinner shows at that
		// moment.
		departmentIndex = departmentSpinner.getSelectedItemPosition();

		sendTicket(email, subject, description);

	}
	private Comparator<TreeNode> camerasFirstComparator = new Comparator() {
		public int compareNodes(TreeNode node1, TreeNode node2) {
			if (node1.getName().equals("Camera")
					&& node2.getName().equals("Zone"))
				return 1;
			else if (node2.getName()
					.equals("Camera")
					&& node1.getName().equals("Zone"))
				return -1;

			String nodeName1 = node1.getChildValueOrDefault(
					"Name", "");
			String nodeName2 = node2.getChildValueOrDefault(
					"Name", "");

			return nodeName1.compareTo(nodeName2);
		}

		@Override
		public int compare(Object object1, Object object2) {
			return compareNodes((TreeNode) object1,
					(TreeNode) object2);
		}
	};
	

	/**
	 * Draws both the closed spinner and its drop-down rows the same way: the default row view with
	 * the check mark removed, the app typeface, white text, and the label taken from ticketTypes
	 * by position.
	 */
	private class TicketTypeAdapter extends ArrayAdapter {
		public TicketTypeAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getDropDownCheckedView(position, convertView, parent);
		}
	
		public CheckedTextView getDropDownCheckedView(int position, View convertView, ViewGroup parent) {
	
			// The cast holds because the adapter is built in onCreateView with
			// simple_spinner_dropdown_item, whose row is a CheckedTextView.
			CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
					view.setCheckMarkDrawable(null);
					view.setTypeface(getCameraManager().getRobotoRegular());
					view.setTextColor(getResources().getColor(R.color.white));
					view.setText(ticketTypes.get(position));
					return view;
		}
		
		@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			return getCheckedView(position, convertView, parent);
	}
		
		public CheckedTextView getCheckedView(int position, View convertView, ViewGroup parent) {
		CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
				view.setCheckMarkDrawable(null);
				view.setTypeface(getCameraManager().getRobotoRegular());
				view.setTextColor(getResources().getColor(R.color.white));
				view.setText(ticketTypes.get(position));
				return view;
	}
	}

	
	
	// Clears the back-press listener of the hosting tabs activity
	@Override
	public void onResume() {
		super.onResume();

		if(getActivity() instanceof FragmentTabsActivity){
			((FragmentTabsActivity) hostActivity).setBackPressListener(null);
		}
	}
	


	/**
	 * Shows a cancellable, indeterminate progress dialog and disables the submit button;
	 * showResult undoes both. The telephone parameter-free signature means the phone number is
	 * read here straight from its field, untrimmed, unlike the other three values.
	 */
	public void sendTicket(String email, String subject, String description) {
	    //call AsynTask to perform network operation on separate thread

		progressDialog = ProgressDialog.show(hostActivity, null, getString(R.string.progress_dialog_send_ticket), true, true);
		submitButton.setEnabled(false);
		submitButton.setPressed(true);
		
		// Each user value passes through JSONObject.quote, which adds the surrounding quotes and
		// escapes quotes and backslashes, so a subject such as He said "hi" becomes "He said
		// \"hi\"" and the body stays valid JSON.
		String jSonString = "{\"ticket\":{" +
		    	"\"requester\":{" +
		    	"\"name\":\"Android app Customer\"," +
		    	"\"email\":" + JSONObject.quote(email) +
		    	"}," +
		    	"\"subject\":" + JSONObject.quote(subject) +
		    	"," +
		    	"\"comment\":{\"body\":" + JSONObject.quote(description) +
		    	"}," +
		    	"\"fields\":{" +
		    	"\"21701481\":" + JSONObject.quote(telephoneEditText.getText().toString()) + ", " +
		    	"\"21626761\":" + JSONObject.quote(AppConstants.departments.get(departmentIndex)) +
		    	"}}}";
		
		// A new task is made for each send, because an AsyncTask runs only once; the reference is
		// kept so onDestroy can cancel it.
		sendTask = new SendTicketTask();
		sendTask.execute(jSonString);

	}
	
	public boolean isValidEmail(String target) {
		
		Pattern patternEmail = Pattern.compile("^[_A-Za-z0-9+-]+(\\.[_A-Za-z0-9+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
		return patternEmail.matcher(target).matches();

	}


	
	// Reports the screen view to analytics
	@Override
	public void onStart() {
		super.onStart();
		// The screen name sent with the view depends on the host, so the form is counted
		// separately from the tabs activity and from any other host.
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
		if(getActivity() instanceof FragmentTabsActivity){
			tracker.set("&cd", "CreateTicketFragment");
		}
		else{
			tracker.set("&cd", "CreateTicketFragmentForgotPassword");
		}
		
		tracker.send(MapBuilder.createAppView().build());
	
	}

	// Cancels a running send task
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (sendTask != null) {
			// A task cancelled this way does not run onPostExecute, so showResult never touches
			// the views of a destroyed fragment.
			sendTask.cancel(true);
		}
		
		sendTask = null;
	}
	
	/**
	 * Does the HTTP call in doInBackground and hands a single result string to showResult on the
	 * main thread.
	 */
	private class SendTicketTask extends AsyncTask<String, Void, String> {
		
		/**
		 * Returns the success message built from the ticket id, "error" or "not_error" when the
		 * reply has no ticket id, and "" for any other failure.
		 */
		protected String sendRequest(String... urls) {
	    	
	    	
	    	String jSonResponse = "";
	    	
	    		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
	    		// Only the connect timeout is set here; reads and writes keep OkHttp's defaults.
	    		clientBuilder.connectTimeout(10000L, TimeUnit.MILLISECONDS);
	    		OkHttpClient client = clientBuilder.build();
	    		JSONObject response = new JSONObject();
	    		Request.Builder responseRequest;
	    		try {
	    			responseRequest = new Request.Builder().url("https://support.example/api/v2/tickets.json");
	    			// The body string is parsed and then serialized again, so malformed JSON
	    			// throws here and ends in the outer catch, giving "".
	    			JSONObject m_jSon = new JSONObject(urls[0]);
	    			responseRequest.post(RequestBody.create(MediaType.parse("application/json"), m_jSon.toString()));
	    			responseRequest.addHeader("Accept", "application/json");
	    			responseRequest.addHeader("Content-type", "application/json");
	    			
	    			final String iden = "agent@support.example/token";
	    			String pass = "ZENDESK_API_TOKEN";
	    			
	    			// Basic authentication sends identity:token in Base64; NO_WRAP keeps line
	    			// breaks out of the header value.
	    			String authHeader = "Basic " + Base64.encodeToString ((iden + ":" + pass).getBytes(), Base64.NO_WRAP);
	    			responseRequest.addHeader("Authorization", authHeader);
	    			
	    			// A blocking call, which is allowed because this runs on the task's background
	    			// thread.
	    			Response responseToString = client.newCall(responseRequest.build()).execute();
	    			if (responseToString != null) {
	    			    ResponseBody entity = responseToString.body();
	    			    InputStream is = entity.byteStream();
	    			    BufferedReader reader = new BufferedReader(
	    			            new InputStreamReader(is, "UTF-8"));
	    			    StringBuilder builder = new StringBuilder();
	    			    String line;
	    			    try {
	    			    while ((line = reader.readLine()) != null)
	    			    {
	    			        builder.append(line);
	    			    }
	    			    } finally {
	    			        // Closing in finally releases the response even if reading the body
	    			        // fails.
	    			        responseToString.close();
	    			    }
	    			    jSonResponse = builder.toString();
                    
				    try{
	    			    // Success needs an audit object with a ticket_id. The message is the id
	    			    // placed between two localized strings.
	    			    response = new JSONObject(jSonResponse);
				    	JSONObject responseZendeskAudit = response.getJSONObject("audit");
				    	String ticketId = responseZendeskAudit.getString("ticket_id");
				    	return(getString(R.string.create_new_ticket) + " " + ticketId + " " + getString(R.string.create_new_ticket2));
				    }
				    catch(Exception ex){
				    	// If the reply has no ticket id, an "error" key gives "error" and any
				    	// other JSON gives "not_error". A reply that is not JSON at all throws
				    	// again here and falls to the outer catch, giving "".
				    	String jSonError = new JSONObject(jSonResponse).opt("error") != null? "error" : "not_error";
				    	CameraManager.getTracker().send(MapBuilder.createException(new StandardExceptionParser(rootView.getContext(), null)
						.getDescription(Thread.currentThread().getName(), ex), Boolean.valueOf(false)).build());
				    	return (jSonError);
				    }

	    			}

	    		} catch (Exception e) {
	    			
					// Reports the failure to analytics as non-fatal, then falls through to return
					// "".
					CameraManager.getTracker().send(MapBuilder.createException(new StandardExceptionParser(rootView.getContext(), null)
					.getDescription(Thread.currentThread().getName(), e), Boolean.valueOf(false)).build());
	    		}
	    	
	    	
	    	return "";
		}
		
		/**
		 * Maps the result to a dialog: "" or "error" shows the generic error, "not_error" shows a
		 * ticket dialog with the JSON-error text, and anything else is the success message. Only
		 * the two ticket dialogs navigate back when dismissed.
		 */
		protected void showResult(String result) {
			
	    	String resultDialog;
	    	if(!result.equals("") && !result.equals("error")){
		    		if(!result.equals("not_error")){
		    			resultDialog = result;
		    			LoadingDialog tempLoadingDialog = new LoadingDialog(getString(R.string.Title_Ticket), resultDialog, true);
		    			tempLoadingDialog.setDismissCallback(new LoadingDialog.DismissCallback() {
		    				@Override
		    				public void onDismiss() {
    		        			// On phones, closing the dialog presses back to leave the form,
    		        			// and tablets stay put. Any host that is not the tabs activity is
    		        			// cast to LoginActivity.
    		        			if(!CameraManager.isTablet()){
		        					if(getActivity() instanceof FragmentTabsActivity){
		        						((FragmentTabsActivity)hostActivity).onBackPressed();
		        					}
		        					else{
		        						((LoginActivity)hostActivity).onBackPressed();

		        					}
		        				}
		    				}
		    			});
			    		tempLoadingDialog.show(hostActivity);
		    		}
		    		else{
			    		LoadingDialog tempLoadingDialog = new LoadingDialog(getString(R.string.Title_Ticket), getString(R.string.create_new_ticket_with_json_error), true);
			    		tempLoadingDialog.setDismissCallback(new LoadingDialog.DismissCallback() {
		    				@Override
		    				public void onDismiss() {
    		        			if(!CameraManager.isTablet()){
		        					if(getActivity() instanceof FragmentTabsActivity){
		        						((FragmentTabsActivity)hostActivity).onBackPressed();
		        					}
		        					else{
		        						((LoginActivity)hostActivity).onBackPressed();
	
		        					}
		        				}
		    				}
		    			});
			    		tempLoadingDialog.show(hostActivity);
		    		}
			    		
	    	}
	    	else{
	    		(new LoadingDialog(getString(R.string.Error), getString(R.string.create_new_ticket_error))).show(hostActivity);
	    	}
	    	
	    	// Runs after every branch, so the progress dialog always goes away and the button is
	    	// usable again.
	    	progressDialog.dismiss();
	    	submitButton.setEnabled(true);
	    	submitButton.setPressed(false);
	    }
		
	    
		@Override
	    protected String doInBackground(String... urls) {
	    	
	    	return (String) sendRequest( urls);
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	
	       showResult(result);
	    }
	}

}
