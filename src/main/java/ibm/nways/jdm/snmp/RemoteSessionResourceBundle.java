package ibm.nways.jdm.snmp;

import com.tivoli.netview.util.ResourceBundleHelper;

import java.util.ListResourceBundle;

public class RemoteSessionResourceBundle extends ListResourceBundle
{
  /**
   * Each key here must equal the matching Keys constant, since lookups use those constants.
   */
  static final Object[][] contents =
  { {"ibm.nways.jdm.unknown_host", "Unknown Host. Bad hostname/ ip address"},
    {"ibm.nways.jdm.socket_error", "Server Error: socket Error"}};

  /**
   * Keys for ResourceBundle lookup.
   */
  public interface Keys
  {
    /** Namespace */
    public static final String NAMESPACE = "ibm.nways.jdm";
    /** key for "Unknown Host. Bad hostname/ ip address" */
    public static final String UNKNOWN_HOST = NAMESPACE +".unknown_host";
    /** key for "Server Error: socket Error" */
    public static final String SOCKET_ERROR = NAMESPACE +".socket_error";
  }

  /**
   * Gets the entire list of contents for this ResourceBundle.
   *
   * @return The Object array containing key-value pairs in order:
   * {{key1, value1}, {key2, value2}, .. }
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Retrieves the localized string for the given key from this bundle
   * through ResourceBundleHelper.
   * @param key the search key.
   * @return the retrieved String.
   */
  public final static String getLocalizedString(String key)
  {
    // Lookup goes through the helper by class name rather than through this instance's own
    // getString.
    return ResourceBundleHelper.getString(CLASS_NAME, key);
  }

  /**
   * Passed to ResourceBundleHelper so it can find this bundle by its fully qualified name.
   */
  static final String CLASS_NAME = RemoteSessionResourceBundle.class.getName();

}
