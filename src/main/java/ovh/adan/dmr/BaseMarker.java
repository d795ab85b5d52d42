/*
 * Declares an empty abstract class with no fields or methods.
 */
package ovh.adan.dmr;

public abstract class BaseMarker {}
