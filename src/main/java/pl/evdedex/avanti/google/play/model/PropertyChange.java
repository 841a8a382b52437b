/*
 * Carries only a property's name; Folio dispatches a list of these per update, one per changed
 * field.
 */
package pl.evdedex.avanti.google.play.model;

/**
 * Names a property of a T that changed.
 */
public class PropertyChange<T> {
	private final String _propertyName;

	public PropertyChange(String propertyName) {
		_propertyName = propertyName;
	}

	public String getPropertyName() {
		return _propertyName;
	}
}
