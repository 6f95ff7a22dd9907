// Stand-in for the SAP system behind the component's module: users, dictionary (tables with their rows and
// structures), function and IDoc definitions, read from sap-system.txt in the module.
package com.drarara.xdi.component.sapS4hana.core.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SapSystem {

	/** A field of a table or structure, or a parameter of a function (record is then its structure or table type). */
	static final class Field {
		String kind;
		boolean optional;
		boolean key;
		String name;
		String type;
		int length;
		int decimals;
		String dataElement;
		String text;
		Record record;
	}

	/** A table (rows not null) or a structure of the dictionary. */
	static final class Record {
		String name;
		String text;
		final List<Field> fields = new ArrayList<>();
		List<String[]> rows;

		int index(String field) {
			for (int i = 0; i < fields.size(); i++) {
				if (fields.get(i).name.equals(field)) {
					return i;
				}
			}
			return -1;
		}
	}

	static final class Function {
		String name;
		String reads;
		String keyField;
		String keyParameter;
		final List<Field> parameters = new ArrayList<>();
	}

	static final SapSystem INSTANCE = load();

	final Map<String, String> passwords = new LinkedHashMap<>();
	final Map<String, Record> records = new LinkedHashMap<>();
	final Map<String, Function> functions = new LinkedHashMap<>();
	final Map<String, List<String[]>> idocs = new LinkedHashMap<>();

	private static SapSystem load() {
		SapSystem system = new SapSystem();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				SapSystem.class.getClassLoader().getResourceAsStream("sap-system.txt"), StandardCharsets.UTF_8))) {
			system.read(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		system.computeDD03L();
		return system;
	}

	private void read(BufferedReader in) throws IOException {
		Record record = null;
		Function function = null;
		List<String[]> segments = null;
		for (String line; (line = in.readLine()) != null;) {
			String[] t = line.trim().split("\\s+", 6);
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			} else if (t[0].equals("user")) {
				passwords.put(t[1] + "/" + t[2], t[3]);
			} else if (t[0].equals("table") || t[0].equals("structure")) {
				record = new Record();
				record.name = t[1];
				record.text = line.trim().split("\\s+", 3)[2];
				record.rows = t[0].equals("table") ? new ArrayList<>() : null;
				records.put(record.name, record);
			} else if (t[0].equals("row")) {
				record.rows.add(line.trim().substring(4).split("\\|", -1));
			} else if (t[0].equals("function")) {
				function = new Function();
				function.name = t[1];
				if (t.length > 3) {
					function.reads = t[3];
				}
				if (t.length > 4) {
					function.keyField = t[4].split("=")[0];
					function.keyParameter = t[4].split("=")[1];
				}
				functions.put(function.name, function);
			} else if (t[0].equals("idoc")) {
				segments = new ArrayList<>();
				idocs.put(t[1], segments);
			} else if (t[0].equals("segment")) {
				segments.add(t);
			} else if (t[0].matches("(import|export|changing|tables)\\??")) {
				Field p = field(line.trim().split("\\s+", 2)[1], false);
				p.kind = t[0].replace("?", "");
				p.optional = t[0].endsWith("?");
				function.parameters.add(p);
			} else {
				Field f = field(line, true);
				f.key = f.name.startsWith("*");
				f.name = f.name.replace("*", "");
				record.fields.add(f);
			}
		}
		for (Function f : functions.values()) {
			for (Field p : f.parameters) {
				p.record = records.get(p.type);
			}
		}
	}

	/** NAME TYPE LENGTH DECIMALS [DATA_ELEMENT] Description. */
	private static Field field(String line, boolean dataElement) {
		int n = dataElement ? 5 : 4;
		String[] t = line.trim().split("\\s+", n + 1);
		Field f = new Field();
		f.name = t[0];
		f.type = t[1];
		f.length = Integer.parseInt(t[2]);
		f.decimals = Integer.parseInt(t[3]);
		f.dataElement = dataElement ? t[4] : null;
		f.text = t.length > n ? t[n] : "";
		return f;
	}

	/** DD03L, the dictionary of fields, holds a row for each field of each table and structure. */
	private void computeDD03L() {
		Record dd03l = records.get("DD03L");
		for (Record r : records.values()) {
			int position = 1;
			for (Field f : r.fields) {
				dd03l.rows.add(new String[] { r.name, f.name, String.format("%04d", position++), f.key ? "X" : "", "",
						f.key ? "X" : "", f.type, String.format("%06d", f.length), String.format("%06d", f.decimals), f.dataElement });
			}
		}
	}

	/**
	 * Checks only the client, the upper-cased user and the exact password against the users of
	 * sap-system.txt, unlike a real logon.
	 */
	SapConnection logon(String client, String user, String password) throws Exception {
		String expected = passwords.get(client + "/" + (user == null ? "" : user.toUpperCase()));
		if (expected == null || !expected.equals(password)) {
			throw new Exception("JCO_ERROR_LOGON_FAILURE: Name or password is incorrect (repeat logon)");
		}
		return new SapConnection(client, user.toUpperCase());
	}
}
