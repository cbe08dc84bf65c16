// Stand-in for the Branch deep-link client: Branch's server cannot be had and its client sends
// traffic off the machine, so a session here only reads the link it is given.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import org.json.JSONObject;

import java.util.HashMap;

public class Branch {
  private static Branch instance;
  private static boolean logging;

  private Branch() {}

  public static void enableLogging() {
    logging = true;
  }

  public static synchronized Branch getAutoInstance(Context context) {
    if (instance == null) {
      instance = new Branch();
    }
    if (logging) {
      Log.d("BranchSDK", "auto instance ready for " + context.getPackageName());
    }
    return instance;
  }

  public static InitSessionBuilder sessionBuilder(Activity activity) {
    return new InitSessionBuilder(activity);
  }

  public interface BranchUniversalReferralInitListener {
    void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties,
        BranchError error);
  }

  public interface BranchReferralInitListener {
    void onInitFinished(JSONObject referringParams, BranchError error);
  }

  public static class InitSessionBuilder {
    private final Activity activity;
    private BranchUniversalReferralInitListener universalListener;
    private BranchReferralInitListener listener;
    private Uri data;

    private InitSessionBuilder(Activity activity) {
      this.activity = activity;
    }

    public InitSessionBuilder withCallback(BranchUniversalReferralInitListener callback) {
      universalListener = callback;
      return this;
    }

    public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
      listener = callback;
      return this;
    }

    public InitSessionBuilder withData(Uri uri) {
      data = uri;
      return this;
    }

    public void init() {
      Uri link = data != null ? data : activity.getIntent().getData();
      if (logging) {
        Log.d("BranchSDK", "session started with " + link);
      }
      BranchError error = null;
      HashMap<String, String> params = new HashMap<>();
      // Branch asks its server what a link holds, but here the link's own query parameters stand
      // in, and the error for an opaque link comes only from this stub.
      if (link != null && link.isOpaque()) {
        error = new BranchError("The link " + link + " has no query parameters to read");
      } else if (link != null) {
        for (String name : link.getQueryParameterNames()) {
          params.put(name, link.getQueryParameter(name));
        }
      }
      if (universalListener != null) {
        BranchUniversalObject universalObject = null;
        LinkProperties linkProperties = null;
        if (link != null && error == null) {
          linkProperties = new LinkProperties(params.get("~channel"), params);
          if (params.containsKey("$canonical_identifier")) {
            ContentMetadata metadata = new ContentMetadata();
            for (String name : params.keySet()) {
              if (name.startsWith("$") && !name.equals("$canonical_identifier") && !name.equals("$og_title")) {
                metadata.put(name, params.get(name));
              }
            }
            universalObject = new BranchUniversalObject(params.get("$canonical_identifier"),
                params.get("$og_title"), metadata);
          }
        }
        // Listeners run at once on the calling thread here, while Branch calls them back after its
        // server answers.
        universalListener.onInitFinished(universalObject, linkProperties, error);
      }
      if (listener != null) {
        // Branch's params also carry keys such as +clicked_branch_link, but here they hold only
        // the link's query parameters.
        listener.onInitFinished(error == null ? new JSONObject(params) : null, error);
      }
    }

    /** Starts a new session with the activity's current intent. */
    public void reInit() {
      data = null;
      init();
    }
  }
}
