// Stand-in for SAP JCo structures and tables: rows of field values with a row cursor. A function's execution leaves
// its tables on their first row (appendRow and appendRows move the cursor to the first row appended).
package com.drarara.xdi.component.sapS4hana.core.impl;

import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SapValues implements ISAPReverseAPI.IJCoTable {

	final SapSystem.Record record;
	private final boolean structure;
	final List<Map<String, String>> rows = new ArrayList<>();
	private int row = -1;

	SapValues(SapSystem.Record record, boolean structure) {
		this.record = record;
		this.structure = structure;
		clear();
	}

	@Override
	public ISAPReverseAPI.IJCoMetaData getMetaData() {
		return new SapMetaData(record.fields);
	}

	@Override
	public void setValue(String name, Object value) {
		if (record.index(name) < 0) {
			throw new IllegalArgumentException("Field " + name + " not a member of " + record.name);
		}
		if (row < 0 || row >= rows.size()) {
			throw new IllegalStateException("No current row in " + record.name);
		}
		rows.get(row).put(name, value == null ? "" : value.toString());
	}

	/**
	 * Always gives the value as a String, whereas JCo's getValue gives an object of the field's
	 * type, such as a Date or a BigDecimal.
	 */
	@Override
	public Object getValue(String name) {
		return getString(name);
	}

	@Override
	public String getString(String name) {
		if (record.index(name) < 0) {
			throw new IllegalArgumentException("Field " + name + " not a member of " + record.name);
		}
		return row < 0 || row >= rows.size() ? "" : rows.get(row).getOrDefault(name, "");
	}

	@Override
	public void clear() {
		rows.clear();
		row = -1;
		if (structure) {
			appendRow();
		}
	}

	@Override
	public int getNumRows() {
		return rows.size();
	}

	@Override
	public int getNumColumns() {
		return record.fields.size();
	}

	@Override
	public void setRow(int row) {
		this.row = row;
	}

	@Override
	public void firstRow() {
		row = 0;
	}

	@Override
	public boolean nextRow() {
		if (row < rows.size()) {
			row++;
		}
		return row < rows.size();
	}

	@Override
	public void appendRow() {
		appendRows(1);
	}

	@Override
	public void appendRows(int count) {
		row = rows.size();
		for (int i = 0; i < count; i++) {
			rows.add(new HashMap<>());
		}
	}
}
