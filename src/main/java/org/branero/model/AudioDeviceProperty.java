package org.branero.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an {@link AbstractAudioDevice} as a device property. The device builds an
 * {@link AudioDeviceValue} for it, which writes changes back through the field's setter. NaN in
 * min, max and mid means "not set".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AudioDeviceProperty {
	/** The value's name, shown in the user interfaces. */
	String name();

	/** The symbol in front of the value on the command line; for booleans the one for true. */
	char symbol();

	/** The symbol shown for a false boolean. */
	char falseSymbol() default ' ';

	String unit() default "";

	float min() default Float.NaN;

	float max() default Float.NaN;

	float mid() default Float.NaN;

	Scale scale() default Scale.Linear;
}
