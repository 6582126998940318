/*
 * Registers FileProvider under an app-specific class name, adding no behaviour.
 */
package de.ralteto.proscan;

import androidx.core.content.FileProvider;

public class JBLFileProvider extends FileProvider {
}
