/*
 * Declares an empty abstract class with no fields or methods.
 */
package systems.elrinor.poc;

public abstract class BaseHelper {}
