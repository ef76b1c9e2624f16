package com.melvivik.testnav;

/**
 * The SrfResult holds the contents of an SRF document together with flags telling
 * whether the primary and the alternate SRF were found and which location was used.
 */
public final class SrfResult {

  /**
   * Possible values for the location hint passed to the constructor.
   */
  public static final String SRF_LOCATION_PRIMARY = "primary";
  public static final String SRF_LOCATION_ALTERNATE = "alternate";

  /**
   * Values are fixed at construction; the class has no setters.
   */
  private String srfContents;
  private boolean srfPrimaryFound = false;
  private boolean srfAlternateFound = false;
  private String srfLocationUsed;

  /**
   * Create a new SrfResult with the contents of the SRF, whether the primary and
   * alternate files were found, and which location was used.
   * 
   * @param srfContents             The actual text contents of the SRF.
   * @param srfPrimaryFound         True if the primary SRF was found.
   * @param srfAlternateFound       True if an alternate SRF was found.
   * @param srfLocationUsed         A hint about which SRF location was used.
   */
  public SrfResult(String srfContents, boolean srfPrimaryFound, boolean srfAlternateFound, String srfLocationUsed) {

    // The location hint is not checked against the two constants and may be any string or null.
    this.srfContents = srfContents;
    this.srfPrimaryFound = srfPrimaryFound;
    this.srfAlternateFound = srfAlternateFound;
    this.srfLocationUsed = srfLocationUsed;

  }

  /**
   * Return the actual SRF file contents.
   * 
   * @return    String with the content of the SRF file.
   */
  public final String getSrfContents() {
    return srfContents;
  }

  /**
   * Indicate whether or not the primary SRF file was found.
   * 
   * @return   True if the primary SRF file was found, otherwise false.
   */
  public final boolean isSrfPrimaryFound() {
    return srfPrimaryFound;
  }

  /**
   * Indicates whether an alternate SRF file was found.
   * 
   * @return    True if an alternate SRF file was found, otherwise false.
   */
  public final boolean isSrfAlternateFound() {
    return srfAlternateFound;
  }

  /**
   * Return a text hint about which SRF location was used.
   * 
   * @return    A text hint (e.g. SRF_LOCATION_PRIMARY or SRF_LOCATION_ALTERNATE).
   */
  public final String getSrfLocationUsed() {
    return srfLocationUsed;
  }

}
