/*
 * Single callback for code to run once a permission has been granted.
 */
package de.ralteto.proscan;

public interface PermissionListener {
    public void permissionGranted();
}
