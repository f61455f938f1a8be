/*
 * Marker interface that adds no members to Declaration.
 */
package app.core;

public interface ExtendableMarker extends Declaration {
}
