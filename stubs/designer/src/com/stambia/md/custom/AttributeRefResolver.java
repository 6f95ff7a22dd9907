// Stand-in for the xDI Designer's attribute reference resolver type.
package com.stambia.md.custom;

public interface AttributeRefResolver {
}
