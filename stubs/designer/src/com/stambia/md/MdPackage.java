// Stand-in for the xDI Designer's metadata model package (com.stambia.md): a plain EMF package built in code.
package com.stambia.md;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public class MdPackage extends EPackageImpl {

	public static final MdPackage eINSTANCE = new MdPackage();

	final EClass mdNode = EcoreFactory.eINSTANCE.createEClass();
	final EClass attribute = EcoreFactory.eINSTANCE.createEClass();
	final EAttribute name = attr(mdNode, "name", EcorePackage.Literals.ESTRING);
	final EAttribute defType = attr(mdNode, "defType", EcorePackage.Literals.ESTRING);
	final EAttribute id = attr(mdNode, "id", EcorePackage.Literals.ESTRING);
	final EAttribute position = attr(mdNode, "position", EcorePackage.Literals.EBIG_INTEGER);
	final EReference node = ref(mdNode, "node", mdNode);
	final EReference attributes = ref(mdNode, "attribute", attribute);
	final EAttribute attributeName = attr(attribute, "name", EcorePackage.Literals.ESTRING);
	final EAttribute value = attr(attribute, "value", EcorePackage.Literals.ESTRING);

	private MdPackage() {
		setName("md");
		setNsPrefix("md");
		setNsURI("http://www.stambia.com/md");
		mdNode.setName("MdNode");
		attribute.setName("Attribute");
		id.setID(true);
		getEClassifiers().add(mdNode);
		getEClassifiers().add(attribute);
		setEFactoryInstance(new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				return eClass == mdNode ? new MdNode() : new Attribute();
			}
		});
		EPackage.Registry.INSTANCE.put(getNsURI(), this);
	}

	public EAttribute getAttribute_Value() {
		return value;
	}

	private static EAttribute attr(EClass owner, String name, org.eclipse.emf.ecore.EDataType type) {
		EAttribute a = EcoreFactory.eINSTANCE.createEAttribute();
		a.setName(name);
		a.setEType(type);
		owner.getEStructuralFeatures().add(a);
		return a;
	}

	private static EReference ref(EClass owner, String name, EClass type) {
		EReference r = EcoreFactory.eINSTANCE.createEReference();
		r.setName(name);
		r.setEType(type);
		r.setContainment(true);
		r.setUpperBound(EStructuralFeature.UNBOUNDED_MULTIPLICITY);
		owner.getEStructuralFeatures().add(r);
		return r;
	}
}
