package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.util.Date;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * Interface for accessing license details.
 */
public interface LicenseManager {

  /**
   * Bound property name for licenseValid.
   */
  String LICENSE_VALID_PROPERTY = "licenseValid";

  /**
   * Bound property name for identified.
   */
  String IDENTIFIED_PROPERTY = "identified";

  /**
   * Returns true if the license is valid.
   */
  boolean isLicenseValid();

  /**
   * Returns read-only property of licenseValid.
   */
  ReadOnlyBooleanProperty licenseValidProperty();

  /**
   * Returns the license code for the current user.
   */
  String getLicenseCode();

  /**
   * Returns the user name.
   */
  String getUserName();

  /**
   * Type of license.
   */
  String getLicenseType();

  /**
   * The version of the license.
   */
  Integer getLicenseVersion();

  /**
   * The number of allowed users for the license.
   */
  Integer getLicenseUsers();

  /**
   * The date for when the license expires.
   */
  Date getLicenseExpires();

  /**
   * The date for when support expires.
   */
  Date getSupportExpires();

  /**
   * Returns the user id for this user.
   */
  int getUserId();

  /**
   * Returns true if this user is an old donor.
   */
  boolean isOldDonor();

  /**
   * Returns the number of days left on trial.
   */
  int getTrialDaysLeft();

  /**
   * Adds a PropertyChangeListener for bound properties.
   *
   * @param listener the PropertyChangeListener to be added
   */
  void addPropertyChangeListener(PropertyChangeListener listener);

  /**
   * Adds a PropertyChangeListener for a specific property.
   *
   * @param propertyName The name of the property to listen on.
   * @param listener     The PropertyChangeListener to be added
   */
  void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

  /**
   * Removes a PropertyChangeListener.
   *
   * @param listener The PropertyChangeListener to be removed
   */
  void removePropertyChangeListener(PropertyChangeListener listener);

}
