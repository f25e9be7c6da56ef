/*
 * Collects an email address, a subject and a message from a support form and, if all three pass
 * validation, sends them as an email on a background task. The send button checks the fields and
 * then starts SendMail. SendMail shows a loading dialog, builds a Mail whose body has device and
 * app version details appended, and reports success or failure in a dialog. Its dialogs, package
 * lookup and strings all depend on the Activity captured in onCreate, which the fragment shares
 * with the task.
 */
package com.callazo.callazo.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.callazo.callazo.R;
import com.callazo.callazo.gui.util.GuiUtil;
import com.callazo.callazo.model.Mail;

public class SupportFragment extends Fragment{
    private EditText mailET;
    private EditText subjectET;
    private EditText txtET;
    /**
     * Set in onCreate. The send button only exists after onCreateView, which runs later, so the
     * context is in place before any SendMail is created.
     */
    private Activity context;

    public SupportFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=getActivity();
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_support,
                container, false);

        // An empty click listener makes the container clickable, so it consumes taps that land on
        // it.
        LinearLayout contain = (LinearLayout)rootView.findViewById(R.id.support_contain);
        contain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mailET = (EditText)rootView.findViewById(R.id.support_mail_et);
        subjectET = (EditText)rootView.findViewById(R.id.support_subject_et);
        txtET = (EditText)rootView.findViewById(R.id.support_txt_et);
        final Button btn_send = (Button)rootView.findViewById(R.id.support_send_btn);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bad input is only logged and the user sees no dialog. Example: a valid address
                // and subject with an empty message give txtET.length() == 0, so the send is
                // skipped.
                if(!isValidEmail(mailET.getText().toString())||!(subjectET.getText().length()>0)||!(txtET.length()>0)){
                    Log.e("SupportFragment", " incorrect parameters");
                }
                else {
                    // An AsyncTask instance runs only once, so each valid click builds a new task.
                    new SendMail().execute();
                }
            }
        });


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns false for an empty mail field; otherwise the result is a match of target against
     * Android's EMAIL_ADDRESS pattern. The emptiness test reads the field directly, and the send
     * button passes that same field's text as target.
     */
    public boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(mailET.getText().toString())){
            return false;
        }
        else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Any failure calls cancel(true), and then Android delivers completion to onCancelled instead
     * of onPostExecute, so exactly one result dialog appears.
     */
    private class SendMail extends AsyncTask<String,Integer,Void>{

        Dialog laodingDialog;

        public SendMail(){
            // Built in the constructor on the UI thread, where the task is created; onPreExecute
            // then shows it before the background work starts.
            laodingDialog = GuiUtil.showLoadingDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            laodingDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            PackageInfo pInfo = null;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // cancel(true) only flags the task; the rest of doInBackground still runs.
                cancel(true);
            }
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String version = pInfo.versionName;

            // Account credentials are read from system properties, with built-in fallbacks.
            Mail m = new Mail(System.getProperty("mail.smtp.user", "app@support.example"),
                    System.getProperty("mail.smtp.password", "MAIL_PASSWORD"));

            String[] toArr = { "app@support.example" };
            m.set_to(toArr);
            // The address the user typed becomes the sender.
            m.set_from(mailET.getText().toString());
            m.set_subject(subjectET.getText().toString());
            // Example: the message "Hola" becomes "Hola", then five newlines, then the
            // manufacturer and model, the app's versionName and the numeric SDK level, one per
            // line.
            m.setBody(txtET.getText().toString()+"\n\n\n\n\n"+"Enviado desde un: "+manufacturer+ " " + model+"\n"+
                    "Versión de la app: "+version+"\n"+
                    "Versión de Android: "+Build.VERSION.SDK_INT);

            try {
                // Both a false return and an exception cancel the task, so the user gets the error
                // dialog instead of the success one.
                if (m.send()){
                    Log.e("Send", "OK");
                }
                else{
                    cancel(true);
                    Log.e("Send", "FAIL");
                }
            } catch(Exception e) {
                Log.e("MailApp", "Could not send email", e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The dialog is dismissed only while it is still showing, which avoids dismissing one
            // that is already gone.
            if(laodingDialog !=null && laodingDialog.isShowing()){
                laodingDialog.dismiss();
            }
            // notify error to user
            Dialog dialog = GuiUtil.showErrorDialog(context,context.getString(R.string.error_sending_email));
            if(dialog!=null){
                dialog.show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(laodingDialog!=null&&laodingDialog.isShowing()){
                laodingDialog.dismiss();
            }

            //notify to user
            Dialog dialog = GuiUtil.showErrorDialog(context,context.getString(R.string.success_email));
            if(dialog!=null){
                dialog.show();
            }
        }
    }
}
