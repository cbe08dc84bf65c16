// Stand-in for SoLoader's ExternalSoMapping interface.
package com.facebook.soloader;

public interface ExternalSoMapping {}
