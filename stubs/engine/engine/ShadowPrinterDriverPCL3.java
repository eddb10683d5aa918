/*
 * Engine stand-in: the PCL3 image encoder.
 */
package engine;

import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.PrinterDriverPCL3")
public class ShadowPrinterDriverPCL3 {
}
