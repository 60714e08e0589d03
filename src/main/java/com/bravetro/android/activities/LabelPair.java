/*
 * Holds a private label and description, each starting as an empty string.
 */
package com.bravetro.android.activities;

public class LabelPair {
  private String label = "";
  private String description = "";
}
