// Stand-in for SAP JCo metadata: of a structure or table's fields, or of a function's parameter list.
package com.drarara.xdi.component.sapS4hana.core.impl;

import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI;

import java.util.List;

final class SapMetaData implements ISAPReverseAPI.IJCoListMetaData {

	private final List<SapSystem.Field> fields;

	SapMetaData(List<SapSystem.Field> fields) {
		this.fields = fields;
	}

	@Override
	public int getFieldCount() {
		return fields.size();
	}

	@Override
	public String getName(int index) {
		return fields.get(index).name;
	}

	@Override
	public String getTypeAsString(int index) {
		SapSystem.Field f = fields.get(index);
		return f.record == null ? f.type : isTable(index) ? "TABLE" : "STRUCTURE";
	}

	@Override
	public int getLength(int index) {
		return fields.get(index).length;
	}

	@Override
	public int getDecimals(int index) {
		return fields.get(index).decimals;
	}

	@Override
	public String getDescription(int index) {
		return fields.get(index).text;
	}

	@Override
	public boolean isImport(int index) {
		return "import".equals(fields.get(index).kind);
	}

	@Override
	public boolean isExport(int index) {
		return "export".equals(fields.get(index).kind);
	}

	@Override
	public boolean isChanging(int index) {
		return "changing".equals(fields.get(index).kind);
	}

	@Override
	public boolean isStructure(int index) {
		return fields.get(index).record != null && !isTable(index);
	}

	@Override
	public boolean isTable(int index) {
		return "tables".equals(fields.get(index).kind);
	}

	@Override
	public boolean isOptional(int index) {
		return fields.get(index).optional;
	}
}
