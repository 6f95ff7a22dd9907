// Stand-in for a SAP JCo function of the in-memory SAP system. Its execution computes the outputs from the inputs
// and the system's tables: /SAPDS/RFC_READ_TABLE2 reads a table, STFC_CONNECTION echoes, and a function that
// "reads" a table fills its export structures and tables from the table's rows (by data element), selected by
// its key parameter if it has one.
package com.drarara.xdi.component.sapS4hana.core.impl;

import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SapFunction implements ISAPReverseAPI.IJCoFunction {

	private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*(=|<>)\\s*'([^']*)'|(\\w+)\\s+is\\s+not\\s+null",
			Pattern.CASE_INSENSITIVE);
	private static final int[] WIDTHS = { 128, 512, 2048, 8192, 30000 };

	private final SapSystem.Function function;
	private final SapConnection connection;
	private final Map<String, Parameters> lists = new LinkedHashMap<>();

	SapFunction(SapSystem.Function function, SapConnection connection) {
		this.function = function;
		this.connection = connection;
		for (String kind : new String[] { "import", "export", "changing", "tables" }) {
			List<SapSystem.Field> fields = new ArrayList<>();
			for (SapSystem.Field p : function.parameters) {
				if (p.kind.equals(kind)) {
					fields.add(p);
				}
			}
			lists.put(kind, new Parameters(fields));
		}
	}

	@Override
	public Parameters getImportParameterList() {
		return lists.get("import");
	}

	@Override
	public Parameters getExportParameterList() {
		return lists.get("export");
	}

	@Override
	public Parameters getChangingParameterList() {
		return lists.get("changing");
	}

	@Override
	public Parameters getTableParameterList() {
		return lists.get("tables");
	}

	/**
	 * Only three kinds of function run here: /SAPDS/RFC_READ_TABLE2, STFC_CONNECTION, and
	 * functions with reads set, which are answered from the in-memory tables; any other name
	 * throws UnsupportedOperationException, unlike JCo, which calls the function on the SAP
	 * system.
	 */
	@Override
	public void execute() throws Exception {
		if (!connection.isValid()) {
			throw new IllegalStateException("The SAP connection is closed");
		}
		getExportParameterList().clear();
		if (function.name.equals("/SAPDS/RFC_READ_TABLE2")) {
			readTable();
		} else if (function.name.equals("STFC_CONNECTION")) {
			getExportParameterList().setValue("ECHOTEXT", getImportParameterList().getString("REQUTEXT"));
			// RESPTEXT gets this stub's own text of client, user and local time, not the system
			// details that SAP's STFC_CONNECTION returns.
			getExportParameterList().setValue("RESPTEXT",
					"SAP stand-in, client " + connection.client + ", user " + connection.user + ", " + LocalDateTime.now());
		} else if (function.reads != null) {
			read(SapSystem.INSTANCE.records.get(function.reads));
		} else {
			throw new UnsupportedOperationException("The SAP stand-in does not run " + function.name);
		}
		for (SapValues table : getTableParameterList().records.values()) {
			table.firstRow();
		}
	}

	private void read(SapSystem.Record table) {
		List<String[]> rows = table.rows;
		if (function.keyField != null) {
			String key = getImportParameterList().getString(function.keyParameter).trim();
			rows = new ArrayList<>();
			for (String[] row : table.rows) {
				if (row[table.index(function.keyField)].equals(key)) {
					rows.add(row);
				}
			}
			if (rows.isEmpty()) {
				for (SapSystem.Field p : getImportParameterList().fields) {
					if (p.name.equals(function.keyParameter)) {
						SapValues ret = getExportParameterList().getStructure("RETURN");
						ret.setValue("TYPE", "E");
						ret.setValue("MESSAGE", p.text + " " + key + " does not exist");
					}
				}
				return;
			}
		}
		for (SapValues structure : getExportParameterList().records.values()) {
			fill(structure, table, rows.get(0));
		}
		for (SapValues output : getTableParameterList().records.values()) {
			output.clear();
			for (String[] row : rows) {
				output.appendRow();
				fill(output, table, row);
			}
		}
	}

	/** Copies the row's values into the fields of the same data element. */
	private static void fill(SapValues target, SapSystem.Record source, String[] row) {
		for (SapSystem.Field f : target.record.fields) {
			for (int i = 0; i < source.fields.size(); i++) {
				if (source.fields.get(i).dataElement.equals(f.dataElement)) {
					target.setValue(f.name, row[i]);
				}
			}
		}
	}

	private void readTable() throws Exception {
		String name = getImportParameterList().getString("QUERY_TABLE");
		SapSystem.Record table = SapSystem.INSTANCE.records.get(name);
		if (table == null || table.rows == null) {
			throw new Exception("TABLE_NOT_AVAILABLE: " + name);
		}
		Parameters tables = getTableParameterList();
		StringBuilder where = new StringBuilder();
		for (Map<String, String> option : tables.getTable("OPTIONS").rows) {
			where.append(' ').append(option.getOrDefault("TEXT", ""));
		}
		List<String[]> conditions = new ArrayList<>();
		// Only conditions of the form field = 'value', field <> 'value' and field IS NOT NULL,
		// joined by AND, are understood here, and IS NOT NULL is tested as <> ''; SAP takes
		// OPTIONS as an Open SQL WHERE clause, but here any other text throws OPTION_NOT_VALID.
		for (String condition : where.toString().trim().split("(?i)\\s+AND\\s+")) {
			Matcher m = CONDITION.matcher(condition.trim());
			if (m.matches()) {
				conditions.add(m.group(1) != null ? new String[] { m.group(1), m.group(2), m.group(3) } : new String[] { m.group(4), "<>", "" });
			} else if (!condition.isBlank()) {
				throw new Exception("OPTION_NOT_VALID: " + condition);
			}
		}
		SapValues fields = tables.getTable("FIELDS");
		List<SapSystem.Field> selected = new ArrayList<>();
		for (Map<String, String> field : fields.rows) {
			int i = table.index(field.getOrDefault("FIELDNAME", ""));
			if (i < 0) {
				throw new Exception("FIELD_NOT_VALID: " + field.get("FIELDNAME"));
			}
			selected.add(table.fields.get(i));
		}
		if (selected.isEmpty()) {
			selected.addAll(table.fields);
		}
		fields.clear();
		for (SapSystem.Field f : selected) {
			fields.appendRow();
			fields.setValue("FIELDNAME", f.name);
			fields.setValue("LENGTH", String.format("%06d", f.length));
			fields.setValue("TYPE", f.type);
			fields.setValue("FIELDTEXT", f.text);
		}
		if (!getImportParameterList().getString("NO_DATA").isBlank()) {
			return;
		}
		String delimiter = getImportParameterList().getString("DELIMITER");
		for (String[] row : table.rows) {
			if (matches(table, row, conditions)) {
				List<String> values = new ArrayList<>();
				for (SapSystem.Field f : selected) {
					values.add(row[table.index(f.name)]);
				}
				String wa = String.join(delimiter, values);
				int width = 0;
				while (width < WIDTHS.length - 1 && wa.length() > WIDTHS[width]) {
					width++;
				}
				SapValues out = tables.getTable("TBLOUT" + WIDTHS[width]);
				out.appendRow();
				out.setValue("WA", wa);
			}
		}
	}

	private static boolean matches(SapSystem.Record table, String[] row, List<String[]> conditions) throws Exception {
		for (String[] c : conditions) {
			int i = table.index(c[0]);
			if (i < 0) {
				throw new Exception("OPTION_NOT_VALID: no field " + c[0]);
			}
			if (row[i].equals(c[2]) != c[1].equals("=")) {
				return false;
			}
		}
		return true;
	}

	/** A parameter list: values of the scalar parameters, structures and tables of the others. */
	static final class Parameters implements ISAPReverseAPI.IJCoParameterList {

		final List<SapSystem.Field> fields;
		final Map<String, String> values = new LinkedHashMap<>();
		final Map<String, SapValues> records = new LinkedHashMap<>();

		Parameters(List<SapSystem.Field> fields) {
			this.fields = fields;
			for (SapSystem.Field f : fields) {
				if (f.record != null) {
					records.put(f.name, new SapValues(f.record, !f.kind.equals("tables")));
				}
			}
		}

		@Override
		public ISAPReverseAPI.IJCoListMetaData getListMetaData() {
			return new SapMetaData(fields);
		}

		@Override
		public void setValue(String name, Object value) {
			if (fields.stream().noneMatch(f -> f.name.equals(name) && f.record == null)) {
				throw new IllegalArgumentException("Field " + name + " not a member of the parameter list");
			}
			values.put(name, value == null ? "" : value.toString());
		}

		String getString(String name) {
			return values.getOrDefault(name, "");
		}

		@Override
		public SapValues getStructure(String name) {
			return record(name);
		}

		@Override
		public SapValues getTable(String name) {
			return record(name);
		}

		private SapValues record(String name) {
			SapValues v = records.get(name);
			if (v == null) {
				throw new IllegalArgumentException("Field " + name + " not a member of the parameter list");
			}
			return v;
		}

		@Override
		public ISAPReverseAPI.IJCoParameterFieldIterator getParameterFieldIterator() {
			Iterator<SapSystem.Field> it = fields.iterator();
			return new ISAPReverseAPI.IJCoParameterFieldIterator() {
				@Override
				public boolean hasNextField() {
					return it.hasNext();
				}

				@Override
				public ISAPReverseAPI.IJCoField nextField() {
					SapSystem.Field f = it.next();
					return new ISAPReverseAPI.IJCoField() {
						@Override
						public String getName() {
							return f.name;
						}

						@Override
						public String getString() {
							return f.record == null ? Parameters.this.getString(f.name) : "";
						}
					};
				}
			};
		}

		@Override
		public void clear() {
			values.clear();
			records.values().forEach(SapValues::clear);
		}
	}
}
