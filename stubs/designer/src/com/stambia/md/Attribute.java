// Stand-in for the xDI Designer's metadata attribute: a name and a value, as a dynamic EMF object.
package com.stambia.md;

import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public class Attribute extends DynamicEObjectImpl {

	public Attribute() {
		super(MdPackage.eINSTANCE.attribute);
	}

	public String getName() {
		return (String) eGet(MdPackage.eINSTANCE.attributeName);
	}

	public void setName(String name) {
		eSet(MdPackage.eINSTANCE.attributeName, name);
	}

	public String getValue() {
		return (String) eGet(MdPackage.eINSTANCE.value);
	}

	public void setValue(String value) {
		eSet(MdPackage.eINSTANCE.value, value);
	}
}
