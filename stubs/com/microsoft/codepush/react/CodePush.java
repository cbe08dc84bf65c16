// Stand-in for CodePush: no update is ever downloaded, so the bundle shipped in assets loads.
package com.microsoft.codepush.react;

public class CodePush {
  public static String getJSBundleFile() {
    return "assets://index.android.bundle";
  }
}
