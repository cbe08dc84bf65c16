// Stand-in for the autolinking-generated PackageList: no autolinked package runs on the JVM.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public List<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
