/*
 * Engine stand-in: the engine's contact records.
 */
package engine;

import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.ContactManagerImpl")
public class ShadowContactManagerImpl {
}
