// Stand-in for the xDI Designer's reverse event.
package com.stambia.md.custom;

import org.eclipse.core.runtime.IProgressMonitor;

public class ReverseEvent {

	public final Object data;
	public final String objectType;
	public final IProgressMonitor monitor;

	public ReverseEvent(Object data, String objectType, IProgressMonitor monitor) {
		this.data = data;
		this.objectType = objectType;
		this.monitor = monitor;
	}
}
