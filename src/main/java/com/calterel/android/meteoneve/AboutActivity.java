/*
 * Shows the about screen. It reads the app's version name from the package manager and shows it
 * after the version label. It also wires two buttons: one opens the project web page through an
 * ACTION_VIEW intent, and the other builds an ACTION_SEND intent with the support address and a
 * subject from resources, offered through a chooser.
 */
package com.calterel.android.meteoneve;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

public class AboutActivity extends SherlockActivity {

    private String app_version;
    /**
     * Package info is fetched once in onCreate and only its versionName is read.
     */
    private PackageInfo pInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        Button sitoweb = (Button) findViewById(R.id.Buttonsito);
        Button contact = (Button) findViewById(R.id.ButtonContact);
        // Get package information
        try {
            // The package name is a literal string, so the lookup returns info only while it
            // matches the installed package.
            pInfo = getPackageManager().getPackageInfo("com.calterel.android.meteoneve", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // String.valueOf turns a null versionName into the text "null" rather than throwing.
        app_version = String.valueOf(pInfo.versionName);
        TextView ver_tv = (TextView) findViewById(R.id.LabelAboutVersion);
        // The label and version are joined with one space, e.g. label "Version" and versionName
        // "1.2" give "Version 1.2".
        ver_tv.setText(getResources().getText(R.string.version_label)+" "+app_version);
        sitoweb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse("http://www.weather-app.example");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
        contact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[] { "support@weather-app.example" });
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getText(R.string.message_subject));
                // The chooser lets the user pick which app sends the message; its title comes from
                // message_send.
                startActivity(Intent.createChooser(emailIntent, getResources().getText(R.string.message_send)));
                
            }
        });
    }
    

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
}
