/*
 * Builds a device's list of adjustable values by reflection: each non-static, non-transient field
 * annotated with AudioDeviceProperty becomes a typed AudioDeviceValue seeded with the field's
 * current value. When such a value changes, its listener parses the new string, calls the field's
 * setter reflectively and then fires performance-relevant and persistable change events to the
 * registered AudioDeviceListeners. The project link comes from initialize and is cleared by
 * destroy, which also detaches the value listeners. The class also keeps per-value last-change
 * times, binary-data listeners and a few range and comparison helpers for subclasses.
 */
package org.branero.model;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractAudioDevice implements AudioDevice {
	private static final long serialVersionUID = 1L;

	/**
	 * Each new instance gets a generated identifier at construction; setIdentifier replaces it.
	 */
	private String identifier = IdentifierGenerator.generateIdentifier();
    protected UserInterfaceContext<? extends AudioDevice> userInterfaceContext;

    /**
     * Maps a value name to its last change time; only nonzero times are ever put here, and
     * LinkedHashMap keeps insertion order.
     */
    private Map<String, Long> audioDeviceValueLastChangeTimes = new LinkedHashMap<String, Long>();

	/**
	 * Transient fields are skipped by Java serialization; audioDeviceValues is rebuilt on demand
	 * by getAudioDeviceValues whenever it is null.
	 */
	protected transient AudioProject audioProject;
	private transient Collection<BinarySynchronizationListener> binarySynchronizationListeners;
	private transient Collection<AudioDeviceListener> audioDeviceListeners;
	private transient Collection<AudioDeviceValue> audioDeviceValues;

	public AudioProject getAudioProject() {
		return audioProject;
	}
	
	@Override
	public void initialize(AudioProject audioProject) {
		this.audioProject = audioProject;
	}

	@Override
	public void destroy() {
		// Going through the getter builds the values first if they were never created, so clearing
		// their listeners also removes the reflective setter callbacks added below.
		Collection<AudioDeviceValue> audioDeviceValues = getAudioDeviceValues();
		if (audioDeviceValues != null) {
			for (AudioDeviceValue audioDeviceValue : audioDeviceValues) {
				audioDeviceValue.clearListeners();
			}
		}
		audioProject = null;
        userInterfaceContext = null;
	}
	
	/**
	 * Creates the audio device values lazily on first access.
	 */
	@Override
	public final synchronized Collection<AudioDeviceValue> getAudioDeviceValues() {
		// On the first call the set is filled under the lock: annotated fields first, then
		// whatever the subclass hook adds. Reflective access errors are rethrown as
		// IllegalStateException.
		if (audioDeviceValues == null) {
			audioDeviceValues = new LinkedHashSet<AudioDeviceValue>();
			try {
				createAnnotatedAudioDeviceValues();
			} catch (IllegalArgumentException e) {
				throw new IllegalStateException(e);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			createAudioDeviceValues(audioDeviceValues);
		}
		return audioDeviceValues;
	}

	/**
	 * Subclasses add further values to the given collection here; it runs after the annotated
	 * values have been added.
	 */
	protected void createAudioDeviceValues(final Collection<AudioDeviceValue> audioDeviceValues) {
		// empty super implementation
	}
	
	private void createAnnotatedAudioDeviceValues() throws IllegalArgumentException, IllegalAccessException {
		final Collection<Field> fields = ObjectStore.collectFields(this);
		for (final Field field : fields) {
			// Makes private fields readable by field.get below and is applied to every collected
			// field, annotated or not.
			field.setAccessible(true);
			if (field.isAnnotationPresent(AudioDeviceProperty.class)) {
				final AudioDeviceProperty adp = field.getAnnotation(AudioDeviceProperty.class);

				final String fieldName = field.getName();
				// Static and transient annotated fields are rejected, as is a field without a
				// matching setter, all on the first getAudioDeviceValues call.
				if (Modifier.isStatic(field.getModifiers())) {
					throw new IllegalStateException("The field " + fieldName + " is annotated with " + AudioDeviceProperty.class.getSimpleName() + " and therefore must not be static.");
				}
				if (Modifier.isTransient(field.getModifiers())) {
					throw new IllegalStateException("The field " + fieldName + " is annotated with " + AudioDeviceProperty.class.getSimpleName() + " and therefore must not be transient.");
				}
				
				final Method setter = findSetter(fieldName);
				if (setter == null) {
					throw new IllegalStateException("The field " + fieldName + " is annotated with " + AudioDeviceProperty.class.getSimpleName() + " and therefore must have a JavaBean conform setter.");
				}
				
				final String name = adp.name();
				// The field's value at build time becomes the initial value of the
				// AudioDeviceValue; a primitive field comes back boxed, e.g. int as Integer.
				final Object value = field.get(this);
						
				final Class<?> fieldType = field.getType();
				// Branches are tried in order, and isAssignableFrom is also true when the field is
				// declared as a supertype, so a field declared as Object takes this String branch.
				if (fieldType.isAssignableFrom(String.class)) {
					final StringAudioDeviceValue adv = new StringAudioDeviceValue(this, name, (String)value);
					// Every listener in this method follows one pattern: convert the new string,
					// invoke the setter on this device, then fire the performance-relevant event,
					// which also fires the persistable one.
					adv.addAudioDeviceValueListener(new AudioDeviceValueListener() {
						@Override
						public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
							try {
								setter.invoke(AbstractAudioDevice.this, newValue);
								firePerformanceRelevantAudioDevicePropertyChanged();
							} catch (IllegalArgumentException e) {
								throw new IllegalStateException(e);
							} catch (IllegalAccessException e) {
								throw new IllegalStateException(e);
							} catch (InvocationTargetException e) {
								throw new IllegalStateException(e);
							}
						}
					});
					adv.setUnit(adp.unit());
					adv.setSymbol(adp.symbol());
					audioDeviceValues.add(adv);
				} else if (fieldType.isAssignableFrom(Integer.class) || fieldType.isAssignableFrom(int.class)) {
					final IntAudioDeviceValue adv = new IntAudioDeviceValue(this, name, (Integer)value);
					adv.addAudioDeviceValueListener(new AudioDeviceValueListener() {
						@Override
						public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
							try {
								// new Integer("12") gives 12; a non-numeric string throws
								// NumberFormatException, which none of these catch blocks handle.
								// A null newValue passed to a primitive int setter makes invoke
								// throw IllegalArgumentException.
								setter.invoke(AbstractAudioDevice.this, newValue != null ? new Integer(newValue) : null);
								firePerformanceRelevantAudioDevicePropertyChanged();
							} catch (IllegalArgumentException e) {
								throw new IllegalStateException(e);
							} catch (IllegalAccessException e) {
								throw new IllegalStateException(e);
							} catch (InvocationTargetException e) {
								throw new IllegalStateException(e);
							}
						}
					});
					adv.setUnit(adp.unit());
					adv.setSymbol(adp.symbol());
					// A NaN bound in the annotation means the bound is unset; otherwise it is cast
					// to int, truncating toward zero, e.g. 2.9f becomes 2 and -0.5f becomes 0.
					if (!Float.isNaN(adp.min())) {
						adv.setMinValue((int)adp.min());
					}
					if (!Float.isNaN(adp.max())) {
						adv.setMaxValue((int)adp.max());
					}
					if (!Float.isNaN(adp.mid())) {
						adv.setMidValue((int)adp.mid());
					}
					audioDeviceValues.add(adv);
				} else if (fieldType.isAssignableFrom(Float.class) || fieldType.isAssignableFrom(float.class)) {
					final FloatAudioDeviceValue adv = new FloatAudioDeviceValue(this, name, (Float)value);
					adv.addAudioDeviceValueListener(new AudioDeviceValueListener() {
						@Override
						public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
							try {
								setter.invoke(AbstractAudioDevice.this, newValue != null ? new Float(newValue) : null);
								firePerformanceRelevantAudioDevicePropertyChanged();
							} catch (IllegalArgumentException e) {
								throw new IllegalStateException(e);
							} catch (IllegalAccessException e) {
								throw new IllegalStateException(e);
							} catch (InvocationTargetException e) {
								throw new IllegalStateException(e);
							}
						}
					});
					adv.setUnit(adp.unit());
					adv.setSymbol(adp.symbol());
					if (!Float.isNaN(adp.min())) {
						adv.setMinValue(adp.min());
					}
					if (!Float.isNaN(adp.max())) {
						adv.setMaxValue(adp.max());
					}
					if (!Float.isNaN(adp.mid())) {
						adv.setMidValue(adp.mid());
					}
					// Only float values receive the annotation's scale.
					adv.setScale(adp.scale());
					audioDeviceValues.add(adv);
				} else if (fieldType.isAssignableFrom(Boolean.class) || fieldType.isAssignableFrom(boolean.class)) {
					final BooleanAudioDeviceValue adv = new BooleanAudioDeviceValue(this, name, (Boolean)value);
					adv.addAudioDeviceValueListener(new AudioDeviceValueListener() {
						@Override
						public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
							try {
								// new Boolean(String) yields true only for "true" in any case; any
								// other string such as "yes" or "1" yields false.
								setter.invoke(AbstractAudioDevice.this, newValue != null ? new Boolean(newValue) : null);
								firePerformanceRelevantAudioDevicePropertyChanged();
							} catch (IllegalArgumentException e) {
								throw new IllegalStateException(e);
							} catch (IllegalAccessException e) {
								throw new IllegalStateException(e);
							} catch (InvocationTargetException e) {
								throw new IllegalStateException(e);
							}
						}
					});
					adv.setUnit(adp.unit());
					adv.setSymbol(adp.symbol());
					adv.setFalseSymbol(adp.falseSymbol());
					audioDeviceValues.add(adv);
				} else if (fieldType.isAssignableFrom(Enum.class) || fieldType.isEnum()) {
					final Class<? extends Enum> enumClass = (Class<? extends Enum>)fieldType;
					final Enum<?> enumValue = (Enum<?>)value;
					final Enum<?>[] options = (Enum[])fieldType.getEnumConstants();
					final EnumAudioDeviceValue<?> adv = new EnumAudioDeviceValue(this, name, enumValue, (Class) fieldType, options);
					adv.addAudioDeviceValueListener(new AudioDeviceValueListener() {
						@Override
						public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
							try {
								//noinspection unchecked
								setter.invoke(AbstractAudioDevice.this, newValue != null ? Enum.valueOf(enumClass, newValue) : null);
								firePerformanceRelevantAudioDevicePropertyChanged();
							} catch (IllegalArgumentException e) {
								throw new IllegalStateException(e);
							} catch (IllegalAccessException e) {
								throw new IllegalStateException(e);
							} catch (InvocationTargetException e) {
								throw new IllegalStateException(e);
							}
						}
					});
					adv.setUnit(adp.unit());
					adv.setSymbol(adp.symbol());
					audioDeviceValues.add(adv);
				} else {
					// Any other field type fails the whole build, so one bad annotation prevents
					// all values from being created.
					throw new IllegalStateException("Field '" + fieldName + "' in class '" + getClass().getName() + "' is annotated with " + AudioDeviceProperty.class.getSimpleName() + " but has an unsupported value type '" + fieldType + "'.");
				}
			}
		}
	}
	
	/**
	 * Capitalizes only the first letter, so "gain" looks for "setGain". The first collected method
	 * with that name and exactly one parameter wins; its parameter type is not compared with the
	 * field type. setAccessible lets a private setter be invoked.
	 */
	private Method findSetter(String fieldName) {
		final Collection<Method> methods = ObjectStore.collectMethods(this);
		fieldName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
		for (final Method method : methods) {
			final String methodName = method.getName();
			if (methodName.equals("set" + fieldName) && method.getParameterTypes().length == 1) {
				method.setAccessible(true);
				return method;
			}
		}
		return null;
	}

	/**
	 * Requires audioProject from initialize; it is null again after destroy. Each track's playback
	 * chain, capture chain and source device are searched by identity, and the first track
	 * containing this device is returned.
	 */
	public AudioTrack findAssociatedAudioTrack() {
		for (final AudioTrack track : audioProject.getAudioTracks()) {
			final Collection<AudioDevice> devices = new LinkedHashSet<AudioDevice>(track.getPlaybackAudioDeviceChain().getAudioDevices());
			devices.addAll(track.getCaptureAudioDeviceChain().getAudioDevices());
			devices.add(track.getSourceAudioDevice());
			for (final AudioDevice audioDevice : devices) {
				if (audioDevice == this) {
					return track;
				}
			}
		}
		return null;
	}

	/**
	 * Like findAssociatedAudioTrack, but with no matching track it throws instead of returning
	 * null.
	 */
	public AudioTrack getAssociatedAudioTrack() {
		final AudioTrack ret = findAssociatedAudioTrack();
		if (ret == null) {
			throw new IllegalStateException("No " + AudioTrack.class.getSimpleName() + " associated to " + AudioDevice.class.getSimpleName() + " " + getName());
		}
		return ret;	
	}

	protected abstract UserInterfaceContext<? extends AudioDevice> createUserInterfaceContext();

	@Override
	public final UserInterfaceContext<? extends AudioDevice> getUserInterfaceContext() {
        // destroy resets the context, so the next call creates a new one.
        if (userInterfaceContext == null) { // lazy
            userInterfaceContext = createUserInterfaceContext();
        }
        return userInterfaceContext;
	}

    @Override
    public String getIdentifier() {
        return identifier;
    }
    @Override
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

	/**
	 * Sources that are not AudioDevices are ignored. No matching is done here: with 3 source
	 * values and 3 own values, AudioDeviceValue.synchronizeBy is called 9 times, once for each
	 * pair.
	 */
	@Override
	public void synchronizeBy(Synchronizable source) {
		if (source instanceof AudioDevice) {
			final AudioDevice sourceAudioDevice = (AudioDevice)source;
			final Collection<AudioDeviceValue> sourceAudioDeviceValues = sourceAudioDevice.getAudioDeviceValues();
			if (sourceAudioDeviceValues != null) {
				final Collection<AudioDeviceValue> audioDeviceValues = getAudioDeviceValues();
				for (final AudioDeviceValue sourceAudioDeviceValue : sourceAudioDeviceValues) {
					for (final AudioDeviceValue audioDeviceValue : audioDeviceValues) {
						audioDeviceValue.synchronizeBy(sourceAudioDeviceValue);
					}
				}
			}
		}
	}

    @Override
    public long getAudioDeviceValueLastChangeTime(String audioDeviceValueName) {
        // Unknown names and stored zeros both read as 0.
        final Long ret = audioDeviceValueLastChangeTimes.get(audioDeviceValueName);
        if (ret == null) {
            return 0;
        }

        return ret;
    }

    @Override
    public void setAudioDeviceValueLastChangeTime(String audioDeviceValueName, long time) {
        // A time of 0 is never stored and does not remove an existing entry: after setting 500 for
        // "gain", setting 0 still leaves 500.
        if (time != 0) {
            audioDeviceValueLastChangeTimes.put(audioDeviceValueName, time);
        }

        // remove obsolete values
        final Collection<String> toRemove = new HashSet<String>();
        final Set<Map.Entry<String, Long>> entrySet = audioDeviceValueLastChangeTimes.entrySet();
        for (Map.Entry<String, Long> entry : entrySet) {
            if (entry.getValue() == 0) {
                toRemove.add(entry.getKey());
            }
        }
        for (String name : toRemove) {
            audioDeviceValueLastChangeTimes.remove(name);
        }
    }

    protected void firePerformanceRelevantAudioDevicePropertyChanged() {
		if (audioDeviceListeners == null) {
			return;
		}

		// Iterates over a copy so a listener may add or remove listeners during the callback
		// without breaking the loop.
		for (final AudioDeviceListener listener : new LinkedHashSet<AudioDeviceListener>(audioDeviceListeners)) {
			listener.performanceRelevantAudioDevicePropertyChanged(this);
		}

		// Every performance-relevant change is also reported as persistable, after all performance
		// callbacks have run.
		firePersistableAudioDevicePropertyChanged();
    }

	protected void firePersistableAudioDevicePropertyChanged() {
		if (audioDeviceListeners == null) {
			return;
		}

		for (final AudioDeviceListener listener : new LinkedHashSet<AudioDeviceListener>(audioDeviceListeners)) {
			listener.persistableAudioDevicePropertyChanged(this);
		}
	}

	@Override
	public void addAudioDeviceListener(AudioDeviceListener listener) {
		// The set is created lazily and dropped again when emptied, so with no listeners each fire
		// method returns at once. LinkedHashSet keeps registration order, and adding the same
		// listener twice stores it once.
		if (audioDeviceListeners == null) {
			audioDeviceListeners = new LinkedHashSet<AudioDeviceListener>();
		}
		audioDeviceListeners.add(listener);
	}

	@Override
	public void removeAudioDeviceListener(AudioDeviceListener listener) {
		if (audioDeviceListeners == null) {
			return;
		}

		audioDeviceListeners.remove(listener);
		if (audioDeviceListeners.isEmpty()) {
			audioDeviceListeners = null;
		}
	}

	public void addBinarySynchronizationListener(BinarySynchronizationListener listener) {
		if (binarySynchronizationListeners == null) {
			binarySynchronizationListeners = new LinkedHashSet<BinarySynchronizationListener>();
		}
		binarySynchronizationListeners.add(listener);
	}

	public void removeBinarySynchronizationListener(BinarySynchronizationListener listener) {
		if (binarySynchronizationListeners == null) {
			return;
		}

		binarySynchronizationListeners.remove(listener);
		if (binarySynchronizationListeners.isEmpty()) {
			binarySynchronizationListeners = null;
		}
	}

	protected void fireBinaryChanged(BinaryDataset binaryDataset) {
		if (binarySynchronizationListeners == null) {
			return;
		}
		// Unlike the AudioDeviceListener fire methods, this loop iterates the live set rather than
		// a copy.
		for (BinarySynchronizationListener listener : binarySynchronizationListeners) {
			listener.binaryChanged(binaryDataset);
		}
	}

	/**
	 * Two nulls are equal, and exactly one null is unequal; otherwise o1.equals(o2) decides.
	 */
	protected boolean isEqual(Object o1, Object o2) {
		if (o1 == null && o2 == null) return true;
		return o1 != null && o1.equals(o2);
	}

    /**
     * For example, (5, 3) gives true, (3, 3) gives false and (0, 0) gives true.
     */
    protected boolean greaterOrBothZero(long source, long target) {
        return source > target || (source == 0 && target == 0);
    }

	protected void assertValueInRange(final int value, final int min, final int max) {
		// The ints are widened to float, which rounds values above 2^24; for example 16777217
		// becomes 16777216.
		assertValueInRange((float) value, (float) min, (float) max);
	}
	/**
	 * Both bounds are inclusive: with min 0 and max 10, 10 passes, 11 fails with the "greater
	 * than" message and -1 fails with the "lower than" message. NaN fails neither comparison and
	 * passes.
	 */
	protected void assertValueInRange(final float value, final float min, final float max) {
		if (value < min) {
			throw new IllegalArgumentException("Value must not be lower than " + min + ". Current value is " + value);
		}
		if (value < min || value > max) {
			throw new IllegalArgumentException("Value must not be greater than " + max + ". Current value is " + value);
		}
	}
}
