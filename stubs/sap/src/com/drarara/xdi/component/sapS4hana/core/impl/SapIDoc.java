// Stand-in for the SAP IDoc library: IDoc documents of the in-memory SAP system, their segment tree (a basic type
// with its extension's segments) and the record metadata of each segment, from its structure.
package com.drarara.xdi.component.sapS4hana.core.impl;

import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SapIDoc implements ISAPReverseAPI.WIDocDocument, ISAPReverseAPI.WIDocSegment {

	static final class Factory implements ISAPReverseAPI.WIDocFactory {

		@Override
		public ISAPReverseAPI.WIDocDocument createIDocDocument(String type) throws Exception {
			return createIDocDocument(type, null);
		}

		@Override
		public ISAPReverseAPI.WIDocDocument createIDocDocument(String type, String extension) throws Exception {
			List<String[]> segments = new ArrayList<>();
			for (String name : new String[] { type, extension }) {
				if (name != null) {
					if (!SapSystem.INSTANCE.idocs.containsKey(name)) {
						throw new Exception("IDoc type " + name + " is not defined");
					}
					segments.addAll(SapSystem.INSTANCE.idocs.get(name));
				}
			}
			Segment root = new Segment(null, 1, 1);
			Map<String, Segment> byType = new HashMap<>();
			byType.put("-", root);
			for (String[] s : segments) {
				Segment segment = new Segment(SapSystem.INSTANCE.records.get(s[1]), Long.parseLong(s[3]), Long.parseLong(s[4]));
				byType.put(s[1], segment);
				byType.get(s[2]).children.add(segment);
			}
			return new SapIDoc(root);
		}
	}

	static final class Segment implements ISAPReverseAPI.WIDocSegmentMetaData, ISAPReverseAPI.WIDocRecordMetaData {

		private final SapSystem.Record record;
		private final long min;
		private final long max;
		final List<Segment> children = new ArrayList<>();

		Segment(SapSystem.Record record, long min, long max) {
			this.record = record;
			this.min = min;
			this.max = max;
		}

		@Override
		public String getType() {
			return record == null ? "ROOT" : record.name;
		}

		@Override
		public String getDescription() {
			return record == null ? "" : record.text;
		}

		@Override
		public long getMinOccurrence() {
			return min;
		}

		@Override
		public long getMaxOccurrence() {
			return max;
		}

		@Override
		public ISAPReverseAPI.WIDocRecordMetaData getRecordMetaData() {
			return this;
		}

		@Override
		public ISAPReverseAPI.WIDocSegmentMetaData[] getChildren() {
			return children.toArray(new ISAPReverseAPI.WIDocSegmentMetaData[0]);
		}

		@Override
		public int getNumFields() {
			return record == null ? 0 : record.fields.size();
		}

		@Override
		public String getName(int index) {
			return record.fields.get(index).name;
		}

		@Override
		public String getDescription(int index) {
			return record.fields.get(index).text;
		}

		@Override
		public String getDataTypeName(int index) {
			return record.fields.get(index).type;
		}

		@Override
		public boolean isDatatypeDecimal(int index) {
			return "DEC".equals(getDataTypeName(index));
		}

		@Override
		public int getLength(int index) {
			return record.fields.get(index).length;
		}

		@Override
		public int getInternalLength(int index) {
			return getLength(index);
		}

		/** A decimal is output with its sign and its decimal places. */
		@Override
		public int getOutputLength(int index) {
			return isDatatypeDecimal(index) ? getLength(index) + record.fields.get(index).decimals + 1 : getLength(index);
		}

		@Override
		public String getDataElementName(int index) {
			return record.fields.get(index).dataElement;
		}

		/**
		 * The data element name is returned as the domain name, whereas real IDoc record metadata
		 * reports the field's own domain, which can differ.
		 */
		@Override
		public String getDomainName(int index) {
			return getDataElementName(index);
		}
	}

	private final Segment root;
	private String client;

	private SapIDoc(Segment root) {
		this.root = root;
	}

	@Override
	public void setClient(String client) {
		this.client = client;
	}

	@Override
	public ISAPReverseAPI.WIDocSegment getRootSegment() {
		return this;
	}

	@Override
	public ISAPReverseAPI.WIDocSegmentMetaData getSegmentMetaData() {
		return root;
	}
}
