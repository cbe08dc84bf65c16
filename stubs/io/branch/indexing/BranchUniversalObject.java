// Stand-in for Branch's BranchUniversalObject (see Branch).
package io.branch.indexing;

import io.branch.referral.util.ContentMetadata;

public class BranchUniversalObject {
  private final String canonicalIdentifier;
  private final String title;
  private final ContentMetadata contentMetadata;

  /**
   * Branch's class is filled by setters, so this constructor exists only in the stub.
   */
  public BranchUniversalObject(String canonicalIdentifier, String title, ContentMetadata contentMetadata) {
    this.canonicalIdentifier = canonicalIdentifier;
    this.title = title;
    this.contentMetadata = contentMetadata;
  }

  public String getCanonicalIdentifier() {
    return canonicalIdentifier;
  }

  public String getTitle() {
    return title;
  }

  public ContentMetadata getContentMetadata() {
    return contentMetadata;
  }
}
