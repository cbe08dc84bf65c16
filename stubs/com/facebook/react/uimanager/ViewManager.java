// Stand-in for React Native's ViewManager: no native views are drawn on the JVM.
package com.facebook.react.uimanager;

public abstract class ViewManager {}
