/*
 * Settings menu whose public View-taking handlers open the personal-info, web-page, store and
 * registration screens; it finishes itself when PersonalSetting returns RESULT_OK. ClickQty and
 * the hidden password field form a test-mode gate: OnTestClick counts taps, onPersonalInfo scales
 * the count at fixed steps, onStop resets it except at those steps, and onPause checks the
 * password field. The registration row shows the Infos state read in onCreate.
 */
package com.melrato.keybutler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrato.keybutler.ota.activity.RegisterInfoActivity;
import com.melrato.keybutler.ota.activity.RegisterValidateActivity;
import com.melrato.keybutler.ota.storage.Infos;

public class Setting extends Activity {
    /**
     * Tap counter for the test-mode sequence: five OnTestClick taps then onPersonalInfo give 50;
     * five more taps then onPersonalInfo give 5500; eleven more taps reach 5511, which is over
     * 5510 and shows edt_PassWord.
     */
    private int ClickQty = 0;
    EditText edt_PassWord;
    private Infos mInfos;

    View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInfos = Infos.singleton(this);

        setContentView(R.layout.setting);
        ((TextView) findViewById(R.id.titleText)).setText(R.string.setting);
        findViewById(R.id.rightMenuBtn).setVisibility(View.INVISIBLE);
        findViewById(R.id.rightMenuSep).setVisibility(View.INVISIBLE);

        ImageButton backBtn = (ImageButton) findViewById(R.id.leftMenuBtn);
        backBtn.setImageResource(R.drawable.icon_back);
        backBtn.setOnClickListener(onBackClick);
        edt_PassWord = (EditText)findViewById(R.id.edt_PassWord);


        initRegister();
    }


    @Override
    public void onPause(){
        super.onPause();
        // Checked on every pause: if the field holds the fixed test password, MyApp.TestMode is
        // set, More_activity opens and this screen closes.
        if(edt_PassWord.getText().toString().equals("TEST_MODE_PASSWORD_PLACEHOLDER") ){
            Intent i = new Intent(this, More_activity.class);
            startActivity(i);
            MyApp.TestMode = true;
            finish();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Opening PersonalSetting stops this screen, so only the two intermediate values 50 and
        // 5500 survive a stop; any other count restarts at 0.
        if(ClickQty!=50 && ClickQty != 5500) ClickQty = 0;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        ClickQty = 0;
    }

    public void onPersonalInfo(View v){
        Intent i = new Intent(this, PersonalSetting.class);
        startActivityForResult(i, 110);

        // startActivityForResult returns before the new screen appears, so the count is scaled
        // first; any count other than 5 or 55 restarts the sequence.
        if(ClickQty == 5 ) ClickQty = ClickQty*10;
        else if(ClickQty == 55 )  ClickQty = ClickQty*100;
        else ClickQty = 0;

    }

    public void onNotificationSetup(View v){
    }

    public void onAbout(View v){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
        startActivity(browserIntent);

    }
    public void onManual(View v){
        Intent i = new Intent(this, WebPageLoader.class);
        i.putExtra("PAGE_KEY", WebPageLoader.Page.MANUAL);
        startActivity(i);


    }

    public void onPrivacy(View v){
        Intent i = new Intent(this, WebPageLoader.class);
        i.putExtra("PAGE_KEY", WebPageLoader.Page.PRIVACY_POLICY);
        startActivity(i);
    }

    public void onOpenSource(View v){
        Intent i = new Intent(this, WebPageLoader.class);
        i.putExtra("PAGE_KEY", WebPageLoader.Page.OPEN_SOURCE_LICENSES);
        startActivity(i);
    }

    public void onTermService(View v){
        Intent i = new Intent(this, WebPageLoader.class);
        i.putExtra("PAGE_KEY", WebPageLoader.Page.TERMS_OF_SERVICE);
        startActivity(i);
    }


    public void OnTestClick(View v){
        ClickQty += 1;
        if(ClickQty > 5510) edt_PassWord.setVisibility(View.VISIBLE);

    }
    //===============================================================================
    public void onCheckingNewVersion(View v){


        final String appPackageName = getPackageName();
        try {
            // Opens the store page for this package; if no app handles market: URIs, the start
            // throws and the exception is only printed.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=====================================================================
    public void onRegister(View v) {
        // Does nothing once registered. An account with an e-mail but no finished registration
        // goes to validation; otherwise it goes to the info form for a first registration.
        if(!mInfos.isRegistered()) {
            if (mInfos.hasEmail()) {
                goToRegisterValidate();
            } else {
                goToRegisterInfo();
            }
        }
    }

    private void goToRegisterInfo() {
        Intent i = new Intent(this, RegisterInfoActivity.class);
        i.putExtra(
                "PURPOSE",
                RegisterInfoActivity.Purpose.FIRST_TIME_REGISTER);
        startActivity(i);
    }

    private void goToRegisterValidate() {
        Intent i = new Intent(this, RegisterValidateActivity.class);
        i.putExtra("BACK_TO_MAIN_ACTIVITY", false);
        startActivity(i);
    }

    private void initRegister() {
        boolean isRegistered = mInfos.isRegistered();
        // A registered account gets a gray already-registered title and no arrow icon, matching
        // onRegister doing nothing for it.
        if(isRegistered) {
            TextView title = (TextView)findViewById(R.id.register_title);
            ImageView icon = (ImageView)findViewById(R.id.register_enter_icon);

            title.setText(R.string.already_registered);
            title.setTextColor(getResources().getColor(R.color.option_gray));
            icon.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 110 is PersonalSetting. Only its home button sets RESULT_OK; its save path
        // finishes with the default RESULT_CANCELED, so this screen stays open after a save.
        switch (requestCode) {
            case 110:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;

        }
    }

}
