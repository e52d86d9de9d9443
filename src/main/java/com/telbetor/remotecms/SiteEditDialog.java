/*
 * Builds the add/edit dialog for one saved site and returns its values to the host activity as a
 * Bundle. onCreateDialog reads a required "title" argument and, when "editMode" is true, prefills
 * the fields from the arguments. The type spinner then switches the form between the two device
 * kinds. The positive button is rewired after the dialog is shown, so failed validation keeps the
 * dialog open. On success the Bundle goes to the host through SiteEditDialogListener, which
 * onAttach requires the host to implement.
 */
package com.telbetor.remotecms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

public class SiteEditDialog extends DialogFragment {

	/**
	 * The spinner position and the stored "type" value both index this array: 0 is CMS and 1 is
	 * nSlim.
	 */
	public final static String deviceType[] ={"CMS", "nSlim"};
	
	private Spinner typeSpinner;
	private ArrayAdapter<String> spinner_adapter;
	
	private EditText nameText, ipText,portText,
	registportText, usernameText, passwordText;
	
	private Switch notifSwitch, resSwitch;
	
	private Context AppContext;
	
	private String dlgTitle;
	/**
	 * Set from the "editMode" argument. When true, the result also carries editMode and the
	 * original position, so the host can tell an edit from an add.
	 */
	private boolean editMode;
	private int editMode_pos;
	public static interface SiteEditDialogListener {
        public void onDialogPositiveClick(Bundle siteInfo);
    }
	
	/**
	 * Call before the dialog is created, because the spinner adapter and toasts use this context. A
	 * dialog that the system recreates takes its host's base context in onAttach instead.
	 */
	public void SetContext(Context _ctx){
		AppContext = _ctx;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (AppContext == null)
            AppContext = activity.getBaseContext();
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as SiteEditDialogListener so we can send events to it
            mListener = (SiteEditDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement SiteEditDialogListener");
        }
    }
	
	SiteEditDialogListener mListener;
	
	/**
	 * Returns false only when the name or IP is empty, but it fills in defaults either way. An
	 * empty port becomes 6741, and with notifications on, an empty or "0" registration port
	 * becomes 80. matches("") is true only for the empty string.
	 */
	private final boolean ValidateData(){
		boolean ret = true;
		ret &= !nameText.getText().toString().matches("");
		ret &= !ipText.getText().toString().matches("");
		if (portText.getText().toString().matches("")) {
			portText.setText("6741");
		}
		
		if(notifSwitch.isChecked())
		{
			if( registportText.getText().toString().matches("") || registportText.getText().toString().matches("0"))
				registportText.setText("80");
		}
				
		return ret;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dlgTitle = getArguments().getString("title");
		editMode = false;
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated without a parent because AlertDialog.Builder.setView attaches the view later.
		View layout = inflater.inflate(R.layout.fragment_edit_site, null);
		nameText = (EditText) layout.findViewById(R.id.siteE_name_ID);
		ipText = (EditText) layout.findViewById(R.id.siteE_ip_ID);
		portText = (EditText) layout.findViewById(R.id.siteE_port_ID);
		registportText = (EditText) layout.findViewById(R.id.siteE_regist_port_ID);
		usernameText = (EditText) layout.findViewById(R.id.siteE_username_ID);
		passwordText = (EditText) layout.findViewById(R.id.siteE_password_ID);		
		typeSpinner = (Spinner) layout.findViewById(R.id.siteE_type_ID);
		notifSwitch = (Switch) layout.findViewById(R.id.notif_switch);
		resSwitch = (Switch) layout.findViewById(R.id.resolution_switch);
		
		spinner_adapter = new ArrayAdapter<String>(AppContext, android.R.layout.simple_spinner_dropdown_item, deviceType);
		typeSpinner.setAdapter(spinner_adapter);
		
		if(getArguments().containsKey("editMode")){
			editMode = getArguments().getBoolean("editMode");
			editMode_pos = getArguments().getInt("position");
		}
		//Edit site
		if( editMode) {
			if( getArguments().containsKey("ip"))
				ipText.setText(getArguments().getString("ip"));
			if( getArguments().containsKey("port"))
				portText.setText( Integer.toString(getArguments().getInt("port")));
			if( getArguments().containsKey("registport"))
				registportText.setText( Integer.toString(getArguments().getInt("registport")));
			if( getArguments().containsKey("name"))
				nameText.setText(getArguments().getString("name"));
			if( getArguments().containsKey("username"))
				usernameText.setText(getArguments().getString("username"));
			if( getArguments().containsKey("password"))
				passwordText.setText(getArguments().getString("password"));
			if( getArguments().containsKey("type"))
				typeSpinner.setSelection(getArguments().getInt("type"));
			if(getArguments().containsKey("notif"))
				notifSwitch.setChecked(getArguments().getBoolean("notif"));
			if(getArguments().containsKey("resolution"))
				resSwitch.setChecked(getArguments().getBoolean("resolution"));
		}
		// Remembered so that the CMS branch of the spinner listener and the nSlim result can
		// restore them. In add mode, with no such arguments, they are null and 0.
		tmp_username = getArguments().getString("username");
		tmp_registport = getArguments().getInt("registport");
		// The listener also fires for the initial selection, so the form always ends in the state
		// of the selected type. In add mode the CMS branch writes "0" into the registration port,
		// which ValidateData turns into 80 if notifications are on.
		typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch(position){
				case 0: //CMS
					usernameText.setText(tmp_username);
					usernameText.setEnabled(true);
					registportText.setText( Integer.toString(tmp_registport));
					registportText.setEnabled(true);
					notifSwitch.setEnabled(true);
					notifSwitch.setVisibility(TextView.VISIBLE);
					resSwitch.setEnabled(true);
					resSwitch.setVisibility(TextView.VISIBLE);
					isCms = true;
					break;
				case 1:// nSlim
					// nSlim uses no username or registration port from the form, so these fields
					// show fixed values and are locked. The result takes the remembered values
					// instead.
					usernameText.setText("Not Needed");
					usernameText.setEnabled(false);
					registportText.setText("80");
					registportText.setEnabled(false);
					
					notifSwitch.setEnabled(false);
					notifSwitch.setVisibility(TextView.INVISIBLE);
					resSwitch.setEnabled(false);
					resSwitch.setVisibility(TextView.INVISIBLE);
					isCms = false;
					break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		notifSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// CompoundButton ignores a setChecked that does not change the state, so this call
				// does not recurse.
				notifSwitch.setChecked(isChecked);
			}
		});
	
		// These listeners are attached after the edit-mode prefill, so a prefilled resolution of
		// true shows no toast.
		resSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				resSwitch.setChecked(isChecked);
				
				if(isChecked){
					Toast.makeText(AppContext, R.string.text_res_msg, Toast.LENGTH_LONG).show();
				}
			}
		});

		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setView(layout);
		builder.setMessage(dlgTitle);
		
		// These empty handlers only create the buttons. The real positive action is installed in
		// onShow, and the negative button closes the dialog through AlertDialog's default
		// dismissal.
		builder.setPositiveButton(editMode?R.string.siteE_edit : R.string.siteE_add, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		builder.setNegativeButton(R.string.siteE_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		final AlertDialog tmpDialog = builder.create();
	    tmpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialogInterface) {

	        	// Replacing the button's own click listener bypasses AlertDialog's automatic
	        	// dismissal, so the dialog closes only through the explicit dismiss after success.
	        	Button positiveButton = tmpDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(final View v) {
        				if(ValidateData()){
        					Bundle tmBundle = new Bundle();
        					tmBundle.putString("name", nameText.getText().toString());
        					tmBundle.putString("ip", ipText.getText().toString());
        				
        					// The port is nonempty here because ValidateData fills it. The
        					// registration port can still be empty when notifications are off, and
        					// it is then left out of the Bundle.
        					if (portText.getText().toString() != null && !portText.getText().toString().equals("")) 
        					{
        						tmBundle.putInt("port",Integer.parseInt(portText.getText().toString()));
        					}

							if (registportText.getText().toString() != null && !registportText.getText().toString().equals("")) 
							{
								tmBundle.putInt("registport",Integer.parseInt(registportText.getText().toString()));
							}
        					
        					tmBundle.putBoolean("notif", notifSwitch.isChecked());
        					tmBundle.putBoolean("resolution", resSwitch.isChecked());
        					
        					// An empty CMS username is stored as the literal text "null". For
        					// nSlim, the remembered username and registration port replace the
        					// "Not Needed" and "80" shown in the form.
        					if( isCms){
        						if( usernameText.getText().toString().isEmpty()){
        							tmBundle.putString("username", "null");
        						}else
        						{
        							tmBundle.putString("username", usernameText.getText().toString());
        						}
        					}
        					else{
        						tmBundle.putString("username", tmp_username);
        						tmBundle.putInt("registport",tmp_registport);
        					}
        					// An empty password gets a fixed default for each type, one for CMS
        					// and another for nSlim.
        					if(passwordText.getText().toString().isEmpty()){
        						if(typeSpinner.getSelectedItemPosition() == 0) {
									tmBundle.putString("password", "99999999");

	        					} else if(typeSpinner.getSelectedItemPosition() == 1) {
									tmBundle.putString("password", "00000000");
								}
							}else
							{
								tmBundle.putString("password", passwordText.getText().toString());
							}
							
							tmBundle.putInt("type", typeSpinner.getSelectedItemPosition());
							if(editMode){
								tmBundle.putBoolean("editMode", true);
								tmBundle.putInt("position", editMode_pos);
							}
	            			// The host receives the Bundle before the dialog closes.
	            			mListener.onDialogPositiveClick(tmBundle);
	            			tmpDialog.dismiss();
        				} else {
        					Toast.makeText(AppContext, R.string.text_warning, Toast.LENGTH_SHORT).show();
        				}

        			}});
	        }});

		return tmpDialog;
	}
	/**
	 * Tracks the spinner's type for the result. It starts true to match the initial CMS position,
	 * and the spinner listener updates it.
	 */
	boolean isCms = true;
	String tmp_username;
	int tmp_registport;
}
