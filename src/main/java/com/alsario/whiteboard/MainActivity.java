/*
 * Hosts the React Native app under the component name whiteboard and runs a Branch link session
 * around it. onCreate applies the boot splash before super.onCreate and passes null, so super
 * receives no saved state. onStart opens a Branch session from the current intent's data.
 * onNewIntent stores the new intent first and reopens the session only when the
 * branch_force_new_session extra is true. Both Branch callbacks only log the outcome.
 */
package com.alsario.whiteboard;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.zoontek.rnbootsplash.RNBootSplash;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import org.json.JSONObject;

public class MainActivity extends ReactActivity {

  @Override
  protected String getMainComponentName() {
    return "whiteboard";
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(
      this,
      getMainComponentName(),
      // If you opted-in for the New Architecture, we enable the Fabric Renderer.
      DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }

  //this is specific to branch.io
  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start, not only the first. withData passes the URI of the intent that launched
    // or was last delivered to the activity.
    Branch.sessionBuilder(this).withCallback(new Branch.BranchUniversalReferralInitListener() {
      @Override
      public void onInitFinished(@Nullable BranchUniversalObject branchUniversalObject, @Nullable LinkProperties linkProperties, @Nullable BranchError error) {
        if (error != null) {
          Log.e("BranchSDK_Tester", "branch init failed. Caused by -" + error.getMessage());
        } else {
          Log.i("BranchSDK_Tester", "branch init complete!");
          if (branchUniversalObject != null) {
            Log.i("BranchSDK_Tester", "title " + branchUniversalObject.getTitle());
            Log.i("BranchSDK_Tester", "CanonicalIdentifier " + branchUniversalObject.getCanonicalIdentifier());
            Log.i("BranchSDK_Tester", "metadata " + branchUniversalObject.getContentMetadata().convertToJson());
          }
          if (linkProperties != null) {
            Log.i("BranchSDK_Tester", "Channel " + linkProperties.getChannel());
            Log.i("BranchSDK_Tester", "control params " + linkProperties.getControlParams());
          }
        }
      }
    }).withData(this.getIntent().getData()).init();
    Log.d("TextChange","MainApplication started");
  }

  @Override
  public void onNewIntent(Intent intent){
    super.onNewIntent(intent);
    // setIntent makes getIntent return this intent, so the next onStart hands its data to Branch.
    this.setIntent(intent);
    // The extra defaults to false, so an intent without it never reopens the session.
    if(intent != null && intent.hasExtra("branch_force_new_session") && intent.getBooleanExtra("branch_force_new_session",false)){
      Branch.sessionBuilder(this).withCallback(new Branch.BranchReferralInitListener(){
        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
          if (error != null) {
            Log.e("BranchSDK_Tester", error.getMessage());
          } else if (referringParams != null) {
            Log.i("BranchSDK_Tester", referringParams.toString());
          }
        }
      }).reInit();
    }
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    RNBootSplash.init(this, R.style.BootTheme);
    //Call default super.
    super.onCreate(null);
    //Make the DecorFitsSystemWindow behaviour
    //the default for AndroidX window X. Permits us to call
    //setDecorFitsSystemWindows to let the app 'breathe'.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
  }
}
