/*
 * Mutable single-value box; formatBytes rewrites its index value for the caller.
 */
package com.nornevo.tracealyzer.util;

public final class Ref<T>
{
	public T value;

	public Ref() {
		this.value = null;
	}

	public Ref(T value) {
		this.value = value;
	}
	
	public Ref(Ref<T> other) {
		this.value = other.value;
	}
}
