/*
 * Engine stand-in: the ZPL image encoder.
 */
package engine;

import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.PrinterDriverZPL")
public class ShadowPrinterDriverZPL {
}
