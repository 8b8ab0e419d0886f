// Stand-in for NetView's ResourceBundleHelper (outside code that no registry serves): looks the
// bundle up by its class name with java.util.ResourceBundle.
package com.tivoli.netview.util;

import java.util.ResourceBundle;

public class ResourceBundleHelper {
   public static String getString(String bundleClassName, String key) {
      return ResourceBundle.getBundle(bundleClassName).getString(key);
   }
}
