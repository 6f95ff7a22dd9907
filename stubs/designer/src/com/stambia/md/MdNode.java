// Stand-in for the xDI Designer's metadata node (com.stambia.md.MdNode): a dynamic EMF object with its children,
// its attributes by name, the connection kept on the node, and the few expressions the plug-in evaluates.
package com.stambia.md;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class MdNode extends DynamicEObjectImpl {

	/** Named expressions of the installed technologies: the technology.properties of each bundle. */
	private static Properties expressions;

	private Object connection;
	private MdNode substituteContainer;

	public MdNode() {
		super(MdPackage.eINSTANCE.mdNode);
	}

	public String getId() {
		return (String) eGet(MdPackage.eINSTANCE.id);
	}

	public void setId(String id) {
		eSet(MdPackage.eINSTANCE.id, id);
	}

	public String getName() {
		return (String) eGet(MdPackage.eINSTANCE.name);
	}

	public void setName(String name) {
		eSet(MdPackage.eINSTANCE.name, name);
	}

	public String getDefType() {
		return (String) eGet(MdPackage.eINSTANCE.defType);
	}

	public void setDefType(String defType) {
		eSet(MdPackage.eINSTANCE.defType, defType);
	}

	public void setPosition(BigInteger position) {
		eSet(MdPackage.eINSTANCE.position, position);
	}

	@SuppressWarnings("unchecked")
	public EList<MdNode> getNode() {
		return (EList<MdNode>) eGet(MdPackage.eINSTANCE.node);
	}

	@SuppressWarnings("unchecked")
	public EList<Attribute> getAttribute() {
		return (EList<Attribute>) eGet(MdPackage.eINSTANCE.attributes);
	}

	public Object getConnection() {
		return connection;
	}

	public void setConnection(Object connection) {
		this.connection = connection;
	}

	public MdNode getSubstituteContainer() {
		return substituteContainer;
	}

	public void setSubstituteContainer(MdNode substituteContainer) {
		this.substituteContainer = substituteContainer;
	}

	public List<MdNode> getNodeByCode(String defType) {
		List<MdNode> result = new ArrayList<>();
		for (MdNode n : getNode()) {
			if (defType.equals(n.getDefType())) {
				result.add(n);
			}
		}
		return result;
	}

	public MdNode getNodeByName(String defType, String name) {
		for (MdNode n : getNodeByCode(defType)) {
			if (Objects.equals(name, n.getName())) {
				return n;
			}
		}
		return null;
	}

	public Attribute getAttributeByName(String name) {
		for (Attribute a : getAttribute()) {
			if (name.equals(a.getName())) {
				return a;
			}
		}
		return null;
	}

	public void setAttribute(String name, String value, boolean notify) {
		Attribute a = getAttributeByName(name);
		if (a == null) {
			a = new Attribute();
			a.setName(name);
			getAttribute().add(a);
		}
		a.setValue(value);
	}

	public String getAttributeValueByShortCode(String name) {
		Attribute a = getAttributeByName(name);
		return a == null ? null : a.getValue();
	}

	public String getAttributeValueByXmlName(String name) {
		return getAttributeValueByShortCode(name);
	}

	public String evaluate(String expression) throws XPathExpressionException {
		Object result = evaluateMdNode(expression);
		return result instanceof MdNode ? ((MdNode) result).getName() : (String) result;
	}

	public String evaluateMdString(String expression) throws XPathExpressionException {
		return evaluate(expression);
	}

	public String evaluateXpathExpression(String name) throws XPathExpressionException {
		String expression = expressions().getProperty(name);
		if (expression == null) {
			throw new XPathExpressionException("No expression named " + name);
		}
		return evaluate(expression);
	}

	/** Steps joined by '/': "@attribute" ("@name" is the node's name) and "ancestor-or-self::type". */
	public Object evaluateMdNode(String expression) throws XPathExpressionException {
		Object current = this;
		for (String step : expression.split("/")) {
			if (!(current instanceof MdNode)) {
				return null;
			}
			MdNode n = (MdNode) current;
			if (step.equals("@name")) {
				current = n.getName();
			} else if (step.startsWith("@")) {
				current = n.getAttributeValueByShortCode(step.substring(1));
			} else if (step.startsWith("ancestor-or-self::")) {
				String type = "." + step.substring("ancestor-or-self::".length());
				while (n != null && !n.getDefType().endsWith(type)) {
					n = n.eContainer() instanceof MdNode ? (MdNode) n.eContainer() : n.getSubstituteContainer();
				}
				current = n;
			} else {
				throw new XPathExpressionException("Unsupported expression: " + expression);
			}
		}
		return current;
	}

	/** A setting of the installed technologies' definitions (labels, values), or the default. */
	public static String getTechnologyProperty(String key, String defaultValue) {
		try {
			return expressions().getProperty(key, defaultValue);
		} catch (XPathExpressionException e) {
			return defaultValue;
		}
	}

	private static synchronized Properties expressions() throws XPathExpressionException {
		if (expressions == null) {
			Properties p = new Properties();
			for (Bundle b : FrameworkUtil.getBundle(MdNode.class).getBundleContext().getBundles()) {
				URL url = b.getEntry("technology.properties");
				if (url != null) {
					try (InputStream in = url.openStream()) {
						p.load(in);
					} catch (IOException e) {
						throw new XPathExpressionException(e);
					}
				}
			}
			expressions = p;
		}
		return expressions;
	}
}
